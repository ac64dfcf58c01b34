/*
 * Exercises BaseScreen's text and input rules through a bare subclass that only records callbacks:
 * line layout records, length-prefixed block reads, scroll state, menu and soft-key handling, a
 * key sequence, marker replacement and the bitmap font written by the resource generator. setUp
 * runs GameDriver.mainMenu first and then builds the font and a Screen. The Screen constructor
 * hands MIDletBridge's current MIDlet to the base class. Each test drives the screen only through
 * key(), which presses a key, advances the screen and releases the key, so input goes through the
 * same press, update and release order in every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the menus rest on: text layout and scrolling, menu keys, soft keys and key sequences,
 * string replacement and the font, on a bare screen that shares the running MIDlet and the font.
 */
public class TextRulesTest {

    /**
     * Rebuilt before each test, so no layout or menu state carries over between tests.
     */
    private BitmapFont font;
    private Screen screen;

    /** Records what the base class reports. */
    static final class Screen extends BaseScreen {
        /**
         * Each entry is the {action, item} pair passed to onMenuAction, in call order, so tests
         * can read the last one.
         */
        final List<int[]> actions = new ArrayList<>();
        /**
         * Slots reported through onSoftKey, in call order.
         */
        final List<Integer> pressedSoftKeys = new ArrayList<>();

        Screen() {
            super(MIDletBridge.getCurrentMIDlet());
        }

        public void paintContent(Graphics graphics) {
        }

        public void pause() {
        }

        public void resume() {
        }

        public void onMenuAction(int action, int item) {
            actions.add(new int[] { action, item });
        }

        public void onSoftKey(int slot) {
            pressedSoftKeys.add(slot);
        }

        /**
         * Press, one update of 80 and release, so handling done in update sees the key held for
         * one step.
         */
        void key(int code) {
            keyPressed(code);
            update(80);
            keyReleased(code);
        }
    }

    @Before
    public void setUp() throws Exception {
        GameDriver.mainMenu();
        font = new BitmapFont("/font-pb_7x10s.cf");
        screen = new Screen();
        screen.font = font;
    }

    @Test
    public void layoutWrapsAtSpacesCutsLongWordsAndBreaksOnTags() {
        int[] layout = screen.layoutText("one two three", font.stringWidth("one two") + 2, new int[64]);
        // Lines: width, y, start, length.
        assertEquals(font.stringWidth("one two"), layout[2]);
        // The first line starts at 0 with y 0 and holds the 7 characters of "one two"; "three"
        // does not fit in the remaining 2 pixels.
        assertArrayEquals(new int[] { 0, 0, 7 }, new int[] { layout[3], layout[4], layout[5] });
        // The second line is one lineHeight down and starts at 8, past "one two" (7) and the space
        // that broke the line.
        assertArrayEquals(new int[] { font.lineHeight, 8, 5 }, new int[] { layout[7], layout[8], layout[9] });
        // A -1 where the next line's width would be ends the list of line records.
        assertEquals(-1, layout[10]);
        // Slot 1 holds the total height: two lines give 2 * lineHeight.
        assertEquals(2 * font.lineHeight, layout[1]);

        // With room for four letters the ten-letter word is cut after "abcd", and the second line
        // picks up at index 4.
        layout = screen.layoutText("abcdefghij", font.stringWidth("abcd"), new int[64]);
        assertEquals("a word wider than the line is cut", 4, layout[5]);
        assertEquals(4, layout[8]);

        // Text indices: "a" 0, "bcdefg" 2-7, "a" 9, "bcdefg" 11-16; each "a bcdefg" is too wide,
        // so the four words land on four lines.
        layout = screen.layoutText("a bcdefg a bcdefg", font.stringWidth("bcdefg") + 2, new int[64]);
        int a = font.stringWidth("a");
        int word = font.stringWidth("bcdefg");
        int line = font.lineHeight;
        assertArrayEquals("a one-letter word at a line start is a break point", new int[] { a, 0, 0, 1, word, line, 2,
                6, a, 2 * line, 9, 1, word, 3 * line, 11, 6, -1 }, Arrays.copyOfRange(layout, 2, 19));

        layout = screen.layoutText("first<brk>second", 120, new int[64]);
        assertEquals(0, layout[3]);
        assertEquals("the tag leaves an empty line", 2 * font.lineHeight, layout[7]);
        // The second line starts at 10, after "first" (5 characters) and "<brk>" (5 characters).
        assertEquals(10, layout[8]);
    }

