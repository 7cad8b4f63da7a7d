package quameza.pdvs_.util;

/**
 * Builds the ESC/POS print-mode command (ESC ! n) for the Bluetooth printer. Each call adds its bit
 * to this instance, so new Formatter().bold().small().get() gives bold small text; get() gives the
 * mode set since the last get(), the normal mode when none was.
 */
public class Formatter {
    private static final byte SMALL = 0x01;
    private static final byte BOLD = 0x08;
    private static final byte HEIGHT = 0x10;

    private byte mode = 0;

    public Formatter bold() {
        mode |= BOLD;
        return this;
    }

    public Formatter small() {
        mode |= SMALL;
        return this;
    }

    public Formatter height() {
        mode |= HEIGHT;
        return this;
    }

    public byte[] get() {
        byte[] command = new byte[]{PrinterCommands.ESC, '!', mode};
        mode = 0;
        return command;
    }

    public static byte[] centerAlign() {
        return PrinterCommands.ESC_ALIGN_CENTER.clone();
    }

    public static byte[] leftAlign() {
        return PrinterCommands.ESC_ALIGN_LEFT.clone();
    }
}
