// Stand-in for the Gertec GEDI SDK (a device: the thermal printer built into Gertec POS terminals).
// Nothing reaches paper. What would be printed is kept, in order, in memory (printed()) and appended
// to <files dir>/gertec-printer.txt: each text line as drawn, "[QR_CODE] <content>" for a barcode,
// "[IMAGE <width>x<height>]" for a picture and "" for each blank line; lastPaint() is the paint
// (size, typeface, flags) the last text was drawn with. setStatus(OUT_OF_PAPER or
// OVERHEAT) makes Status() report it and the printing calls fail with GediException.
package br.com.gertec.gedi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.IGEDI;
import br.com.gertec.gedi.interfaces.IPRNTR;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_BarCodeConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_PictureConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_StringConfig;

public final class GEDI {

    public static final String ARQUIVO = "gertec-printer.txt";
    private static final String TAG = "GEDI";

    private static final List<String> impresso = new ArrayList<>();
    private static volatile GEDI_PRNTR_e_Status status = GEDI_PRNTR_e_Status.OK;
    private static volatile Context contexto;
    private static volatile Paint ultimoPaint;
    private static IGEDI instancia;

    private GEDI() {
    }

    public static synchronized void init(Context context) {
        if (context != null) contexto = context.getApplicationContext();
        if (instancia == null) instancia = new Terminal();
    }

    public static synchronized IGEDI getInstance(Context context) {
        if (instancia == null) init(context);
        return instancia;
    }

    /** Everything printed so far, one entry per printed line or mark. */
    public static List<String> printed() {
        synchronized (impresso) {
            return new ArrayList<>(impresso);
        }
    }

    /** The paint the last text line was drawn with (null before any). */
    public static Paint lastPaint() {
        return ultimoPaint;
    }

    /** Forgets what was printed, in memory and in the file. */
    public static void clearPrinted() {
        synchronized (impresso) {
            impresso.clear();
            File arquivo = arquivo();
            if (arquivo != null && arquivo.exists() && !arquivo.delete()) Log.e(TAG, "nao apagou " + arquivo);
        }
    }

    /** Printer state the next Status() reports; anything but OK makes printing fail. */
    public static void setStatus(GEDI_PRNTR_e_Status novoStatus) {
        status = novoStatus == null ? GEDI_PRNTR_e_Status.OK : novoStatus;
    }

    private static File arquivo() {
        Context ctx = contexto;
        return ctx == null ? null : new File(ctx.getFilesDir(), ARQUIVO);
    }

    private static void registra(List<String> linhas) {
        synchronized (impresso) {
            impresso.addAll(linhas);
            File arquivo = arquivo();
            if (arquivo == null) return;
            try (Writer w = new OutputStreamWriter(new FileOutputStream(arquivo, true), "UTF-8")) {
                for (String linha : linhas) w.write(linha + "\n");
            } catch (IOException e) {
                Log.e(TAG, "nao gravou " + arquivo, e);
            }
        }
    }

    private static void verificaPapel() throws GediException {
        GEDI_PRNTR_e_Status atual = status;
        if (atual != GEDI_PRNTR_e_Status.OK) throw new GediException(atual.getValue());
    }

    private static final class Terminal implements IGEDI {
        private final IPRNTR impressora = new Impressora();

        @Override
        public IPRNTR getPRNTR() {
            return impressora;
        }
    }

    private static final class Impressora implements IPRNTR {

        @Override
        public void Init() {
        }

        @Override
        public void Output() throws GediException {
            verificaPapel();
        }

        @Override
        public GEDI_PRNTR_e_Status Status() {
            return status;
        }

        @Override
        public void DrawStringExt(GEDI_PRNTR_st_StringConfig config, String text) throws GediException {
            if (text == null) throw new GediException(GediException.ERRO_PARAMETRO);
            verificaPapel();
            ultimoPaint = config == null ? null : config.paint;
            // One entry per printed line; a trailing line break ends the last line, it adds none.
            String[] partes = text.split("\n", -1);
            int total = text.endsWith("\n") ? partes.length - 1 : partes.length;
            List<String> linhas = new ArrayList<>();
            for (int i = 0; i < total; i++) linhas.add(partes[i]);
            registra(linhas);
        }

        @Override
        public void DrawPictureExt(GEDI_PRNTR_st_PictureConfig config, Bitmap bitmap) throws GediException {
            if (bitmap == null) throw new GediException(GediException.ERRO_PARAMETRO);
            verificaPapel();
            int largura = config != null && config.width > 0 ? config.width : bitmap.getWidth();
            int altura = config != null && config.height > 0 ? config.height : bitmap.getHeight();
            List<String> linhas = new ArrayList<>();
            linhas.add("[IMAGE " + largura + "x" + altura + "]");
            registra(linhas);
        }

        @Override
        public void DrawBarCode(GEDI_PRNTR_st_BarCodeConfig config, String code) throws GediException {
            if (code == null || config == null || config.barCodeType == null)
                throw new GediException(GediException.ERRO_PARAMETRO);
            verificaPapel();
            List<String> linhas = new ArrayList<>();
            linhas.add("[" + config.barCodeType.name() + "] " + code);
            registra(linhas);
        }

        @Override
        public void DrawBlankLine(int lines) throws GediException {
            verificaPapel();
            List<String> linhas = new ArrayList<>();
            for (int i = 0; i < lines; i++) linhas.add("");
            registra(linhas);
        }
    }
}
