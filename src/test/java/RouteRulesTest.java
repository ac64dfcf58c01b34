/*
 * Checks the geometry and bookkeeping rules of a day against district 0's route data, mostly by
 * calling game methods directly and comparing exact numbers. Segments are int arrays whose element
 * 0 is a direction, 1 and 2 the start point, 3 and 4 the end point and 5 the length, as the
 * distanceAlong cases show; cells in house records span 256 units. Calls that change game state
 * run inside GameDriver.onGameThread, while static helpers are called straight from the test
 * thread. The last test unpacks tile codes bit by bit to prove that cached blocks never stack
 * tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules a day rests on, on the route data of district 0: distances and the segment change,
 * overlap and route membership, the camera, the clock, money counting, results and the block
 * cache.
 */
public class RouteRulesTest {

    /**
     * Returns the game's segment array itself, so assertSame can compare the rider's segment with
     * its elements.
     */
    private static int[][] segments() throws Exception {
        return (int[][]) GameDriver.get("segments");
    }

    private static boolean onSegment(int[] segment, int cellX, int cellY) throws Exception {
        // Cells become game units by multiplying by 256; cell 30, for example, is 7680.
        return (Boolean) GameDriver.callStatic(PaperboyGame.class, "isOnSegment", segment, cellX * 256, cellY * 256);
    }

    @Test
    public void distanceAlongMeasuresEveryDirection() {
        // East, direction 1, from x 1000: point x 3000 is 2000 along, and y 5200, off the line,
        // does not count; west, direction 3, from x 9000: x 4000 is 5000 along.
        assertEquals(2000, WorldView.distanceAlong(new int[] { 1, 1000, 5000, 9000, 5000, 8000, 0 }, 3000, 5200));
        assertEquals(5000, WorldView.distanceAlong(new int[] { 3, 9000, 5000, 1000, 5000, 8000, 0 }, 4000, 4800));
        int[] northEast = { 0, 1000, 5000, 3000, 3000, 2000, 0 };
        // North-east from (1000, 5000): point (2000, 4000) is 1000 along, and (1700, 3700), 700
        // east and 1300 north of the start, must still give 1000 because that shift runs across
        // the diagonal.
        assertEquals(1000, WorldView.distanceAlong(northEast, 2000, 4000));
        assertEquals("an offset across the road does not count", 1000,
                WorldView.distanceAlong(northEast, 2000 - 300, 4000 - 300));
        // South-west, direction 2, from (3000, 3000): point (2000, 4000) is again 1000 along.
        assertEquals(1000, WorldView.distanceAlong(new int[] { 2, 3000, 3000, 1000, 5000, 2000, 0 }, 2000, 4000));
    }

    @Test
    public void riderCarriesItsStepAndOffsetOntoTheNextSegment() throws Exception {
        GameDriver.loadDay(0, true);
        int[] main = segments()[0];
        int[] east = segments()[1];
        GameDriver.onGameThread(() -> {
            WorldView rider = WorldView.getPlayer();
            // Starts 50 units before the main segment's end and one cell up; a single update must
            // move both currentSegment and the rider's own segment to the very east array.
            rider.setDistance(main[5] - 50);
            rider.moveTo(rider.posX, rider.posY - 256, false);
            WorldView.updateAll(false);
            assertSame(east, GameDriver.get("currentSegment"));
            assertSame(east, rider.segment);
            // The rider ends 32 * 4 - 50 = 78 along the east segment, and the cell it moved up
            // shows as an overlap of 256 from that segment's line.
            assertEquals(32 * 4 - 50, rider.getDistance());
            assertEquals(256, PaperboyGame.computeOverlap(east, rider.posX, rider.posY, 0, 0));
            return null;
        });
    }

    @Test
    public void housesLieOnTheSideOfTheRouteThatTheyFace() throws Exception {
        GameDriver.loadDay(0, true);
        int[] main = segments()[0];
        int[] branch = segments()[2];
        int[] house = ((int[][]) GameDriver.get("houseRecords"))[0];
        // The first house's overlap with the main road is its cell distance from row 67 times 256,
        // and the house counts as on the segment.
        assertEquals((67 - house[5]) * 256, PaperboyGame.computeOverlap(main, house[4] * 256, house[5] * 256, 0, 0));
        assertTrue(onSegment(main, house[4], house[5]));
        // 40 cells from row 67 is too far from the road, and cell (7, 60) lies before the main
        // segment's start.
        assertFalse("too far from the road", onSegment(main, house[4], 67 - 40));
        assertFalse("too close to the start", onSegment(main, 7, 60));
        // On the branch, a point 1024 units north is on the house side with positive overlap, one
        // 512 south is negative, and a box of size 400 reaching over the line gives 0.
        assertTrue("house side of the branch", PaperboyGame.computeOverlap(branch, branch[1] + 512, branch[2] - 1024,
                0, 0) > 0);
        assertTrue(PaperboyGame.computeOverlap(branch, branch[1] + 1024, branch[2] + 512, 0, 0) < 0);
        assertEquals("a box overlapping the line", 0, PaperboyGame.computeOverlap(branch, branch[1] + 1024,
                branch[2] - 1024 + 100, 400, 0));
        int[] walkers = segments()[3];
        // The walkers' segment accepts cell row 44 but not row 67, the main road's row.
        assertTrue(onSegment(walkers, walkers[1] / 256 + 30, 44));
        assertFalse("walkers' path lies off the road", onSegment(walkers, walkers[1] / 256 + 30, 67));
    }

