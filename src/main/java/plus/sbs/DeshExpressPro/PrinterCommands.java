/*
 * Holds fixed printer control byte sequences as shared constants, each starting with the escape
 * byte 0x1b.
 */
package plus.sbs.DeshExpressPro;

public class PrinterCommands {

    // Pre defined Commands
    public static final byte[] ESC_ALIGN_LEFT = new byte[] { 0x1b , 'a' , 0x00 };
    public static final byte[] ESC_ALIGN_CENTER = new byte[] { 0x1b , 'a' , 0x01 };
    public static final byte[] ESC_MODE_DOUBLE = new byte[] { 0x1b , 0x21 , 0x03 } ;
    public static final byte[] ESC_MODE_BOLD = new byte[] { 0x1b , 0x21 , 0x08 } ;
}
