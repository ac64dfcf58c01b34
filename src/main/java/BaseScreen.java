/*
 * Base for a full-screen MIDP game canvas that draws each frame into a 130x130 offscreen image,
 * which paint then copies to the screen. Key events become bit masks through the KeyTables arrays,
 * and update, called once per frame, turns those bits into menu moves (mode 1), text scrolling
 * (mode 2), soft-key slots and a key-sequence trigger. Subclasses receive the results through
 * onMenuAction and onSoftKey. One current Player at a time plays sounds loaded by loadSounds. The
 * loaders read length-prefixed entries from the stream that openResource opens, and the record
 * helpers keep data in a record store named "RS".
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseScreen extends Canvas implements KeyTables, CommandListener, PlayerListener {

    // MIDP Display instance
    public Display display;

    /**
     * Not read or written anywhere in this class.
     */
    public long lastFrameTime;

    // Offscreen frame buffer
    private Image buffer;

    // Backbuffer graphics context used for rendering
    private Graphics bufferGraphics;

    // Font used for text and menus
    public BitmapFont font;

    // Menu mode (0=none, 1=menu, 2=text)
    public int mode;

    /**
     * Indexed by the values in soundFormats: 0 selects MIDI, 1 AMR and 2 WAV.
     */
    private static final String[] mimeTypes = new String[]{"audio/midi", "audio/amr", "audio/x-wav"};

    public int menuId;           // Menu type
    public String[] items;       // Menu item strings

    public int maxItemWidth;     // Width of widest menu item
    public int menuHeight;       // Total height of menu
    public int selectedItem;     // Currently selected menu item

    public int[] itemWidths;     // Width of individual menu items

    public int textId;           // Id of the text, as given to setText
    public int textWidth;        // Text wrapping width
    public int textHeight;       // Visible text area height

    public int textLength;       // Total height of the laid-out text

    private String text;        // Current text content
    /**
     * The same array that was passed to setText as outLayout, filled in the format layoutText
     * writes.
     */
    private int[] textLayout;   // Text layout metadata

    /**
     * Pixels scrolled from the top of the text. It changes in whole lineHeight steps and stays in
     * the range that getScrollState allows.
     */
    private int scrollOffset;   // Current scroll position
    /**
     * Counted down by update's delta. A held arrow scrolls again only once it reaches 0 or below.
     */
    private int scrollDelay;    // Scroll repeat delay

    /**
     * Pixel offset added to the text's y. update moves it 3 pixels toward zero each call, and an
     * up tap is ignored while it is nonzero.
     */
    private int scrollTarget;   // Remaining scroll animation offset

    // Progress through each key sequence
    private int[] pressCounters = new int[1];

    public int heldKeys;      // Currently held keys
    public int pressedKeys;   // Keys pressed and not yet taken
    /**
     * update clears each bit as it handles it, so every press acts once. takeNextKey drains
     * pressedKeys separately.
     */
    public int newKeys;       // New key presses

    // Maps a slot's key type to a soft-key side
    private static final int[] softKeySides = new int[]{0, 0, 1, 1, 0, 1, 1, 1, 0};

    // Key masks of the two soft-key sides
    private static final int[] softKeyMasks = new int[]{32768, 65536};

    /**
     * A slot number chosen during update. The value -1 means no slot is waiting.
     */
    private int pendingSoftKey = -1;             // Buffered slot input

    /**
     * Bit n set means slot n is enabled.
     */
    private int activeSoftKeys;                  // Enabled slot bits

    public int soundCount;       // Count of loaded sound effects
    public int[] soundFormats; // Sound format types per effect

    public byte[][] soundData; // Raw sound effect data
    public Player[] players;     // Sound player objects

    public Player currentPlayer;      // Currently active sound player
    /**
     * releasePlayer uses this as an index into players, so it must name a valid slot whenever
     * currentPlayer is non-null.
     */
    public int currentSound = -1; // Index of the prepared sound
    public int loopCount;    // Sound loop count

    public int playingSound = -1;     // Index of the looping sound being played
    public int resumeSound = -1;      // Sound to resume after pause

    public int volume = 100;  // Sound volume level
    public boolean vibrateEnabled = true;    // Vibration enable flag
    /**
     * playSound sets this to 1 and each update lowers it, so at most one new sound starts per
     * update.
     */
    private int cooldown;              // Frames before another sound may start
    /**
     * Set only when the device is lost while a looping sound plays, so playerUpdate restarts
     * playback only in that case.
     */
    private boolean deviceLost;        // Device unavailable flag

    // Resource file input stream
    public DataInputStream input;
    /**
     * Created on first use by randomInt and seeded from the clock.
     */
    private static Random random;               // Random number generator

    public BaseScreen(MIDlet midlet) {
        this.display = Display.getDisplay(midlet);
        this.setFullScreenMode(true);
        // The buffer has a fixed size whatever the real screen size is. paint and drawFrame's clip
        // both assume 130x130.
        this.buffer = Image.createImage(130, 130);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    public void paint(Graphics graphics) {
        // Only the buffer's 130x130 area is drawn, anchored at the top-left corner.
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs one frame. It draws into the buffer, yields so the paint can happen, asks for a repaint
     * and then sleeps 80 ms, which caps the rate at about 12 frames a second. Any exception,
     * including an interrupted sleep, is dropped.
     */
    public final void drawFrame() {
        try {
            // The clip is reset each frame because drawScrollText and Sprite.drawRegion narrow it
            // and never restore it.
            this.bufferGraphics.setClip(0, 0, 130, 130);
            this.paintContent(this.bufferGraphics);
            Thread.yield();
            this.repaint();
            Thread.sleep(80L);
        } catch (Exception ignored) {
        }
    }

    public abstract void paintContent(Graphics graphics);

    /**
     * The looping sound is saved in resumeSound before pause runs, so a subclass can restart it on
     * resume. Keys are cleared because a release that happens while the canvas is hidden would
     * otherwise leave keys held.
     */
    public void hideNotify() {
        if (this.playingSound >= 0) {
            this.resumeSound = this.playingSound;
        }

        this.clearKeys();
        this.pause();
    }

    public void showNotify() {
        this.clearKeys();
        this.resume();
    }

    public abstract void pause();

    public abstract void resume();

    /**
     * With mode 0, update no longer sends arrows to a menu or to scrolling text, and the fire key
     * can act as soft-key slot 0.
     */
    public final void clearMode() {
        this.mode = 0;
    }

    /**
     * Draws from the first line of a layout. Lines that do not fit wholly inside the clip are not
     * drawn.
     */
    public final void drawText(Graphics graphics, String string, int[] textView, int x, int y, int anchor) {
        this.drawTextLines(graphics, string, textView, 0, x, y, anchor, false);
    }

    /**
     * Draws the lines of a layoutText array, shifted down by y. If clipped is true, lines that are
     * partly visible are drawn; otherwise only lines wholly inside the clip are drawn. The return
     * value is the array index of the first line that stops drawing below the clip, so it can be
     * passed back as firstLine to resume there. It is -1 when the -1 terminator is reached first.
     */
    public final int drawTextLines(Graphics graphics, String string, int[] textView, int firstLine, int x, int y, int anchor, boolean clipped) {
        int top = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int lastDrawnLine = -1;
        int bottom = top + clipHeight;

        // Each line takes four entries: width, y, start index, length
        for (int index = firstLine; index < textView.length; ) {
            // A firstLine of 0 or below starts at entry 2, just past the max-width and
            // total-height header.
            if (index <= 0) {
                index = 2;
            }

            int lineWidth = textView[index++];
            int lineY = y + textView[index++];
            // The -1 terminator ends the list. Its lineY read just before is never used.
            if (lineWidth < 0) {
                break;
            }

            int lineX = textView[index++];
            int lineLength = textView[index++];
            int lineBottom;
            // Lines that end above the clip top are skipped. When clipped is false, lines that
            // start above it are skipped too.
            if ((lineBottom = lineY + this.font.lineHeight) < top || !clipped && lineY < top) {
                continue;
            }

            // Example: clip top 0, height 40, lineHeight 8, y 0. The line at 32 ends at 40, so it
            // stops the loop when clipped is false but is drawn when clipped is true. A line at 40
            // stops both.
            if (lineY >= bottom || !clipped && lineBottom >= bottom) {
                // Steps back from the length entry to this line's width entry, so the returned
                // index starts the line.
                lastDrawnLine = index - 4;
                break;
            }

            int drawX = x;
            // HCENTER centres each line on x and RIGHT right-aligns it; any other anchor left-aligns.
            switch (anchor) {
                case Graphics.HCENTER -> {
                    drawX = x - (lineWidth >> 1);
                }
                case Graphics.RIGHT -> {
                    drawX = x - lineWidth;
                }
            }

            this.font.drawSubstring(graphics, string, lineX, lineLength, drawX, lineY,
                    Graphics.TOP | Graphics.LEFT);
        }

        return lastDrawnLine;
    }

    // Word-wraps the text into outLayout: [0] max width, [1] total height,
    // then four entries per line, ended by -1
    public final int[] layoutText(String string, int width, int[] outLayout) {
        int outIndex = 2;
        char[] chars = string.toCharArray();
        int flushLine = 0;
        int finished = 0;
        int newLine = 0;
        int lineStart = 0;
        int nextStart = 0;
        // A recorded break lies at or after lineStart; lineEnd below lineStart means none.
        int lineEnd = -1;
        // Index of the last non-space character, which is where a line ends when it breaks at a
        // later space.
        int lastChar = 0;
        // Width of the line up to the latest recorded break, which excludes trailing spacing and
        // spaces.
        int lineWidth = 0;
        int runWidth = 0;
        int maxWidth = 0;
        int totalHeight = 0;
        int lineY = 0;
        int index = 0;

        while (true) {
            if (flushLine != 0) {
                flushLine = 0;
                // When no space was seen on the line, it is cut just before the current character
                // and the next line starts there.
                if (lineEnd < lineStart) {
                    lineEnd = index - 1;
                    nextStart = index;
                }

                outLayout[outIndex++] = lineWidth;
                outLayout[outIndex++] = lineY;
                outLayout[outIndex++] = lineStart;
                outLayout[outIndex++] = 1 + lineEnd - lineStart;
                lineStart = nextStart;
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }

                // Total height runs to the bottom of the last glyph, not to the next line's
                // position. For example, with lineY 20 and lineHeight 8, the total is 28.
                totalHeight = lineY + this.font.lineHeight;
                lineY += this.font.lineHeight;
                newLine = 1;
                continue;
            }

            if (newLine != 0) {
                newLine = 0;
                // Rescans from the new line's start, so characters after the break point are
                // measured again on the new line.
                index = lineStart;
                runWidth = 0;
                lineWidth = 0;
            }

            if (finished != 0) {
                outLayout[0] = maxWidth;
                outLayout[1] = totalHeight;
                outLayout[outIndex] = -1;
                return outLayout;
            }

            char c = chars[index];
            // letterSpacing comes before every character but the first on a line, spaces and tags
            // included.
            if (lineStart != index) {
                runWidth += this.font.letterSpacing;
            }

            if (c == '<') {
                // A tag that comes after text first ends the current line. The tag is then handled
                // again as the first thing on the next line.
                if (lineStart < index) {
                    flushLine = 1;
                    nextStart = index;
                    lineEnd = lastChar;
                    lineWidth = runWidth;
                    continue;
                }

                // A tag whose first three characters are "brk" adds an extra lineHeight, which
                // leaves a blank line. Each '<' must be followed by at least three characters and
                // a closing '>'.
                if (new String(chars, index + 1, 3).equals("brk")) {
                    lineY += this.font.lineHeight;
                }

                while (chars[index] != '>') {
                    ++index;
                }

                lineStart = index + 1;
            } else if (c == ' ') {
                // Records the space as a break point only once per run of spaces, measuring the
                // line up to the last character before it.
                if (lineEnd != lastChar) {
                    lineEnd = lastChar;
                    lineWidth = runWidth - this.font.letterSpacing;
                }

                // A space at the start of a line is dropped by moving lineStart past it, and
                // lineEnd is kept just behind the new start.
                if (lineStart == index) {
                    lineEnd = lineStart++;
                } else {
                    runWidth += this.font.spaceWidth;
                }
            } else {
                lastChar = index;
                int charWidth = this.font.charWidth(c);
                // On overflow the next line starts right after the last recorded break. lineWidth
                // keeps the value recorded at that break, unless there was no break, in which case
                // it is the width before this character.
                if ((runWidth += charWidth) > width) {
                    flushLine = 1;
                    nextStart = lineEnd + 1;
                    if (lineEnd < lineStart) {
                        lineWidth = runWidth - charWidth;
                    }
                    continue;
                }
            }

            ++index;
            // The end of the text flushes the last line with its full measured width and then
            // writes the header and terminator.
            if (index >= chars.length) {
                flushLine = 1;
                finished = 1;
                lineEnd = lastChar;
                lineWidth = runWidth;
            }
        }
    }

    /**
     * Stores the menu and measures its items. menuHeight includes a 3-pixel gap between items. For
     * example, 3 items of lineHeight 8 give 3*8 + 2*3 = 30.
     */
    public final void setMenuItems(int menuType, String[] items) {
        this.menuId = menuType;
        this.items = items;
        this.itemWidths = new int[items.length];
        this.maxItemWidth = 0;

        int i;
        int width;
        // Fills itemWidths from the last item down and tracks the widest item. With no items,
        // menuHeight comes out as -3.
        for (i = items.length; --i >= 0; this.itemWidths[i] = width) {
            if ((width = this.font.stringWidth(items[i])) > this.maxItemWidth) {
                this.maxItemWidth = width;
            }
        }

        this.menuHeight = items.length * this.font.lineHeight + (items.length - 1) * 3;
        this.selectedItem = 0;
        this.mode = 1;
    }

    public final void drawMenuItems(Graphics graphics, int x, int y) {
        // Items are stacked lineHeight plus 3 pixels apart, which matches the gaps counted in
        // menuHeight.
        for (int i = 0; i < this.items.length; y += 3 + this.font.lineHeight) {
            // Each item is centred on x.
            this.font.drawString(graphics, this.items[i], x, y, Graphics.TOP | Graphics.HCENTER);
            ++i;
        }
    }

    public final void selectItem(String item) {
        // Searches from the last item down to index 1, comparing references rather than contents.
        // An item that is not found, or that is only equal by content, leaves selectedItem at 0.
        this.selectedItem = this.items.length;

        while (--this.selectedItem > 0 && item != this.items[this.selectedItem]) {
        }

    }

    /**
     * Switches to scrolling text mode. The visible height is capped at the text's own height. For
     * example, 4 visible lines at lineHeight 10 give 40.
     */
    public final void setText(int id, String string, int[] outLayout, int width, int visibleLines) {
        this.textId = id;
        this.text = string;
        this.textLayout = this.layoutText(string, width, outLayout);
        this.textWidth = width;
        // This equals visibleLines * lineHeight. For example, 4 lines at lineHeight 10 give 40
        // before the cap.
        this.textHeight = (visibleLines - 1) * this.font.lineHeight + this.font.lineHeight;
        if (outLayout[1] < this.textHeight) {
            this.textHeight = outLayout[1];
        }

        this.scrollOffset = 0;
        // The total height from the layout header bounds how far down the text can scroll.
        this.textLength = this.textLayout[1];
        this.scrollTarget = 0;
        this.mode = 2;
    }

    public final void drawScrollText(Graphics graphics, int x, int y, int anchor) {
        // The clip confines drawing to the text box and is not restored afterwards.
        graphics.setClip(x, y, this.textWidth, this.textHeight);
        // x is moved to the box's centre or right edge, so drawTextLines aligns each line within
        // the box.
        switch (anchor) {
            case Graphics.HCENTER:
                x += this.textWidth >> 1;
                break;
            case Graphics.RIGHT:
                x += this.textWidth;
                break;
            default:
                break;
        }

        // Drawing with clipped set to true lets lines that are cut off at the box edges still
        // show.
        this.drawTextLines(graphics, this.text, this.textLayout, 0, x, y + this.scrollTarget - this.scrollOffset, anchor, true);
    }

    /**
     * Bit 1 means the text can scroll up and bit 2 means it can scroll down. For example, with
     * textLength 60 and textHeight 40, offset 0 gives 2, offset 10 gives 3 and offset 20 gives 1.
     */
    public final int getScrollState() {
        int state = 0;
        if (this.scrollOffset > 0) {
            state = 1;
        }

        if (this.scrollOffset + this.textHeight < this.textLength) {
            state |= 2;
        }

        return state;
    }

    /**
     * Runs once per frame with the time step. Of the actions set during one call, only the last
     * one reaches onMenuAction: 0 and 1 are menu up and down, 2 selects an item, 3 is a side soft
     * key in a menu, 4 and 5 are scroll up and down, 6 is a side soft key in text mode and 7 is a
     * completed key sequence.
     */
    public final void update(int delta) {
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        // Once the delay is below zero it is no longer decremented, so a long idle time cannot
        // build up repeats.
        if (this.scrollDelay >= 0) {
            this.scrollDelay -= delta;
        }

        int triggeredAction = -1;
        int triggeredItem = 0;

        // Visits bits 1 to 2^30. The shift into the sign bit makes key negative, which ends the
        // loop.
        for (int key = 1; key > 0; key <<= 1) {
            if ((this.newKeys & key) != 0) {
                if ((key & 1024) > 0) {
                    // Bit 1024 moves the menu selection back and wraps from 0 to the last item.
                    if (this.mode == 1) {
                        --this.selectedItem;
                        triggeredAction = 0;
                        if (this.selectedItem < 0) {
                            this.selectedItem = this.items.length - 1;
                        }
                    } else if (this.mode == 2) {
                        if ((this.getScrollState() & 1) > 0 && this.scrollTarget == 0) {
                            this.scrollOffset -= this.font.lineHeight;
                            this.scrollDelay = 3;
                            triggeredAction = 4;
                        }
                    }
                }

                if ((key & 2048) > 0) {
                    if (this.mode == 1) {
                        ++this.selectedItem;
                        triggeredAction = 1;
                        if (this.selectedItem >= this.items.length) {
                            this.selectedItem = 0;
                        }
                    } else if (this.mode == 2) {
                        // A tap down reports action 5 even while scrollTarget is nonzero, but
                        // moves the offset only when scrollTarget is zero.
                        if ((this.getScrollState() & 2) > 0) {
                            if (this.scrollTarget == 0) {
                                this.scrollOffset += this.font.lineHeight;
                                this.scrollDelay = 3;
                            }

                            triggeredAction = 5;
                        }
                    }
                }

                if ((key & 16384) > 0 && this.mode == 1) {
                    triggeredAction = 2;
                    triggeredItem = this.selectedItem;
                }

                // In mode 0, bit 16384 acts as slot 0 when that slot is enabled.
                if ((key & 16384) > 0 && this.mode == 0 && (this.activeSoftKeys & 1) > 0) {
                    this.pendingSoftKey = 0;
                }

                int slotBit = 1;
                int slot = 0;

                while (slotBit >= 0) {
                    if ((this.activeSoftKeys & slotBit) > 0) {
                        // Each slot's entry in softKeyTypes picks a side through softKeySides.
                        // softKeyTypes only has 4 entries, so only slots 0 to 3 can be looked up
                        // here.
                        int side = softKeySides[softKeyTypes[slot]];
                        if ((key & softKeyMasks[side]) > 0) {
                            this.pendingSoftKey = slot;
                            // The lowest enabled slot on the pressed side wins.
                            break;
                        }
                    }

                    slotBit <<= 1;
                    ++slot;
                }

                // Advance key sequences; a completed one triggers action 7
                int group = 1;
                // Each group advances its counter only on its next expected bit. Any other key
                // resets the counter to 0, and the last bit completes the sequence. For example,
                // bits 2, 1, 1, 16 in a row report action 7 with item 0. Starting group at 1
                // covers the single row in keySequences and pressCounters.
                while (--group >= 0) {
                    int[] sequence = keySequences[group];
                    int pressCount = this.pressCounters[group];
                    if ((key & sequence[pressCount]) > 0) {
                        ++pressCount;
                        if (pressCount != sequence.length) {
                            ++this.pressCounters[group];
                            continue;
                        }

                        triggeredAction = 7;
                        triggeredItem = group;
                    }

                    this.pressCounters[group] = 0;
                }

                this.newKeys &= ~key;
            }
        }

        // In a menu, slot 0 selects the current item and slots 1 to 3 report action 3. In text
        // mode, slots 1 to 3 report action 6. onSoftKey is called in every mode, and newKeys is
        // emptied so nothing else from this frame is handled.
        if (this.pendingSoftKey >= 0) {
            int slotBit = 1 << this.pendingSoftKey;
            if (this.mode == 1) {
                if ((slotBit & 1) > 0) {
                    triggeredAction = 2;
                    triggeredItem = this.selectedItem;
                } else if ((slotBit & 14) > 0) {
                    triggeredAction = 3;
                }
            } else if (this.mode == 2 && (slotBit & 14) > 0) {
                triggeredAction = 6;
            }

            this.newKeys = 0;
            this.onSoftKey(this.pendingSoftKey);
            this.pendingSoftKey = -1;
        }

        // Held-arrow repeat in text mode. With delta 1, a tap sets the delay to 3, and a key still
        // held scrolls again on the third following update and then every third update.
        for (int key = 1; key > 0; key <<= 1) {
            if ((this.heldKeys & key) != 0 && this.mode == 2) {
                if ((key & 1024) > 0 && this.scrollDelay <= 0
                        && (this.getScrollState() & 1) > 0) {
                    this.scrollOffset -= this.font.lineHeight;
                    this.scrollDelay += 3;
                    triggeredAction = 4;
                }

                if ((key & 2048) > 0 && this.scrollDelay <= 0
                        && (this.getScrollState() & 2) > 0) {
                    this.scrollOffset += this.font.lineHeight;
                    this.scrollDelay += 3;
                    triggeredAction = 5;
                }
            }
        }

        // Eases scrollTarget back to zero 3 pixels at a time, reporting the direction on each
        // step. For example, 7 goes to 4, then 1, then 0.
        if (this.scrollTarget > 0) {
            this.scrollTarget -= 3;
            if (this.scrollTarget < 0) {
                this.scrollTarget = 0;
            }

            triggeredAction = 5;
        }

        if (this.scrollTarget < 0) {
            this.scrollTarget += 3;
            if (this.scrollTarget > 0) {
                this.scrollTarget = 0;
            }

            triggeredAction = 4;
        }

        if (triggeredAction >= 0) {
            this.onMenuAction(triggeredAction, triggeredItem);
        }
    }

    public abstract void onMenuAction(int action, int item);

    public void keyPressed(int keyCode) {
        // Codes that are not mapped give 0 and change nothing. One code can set several bits:
        // KEY_NUM2 maps to 1028, which includes the 1024 bit that update uses to move back.
        int mappedKey = mapKeyCode(keyCode);
        this.heldKeys |= mappedKey;
        this.pressedKeys |= mappedKey;
        this.newKeys |= mappedKey;
    }

    public void keyReleased(int keyCode) {
        int mappedKey = mapKeyCode(keyCode);
        // Only heldKeys is cleared. Pressed and new bits stay until they are taken.
        this.heldKeys &= ~mappedKey;
    }

    /**
     * keyCodes and keyBits are parallel arrays. The scan runs downward without stopping, so for a
     * duplicate code the lowest index wins.
     */
    private static int mapKeyCode(int rawKey) {
        int i = keyCodes.length;
        int bits = 0;

        while (--i >= 0) {
            if (rawKey == keyCodes[i]) {
                bits = keyBits[i];
            }
        }

        return bits;
    }

    /**
     * Removes and returns the lowest pressed bit, or 0 when none is pending. For example,
     * pressedKeys 10 gives 2 and then 8.
     */
    public final int takeNextKey() {
        int bit = 1;
        int key = 0;

        while (this.pressedKeys != 0) {
            if ((this.pressedKeys & bit) > 0) {
                key = bit;
                this.pressedKeys &= ~bit;
                break;
            }

            bit <<= 1;
        }

        return key;
    }

    public final void clearKeys() {
        this.pressedKeys = 0;
        this.heldKeys = 0;
        this.newKeys = 0;
        this.pendingSoftKey = -1;
    }

    /**
     * Turns off each enabled slot not listed in softKeys, then turns on every listed slot that is
     * not negative.
     */
    public final void setSoftKeys(int[] softKeys) {
        int slot = 0;

        int slotBit;
        // Example: enabled slots 0 and 2 with softKeys {2, -1} leave only slot 2 enabled. A
        // negative entry matches no slot and is never enabled.
        for (slotBit = 1; slotBit >= 0; slotBit <<= 1) {
            if ((this.activeSoftKeys & slotBit) > 0) {
                boolean listed = false;
                int j = softKeys.length;

                while (true) {
                    if (--j < 0) {
                        if (!listed) {
                            this.disableSoftKey(slot);
                        }
                        break;
                    }

                    if (softKeys[j] == slot) {
                        listed = true;
                        break;
                    }
                }
            }

            ++slot;
        }

        int index = softKeys.length;

        while (--index >= 0) {
            if (softKeys[index] >= 0) {
                this.enableSoftKey(softKeys[index]);
            }
        }

    }

    public final void enableSoftKey(int slot) {
        // slot must be 0 to 30 to fit the bit mask that update and softKeyAt scan.
        this.activeSoftKeys |= 1 << slot;
    }

    public final void disableSoftKey(int slot) {
        this.activeSoftKeys &= ~(1 << slot);
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Returns the first enabled slot on the given soft-key side, or -1 if there is none.
     */
    public final int softKeyAt(int side) {
        int slotBit = 1;
        int slot = 0;
        int result = -1;

        // Example: with slots 1 and 2 enabled, side 0 gives slot 1 and side 1 gives slot 2,
        // because softKeyTypes sends slots 0 and 1 to side 0 and slots 2 and 3 to side 1.
        for (; slotBit >= 0; slot++) {
            if ((this.activeSoftKeys & slotBit) > 0
                    && side == softKeySides[softKeyTypes[slot]]) {
                result = slot;
                break;
            }

            slotBit <<= 1;
        }

        return result;
    }

    public abstract void onSoftKey(int slot);

    public final void loadSounds(int[] formats, int offset, int count) throws IOException {
        // The arrays are sized from formats on the first call and reused after that, so later
        // calls must pass a formats array of the same length. Entries are read in order from input
        // into slots offset to offset+count-1, so openResource must come first.
        this.soundCount = formats.length;
        if (this.players == null) {
            this.players = new Player[this.soundCount];
        }

        if (this.soundFormats == null) {
            this.soundFormats = new int[this.soundCount];
        }

        if (this.soundData == null) {
            this.soundData = new byte[this.soundCount][];
        }

        int index = offset;
        int remaining = count;

        while (--remaining >= 0) {
            this.soundFormats[index] = formats[index];
            this.soundData[index] = this.readByteArray();
            ++index;
        }

    }

    public final void playSound(int soundId, int loops) {
        // Nothing starts during the cooldown, for an out-of-range id, or when soundId is the
        // looping sound already playing. A loops value of 0 loops forever.
        if (this.cooldown <= 0) {
            if (this.playingSound != soundId) {
                if (soundId >= 0 && soundId < this.soundCount) {
                    this.preparePlayer(soundId, loops);
                    if (this.currentPlayer != null) {
                        this.startPlayback();
                        this.cooldown = 1;
                    }
                }
            }
        }
    }

    public final void preparePlayer(int soundId, int loops) {
        if (this.soundData != null) {
            if (soundId >= 0 && soundId < this.soundCount) {
                // A loop count of 0 means loop forever
                if (loops == 0) {
                    loops = loops - 1;
                }

                boolean alreadyStarted = false;
                // A matching player that is still in PREFETCHED is returned as it is, without
                // reapplying the loop count or volume.
                if (this.currentPlayer != null && soundId == this.currentSound
                        && this.currentPlayer.getState() == Player.PREFETCHED) {
                    alreadyStarted = true;
                }

                try {
                    if (alreadyStarted) {
                        return;
                    }

                    if (this.currentPlayer == null
                            || this.currentSound != soundId) {
                        // A player taken from players is kept open on release, while one created
                        // here from the byte data is closed.
                        this.releasePlayer();
                        if (this.players[soundId] == null) {
                            this.currentPlayer = Manager.createPlayer(
                                    new ByteArrayInputStream(this.soundData[soundId]),
                                    mimeTypes[this.soundFormats[soundId]]
                            );
                            this.currentPlayer.addPlayerListener(this);
                        } else {
                            this.currentPlayer = this.players[soundId];
                        }
                    } else {
                        // The same sound is stopped so it can be set up and started again from
                        // this call.
                        this.stopMusic();
                    }

                    // If createPlayer threw, releasePlayer has already cleared currentPlayer, so
                    // callers see no player.
                    if (this.currentPlayer == null) {
                        return;
                    }

                    this.currentSound = soundId;
                    // The player is moved step by step to PREFETCHED.
                    if (this.currentPlayer.getState() == Player.UNREALIZED) {
                        this.currentPlayer.realize();
                    }

                    if (this.currentPlayer.getState() == Player.REALIZED) {
                        this.currentPlayer.prefetch();
                    }

                    this.currentPlayer.setLoopCount(loops);
                    // Volume is set only when it lies strictly between 0 and 100. At 100 the
                    // player keeps its own level, and at 0 startPlayback does not play.
                    if (this.volume > 0 && this.volume < 100) {
                        VolumeControl volumeControl = null;
                        Control[] controls;
                        int index = (controls = this.currentPlayer.getControls()).length;

                        while (--index >= 0) {
                            if (controls[index] instanceof VolumeControl) {
                                volumeControl = (VolumeControl) controls[index];
                                break;
                            }
                        }

                        if (volumeControl != null) {
                            volumeControl.setLevel(this.volume);
                        }
                    }

                    // Saved so startPlayback can set the player up again with the same count. A
                    // negative count marks a looping sound.
                    this.loopCount = loops;
                } catch (IOException e) {
                } catch (IllegalStateException e) {
                } catch (MediaException e) {
                } catch (IllegalArgumentException e) {
                    // MicroEmulator throws this when the host has no audio line; the sound is skipped.
                }

            }
        }
    }

    public final void startPlayback() {
        // A volume of 0 turns off all playback.
        if (this.volume != 0) {
            if (this.currentPlayer == null) {
                this.preparePlayer(this.currentSound, this.loopCount);
            }

            // A player that is already playing is not started again.
            if (this.currentPlayer != null && this.currentPlayer.getState() != Player.STARTED) {
                // A player that is not PREFETCHED, for example after deallocate, is set up again
                // before it starts.
                if (this.currentPlayer.getState() != Player.PREFETCHED) {
                    this.preparePlayer(this.currentSound, this.loopCount);
                }

                // Only sounds that loop forever are recorded in playingSound, which lets playSound
                // skip restarting them and lets hideNotify save them.
                if (this.loopCount < 0) {
                    this.playingSound = this.currentSound;
                } else {
                    this.playingSound = -1;
                }

                this.resumeSound = -1;

                try {
                    this.currentPlayer.start();
                } catch (IllegalStateException e) {
                } catch (MediaException e) {
                }
            }
        }
    }

    public final void releasePlayer() {
        if (this.currentPlayer != null) {
            // Players not kept in the pool are closed after use
            boolean created = this.players[this.currentSound] == null;

            // The player is stopped before deallocate, and deallocate comes before close.
            this.stopMusic();

            try {
                this.currentPlayer.deallocate();
                if (created) {
                    this.currentPlayer.close();
                }
            } catch (IllegalStateException e) {
            }

            this.currentPlayer = null;
        }
    }

    public final void stopMusic() {
        if (this.currentPlayer != null) {
            try {
                // playingSound is cleared before stop, so even if stop fails the sound is no
                // longer treated as looping.
                this.playingSound = -1;
                this.currentPlayer.stop();
            } catch (IllegalStateException e) {
            } catch (MediaException e) {
            }
        }

    }

    public void playerUpdate(Player p, String event, Object eventData) {
        // On regaining the device, the player is rebuilt and currentSound restarts with its saved
        // loopCount.
        if (event == DEVICE_UNAVAILABLE && !this.deviceLost) {
            if (this.playingSound >= 0) {
                this.deviceLost = true;
            }
        } else if (event == DEVICE_AVAILABLE && this.deviceLost) {
            this.releasePlayer();
            this.startPlayback();
            this.deviceLost = false;
        }

    }

    public final void vibrate(int durationMs) {
        if (this.vibrateEnabled) {
            try {
                // Display.vibrate throws IllegalArgumentException for a negative duration, and
                // that exception is dropped here.
                this.display.vibrate(durationMs);
            } catch (IllegalArgumentException e) {
            }
        }

    }

    public final DataInputStream openResource(String resourceName) {
        // Loads through the screen's own class, which finds the suite's resources; resourceName
        // should be an absolute path.
        InputStream stream = getClass().getResourceAsStream(resourceName);
        this.input = new DataInputStream(stream);
        return this.input;
    }

    /**
     * Must follow openResource, because a null input throws before the IOException catch can
     * apply.
     */
    public final void closeResource() {
        try {
            this.input.close();
        } catch (IOException e) {
        }

        this.input = null;
        collectGarbage();
    }

    /**
     * Each entry is an int length followed by that many bytes, so skipping means reading and
     * discarding them.
     */
    public final void skipEntries(int count) throws IOException {
        while (--count >= 0) {
            this.readByteArray();
        }
    }

    /**
     * The entry's bytes are decoded as an image file, and decoding fails if the data is not in a
     * supported format.
     */
    public final Image readImage() throws IOException {
        byte[] data = this.readByteArray();
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Reads its own resource and leaves input alone. The format is an int count followed by that
     * many readUTF strings, and the result is null when the resource is missing.
     */
    public String[] readStringArray(String resourcePath) throws IOException {
        String[] strings = null;
        // The screen's own class finds the suite's resources.
        InputStream stream;
        if ((stream = getClass().getResourceAsStream(resourcePath)) != null) {
            DataInputStream dataStream;
            String[] values = new String[(dataStream = new DataInputStream(stream)).readInt()];

            for (int index = 0; index < values.length; ++index) {
                values[index] = dataStream.readUTF();
            }

            dataStream.close();
            strings = values;
        }

        return strings;
    }

    public final short[] readShortArray() throws IOException {
        // The length prefix counts bytes, so 10 gives 5 shorts. An odd count leaves one byte
        // unread, and the next entry then begins off by one byte.
        int byteCount = this.input.readInt();
        short[] values = new short[byteCount >> 1];

        for (int i = 0; i < values.length; ++i) {
            values[i] = this.input.readShort();
        }

        return values;
    }

    public final byte[] readByteArray() throws IOException {
        // The int length prefix sizes the array; a negative length throws
        // NegativeArraySizeException.
        byte[] data = new byte[this.input.readInt()];
        this.readFully(data);
        return data;
    }

    public final void readBytes(byte[] data, int offset, int length) throws IOException {
        // Throws EOFException if the stream ends before length bytes arrive.
        this.input.readFully(data, offset, length);
    }

    public final void readFully(byte[] data) throws IOException {
        this.input.readFully(data);
    }

    public static String replaceAll(String source, String[] patterns, int[] replacements) {
        // Replaces patterns from last to first with decimal strings. For example, "%a of %b" with
        // {"%a","%b"} and {3,5} gives "3 of 5". A later replacement that creates an earlier
        // pattern is replaced as well.
        int i = patterns.length;

        while (--i >= 0) {
            source = replaceWithInt(source, patterns[i], replacements[i]);
        }

        return source;
    }

    public static String replaceWithInt(String source, String pattern, int replaceWith) {
        return replaceString(source, pattern, Integer.toString(replaceWith));
    }

    public static String replaceString(String source, String pattern, String replaceWith) {
        int length = pattern.length();

        int pos;
        // The search restarts at the beginning after each replacement. pattern must therefore be
        // non-empty and must not occur in replaceWith, or the loop never ends.
        while ((pos = source.indexOf(pattern)) >= 0) {
            source = source.substring(0, pos) + replaceWith + source.substring(pos + length);
        }

        return source;
    }

    public static byte[] loadRecord(int recordIndex) {
        byte[] data = null;
        RecordStore store = null;

        try {
            // The store is created if it is missing. Any error gives null, and the store is still
            // closed afterwards.
            store = RecordStore.openRecordStore("RS", true);
            if (store.getNumRecords() > recordIndex) {
                // Record IDs start at 1, so index n reads ID n+1. This matches positions only
                // while records are added in order and none is deleted.
                data = store.getRecord(recordIndex + 1);
            }
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        collectGarbage();
        return data;
    }

    public static boolean saveRecord(int recordIndex, byte[] data) {
        RecordStore store = null;
        boolean saved = false;

        try {
            store = RecordStore.openRecordStore("RS", true);
            if (store.getNumRecords() > recordIndex) {
                store.setRecord(recordIndex + 1, data, 0, data.length);
                saved = true;
            }

            // Appending takes the next ID whatever recordIndex is. With 2 records, both
            // saveRecord(2, data) and saveRecord(5, data) add record 3.
            if (!saved && store.getSizeAvailable() >= data.length) {
                store.addRecord(data, 0, data.length);
                saved = true;
            }
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        collectGarbage();
        return saved;
    }

    public static int randomInt(int maxExclusive) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        // A bound of 0 returns 0 rather than dividing by zero.
        if (maxExclusive == 0) {
            return 0;
        } else {
            int value;
            // Negative draws are negated before the remainder is taken. For example, -17 with a
            // bound of 5 gives 2.
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }

            return value % maxExclusive;
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

}
