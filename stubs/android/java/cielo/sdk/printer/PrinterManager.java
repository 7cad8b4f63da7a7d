// Stand-in for the Cielo LIO printer SDK (a device: the terminal's built-in printer). Nothing
// reaches paper. What would be printed is kept, in order, in memory (printed()) and appended to
// <files dir>/cielo-printer.txt: each text line, "a | b | c" for a row of columns and
// "[IMAGE <width>x<height>]" for a picture. setWithoutPaper(true) makes every request call
// onWithoutPaper and print nothing; otherwise onPrintSuccess (onError for a null text or image).
package cielo.sdk.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cielo.sdk.order.PrinterListener;

public class PrinterManager {

    public static final String ARQUIVO = "cielo-printer.txt";
    private static final String TAG = "PrinterManager";

    private static final List<String> impresso = new ArrayList<>();
    private static volatile boolean semPapel = false;
    private static volatile Context ultimoContexto;

    private final Context context;

    public PrinterManager(Context context) {
        this.context = context.getApplicationContext();
        ultimoContexto = this.context;
    }

    /** Everything printed so far, one entry per printed line or mark. */
    public static List<String> printed() {
        synchronized (impresso) {
            return new ArrayList<>(impresso);
        }
    }

    /** Forgets what was printed, in memory and in the file. */
    public static void clearPrinted() {
        synchronized (impresso) {
            impresso.clear();
            Context ctx = ultimoContexto;
            File arquivo = ctx == null ? null : new File(ctx.getFilesDir(), ARQUIVO);
            if (arquivo != null && arquivo.exists() && !arquivo.delete()) Log.e(TAG, "nao apagou " + arquivo);
        }
    }

    /** While true every request reports onWithoutPaper and prints nothing. */
    public static void setWithoutPaper(boolean withoutPaper) {
        semPapel = withoutPaper;
    }

    public void printText(String text, Map<String, Integer> style, PrinterListener listener) {
        if (text == null) {
            falha(listener, "texto nulo");
            return;
        }
        // One entry per printed line; a trailing line break ends the last line, it adds none.
        String[] partes = text.split("\n", -1);
        int total = text.endsWith("\n") ? partes.length - 1 : partes.length;
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < total; i++) linhas.add(partes[i]);
        imprime(linhas, listener);
    }

    public void printImage(Bitmap bitmap, Map<String, Integer> style, PrinterListener listener) {
        if (bitmap == null) {
            falha(listener, "imagem nula");
            return;
        }
        List<String> linhas = new ArrayList<>();
        linhas.add("[IMAGE " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
        imprime(linhas, listener);
    }

    public void printMultipleColumnText(String[] columns, List<? extends Map<String, Integer>> styles, PrinterListener listener) {
        if (columns == null) {
            falha(listener, "colunas nulas");
            return;
        }
        StringBuilder linha = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) linha.append(" | ");
            linha.append(columns[i]);
        }
        List<String> linhas = new ArrayList<>();
        linhas.add(linha.toString());
        imprime(linhas, listener);
    }

    private void falha(PrinterListener listener, String motivo) {
        if (listener != null) listener.onError(new IllegalArgumentException(motivo));
    }

    private void imprime(List<String> linhas, PrinterListener listener) {
        if (semPapel) {
            if (listener != null) listener.onWithoutPaper();
            return;
        }
        synchronized (impresso) {
            impresso.addAll(linhas);
            File arquivo = new File(context.getFilesDir(), ARQUIVO);
            try (Writer w = new OutputStreamWriter(new FileOutputStream(arquivo, true), "UTF-8")) {
                for (String linha : linhas) w.write(linha + "\n");
            } catch (IOException e) {
                Log.e(TAG, "nao gravou " + arquivo, e);
                if (listener != null) listener.onError(e);
                return;
            }
        }
        if (listener != null) listener.onPrintSuccess();
    }
}
