/*
 * Drives the one running game through GameDriver: reflection reads and sets the game's and
 * WorldView's private fields, onGameThread runs a block on the game's own thread, and waitUntil
 * polls a condition until a timeout. Each test starts a fresh day in district 0, then throws
 * papers from chosen cells or places the rider, and checks money, slot use, subscriber count,
 * fixture states and pool counts. Flags changed on the static WorldView are restored, because the
 * suite shares one MIDlet with later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Papers, deliveries, damage, pickups and hazards on route 1 of district 0. The houses there, from
 * the west: a subscriber at cell 12 (slot 0), a subscriber at 46 (slot 1) and another house at 80;
 * the road's line is row 67 and papers fly half a cell east and one cell north a pass.
 */
public class DeliveryTest {

    private static final int LINE = 67;

    /**
     * The named field must hold an Integer; it is unboxed, so a null value throws.
     */
    private static int getInt(String name) throws Exception {
        return (Integer) GameDriver.get(name);
    }

    /**
     * The tests use entry 1 to pick the fixture records, 4 and 5 as the cell origin that fixture
     * coordinates add to, and 6 as the damage mark.
     */
    private static int[] house(int index) throws Exception {
        return ((int[][]) GameDriver.get("houseRecords"))[index];
    }

    /**
     * One state byte per fixture, indexed like the fixture records.
     */
    private static byte[] fixtureStates(int index) throws Exception {
        return ((byte[][]) GameDriver.get("fixtureStates"))[index];
    }

    /**
     * The house's fixture records: a count, then x, y and tile of each: the door, the windows, the
     * flower pot and the mailbox.
     */
    private static byte[] fixtures(int index) throws Exception {
        return ((byte[][]) GameDriver.getStatic(PaperboyGame.class, "houseFixtures"))[house(index)[1]];
    }

    /**
     * Fixture f's tile is at f * 3 + 3, after the count and its x and y; fixture 2, for example,
     * reads byte 9. The tile then indexes the game's broken-state table.
     */
    private static byte broken(int index, int fixture) throws Exception {
        byte tile = fixtures(index)[fixture * 3 + 3];
        return ((byte[]) GameDriver.getStatic(PaperboyGame.class, "brokenFixtures"))[tile];
    }

    /**
     * Entities of a kind in the pool, and whether one of them is a paper in flight.
     */
    private static int count(int kind, boolean flying) throws Exception {
        // Pass flying as false to also count papers resting in a mailbox, whose flight is -1 while
        // they stay active.
        int found = 0;
        for (Object entity : (Object[]) GameDriver.getStatic(WorldView.class, "pool")) {
            if (field(entity, "active") && (Integer) value(entity, "kind") == kind
                    && (!flying || (Integer) value(entity, "flight") >= 0)) {
                found++;
            }
        }
        return found;
    }

    private static boolean field(Object entity, String name) throws Exception {
        return (Boolean) value(entity, name);
    }

    private static Object value(Object entity, String name) throws Exception {
        // The field is looked up and opened on every call, so private members can be read without
        // changing WorldView.
        Field field = WorldView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(entity);
    }

    /**
     * Puts the rider on the line at the cell and has it hop and throw on the next pass, then waits
     * for the paper to come down.
     */
    private static void throwFrom(int cellX, int row) throws Exception {
        // Without this wait, a jump asked for mid-hop would be lost and no paper thrown.
        waitForLanding();
        // Position and jump request are set together on the game thread, so the next ride pass
        // sees both. Because placed is false, moveTo only sets the position and the screen
        // position.
        GameDriver.onGameThread(() -> {
            WorldView rider = WorldView.getPlayer();
            rider.moveTo(cellX * 256, row * 256, false);
            WorldView.jumpRequested = true;
            return null;
        });
        // A hop of 0 or more shows that ride consumed the request. Zero papers in flight then
        // means the paper hit something, left the world or rested in a mailbox.
        GameDriver.waitUntil("the throw", () -> (Integer) GameDriver.getStatic(WorldView.class, "hop") >= 0, 1000);
        GameDriver.waitUntil("the paper to come down", () -> count(1, true) == 0, 3000);
    }