    @Test
    public void cameraHoldsAtItsLockUntilTheTargetPassesAndClampsToTheMap() throws Exception {
        GameDriver.mainMenu();
        GameDriver.onGameThread(() -> {
            // Lock mode 1 on axis 100 holds the camera at (140, 50): a target of (120, 60) leaves
            // both coordinates unchanged.
            GameDriver.set("lockMode", 1);
            GameDriver.set("lockAxis", 100);
            GameDriver.set("cameraX", 140);
            GameDriver.set("cameraY", 50);
            GameDriver.call("setCameraPos", 120, 60, false, true);
            assertEquals(140, GameDriver.get("cameraX"));
            assertEquals(50, GameDriver.get("cameraY"));
            // A target x of 145, past the held 140, moves the camera there and clears the lock.
            GameDriver.call("setCameraPos", 145, 60, false, true);
            assertEquals(145, GameDriver.get("cameraX"));
            assertEquals(0, GameDriver.get("lockMode"));
            GameDriver.set("maxCameraX", 400);
            GameDriver.set("maxCameraY", 300);
            // With limits 400 and 300, a target of (-20, 999) is clamped to (0, 300).
            GameDriver.call("setCameraPos", -20, 999, true, true);
            assertEquals(0, GameDriver.get("cameraX"));
            assertEquals(300, GameDriver.get("cameraY"));
            return null;
        });
    }

    @Test
    public void clockBorrowsAMinuteAfterZeroSeconds() throws Exception {
        GameDriver.loadDay(0, true);
        GameDriver.waitUntil("the clock", () -> (Boolean) GameDriver.get("timerRunning"), 6000);
        GameDriver.onGameThread(() -> {
            // timeLeft holds minutes * 100 + seconds: from 300, 3:00, with secondsTick 0 and
            // timerTicks 1, the next second borrows a minute and gives 259, 2:59, then plain
            // counting gives 258.
            GameDriver.set("timeLeft", 300);
            GameDriver.set("secondsTick", 0);
            GameDriver.set("timerTicks", 1);
            return null;
        });
        GameDriver.waitUntil("a second", () -> (Integer) GameDriver.get("timeLeft") != 300, 1000);
        assertEquals(259, GameDriver.get("timeLeft"));
        GameDriver.waitUntil("a second", () -> (Integer) GameDriver.get("timeLeft") != 259, 2000);
        assertEquals(258, GameDriver.get("timeLeft"));
    }

    @Test
    public void moneyShownCatchesUpInDecimalSteps() throws Exception {
        GameDriver.loadDay(0, true);
        PaperboyGame game = GameDriver.game;
        GameDriver.onGameThread(() -> {
            // addMoney changes money at once while moneyDelta keeps the amount still to show: 1250
            // drops by 500 to 750 on one pass, then by 50 to 700, and in the end reaches 0.
            game.addMoney(1250);
            return null;
        });
        assertEquals(1250, GameDriver.get("money"));
        GameDriver.waitUntil("a pass", () -> (Integer) GameDriver.get("moneyDelta") != 1250, 1000);
        assertEquals(750, GameDriver.get("moneyDelta"));
        GameDriver.waitUntil("a pass", () -> (Integer) GameDriver.get("moneyDelta") != 750, 1000);
        assertEquals(700, GameDriver.get("moneyDelta"));
        GameDriver.waitUntil("the count", () -> (Integer) GameDriver.get("moneyDelta") == 0, 5000);
        GameDriver.onGameThread(() -> {
            // A loss counts the other way: -150 becomes -100 on its first pass.
            game.addMoney(-150);
            return null;
        });
        GameDriver.waitUntil("a pass", () -> (Integer) GameDriver.get("moneyDelta") != -150, 1000);
        assertEquals(-100, GameDriver.get("moneyDelta"));
    }

