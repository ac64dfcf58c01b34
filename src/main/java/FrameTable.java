import java.io.DataInputStream;
import java.io.IOException;

/**
 * Frames of a sheet image: each int packs x (9 bits), y (9 bits), width (7 bits) and height (7
 * bits), high to low, as Sprite and TiledSprite unpack them. The optional offset tables move
 * each frame when it is drawn.
 */
public final class FrameTable {
    public int[] frames;
    public byte[] xOffsets;
    public byte[] yOffsets;

    /**
     * Reads a short count and that many packed frames.
     */
    public final void load(DataInputStream input) throws IOException {
        frames = new int[input.readShort()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = input.readInt();
        }
    }

    /**
     * Reads the frames as load does, then a signed x and y offset byte for each frame.
     */
    public final void loadAll(DataInputStream input) throws IOException {
        load(input);
        xOffsets = new byte[frames.length];
        yOffsets = new byte[frames.length];
        for (int i = 0; i < frames.length; i++) {
            xOffsets[i] = input.readByte();
            yOffsets[i] = input.readByte();
        }
    }

    /**
     * One frame per byte, the byte being the packed value.
     */
    public final void setFrames(byte[] values) {
        frames = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            frames[i] = values[i];
        }
    }
}