    /**
     * A jump asked for during a hop is dropped.
     */
    private static void waitForLanding() throws Exception {
        GameDriver.waitUntil("the landing", () -> (Integer) GameDriver.getStatic(WorldView.class, "hop") < 0, 2000);
    }

    @Test
    public void hopThrowsAPaperWhilePapersLast() throws Exception {
        GameDriver.loadDay(0, true);
        GameDriver.press('5');
        // Pressing '5' hops and throws, using one paper.
        assertEquals(9, getInt("papers"));
        assertTrue((Integer) GameDriver.getStatic(WorldView.class, "hop") >= 0);
        assertEquals(1, count(1, true));
        waitForLanding();
        // With no papers, usePaper fails: ride still starts the hop, but no paper is thrown.
        GameDriver.set("papers", 0);
        GameDriver.press(GameDriver.SELECT);
        assertTrue("the rider still hops", (Integer) GameDriver.getStatic(WorldView.class, "hop") >= 0);
        assertEquals(0, getInt("papers"));
    }

    @Test
    public void paperInAMailboxDeliversPaysAndStays() throws Exception {
        GameDriver.loadDay(0, true);
        // Fixtures run door, windows, pot, mailbox, so count minus 1 is the mailbox's index.
        int mailbox = fixtures(0)[0] - 1;
        throwFrom(10, LINE);
        assertEquals(1, getInt("subscriberCount"));
        assertEquals(250, getInt("money"));
        assertArrayEquals(new int[] { 2, 0 }, java.util.Arrays.copyOf((int[]) GameDriver.get("slotUsed"), 2));
        assertEquals(33, fixtureStates(0)[mailbox]);
        // A paper that lands in a mailbox stays active with flight -1, so it counts here but not
        // as flying.
        assertEquals("the paper rests in the mailbox", 1, count(1, false));
        assertEquals("the target has gone", 0, countTargetsOf(0));
    }

    /**
     * Counts active mailbox targets bound to the given slot.
     */
    private static int countTargetsOf(int slot) throws Exception {
        int found = 0;
        for (Object entity : (Object[]) GameDriver.getStatic(WorldView.class, "pool")) {
            if (field(entity, "active") && (Integer) value(entity, "kind") == 2 && ((WorldView) entity).slot == slot) {
                found++;
            }
        }
        return found;
    }

    @Test
    public void doorstepDeliversLessAndAMailboxLaterPaysTheDifference() throws Exception {
        GameDriver.loadDay(0, true);
        throwFrom(57, LINE);
        assertEquals(1, ((int[]) GameDriver.get("slotUsed"))[1]);
        // A doorstep delivery sets slot use 1 and pays 100.
        assertEquals(100, getInt("money"));
        assertEquals(1, getInt("subscriberCount"));
        throwFrom(45, LINE);
        assertEquals(2, ((int[]) GameDriver.get("slotUsed"))[1]);
        // The later mailbox delivery raises slot use to 2 and adds 150, for 250 in all.
        assertEquals(250, getInt("money"));
        assertEquals("the same subscriber counts once", 1, getInt("subscriberCount"));
    }

    @Test
    public void windowsPayOnOtherHousesAndCostASubscriberTheirDelivery() throws Exception {
        GameDriver.loadDay(0, true);
        // Cell 86 is in front of the house at cell 80, which has no subscriber.
        throwFrom(86, LINE);
        assertEquals(100, getInt("money"));
        assertEquals("the second window breaks", broken(2, 2), fixtureStates(2)[2]);
        assertEquals("debris", 1, count(6, false));
        throwFrom(10, LINE);
        // A mailbox delivery to slot 0 adds 250: 100 + 250 = 350.
        assertEquals(350, getInt("money"));
        throwFrom(28, LINE);
        assertEquals(0, ((int[]) GameDriver.get("slotUsed"))[0]);
        assertEquals(0, getInt("subscriberCount"));
        // Breaking a subscriber's window takes 150 (350 - 200), resets its slot, drops the
        // subscriber and marks the house damaged.
        assertEquals(200, getInt("money"));
        assertEquals(1, house(0)[6]);
    }