    @Test
    public void dayResultKeepsTheBestAndRaisesTheNextTarget() throws Exception {
        GameDriver.loadDay(0, true);
        int[] targets = (int[]) GameDriver.get("bestSalesTarget");
        int[] sales = (int[]) GameDriver.get("bestSales");
        GameDriver.onGameThread(() -> {
            // Stage 0's target of 15 is met by 15 subscribers with no earlier best, and slot 3 is
            // marked 2; the result must save 15 as best sales, mark serving slot 3 of stage 0 and
            // set stage 1's target to 16.
            targets[0] = 15;
            targets[1] = 0;
            sales[0] = 0;
            ((int[]) GameDriver.get("slotUsed"))[3] = 2;
            GameDriver.set("subscriberCount", 15);
            GameDriver.call("showDayResult");
            return null;
        });
        assertEquals("a count that meets a target below the start count raises it", 16, targets[1]);
        assertEquals(15, sales[0]);
        assertTrue(((boolean[][]) GameDriver.get("servedSlots"))[0][3]);
        assertEquals(7, GameDriver.get("resultKind"));
        GameDriver.onGameThread(() -> {
            // A worse count of 12 keeps best sales 15 and target 16 and gives result kind 3, no
            // record.
            GameDriver.set("subscriberCount", 12);
            GameDriver.call("showDayResult");
            return null;
        });
        assertEquals(15, sales[0]);
        assertEquals(16, targets[1]);
        assertEquals("no record", 3, GameDriver.get("resultKind"));
    }

    @Test
    public void blockCacheCutsEveryLayerSoNoTilesOverlap() throws Exception {
        GameDriver.loadDay(0, true);
        GameDriver.onGameThread(() -> {
            int count = (Integer) GameDriver.get("cachedBlockCount");
            int[] keys = (int[]) GameDriver.get("tileKeys");
            short[][] cells = (short[][]) GameDriver.get("tileCells");
            short[] fixtureDefs = (short[]) GameDriver.get("fixtureTileDefs");
            assertTrue(count > 0);
            int mailboxes = 0;
            // Each cached block is 8 by 8 cells; a code other than -1 covers (code & 3) + 1 rows
            // and (code >> 2 & 3) + 1 columns from its cell, clipped at the block edge, and every
            // cell must be covered exactly once.
            for (int slot = 0; slot < count; slot++) {
                int[] covered = new int[64];
                for (int i = 0; i < 64; i++) {
                    short code = cells[slot][i];
                    if (code == -1) {
                        continue;
                    }
                    // Codes equal to fixture definition 0 or 3 count as mailboxes, and at least
                    // one must survive the cutting.
                    if (code == fixtureDefs[0] || code == fixtureDefs[3]) {
                        mailboxes++;
                    }
                    for (int y = 0; y <= (code & 3) && i / 8 + y < 8; y++) {
                        for (int x = 0; x <= (code >> 2 & 3) && i % 8 + x < 8; x++) {
                            covered[i + x + y * 8]++;
                        }
                    }
                }
                for (int i = 0; i < 64; i++) {
                    assertEquals("block " + Integer.toHexString(keys[slot]) + " cell " + i, 1, covered[i]);
                }
            }
            assertTrue("a mailbox painted over the sidewalk", mailboxes > 0);
            return null;
        });
        short lawn = ((short[]) GameDriver.get("roadTileDefs"))[1];
        short[] layer = new short[64];
        // Paints the lawn tile with offsets -1, -2 and -17 into an empty layer; cell 0 keeps
        // lawn's high byte and packs source column 1 and row 2 with a 3 by 2 size, each size
        // stored minus one.
        GameDriver.callStatic(PaperboyGame.class, "paintTileCell", (int) lawn, -1, -2, -1 - 16, layer);
        assertEquals("a 4x4 tile starting left of and above the block keeps its lower right 3x2", (short) (lawn
                & 0xff00 | 1 << 6 | 2 << 4 | 2 << 2 | 1), layer[0]);

        // A 4x4 tile of the second set (source x 5, y 3) cut by a new 1x1 tile at its second column.
        short[] cells = new short[64];
        Arrays.fill(cells, (short) -1);
        // 0x8000 marks the second set, source x sits from bit 9, source y from bit 4, width and
        // height minus one in bits 2-3 and 0-1: here a 4x4 tile at (5, 3).
        cells[0] = (short) (0x8000 | 5 << 9 | 3 << 4 | 3 << 2 | 3);
        GameDriver.onGameThread(() -> {
            short[] scratch = (short[]) GameDriver.get("tileScratch");
            // scratch[1] = 0 places the new 1x1 tile in column 1 before resolving, and the slot is
            // put back to -1 afterwards.
            scratch[1] = 0;
            GameDriver.call("resolveTileCell", cells);
            scratch[1] = -1;
            return null;
        });
        // The cut leaves a 1x1 at (5, 3), the new code 0 beside it, a 2x1 at (7, 3) for the last
        // two columns and a 4x3 at (5, 4) for the rows below.
        assertEquals("first row, first column", (short) (0x8000 | 5 << 9 | 3 << 4), cells[0]);
        assertEquals(0, cells[1]);
        assertEquals("first row, last two columns", (short) (0x8000 | 7 << 9 | 3 << 4 | 1 << 2), cells[2]);
        assertEquals("the rows below", (short) (0x8000 | 5 << 9 | 4 << 4 | 3 << 2 | 2), cells[8]);
    }
}
