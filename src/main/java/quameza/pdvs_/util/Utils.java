package quameza.pdvs_.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Image helpers for the ESC/POS Bluetooth printer.
 */
public class Utils {

    /**
     * The raster command GS v 0 for the bitmap in black and white: a pixel prints when its
     * luminance is under 128 (transparent pixels count as white). Each row takes (width + 7) / 8
     * bytes, most significant bit on the left.
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int largura = bmp.getWidth();
        int altura = bmp.getHeight();
        int bytesLinha = (largura + 7) / 8;
        byte[] comando = new byte[8 + bytesLinha * altura];
        comando[0] = 0x1D;
        comando[1] = 'v';
        comando[2] = '0';
        comando[3] = 0;
        comando[4] = (byte) (bytesLinha & 0xFF);
        comando[5] = (byte) ((bytesLinha >> 8) & 0xFF);
        comando[6] = (byte) (altura & 0xFF);
        comando[7] = (byte) ((altura >> 8) & 0xFF);
        int[] linha = new int[largura];
        for (int y = 0; y < altura; y++) {
            bmp.getPixels(linha, 0, largura, 0, y, largura, 1);
            for (int x = 0; x < largura; x++) {
                int cor = linha[x];
                int luminancia = (Color.red(cor) * 299 + Color.green(cor) * 587 + Color.blue(cor) * 114) / 1000;
                if (Color.alpha(cor) >= 128 && luminancia < 128) {
                    comando[8 + y * bytesLinha + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return comando;
    }
}
