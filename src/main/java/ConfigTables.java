/**
 * Public constant tables set when the class loads: fifteen zeros with their count, three -1
 * entries, six fallback indices and fifteen boolean flags.
 */
public final class ConfigTables {
    // Constant configuration tables
    public static final int[] zeros = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int zerosLength = zeros.length;

    public static final int[] minusOnes = new int[]{-1, -1, -1};
    public static final int[] fallbackIndices = new int[]{14, 14, -1, -1, -1, -1};
    public static final boolean[] flags = new boolean[]{true, true, true, false, true, true, true, false, false, false, true, false, false, false, false};
}
