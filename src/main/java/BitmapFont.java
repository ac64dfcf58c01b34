import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn glyph by glyph from one atlas image. It supports optional constant-width
 * effects and per-character offsets.
 */
public final class BitmapFont
{


/* CLASS VARIABLE **********************************************************/


private Image atlas;    /**< Font texture image. */

private char[] chars;   /**< List of characters present in font. */
private short hashMask; /**< Mask for searching characters in the chars array. */
private int charCount;  /**< Number of available characters in font. */

private short[] glyphX; /**< The glyph's top-left x position in texture. */
private short[] glyphY; /**< The glyph's top-left y position in texture. */
private byte[] glyphWidth; /**< The glyph's width. */
private byte[] glyphHeight; /**< The glyph's height. */
private byte[] glyphOffsetY; /**< The glyph's offset on the y axis. */

public int baseline; /**< Baseline value read from the font file. */
public int lineHeight; /**< Height of one text row, in pixels. */
public int spaceWidth; /**< Width of a space, in pixels. */
public int letterSpacing; /**< Space between characters, in pixels. */
public int maxCharWidth; /**< Width of the widest character, in pixels. */

public int effectMode = 0; /**< Current effect in use. 0 disables effects. */
public char[] effectChars = null; /**< List of characters that are affected by effect. */
public int effectIndex; /**< Current character index in the string that is being drawn. */

public int[] waveOffsetX; /**< Per-character x offsets indexed by effectIndex, ignored when null. */
public int[] waveOffsetY; /**< Per-character y offsets indexed by effectIndex, ignored when null. */


/* PUBLIC CONSTRUCTOR ******************************************************/


/** Creates a new font from the given resource. */
public BitmapFont(String filename)
{
	try
	{
	    DataInputStream dis;
	    byte[] temp;
		
	    // Fields are read in file order: a header byte, five metric bytes, the character string,
	    // the hash mask, one seven-byte record per glyph, then the atlas length and data. Any
	    // exception ends loading silently. Fields read so far keep their values and the rest stay
	    // at their defaults.
	    dis = new DataInputStream(getClass().getResourceAsStream(filename));
	    dis.readByte(); // Header byte is skipped.
	    
	    // Metrics are signed bytes, so stored values above 127 read as negative.
	    letterSpacing = dis.readByte();
	    spaceWidth = dis.readByte();
	    
	    baseline = dis.readByte();
	    maxCharWidth = dis.readByte();
	    lineHeight = dis.readByte();
	    
	    // Read data.
	    chars = dis.readUTF().toCharArray();
	    // The character string is laid out as an open-addressing table. This mask picks the start
	    // slot of each lookup.
	    hashMask = dis.readShort();
	    
	    charCount = chars.length;
	    
	    glyphX = new short[charCount];
	    glyphY = new short[charCount];
	    glyphWidth = new byte[charCount];
	    glyphHeight = new byte[charCount];
	    glyphOffsetY = new byte[charCount];
	    
	    for (int i = 0; i < charCount; ++i)
	    {
		    glyphX[i] = dis.readShort();
		    glyphY[i] = dis.readShort();
		    glyphWidth[i] = dis.readByte();
		    glyphHeight[i] = dis.readByte();
			glyphOffsetY[i] = dis.readByte();
		}
		
		// The length is a signed short, which limits the atlas data to 32767 bytes.
		temp = new byte[dis.readShort()]; 
		dis.readFully(temp);
		atlas = Image.createImage(temp, 0, temp.length);

	    dis.close();
	}
	catch (Exception e)
	{
		// The font stays unloaded on failure.
	}
}


/* PUBLIC METHODS **********************************************************/


/** @return the pixel length of the given string. */
public final int stringWidth(String s)
{
	return charsWidth(s.toCharArray(), 0, s.length());
}


/** @return the pixel length of characters in the given char array. */
private int charsWidth(char[] arr, int offset, int len)
{
	int ret = 0;   // Pixel width of the given string.
	
	// Spacing follows each measured character except the last, so no trailing gap is counted.
	// Widths 5 and 6 with spacing 1 give 12.
	while (--len >= 0)
	{
		int temp; // Width of the currently evaluated character.
		if ((temp = charWidth(arr[offset++])) != 0)
		{
			ret += temp;
			if (len != 0)
			{
				// Add spacing only between characters.
				ret += letterSpacing;
			}
		}
	}
	
    return ret;
}


/** @return the pixel length of the given character. */
public final int charWidth(char ch)
{
	int ret = spaceWidth;  // Pixel width of the character.
        
	// Spaces always use spaceWidth and are never widened by effects.
	if (ch != ' ')
	{
		// Find it.
		int i;
		if ((i = findGlyph(ch)) < 0)
			ret = 0;
		else
			ret = glyphWidth[i];
		
		// In case of constant-width effects and effect drawing enabled, use the
		// font's maximum character width instead.
		if (effectMode != 0)
		{
			// ...if this character is specified to receive the effect.
			if (effectChars != null)
			{
				// Listed characters measure as maxCharWidth. When the list is null, the else
				// branch widens every character.
				int i2 = effectChars.length;
				
				for (; --i2 >= 0; )
				{
					if (effectChars[i2] == ch)
					{
						ret = maxCharWidth;
						break;
					}
				}
			}
			else
				ret = maxCharWidth;
		}
	}

	return ret;
}


/** @return the index of the given character in the \c chars array. */
private int findGlyph(int ch)
{
	int ret = -1;  // Found index, -1 if not in array.
	
	// The probe starts at the masked code and wraps to 0 when that lies past the table. With mask
	// 63, 'A' (65) starts at slot 1.
	int iter = ch & hashMask;
	// Up to charCount + 1 slots are checked, so a missing character costs a full scan and returns
	// -1.
	int left = charCount;
	
	// Linear probing from the hashed slot, wrapping around the array.
	for ( ; ; ) 
	{
     	if (iter >= charCount)
     		iter = 0;
     	if (chars[iter] == ch)
     	{
     		ret = iter;
     		break;
     	}
	    if (left == 0)
	        break;
	    ++iter;
        --left;
	}
	
	return ret;
}


/* PUBLIC AND PRIVATE METHODS **********************************************/


/** Draws a string to the given Graphics object. The anchor tells on what
*   side relative to the string the given position is.
*
*   @param g Graphics object to draw with.
*   @param s Text string to be drawn.
*   @param x Base X position where to draw the string.
*   @param y Base Y position where to draw the string.
*   @param a What anchor point shall directly determine the drawing location.
*/
public final void drawString(Graphics g, String s, int x, int y, int a)
{
	drawAligned(g, s.toCharArray(), x, y, a);
}


/** Draws a part of a string to the given Graphics object. The anchor tells
*   on what side relative to the string the given position is.
*
*   @param g Graphics object to draw with.
*   @param s Text string to be drawn.
*   @param offset The string index where to read string to draw from.
*   @param len Length of the substring to draw.
*   @param x Base X position where to draw the string.
*   @param y Base Y position where to draw the string.
*   @param a What anchor point shall directly determine the drawing location.
*/
public final void drawSubstring(Graphics g, String s, int offset, int len, int x, int y, int a)
{
	drawAligned(g, s.substring(offset, offset + len).toCharArray(), x, y, a);
}


/** Draws the given char array regarding it's alignment.
*/
private void drawAligned(Graphics g, char[] arr, int x, int y, int a)
{
	// RIGHT takes precedence over HCENTER, and BOTTOM over VCENTER. Without these bits, (x, y) is
	// the top-left corner.
	if ((a & (Graphics.HCENTER | Graphics.RIGHT | Graphics.VCENTER | Graphics.BOTTOM)) > 0)
	{
		// Handle base coordinates needing adjustments
		// for centering, etc.
		int w = charsWidth(arr, 0, arr.length);
		if ((a & Graphics.RIGHT) > 0)
		{
			x -= w;
		}
		else if ((a & Graphics.HCENTER) > 0)
		{
			// Integer halving: a 41-pixel string anchored HCENTER at x 100 starts at 80.
			x -= w / 2;
		}
	
		if ((a & Graphics.BOTTOM) > 0)
		{
			// Vertical anchoring uses lineHeight, not the actual extents of the glyphs.
			y -= lineHeight;
		}
		else if ((a & Graphics.VCENTER) > 0)
		{
			y -= lineHeight / 2;
		}
	}
	
	drawChars(g, arr, x, y);
}


/** Draws the specified text with its upper-left corner at x and y.
*  
*   @param g Graphics to draw the text on.
*   @param arr Text to draw.
*   @param x Upper-left corner of the bounding box surrounding the text.
*   @param y Upper-left corner of the bounding box surrounding the text.
*/
private void drawChars(Graphics g, char[] arr, int x, int y)
{
	// Clipping is handled by graphics object; It is needed for extracting
	// one glyph from the BitmapFont Image image.
	// We need no rotation or scaling; the only transformation done when
	// drawing is offseting the image to the upper left to extract the glyph
	// region in the image, and the draw character X coordinate for letter
	// placement.
	int iter = 0;
	int glyphX_ = 0, glyphY_ = 0;
	int cur = 0;
	int writeX;
	int writeY;
	// The caller's clip is saved so it can be restored after each glyph's clipRect narrows it.
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipW = g.getClipWidth();
	int clipH = g.getClipHeight();
	int len = arr.length;
	
	for (iter = 0; iter < len; ++iter)
	{
		cur = arr[iter];
		
		if (cur == ' ')
		{
			x += spaceWidth + letterSpacing;
			// effectIndex counts every character, including spaces and missing glyphs. It is never
			// reset here and carries over between calls, so the wave offset arrays must cover
			// every index reached.
			effectIndex++;
			continue;
		}
		
		// Find it and draw it.
		int i;
		if ((i = findGlyph(cur)) < 0)
		{
			effectIndex++;
			continue; // Continue and don't draw.
		}

		// Get rendering position to variables for convenience.
		glyphX_ = glyphX[i]; // Left of glyph in texture.
		glyphY_ = glyphY[i]; // Top of glyph in texture.
		
		writeX = x;
		writeY = y + glyphOffsetY[i];
		
		if (waveOffsetX != null)
			writeX += waveOffsetX[effectIndex]; 
		if (waveOffsetY != null)
			writeY += waveOffsetY[effectIndex]; 
			
		// Glyph's clip size.
		int w = glyphWidth[i];
		int h = glyphHeight[i];
		
		boolean doFx = effectMode != 0;
		
		// Free space left in the constant-width box.
		int fxBox = maxCharWidth - glyphWidth[i];
		
		if (doFx)
		{
			// ...if this character is specified to receive the effect.
			if (effectChars != null)
			{
				// With a list, only the characters in it get the effect. A null list applies the
				// effect to all characters.
				doFx = false;
				for (int i2 = effectChars.length; --i2 >= 0; )
				{
					if (effectChars[i2] == cur)
					{
						doFx = true;
						break;
					}
				}
			}
		}
		
		if (doFx)
		{
			// fxBox is the spare width in the box. With maxCharWidth 8 and glyph width 5 it is 3,
			// so mode 2 shifts by 1 and mode 3 by 3. Other modes keep the glyph left-aligned but
			// still advance by maxCharWidth.
			switch (effectMode)
			{
				case 2: // Centered in the box.
					writeX += fxBox >> 1;
					break;
				case 3: // Right-aligned in the box.
					writeX += fxBox;
					break;
				default:
					break;
			}
		}
		
		// clipRect intersects with the current clip, so a glyph never draws outside the caller's
		// clip. The atlas is then shifted so the glyph's texture corner lands at writeX. A glyph
		// at texture x 30 written at 100 draws the atlas from 70.
		g.clipRect(writeX, writeY, w, h);

		// Draw the character. The glyph data is totally included in the texture.
		g.drawImage(atlas, writeX - glyphX_, writeY - glyphY_, Graphics.TOP | Graphics.LEFT);
		
		// This restore is required. Without it, the next glyph's clipRect would intersect this
		// glyph's rectangle.
		g.setClip(clipX, clipY, clipW, clipH);

		// Advance X for next character. Use the theoretical max width if effects are used.
		int widthSum = glyphWidth[i];
		if (doFx)
			widthSum = maxCharWidth;
		// The advance adds letterSpacing after the last character too, one gap more than
		// stringWidth counts.
		x += widthSum + letterSpacing;
		
		// Add iteration counter for effects.
		effectIndex++;
	}
}


} /* End of class BitmapFont. */
