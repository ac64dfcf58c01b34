import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A sprite drawn as cells cut from an image or from a sheet. It has no
 * concept of rotation, flipping, blending, etc. */

public final class TiledSprite
{
/*
** ===========================================================================
** Fields
** ===========================================================================
*/

    /** Dimensions of one cell of the sprite. */

    public int cellWidth;
    public int cellHeight;

    /** Translation offset for the sprite. */

    public int offsetX;
    public int offsetY;

    /** If set, drawing intersects the current clip and restores it
     * afterwards instead of replacing it. */
    
    public boolean useClip;

    private Image image;
    private Sprite sheet;
    private int columnShift;
    private int columnMask;

/*
** ===========================================================================
** Constructor
** ===========================================================================
*/
    public TiledSprite(Image image, int cellWidth, int cellHeight, int columnShift)
        {
        this.image = image;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.columnShift = columnShift;
        int i = columnShift;
        // Sets the low columnShift bits, so columnShift 3 gives mask 7. Zero or a negative shift
        // leaves the mask at 0, making every index row 0.
        while (--i >= 0)
        {
            columnMask |= 1 << i;
        }
        }


/*
** ===========================================================================
** Fields
** ===========================================================================
*/
    public FrameTable animation;

/*
** ===========================================================================
** Static Fields
** ===========================================================================
*/

    /** The camera parameters. This can be set up so that the sprite does not
     * draw if its position parameters (plus its size parameters) do not
     * exist over the visible area. */

    public static int viewX;
    public static int viewY;

/*
** ===========================================================================
** Methods
** ===========================================================================
*/

    /** Returns "true" if the area is visible and "false" if it is not. If
     * the drawing context is null, the visibility parameters will be checked
     * to determine if drawing is necessary or not. If the drawing context is
     * not null, then the sprite will be drawn on the context. */

    public final boolean draw(Graphics gc, int x, int y, int index)
        {
        /* Save the old clip if we have to. */

        int lastClipX = 0;
        int lastClipY = 0;
        int lastClipW = 0;
        int lastClipH = 0;

        // The clip is saved only when it will be restored, and only when there is a context to
        // read it from.
        if (useClip && gc != null)
        {
            lastClipX = gc.getClipX();
            lastClipY = gc.getClipY();
            lastClipW = gc.getClipWidth();
            lastClipH = gc.getClipHeight();
        }

        /* Adjust offsets. */
    
        x += offsetX;
        y += offsetY;


        // Offset tables, when present, are indexed by the same frame index as frames, so they need
        // at least as many entries.
        if (null != animation && null != animation.xOffsets)
        {
            x += animation.xOffsets[index];
        }

        if (null != animation && null != animation.yOffsets)
        {
            y += animation.yOffsets[index];
        }

        /* With an animation set, the frame's source offset and size are
         * unpacked from its table entry. Without one, the index selects a
         * cell of the grid and the size is the cell size. */
        int offx, offy, w, h;
        if (null == animation)
        {
            // The low columnShift bits of index pick the row and the remaining high bits pick the
            // column. With columnShift 3, index 19 gives column 2 and row 3.
            offx = (index >> columnShift) * cellWidth;
            offy = (index & columnMask) * cellHeight;
            w = cellWidth;
            h = cellHeight;
        }
        else
        {
            int packed = animation.frames[index];
            // Each frame entry packs four fields high to low: 9 bits x, 9 bits y, 7 bits width, 7
            // bits height. So x and y range 0..511 and width and height 0..127, and bit 31 (x's
            // top bit) is masked off after the arithmetic shift.
            offx = ((packed >> 23) & 0x1FF);
            offy = ((packed >> 14) & 0x1FF);
            w = ((packed >> 7) & 0x7F);
            h = ((packed >> 0) & 0x7F);
        }

        /* If you've got a zero for both frame width and height, you're done. */

        if (w == 0 && h == 0)
        {
            return false;
        }

        /* 0 passed for width or height means it is derived from the image or
         * sprite in the usual way. */

        if (null == sheet)
        {
            if (w == 0) w = image.getWidth();
            if (h == 0) h = image.getHeight();
        }
        else
        {
            if (w == 0) w = sheet.frameWidth;
            if (h == 0) h = sheet.frameHeight;
        }

        /* Compute visibility. */

        if (null == gc)
        {
            // With no context only the view rectangle is tested, about 108 by 78 with an 8 pixel
            // margin on every side, so sprites slightly off screen still count as visible.
            if (viewX < x+w+8 && x < viewX+108+8
            &&  viewY < y+h+8 && y < viewY+78+8)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        /* Now draw. */
    
        if (null == sheet)
        {
            if (useClip)
                gc.clipRect(x, y, w, h);
            else
                gc.setClip(x, y, w, h);
            // The image is drawn shifted back by the frame's source offset, so only the wanted
            // cell falls inside the clip.
            gc.drawImage(image, x-offx, y-offy, Graphics.TOP | Graphics.LEFT);
            // Without useClip the clip stays set to this frame's rectangle after drawing.
            if (useClip) gc.setClip(lastClipX, lastClipY, lastClipW, lastClipH);
        }
        else
        {
            sheet.drawRegion(gc, x, y, w, h, offx, offy);
        }
        return true;
        }

/*
** ===========================================================================
** Static Methods
** ===========================================================================
*/
    public static TiledSprite fromBytes(byte[] data, int cellWidth, int cellHeight, int columnShift)
    {
        Image img = Image.createImage(data, 0, data.length);
        TiledSprite t = new TiledSprite(img, cellWidth, cellHeight, columnShift);
        return t;
    }

    public static TiledSprite fromSheet(Sprite s, int cellWidth, int cellHeight, int columnShift)
    {
        // A sheet-backed sprite has no image. Every path that reads image first checks that sheet
        // is null.
        TiledSprite t = new TiledSprite(null, cellWidth, cellHeight, columnShift);
        t.sheet = s;
        return t;
    }
}
