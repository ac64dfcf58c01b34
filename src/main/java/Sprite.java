import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public Image image;
    private int cols;
    private int colMask;
    public int frameWidth;
    public int frameHeight;
    public int offsetX;
    public int offsetY;
    public FrameTable frames;
    public static int viewX;
    public static int viewY;
    public boolean clipping;

    /**
     * One frame the size of the whole image; a null image gives an empty sprite.
     */
    public Sprite(Image image) {
        this(image, image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight(), 0);
    }

    public Sprite(Image image, int frameWidth, int frameHeight, int cols) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.cols = cols;

        // colMask keeps the low cols bits, so cols 2 gives 3.
        int bit = cols;
        while (--bit >= 0) {
            colMask |= 1 << bit;
        }
    }

    /**
     * Reads one image entry from the screen's open resource.
     */
    public static Sprite load(BaseScreen screen) throws IOException {
        return new Sprite(screen.readImage());
    }

    /**
     * Draws the w by h part of the image at (srcX, srcY) with its corner at (x, y). Like draw, it
     * intersects and restores the caller's clip when clipping is set, and otherwise leaves the
     * clip on the drawn rectangle.
     */
    public final void drawRegion(Graphics g, int x, int y, int w, int h, int srcX, int srcY) {
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        if (clipping) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            g.clipRect(x, y, w, h);
        } else {
            g.setClip(x, y, w, h);
        }
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        if (clipping) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public final boolean draw(Graphics g, int x, int y, int frame) {
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;

        if (clipping && g != null) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }

        x += offsetX;
        y += offsetY;
        if (frames != null && frames.xOffsets != null) {
            x += frames.xOffsets[frame];
        }
        if (frames != null && frames.yOffsets != null) {
            y += frames.yOffsets[frame];
        }

        int srcW = frameWidth;
        int srcH = frameHeight;
        int srcX;
        int srcY;
        if (frames == null) {
            // The low cols bits of frame pick the row and the rest pick the column. With cols 2,
            // frame 6 uses column 1, row 2.
            srcX = (frame >> cols) * frameWidth;
            srcY = (frame & colMask) * frameHeight;
        } else {
            // packed layout: x (9 bits), y (9 bits), width (7 bits), height (7 bits)
            int packed = frames.frames[frame];
            srcX = packed >> 23 & 511;
            srcY = packed >> 14 & 511;
            srcW = packed >> 7 & 127;
            srcH = packed & 127;
        }

        // A zero width or height stands for the whole image dimension.
        if (srcW == 0) {
            srcW = image.getWidth();
        }
        if (srcH == 0) {
            srcH = image.getHeight();
        }

        // With no Graphics, this only tests whether the frame overlaps the 320 by 136 view at
        // viewX, viewY, with an 8-pixel margin.
        if (g == null) {
            if (viewX < x + srcW + 8 && x < viewX + 320 + 8
                    && viewY < y + srcH + 8 && y < viewY + 136 + 8) {
                return true;
            }
            return false;
        } else {
            // With clipping, the frame is intersected with the caller's clip, which is restored
            // afterwards. Otherwise the clip is replaced and left at the frame rectangle.
            if (clipping) {
                g.clipRect(x, y, srcW, srcH);
            } else {
                g.setClip(x, y, srcW, srcH);
            }

            // Shifts the whole image so the source rectangle lands at (x, y).
            g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            if (clipping) {
                g.setClip(clipX, clipY, clipW, clipH);
            }

            return true;
        }
    }
}