    @Test
    public void flowerPotIsTheOtherBreakableFixture() throws Exception {
        GameDriver.loadDay(0, true);
        byte[] fixtures = fixtures(2);
        // The pot is the second-to-last fixture, so its x sits at (count - 2) * 3 + 1.
        int pot = (fixtures[0] - 2) * 3 + 1;
        // The throw starts four cells west of the pot's column.
        throwFrom(80 + fixtures[pot] - 4, LINE);
        assertEquals(32, fixtureStates(2)[fixtures[0] - 2]);
        assertEquals(100, getInt("money"));
        // Unlike a window, the pot leaves no effect entity.
        assertEquals(0, count(6, false));
    }

    @Test
    public void pickupsRefillPapersAddALifeAndPay() throws Exception {
        GameDriver.loadDay(0, true);
        // Segment entry 1 is its start x in world units; dividing by 256 gives cells.
        int parkStart = ((int[][]) GameDriver.get("segments"))[3][1] / 256;
        GameDriver.set("papers", 3);
        // A cell north of the line: over the bundle, clear of the park's walkers.
        GameDriver.riderAt(parkStart + 6, LINE - 1);
        // Three papers become 10 at the bundle.
        GameDriver.waitUntil("the bundle", () -> getInt("papers") == 10, 3000);
        assertTrue(getInt("paperDelta") > 0);
        int junction = ((int[][]) GameDriver.get("segments"))[0][3] / 256;
        GameDriver.riderAt(junction - 15, LINE + 2);
        GameDriver.waitUntil("the money", () -> getInt("money") == 1000, 3000);
        GameDriver.onGameThread(() -> {
            GameDriver.game.collectItem(1);
            return null;
        });
        // A pickup of item 1 adds a spare copy.
        assertEquals(2, getInt("spareCopies"));
    }

    @Test
    public void hazardsCostALifeAndTheRiderStepsBackBehindTheShutter() throws Exception {
        GameDriver.loadDay(0, true);
        GameDriver.set("spareCopies", 2);
        GameDriver.riderAt(56, LINE + 2);
        GameDriver.waitUntil("the crash", () -> GameDriver.screen() == 2, 3000);
        // The crash costs one of the two spare copies.
        assertEquals(1, getInt("spareCopies"));
        int distance = WorldView.getPlayer().getDistance();
        GameDriver.waitUntil("the shutter", () -> GameDriver.screen() == 11, 5000);
        GameDriver.waitUntil("the day again", () -> GameDriver.screen() == 0, 5000);
        // After the shutter the rider restarts 4000 units back along its segment, within one cell
        // (256 units).
        assertEquals(distance - 4000, WorldView.getPlayer().getDistance(), 256);
        assertEquals(10, getInt("papers"));
        GameDriver.riderAt(56, LINE + 2);
        GameDriver.waitUntil("the crash", () -> GameDriver.screen() == 2, 3000);
        // With one spare copy left, the second crash leads to the fired screen.
        GameDriver.waitUntil("the fired screen", () -> GameDriver.screen() == 22, 12000);
        assertEquals(0, getInt("resultKind"));
    }

    @Test
    public void mailboxPostIsSolidForTheRider() throws Exception {
        GameDriver.loadDay(0, true);
        GameDriver.riderAt(44, LINE - 5);
        GameDriver.waitUntil("the crash", () -> GameDriver.screen() == 2, 3000);
        // The rider rides east from cell 44 and crashes on a solid cell at 47 or beyond.
        assertTrue(WorldView.getPlayer().posX / 256 >= 47);
    }

