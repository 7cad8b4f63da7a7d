package quameza.pdvs_.Gertec;

/**
 * Print settings read by GertecPrinter.setConfigImpressao and its print methods. The defaults
 * print plain left-aligned text at size 20 with the "NORMAL" font, no extra spacing and no blank
 * lines after each draw. Pictures printed with imprimeImagem take iWidth x iHeight (220 x 110, the
 * size imprimeImagemBMP uses).
 */
public class ConfigPrint {
    private String fonte = "NORMAL";
    private String alinhamento = "LEFT";
    private int tamanho = 20;
    private int offSet = 0;
    private int lineSpace = 0;
    private int iHeight = 110;
    private int iWidth = 220;
    private int avancaLinhas = 0;
    private boolean negrito = false;
    private boolean italico = false;
    private boolean sublinhado = false;

    public String getFonte() {
        return fonte;
    }

    public void setFonte(String fonte) {
        this.fonte = fonte;
    }

    public String getAlinhamento() {
        return alinhamento;
    }

    public void setAlinhamento(String alinhamento) {
        this.alinhamento = alinhamento;
    }

    public int getTamanho() {
        return tamanho;
    }

    public void setTamanho(int tamanho) {
        this.tamanho = tamanho;
    }

    public int getOffSet() {
        return offSet;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public int getiHeight() {
        return iHeight;
    }

    public int getiWidth() {
        return iWidth;
    }

    public int getAvancaLinhas() {
        return avancaLinhas;
    }

    public void setAvancaLinhas(int avancaLinhas) {
        this.avancaLinhas = avancaLinhas;
    }

    public boolean isNegrito() {
        return negrito;
    }

    public void setNegrito(boolean negrito) {
        this.negrito = negrito;
    }

    public boolean isItalico() {
        return italico;
    }

    public void setItalico(boolean italico) {
        this.italico = italico;
    }

    public boolean isSublinhado() {
        return sublinhado;
    }

    public void setSublinhado(boolean sublinhado) {
        this.sublinhado = sublinhado;
    }
}