    @Test
    public void blocksAreReadWholeFromStreamsThatDeliverAByteAtATime() throws Exception {
        // An int length of 3, the three block bytes, then the bytes 5 and 0 of the next field.
        byte[] data = { 0, 0, 0, 3, 7, 8, 9, 5, 0 };
        screen.input = new DataInputStream(new ByteArrayInputStream(data) {
            public int read(byte[] b, int off, int len) {
                // Hands out at most one byte per call, so readByteArray passes only if it keeps
                // reading until the whole block of three has arrived.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertArrayEquals(new byte[] { 7, 8, 9 }, screen.readByteArray());
        // Bytes 5 and 0 read as a big-endian short give 5 << 8, which is 1280.
        assertEquals("the next field is read where the block ends", 5 << 8, screen.input.readShort());
    }

    @Test
    public void scrollStateFollowsTheVisibleLines() {
        StringBuilder text = new StringBuilder();
        // Twelve "line i" entries each closed by a break tag, plus "end", make thirteen lines,
        // more than the four asked for.
        for (int i = 0; i < 12; i++) {
            text.append("line ").append(i).append("<brk>");
        }
        text.append("end");
        screen.setText(0, text.toString(), new int[512], 120, 4);
        // 13 lines give 4 * lineHeight here and the one-line text below gives one lineHeight, so
        // the height is capped at the count passed to setText.
        assertEquals(4 * font.lineHeight, screen.textHeight);
        // The expected states are 2 at the top, 3 after one step down and 2 again after one step
        // up.
        assertEquals(2, screen.getScrollState());
        screen.key(GameDriver.DOWN);
        assertEquals(3, screen.getScrollState());
        screen.key(GameDriver.UP);
        assertEquals(2, screen.getScrollState());
        screen.setText(0, "short", new int[64], 120, 4);
        assertEquals("a short text is not scrolled", 0, screen.getScrollState());
        assertEquals(font.lineHeight, screen.textHeight);
    }

    @Test
    public void menuKeysWrapSelectAndGoBackThroughSoftKeys() {
        screen.setMenuItems(3, new String[] { "a", "b", "c" });
        screen.setSoftKeys(new int[] { 0, 2 });
        assertEquals(0, screen.softKeyAt(0));
        assertEquals(2, screen.softKeyAt(1));
        // Moving up from the first of three items wraps to the last, and moving down from the last
        // wraps back to 0.
        screen.key(GameDriver.UP);
        assertEquals(2, screen.selectedItem);
        screen.key(GameDriver.DOWN);
        assertEquals(0, screen.selectedItem);
        screen.key(GameDriver.DOWN);
        // The second DOWN reaches item 1, so select reports action 2 for item 1.
        screen.key(GameDriver.SELECT);
        int[] last = screen.actions.get(screen.actions.size() - 1);
        assertArrayEquals("select picks the item", new int[] { 2, 1 }, last);
        screen.key(GameDriver.SOFT_RIGHT);
        last = screen.actions.get(screen.actions.size() - 1);
        assertEquals("the right soft key goes back", 3, last[0]);
        // The right soft key reports the value set for slot 1, here 2.
        assertEquals(Integer.valueOf(2), screen.pressedSoftKeys.get(screen.pressedSoftKeys.size() - 1));

        // With 3 first and -1 second, the test expects softKeyAt(0) to read -1 and softKeyAt(1) to
        // read 3, unlike the pair {0, 2} above, which read back in order.
        screen.setSoftKeys(new int[] { 3, -1 });
        assertEquals(-1, screen.softKeyAt(0));
        assertEquals(3, screen.softKeyAt(1));
        // clearMode runs and the recorded soft keys are cleared before the '5' key, so only
        // reports caused by the keys below are counted.
        screen.clearMode();
        screen.pressedSoftKeys.clear();
        screen.key('5');
        assertTrue("no left slot: fire does not press a soft key", screen.pressedSoftKeys.isEmpty());
        screen.key(GameDriver.SOFT_RIGHT);
        assertEquals(Integer.valueOf(3), screen.pressedSoftKeys.get(0));
    }

    @Test
    public void onlyTheFullKeySequenceRevealsTheExtras() {
        screen.actions.clear();
        // Six keys of the seven-key sequence leave no action; only the seventh key, '4', reports
        // action 7 with item 0.
        for (int key : new int[] { '1', '0', '4', '1', '0', '0' }) {
            screen.key(key);
        }
        assertTrue(screen.actions.isEmpty());
        screen.key('4');
        assertArrayEquals(new int[] { 7, 0 }, screen.actions.get(0));
    }

    @Test
    public void replacementPutsNumbersForEveryMarker() {
        assertEquals("Sound test: 12", BaseScreen.replaceWithInt("Sound test: %n%", "%n%", 12));
        // Each marker is paired with the number at the same index, and every occurrence is
        // replaced: %n% twice with 7 and %m% once with 18.
        assertEquals("7/18 and 7", BaseScreen.replaceAll("%n%/%m% and %n%", new String[] { "%n%", "%m%" },
                new int[] { 7, 18 }));
        assertEquals("Version 1.0.0", BaseScreen.replaceString("Version %version%", "%version%", "1.0.0"));
    }

    @Test
    public void fontMeasuresGlyphsAndDrawsEveryCharacterOfBothLanguages() throws Exception {
        // The line height of 12 and the space width of 3 are the values ResourceGenerator writes
        // into the font header.
        assertEquals(12, font.lineHeight);
        assertEquals(3, font.charWidth(' '));
        // The euro sign is not in the font's character list, so its width is 0.
        assertEquals(0, font.charWidth('\u20ac'));
        // Two glyphs are separated by one letter spacing, which the generator writes as -1, so
        // adjacent outlines share a column.
        assertEquals(font.charWidth('A') + font.charWidth('b') + font.letterSpacing, font.stringWidth("Ab"));
        for (String locale : new String[] { "en", "de" }) {
            for (String table : new String[] { "menu", "misc", "headlines", "copyright", "tutorial" }) {
                // Each table is an int count followed by readUTF strings, the layout
                // ResourceGenerator.strings writes.
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + locale + "_" + table
                        + ".bin"));
                for (int i = in.readInt(); i > 0; i--) {
                    for (char c : in.readUTF().toCharArray()) {
                        // Spaces are exempt because the generator measures them through the
                        // header's space width and gives them no glyph.
                        assertTrue(locale + " " + table + " uses " + c, c == ' ' || font.charWidth(c) > 0);
                    }
                }
            }
        }
    }
}
