package quameza.pdvs_.util;

/**
 * ESC/POS commands written straight to the Bluetooth printer stream.
 */
public class PrinterCommands {
    public static final byte ESC = 0x1B;

    /** ESC a n: justification of the following lines (0 left, 1 center, 2 right). */
    public static byte[] ESC_ALIGN_LEFT = new byte[]{ESC, 'a', 0};
    public static byte[] ESC_ALIGN_CENTER = new byte[]{ESC, 'a', 1};
    public static byte[] ESC_ALIGN_RIGHT = new byte[]{ESC, 'a', 2};
}