    @Test
    public void papersKnockHazardsAndWalkersOverForATip() throws Exception {
        GameDriver.loadDay(0, true);
        int hazards = count(3, false);
        // From row LINE + 3 the paper hits a hazard, paying a 100 tip and leaving one effect.
        throwFrom(59, LINE + 3);
        assertEquals(hazards - 1, count(3, false));
        assertEquals(100, getInt("money"));
        assertEquals("the fall", 1, count(6, false));
        int[] walkers = ((int[][]) GameDriver.get("segments"))[3];
        WorldView walker = null;
        // Keeps the last active walker found in the pool.
        for (Object entity : (Object[]) GameDriver.getStatic(WorldView.class, "pool")) {
            if (field(entity, "active") && (Integer) value(entity, "kind") == 7) {
                walker = (WorldView) entity;
            }
        }
        WorldView seen = walker;
        // Horizontal segments place an entity at segment y minus its offset across, so this
        // walker's lane is 6000 units south of segment 3's line.
        GameDriver.waitUntil("the walker on its lane", () -> seen.posY == walkers[2] + 6000, 2000);
        int x = walker.posX;
        // A change in x proves the walker moves, so the hit below is on a moving target.
        GameDriver.waitUntil("the walker to walk", () -> seen.posX != x, 2000);
        waitForLanding();
        GameDriver.onGameThread(() -> {
            // One cell west of the walker, on the hazard's row, throwing on the next pass.
            WorldView.getPlayer().moveTo(seen.posX - 256, (LINE + 3) * 256, false);
            WorldView.jumpRequested = true;
            return null;
        });
        GameDriver.waitUntil("the walker to fall", () -> !field(seen, "active"), 3000);
        // A second tip of 100.
        assertEquals(200, getInt("money"));
    }

    @Test
    public void glowMarksMailboxesAndGridMarksTheLanding() throws Exception {
        GameDriver.loadDay(0, true);
        WorldView.showGlow = true;
        WorldView.showGrid = true;
        try {
            // The colours match those drawAll uses for the glow and the landing mark.
            GameDriver.waitUntil("the glow", () -> screenHas(0xffff40), 2000);
            GameDriver.waitUntil("the grid", () -> screenHas(0xff2020), 2000);
        } finally {
            // Cleared in finally, so a timeout does not leave the marks on for later tests.
            WorldView.showGlow = false;
            WorldView.showGrid = false;
        }
        // Shows the glow is drawn from the flag on each frame, not left on the image.
        GameDriver.waitUntil("no glow", () -> !screenHas(0xffff40), 2000);
    }

