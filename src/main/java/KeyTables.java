/*
 * Constant key tables that BaseScreen inherits. keyCodes and keyBits are parallel arrays that map
 * raw key codes to input bits, softKeyTypes gives each soft-key slot a type, and keySequences
 * lists the bit order of the single key sequence.
 */
import javax.microedition.lcdui.Canvas;

public interface KeyTables {
    static final int[] softKeyTypes = {4, 4, 2, 2};
    static final int[] keyCodes = createKeyCodes();
    static final int[] keyBits = {
            1, 2, 1028, 8, 4112, 49184, 8256, 128,
            2304, 512, 1024, 2048, 4096, 8192, 49184,
            32768, 65536, 131072, 262144
    };
    static final int[][] keySequences = {{2, 1, 1, 16}};

    private static int[] createKeyCodes() {
        return new int[]{Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
                Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
                -59, -60, -61, -62, -26, -1, -4, Canvas.KEY_STAR, Canvas.KEY_POUND};
    }
}
