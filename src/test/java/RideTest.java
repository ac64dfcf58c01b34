/*
 * Drives the running game through GameDriver as a player would, pressing soft keys and arrows,
 * then waits on named game fields until the expected screen or state appears, each wait given a
 * time limit. Screens are compared by number, and each wait's label names the screen it expects.
 * Several tests write straight into game arrays such as the sales targets before acting, so a
 * target set to zero or a subscriber count set to seven decides whether the ride ends in a win.
 * rideToTheEnd is shared by the result tests and finishes the day on the junction's default east
 * exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Riding a day of the arcade mode: the route screens, the intro, the timer and camera, junctions,
 * the route's end and results, the district and game ends, and the pause menu.
 */
public class RideTest {

    /**
     * Returns the game's own bestSalesTarget array, so writing an element changes game state; the
     * win test reads the same element back after the game raised it from 0 to 7.
     */
    private static int[] targets() throws Exception {
        return (int[]) GameDriver.get("bestSalesTarget");
    }

    /**
     * Rides past the junction on its default exit, east, then to the end of the route.
     */
    static void rideToTheEnd() throws Exception {
        // Puts the rider 2000 units before the end of its segment, short of the junction, and
        // waits until the current segment's element 6 is 0; with no arrow pressed the junction
        // keeps its east default.
        GameDriver.riderBeforeEnd(2000);
        GameDriver.waitUntil("the turn", () -> ((int[]) GameDriver.get("currentSegment"))[6] == 0, 5000);
        // A second jump, 600 before the end of the segment now ridden, lets the day finish within
        // the 3000 limit.
        GameDriver.riderBeforeEnd(600);
        GameDriver.waitUntil("the end of the route", () -> (Boolean) GameDriver.get("dayFinished"), 3000);
    }