    private static boolean screenHas(int rgb) throws Exception {
        int[] pixels = new int[130 * 130];
        ((Image) GameDriver.get("buffer")).getRGB(pixels, 0, 130, 0, 0, 130, 130);
        for (int pixel : pixels) {
            // getRGB returns ARGB, so alpha is masked off before comparing.
            if ((pixel & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void deliveryRulesUpgradeOnceAndRefuseDamagedOrOtherHouses() throws Exception {
        GameDriver.loadDay(0, true);
        PaperboyGame game = GameDriver.game;
        GameDriver.onGameThread(() -> {
            int[] subscriber = house(0);
            // Level 2 is a mailbox delivery: it pays 250 and sets slot use 2.
            assertTrue(game.tryDeliver(subscriber, 2));
            assertTrue("a worse delivery is accepted but pays nothing", game.tryDeliver(subscriber, 1));
            assertEquals(250, getInt("money"));
            assertEquals(2, ((int[]) GameDriver.get("slotUsed"))[0]);
            assertFalse("not a subscriber", game.tryDeliver(house(2), 2));
            // Entry 6 set to 1 marks the house damaged, so it then refuses delivery.
            subscriber[6] = 1;
            assertFalse("damaged", game.tryDeliver(subscriber, 2));
            assertTrue(game.deliverToSlot(1));
            assertEquals(2, getInt("subscriberCount"));
            return null;
        });
    }

    @Test
    public void fixtureHitsBreakTheNearestFixtureOfTheSideAndPayByHits() throws Exception {
        GameDriver.loadDay(0, true);
        PaperboyGame game = GameDriver.game;
        GameDriver.onGameThread(() -> {
            int[] other = house(2);
            byte[] fixtures = fixtures(2);
            // Fixture 1 is the first window, two cells wide and tall; hit its lower right cell.
            int x = (other[4] + fixtures[4] + 1) * 256 + 10;
            int y = (other[5] + fixtures[5] + 1) * 256 + 10;
            game.hitFixture(x, y, 0);
            assertEquals(broken(2, 1), fixtureStates(2)[1]);
            // The first hit breaks the window and pays 100.
            assertEquals(100, getInt("money"));
            game.hitFixture(x, y, 0);
            assertEquals("a broken fixture is left alone", 100, getInt("money"));
            int pot = fixtures[0] - 2;
            // Side 1 aims at the pot, at the pot's own origin cell.
            game.hitFixture((other[4] + fixtures[pot * 3 + 1]) * 256, (other[5] + fixtures[pot * 3 + 2]) * 256, 1);
            assertEquals(32, fixtureStates(2)[pot]);
            // The second break pays 125 (225 - 100).
            assertEquals("the second hit pays more", 225, getInt("money"));
            return null;
        });
    }

    @Test
    public void moneyStopsAtZeroAndPapersAtTen() throws Exception {
        GameDriver.loadDay(0, true);
        PaperboyGame game = GameDriver.game;
        GameDriver.onGameThread(() -> {
            game.addMoney(100);
            // 100 - 150 would be -50; money stops at 0.
            game.addMoney(-150);
            assertEquals(0, getInt("money"));
            assertEquals(0, getInt("moneyDelta"));
            GameDriver.set("papers", 7);
            // 7 + 10 stops at 10, so the delta records only the 3 papers added.
            GameDriver.call("addPapers", 10);
            assertEquals(10, getInt("papers"));
            assertEquals(3, getInt("paperDelta"));
            return null;
        });
    }

    @Test
    public void spawnedEntitiesOffTheRouteAreDroppedUnlessKeptOff() throws Exception {
        GameDriver.loadDay(0, true);
        GameDriver.onGameThread(() -> {
            assertNull("a hazard far from the road", GameDriver.call("spawnEntity", 3, 41, 60 * 256, 20 * 256));
            WorldView hazard = (WorldView) GameDriver.call("spawnEntity", 3, 41, 60 * 256, 68 * 256);
            assertEquals(((int[][]) GameDriver.get("segments"))[0], hazard.segment);
            assertTrue("lawn scenery is kept off the route",
                    GameDriver.call("spawnEntity", 5, WorldView.scenery[0], 60 * 256, 20 * 256) != null);
            int walkEnd = ((int[][]) GameDriver.get("segments"))[3][3] / 256;
            assertTrue(GameDriver.call("spawnEntity", 5, 53, (walkEnd - 12) * 256, 44 * 256) != null);
            // Three cells is 768 units from the end, inside the 1500 units where update turns
            // walkers around; twelve cells is 3072 units, outside it.
            assertNull("a walker near the end of its path", GameDriver.call("spawnEntity", 5, 53, (walkEnd - 3)
                    * 256, 44 * 256));
            return null;
        });
    }

    @Test
    public void solidCellsCountOnlyInTheirCoveredQuarters() throws Exception {
        GameDriver.loadDay(0, true);
        PaperboyGame game = GameDriver.game;
        GameDriver.riderAt(10, LINE);
        Thread.sleep(300);
        GameDriver.onGameThread(() -> {
            // The mailbox post of the first house: cells 13 and 14 of row 62 are solid in their
            // inner top quarters.
            assertEquals(12, game.getTileAt(13 * 256 + 200, 62 * 256 + 40));
            assertEquals(0, game.getTileAt(13 * 256 + 40, 62 * 256 + 40));
            assertEquals(0, game.getTileAt(13 * 256 + 200, 62 * 256 + 200));
            assertEquals(4, game.getTileAt(14 * 256 + 40, 62 * 256 + 40));
            assertEquals(13, game.getTileAt(13 * 256 + 40, 60 * 256 + 40));
            assertEquals("the road", 0, game.getTileAt(20 * 256, LINE * 256));
            return null;
        });
    }

    @Test
    public void effectsRefusedOverMusicAndDelayedOnesQueued() throws Exception {
        GameDriver.loadDay(0, true);
        PaperboyGame game = GameDriver.game;
        GameDriver.onGameThread(() -> {
            game.soundOn = true;
            // Sound 11, the throw, is not in playsOverMusic, so it is refused while sound is on;
            // sound 5 is allowed.
            assertFalse(game.playEffect(PBAudio.effectIds[0], 0));
            assertTrue(game.playEffect(5, 0));
            game.soundOn = false;
            // With sound off the call still succeeds and records its 4-pass delay for sound 9.
            assertTrue(game.playEffect(9, 4));
            assertEquals(4, ((int[]) GameDriver.get("soundDelays"))[9]);
            return null;
        });
    }
}
