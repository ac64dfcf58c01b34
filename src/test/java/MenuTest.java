/*
 * Drives the main menu, the options and the screens they open with key presses on the live MIDlet.
 * Each test checks screen and menu ids, item labels and the selection left behind on return.
 * Fields such as volume, flags and progress arrays are written before a menu opens, so the check
 * sees the game's own response; openOptions is the shared route into menu 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu, the options and their screens, driven by keys in the running MIDlet.
 */
public class MenuTest {

    private static void openOptions() throws Exception {
        GameDriver.mainMenu();
        GameDriver.choose("Options");
        GameDriver.waitUntil("the options", () -> GameDriver.menu() == 1, 2000);
    }

    @Test
    public void modeScreenOffersTrainingAndKeepsArcadeLocked() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        GameDriver.set("modesUnlocked", false);
        GameDriver.choose("Play");
        GameDriver.waitUntil("the mode screen", () -> GameDriver.screen() == 30, 2000);
        assertEquals(0, GameDriver.get("gameMode"));
        // softKeyAt(0) gives -1 when no left soft key is shown, and pressing it then leaves the
        // mode screen as it is.
        assertEquals("no start key while arcade is locked", -1, game.softKeyAt(0));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(30, GameDriver.screen());
        GameDriver.press(GameDriver.RIGHT);
        // From arcade, RIGHT skips mode 1 and lands on 2, which offers a start key; one more RIGHT
        // wraps back to 0.
        assertEquals("the disabled challenge mode is skipped", 2, GameDriver.get("gameMode"));
        assertEquals(0, game.softKeyAt(0));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.get("gameMode"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the main menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 0, 2000);
    }

    @Test
    public void instructionsScrollAndReturnToTheirItem() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        GameDriver.choose("Instructions");
        GameDriver.waitUntil("the info text", () -> GameDriver.screen() == 81, 2000);
        // Scroll state 2 at the top of the text; bit 0 is set once scrolled down, and up to ten UP
        // presses bring it back to 2.
        assertEquals(2, game.getScrollState());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game.getScrollState() & 1);
        for (int i = 0; i < 10 && game.getScrollState() != 2; i++) {
            GameDriver.press(GameDriver.UP);
        }
        assertEquals(2, game.getScrollState());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the main menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 0, 2000);
        // Returning from a text screen puts the selection back on the item that opened it.
        assertEquals("Instructions", game.items[game.selectedItem]);
    }

    @Test
    public void linkItemShowsTheLinkScreenAndBackReturns() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        assertEquals("http://localhost", GameDriver.get("wapLink"));
        GameDriver.choose("Visit website");
        GameDriver.waitUntil("the link screen", () -> GameDriver.screen() == 61, 2000);
        // SOFT_RIGHT backs out, whereas SOFT_LEFT in EndTest hands the link over and ends the
        // MIDlet.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the main menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 0, 2000);
        assertEquals("Visit website", game.items[game.selectedItem]);
    }

    @Test
    public void settingsToggleAndShowTheirState() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        // Known starting values give the exact labels checked next.
        GameDriver.set("volume", 100);
        game.vibrateEnabled = true;
        WorldView.showGlow = false;
        WorldView.showGrid = false;
        openOptions();
        GameDriver.choose("Settings");
        GameDriver.waitUntil("the settings", () -> GameDriver.menu() == 2, 2000);
        assertArrayEquals(new String[] { "Sound: effects", "Vibration: on", "Glow: off", "Grid: off" }, game.items);
        // Choosing a setting relabels it in place: effects sets volume 0 and shows off, and
        // choosing off restores 100; choose then finds the new label.
        GameDriver.choose("Sound: effects");
        assertEquals(0, game.volume);
        GameDriver.choose("Sound: off");
        assertEquals(100, game.volume);
        GameDriver.choose("Vibration: on");
        GameDriver.choose("Glow: off");
        GameDriver.choose("Grid: off");
        assertFalse(game.vibrateEnabled);
        assertTrue(WorldView.showGlow && WorldView.showGrid);
        assertArrayEquals(new String[] { "Sound: effects", "Vibration: off", "Glow: on", "Grid: on" }, game.items);
        // Each choose moved down to its item, so the last toggle, Grid, leaves the selection on
        // item 3.
        assertEquals("the selection stays on the toggled item", 3, game.selectedItem);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the options", () -> GameDriver.menu() == 1, 2000);
        assertEquals("Settings", game.items[game.selectedItem]);
    }

    @Test
    public void languageSwitchesEveryTextAtOnce() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        openOptions();
        GameDriver.choose("Language");
        GameDriver.waitUntil("the language menu", () -> GameDriver.menu() == 9, 2000);
        GameDriver.choose("Deutsch");
        GameDriver.waitUntil("the options", () -> GameDriver.menu() == 1, 2000);
        assertEquals("de", GameDriver.get("locale"));
        // Items, menu, misc and headline texts all switch together; Sprache is the German label of
        // the language item.
        assertEquals("Einstellungen", game.items[0]);
        assertEquals("Spielen", ((String[]) GameDriver.get("menuText"))[3]);
        assertEquals("Zeit um!", ((String[]) GameDriver.get("miscText"))[31]);
        assertTrue(((String[]) GameDriver.get("headlineText"))[3].startsWith("Zeitungen"));
        GameDriver.choose("Sprache");
        GameDriver.waitUntil("the language menu", () -> GameDriver.menu() == 9, 2000);
        GameDriver.choose("English");
        GameDriver.waitUntil("the options", () -> GameDriver.menu() == 1, 2000);
        assertEquals("Settings", game.items[0]);
    }

    @Test
    public void aboutShowsTheVersionAndHelpOpens() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        openOptions();
        GameDriver.choose("About");
        GameDriver.waitUntil("the about text", () -> GameDriver.screen() == 81, 2000);
        // The about text is miscText[1]; help is textId 2 on the same screen 81.
        assertTrue(((String[]) GameDriver.get("miscText"))[1].contains("Version 1.0.0"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the options", () -> GameDriver.screen() == 80 && GameDriver.menu() == 1, 2000);
        assertEquals("About", game.items[game.selectedItem]);
        GameDriver.choose("Help");
        GameDriver.waitUntil("the help text", () -> GameDriver.screen() == 81 && game.textId == 2, 2000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the options", () -> GameDriver.screen() == 80 && GameDriver.menu() == 1, 2000);
        assertEquals("Help", game.items[game.selectedItem]);
    }

    @Test
    public void resetProgressAsksFirstThenLocksAllButTheFirstRoutes() throws Exception {
        GameDriver.mainMenu();
        // The arrays are held by reference, so the checks after Yes show that reset writes into
        // them in place.
        int[] targets = (int[]) GameDriver.get("bestSalesTarget");
        int[] sales = (int[]) GameDriver.get("bestSales");
        targets[1] = 9;
        sales[0] = 9;
        openOptions();
        GameDriver.choose("Reset progress");
        GameDriver.waitUntil("the question", () -> GameDriver.menu() == 7, 2000);
        GameDriver.choose("No");
        GameDriver.waitUntil("the options", () -> GameDriver.menu() == 1, 2000);
        assertEquals(9, targets[1]);
        GameDriver.choose("Reset progress");
        GameDriver.waitUntil("the question", () -> GameDriver.menu() == 7, 2000);
        GameDriver.choose("Yes");
        GameDriver.waitUntil("the options", () -> GameDriver.menu() == 1, 2000);
        // After the reset, only the first route of each group of five keeps a target (18, 20 and
        // 22), and best sales go to 0.
        assertArrayEquals(new int[] { 18, 0, 0, 0, 0, 20, 0, 0, 0, 0, 22, 0, 0, 0, 0 }, targets);
        assertEquals(0, sales[0]);
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        GameDriver.choose("Exit");
        GameDriver.waitUntil("the question", () -> GameDriver.menu() == 5, 2000);
        GameDriver.choose("No");
        GameDriver.waitUntil("the main menu", () -> GameDriver.menu() == 0, 2000);
        assertEquals("Exit", game.items[game.selectedItem]);
        assertTrue((Boolean) GameDriver.get("running"));
    }

    @Test
    public void hidingTheGameInAMenuPausesUntilKeyZero() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        // Hiding the game in a menu moves it to pause screen 90; showing it again does not leave
        // that screen, and only the key '0' returns to the menu.
        game.hideNotify();
        GameDriver.waitUntil("the pause screen", () -> GameDriver.screen() == 90, 2000);
        game.showNotify();
        GameDriver.press(GameDriver.DOWN);
        assertEquals(90, GameDriver.screen());
        GameDriver.press('0');
        GameDriver.waitUntil("the menu", () -> GameDriver.screen() == 80, 2000);
        int selected = game.selectedItem;
        GameDriver.press(GameDriver.DOWN);
        assertEquals("the menu still answers keys", selected + 1, game.selectedItem);
    }

    @Test
    public void soundsLoadInTheirFormatsAndPlayOrFailQuietly() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        // soundFormats matches PBAudio.sounds entry by entry; format 0 is loaded as MIDI with the
        // MThd header, any other as RIFF.
        assertArrayEquals(PBAudio.sounds, game.soundFormats);
        for (int i = 0; i < PBAudio.soundCount; i++) {
            // ISO-8859-1 maps each byte to one char, so the first four bytes compare as text.
            String head = new String(game.soundData[i], 0, 4, "ISO-8859-1");
            assertEquals(PBAudio.sounds[i] == 0 ? "MThd" : "RIFF", head);
        }
        GameDriver.onGameThread(() -> {
            // Sounds 6 and 0 are played once each; whether they play or fail, the game must keep
            // running, and start() must return the same instance rather than start a new MIDlet.
            game.playSound(6, 1);
            game.playSound(0, 1);
            return null;
        });
        GameDriver.press(GameDriver.DOWN);
        assertTrue((Boolean) GameDriver.get("running"));
        assertSame(game, GameDriver.start());
    }
}
