/*
 * Drives a GEDI thermal printer. A background thread gets the GEDI printer interface and runs its
 * first Init, and the public methods then draw text, pictures, barcodes and blank lines through
 * it. Text style comes from a ConfigPrint, which setConfigImpressao turns into the Paint and
 * Typeface held in stringConfig; every text print reuses that object. The usual call order is
 * getStatusImpressora, which waits for setup and records the status, then setConfigImpressao, then
 * the prints, then ImpressoraOutput. The static isPrintInit flag keeps Init from running again
 * until ImpressoraOutput clears it.
 */
package quameza.pdvs_.Gertec;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Alignment;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_BarCodeType;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.IGEDI;
import br.com.gertec.gedi.interfaces.IPRNTR;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_BarCodeConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_PictureConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_StringConfig;

public class GertecPrinter {

    private Activity activity;
    private Context context;
    private ConfigPrint configPrint;
    private GEDI_PRNTR_st_StringConfig stringConfig;
    private GEDI_PRNTR_st_PictureConfig pictureConfig;
    /**
     * Assigned only in getStatusImpressora, and isImpressoraOK reads it, so the status query has
     * to run before any text print.
     */
    private GEDI_PRNTR_e_Status status;
    private Typeface typeface;
    /**
     * Static, so every instance shares this flag: once any instance has called Init, the others
     * skip it until some instance calls ImpressoraOutput.
     */
    private static boolean isPrintInit = false;
    private final String IMPRESSORA_ERRO = "Impressora com erro.";


    /**
     * Both stay null until the setup thread assigns them, and ImpressoraInit and ImpressoraOutput
     * do nothing while iPrint is null.
     */
    private IGEDI iGedi = null;
    private IPRNTR iPrint = null;
    /**
     * Kept so that getStatusImpressora can join it and be sure iGedi and iPrint have been set.
     */
    private Thread iniciaGEDI;

    public GertecPrinter(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        // GEDI is set up on a background thread, so iPrint can still be null right after
        // construction; getStatusImpressora waits for it.
        startIGEDI();
    }

    private void startIGEDI() {
        // GEDI.init runs before getInstance, and the printer interface is taken from that
        // instance. A failed first Init is only logged here, and isPrintInit then stays false, so
        // the next ImpressoraInit call tries again.
        iniciaGEDI = new Thread(() -> {
            GEDI.init(activity);
            iGedi = GEDI.getInstance(activity);
            iPrint = iGedi.getPRNTR();
            try {
                ImpressoraInit();
            } catch (GediException e) {
                e.printStackTrace();
            }
        });
        iniciaGEDI.start();
    }

    /**
     * Builds stringConfig anew around a fresh Paint on each call, so settings from an earlier
     * call, such as underline, do not carry over. It must run before any text print, because
     * sPrintLine reads both stringConfig and configPrint.
     */
    public void setConfigImpressao(@NonNull final ConfigPrint configPrint) {
        this.configPrint = configPrint;
        stringConfig = new GEDI_PRNTR_st_StringConfig(new Paint());
        stringConfig.paint.setTextSize(this.configPrint.getTamanho());
        // The alignment string has to match a Paint.Align constant name exactly (LEFT, CENTER or
        // RIGHT), or valueOf throws IllegalArgumentException.
        stringConfig.paint.setTextAlign(Paint.Align.valueOf(this.configPrint.getAlinhamento()));
        stringConfig.offset = this.configPrint.getOffSet();
        stringConfig.lineSpace = this.configPrint.getLineSpace();
        // Five system families map to Typeface constants, and "NORMAL" is passed to
        // Typeface.create as a family name. Any other value is treated as the path of a font file
        // under the app's assets.
        switch (configPrint.getFonte()) {
            case "DEFAULT":
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                break;
            case "DEFAULT BOLD":
                typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
                break;
            case "MONOSPACE":
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                break;
            case "SANS SERIF":
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                break;
            case "SERIF":
                typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                break;
            case "NORMAL":
                typeface = Typeface.create(configPrint.getFonte(), Typeface.NORMAL);
                break;
            default:
                typeface = Typeface.createFromAsset(context.getAssets(), configPrint.getFonte());
                break;
        }
        // Bold and italic are applied on top of the chosen family. With both flags the style
        // becomes BOLD_ITALIC, and with neither the family's own style is kept.
        if (configPrint.isNegrito() && configPrint.isItalico())
            typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
        else if (configPrint.isNegrito())
            typeface = Typeface.create(typeface, Typeface.BOLD);
        else if (configPrint.isItalico())
            typeface = Typeface.create(typeface, Typeface.ITALIC);

        // setFlags replaces all of the Paint's flags with the underline flag rather than adding it
        // to them.
        if (configPrint.isSublinhado())
            stringConfig.paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        stringConfig.paint.setTypeface(typeface);
    }

