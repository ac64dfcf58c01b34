/**
 * Key mapping tables shared by every screen; keyCodes and keyBits are parallel arrays, so entry i
 * of one pairs with entry i of the other.
 */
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
        int[] softKeyTypes = {1, 1, 2, 2};
        return new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -59, -60, -61, -62, -26, -1, -4, 42, 35};
    }
}
