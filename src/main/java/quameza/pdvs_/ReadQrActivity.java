package quameza.pdvs_;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the QR code printed on a ticket (the sale uuid) from a picture taken by the camera app
 * and opens ShowSaleActivity with it in "KEY_QR_CODE".
 */
public class ReadQrActivity extends AppCompatActivity {

    static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Câmera não disponível", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE) return;
        if (resultCode == RESULT_OK && data != null) {
            // Without an output URI the camera returns a small bitmap in the "data" extra.
            Bitmap imageBitmap = data.getParcelableExtra("data");
            String codigo = lerQrCode(imageBitmap);
            if (codigo != null) {
                Intent intent = new Intent(this, ShowSaleActivity.class);
                intent.putExtra("KEY_QR_CODE", codigo);
                startActivity(intent);
            } else {
                Toast.makeText(this, "QR Code não encontrado", Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    /**
     * Returns the text of the QR code in the bitmap, or null when there is no bitmap or no code.
     */
    static String lerQrCode(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        try {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (Exception e) {
            Log.e("ReadQrActivity", "QR Code não encontrado: " + e);
            return null;
        }
    }
}