    @NonNull
    public String getStatusImpressora() throws GediException {
        try {
            iniciaGEDI.join();
            ImpressoraInit();
            status = iPrint.Status();
        } catch (GediException e) {
            throw new GediException(e.getErrorCode());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return traduzStatusImpressora(status);
    }

    /**
     * Prints with the current configuration only when the last recorded status was OK. Every
     * failure, the not-OK case included, reaches the caller as a plain Exception that carries only
     * the original message.
     */
    public void imprimeTexto(@NonNull final String string) throws Exception {
        try {
            if (isImpressoraOK()) {
                sPrintLine(string);
            } else throw new Exception(IMPRESSORA_ERRO);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * This overload and the three after it override part of configPrint for a single line. Each
     * saves the old values, rebuilds stringConfig, prints, writes the old values back and rebuilds
     * again. configPrint is changed in place, so the caller's ConfigPrint object holds the
     * temporary values while the line prints.
     */
    public void imprimeTexto(@NonNull final String string, final int tamanho) throws Exception {
        try {
            if (!isImpressoraOK()) throw new Exception(IMPRESSORA_ERRO);
            int oldTamanho = configPrint.getTamanho();
            this.configPrint.setTamanho(tamanho);
            setConfigImpressao(this.configPrint);
            sPrintLine(string);
            this.configPrint.setTamanho(oldTamanho);
            setConfigImpressao(this.configPrint);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public void imprimeTexto(@NonNull final String string, final boolean negrito) throws Exception {
        try {
            if (!isImpressoraOK()) throw new Exception(IMPRESSORA_ERRO);
            boolean negritoOld = configPrint.isNegrito();
            this.configPrint.setNegrito(negrito);
            setConfigImpressao(this.configPrint);
            sPrintLine(string);
            this.configPrint.setNegrito(negritoOld);
            setConfigImpressao(this.configPrint);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

    }

    public void imprimeTexto(@NonNull final String string, final boolean negrito, final boolean italico) throws Exception {
        try {
            if (!isImpressoraOK()) throw new Exception(IMPRESSORA_ERRO);
            boolean negritoOld = this.configPrint.isNegrito();
            boolean italicoOld = this.configPrint.isItalico();
            this.configPrint.setNegrito(negrito);
            this.configPrint.setItalico(italico);
            setConfigImpressao(this.configPrint);
            sPrintLine(string);
            this.configPrint.setNegrito(negritoOld);
            this.configPrint.setItalico(italicoOld);
            setConfigImpressao(this.configPrint);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public void imprimeTexto(@NonNull final String string, final boolean negrito, final boolean italico, final boolean sublinhado) throws Exception {
        try {
            if (!isImpressoraOK()) throw new Exception(IMPRESSORA_ERRO);
            boolean negritoOld = this.configPrint.isNegrito();
            boolean italicoOld = this.configPrint.isItalico();
            boolean sublinhadoOld = this.configPrint.isSublinhado();
            this.configPrint.setNegrito(negrito);
            this.configPrint.setItalico(italico);
            this.configPrint.setSublinhado(sublinhado);
            setConfigImpressao(this.configPrint);
            sPrintLine(string);
            this.configPrint.setNegrito(negritoOld);
            this.configPrint.setItalico(italicoOld);
            this.configPrint.setSublinhado(sublinhadoOld);
            setConfigImpressao(this.configPrint);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Draws one line with stringConfig, then feeds the configured number of blank lines. It
     * returns true or throws; it never returns false.
     */
    private boolean sPrintLine(final String line) throws Exception {
        try {
            ImpressoraInit();
            iPrint.DrawStringExt(stringConfig, line);
            if (configPrint.getAvancaLinhas() > 0)
                avancaLinha(configPrint.getAvancaLinhas());
            return true;
        } catch (GediException e) {
            throw new GediException(e.getErrorCode());
        }
    }

    /**
     * Looks the name up among the drawables of this app's package and prints the bitmap at the
     * configured alignment, height and width. The alignment string must also name a
     * GEDI_PRNTR_e_Alignment constant; an unknown name throws IllegalArgumentException, which is
     * rethrown wrapped.
     */
    public boolean imprimeImagem(@NonNull final String imagem) throws GediException {
        try {
            pictureConfig = new GEDI_PRNTR_st_PictureConfig();
            pictureConfig.alignment = GEDI_PRNTR_e_Alignment.valueOf(configPrint.getAlinhamento());
            pictureConfig.height = configPrint.getiHeight();
            pictureConfig.width = configPrint.getiWidth();
            int id = context.getResources().getIdentifier(imagem, "drawable", context.getPackageName());
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
            ImpressoraInit();
            iPrint.DrawPictureExt(pictureConfig, bm);
            if (configPrint.getAvancaLinhas() > 0)
                avancaLinha(configPrint.getAvancaLinhas());
            return true;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e);
        } catch (GediException e) {
            throw new GediException(e.getErrorCode());
        }
    }

    /**
     * Follows the same steps as imprimeImagem, but takes a bitmap from the caller and prints it in
     * a fixed box 220 wide by 110 high instead of the configured size.
     */
    public boolean imprimeImagemBMP(@NonNull final Bitmap bmp) throws GediException {
        try {
            pictureConfig = new GEDI_PRNTR_st_PictureConfig();
            pictureConfig.alignment = GEDI_PRNTR_e_Alignment.valueOf(configPrint.getAlinhamento());
            pictureConfig.height = 110;
            pictureConfig.width = 220;
            ImpressoraInit();
            iPrint.DrawPictureExt(pictureConfig, bmp);
            if (configPrint.getAvancaLinhas() > 0)
                avancaLinha(configPrint.getAvancaLinhas());
            return true;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e);
        } catch (GediException e) {
            throw new GediException(e.getErrorCode());
        }
    }

    /**
     * type must be the exact name of a GEDI_PRNTR_e_BarCodeType constant, or valueOf throws
     * IllegalArgumentException. height and width go into the barcode config unchanged. The
     * blank-line feed afterwards reads configPrint, so setConfigImpressao must have run first.
     */
    public boolean imprimeBarCode(@NonNull final String code, final int height, final int width, @NonNull final String type) throws GediException {
        try {
            GEDI_PRNTR_st_BarCodeConfig barCodeConfig = new GEDI_PRNTR_st_BarCodeConfig();
            barCodeConfig.barCodeType = GEDI_PRNTR_e_BarCodeType.valueOf(type);
            barCodeConfig.height = height;
            barCodeConfig.width = width;
            ImpressoraInit();
            iPrint.DrawBarCode(barCodeConfig, code);
            if (configPrint.getAvancaLinhas() > 0)
                avancaLinha(configPrint.getAvancaLinhas());
            return true;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e);
        } catch (GediException e) {
            throw new GediException(e.getErrorCode());
        }
    }

    /**
     * A zero or negative count does nothing. This method does not call ImpressoraInit, so it
     * depends on an earlier draw or init having run.
     */
    public void avancaLinha(final int nrLinhas) throws GediException {
        if (nrLinhas > 0) {
            try {
                iPrint.DrawBlankLine(nrLinhas);
            } catch (GediException e) {
                throw new GediException(e.getErrorCode());
            }
        }
    }

    /**
     * True only when the stored status has the value 0.
     */
    public boolean isImpressoraOK() {
        return (status.getValue() == 0);
    }

    /**
     * Calls Init at most once per print job. The flag is set only after Init succeeds, so a failed
     * Init is tried again on the next call.
     */
    public void ImpressoraInit() throws GediException {
        try {
            if (iPrint != null)
                if (!isPrintInit) {
                    iPrint.Init();
                    isPrintInit = true;
                }
        } catch (GediException e) {
            e.printStackTrace();
            throw new GediException(e.getErrorCode());
        }
    }

    /**
     * Ends the job with Output and clears the flag, so the next print runs Init again.
     */
    public void ImpressoraOutput() throws GediException {
        try {
            if (iPrint != null) {
                iPrint.Output();
                isPrintInit = false;
            }
        } catch (GediException e) {
            e.printStackTrace();
            throw new GediException(e.getErrorCode());
        }
    }

    @NonNull
    private String traduzStatusImpressora(@NonNull GEDI_PRNTR_e_Status status) {
        String mensagem;
        switch (status) {
            case OK:
                mensagem = "IMPRESSORA OK";
                break;
            case OUT_OF_PAPER:
                mensagem = "SEM PAPEL";
                break;
            case OVERHEAT:
                mensagem = "SUPER AQUECIMENTO";
                break;
            default:
                mensagem = "ERRO DESCONHECIDO";
                break;
        }
        return mensagem;
    }
}
