/*
 * Covers what lies beyond the main path: training with its hint texts, the tutorial table that
 * triggers them by distance, the extras menu behind a key sequence, free rides and the credits.
 * Each test starts from the running MIDlet via GameDriver. It reaches its screen by keys, or by
 * reflective calls and field writes made while the game thread sleeps, and then waits on screen
 * and menu ids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The training mode, the extras menu behind the key sequence, free rides and the credits.
 */
public class ExtrasTest {

    private static int getInt(String name) throws Exception {
        return (Integer) GameDriver.get(name);
    }

    private static void openExtras() throws Exception {
        GameDriver.mainMenu();
        // Cleared first so the Extras item can only appear because of the key sequence typed
        // below, not because of an earlier test.
        GameDriver.set("cheatMenuUnlocked", false);
        GameDriver.onGameThread(() -> GameDriver.call("openMenu", 0));
        // The keys go to keyPressed as character codes; after the fourth one the main menu must
        // offer Extras, or choose fails its offered check.
        for (int key : new int[] { '1', '0', '0', '4' }) {
            GameDriver.press(key);
        }
        GameDriver.choose("Extras");
        GameDriver.waitUntil("the extras", () -> GameDriver.menu() == 8, 2000);
    }

    @Test
    public void trainingStartsAtOnceShowsItsTextsAndRespawnsAfterACrash() throws Exception {
        GameDriver.mainMenu();
        // With the modes locked, one RIGHT from arcade lands on training, as MenuTest shows by
        // skipping the disabled challenge mode; after quitting training the flag is set again,
        // checked at the end.
        GameDriver.set("modesUnlocked", false);
        GameDriver.choose("Play");
        GameDriver.waitUntil("the mode screen", () -> GameDriver.screen() == 30, 2000);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the day", () -> GameDriver.screen() == 0, 15000);
        assertTrue(GameDriver.game.hideLives);
        assertTrue((Boolean) GameDriver.get("isDemoMode"));
        String[] texts = (String[]) GameDriver.get("tutorialText");
        GameDriver.waitUntil("the first text", () -> GameDriver.screen() == 1, 3000);
        assertEquals(texts[0], GameDriver.get("hintText"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the day", () -> GameDriver.screen() == 0, 2000);
        GameDriver.waitUntil("the rider to leave the start", () -> getInt("lockMode") == 0, 6000);
        // Cell (56, 69) is 14336, 17664 in map units; placed there the rider crashes, which is
        // screen 2.
        GameDriver.riderAt(56, 69);
        GameDriver.waitUntil("the crash", () -> GameDriver.screen() == 2, 3000);
        // After the respawn the next hint may come up at once, so either the day or the text
        // screen ends the wait.
        GameDriver.waitUntil("the respawn", () -> GameDriver.screen() == 0 || GameDriver.screen() == 1, 8000);
        assertEquals("a crash costs no life", 1, getInt("spareCopies"));
        GameDriver.waitUntil("the second text", () -> texts[1].equals(GameDriver.get("hintText")), 8000);
        GameDriver.waitUntil("the text", () -> GameDriver.screen() == 1, 2000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the day", () -> GameDriver.screen() == 0, 2000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the pause menu", () -> GameDriver.menu() == 3, 2000);
        GameDriver.choose("Quit training");
        GameDriver.waitUntil("the main menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 0, 2000);
        assertTrue((Boolean) GameDriver.get("modesUnlocked"));
    }

    @Test
    public void tutorialTableShowsEachTextOnceWhenItsDistanceIsRidden() throws Exception {
        GameDriver.loadDay(0, true);
        short[] table = (short[]) GameDriver.get("demoTable");
        String[] texts = (String[]) GameDriver.get("tutorialText");
        assertEquals(0, table.length % 2);
        // The table holds pairs of distance in cells and text index, hence the even length; {0, 3,
        // 2, 5} shows text 3 at cell 0 and text 5 at cell 2.
        GameDriver.onGameThread(() -> {
            GameDriver.setStatic(WorldView.class, "ridden", 0);
            WorldView.startDemo(new short[] { 0, 3, 2, 5 });
            // With ridden reset to 0, the first pass already meets the distance 0 entry.
            WorldView.updateAll(false);
            assertEquals(texts[3], GameDriver.get("hintText"));
            // Clearing the hint makes the loop stop on the next text shown; if text 3 came back,
            // the check on texts[5] would fail.
            GameDriver.set("hintText", null);
            // passes counts updateAll calls including the first; text 5 needs 2 cells of 256
            // units, reached after 4 × 128 = 512 units, and the bound of 10 ends the loop if it
            // never shows.
            int passes = 1;
            while (GameDriver.get("hintText") == null && passes < 10) {
                WorldView.updateAll(false);
                passes++;
            }
            assertEquals(texts[5], GameDriver.get("hintText"));
            assertEquals("two cells at 128 units a pass", 4, passes);
            return null;
        });
    }

    @Test
    public void keySequenceRevealsTheExtrasAndUnlockAllOpensEveryRoute() throws Exception {
        openExtras();
        GameDriver.set("modesUnlocked", false);
        GameDriver.choose("Unlock all");
        GameDriver.waitUntil("the main menu", () -> GameDriver.menu() == 0, 2000);
        // After unlocking, every route has a positive best-sales target, whereas a reset leaves
        // zeros for the locked ones, as MenuTest shows.
        for (int target : (int[]) GameDriver.get("bestSalesTarget")) {
            assertTrue(target > 0);
        }
        assertTrue((Boolean) GameDriver.get("modesUnlocked"));
    }

    @Test
    public void soundTestPicksTheSoundShownAndPlaysIt() throws Exception {
        openExtras();
        PaperboyGame game = GameDriver.game;
        GameDriver.set("soundTestIndex", 0);
        // The extras menu is rebuilt after the index is set, so item 1 shows the new value.
        GameDriver.onGameThread(() -> GameDriver.call("openMenu", 8));
        while (game.selectedItem != 1) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("Sound test: 1", game.items[1]);
        // One LEFT goes back to 0 and the next wraps round to 12.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals("Sound test: 12", game.items[1]);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(8, GameDriver.menu());
        assertEquals("the menu keeps answering", 1, game.mode);
    }

    @Test
    public void freeRideFromTheExtrasLoadsItsRouteCountsDownAndReturns() throws Exception {
        openExtras();
        PaperboyGame game = GameDriver.game;
        GameDriver.set("districtIndex", 0);
        GameDriver.onGameThread(() -> GameDriver.call("openMenu", 8));
        while (game.selectedItem != 2) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals("Free ride: 0", game.items[2]);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("Free ride: 1", game.items[2]);
        GameDriver.press(GameDriver.SELECT);
        // The intro may already be up at the first poll, so screen 10 also ends the wait for the
        // shutter.
        GameDriver.waitUntil("the shutter", () -> GameDriver.screen() == 11 || GameDriver.screen() == 10, 3000);
        // gameMode 3 is the free ride: no houses, three segments and a clock that starts at 40 and
        // must be seen counting down.
        assertEquals(3, GameDriver.get("gameMode"));
        assertEquals(0, getInt("houseCount"));
        assertEquals(3, getInt("segmentCount"));
        GameDriver.waitUntil("the intro", () -> GameDriver.screen() == 10, 3000);
        assertEquals("Free ride!", GameDriver.get("infoText"));
        GameDriver.waitUntil("the ride", () -> GameDriver.screen() == 0, 5000);
        assertEquals(40, getInt("timeLeft"));
        GameDriver.waitUntil("the clock", () -> getInt("timeLeft") < 40, 5000);
        // Cell (36, 65) is a crash point; the crash costs no spare copy and leads back to the main
        // menu.
        GameDriver.riderAt(36, 65);
        GameDriver.waitUntil("the crash", () -> GameDriver.screen() == 2, 3000);
        assertEquals("no life lost", 1, getInt("spareCopies"));
        GameDriver.waitUntil("the main menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 0, 8000);
    }

    @Test
    public void freeRidesReadTheirOwnEntriesForEveryDistrict() throws Exception {
        openExtras();
        PaperboyGame game = GameDriver.game;
        for (int district = 0; district < 3; district++) {
            // d is an effectively final copy of the loop index for the lambda; the nested set runs
            // at once because the acting flag is already raised.
            int d = district;
            GameDriver.onGameThread(() -> {
                GameDriver.set("districtIndex", d);
                return GameDriver.call("openMenu", 8);
            });
            while (game.selectedItem != 2) {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.SELECT);
            GameDriver.waitUntil("the free ride", () -> (Integer) GameDriver.get("gameMode") == 3, 3000);
            int[][] segments = (int[][]) GameDriver.get("segments");
            assertEquals(0, getInt("houseCount"));
            assertEquals(3, getInt("segmentCount"));
            assertEquals(40, getInt("timeLeft"));
            // Each district's free ride starts with the same segment: first value 1, then cell (6,
            // 67) stored as 1536 and 17152 units.
            assertArrayEquals(new int[] { 1, 6 * 256, 67 * 256 }, java.util.Arrays.copyOf(segments[0], 3));
            assertEquals("the branch", 0, segments[2][0]);
            // resetToMenu ends the free ride, so the next district starts from the menu again.
            GameDriver.onGameThread(() -> GameDriver.call("resetToMenu"));
        }
    }

    @Test
    public void creditsRunAndReturnToTheMainMenu() throws Exception {
        openExtras();
        GameDriver.choose("Credits");
        GameDriver.waitUntil("the credits", () -> GameDriver.screen() == 50, 2000);
        short[] confetti = (short[]) GameDriver.get("confettiData");
        // The second confetti value is captured; a change in it shows the credits animate.
        short y = confetti[1];
        GameDriver.waitUntil("the confetti to fall", () -> confetti[1] != y, 2000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the main menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 0, 2000);
    }

    @Test
    public void crashAfterAWonRouteRidesOnIntoAFreeRide() throws Exception {
        GameDriver.loadDay(0, true);
        GameDriver.set("subscriberCount", 7);
        RideTest.rideToTheEnd();
        // With two spare copies left, losing a life after the route is won still leads through the
        // shutter into a free ride.
        GameDriver.set("spareCopies", 2);
        GameDriver.onGameThread(() -> {
            GameDriver.game.loseLife(null, true);
            return null;
        });
        GameDriver.waitUntil("the shutter", () -> GameDriver.screen() == 11, 6000);
        GameDriver.waitUntil("the free ride", () -> (Integer) GameDriver.get("gameMode") == 3, 3000);
        assertEquals(0, getInt("houseCount"));
        GameDriver.waitUntil("its intro", () -> GameDriver.screen() == 10, 3000);
        assertEquals("Free ride!", GameDriver.get("infoText"));
    }
}
