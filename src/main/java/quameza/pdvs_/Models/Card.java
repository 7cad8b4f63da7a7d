/*
 * Serializable card record whose uuid can be turned into an AES-encrypted Base64 string and back.
 * encrypt and decrypt share one key string and one IV string in CBC mode with PKCS5 padding, so
 * decrypt reads back only what encrypt produced under the same KEY and IV. cardToNFC and
 * cardFromNFC are thin wrappers over these two calls.
 */
package quameza.pdvs_.Models;

import android.util.Base64;
import android.util.Log;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Card implements Serializable {
    /**
     * Its bytes form the CBC IV, which AES requires to be exactly 16 bytes.
     */
    private static final String IV = "0000000000000007";
    /**
     * Its bytes are the AES key; a length other than 16, 24 or 32 bytes makes cipher init throw
     * InvalidKeyException.
     */
    private static String KEY = "KEY_PLACEHOLDER_";
    private static final String ALGORITHM = "AES";
    private static final String MODE = "AES/CBC/PKCS5Padding";

    public String uuid;
    public String card;
    public Double credito;
    public int event;
    public String cpf;

    /**
     * Strings become bytes in the platform default charset; Base64.DEFAULT wraps long output and
     * ends it with a newline.
     */
    public static String encrypt(String data) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec secretKey = new SecretKeySpec(KEY.getBytes(), ALGORITHM);
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV.getBytes()));
        byte[] values = cipher.doFinal(data.getBytes());
        return Base64.encodeToString(values, Base64.DEFAULT);
    }

    public static String decrypt(String data) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The DEFAULT decoder skips the line breaks that encrypt adds; a wrong key or altered data
        // usually shows up as BadPaddingException.
        byte[] values = Base64.decode(data, Base64.DEFAULT);
        SecretKeySpec secretKey = new SecretKeySpec(KEY.getBytes(), ALGORITHM);
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV.getBytes()));
        byte[] originarBits = cipher.doFinal(values);
        return new String(originarBits);
    }

    /**
     * Encrypts the uuid of the card passed in, not that of this instance.
     */
    public String cardToNFC(Card cartao) throws Exception {
        return encrypt(cartao.uuid);
    }

    public String cardFromNFC(String dados) throws Exception {
        Log.e("READ", "cardFromNFC");
        String retorno = decrypt(dados);
        Log.e("DATA", "DATA");
        return  retorno;
    }
}