    @Test
    public void districtAndRouteScreensStepAndLockedRoutesOfferNoStart() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        GameDriver.set("modesUnlocked", true);
        // Stage 1's target is zeroed; with it the route at blockIndex 1 shows no start key, while
        // the win test shows a clear raising that target.
        targets()[1] = 0;
        GameDriver.choose("Play");
        GameDriver.waitUntil("the mode screen", () -> GameDriver.screen() == 30, 2000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the district screen", () -> GameDriver.screen() == 31, 2000);
        // One step right reaches district 1, whose first stage is 5; with district 2, block 4
        // giving stage 14 in the last-route test, both fit stage = district * 5 + block.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.get("districtIndex"));
        assertEquals(5, GameDriver.get("stageIndex"));
        assertEquals("Oak Ridge", ((String[]) GameDriver.get("miscText"))[4]);
        // Two presses from district 1 end at 0 rather than at district 2, so stepping left stops
        // at the first district instead of wrapping.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.get("districtIndex"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the route screen", () -> GameDriver.screen() == 32, 2000);
        // Soft key slot 0 holds 0 on an open route and -1 on a locked one, and pressing the left
        // soft key on a locked route leaves screen 32 showing.
        assertEquals(0, game.softKeyAt(0));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.get("blockIndex"));
        assertEquals("a locked route offers no start", -1, game.softKeyAt(0));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(32, GameDriver.screen());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the district screen", () -> GameDriver.screen() == 31, 2000);
    }

    @Test
    public void dayStartsWithItsIntroAndTheTimerWaitsUntilTheRiderMoves() throws Exception {
        GameDriver.mainMenu();
        GameDriver.set("modesUnlocked", true);
        GameDriver.choose("Play");
        GameDriver.waitUntil("the mode screen", () -> GameDriver.screen() == 30, 2000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the district screen", () -> GameDriver.screen() == 31, 2000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the route screen", () -> GameDriver.screen() == 32, 2000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // Confirming a route shows intro slide 10, titled with the route, before day screen 0.
        GameDriver.waitUntil("the intro slide", () -> GameDriver.screen() == 10, 5000);
        assertEquals("Route 1", GameDriver.get("infoText"));
        GameDriver.waitUntil("the day", () -> GameDriver.screen() == 0, 5000);
        // The clock starts stopped at 400, read by the clock test as minutes * 100 + seconds, that
        // is 4:00; with no key pressed here, it must still fall below 400 within the 6000 limit.
        assertFalse("the clock waits at the start", (Boolean) GameDriver.get("timerRunning"));
        assertEquals(400, GameDriver.get("timeLeft"));
        GameDriver.waitUntil("the clock", () -> (Integer) GameDriver.get("timeLeft") < 400, 6000);
        WorldView rider = WorldView.getPlayer();
        // The rider's screen position minus the camera position must be 11 across and 61 down.
        assertEquals("the camera leads the rider", 11, rider.screenX - (Integer) GameDriver.get("cameraX"));
        assertEquals(61, rider.screenY - (Integer) GameDriver.get("cameraY"));
        // posX must grow over 300 ms, so the rider is moving forward without input.
        int x = rider.posX;
        Thread.sleep(300);
        assertTrue(rider.posX > x);
    }

    @Test
    public void junctionArrowsPickAnExitThatLocksAndTheRiderTurnsOntoIt() throws Exception {
        GameDriver.loadDay(0, true);
        // 2400 units before the segment's end brings the rider to the junction, where exit 1,
        // east, is selected until an arrow changes it.
        GameDriver.riderBeforeEnd(2400);
        GameDriver.waitUntil("the junction", () -> (Boolean) GameDriver.get("junctionActive"), 2000);
        assertEquals("east by default", 1, GameDriver.get("selectedTurn"));
        // DOWN points south-west, where this junction has no exit, so the default choice is kept.
        GameDriver.hold(GameDriver.DOWN);
        Thread.sleep(200);
        assertEquals("no exit south-west: the default stays", 1, GameDriver.get("selectedTurn"));
        GameDriver.release(GameDriver.DOWN);
        // Holding UP selects exit 0 until junctionNear locks the choice; releasing the key
        // afterwards must not undo it.
        GameDriver.hold(GameDriver.UP);
        GameDriver.waitUntil("the lock", () -> (Boolean) GameDriver.get("junctionNear"), 3000);
        GameDriver.release(GameDriver.UP);
        // Waiting for one arrowBlink toggle lets time pass after the lock before the choice is
        // checked again.
        boolean blink = (Boolean) GameDriver.get("arrowBlink");
        GameDriver.waitUntil("the arrow to blink", () -> (Boolean) GameDriver.get("arrowBlink") != blink, 1000);
        assertEquals("the choice stays locked", 0, GameDriver.get("selectedTurn"));
        GameDriver.waitUntil("the turn", () -> !(Boolean) GameDriver.get("junctionActive"), 3000);
        // Element 0 of the new segment and WorldView.direction are both 0, the north-east
        // direction of distanceAlong's test, so the rider took the branch.
        assertEquals(0, ((int[]) GameDriver.get("currentSegment"))[0]);
        assertEquals(0, WorldView.direction);
        GameDriver.waitUntil("the end of the branch", () -> (Boolean) GameDriver.get("dayFinished"), 10000);
    }

    @Test
    public void enoughSubscribersWinTheRouteAndUnlockTheNext() throws Exception {
        GameDriver.loadDay(0, true);
        // Target 0 for stage 1, no best sale for stage 0 and 7 subscribers make a first win;
        // afterwards the target becomes 7, the count reached.
        targets()[1] = 0;
        ((int[]) GameDriver.get("bestSales"))[0] = 0;
        GameDriver.set("subscriberCount", 7);
        rideToTheEnd();
        assertTrue((Boolean) GameDriver.get("dayWon"));
        GameDriver.waitUntil("the won slide", () -> GameDriver.screen() == 10, 8000);
        // Slide kind 28 and result kind 7 are what this game gives a won route with more routes
        // after it.
        assertEquals(28, GameDriver.get("infoKind"));
        GameDriver.waitUntil("the result", () -> GameDriver.screen() == 20, 8000);
        assertEquals("a first clear with more routes to come", 7, GameDriver.get("resultKind"));
        assertEquals(7, targets()[1]);
        // A first clear stores the day's time as the best time for stage 0.
        assertEquals(GameDriver.get("lastTime"), ((int[]) GameDriver.get("bestTime"))[0]);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the route screen", () -> GameDriver.screen() == 32, 2000);
    }

    @Test
    public void tooFewSubscribersFailTheRoute() throws Exception {
        GameDriver.loadDay(0, true);
        // No subscriber count is set here, so the ride falls short and the day is lost.
        rideToTheEnd();
        assertFalse((Boolean) GameDriver.get("dayWon"));
        // Failure screen 21 carries result kind 2; running out of time reaches the same screen
        // with kind 1.
        GameDriver.waitUntil("the failure", () -> GameDriver.screen() == 21, 15000);
        assertEquals(2, GameDriver.get("resultKind"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the route screen", () -> GameDriver.screen() == 32, 2000);
    }

    @Test
    public void runningOutOfTimeFailsTheRoute() throws Exception {
        GameDriver.loadDay(0, true);
        GameDriver.waitUntil("the clock", () -> (Boolean) GameDriver.get("timerRunning"), 6000);
        // Both fields are written in one game-thread call so no tick runs between them; timerTicks
        // 1, as in the clock test, makes the next tick count a second with nothing left.
        GameDriver.onGameThread(() -> {
            GameDriver.set("timeLeft", 0);
            GameDriver.set("timerTicks", 1);
            return null;
        });
        GameDriver.waitUntil("the time-up slide", () -> GameDriver.screen() == 10, 2000);
        assertTrue((Boolean) GameDriver.get("timeUp"));
        assertEquals("Time up!", GameDriver.get("infoText"));
        GameDriver.waitUntil("the failure", () -> GameDriver.screen() == 21, 8000);
        assertEquals(1, GameDriver.get("resultKind"));
    }

    @Test
    public void lastRouteOfTheLastDistrictEndsTheDistrictTheGameAndShowsCredits() throws Exception {
        GameDriver.mainMenu();
        GameDriver.onGameThread(() -> {
            // Sets up the last route, district 2, block 4, stage 14, with stage 14's target at 5,
            // and opens route screen 32, all on the game thread before the first key press.
            GameDriver.set("gameMode", 0);
            GameDriver.set("districtIndex", 2);
            GameDriver.set("blockIndex", 4);
            GameDriver.set("stageIndex", 14);
            targets()[14] = 5;
            GameDriver.call("setScreen", 32);
            return null;
        });
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the day", () -> GameDriver.screen() == 0, 15000);
        // Five subscribers meet the target of 5 set above.
        GameDriver.set("subscriberCount", 5);
        rideToTheEnd();
        GameDriver.waitUntil("the result", () -> GameDriver.screen() == 20, 15000);
        // Result kind 4 marks a first clear with no route after it; then each left soft key moves
        // on: district end 40 showing stage 14's headline, game end 41, credits 50 and main menu
        // 80 with menu 0.
        assertEquals("a first clear of the last route", 4, GameDriver.get("resultKind"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the district's end", () -> GameDriver.screen() == 40, 2000);
        assertEquals(((String[]) GameDriver.get("headlineText"))[14], GameDriver.get("popupText"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the game's end", () -> GameDriver.screen() == 41, 2000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the credits", () -> GameDriver.screen() == 50, 2000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the main menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 0, 2000);
        // Finishing the game puts districtIndex back to 0.
        assertEquals(0, GameDriver.get("districtIndex"));
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndQuitsAfterAsking() throws Exception {
        GameDriver.loadDay(0, true);
        // The right soft key pauses a day into menu screen 80 with menu 3.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the pause menu", () -> GameDriver.screen() == 80 && GameDriver.menu() == 3, 2000);
        assertArrayEquals(new String[] { "Resume", "Quit day", "Settings" }, GameDriver.game.items);
        GameDriver.choose("Settings");
        GameDriver.waitUntil("the settings", () -> GameDriver.menu() == 2, 2000);
        // From settings, menu 2, the right soft key returns to the pause menu rather than to the
        // day.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("back in the pause menu", () -> GameDriver.menu() == 3, 2000);
        GameDriver.choose("Resume");
        GameDriver.waitUntil("the day", () -> GameDriver.screen() == 0, 2000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the pause menu", () -> GameDriver.menu() == 3, 2000);
        GameDriver.choose("Quit day");
        GameDriver.waitUntil("the question", () -> GameDriver.menu() == 4, 2000);
        // Answering No to the question, menu 4, goes back to the pause menu.
        GameDriver.choose("No");
        GameDriver.waitUntil("the pause menu", () -> GameDriver.menu() == 3, 2000);
        // modesUnlocked is cleared first, so finding it true after quitting shows that quitting a
        // day sets it.
        GameDriver.set("modesUnlocked", false);
        GameDriver.choose("Quit day");
        GameDriver.waitUntil("the question", () -> GameDriver.menu() == 4, 2000);
        GameDriver.choose("Yes");
        GameDriver.waitUntil("the main menu", () -> GameDriver.menu() == 0, 2000);
        assertTrue((Boolean) GameDriver.get("modesUnlocked"));
    }

    @Test
    public void hidingTheGameDuringADayPausesUntilKeyZero() throws Exception {
        PaperboyGame game = GameDriver.mainMenu();
        GameDriver.loadDay(0, true);
        // hideNotify during a day opens pause screen 90, and showNotify alone does not resume it.
        game.hideNotify();
        GameDriver.waitUntil("the pause screen", () -> GameDriver.screen() == 90, 2000);
        game.showNotify();
        int x = WorldView.getPlayer().posX;
        Thread.sleep(300);
        assertEquals("nothing moves while paused", x, WorldView.getPlayer().posX);
        // Key '0' resumes the day, after which the rider moves again.
        GameDriver.press('0');
        GameDriver.waitUntil("the day", () -> GameDriver.screen() == 0, 2000);
        GameDriver.waitUntil("the ride", () -> WorldView.getPlayer().posX > x, 3000);
    }
}
