/*
 * Checks what outlives the running game or ends it, on the live headless MIDlet driven through
 * GameDriver. The first test saves settings and progress. It then builds a second game on the same
 * MIDlet and points GameDriver's static game field at it, so every reflective read goes to that
 * instance until the finally block restores the running one. The other two tests confirm the link
 * screen or the Exit question, then wait for the running flag to drop and the current MIDlet to
 * change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * What ends the MIDlet or outlives it: the saved progress and settings, the link and Exit.
 */
public class EndTest {

    @Test
    public void settingsAndProgressSavedAreReadBackOnTheNextStart() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        int[] targets = (int[]) GameDriver.get("bestSalesTarget");
        // All writes and the save share one game-thread slot; the nested set calls find the acting
        // flag already raised and run at once instead of waiting again.
        GameDriver.onGameThread(() -> {
            GameDriver.set("locale", "de");
            GameDriver.set("volume", 0);
            GameDriver.set("modesUnlocked", true);
            game.vibrateEnabled = false;
            WorldView.showGlow = true;
            targets[3] = 11;
            ((int[]) GameDriver.get("bestMoney"))[2] = 4321;
            ((boolean[][]) GameDriver.get("servedSlots"))[1][5] = true;
            assertTrue((Boolean) GameDriver.call("saveGame"));
            // Locale and glow are changed back after saving, so the values checked below can only
            // come from what the second game read from the store.
            GameDriver.set("locale", "en");
            WorldView.showGlow = false;
            return null;
        });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        PaperboyGame next = new PaperboyGame((Main) midlet, Display.getDisplay(midlet));
        WorldView.attach(game);
        PaperboyGame running = GameDriver.game;
        // GameDriver.get reads fields of GameDriver.game, so the checks below inspect the new
        // instance.
        GameDriver.game = next;
        try {
            assertEquals("de", GameDriver.get("locale"));
            assertEquals(0, GameDriver.get("volume"));
            assertFalse(next.vibrateEnabled);
            assertTrue(WorldView.showGlow);
            assertTrue((Boolean) GameDriver.get("modesUnlocked"));
            assertEquals(11, ((int[]) GameDriver.get("bestSalesTarget"))[3]);
            assertEquals(4321, ((int[]) GameDriver.get("bestMoney"))[2]);
            assertTrue(((boolean[][]) GameDriver.get("servedSlots"))[1][5]);
        } finally {
            GameDriver.game = running;
            WorldView.showGlow = false;
        }
    }

    @Test
    public void linkConfirmHandsTheLinkToThePlatformAndStops() throws Exception {
        GameDriver.mainMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The listener may be called from another thread while waitUntil reads the list, hence the
        // copy-on-write list.
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        GameDriver.choose("Visit website");
        GameDriver.waitUntil("the link screen", () -> GameDriver.screen() == 61, 2000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the game to stop", () -> !(Boolean) GameDriver.get("running"), 3000);
        // The platform request shows up as a message whose text carries the link MenuTest expects
        // in wapLink.
        GameDriver.waitUntil("the request", () -> messages.toString().contains("http://localhost"), 3000);
        GameDriver.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
    }

    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Vibration is switched off only in memory, so reading false from record 0 afterwards
        // shows that Exit saved before the MIDlet ended.
        game.vibrateEnabled = false;
        GameDriver.choose("Exit");
        GameDriver.waitUntil("the question", () -> GameDriver.menu() == 5, 2000);
        GameDriver.choose("Yes");
        GameDriver.waitUntil("the game to stop", () -> !(Boolean) GameDriver.get("running"), 3000);
        GameDriver.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // Record 0 starts with the locale as UTF, the volume as an int and the vibration flag,
        // read here in that order.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(BaseScreen.loadRecord(0)));
        assertEquals("en", saved.readUTF());
        assertEquals(100, saved.readInt());
        assertFalse("saved on the way out", saved.readBoolean());
    }
}
