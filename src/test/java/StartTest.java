/*
 * Starts the MIDlet under MicroEmulator and follows it from the first loop pass to the main menu.
 * The first test checks the shown canvas, its 130 by 130 size and that load step 0 has run. The
 * second walks the language menu, the splashes, the title and the final load, then checks the
 * loaded sounds and the main menu items.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The MIDlet's start in MicroEmulator: the loop, the language menu, splashes, title and loading.
 */
public class StartTest {

    @Test
    public void midletShowsTheGameAndRunsItsLoopOnTheLoadingScreen() throws Exception {
        PaperboyGame game = GameDriver.start();
        // The current displayable of the Main MIDlet must be the game canvas itself.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Main);
        assertEquals(game, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        assertEquals(130, game.getWidth());
        assertEquals(130, game.getHeight());
        // The loop's first pass on screen 91 ran load step 0: the font and the language lists.
        GameDriver.waitUntil("load step 0", () -> (Integer) GameDriver.get("loadStep") >= 1, 5000);
        assertNotNull(game.font);
    }

    @Test
    public void firstStartOffersTheLanguagesThenSplashesTitleAndMainMenu() throws Exception {
        PaperboyGame game = GameDriver.start();
        GameDriver.waitUntil("the language menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 9, 5000);
        assertArrayEquals(new String[] { "English", "Deutsch" }, game.items);
        // SELECT on the first entry picks English and sets the locale to en.
        GameDriver.press(GameDriver.SELECT);
        assertEquals("en", GameDriver.get("locale"));
        TreeSet<Integer> splashes = new TreeSet<>();
        // Every loadingIndex read while waiting is recorded, so the set shows which splashes
        // appeared before the title, index 6.
        GameDriver.waitUntil("the title", () -> {
            splashes.add((Integer) GameDriver.get("loadingIndex"));
            return GameDriver.screen() == 91 && (Integer) GameDriver.get("loadingIndex") == 6;
        }, 30000);
        assertTrue("every splash, then the title: " + splashes, splashes.containsAll(java.util.Arrays.asList(0, 1, 2,
                3, 4, 5, 6)));
        boolean blink = (Boolean) GameDriver.get("blinkOn");
        // At the title the prompt toggles blinkOn while loadStep is still 1; after SELECT, loaded
        // must be true.
        GameDriver.waitUntil("the prompt to blink", () -> (Boolean) GameDriver.get("blinkOn") != blink, 3000);
        assertEquals(1, GameDriver.get("loadStep"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil("the main menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 0, 15000);
        assertTrue((Boolean) GameDriver.get("loaded"));
        // After loading there is one sound buffer for each of PBAudio.soundCount sounds.
        assertEquals(PBAudio.soundCount, game.soundData.length);
        assertArrayEquals(new String[] { "Play", "Instructions", "Visit website", "Options", "Exit" }, game.items);
    }
}
