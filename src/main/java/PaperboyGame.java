/*
 * Runs the whole game on one thread. run() paces frames to about 80 ms, handles pause and resume
 * requests, counts down queued sounds, reads input and then runs the update code for the current
 * screenId, while paintContent draws whatever screen is current. setScreen is the one place a
 * screen is entered: it resets the headline, popup text, backdrop layout and soft keys and zeroes
 * screenFrames. Resources load one step per frame from the title screen, and startDay then reads a
 * district map, houses, route segments and entities and places the camera. During play, WorldView
 * entities call public methods here (tryDeliver, hitFixture, addMoney, loseLife, chooseSegment) to
 * change the day's state, and progress is kept in record 0 through loadSave and saveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen: loading sequence, menus, day setup, gameplay updates, saving and drawing.
 */
public final class PaperboyGame extends BaseScreen implements Runnable {

    /**
     * Read once from the MIDlet-Version application property in loadTexts and put in place of the
     * %version% marker in miscText[1] each time the texts are reloaded.
     */
    private static String appVersion = null;
    private static final String[] splashImages = { "/midway.png", null, null, "/infusio.png", "/elite.png", "/rsg.png",
            "/title.png" };
    /**
     * Milliseconds each splash stays up. loadResources copies the value into holdMillis, and
     * run() skips all updating until the frame times it subtracts bring it to zero, so 1500 is
     * roughly 19 frames at 80 ms. The title entry is 0 because it waits for confirmPressed
     * instead.
     */
    private static final int[] splashDurations = { 1500, 1500, 1500, 1500, 1500, 2000, 0 };
    /**
     * Background fill for each splash, passed straight to Graphics.setColor in paintContent; the
     * values are ARGB ints, so -16777216 is opaque black.
     */
    private static final int[] splashColors = { -16777216, -659792, -659792, -1, -16777216, -16777216, -16777216 };
    private static final int[] splashTextIds = { -1, 0, 1, -1, -1, -1, -1 };
    /**
     * Indexed by gameMode. The mode selector in handleInput steps over disabled entries, so with
     * index 1 false it cycles between 0 and 2 only; loadResources also reads challenge data only
     * when index 1 is true. Index 3 is never reached by the selector, whose loops wrap at 3.
     */
    private static final boolean[] modeEnabled = { true, false, true, true };
    /**
     * One entry per district; a true entry makes fillTileSets read and drop that district's data
     * and give it an empty Sprite.
     */
    private static final boolean[] tileSetSkipped = { false, false, false };
    /**
     * roadStepX, roadStepY and roadOffsetY are indexed by segment direction in drawMap. They give
     * the step in map pixels between repeated road marker images and the start height above the
     * segment's lower end. Directions 0 and 2 step diagonally by (5,-5); directions 1 and 3 step
     * sideways by 6.
     */
    private static final int[] roadStepX = { 5, 6, 5, 6 };
    private static final int[] roadStepY = { -5, 0, -5, 0 };
    private static final int[] roadOffsetY = { 4, 1, 4, 1 };
    /**
     * Frame table given to logoSprite in load step 0.
     */
    private static final byte[] logoFrames = { 6, 6 };
    /**
     * Extra vertical shift of each centred splash image.
     */
    private static final int[] splashOffsetY = { -10, 0, 0, 0, 0, 0, 0 };
    /**
     * Offset in pixels of each turn arrow, indexed by direction 0 to 3, from the projected end of
     * the current segment; drawWorld uses it when drawing junction choices.
     */
    private static final int[] turnArrowX = { -4, 2, -21, -14 };
    private static final int[] turnArrowY = { -15, -7, -8, -1 };
    /**
     * Left edge of the three mode icons on screen 30, indexed by mode.
     */
    private static final int[] modeIconX = { 33, 0, 73 };
    /**
     * ARGB colours a confetti particle can take; a particle's fourth stored short indexes this
     * table.
     */
    private static final int[] confettiColors = { -418929, -396401, -7345671, -7341654 };
    /**
     * Maps a soft key code 0 to 3 from setScreen to a softKeyIcons frame; codes 0 and 1 share
     * frame 0.
     */
    private static final int[] softKeyFrames = { 0, 0, 1, 2 };
    /**
     * For each menu id, the menuText indices offered. openMenu drops or swaps some of them, and
     * onMenuAction finds the chosen string's index in menuText, so these ids are also the case
     * labels it switches on. Menu 9, the language list, has no row here because it uses langNames.
     */
    private static final int[][] menuItemIds = { { 3, 4, 5, 6, 7, 8 }, { 10, 11, 12, 13, 14 }, { 20, 22, 24, 26 },
            { 2, 15, 16, 10 }, { 0, 1 }, { 0, 1 }, { 18, 19 }, { 0, 1 }, { 39, 40, 47, 41 } };
    /**
     * Headline and optional subtitle menuText index per menu id; -1 means no subtitle.
     */
    private static final int[] menuTitleIds = { 17, 6, 10, 28, 30, 29, 9, 31, 7 };
    private static final int[] menuSubtitleIds = { -1, -1, -1, -1, -1, 32, -1, 33, -1 };
    /**
     * districtNames, districtSubNames, routeNames, modeNames and modeDescriptions all hold
     * miscText indices, chosen by districtIndex, blockIndex or gameMode.
     */
    private static final int[] districtNames = { 3, 4, 5 };
    private static final int[] districtSubNames = { 6, 7, 8 };
    private static final int[] routeNames = { 9, 10, 11, 12, 13, 14 };
    private static final int[] modeNames = { 38, 39, 40 };
    private static final int[] modeDescriptions = { 43, 44, 45 };
    /**
     * Lists of miscText label indices for drawStats. Each index also selects how the value is
     * formatted there, and -1 inserts a 4-pixel gap. For example, resultStats gives time left,
     * money, a gap, the required count and the delivered count.
     */
    private static final int[] unlockStats = { 21, 19 };
    private static final int[] resultStats = { 17, 15, -1, 21, 16 };
    private static final int[] bestStats = { 20, 18, -1, 21, 19 };
    private static final int[] challengeResultStats = { 15, 23 };
    private static final int[] challengeBestStats = { 18, 42 };
    /**
     * Body and title text for showInfo, indexed by textId 0 to 3; the body comes from miscText and
     * the title from menuText.
     */
    private static final int[] infoTextIds = { 0, 1, 2, 45 };
    private static final int[] infoTitleIds = { 4, 12, 13, 42 };
    /**
     * Denominator for the loading bar in paintContent, whose numerator loadStep + loadCounter - 3
     * grows by one per load step or per extra sound loaded.
     */
    private static final int loadingSteps = 14 + PBAudio.soundCount - 3;
    /**
     * For each current direction, the order in which exits are tried when picking defaultTurn; the
     * first whose bit is set in the segment's exit mask wins. Heading 0 with exits 0b0110 tries 0
     * and 3, which are unset, and then takes 1.
     */
    private static final int[][] turnOrder = { { 0, 3, 1 }, { 1, 0, 2 }, { 2, 3, 1 }, { 3, 0, 2 } };
    /**
     * Subscribers needed per district on block 0. Each later block lowers the number by one, so
     * district 1 block 2 needs 8 - 2 = 6.
     */
    private static final int[] requiredDeliveries = { 7, 8, 9 };
    /**
     * Starting bestSalesTarget for block 0 of each district, set by resetProgress. showDayResult
     * also respects it as the cap when raising the next block's target.
     */
    private static final int[] initialSubscribers = { 18, 20, 22 };
    /**
     * Time per stage (district * 5 + block) in minutes * 100 + seconds, the format the timer
     * counts in and drawStats prints: 400 is 4:00 and 345 is 3:45.
     */
    private static final int[] timeLimits = { 400, 345, 330, 315, 300, 400, 350, 340, 330, 315, 445, 430, 420, 410,
            400 };
    /**
     * Start time per district when gameMode is 3, in the same minutes * 100 + seconds format.
     */
    private static final int[] freeRideTimes = { 40, 40, 40 };
    /**
     * Start time per challenge stage in gameMode 1, in the same format.
     */
    private static final int[] challengeTimes = { 50, 70, 50, 35, 55, 55 };
    /**
     * Money needed per challenge for the top grade; in drawStats, gradePercents scales it for the
     * lower grades.
     */
    private static final int[] challengeTargets = { 2500, 3000, 16000, 3200, 1800, 1800 };
    private static final int[] gradePercents = { 100, 80, 60, 40, 0 };
    /**
     * moneyThresholds and moneySteps let the money shown in the HUD catch up faster with the real
     * value when the gap is large. A pending amount of at least 1000 moves 500 per frame, at least
     * 100 moves 50, at least 10 moves 10, and anything smaller moves 5.
     */
    private static final int[] moneyThresholds = { 0, 10, 100, 1000 };
    private static final int[] moneySteps = { 5, 10, 50, 500 };
    /**
     * Value of a delivery by kind 0 to 2, as stored in slotUsed; when a slot is upgraded,
     * tryDeliver pays only the difference.
     */
    public static final int[] deliveryRewards = { 0, 100, 250 };
    /**
     * Reward for the first, second, third and later hits on a non-subscriber house in gameMode 0;
     * hit counts beyond the table use the last entry.
     */
    public static final int[] damageRewards = { 100, 125, 150, 175, 200 };
    /**
     * Tip amounts paid by applyTip, indexed by its argument.
     */
    public static final int[] bonusRewards = { 100, 100, 300, 300 };
    /**
     * Sideways distance from the segment line, in world units (256 per cell), at which stepEntity
     * holds an entity for each lane.
     */
    public static final int[] laneOffsets = { 6000, 10000, 8000, 6000 };
    /**
     * houseKindCounts splits the 21 house kinds into types for houseType: kinds 0-11 are type 0,
     * 12-19 are type 1 and 20 is type 2. houseWidths and houseHeights give each type's footprint in
     * cells.
     */
    private static final int[] houseKindCounts = { 12, 8, 1 };
    private static final int[] houseWidths = { 32, 44, 31 };
    private static final int[] houseHeights = { 24, 20, 11 };
    /**
     * viewBaseX and viewBaseY place the player within the 108x78 view for each direction in
     * computeCameraTarget. The slope tables scale by speed there, but they are all zero, so speed
     * never changes the offset.
     */
    private static final int[] viewBaseX = { 5, -43, 45, 43 };
    private static final int[] viewBaseY = { 30, 22, -12, 22 };
    private static final int[] viewSlopeX = { 0, 0, 0, 0 };
    private static final int[] viewSlopeY = { 0, 0, 0, 0 };
    /**
     * Extra shift per direction that beginPan adds after centring the view, so the view first
     * leans ahead and then stays locked until the player catches up.
     */
    private static final int[] viewOffsetX = { 40, 50, -30, -50 };
    private static final int[] viewOffsetY = { -40, 0, 30, 0 };
    /**
     * For each fixture tile id, the side value hitFixture must be called with for that tile to be
     * chosen; entries of -1 match neither 0 nor 1.
     */
    private static final byte[] fixtureSide = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 1 };
    /**
     * Tile id a fixture becomes once hit, indexed by its current tile id. A fixture already
     * showing this tile is left alone.
     */
    private static final byte[] brokenFixtures = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26, 26, 26, 27, 27, 27, 27, 27, 27,
            27, 28, 29, 30, 31, 31, 32 };
    /**
     * Fixture tile ids that mark a house kind's mailbox; load step 8 records the offset of the
     * matching record in mailboxOffset.
     */
    private static final byte[] mailboxFixtures = { 0, 1, 2 };
    /**
     * Fixture tile id that marks a door; its record offset goes into doorOffset.
     */
    private static final byte[] doorFixtures = { 8 };
    /**
     * For houses without a subscriber, startDay gives each fixture whose original tile equals
     * randomFixtures[r] a random replacement from fixtureVariants[r].
     */
    private static final byte[] randomFixtures = { 0, 1, 2, 8 };
    private static final byte[][] fixtureVariants = { { 3, 4 }, { 5, 6 }, { 7 }, { 9 } };
    /**
     * Sub-cell position of an entity placed at a fixture, in 32-unit steps of the 256-unit cell,
     * indexed by tileToSlot; slot 0 gives (256, 384) from the cell's corner.
     */
    private static final int[] offsetXUnits = { 8, 8, 7, 12, 8, 8, 8, 4, 4, 4 };
    private static final int[] offsetYUnits = { 12, 12, 14, 4, 12, 12, 8, 16, 16, 12 };
    /**
     * Maps a fixture tile id (0 to 25) to a row of offsetXUnits and offsetYUnits.
     */
    private static final int[] tileToSlot = { 0, 1, 2, 0, 0, 1, 1, 2, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 6, 9, 7, 8,
            8, 10 };
    /**
     * For cell flag values 0 to 12, which quarters of the cell are solid. The order is top-left,
     * top-right, bottom-left, bottom-right, which getTileAt indexes with halfX + halfY * 2.
     */
    public static final byte[][] cornerMasks = { { 0, 0, 0, 0 }, { 0, 0, 1, 1 }, { 1, 1, 0, 0 }, { 0, 1, 1, 1 },
            { 1, 0, 0, 0 }, { 0, 1, 1, 1 }, { 1, 0, 0, 0 }, { 1, 1, 0, 0 }, { 1, 0, 0, 0 }, { 0, 1, 1, 1 },
            { 0, 0, 1, 1 }, { 1, 1, 0, 0 }, { 0, 1, 0, 0 } };
    /**
     * Row styles for the 11 twelve-pixel rows that drawBackdrop paints: 2 is a header rule, 3 and
     * 5 are dashed rows of different widths, 4 is a full-width divider, and the rest are plain.
     * setScreen copies the chosen set before use because it may rewrite rows 1 and 2.
     */
    private static final byte[][] popupLayouts = { { 0, 2, 1, 1, 1, 4, 1, 1, 1, 1, 6 },
            { 0, 2, 1, 1, 1, 4, 5, 5, 5, 5, 6 }, { 0, 2, 1, 1, 1, 4, 3, 3, 3, 3, 6 } };
    /**
     * headlineText index for the end-of-district screen 40, per district.
     */
    private static final int[] endHeadlines = { 12, 13, 14 };
    /**
     * Order in which turn arrows are visited; drawWorld walks it backwards.
     */
    private static final int[] laneOrder = { 2, 1, 3, 0 };
    /**
     * Horizontal steps of the slide-text bounce. They sum to zero, so after the bounce the text is
     * back at textCenterX.
     */
    private static final int[] bounceSteps = { 4, 2, -2, -4 };
    /**
     * Frame of the road marker image for each segment direction.
     */
    private static final byte[] roadFrames = { 0, 1, 0, 1 };
    /**
     * Horizontal steps a confetti particle cycles through; its third stored short is the current
     * position in this table.
     */
    private static final int[] confettiDrift = { 1, 2, 4, 2, 1, 0, 0, -1, -2, -4, -2, -1, 0, 0 };

    // Per house kind: tile layout, cell flags and fixture records (x, y, tile triples after a count byte).
    private static final byte[][] houseTiles = new byte[21][];
    /**
     * Per house kind, the cell flags matching houseTiles; a value of -1 keeps the road flag
     * beneath.
     */
    private static final byte[][] houseFlags = new byte[21][];
    /**
     * Fixture records per kind: a count byte, then x, y and tile for each fixture, with x and y
     * relative to the house's top-left cell.
     */
    private static final byte[][] houseFixtures = new byte[21][];
    /**
     * Index in houseFixtures[kind] of the mailbox record's x byte (1, 4, 7, ...), so offset / 3 is
     * the fixture number; it stays 0 for kinds without a mailbox.
     */
    private static final byte[] mailboxOffset = new byte[21];
    private static final byte[] doorOffset = new byte[21];

    /**
     * Nine road layouts of 24x24 cells (576 bytes each), one array for tiles and one for flags;
     * each mapData byte picks one layout for a 24-cell chunk. buildBlock reads the active pair.
     */
    private static byte[][] activeRoadTiles;
    private static byte[][] activeRoadFlags;
    private static byte[][] roadTiles;
    private static byte[][] roadFlags;

    private Main midlet;
    /**
     * Current screen: 0 play, 1 hint, 2 crash, 10 slide text, 11 shutter, 20-22 results, 30 mode,
     * 31 district, 32 route, 33-34 challenge, 35 map, 40-41 ending, 50 credits, 60-61 link image,
     * 80 menu, 81 info text, 90 paused, 91 loading and title, 92 day loading.
     */
    private int screenId;
    /**
     * Update passes since setScreen last zeroed it. Several screens wait on it; for example, the
     * crash screen keeps the world running for 40 passes.
     */
    private int screenFrames;
    /**
     * Next case of loadResources to run. Step 1 stays put while the splashes advance, and step 2
     * repeats once per sound.
     */
    private int loadStep;
    /**
     * Screen to return to once the pause screen 90 is dismissed.
     */
    private int nextScreen;
    /**
     * Milliseconds the last frame took, as measured by limitFrameRate.
     */
    private int frameMillis;
    /**
     * drawWorld draws on every second call; this counts down the skipped calls.
     */
    private int redrawCountdown;
    /**
     * While positive, run() subtracts each frame's time and skips all updating; used to hold
     * splash screens on screen.
     */
    public int holdMillis;
    private Thread gameThread;
    private boolean running;
    /**
     * messageTimer and bannerTimer: menu and info screens repaint only while either is non-zero.
     * setScreen adds 2, several menu actions set bannerTimer to 2, and paintContent counts both
     * down.
     */
    private int messageTimer;
    private int bannerTimer;
    /**
     * Set when neither loading nor writing the save worked; saveGame then never tries again.
     */
    private boolean saveDisabled = false;
    private boolean pauseRequested;
    private boolean dialogRequested;
    /**
     * Set by menu action 7 on the main menu; openMenu then shows item 7, which leads to menu 8.
     */
    private boolean cheatMenuUnlocked = false;
    /**
     * When true, playEffect refuses effects that PBAudio does not mark in playsOverMusic, and the
     * pause menu restarts district music on resume.
     */
    public boolean soundOn = false;
    private boolean returnToMenu;
    /**
     * False when the WAP-LINK property is absent, which hides main menu item 5.
     */
    private boolean wapLinkEnabled = true;
    private String wapLink;
    private Image infoImage;
    private short[] demoTable;
    private boolean modesUnlocked = false;
    /**
     * Current splash, -1 before the first. 6 is the title screen, which waits for confirmPressed,
     * and 7 ends the splash step.
     */
    private int loadingIndex = -1;
    /**
     * Cleared while a splash is being prepared, so paintContent skips splash drawing until the new
     * state is set.
     */
    private boolean loadingReady;
    private boolean confirmPressed;
    private boolean blinkOn;
    private int blinkTimer;
    private boolean loaded;
    /**
     * Next sound to load in step 2; starts at 1 because step 0 already loaded sound 0.
     */
    private int loadCounter = 1;
    /**
     * Packed tile codes, decoded as in paintTileCell. roadTileDefs serves road and house tiles,
     * and fixtureTileDefs serves fixture tiles.
     */
    private short[] roadTileDefs;
    private short[] fixtureTileDefs;
    private short[] loadedRoadTileDefs;
    private int mapWidth;
    private int mapHeight;
    /**
     * One byte per 24x24-cell chunk naming a road layout, stored row by row; mapWidth * mapHeight
     * must not exceed its 1024 bytes.
     */
    private byte[] mapData = new byte[1024];
    private int houseCount;
    private int segmentCount;
    /**
     * One record per house: index, kind, slot read from the file for subscriber houses, slot still
     * served this day or -1, left cell, top cell, and hits taken.
     */
    private int[][] houseRecords = new int[100][7];
    /**
     * For each house, the tile each fixture currently shows, or -1 for its original tile; startDay
     * sizes it from the fixture count.
     */
    private byte[][] fixtureStates = new byte[100][];
    /**
     * Route segments: direction, start x, start y, end x, end y in world units, length, and an
     * exit mask with one bit per direction. A mask of 0 marks the end of the route.
     */
    private int[][] segments = new int[32][7];
    /**
     * Number of cached 8x8-cell blocks. The first cachedBlockCount entries of tileKeys, tileCells
     * and tileCellFlags are live, with at most 16.
     */
    private int cachedBlockCount;
    /**
     * Block key blockX << 12 | blockY, both in cells and both multiples of 8.
     */
    private final int[] tileKeys = new int[16];
    private final short[][] tileCells = new short[16][64];
    private final byte[][] tileCellFlags = new byte[16][64];
    /**
     * tileScratch holds the layer buildBlock is painting; tileOccupancy marks which cells that
     * layer covers, for resolveTileCell.
     */
    private short[] tileScratch = new short[64];
    private byte[] tileOccupancy = new byte[64];
    /**
     * Per stage and subscriber slot, whether the slot was served on the best run. The next block
     * of a district keeps only subscribers whose slot is set for the stage before it.
     */
    private boolean[][] servedSlots = new boolean[15][22];
    /**
     * Best money per stage, kept by showResultScreen.
     */
    private int[] bestMoney = new int[15];
    /**
     * Lowest time left recorded per stage, 0 when none has been recorded.
     */
    private int[] bestTime = new int[15];
    /**
     * Best subscriber count per stage.
     */
    private int[] bestSales = new int[15];
    /**
     * Subscriber count shown as the target for each stage. A value of 0 means the route is still
     * locked, and screen 32 then offers no start key.
     */
    private int[] bestSalesTarget = new int[15];
    /**
     * Best money per challenge stage.
     */
    private int[] challengeBests = new int[6];
    /**
     * Game modes: 0 is district and route play, 1 is challenge stages, and 2 starts straight from
     * the mode screen with WorldView.startDemo. 3 is a day without houses, entered from menu 8 or
     * after a finished crash.
     */
    private int gameMode;
    /**
     * One flag byte per challenge: the low two bits give the district, 0x10 means pickups, 8
     * scenery and 4 hazards.
     */
    private byte[] challengeData;
    private boolean isDemoMode;
    private int districtIndex;
    private int blockIndex;
    /**
     * Stage index: district * 5 + block in gameMode 0, or challenge 0 to 5 in gameMode 1.
     */
    private int stageIndex;
    /**
     * Set to 1 at the start of each day. Each loseLife takes one and collecting item 1 adds one;
     * at 0 the crash screen ends the day. The HUD shows one less than this value.
     */
    private int spareCopies;
    /**
     * Papers in hand, 0 to 10.
     */
    private int papers;
    /**
     * Papers recently added that the refill effect is still counting down.
     */
    private int paperDelta;
    private int paperDeltaTicks;
    /**
     * Amount not yet counted into the HUD, which shows money - moneyDelta.
     */
    private int money;
    private int moneyDelta;
    /**
     * Time left, in minutes * 100 + seconds.
     */
    private int timeLeft;
    /**
     * Update passes left until the next second ticks; reset to 10 each time.
     */
    private int timerTicks;
    /**
     * Seconds part of timeLeft, counted separately so the minute borrow can be detected.
     */
    private int secondsTick;
    /**
     * timeLeft at the end of the last won day, shown on the result screen.
     */
    private int lastTime;
    private boolean timerRunning;
    /**
     * Subscriber house record for each slot, so deliverToSlot can find it.
     */
    private int[][] houseAtSlot = new int[22][];
    /**
     * Best delivery kind for each subscriber slot this day, 0 when not yet served.
     */
    private int[] slotUsed = new int[22];
    private int subscriberCount;
    private boolean deliveryStarted;
    private boolean timeUp;
    private boolean dayFinished;
    private boolean dayWon;
    private boolean restartMusic;
    /**
     * The player entity returned by WorldView after loading.
     */
    private WorldView player;
    private int[] startSegment;
    /**
     * Segment the player is on. startSegment is used again for the map marker.
     */
    private int[] currentSegment;
    private int selectedTurn;
    private int defaultTurn;
    /**
     * junctionActive is set from 2500 units before a junction. junctionNear is set from 1200, when
     * the choice locks and the arrows blink. junctionDone is set at 700, once the turn is made.
     */
    private boolean junctionActive;
    private boolean junctionNear;
    private boolean junctionDone;
    private boolean arrowBlink;
    private int arrowTicks;
    private int lastCameraX;
    private int lastCameraY;
    /**
     * Top-left corner of the view in screen pixels, also copied to TiledSprite.viewX/Y on each
     * update.
     */
    private int cameraX;
    private int cameraY;
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;
    /**
     * Player offset within the view, from computeCameraTarget. After a turn, cameraFromX/Y and
     * cameraBlend ease from the old offset over 30 passes, and cameraSnap stops the target being
     * recomputed meanwhile.
     */
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int cameraFromX;
    private int cameraFromY;
    private int cameraBlend;
    private boolean cameraSnap;
    /**
     * 0 free, 1 x held at lockAxis, 2 y held, 3 frozen after a lost life.
     */
    private int lockMode;
    private int lockAxis;
    /**
     * A pan moves the camera from panFrom by panDX/panDY over 10 passes of updateGameplay; a
     * non-zero delta means a pan is running.
     */
    private int panFromX;
    private int panFromY;
    private int panDX;
    private int panDY;
    private int panTicks;
    /**
     * Map screen scroll, limited to scrollMax by clampScroll.
     */
    private int scrollX;
    private int scrollY;
    private int scrollMaxX;
    private int scrollMaxY;
    public BitmapFont bodyFont;
    public BitmapFont titleFont;
    private String locale;
    private String[] localeCodes;
    private String[] langNames;
    private String[] menuText;
    private String[] miscText;
    private String[] copyrightText;
    private String[] headlineText;
    private String[] challengeText;
    private String[] tutorialText;
    /**
     * Layout results; paintContent reads [0] as the width and [1] as the height in pixels.
     */
    private int[] textLayout = new int[512];
    private int[] titleLayout = new int[32];
    private int headlineIndex;
    private int resultKind;
    private String popupText;
    /**
     * Copy of a popupLayouts row set for drawBackdrop, or null for screens without the paper
     * backdrop.
     */
    private byte[] popupLayout;
    private boolean hasBackOption;
    /**
     * Counts down after a day ends or a life is lost.
     */
    private int flashTimer;
    /**
     * slideY is the height in pixels of each shutter bar on screen 11; slideDir is +1 while
     * closing and -1 while opening.
     */
    private int slideY;
    private int slideDir;
    /**
     * 40 particles of four shorts each: x, y, confettiDrift position and colour index.
     */
    private short[] confettiData;
    private String infoText;
    private int infoKind;
    /**
     * Slide text positions: textX is the current x, textCenterX where the text stops, and
     * textExitX where the banner starts shrinking on the way out.
     */
    private int textX;
    private int textCenterX;
    private int textExitX;
    /**
     * Passes the centred text holds after the bounce.
     */
    private int holdTicks;
    private int bounceIndex;
    private boolean bouncing;
    private boolean leaving;
    private boolean slideDone;
    /**
     * Banner bar; barHeight eases toward barTarget by 2 pixels per pass.
     */
    private int barTop;
    private int barHeight;
    private int barTarget;
    private String hintText;
    /**
     * Update passes until each queued sound plays; 0 means nothing is queued.
     */
    private int[] soundDelays = new int[PBAudio.soundCount];
    private int soundCooldown;
    private int soundTestIndex;
    public boolean hideLives;
    private Image splashImage;
    private TiledSprite softKeyIcons;
    private TiledSprite arrowSprites;
    private Image digitImage;
    private static TiledSprite logoSprite;
    private static TiledSprite hudIcons;
    private Sprite tileSetA;
    private Sprite tileSetB;
    private Sprite[] tileSetsA = new Sprite[3];
    private Sprite[] tileSetsB = new Sprite[3];
    private Sprite[] tileSetsC = new Sprite[3];
    private TiledSprite modeIcons;
    private Image lockImage;
    private Image goalImage;
    private TiledSprite turnArrows;
    private Image mapImage;
    private Graphics mapGraphics;
    private Image groundTile;
    private Image roadTile;
    private Image junctionImage;
    private TiledSprite houseSprites;
    private TiledSprite playerSprite;
    private TiledSprite goalSprite;
    private LoopCursor playerMarker;
    private LoopCursor goalMarker;
    private LoopCursor roadScrollA;
    private LoopCursor roadScrollB;
    private int hintState;

    /**
     * Progress defaults are set first, so a missing or unreadable save still leaves each
     * district's block 0 unlocked. When loading fails the defaults are written at once; if that
     * also fails, saveDisabled stops saveGame from trying again. The game starts on the loading
     * screen 91.
     */
    public PaperboyGame(Main midlet, Display display) {
        super(midlet);
        this.midlet = midlet;
        resetProgress(false);
        if (!loadSave() && !saveGame()) {
            saveDisabled = true;
        }
        WorldView.attach(this);
        setScreen(91);
    }

    /**
     * Creates the loop thread only once. stop clears running and gameThread, after which run()
     * saves and destroys the MIDlet.
     */
    public final void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final void stop() {
        stopMusic();
        running = false;
        gameThread = null;
    }

    /**
     * Only raises a flag; the loop thread switches to the pause screen on its next pass, so screen
     * state changes stay on one thread.
     */
    public final void pause() {
        pauseRequested = true;
    }

    /**
     * Restarts frame timing so the paused interval is not counted as one long frame.
     */
    public final void resume() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Each pass handles platform events, frame pacing, pause and resume requests, the splash hold,
     * timers, queued sounds and input, then runs the current screen's update. Any exception leaves
     * the loop, after which progress is saved and the MIDlet ends.
     */
    public final void run() {
        running = true;
        try {
            while (running) {
                drawFrame();
                limitFrameRate();
                // Only a loaded game on a screen below 90 is paused; the loading and title screens
                // are not interrupted.
                if (pauseRequested) {
                    pauseRequested = false;
                    stopMusic();
                    if (loaded && screenId < 90) {
                        nextScreen = screenId;
                        clearKeys();
                        setScreen(90);
                    }
                }
                // Set by key 1 on the pause screen. Restores the remembered screen and, for menus
                // and info text, the base-class input mode they need.
                if (dialogRequested) {
                    dialogRequested = false;
                    if (nextScreen == 80) {
                        mode = 1;
                    } else if (nextScreen == 81) {
                        mode = 2;
                    }
                    if (resumeSound >= 0) {
                        startPlayback();
                    }
                    setScreen(nextScreen);
                }
                screenFrames++;
                // While holding, nothing else runs this pass, including input; a 1500 ms splash at
                // 80 ms frames lasts about 19 passes.
                if (holdMillis > 0) {
                    holdMillis -= frameMillis;
                    continue;
                }
                if (holdMillis < 0) {
                    holdMillis = 0;
                }
                update(frameMillis);
                if (soundCooldown > 0) {
                    soundCooldown--;
                }
                // Play sounds whose delay has run out.
                int sound = PBAudio.soundCount;
                // Counts each queued sound down once per pass and plays it when it reaches zero.
                while (--sound >= 0) {
                    if (soundDelays[sound] > 0 && --soundDelays[sound] <= 0) {
                        playSound(sound, sound <= 1 ? 0 : 1);
                    }
                }
                handleInput();
                switch (screenId) {
                    case 0:
                        updateGameplay();
                        continue;
                    // The world keeps running for 40 passes, about 3 seconds, after a crash or
                    // lost life before the outcome is shown.
                    case 2:
                        if (screenFrames < 40) {
                            updateGameplay();
                            continue;
                        }
                        switch (gameMode) {
                            case 1:
                                deliveryStarted = false;
                                playSound(-1, 1);
                                showSlideText(29);
                                continue;
                            case 3:
                                showDayResult();
                                continue;
                            default:
                                // With no lives left, slide text 30 ends the day; otherwise the
                                // shutter closes and the player respawns.
                                if (spareCopies <= 0) {
                                    deliveryStarted = false;
                                    playSound(-1, 1);
                                    showSlideText(30);
                                    continue;
                                }
                                slideY = 0;
                                slideDir = 1;
                                setScreen(11);
                                continue;
                        }
                    case 10:
                        {
                            // Slide the text in, bounce, hold, bounce back and slide it out.
                            if (!slideDone) {
                                if (!leaving) {
                                    if (bouncing) {
                                        if (bounceIndex < bounceSteps.length) {
                                            textX += bounceSteps[bounceIndex++];
                                        } else {
                                            holdTicks--;
                                        }
                                    }
                                    if (!bouncing) {
                                        // The text slides right 8 pixels per pass from its
                                        // off-screen start. On reaching the centre it snaps there
                                        // and bounces, except the intro text of gameMode 3, which
                                        // goes straight to leaving.
                                        textX += 8;
                                        if (textX >= textCenterX) {
                                            if (infoKind == -1 && gameMode == 3) {
                                                holdTicks = 0;
                                            } else {
                                                textX = textCenterX;
                                                bouncing = true;
                                            }
                                        }
                                    }
                                    // holdTicks starts at 8 and only drops once the bounce steps
                                    // are used up, so the text rests about 8 passes before
                                    // leaving.
                                    if (holdTicks <= 0) {
                                        bounceIndex = 0;
                                        leaving = true;
                                    }
                                } else {
                                    // Leaving runs the bounce in reverse, then slides right. Past
                                    // textExitX the banner starts to shrink, and the slide is done
                                    // once x reaches 130, the screen width.
                                    if (bouncing) {
                                        if (bounceIndex < bounceSteps.length) {
                                            textX -= bounceSteps[bounceIndex++];
                                        } else {
                                            bouncing = false;
                                        }
                                    }
                                    if (!bouncing) {
                                        textX += 8;
                                        if (textX >= textExitX) {
                                            barTarget = 0;
                                        }
                                        slideDone = textX >= 130;
                                    }
                                }
                            }
                            // barHeight moves 2 pixels per pass toward barTarget without
                            // overshooting; from 0 to 15 takes 8 passes, the last one clamped from
                            // 16.
                            if (barHeight < barTarget) {
                                barHeight += 2;
                                if (barHeight > barTarget) {
                                    barHeight = barTarget;
                                }
                            }
                            if (barHeight > barTarget) {
                                barHeight -= 2;
                                if (barHeight < barTarget) {
                                    barHeight = barTarget;
                                }
                            }
                            boolean barDone = barHeight == barTarget;
                            // Runs only once both the text and the bar are finished. -1 (day
                            // intro) starts play, 28 follows a won day, 29 and 31 follow a failure
                            // or time up, and 30 follows running out of lives.
                            if (slideDone && barDone) {
                                switch (infoKind) {
                                    case -1:
                                        setScreen(0);
                                        continue;
                                    case 28:
                                        switch (gameMode) {
                                            case 1:
                                                setScreen(20);
                                                continue;
                                            case 3:
                                                continue;
                                            default:
                                                showResultScreen();
                                                continue;
                                        }
                                    case 29:
                                    case 31:
                                        switch (gameMode) {
                                            case 1:
                                                // In a challenge, with time left and a spare copy
                                                // remaining, the result screen 20 comes straight
                                                // away; otherwise the challenge list follows.
                                                if (spareCopies != 0 && !timeUp) {
                                                    setScreen(20);
                                                    continue;
                                                }
                                                setScreen(33);
                                                continue;
                                            case 3:
                                                showDayResult();
                                                continue;
                                            default:
                                                playSound(1, 1);
                                                setScreen(21);
                                                continue;
                                        }
                                    case 30:
                                        playSound(1, 1);
                                        setScreen(22);
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            continue;
                        }
                    case 11:
                        // Each shutter bar covers half of the 78-pixel view at 39, so closing from
                        // 0 in 8-pixel steps passes 39 after five passes. Then a finished day
                        // moves on into a gameMode 3 day; otherwise the player respawns behind the
                        // closed shutter and it reopens.
                        if (slideY > 39) {
                            if (dayFinished) {
                                gameMode = 3;
                                startDay();
                                continue;
                            }
                            slideDir = -1;
                            slideY = 39;
                            restartMusic = true;
                            respawnPlayer();
                            continue;
                        }
                        // Once fully open again, gameMode 3 gets its intro slide text and other
                        // modes get a full stack of papers and resume play.
                        if (slideY < 0) {
                            if (gameMode == 3) {
                                showSlideText(-1);
                                if (soundOn) {
                                    playSound(-1, 0);
                                }
                                continue;
                            }
                            addPapers(10);
                            setScreen(0);
                            continue;
                        }
                        slideY += 8 * slideDir;
                        continue;
                    case 35:
                        // The map screen only animates its markers here; scrolling happens in
                        // handleInput.
                        playerMarker.advance();
                        goalMarker.advance();
                        roadScrollA.advance();
                        roadScrollB.advance();
                        continue;
                    case 50:
                        updateConfetti();
                        continue;
                    case 91:
                        updateTitleScreen();
                        continue;
                    case 92:
                        // startDay runs one pass after screen 92 is entered, not in the pass that
                        // entered it.
                        if (screenFrames > 0) {
                            startDay();
                        }
                        continue;
                    default:
                        continue;
                }
            }
        } catch (Exception ignored) {
        }
        saveGame();
        midlet.notifyDestroyed();
    }

    /**
     * Steps the player back 4000 units along the route, never before its start, clears actors and
     * starts an animated pan to the new camera position.
     */
    private void respawnPlayer() {
        int distance = player.getDistance() - 4000;
        if (distance < 0) {
            distance = 0;
        }
        player.setDistance(distance);
        WorldView.setDirection(WorldView.direction);
        WorldView.updateAll(true);
        WorldView.resetActors();
        beginPan(true);
        TiledSprite.viewX = cameraX;
        TiledSprite.viewY = cameraY;
        WorldView.updateView(true, false);
    }

    /**
     * Aims for 80 ms per frame. It sleeps only when more than 10 ms remain and wakes 10 ms early:
     * a 30 ms frame leaves 50, sleeps 40 and then measures about 70 ms. The first frame is taken
     * as 80 ms.
     */
    private void limitFrameRate() {
        long now = System.currentTimeMillis();
        if (lastFrameTime == 0L) {
            frameMillis = 80;
        } else {
            frameMillis = (int) (now - lastFrameTime);
        }
        int wait;
        if ((wait = 80 - frameMillis) > 10) {
            try {
                Thread.sleep(wait - 10);
            } catch (Exception ignored) {
            }
            now = System.currentTimeMillis();
            if (lastFrameTime > 0L) {
                frameMillis = (int) (now - lastFrameTime);
            }
        }
        lastFrameTime = now;
    }

    /**
     * On the title (splash 6), before a key is pressed, only the prompt blinks: 12 passes on, 3
     * off. Otherwise one load step runs per pass. Once everything is loaded, the WAP-LINK property
     * is read: if absent the link item is disabled, and any value other than "no" gets the HTTP
     * scheme prepended. Then the main menu opens.
     */
    private void updateTitleScreen() {
        if (loadingIndex == 6 && !confirmPressed) {
            if (--blinkTimer < 0) {
                blinkOn = !blinkOn;
                blinkTimer = blinkOn ? 12 : 3;
            }
            return;
        }
        loadResources();
        if (loaded) {
            wapLink = midlet.getAppProperty("WAP-LINK");
            wapLinkEnabled = wapLink != null;
            if (wapLink != null && !wapLink.toLowerCase().equals("no")) {
                wapLink = "http://" + wapLink;
            }
            openMenu(0);
            return;
        }
        if (loadStep == 1 && loadingIndex == 6) {
            playSound(-1, 1);
        }
    }

    /**
     * Moves the world and block cache along with a running pan without any gameplay logic.
     */
    private void refreshPanView() {
        WorldView.updateAll(true);
        WorldView.updateView(true, false);
        TiledSprite.viewX = cameraX;
        TiledSprite.viewY = cameraY;
        updateBlockCache(false, false);
    }

    private void updateGameplay() {
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        // A running pan moves the camera linearly by one tenth of the delta per pass, so a
        // 60-pixel pan moves 6 per pass, and it refreshes the world without any gameplay. When the
        // pan ends, music is restarted if a respawn asked for it.
        if (panDX != 0 || panDY != 0) {
            TiledSprite.viewX = cameraX = panFromX + panDX * panTicks / 10;
            TiledSprite.viewY = cameraY = panFromY + panDY * panTicks / 10;
            panTicks++;
            if (panTicks <= 10) {
                refreshPanView();
                return;
            }
            panDY = 0;
            panDX = 0;
            if (restartMusic) {
                if (soundOn) {
                    playEffect(PBAudio.districtMusic[districtIndex], soundCooldown + 1);
                }
                restartMusic = false;
            }
        }
        // timerTicks is reset to 10, so a second passes every 10 update passes. Falling below zero
        // ends the day as time up.
        if (timerRunning && --timerTicks <= 0) {
            timeLeft--;
            if (timeLeft < 0) {
                timeLeft = 0;
                timeUp = true;
                if (gameMode != 3) {
                    resultKind = 1;
                    playSound(-1, 1);
                } else {
                    stopMusic();
                }
                showSlideText(31);
            } else if (--secondsTick < 0) {
                // The time is shown as minutes * 100 + seconds.
                timeLeft -= 40;
                secondsTick = 59;
            }
            timerTicks = 10;
        }
        // Count the displayed money towards the real amount in decimal steps.
        countMoney: {
            // Scans thresholds from the largest. For a positive gap, the first threshold reached
            // picks the step; for a negative gap, the loop stops at the first threshold the gap's
            // size is below and adds the next larger step. A pending 250 loses 50 (to 200); a
            // pending -150 gains 50 (to -100).
            if (moneyDelta != 0) {
                int step = moneyThresholds.length;
                do {
                    if (--step < 0) {
                        break countMoney;
                    }
                    if (moneyDelta >= moneyThresholds[step]) {
                        moneyDelta -= moneySteps[step];
                        break countMoney;
                    }
                } while (-moneyDelta < moneyThresholds[step]);
                moneyDelta += moneySteps[step];
            }
        }
        // paperDelta drops by one per pass after an initial three-pass wait, because
        // paperDeltaTicks is put back to 2 each time.
        if (paperDelta > 0 && ++paperDeltaTicks >= 3) {
            paperDeltaTicks--;
            paperDelta--;
        }
        // A tutorial hint queued by showTutorialText stops play on screen 1 until its soft key is
        // pressed; it is laid out in the title font, 120 pixels wide.
        if (hintState >= 0) {
            font = titleFont;
            layoutText(hintText, 120, textLayout);
            font = bodyFont;
            setScreen(1);
            return;
        }
        // Units left on the current segment: its stored length minus the distance the player has
        // covered along it.
        int remaining = currentSegment[5] - WorldView.distanceAlong(currentSegment, player.posX, player.posY);
        boolean wasAtJunction = this.junctionActive;
        if (this.junctionActive) {
            // Within 1200 units the choice locks and the arrows start blinking; a turn away from
            // the current heading also sets WorldView.fadeTicks.
            if (!junctionNear) {
                if (remaining < 1200) {
                    junctionNear = true;
                    arrowBlink = false;
                    arrowTicks = 2;
                    if (WorldView.direction != selectedTurn) {
                        WorldView.fadeTicks = 60;
                    }
                }
            } else if (!junctionDone) {
                if (--arrowTicks <= 0) {
                    arrowBlink = !arrowBlink;
                    arrowTicks = arrowBlink ? 3 : 2;
                }
                // Within 700 units the turn is taken. If the heading changes, the camera eases
                // from the old offset to the new direction's target over 30 passes, with
                // cameraSnap holding that target.
                if (remaining <= 700) {
                    WorldView.turnTo(selectedTurn);
                    if (WorldView.direction != selectedTurn) {
                        cameraFromX = cameraOffsetX;
                        cameraFromY = cameraOffsetY;
                        computeCameraTarget(WorldView.nextDirection, 32);
                        cameraBlend = 30;
                        cameraSnap = true;
                    }
                    junctionDone = true;
                }
            }
        }
        WorldView.updateAll(false);
        if (cameraBlend > 0) {
            cameraBlend--;
        }
        updateCamera(true);
        // The countdown only starts once the camera lock from the start pan is released, that is,
        // once the player has moved far enough.
        if (!dayFinished && lockMode == 0) {
            timerRunning = true;
        }
        TiledSprite.viewX = cameraX;
        TiledSprite.viewY = cameraY;
        WorldView.updateView(false, redrawCountdown > 0);
        updateBlockCache(false, false);
        if (flashTimer > 0) {
            flashTimer--;
        }
        // Route checks are skipped in the pass that was already handling a junction.
        if (!dayFinished && !wasAtJunction) {
            if (currentSegment[6] == 0) {
                // End of the route.
                if (remaining < 120) {
                    // A win needs enough subscribers in gameMode 0 (district 0 block 0 needs 7),
                    // any money in gameMode 1, and nothing in other modes.
                    switch (gameMode) {
                        case 0:
                            {
                                int required = requiredDeliveries[districtIndex] - blockIndex;
                                dayWon = subscriberCount >= required;
                                break;
                            }
                        case 1:
                            dayWon = money > 0;
                            break;
                        default:
                            dayWon = true;
                            break;
                    }
                    WorldView.setFinished(dayWon);
                    if (dayWon) {
                        setHint(0);
                        playEffect(5, 0);
                    } else {
                        setHint(1);
                    }
                    if (gameMode == 3) {
                        addMoney(500);
                    } else {
                        flashTimer = 6;
                    }
                    timerRunning = false;
                    dayFinished = true;
                    screenFrames = 0;
                }
            } else if (remaining < 2500) {
                int exits = currentSegment[6];
                int[] order = turnOrder[WorldView.direction];
                for (int i = 0; i < order.length; i++) {
                    if ((1 << order[i] & exits) > 0) {
                        defaultTurn = order[i];
                        break;
                    }
                }
                selectedTurn = defaultTurn;
                this.junctionActive = true;
                junctionDone = false;
                junctionNear = false;
                WorldView.startJunction();
            }
        }
        // Sixty passes, about 5 seconds, after the end of the route, the result or failure is
        // shown.
        if (dayFinished && screenFrames >= 60) {
            if (dayWon) {
                showDayResult();
                return;
            }
            showFailure();
        }
    }

    /**
     * Records a won day and picks resultKind, the headline on the result screen. A gameMode 3 day
     * started from menu 8 returns straight to the main menu instead.
     */
    private void showDayResult() {
        deliveryStarted = false;
        if (returnToMenu) {
            returnToMenu = false;
            openMenu(0);
            return;
        }
        if (gameMode == 0) {
            resultKind = 3;
            // A new best subscriber count saves which slots were served and sets the next block's
            // target, which unlocks it. The target is the count, raised by one when the count
            // exactly met the previous target and that target is below the district's starting
            // count: target 15 and count 15 in district 0 give 16. The blockIndex guard stops
            // block 4 writing into the next district's first stage.
            if (subscriberCount > bestSales[stageIndex]) {
                int required = requiredDeliveries[districtIndex] - blockIndex;
                int previousBest = bestSales[stageIndex];
                bestSales[stageIndex] = subscriberCount;
                int slot = 22;
                while (--slot >= 0) {
                    servedSlots[stageIndex][slot] = slotUsed[slot] != 0;
                }
                if (blockIndex < 4) {
                    int subscribers = subscriberCount;
                    if (subscriberCount == bestSalesTarget[stageIndex]
                            && bestSalesTarget[stageIndex] < initialSubscribers[districtIndex]) {
                        subscribers++;
                    }
                    bestSalesTarget[stageIndex + 1] = subscribers;
                }
                // resultKind 7 means a first clear with more blocks to come, 4 a first clear of
                // the last block, and 6 an improvement on an earlier clear.
                if (previousBest < required) {
                    if (blockIndex < 4) {
                        resultKind = 7;
                    } else {
                        resultKind = 4;
                    }
                } else {
                    resultKind = 6;
                }
            }
            // Keeps the lowest time left seen, treating 0 as unset.
            if (timeLeft < bestTime[stageIndex] || bestTime[stageIndex] == 0) {
                bestTime[stageIndex] = timeLeft;
            }
            lastTime = timeLeft;
        } else if (gameMode == 1) {
            // resultKind 9 means the first money in this challenge, 10 a new best, 8 money without
            // a record, and 11 no money.
            int previousBest = challengeBests[stageIndex];
            if (money > previousBest) {
                if (previousBest == 0) {
                    resultKind = 9;
                } else {
                    resultKind = 10;
                }
                challengeBests[stageIndex] = money;
            } else if (money > 0) {
                resultKind = 8;
            } else {
                resultKind = 11;
            }
        } else if (gameMode == 3) {
            // gameMode 3 goes straight to the result screen, which also resets gameMode to 0.
            showResultScreen();
            if (dayFinished) {
                playSound(0, 1);
            }
            return;
        }
        playSound(4, 1);
        showSlideText(28);
    }

    /**
     * Leaves gameMode at 0, so after any result the next day plays in gameMode 0. A money record
     * turns a plain result 3 into 5.
     */
    private void showResultScreen() {
        gameMode = 0;
        if (money > bestMoney[stageIndex]) {
            bestMoney[stageIndex] = money;
            if (resultKind == 3) {
                resultKind = 5;
            }
        }
        setScreen(20);
    }

    /**
     * Sets resultKind 2 in gameMode 0 and 11 otherwise, then shows slide text 29.
     */
    private void showFailure() {
        deliveryStarted = false;
        if (gameMode == 0) {
            resultKind = 2;
        } else {
            resultKind = 11;
        }
        playSound(-1, 1);
        showSlideText(29);
    }

    /**
     * Credits: fresh confetti and the credits text laid out 130 pixels wide, on screen 50.
     */
    private void showCredits() {
        initConfetti();
        layoutText(miscText[37], 130, textLayout);
        playSound(2, 1);
        setScreen(50);
    }

    /**
     * The only way a screen is entered. It clears the headline and popup text, sets both from the
     * screen id along with a backdrop layout and soft keys, lays out the text, and zeroes
     * screenFrames. softKeys holds the left and right codes; keyIndex moves the always-present key
     * right when an optional key takes the left. Screen 30 therefore gets {0, 2} when the mode can
     * be played and {2, -1} when it cannot.
     */
    private void setScreen(int screen) {
        this.screenId = screen;
        int[] softKeys = { -1, -1 };
        int keyIndex = 0;
        int layout = -1;
        headlineIndex = -1;
        popupText = null;
        messageTimer += 2;
        switch (this.screenId) {
            case 0:
                softKeys[0] = 3;
                break;
            case 1:
                softKeys[0] = 1;
                break;
            case 20:
                headlineIndex = 36;
                layout = 0;
                popupText = headlineText[resultKind];
                softKeys[0] = 1;
                break;
            case 21:
                headlineIndex = 37;
                layout = 1;
                popupText = headlineText[resultKind];
                softKeys[0] = 1;
                break;
            case 22:
                headlineIndex = 38;
                layout = 1;
                popupText = headlineText[resultKind];
                softKeys[0] = 1;
                break;
            case 30:
                headlineIndex = 45;
                layout = 0;
                popupText = miscText[modeDescriptions[gameMode]];
                if (gameMode == 2 || modesUnlocked) {
                    keyIndex++;
                    softKeys[0] = 0;
                }
                softKeys[keyIndex] = 2;
                break;
            case 31:
                playSound(-1, 0);
                headlineIndex = 34;
                layout = 2;
                softKeys[0] = 0;
                softKeys[1] = 2;
                break;
            case 32:
                playSound(-1, 0);
                headlineIndex = 35;
                layout = 0;
                if (bestSalesTarget[stageIndex] != 0) {
                    keyIndex++;
                    softKeys[0] = 0;
                }
                softKeys[keyIndex] = 2;
                break;
            case 33:
                playSound(-1, 0);
                headlineIndex = 46;
                layout = 0;
                popupText = challengeText[stageIndex << 1];
                softKeys[0] = 0;
                softKeys[1] = 2;
                break;
            case 34:
                headlineIndex = 48;
                layout = 0;
                popupText = challengeText[(stageIndex << 1) + 1];
                softKeys[0] = 1;
                break;
            case 35:
                softKeys[0] = 1;
                break;
            case 40:
                popupText = headlineText[endHeadlines[districtIndex]];
                headlineIndex = 43;
                layout = 1;
                softKeys[0] = 1;
                break;
            case 41:
                popupText = headlineText[15];
                headlineIndex = 44;
                layout = 1;
                softKeys[0] = 1;
                break;
            case 50:
                softKeys[0] = 1;
                break;
            // Screen 61 has a confirm key on the left and falls through to add the back key on the
            // right; screen 60 only has the back key.
            case 61:
                keyIndex++;
                softKeys[0] = 1;
            case 60:
                softKeys[keyIndex] = 2;
                break;
            case 80:
                layout = 0;
                // Menu 9, the language list, gets no headline.
                if (menuId != 9) {
                    headlineIndex = menuTitleIds[menuId];
                    int subtitle;
                    if ((subtitle = menuSubtitleIds[menuId]) >= 0) {
                        popupText = menuText[subtitle];
                        layout = 0;
                    } else if (menuId == 0) {
                        layout = 0;
                    }
                }
                softKeys[0] = 0;
                if (hasBackOption) {
                    softKeys[1] = 2;
                }
                break;
            case 81:
                headlineIndex = infoTitleIds[textId];
                layout = 0;
                softKeys[0] = 2;
                break;
            case 92:
                layout = 0;
                if (gameMode == 1) {
                    popupText = challengeText[stageIndex << 1];
                }
                break;
            default:
                break;
        }
        // Copies the row styles because the headline check below may change rows 1 and 2 of this
        // screen's copy. Every case that sets a headline also sets a layout, so popupLayout is
        // never null at that point.
        if (layout < 0) {
            popupLayout = null;
        } else {
            int length = popupLayouts[layout].length;
            popupLayout = new byte[length];
            int i = length;
            while (--i >= 0) {
                popupLayout[i] = popupLayouts[layout][i];
            }
        }
        if (popupText != null) {
            font = titleFont;
            if (popupText.equals("Abonnenten w\u00fctend \u00fcber verpasste Lieferungen! Zeitungsjunge gefeuert!")
                    || popupText.equals("GAbonnenten w\u00fctend \u00fcber verpasste Lieferungen! Zeitungsjunge gefeuert!")) {
                popupText = "Subscriber Emp\u00f6rung \u00fcber fehlende Lieferungen! Paperboy gefeuert!";
            }
            layoutText(popupText, 120, textLayout);
            font = bodyFont;
        }
        // A headline taller than one line turns rows 1 and 2 into a plain row and the header rule,
        // moving the rule down one row.
        if (headlineIndex >= 0) {
            layoutText(menuText[headlineIndex], 120, titleLayout);
            if (titleLayout[1] > font.lineHeight) {
                popupLayout[1] = 1;
                popupLayout[2] = 2;
            }
        }
        setSoftKeys(softKeys);
        onScreenChanged();
        screenFrames = 0;
    }

    /**
     * Leaves the base input mode on only for the menu (80) and info text (81) screens, so a menu's
     * mode does not outlive it.
     */
    private void onScreenChanged() {
        if (screenId != 80 && screenId != 81) {
            clearMode();
        }
    }

    /**
     * Runs one step per call, once per frame, and advances loadStep at the end. An exception skips
     * the advance, so the same step is retried next frame. Steps 12 and 13 do nothing and only
     * pace the loading bar. Step 1 returns early because the splash sequence advances itself, and
     * step 2 steps loadStep back while sounds remain.
     */
    private void loadResources() {
        try {
            switch (loadStep) {
                case 0:
                    {
                        // Both fonts start as the same font. The locale and language lists are
                        // read with the superclass method, so no locale prefix is applied. Only
                        // sound 0 is loaded here; the rest come in step 2.
                        font = bodyFont = new BitmapFont("/font-pb_7x10s.cf");
                        titleFont = bodyFont;
                        localeCodes = super.readStringArray("/locales.bin");
                        langNames = super.readStringArray("/langs.bin");
                        openResource("/s.bin");
                        loadSounds(PBAudio.sounds, 0, 1);
                        closeResource();
                        openResource("/preload.bin");
                        Image image = readImage();
                        logoSprite = new TiledSprite(image, 0, 0, 0);
                        logoSprite.animation = new FrameTable();
                        logoSprite.animation.setFrames(logoFrames);
                        hudIcons = readSprite(9, 7, 3);
                        digitImage = readImage();
                        softKeyIcons = readSprite(10, 10, 2);
                        arrowSprites = readSprite(9, 10, 0);
                        closeResource();
                        // The locale comes from the save, then from the locale property, then from
                        // the first listed locale. With several languages and none chosen, the
                        // language menu opens before the splashes.
                        if (locale == null) {
                            locale = midlet.getAppProperty("locale");
                        }
                        if (locale == null && langNames != null) {
                            locale = localeCodes[0];
                            if (langNames.length > 1) {
                                openMenu(9);
                            }
                        }
                        break;
                    }
                case 1:
                    if (loadingIndex < 0) {
                        loadTexts();
                    }
                    loadingReady = false;
                    loadingIndex++;
                    splashImage = null;
                    collectGarbage();
                    if (loadingIndex >= 7) {
                        loadStep++;
                    } else {
                        if (splashTextIds[loadingIndex] >= 0) {
                            layoutText(copyrightText[splashTextIds[loadingIndex]], 122, textLayout);
                        } else {
                            splashImage = Image.createImage(splashImages[loadingIndex]);
                        }
                        holdMillis = splashDurations[loadingIndex];
                    }
                    loadingReady = true;
                    return;
                case 2:
                    // Keeps /s.bin open across calls: it is reopened only when no stream is open,
                    // and the entry step 0 already read is skipped.
                    if (loadCounter < PBAudio.soundCount) {
                        if (input == null) {
                            openResource("/s.bin");
                            skipEntries(1);
                        }
                        loadSounds(PBAudio.sounds, loadCounter, 1);
                        if (++loadCounter < PBAudio.soundCount) {
                            loadStep--;
                            break;
                        }
                        closeResource();
                    }
                    break;
                case 3:
                    {
                        // The stream stays open for step 4, which goes on reading from the same
                        // file.
                        openResource("/actor-data.bin");
                        for (int i = 0; i < 5; i++) {
                            WorldView.actorFrames[i] = new FrameTable();
                            WorldView.actorFrames[i].loadAll(input);
                        }
                        WorldView.actorFrame = new FrameTable();
                        WorldView.actorFrame.load(input);
                        break;
                    }
                case 4:
                    // Reads 69 records, each made of an ignored int, a list count and byte lists
                    // with their own size bytes. The first list's first two bytes give an id and a
                    // kind; kind 8 goes into WorldView.sprites and anything else into
                    // WorldView.tiles.
                    for (int i = 0; i < 69; i++) {
                        input.readInt();
                        int listCount;
                        byte[][] lists = new byte[listCount = input.read()][];
                        for (int j = 0; j < listCount; j++) {
                            byte[] list = new byte[input.read()];
                            readFully(list);
                            lists[j] = list;
                        }
                        byte id = lists[0][0];
                        if (lists[0][1] == 8) {
                            WorldView.sprites[id] = lists;
                        } else {
                            WorldView.tiles[id] = lists;
                        }
                    }
                    closeResource();
                    break;
                case 5:
                    WorldView.loadScene(-1);
                    break;
                case 6:
                    loadTiles(-1);
                    break;
                case 7:
                    loadRoads();
                    break;
                case 8:
                    {
                        openResource("/houses.bin");
                        // For all 21 kinds, reads tile bytes, fixture bytes and flag bytes, each
                        // after an int length. While the fixtures are read, the mailbox and door
                        // record offsets are noted; if a kind has several, the last one wins.
                        for (int kind = 0; kind < 21; kind++) {
                            int size = input.readInt();
                            houseTiles[kind] = new byte[size];
                            readFully(houseTiles[kind]);
                            byte[] fixtures = new byte[input.readInt()];
                            readFully(fixtures);
                            for (int j = 1; j < fixtures.length; j += 3) {
                                byte tile = fixtures[j + 2];
                                boolean mailbox = false;
                                int m = mailboxFixtures.length;
                                while (--m >= 0) {
                                    if (tile == mailboxFixtures[m]) {
                                        mailbox = true;
                                    }
                                }
                                if (mailbox) {
                                    mailboxOffset[kind] = (byte) j;
                                } else {
                                    boolean door = false;
                                    int n = doorFixtures.length;
                                    while (--n >= 0) {
                                        if (tile == doorFixtures[n]) {
                                            door = true;
                                        }
                                    }
                                    if (door) {
                                        doorOffset[kind] = (byte) j;
                                    }
                                }
                            }
                            houseFixtures[kind] = fixtures;
                            int flagSize = input.readInt();
                            houseFlags[kind] = new byte[flagSize];
                            readFully(houseFlags[kind]);
                        }
                        closeResource();
                        // Six zero flag bytes remain unless challenges are enabled, which would
                        // map every challenge to district 0 with no optional entries.
                        challengeData = new byte[6];
                        if (modeEnabled[1]) {
                            openResource("/gt-challenge.bin");
                            challengeData = readByteArray();
                            closeResource();
                        }
                        break;
                    }
                case 9:
                    {
                        openResource("/res.bin");
                        WorldView.flightHeights = readByteArray();
                        WorldView.hopHeights = readByteArray();
                        demoTable = readShortArray();
                        goalImage = readImage();
                        turnArrows = readSprite(19, 15, 2);
                        closeResource();
                        break;
                    }
                case 10:
                    {
                        openResource("/ui.bin");
                        modeIcons = readSprite(24, 24, 2);
                        lockImage = readImage();
                        break;
                    }
                case 11:
                    closeResource();
                    break;
                case 14:
                    confettiData = new short[160];
                    loaded = true;
                    break;
                default:
                    break;
            }
            loadStep++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        collectGarbage();
    }

    private TiledSprite readSprite(int cellWidth, int cellHeight, int frames) throws IOException {
        Image image = readImage();
        return new TiledSprite(image, cellWidth, cellHeight, frames);
    }

    /**
     * Drops all text arrays before reading, so the old language's strings can be collected. An
     * IOException leaves the arrays from the failing one onward null.
     */
    private void loadTexts() {
        tutorialText = null;
        challengeText = null;
        headlineText = null;
        copyrightText = null;
        miscText = null;
        menuText = null;
        collectGarbage();
        try {
            menuText = readStringArray("/menu.bin");
            miscText = readStringArray("/misc.bin");
            headlineText = readStringArray("/headlines.bin");
            copyrightText = readStringArray("/copyright.bin");
            challengeText = readStringArray("/challenge.bin");
            tutorialText = readStringArray("/tutorial.bin");
        } catch (IOException ignored) {
        }
        if (appVersion == null) {
            appVersion = midlet.getAppProperty("MIDlet-Version");
        }
        miscText[1] = replaceString(miscText[1], "%version%", appVersion);
    }

    /**
     * Texts are stored per locale: with locale "en", "/menu.bin" becomes "/en_menu.bin". Without a
     * locale the plain path is used.
     */
    public final String[] readStringArray(String path) throws IOException {
        if (locale != null) {
            path = "/" + locale + "_" + path.substring(1);
        }
        return super.readStringArray(path);
    }

    /**
     * Each of the 9 layouts is stored as tiles, then flags, each preceded by an int that is read
     * and dropped.
     */
    private void loadRoads() throws IOException {
        roadTiles = new byte[9][576];
        roadFlags = new byte[9][576];
        openResource("/roads.bin");
        for (int i = 0; i < 9; i++) {
            input.readInt();
            readFully(roadTiles[i]);
            input.readInt();
            readFully(roadFlags[i]);
        }
        closeResource();
    }

    /**
     * Index -1 loads every district's tiles. With an index it returns early when that district is
     * already present, and for gameMode 3 it only skips the tile entries. Otherwise every set is
     * dropped and collected before /tiles.bin is read again.
     */
    private void loadTiles(int index) throws IOException {
        boolean full = !(gameMode == 3 && index >= 0);
        boolean allLoaded = false;
        if (index >= 0) {
            allLoaded = true;
            if (full && tileSetsA[index] == null) {
                allLoaded = false;
            }
            if (tileSetsB[index] == null) {
                allLoaded = false;
            }
        }
        if (allLoaded) {
            return;
        }
        tileSetA = null;
        tileSetB = null;
        loadedRoadTileDefs = null;
        fixtureTileDefs = null;
        for (int i = 0; i < 3; i++) {
            tileSetsA[i] = null;
            tileSetsC[i] = null;
            tileSetsB[i] = null;
        }
        collectGarbage();
        openResource("/tiles.bin");
        if (full) {
            loadedRoadTileDefs = readShortArray();
            fixtureTileDefs = readShortArray();
            fillTileSets(tileSetsA, index);
            fillTileSets(tileSetsC, index);
        } else {
            skipEntries(8);
        }
        closeResource();
    }

    /**
     * Reads one Sprite and gives that same object to every district not marked as skipped; a
     * skipped district gets an empty Sprite instead. With index >= 0, only that district's slot is
     * assigned.
     */
    private void fillTileSets(Sprite[] sets, int index) throws IOException {
        Sprite previous = Sprite.load(this);
        for (int i = 0; i < 3; i++) {
            boolean skipped;
            if (skipped = tileSetSkipped[i]) {
                readByteArray();
            }
            if (index < 0 || i == index) {
                if (!skipped && previous != null) {
                    sets[i] = previous;
                } else {
                    sets[i] = new Sprite(null);
                }
                if (!skipped) {
                    previous = sets[i];
                }
            }
        }
    }

    /**
     * Takes one paper if any remain and also shrinks the pending refill count; returns false when
     * there are none.
     */
    public final boolean usePaper() {
        boolean used;
        if (used = papers > 0) {
            papers--;
            if (paperDelta > 0) {
                paperDelta--;
            }
        }
        return used;
    }

    /**
     * Works in two phases: called from a menu, it only switches to screen 92 and returns, and
     * run() calls it again from there. gameMode 3 loads at once. Challenge days take their
     * district from the low two bits of the challenge's flag byte.
     */
    private void startDay() {
        if (screenId != 92) {
            if (gameMode != 3) {
                setScreen(92);
                return;
            }
        }
        if (gameMode == 1) {
            districtIndex = challengeData[stageIndex] & 3;
        }
        tileSetA = tileSetsA[districtIndex];
        tileSetB = tileSetsC[districtIndex];
        roadTileDefs = loadedRoadTileDefs;
        activeRoadTiles = roadTiles;
        activeRoadFlags = roadFlags;
        // Forgets every house's fixture states from the previous day.
        int block = 100;
        while (--block >= 0) {
            fixtureStates[block] = null;
        }
        try {
            // /burbs.bin holds five entries per district: the map, the houses, then the free-ride
            // segments, scenery and hazards. worldWidth and worldHeight are the map's size in world
            // units: 24 cells per chunk, 256 units per cell.
            openResource("/burbs.bin");
            skipEntries(districtIndex * 5);
            input.readInt();
            mapWidth = input.read();
            mapHeight = input.read();
            readBytes(mapData, 0, mapWidth * mapHeight);
            WorldView.worldWidth = mapWidth * 24 * 256;
            WorldView.worldHeight = mapHeight * 24 * 256;
            if (gameMode == 3) {
                // A free ride has no houses; its route follows the house entry.
                houseCount = 0;
                skipEntries(1);
            } else {
                // The house list's byte length divided by 4 gives its count of packed ints.
                houseCount = input.readInt() >> 2;
                for (int h = 0; h < houseCount; h++) {
                    // Packed house: kind in bits 20-27, x in bits 10-19, y in bits 0-9.
                    int packed;
                    int kind = (packed = input.readInt()) >> 20 & 0xff;
                    int x = packed >> 10 & 0x3ff;
                    int y = packed & 0x3ff;
                    int[] house;
                    (house = houseRecords[h])[0] = h;
                    house[1] = kind;
                    house[2] = -1;
                    house[3] = -1;
                    house[4] = x;
                    house[5] = y;
                    house[6] = 0;
                    // Gives each fixture a fresh -1 state, sized from the kind's fixture count
                    // byte.
                    byte count = houseFixtures[kind][0];
                    fixtureStates[h] = new byte[count];
                    int k = count;
                    while (--k >= 0) {
                        fixtureStates[h][k] = -1;
                    }
                }
                closeResource();
            }
            boolean loadHouses = false;
            boolean loadPickups = false;
            boolean loadHazards = false;
            boolean loadScenery;
            switch (gameMode) {
                case 1:
                    {
                        // /gt-challenge.bin starts with the flag entry, which is already read.
                        // After it, each challenge has a segment entry plus one entry per optional
                        // layer its flags name, so earlier challenges are skipped entry by entry.
                        openResource("/gt-challenge.bin");
                        skipEntries(1);
                        int challenge = 0;
                        while (true) {
                            byte flags;
                            loadPickups = ((flags = challengeData[challenge]) & 0x10) > 0;
                            loadScenery = (flags & 8) > 0;
                            loadHazards = (flags & 4) > 0;
                            if (challenge == stageIndex) {
                                break;
                            }
                            skipEntries(1);
                            if (loadPickups) {
                                skipEntries(1);
                            }
                            if (loadScenery) {
                                skipEntries(1);
                            }
                            if (loadHazards) {
                                skipEntries(1);
                            }
                            challenge++;
                        }
                        break;
                    }
                case 3:
                    loadHazards = true;
                    loadScenery = true;
                    break;
                default:
                    {
                        loadScenery = true;
                        loadPickups = true;
                        loadHouses = true;
                        // /gt-arcade.bin has eight entries per district: five segment lists, one
                        // per block, then houses, pickups and scenery.
                        openResource("/gt-arcade.bin");
                        skipEntries(districtIndex * 8 + blockIndex);
                        break;
                    }
            }
            WorldView.load(districtIndex, blockIndex, gameMode == 3);
            player = WorldView.getPlayer();
            input.readInt();
            segmentCount = input.read();
            for (int s = 0; s < segmentCount; s++) {
                int[] segment;
                (segment = segments[s])[0] = input.read();
                segment[1] = input.readInt();
                segment[2] = input.readInt();
                segment[3] = input.readInt();
                segment[4] = input.readInt();
                segment[5] = input.readInt();
                segment[6] = input.read();
                if (s == 0) {
                    startSegment = segment;
                }
            }
            // Skips the later blocks' segment lists so the houses entry comes next; block 1 skips
            // 3.
            if (gameMode == 0 || gameMode == 2) {
                skipEntries(5 - (blockIndex + 1));
            }
            if (loadHouses) {
                // Packed house: bit 31 is the variant, bit 30 the subscriber flag, bits 24-29 the
                // slot, bits 10-19 cell x and bits 0-9 cell y. On blocks after the first, a
                // subscriber whose slot was not served on the previous block's best run is
                // dropped, though house[2] keeps the slot.
                boolean[] previousSlots = null;
                if (blockIndex > 0) {
                    previousSlots = servedSlots[stageIndex - 1];
                }
                int count = input.readInt() >> 2;
                while (--count >= 0) {
                    int packed;
                    int variant = (packed = input.readInt()) >> 31 & 1;
                    int subscriber = packed >> 30 & 1;
                    int slot = packed >> 24 & 0x3f;
                    int cellX = packed >> 10 & 0x3ff;
                    int cellY = packed & 0x3ff;
                    int x = cellX * 256;
                    int y = cellY * 256;
                    int[] house = houseAt(x, y);
                    if (subscriber > 0) {
                        if (previousSlots != null && !previousSlots[slot]) {
                            subscriber = 0;
                        }
                        house[2] = slot;
                    }
                    if (subscriber > 0) {
                        WorldView entity;
                        if ((entity = spawnEntity(2, variant, x, y)) != null) {
                            entity.slot = slot;
                        }
                        house[3] = slot;
                        houseAtSlot[slot] = house;
                        continue;
                    }
                    // Houses without a subscriber get a random scenery entity and randomised
                    // fixture tiles.
                    int pick = randomInt(WorldView.scenery.length);
                    spawnEntity(5, WorldView.scenery[pick], x, y);
                    int houseIndex = findHouseAt(x / 256, y / 256);
                    int kind = house[1];
                    byte[] fixtures = houseFixtures[kind];
                    int fixture = 0;
                    for (int j = 1; j < fixtures.length; j += 3) {
                        byte tile = fixtures[j + 2];
                        int r = randomFixtures.length;
                        while (--r >= 0) {
                            if (randomFixtures[r] == tile) {
                                int variantIndex = randomInt(fixtureVariants[r].length);
                                byte replacement = fixtureVariants[r][variantIndex];
                                fixtureStates[houseIndex][fixture] = replacement;
                                break;
                            }
                        }
                        fixture++;
                    }
                }
            }
            if (loadPickups) {
                int count = input.readInt() >> 2;
                while (--count >= 0) {
                    int packed;
                    // A pickup is left out on every block whose bit is set in the top byte; mask
                    // 0b00010 hides it on block 1 only.
                    int skipMask = (packed = input.readInt()) >> 24 & 0xff;
                    int variant = packed >> 20 & 0xf;
                    int x = (packed >> 10 & 0x3ff) * 256;
                    int y = (packed & 0x3ff) * 256;
                    if ((skipMask & 1 << blockIndex) == 0) {
                        spawnEntity(4, variant, x, y);
                    }
                }
            }
            if (loadScenery) {
                // Scenery and hazards share one packing: type in bits 20-27, cell x in bits 10-19
                // and cell y in bits 0-9.
                int count = input.readInt() >> 2;
                while (--count >= 0) {
                    int packed;
                    spawnEntity(5, (packed = input.readInt()) >> 20 & 0xff, (packed >> 10 & 0x3ff) * 256,
                            (packed & 0x3ff) * 256);
                }
            }
            if (loadHazards) {
                int count = input.readInt() >> 2;
                while (--count >= 0) {
                    int packed;
                    spawnEntity(3, (packed = input.readInt()) >> 20 & 0xff, (packed >> 10 & 0x3ff) * 256,
                            (packed & 0x3ff) * 256);
                }
            }
            closeResource();
        } catch (IOException ignored) {
        }
        // Every day starts with 10 papers and nothing pending in the HUD.
        papers = 10;
        paperDelta = 0;
        moneyDelta = 0;
        switch (gameMode) {
            case 1:
                timeLeft = challengeTimes[stageIndex];
                break;
            case 3:
                timeLeft = freeRideTimes[districtIndex];
                break;
            default:
                timeLeft = timeLimits[stageIndex];
                break;
        }
        // secondsTick starts at the seconds part, for example 45 for 3:45.
        secondsTick = timeLeft % 100;
        timerTicks = 0;
        timerRunning = false;
        minCameraY = 0;
        minCameraX = 0;
        // Camera limits in screen pixels are chunks * 24 cells * 6 pixels minus the 108x78 view; a
        // 4-chunk-wide map allows x up to 468.
        maxCameraX = mapWidth * 24 * 6 - 108;
        maxCameraY = mapHeight * 24 * 6 - 78;
        panDY = 0;
        panDX = 0;
        lockMode = 0;
        cameraBlend = 0;
        cameraSnap = false;
        currentSegment = startSegment;
        // The player starts at the first segment's start, and the view is placed there without
        // animation.
        player.moveTo(currentSegment[1], currentSegment[2], false);
        player.setSegment(currentSegment);
        WorldView.setDirection(currentSegment[0]);
        WorldView.updateAll(true);
        beginPan(false);
        TiledSprite.viewX = cameraX;
        TiledSprite.viewY = cameraY;
        WorldView.updateView(true, false);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        updateBlockCache(true, false);
        timeUp = false;
        dayWon = false;
        dayFinished = false;
        junctionActive = false;
        restartMusic = false;
        deliveryStarted = true;
        hintState = -1;
        hintText = null;
        flashTimer = 0;
        // Challenges show their description first on screen 34; its soft key then calls
        // showDayIntro.
        if (gameMode == 1) {
            setScreen(34);
            return;
        }
        showDayIntro();
    }

    /**
     * Attaches the entity to the last segment in the list that contains the point. In gameMode 0
     * and 2 anything off the route is dropped, except scenery whose info byte 9 is non-zero;
     * scenery also takes its real kind from info byte 1. Kind 7 is dropped within 1500 units of
     * either end of its segment. Returns null when the entity is dropped.
     */
    private WorldView spawnEntity(int kind, int variant, int x, int y) {
        int[] segment = null;
        int s = segmentCount;
        while (--s >= 0) {
            int[] candidate;
            if (isOnSegment(candidate = segments[s], x, y)) {
                segment = candidate;
                break;
            }
        }
        boolean reject = (gameMode == 0 || gameMode == 2) && segment == null;
        if (kind == 5) {
            byte[] info;
            kind = (info = WorldView.entityInfo(variant))[1];
            reject = reject && info[9] == 0;
        }
        if (kind == 7 && !reject) {
            int length = segment[5];
            int distance;
            if ((distance = WorldView.distanceAlong(segment, x, y)) <= 1500 || distance >= length - 1500) {
                reject = true;
            }
        }
        if (reject) {
            return null;
        }
        WorldView entity;
        (entity = WorldView.newEntity()).setType(kind, variant);
        entity.setSegment(segment);
        entity.moveTo(x, y, true);
        return entity;
    }

    /**
     * Signed distance from the segment's road line to a box, 0 when the box overlaps it, with the
     * start taken at the segment's lower-x end. Directions other than 1 and 3 compare x + y, so
     * for start (1000, 5000) and point (2000, 3000) with no width the result is 6000 - 5000 =
     * 1000. Directions 1 and 3 compare y and subtract the height.
     */
    public static int computeOverlap(int[] segment, int x, int y, int width, int height) {
        int type = segment[0];
        int startX = segment[1];
        int startY = segment[2];
        int dx = segment[3] - startX;
        int dy = segment[4] - startY;
        if (dx < 0) {
            startX += dx;
            startY += dy;
        }
        int offset;
        if (type != 1 && type != 3) {
            int diff;
            if ((diff = startX + startY - (x + y)) < 0) {
                if ((offset = diff + (width >> 1)) > 0) {
                    offset = 0;
                }
            } else if ((offset = diff - (width >> 1)) < 0) {
                offset = 0;
            }
        } else if ((offset = startY - y) > 0 && (offset -= height) < 0) {
            offset = 0;
        }
        return offset;
    }

    /**
     * Tests the point against the segment's bounding strip with 1500 units of margin, then keeps
     * it only if its overlap offset lies between -1500 and 8000.
     */
    private static boolean isOnSegment(int[] segment, int x, int y) {
        int type = segment[0];
        int startX = segment[1];
        int startY = segment[2];
        int dx = segment[3] - startX;
        int dy = segment[4] - startY;
        if (dx < 0) {
            startX += dx;
            startY += dy;
            dx = -dx;
            dy = -dy;
        }
        boolean inside = true;
        if (type != 1 && type != 3) {
            if (x < startX || y > startY || y < startY + dy - -1500) {
                inside = false;
            }
        } else if (x - dy < startX - -1500 || x > startX + dx) {
            inside = false;
        }
        int offset;
        if (inside && ((offset = computeOverlap(segment, x, y, 0, 0)) < -1500 || offset > 8000)) {
            inside = false;
        }
        return inside;
    }

    /**
     * Returns the house whose footprint in cells contains the cell, searching from the last house,
     * or -1 if none does.
     */
    private int findHouseAt(int cellX, int cellY) {
        int found = -1;
        int h = houseCount;
        while (--h >= 0) {
            int[] house;
            int kind = (house = houseRecords[h])[1];
            int houseX = house[4];
            int houseY = house[5];
            int type = houseType(kind);
            int width = houseWidths[type];
            int height = houseHeights[type];
            if (cellX >= houseX && cellX < houseX + width && cellY >= houseY && cellY < houseY + height) {
                found = h;
                break;
            }
        }
        return found;
    }

    /**
     * Takes world units, 256 per cell; returns null when no house covers the point.
     */
    public final int[] houseAt(int x, int y) {
        int index;
        if ((index = findHouseAt(x / 256, y / 256)) < 0) {
            return null;
        }
        return houseRecords[index];
    }

    /**
     * Subtracts group sizes until the kind falls inside one: kind 15 leaves 3 after subtracting
     * 12, so it is type 1; kind 20 leaves 8 and then 0, so it is type 2.
     */
    private static final int houseType(int kind) {
        int type = 0;
        for (; kind >= houseKindCounts[type]; kind -= houseKindCounts[type], type++) {
        }
        return type;
    }

    /**
     * Puts the entity at the house's mailbox cell plus the sub-cell offset for its tile; a mailbox
     * in slot 0 adds (256, 384).
     */
    public static void placeAtMailbox(WorldView entity, int[] house) {
        int kind = house[1];
        byte offset = mailboxOffset[kind];
        byte[] fixtures = houseFixtures[kind];
        int x = 256 * (house[4] + fixtures[offset]);
        int y = 256 * (house[5] + fixtures[offset + 1]);
        byte tile = fixtures[offset + 2];
        int slot = tileToSlot[tile];
        entity.posX = x + offsetXUnits[slot] * 32;
        entity.posY = y + offsetYUnits[slot] * 32;
    }

    /**
     * Sets the mailbox fixture to tile 33, repaints it in the cached blocks, and moves the entity
     * one cell right and 3.5 cells down from the mailbox cell.
     */
    public final void markDelivery(WorldView entity, int[] house) {
        int index = house[0];
        int kind = house[1];
        byte offset = mailboxOffset[kind];
        fixtureStates[index][offset / 3] = 33;
        byte[] fixtures = houseFixtures[kind];
        int x = house[4] + fixtures[offset];
        int y = house[5] + fixtures[offset + 1];
        updateFixtureTile(33, x, y);
        entity.moveTo(x * 256 + 256, y * 256 + 896, false);
    }

    /**
     * Puts the entity back on its lane relative to the segment's lower-x start. For dy == 0 the
     * shift moves x and y in opposite directions, keeping x + y constant; otherwise only x moves.
     * The lane's offset is added on one side of the line or the other depending on the lane, and
     * the entity is then updated.
     */
    public static void stepEntity(WorldView entity, byte lane) {
        int[] segment;
        int x = (segment = entity.segment)[1];
        int y = segment[2];
        int dx = segment[3] - x;
        int dy = segment[4] - y;
        if (dx < 0) {
            x += dx;
            y += dy;
            dy = -dy;
        }
        int offset = laneOffsets[lane];
        if (dy == 0) {
            int shift;
            if (lane == 0) {
                shift = y + offset - entity.posY;
            } else {
                shift = y - (offset + entity.posY);
            }
            entity.moveTo(entity.posX - shift, entity.posY + shift, false);
        } else {
            int shift;
            if (lane == 1) {
                shift = x + y - (entity.posY + offset + entity.posX);
            } else {
                shift = x + y + offset - (entity.posY + entity.posX);
            }
            entity.moveTo(entity.posX + shift, entity.posY, false);
        }
        entity.update(true);
    }

    /**
     * Per-attempt state: one life, no money, no slot served and no subscribers.
     */
    private void resetDayStats() {
        spareCopies = 1;
        money = 0;
        int slot = 22;
        while (--slot >= 0) {
            slotUsed[slot] = 0;
        }
        subscriberCount = 0;
    }

    /**
     * gameMode 3 starts with the shutter closed and opening. Other modes show the intro slide text
     * (gameMode 2 skips it and plays at once) and start district music or sound 3.
     */
    private void showDayIntro() {
        if (gameMode == 3) {
            slideY = 39;
            slideDir = -1;
            setScreen(11);
            return;
        }
        showSlideText(-1);
        if (soundOn) {
            playSound(PBAudio.districtMusic[districtIndex], 0);
        } else {
            playSound(3, 1);
        }
        isDemoMode = gameMode == 2;
        if (isDemoMode) {
            WorldView.startDemo(demoTable);
        }
    }

    /**
     * Player position within the 108x78 view: its centre (54, 39) plus a per-direction base.
     * Direction 1 gives (11, 61).
     */
    private void computeCameraTarget(int direction, int speed) {
        cameraOffsetX = viewBaseX[direction] + 54 - viewSlopeX[direction] * (speed - 20) / 100;
        cameraOffsetY = viewBaseY[direction] + 39 - viewSlopeY[direction] * (speed - 20) / 100;
    }

    /**
     * Frozen while lockMode is 3. During a turn blend the offset is eased; at cameraBlend 15 it
     * lies halfway between the old and new offsets.
     */
    private void updateCamera(boolean clamp) {
        if (lockMode == 3) {
            return;
        }
        if (!cameraSnap) {
            computeCameraTarget(WorldView.direction, WorldView.speed);
        }
        int offsetX = this.cameraOffsetX;
        int offsetY = this.cameraOffsetY;
        if (cameraBlend > 0) {
            offsetX += (cameraFromX - this.cameraOffsetX) * cameraBlend / 30;
            offsetY += (cameraFromY - this.cameraOffsetY) * cameraBlend / 30;
        }
        setCameraPos(player.screenX - offsetX, player.screenY - offsetY, clamp, true);
    }

    /**
     * Centres on the player and locks the axis across the direction of travel (y for directions 0
     * and 2, x otherwise) at that centred value. It then adds the direction's lead offset.
     * Animated pans keep the camera at its old spot and let updateGameplay move it.
     */
    private void beginPan(boolean animate) {
        panFromX = cameraX;
        panFromY = cameraY;
        lockMode = 0;
        updateCamera(false);
        if (WorldView.direction != 0 && WorldView.direction != 2) {
            lockAxis = cameraX;
            lockMode = 1;
        } else {
            lockAxis = cameraY;
            lockMode = 2;
        }
        cameraX += viewOffsetX[WorldView.direction];
        cameraY += viewOffsetY[WorldView.direction];
        setCameraPos(cameraX, cameraY, false, false);
        if (animate) {
            panDX = cameraX - panFromX;
            panDY = cameraY - panFromY;
            panTicks = 0;
            cameraX = panFromX;
            cameraY = panFromY;
        }
    }

    /**
     * With respectLock set, a locked axis holds the camera still until the target reaches it
     * moving away from the lock; then the lock clears. With lockAxis 100 and cameraX 140, a target
     * of 120 leaves the camera where it is, while 145 clears the lock and moves it. A camera
     * sitting exactly on the axis never moves.
     */
    private void setCameraPos(int targetX, int targetY, boolean clamp, boolean respectLock) {
        int x = clamp ? targetX < minCameraX ? minCameraX : targetX > maxCameraX ? maxCameraX : targetX : targetX;
        int y = clamp ? targetY < minCameraY ? minCameraY : targetY > maxCameraY ? maxCameraY : targetY : targetY;
        if (respectLock) {
            // Keep the camera from moving back past the locked axis until it has caught up.
            if (lockMode == 1) {
                if ((cameraX >= lockAxis || x > cameraX) && (cameraX <= lockAxis || x < cameraX)) {
                    return;
                }
                lockMode = 0;
            } else if (lockMode == 2) {
                if ((cameraY >= lockAxis || y > cameraY) && (cameraY <= lockAxis || y < cameraY)) {
                    return;
                }
                lockMode = 0;
            }
        }
        cameraX = x;
        cameraY = y;
    }

    /**
     * The first set packs source x in bits 6-7 and source y in bits 8 and up (12 px each) plus
     * bits 4-5. In both sets, width and height are 1 to 4 cells of 6 px. Tiles wholly outside the
     * 108x78 view are skipped.
     */
    private void drawTile(Graphics graphics, int x, int y, int code) {
        // Packed tile: bit 15 selects the second tile set, then source position, width and height in 6px cells.
        if ((0x8000 & code) != 0) {
            int sourceX = (code >> 9 & 0x1f) * 6;
            int sourceY = (code >> 4 & 0x1f) * 6;
            int width = ((code >> 2 & 3) + 1) * 6;
            int height = ((code & 3) + 1) * 6;
            if (x + width > 0 && y + height > 0 && x < 108 && y < 78) {
                tileSetB.drawRegion(graphics, x, y, width, height, sourceX, sourceY);
                return;
            }
            return;
        }
        int sourceX = (code >> 6 & 3) * 6;
        int sourceY = (code >> 8) * 12 + (code >> 4 & 3) * 6;
        int width = ((code >> 2 & 3) + 1) * 6;
        int height = ((code & 3) + 1) * 6;
        if (x + width > 0 && y + height > 0 && x < 108 && y < 78) {
            tileSetA.drawRegion(graphics, x, y, width, height, sourceX, sourceY);
            return;
        }
    }

    /**
     * Keeps the map scroll between 0 and scrollMax on both axes.
     */
    private void clampScroll(int newX, int newY) {
        if (newX < 0) {
            newX = 0;
        } else if (newX > scrollMaxX) {
            newX = scrollMaxX;
        }
        if (newY < 0) {
            newY = 0;
        } else if (newY > scrollMaxY) {
            newY = scrollMaxY;
        }
        this.scrollX = newX;
        this.scrollY = newY;
    }

    /**
     * Draws the overview map at one pixel per 384 world units, so a 24-cell chunk is 16 pixels.
     * Each chunk draws its road layout's row of groundTile. Then come houses of type 0 and 1 (two
     * frames further on for non-subscribers), animated markers along each segment, junction
     * images, goal flags at route ends and the player at the start.
     */
    private void drawMap(Graphics graphics) {
        graphics.setColor(15593176);
        graphics.fillRect(0, 0, 130, 130);
        int startX = -(scrollX % 16);
        int startY = -(scrollY % 16);
        int column = scrollX / 16;
        int row = scrollY / 16;
        int y = startY;
        while (y < 144) {
            int index = row * mapWidth + column;
            int x = startX;
            while (x < 140) {
                if (index >= 0 && index < mapData.length) {
                    byte road = mapData[index];
                    mapGraphics.setClip(x, y, 16, 16);
                    mapGraphics.drawImage(groundTile, x, y - road * 16, Graphics.TOP | Graphics.LEFT);
                }
                x += 16;
                index++;
            }
            y += 16;
            row++;
        }
        mapGraphics.translate(-scrollX, -scrollY);
        int h = houseCount;
        while (--h >= 0) {
            int[] house;
            int type;
            if ((type = houseType((house = houseRecords[h])[1])) > 1) {
                continue;
            }
            int slot = house[3];
            int houseX = house[4] * 256 / 384;
            int houseY = house[5] * 256 / 384;
            if (slot < 0) {
                type += 2;
            }
            houseSprites.draw(mapGraphics, houseX, houseY, type);
        }
        int s = segmentCount;
        while (--s >= 0) {
            int[] segment;
            int kind = (segment = segments[s])[0];
            int x1 = segment[1] / 384;
            int y1 = segment[2] / 384;
            int x2 = segment[3] / 384;
            int y2 = segment[4] / 384;
            int dx = x2 - x1;
            int dy = y2 - y1;
            if (dx < 0) {
                x1 = x2;
                dx = -dx;
            }
            if (dy < 0) {
                y1 = y2;
                dy = -dy;
            }
            // Leaves 2 pixels at each end of the segment free of markers.
            x1 += 2;
            dx -= 4;
            if (dy > 0) {
                y1 += 2;
                dy -= 4;
            }
            int drawX = x1;
            int drawY = y1 + dy - roadOffsetY[kind];
            int stepX = roadStepX[kind];
            int stepY = roadStepY[kind];
            // The scrolling frame offsets move the markers along the segment over time.
            switch (kind) {
                case 0:
                    drawX -= stepX - roadScrollB.currentFrame;
                    drawY -= stepY + roadScrollB.currentFrame;
                    break;
                case 1:
                    drawX -= stepX - roadScrollA.currentFrame;
                    break;
                case 2:
                    drawX -= roadScrollB.currentFrame;
                    drawY += roadScrollB.currentFrame;
                    break;
                case 3:
                    drawX -= roadScrollA.currentFrame;
                    break;
                default:
                    break;
            }
            byte frame = roadFrames[kind];
            // Draws a marker image at every step, clipping the first and last to the segment's
            // span.
            while (drawX < x1 + dx) {
                int clipX = drawX;
                int clipY = drawY;
                int clipWidth = 6;
                int clipHeight = 4;
                if (dy > 0) {
                    if (clipY < y1) {
                        clipHeight = 4 + (clipY - y1);
                        clipY = y1;
                    }
                    if (clipY + clipHeight > y1 + dy) {
                        clipHeight = y1 + dy - clipY;
                    }
                } else {
                    if (clipX < x1) {
                        clipWidth = 6 + (clipX - x1);
                        clipX = x1;
                    }
                    if (clipX + clipWidth > x1 + dx) {
                        clipWidth = x1 + dx - clipX;
                    }
                }
                mapGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                mapGraphics.drawImage(roadTile, drawX, drawY - frame * 4, Graphics.TOP | Graphics.LEFT);
                drawX += stepX;
                drawY += stepY;
            }
        }
        int m = segmentCount;
        while (--m >= 0) {
            int[] segment;
            int x = (segment = segments[m])[3] / 384;
            int y2 = segment[4] / 384;
            if (segment[6] == 0) {
                goalSprite.draw(mapGraphics, x, y2, goalMarker.currentFrame);
                continue;
            }
            mapGraphics.setClip(scrollX, scrollY, 140, 144);
            mapGraphics.drawImage(junctionImage, x - 5, y2 - 4, Graphics.TOP | Graphics.LEFT);
        }
        int playerX = startSegment[1] / 384;
        int playerY = startSegment[2] / 384;
        playerSprite.draw(mapGraphics, playerX, playerY, playerMarker.currentFrame);
        mapGraphics.translate(scrollX, scrollY);
        graphics.drawImage(mapImage, -5, 50, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(-6842242);
        graphics.drawRect(-6, 49, 141, 145);
        font.drawString(graphics, miscText[districtNames[districtIndex]], 65, 6, Graphics.TOP | Graphics.HCENTER);
        font.drawString(graphics, miscText[routeNames[blockIndex]], 65, 21, Graphics.TOP | Graphics.HCENTER);
        if (scrollX > 0) {
            arrowSprites.draw(graphics, -16, 117, 2);
        }
        if (scrollX < scrollMaxX) {
            arrowSprites.draw(graphics, 137, 117, 3);
        }
        if (scrollY > 0) {
            arrowSprites.draw(graphics, 61, 38, 0);
        }
        if (scrollY < scrollMaxY) {
            arrowSprites.draw(graphics, 61, 196, 1);
        }
    }

    /**
     * Draws on alternate calls, skipping one after each draw. The view is 108x78 at (10, 24) on
     * the 130x130 screen and is built from 6-pixel cells, starting 3 cells before the camera
     * (fewer near the map edge). Each cell comes from the cached 8x8 block holding it; uncached
     * blocks leave cells blank. Entities, the goal image and the turn arrows follow, the border
     * is blacked out and the HUD drawn on it.
     */
    private void drawWorld(Graphics graphics, boolean sceneOnly) {
        if (--redrawCountdown >= 0) {
            return;
        }
        redrawCountdown = 1;
        int marginX = 3;
        int marginY = 3;
        int originX = this.cameraX - 18;
        int originY = this.cameraY - 18;
        while (originX < 0) {
            originX += 6;
            marginX--;
        }
        while (originY < 0) {
            originY += 6;
            marginY--;
        }
        int columns = 18 + marginX;
        int rows = 19 + marginY;
        int offsetX = -(originX % 6);
        int offsetY = -(originY % 6);
        if (offsetX < 0) {
            columns++;
        }
        if (offsetY < 36) {
            rows++;
        }
        int total = columns * rows;
        int cellX = originX / 6;
        int cellY = originY / 6;
        int blockColumn = cellX / 8;
        int blockRow = cellY / 8;
        int firstBlockX = blockColumn * 8;
        int blockY = blockRow * 8;
        int firstColumn = cellX - firstBlockX;
        int rowInBlock = cellY - blockY;
        graphics.translate(10, 24);
        short[] cells = null;
        int cellIndex = firstColumn + rowInBlock * 8;
        int column = firstColumn;
        int blockX = firstBlockX;
        int rowStartX = offsetX - marginX * 6;
        int startY = offsetY - marginY * 6;
        int drawX = rowStartX;
        int drawY = startY;
        int counted = 0;
        for (int n = 0; n < total; n++) {
            // Looks up the block once per 8-cell run and keeps it until the run crosses into the
            // next block or row.
            findBlock: {
                if (cells == null) {
                    int key = blockX << 12 | blockY;
                    int slot = cachedBlockCount;
                    do {
                        if (--slot < 0) {
                            break findBlock;
                        }
                    } while (tileKeys[slot] != key);
                    cells = tileCells[slot];
                }
            }
            short cell;
            if ((cell = cells == null ? -1 : cells[cellIndex]) != -1) {
                drawTile(graphics, drawX, drawY, cell);
            }
            drawX += 6;
            column++;
            cellIndex++;
            if (++counted >= columns) {
                counted = 0;
                column = firstColumn;
                blockX = firstBlockX;
                if (++rowInBlock >= 8) {
                    rowInBlock = 0;
                    blockY += 8;
                }
                cellIndex = firstColumn + rowInBlock * 8;
                drawX = rowStartX;
                drawY += 6;
                cells = null;
            } else if (column >= 8) {
                column = 0;
                cellIndex = rowInBlock * 8;
                blockX += 8;
                cells = null;
            }
        }
        int viewX = this.cameraX;
        int viewY = this.cameraY;
        if (currentSegment[6] == 0 && gameMode != 3) {
            // Converts world units to screen pixels at 6 pixels per 256-unit cell, written here as
            // * 24 / 1024.
            int goalX = currentSegment[3] * 24 / 1024;
            int goalY = currentSegment[4] * 24 / 1024;
            int x = goalX - (viewX + 33);
            int y = goalY - (viewY + 11);
            if (x < 108 && x + 67 >= 0 && y < 78 && y + 23 >= 0) {
                graphics.setClip(0, 0, 108, 78);
                graphics.drawImage(goalImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.translate(-viewX, -viewY);
        WorldView.drawAll(graphics);
        graphics.translate(viewX, viewY);
        if (sceneOnly) {
            graphics.translate(-10, -24);
            return;
        }
        // Before the choice locks, every exit arrow is drawn with the selected one highlighted;
        // once near, only the selected arrow is drawn and it blinks. The shift keeps the arrows
        // within the view for the current heading.
        if (junctionActive && !junctionDone) {
            int endX = currentSegment[3] * 24 / 1024;
            int endY = currentSegment[4] * 24 / 1024;
            int shiftX = 0;
            int shiftY = 0;
            switch (WorldView.direction) {
                case 0:
                    shiftY = -(shiftX = endX + 22 - (viewX + 108));
                    break;
                case 1:
                    shiftX = endX + 22 - (viewX + 108);
                    break;
                case 2:
                    shiftX = -(shiftY = endY + 22 - (viewY + 78));
                    break;
                case 3:
                    shiftX = endX - (viewX + 22);
                    break;
                default:
                    break;
            }
            int arrowX = endX - (viewX + shiftX);
            int arrowY = endY - (viewY + shiftY);
            int exits = currentSegment[6];
            int length = laneOrder.length;
            while (--length >= 0) {
                int turn = laneOrder[length];
                if (junctionNear && (!arrowBlink || selectedTurn != turn) || (exits & 1 << turn) <= 0) {
                    continue;
                }
                int x = arrowX + turnArrowX[turn];
                int y = arrowY + turnArrowY[turn];
                if (selectedTurn == turn) {
                    turnArrows.draw(graphics, x, y, turn + 4);
                    continue;
                }
                turnArrows.draw(graphics, x, y, turn);
            }
        }
        graphics.translate(-10, -24);
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 130, 24);
        graphics.fillRect(0, 102, 130, 28);
        graphics.fillRect(0, 0, 10, 130);
        graphics.fillRect(118, 0, 12, 130);
        drawHud(graphics);
    }

    /**
     * Money shows the counted-up value, time gets a separator after two digits, and subscribers
     * and lives appear only in gameMode 0 and 2.
     */
    private void drawHud(Graphics graphics) {
        int lives = spareCopies > 0 ? spareCopies - 1 : 0;
        drawNumber(graphics, money - moneyDelta, 80, 110, 6, 0);
        drawNumber(graphics, timeLeft, 45, 101, 3, 2);
        hudIcons.draw(graphics, 20, 101, 0);
        if (gameMode == 0 || gameMode == 2) {
            drawNumber(graphics, subscriberCount, 66, 101, 2, 0);
            hudIcons.draw(graphics, 49, 101, 1);
            if (!hideLives) {
                drawNumber(graphics, lives, 84, 101, 0, 0);
                hudIcons.draw(graphics, 70, 101, 3);
            }
        }
        drawNumber(graphics, papers, 105, 101, 2, 0);
        hudIcons.draw(graphics, 88, 101, 2);
    }

    /**
     * Draws right to left ending at x, each glyph 5 pixels left of the last, and returns the
     * leftmost x. digits is the minimum digit count: 7 with 2 draws 07, and money with 6 draws six
     * digits. separatorPosition inserts glyph 10, 3 pixels wide, after that many glyphs; 45 with 3
     * digits and position 2 draws 0, the separator, then 45.
     */
    private int drawNumber(Graphics graphics, int value, int x, int y, int digits, int separatorPosition) {
        int count = 0;
        while (true) {
            int glyph;
            int advance;
            if (separatorPosition > 0 && separatorPosition == count) {
                glyph = 10;
                advance = 3;
            } else {
                if (--digits < 0 && value == 0 && count != 0) {
                    return x;
                }
                glyph = value % 10;
                advance = 6;
                value /= 10;
            }
            x -= advance - 1;
            graphics.setClip(x, y, 6, 7);
            graphics.drawImage(digitImage, x - glyph * 6, y, Graphics.TOP | Graphics.LEFT);
            count++;
        }
    }

    /**
     * Draws the current screen, then the headline and soft key icons, and counts down the repaint
     * timers. The clip is reset between parts because drawing helpers such as drawBanner leave it
     * narrowed.
     */
    public final void paintContent(Graphics graphics) {
        graphics.setClip(0, 0, 130, 130);
        font = bodyFont;
        switch (screenId) {
            case 0:
            case 1:
            case 2:
                drawWorld(graphics, false);
                // The hint panel fits the laid-out text and is centred at y 44.
                if (screenId == 1) {
                    graphics.setClip(0, 0, 130, 130);
                    int textHeight = textLayout[1];
                    int panelWidth = textLayout[0] + 6;
                    int panelHeight = textHeight + 2;
                    int top = 44 - (textHeight >> 1);
                    drawPanel(graphics, 65 - (panelWidth >> 1), top - 1, panelWidth, panelHeight);
                    font = titleFont;
                    drawText(graphics, hintText, textLayout, 65, top, Graphics.HCENTER);
                    font = bodyFont;
                }
                break;
            case 10:
                drawWorld(graphics, false);
                drawBanner(graphics, 63);
                font.drawString(graphics, infoText, textX, 59, Graphics.TOP | Graphics.LEFT);
                break;
            case 11:
                drawWorld(graphics, false);
                graphics.setClip(0, 0, 130, 130);
                graphics.setColor(-16777216);
                // Shutter bars grow from the view's top and bottom edges.
                graphics.fillRect(10, 24, 108, slideY);
                graphics.fillRect(10, 102 - slideY, 108, slideY);
                break;
            case 20:
                drawBackdrop(graphics);
                drawPopupText(graphics, 42);
                if (gameMode == 1) {
                    drawStats(graphics, challengeResultStats, 139);
                } else {
                    drawStats(graphics, resultStats, 68);
                }
                break;
            case 21:
            case 22:
            case 40:
            case 41:
                drawBackdrop(graphics);
                if (screenId != 40 && screenId != 41) {
                    drawPopupText(graphics, 42);
                } else {
                    drawPopupText(graphics, 52);
                }
                break;
            case 30:
                {
                    drawBackdrop(graphics);
                    font.drawString(graphics, miscText[modeNames[gameMode]], 65, 70, Graphics.TOP | Graphics.HCENTER);
                    drawPopupText(graphics, 105);
                    int mode = 3;
                    while (--mode >= 0) {
                        if (!modeEnabled[mode]) {
                            continue;
                        }
                        int x = modeIconX[mode];
                        if (mode == gameMode) {
                            drawFrame(graphics, x - 2, 35, 28, 28);
                        }
                        graphics.setColor(-5592185);
                        graphics.setClip(x, 37, 24, 24);
                        graphics.fillRect(x, 37, 24, 24);
                        modeIcons.draw(graphics, x, 37, mode);
                        if (mode != 2 && !modesUnlocked) {
                            graphics.drawImage(lockImage, x + 2, 39, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    drawArrows(graphics, true, true);
                    break;
                }
            case 31:
                drawBackdrop(graphics);
                font.drawString(graphics, miscText[districtNames[districtIndex]],
                        65, 34, Graphics.TOP | Graphics.HCENTER);
                font.drawString(graphics, miscText[districtSubNames[districtIndex]],
                        65, 47, Graphics.TOP | Graphics.HCENTER);
                drawArrows(graphics, districtIndex > 0, districtIndex < 2);
                break;
            case 32:
                drawBackdrop(graphics);
                font.drawString(graphics, miscText[districtNames[districtIndex]],
                        65, 30, Graphics.TOP | Graphics.HCENTER);
                font.drawString(graphics, miscText[routeNames[blockIndex]], 65, 45, Graphics.TOP | Graphics.HCENTER);
                if (bestSalesTarget[stageIndex] == 0) {
                    font.drawString(graphics, miscText[25], 65, 75, Graphics.TOP | Graphics.HCENTER);
                } else if (bestMoney[stageIndex] == 0) {
                    font.drawString(graphics, miscText[26], 65, 75, Graphics.TOP | Graphics.HCENTER);
                    drawStats(graphics, unlockStats, 96);
                } else {
                    drawStats(graphics, bestStats, 68);
                }
                drawArrows(graphics, blockIndex > 0, blockIndex < 4);
                break;
            case 33:
                {
                    drawBackdrop(graphics);
                    String title = replaceWithInt(miscText[41], "%n%", stageIndex + 1);
                    font.drawString(graphics, title, 65, 65, Graphics.TOP | Graphics.HCENTER);
                    drawPopupText(graphics, 110);
                    drawStats(graphics, challengeBestStats, 139);
                    drawArrows(graphics, stageIndex > 0, stageIndex < 5);
                    break;
                }
            case 34:
                {
                    drawBackdrop(graphics);
                    String title = replaceWithInt(miscText[41], "%n%", stageIndex + 1);
                    font.drawString(graphics, title, 65, 65, Graphics.TOP | Graphics.HCENTER);
                    drawPopupText(graphics, 130);
                    break;
                }
            case 35:
                drawMap(graphics);
                break;
            case 50:
                graphics.setColor(-15400859);
                graphics.fillRect(0, 0, 130, 130);
                drawText(graphics, miscText[37], textLayout, 65, 65 - (textLayout[1] >> 1), Graphics.HCENTER);
                drawConfetti(graphics);
                break;
            case 60:
            case 61:
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 130, 130);
                graphics.drawImage(this.infoImage, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 80:
                {
                    // Menus skip drawing unless a change has asked for a repaint.
                    if (bannerTimer == 0 && messageTimer == 0) {
                        break;
                    }
                    drawBackdrop(graphics);
                    int menuY = 66 - (menuHeight >> 1);
                    drawFrame(graphics, (130 - maxItemWidth >> 1) - 6, menuY + selectedItem * (font.lineHeight + 3) - 1,
                            maxItemWidth + 12, 12);
                    drawMenuItems(graphics, 65, menuY);
                    if (popupText != null) {
                        drawPopupText(graphics, 104);
                    }
                    if (menuId == 3 && !isDemoMode) {
                        drawHud(graphics);
                    }
                    break;
                }
            case 81:
                {
                    if (bannerTimer == 0 && messageTimer == 0) {
                        break;
                    }
                    drawBackdrop(graphics);
                    drawScrollText(graphics, 4, 71 - (textHeight >> 1), Graphics.HCENTER);
                    int scroll;
                    if (((scroll = getScrollState()) & 1) > 0) {
                        arrowSprites.draw(graphics, 61, 20, 0);
                    }
                    if ((scroll & 2) > 0) {
                        arrowSprites.draw(graphics, 61, 112, 1);
                    }
                    break;
                }
            case 90:
                graphics.setColor(15593176);
                graphics.fillRect(0, 0, 130, 130);
                font.drawString(graphics, miscText[36], 65, 65, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 91:
                // Splash screens are drawn while step 1 runs; later steps show a bar measured
                // against loadingSteps.
                if (loadingIndex >= 0 && loadingReady) {
                    if (loadStep == 1) {
                        int copyrightId = splashTextIds[loadingIndex];
                        graphics.setColor(splashColors[loadingIndex]);
                        graphics.fillRect(0, 0, 130, 130);
                        if (copyrightId >= 0) {
                            drawText(graphics, copyrightText[copyrightId], textLayout,
                                    65, 65 - (textLayout[1] >> 1), Graphics.HCENTER);
                        } else {
                            int x = 130 - splashImage.getWidth() >> 1;
                            int y = (130 - splashImage.getHeight() >> 1) + splashOffsetY[loadingIndex];
                            graphics.drawImage(splashImage, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        if (loadingIndex == 6 && blinkOn) {
                            barHeight = 15;
                            drawBanner(graphics, 110);
                            if (miscText[33].startsWith("Stisk")) {
                                miscText[33] = miscText[33].substring(0, 24).concat(".");
                            }
                            font.drawString(graphics, miscText[33], 65, 106, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    }
                    drawBackdrop(graphics);
                    graphics.setColor(-16777216);
                    graphics.drawRect(22, 50, 85, 11);
                    int barWidth = (loadStep + loadCounter - 3) * 82 / loadingSteps;
                    graphics.setColor(-65536);
                    graphics.fillRect(24, 52, barWidth, 8);
                    font.drawString(graphics, miscText[34], 65, 70, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 92:
                if (gameMode != 3 && gameMode != 2) {
                    drawBackdrop(graphics);
                    if (gameMode == 0) {
                        font.drawString(graphics, miscText[districtNames[districtIndex]],
                                65, 30, Graphics.TOP | Graphics.HCENTER);
                        font.drawString(graphics, miscText[routeNames[blockIndex]],
                                65, 45, Graphics.TOP | Graphics.HCENTER);
                        font.drawString(graphics, miscText[34], 65, 75, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        String title = replaceWithInt(miscText[41], "%n%", stageIndex + 1);
                        font.drawString(graphics, title, 65, 65, Graphics.TOP | Graphics.HCENTER);
                        drawPopupText(graphics, 110);
                        font.drawString(graphics, miscText[34], 65, 139, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                }
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 130, 130);
                font.drawString(graphics, miscText[34], 65, 65, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 130, 130);
        if (headlineIndex >= 0) {
            drawText(graphics, menuText[headlineIndex], titleLayout, 65, 7, Graphics.HCENTER);
        }
        int leftKey = softKeyAt(0);
        int rightKey = softKeyAt(1);
        if (leftKey >= 0) {
            softKeyIcons.draw(graphics, 2, 119, softKeyFrames[leftKey]);
        }
        if (rightKey >= 0) {
            softKeyIcons.draw(graphics, 120, 119, softKeyFrames[rightKey]);
        }
        graphics.setClip(0, 0, 130, 130);
        if (messageTimer > 0) {
            messageTimer--;
        }
        if (bannerTimer > 0) {
            bannerTimer--;
        }
    }

    /**
     * Popup text is drawn in the title font, centred vertically on centerY.
     */
    private void drawPopupText(Graphics graphics, int centerY) {
        int top = centerY - (textLayout[1] >> 1);
        font = titleFont;
        drawText(graphics, popupText, textLayout, 65, top, Graphics.HCENTER);
        font = bodyFont;
    }

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(-13750725);
        graphics.fillRect(x - 1, y + height, width + 2, 1);
        graphics.fillRect(x, y + height + 1, width, 1);
        graphics.fillRect(x + 1, y + height + 2, width - 2, 1);
        graphics.setColor(-10001022);
        graphics.drawRect(x + 1, y - 2, width - 3, height + 3);
        graphics.drawRect(x, y - 1, width - 1, height + 1);
        graphics.drawRect(x - 1, y, width + 1, height - 1);
        graphics.setColor(-65560);
        graphics.drawRect(x + 1, y - 1, width - 3, height + 1);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Values come from the saved bests on screen 32, from the challenge best on screen 33, and
     * from the current day elsewhere. Labels are left-aligned, values are right-aligned at 129,
     * and rows are 12 pixels apart.
     */
    private void drawStats(Graphics graphics, int[] items, int y) {
        int deliveries;
        int score;
        int time;
        if (screenId == 32) {
            deliveries = bestSales[stageIndex];
            score = bestMoney[stageIndex];
            time = bestTime[stageIndex];
        } else if (screenId == 33) {
            score = challengeBests[stageIndex];
            time = 0;
            deliveries = 0;
        } else {
            deliveries = subscriberCount;
            score = money;
            time = lastTime;
        }
        font = titleFont;
        for (int i = 0; i < items.length; i++) {
            int item = items[i];
            String value = "";
            if (item < 0) {
                y += 4;
            } else {
                switch (item) {
                    case 15:
                    case 18:
                        if (screenId == 33 && score == 0) {
                            value = "-";
                            break;
                        }
                        value = Integer.toString(score);
                        break;
                    case 16:
                    case 19:
                        value = replaceAll(miscText[32], new String[] { "%n%", "%m%" },
                                new int[] { deliveries, bestSalesTarget[stageIndex] });
                        break;
                    case 17:
                    case 20:
                        {
                            // A time of 305 shows as 3:05, with the seconds padded to two digits.
                            int minutes = time / 100;
                            int seconds;
                            if ((seconds = time % 100) < 10) {
                                value = minutes + ":0" + seconds;
                                break;
                            }
                            value = minutes + ":" + seconds;
                            break;
                        }
                    case 21:
                        value = replaceAll(miscText[32], new String[] { "%n%", "%m%" },
                                new int[] { requiredDeliveries[districtIndex] - blockIndex,
                                        bestSalesTarget[stageIndex] });
                        break;
                    case 23:
                    case 42:
                        {
                            // The grade is the first gradePercents step the score reaches. With
                            // target 2500, a score of 2100 fails 100% (2500) and passes 80%
                            // (2000), giving grade 1. A zero score gets grade 5, one past the
                            // table, so miscText[24] needs a sixth character.
                            int grade = 0;
                            if (score == 0) {
                                grade = gradePercents.length;
                            } else {
                                for (; grade < gradePercents.length
                                        && score < gradePercents[grade] * challengeTargets[stageIndex] / 100; grade++) {
                                }
                            }
                            value = miscText[24].substring(grade, grade + 1);
                            break;
                        }
                    default:
                        break;
                }
                try {
                    // The French label does not fit the line.
                    if (miscText[item].equals("Meilleures livraisons")) {
                        miscText[item] = "Meilleures livrai.";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                font.drawString(graphics, miscText[item], 1, y, Graphics.TOP | Graphics.LEFT);
                font.drawString(graphics, value, 129, y, Graphics.TOP | Graphics.RIGHT);
                y += 12;
            }
        }
        font = bodyFont;
    }

    /**
     * Paper backdrop of 11 twelve-pixel rows styled by popupLayout; row kind 4 is not drawn behind
     * menus and info text.
     */
    private void drawBackdrop(Graphics graphics) {
        if (screenId == 91) {
            graphics.setColor(-4070154);
            graphics.fillRect(0, 0, 130, 130);
        }
        if (popupLayout != null) {
            graphics.setColor(15593176);
            graphics.fillRect(0, 0, 130, 130);
            graphics.setColor(-6842242);
            graphics.drawRect(0, 0, 129, 129);
            int row = 0;
            int y = 0;
            while (row < 11) {
                graphics.setColor(-2631241);
                byte kind = popupLayout[row];
                int dashWidth = 0;
                int dashGap = 0;
                switch (kind) {
                    case 2:
                        graphics.fillRect(9, y + 8, 112, 1);
                        graphics.setColor(-6842242);
                        graphics.fillRect(9, y + 7, 112, 1);
                        break;
                    case 3:
                        dashWidth = 31;
                        dashGap = 8;
                        break;
                    case 4:
                        if (screenId != 80 && screenId != 81) {
                            graphics.fillRect(0, y + 5, 130, 1);
                        }
                        break;
                    case 5:
                        dashWidth = 23;
                        dashGap = 6;
                        break;
                    default:
                        break;
                }
                if (dashWidth != 0) {
                    for (int dy = 0; dy < 12; dy += 2) {
                        for (int dx = 0; dx < 112; dx += dashWidth + dashGap) {
                            graphics.fillRect(9 + dx, y + dy, dashWidth, 1);
                        }
                    }
                }
                row++;
                y += 12;
            }
        }
        graphics.setClip(0, 0, 130, 130);
    }

    private void drawArrows(Graphics graphics, boolean left, boolean right) {
        if (left) {
            arrowSprites.draw(graphics, 3, 43, 2);
        }
        if (right) {
            arrowSprites.draw(graphics, 118, 43, 3);
        }
    }

    /**
     * Leaves the clip on the bar, so text drawn next is cut off at its edges.
     */
    private void drawBanner(Graphics graphics, int centerY) {
        if (barHeight == 0) {
            return;
        }
        graphics.setClip(0, 0, 130, 130);
        barTop = centerY - (barHeight >> 1);
        graphics.setColor(-9540785);
        graphics.fillRect(0, barTop - 1, 130, barHeight + 2);
        graphics.setColor(-659792);
        graphics.fillRect(0, barTop, 130, barHeight);
        graphics.setColor(-13619421);
        graphics.fillRect(0, barTop + barHeight + 1, 130, 1);
        graphics.setClip(0, barTop, 130, barHeight);
    }

    /**
     * White box with a grey outline, used for the menu selection highlight and the current mode
     * icon.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(-5592185);
        graphics.drawRect(x - 1, y + 1, width + 1, height - 3);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y - 1, width - 3, height + 1);
        graphics.setColor(-1);
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.fillRect(x + 1, y, width - 2, height);
    }

    /**
     * Lays out the info text 122 pixels wide for screen 81.
     */
    private void showInfo(int index) {
        setText(index, miscText[infoTextIds[index]], textLayout, 122, 7);
        setScreen(81);
    }

    /**
     * Builds the visible items for a menu. Conditional items are dropped with continue, and
     * toggles swap to the id that shows their state, such as 23 instead of 22 when vibration is
     * off. Items 40 and 47 are built strings, so onMenuAction handles menu 8 by position. Back is
     * offered on menus 1, 2 and 8, and on the language menu once loading is done.
     */
    private void openMenu(int menu) {
        hasBackOption = false;
        int count = 0;
        String[] texts;
        if (menu == 9) {
            count = this.langNames.length;
            texts = this.langNames;
        } else {
            int[] ids = menuItemIds[menu];
            texts = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                String text = null;
                switch (id) {
                    case 5:
                        if (!wapLinkEnabled) {
                            continue;
                        }
                        break;
                    case 7:
                        if (!cheatMenuUnlocked) {
                            continue;
                        }
                        break;
                    case 11:
                        if (this.langNames != null && this.langNames.length > 1) {
                            break;
                        }
                        continue;
                    case 15:
                        if (isDemoMode) {
                            continue;
                        }
                        break;
                    case 16:
                        if (!isDemoMode) {
                            continue;
                        }
                        break;
                    case 20:
                        if (volume == 0) {
                            id = 19;
                            break;
                        }
                        if (!soundOn) {
                            id = 21;
                        }
                        break;
                    case 22:
                        if (!vibrateEnabled) {
                            id = 23;
                        }
                        break;
                    case 24:
                        if (!WorldView.showGlow) {
                            id = 25;
                        }
                        break;
                    case 26:
                        if (!WorldView.showGrid) {
                            id = 27;
                        }
                        break;
                    case 40:
                        text = replaceWithInt(menuText[40], "%n%", soundTestIndex);
                        break;
                    case 47:
                        text = replaceWithInt(menuText[47], "%n%", districtIndex);
                        break;
                    default:
                        break;
                }
                if (text == null) {
                    text = menuText[id];
                }
                texts[count++] = text;
            }
        }
        String[] items = new String[count];
        System.arraycopy(texts, 0, items, 0, count);
        hasBackOption = menu == 1 || menu == 2 || menu == 8 || menu == 9 && loaded;
        setMenuItems(menu, items);
        setScreen(80);
    }

    /**
     * Prepares slide text and screen 10. The start is found by stepping left 8 pixels from the
     * centre until the text is off-screen, so it arrives exactly at the centre: width 40 centres
     * at 45, starts at -43 and reaches 45 after 11 passes.
     */
    private void showSlideText(int kind) {
        this.infoKind = kind;
        switch (kind) {
            case -1:
                switch (gameMode) {
                    case 1:
                        infoText = replaceWithInt(miscText[41], "%n%", stageIndex + 1);
                        break;
                    case 2:
                        setScreen(0);
                        return;
                    case 3:
                        infoText = miscText[27];
                        break;
                    default:
                        infoText = miscText[routeNames[blockIndex]];
                        break;
                }
                break;
            default:
                infoText = miscText[kind];
                break;
        }
        int width = font.stringWidth(infoText);
        textCenterX = 65 - (width >> 1);
        textExitX = 78;
        textX = textCenterX;
        while (textX > -width) {
            textX -= 8;
        }
        bounceIndex = 0;
        slideDone = false;
        bouncing = false;
        leaving = false;
        holdTicks = 8;
        barHeight = 0;
        barTarget = 15;
        setScreen(10);
    }

    /**
     * Action codes come from the base menu code: 0, 1, 4 and 5 only ask for repaints, 2 selects, 3
     * goes back, 6 closes info text and 7 on the main menu reveals the extra item. A selection
     * becomes a menuText index by comparing string references, because items are the same objects
     * as menuText entries; built strings give -1.
     */
    public final void onMenuAction(int action, int index) {
        handled: switch (action) {
            case 0:
            case 1:
                bannerTimer = 2;
                return;
            case 2:
                {
                    clearKeys();
                    // Picking a language reloads the texts and returns to options, or during
                    // loading goes back to the loading screen.
                    if (menuId == 9) {
                        locale = localeCodes[index];
                        if (loaded) {
                            loadTexts();
                            openMenu(1);
                            return;
                        }
                        setScreen(91);
                        return;
                    }
                    String selected = items[index];
                    int length = menuText.length;
                    while (--length >= 0 && selected != menuText[length]) {
                    }
                    selection: switch (menuId) {
                        case 0:
                            switch (length) {
                                case 3:
                                    gameMode = 0;
                                    setScreen(30);
                                    break;
                                case 4:
                                    showInfo(0);
                                    break;
                                case 5:
                                    if (wapLink.toLowerCase().equals("no")) {
                                        try {
                                            infoImage = Image.createImage("/NoWapLink1.png");
                                        } catch (Exception ignored) {
                                        }
                                        setScreen(60);
                                        break;
                                    }
                                    try {
                                        infoImage = Image.createImage("/WapLink1.png");
                                    } catch (Exception ignored) {
                                    }
                                    setScreen(61);
                                    break;
                                case 6:
                                    openMenu(1);
                                    break;
                                case 7:
                                    openMenu(8);
                                    break;
                                case 8:
                                    openMenu(5);
                                    break handled;
                                default:
                                    break handled;
                            }
                            break;
                        case 1:
                            switch (length) {
                                case 10:
                                    openMenu(2);
                                    break;
                                case 11:
                                    openMenu(9);
                                    break;
                                case 12:
                                    showInfo(1);
                                    break;
                                case 13:
                                    showInfo(2);
                                    break;
                                case 14:
                                    openMenu(7);
                                    break handled;
                                default:
                                    break handled;
                            }
                            break;
                        case 2:
                            switch (length) {
                                // Item 19 is offered when volume is 0; choosing it sets volume to
                                // 100 and falls into item 20's handling. Options then reopen at
                                // the same position to show the new toggle text.
                                case 19:
                                    volume = 100;
                                case 20:
                                    soundOn = false;
                                    playSound(6, 1);
                                    break;
                                case 21:
                                    volume = 0;
                                    break;
                                case 22:
                                case 23:
                                    vibrateEnabled = !vibrateEnabled;
                                    break;
                                case 24:
                                case 25:
                                    WorldView.showGlow = !WorldView.showGlow;
                                    break;
                                case 26:
                                case 27:
                                    WorldView.showGrid = !WorldView.showGrid;
                                    break;
                                default:
                                    break;
                            }
                            openMenu(2);
                            selectedItem = index;
                            break handled;
                        case 3:
                            // Pause menu: item 2 resumes, restarting music when soundOn is set; 10
                            // opens options; 15 asks to quit; 16 quits.
                            switch (length) {
                                case 2:
                                    if (soundOn) {
                                        if (gameMode == 3) {
                                            playSound(-1, 0);
                                        } else {
                                            playSound(PBAudio.districtMusic[districtIndex], 0);
                                        }
                                    }
                                    setScreen(0);
                                    break;
                                case 10:
                                    openMenu(2);
                                    break handled;
                                case 15:
                                    openMenu(4);
                                    break;
                                case 16:
                                    resetToMenu();
                                    break;
                                default:
                                    break handled;
                            }
                            break;
                        case 4:
                            switch (length) {
                                case 0:
                                    resetToMenu();
                                    break selection;
                                case 1:
                                    openMenu(3);
                                    selectMenuText(15);
                                    break;
                                default:
                                    break;
                            }
                            break handled;
                        case 5:
                            switch (length) {
                                case 0:
                                    stop();
                                    break selection;
                                case 1:
                                    openMenu(0);
                                    selectMenuText(8);
                                    break;
                                default:
                                    break;
                            }
                            break handled;
                        case 6:
                            switch (length) {
                                case 18:
                                    volume = 100;
                                    break;
                                case 19:
                                    volume = 0;
                                    break;
                                default:
                                    break;
                            }
                            setScreen(91);
                            break handled;
                        case 7:
                            if (length == 0) {
                                resetProgress(false);
                            }
                            openMenu(1);
                            selectMenuText(14);
                            break handled;
                        case 8:
                            // The extra menu is handled by position: 0 unlocks everything, 1 plays
                            // the test sound, 2 starts a gameMode 3 day that returns to the menu
                            // afterwards, and 3 runs the credits.
                            switch (index) {
                                case 0:
                                    resetProgress(true);
                                    modesUnlocked = true;
                                    openMenu(0);
                                    break;
                                case 1:
                                    playSound(soundTestIndex, 1);
                                    mode = 1;
                                    break;
                                case 2:
                                    gameMode = 3;
                                    returnToMenu = true;
                                    resetDayStats();
                                    startDay();
                                    break;
                                case 3:
                                    showCredits();
                                    break selection;
                                default:
                                    break selection;
                            }
                            break handled;
                        default:
                            break;
                    }
                    return;
                }
            case 3:
                if (!hasBackOption) {
                    return;
                }
                // Back from options goes to the pause menu during a day, and to the main options
                // otherwise.
                switch (menuId) {
                    case 1:
                        openMenu(0);
                        selectMenuText(6);
                        break handled;
                    case 2:
                        if (deliveryStarted) {
                            openMenu(3);
                        } else {
                            openMenu(1);
                        }
                        selectMenuText(10);
                        break handled;
                    case 8:
                        openMenu(0);
                        break;
                    case 9:
                        openMenu(1);
                        selectMenuText(11);
                        break handled;
                    default:
                        break;
                }
                return;
            case 4:
            case 5:
                bannerTimer = 2;
                return;
            case 6:
                clearKeys();
                // Closing info text returns to the menu item that opened it; info 3 ends the game.
                switch (textId) {
                    case 0:
                        openMenu(0);
                        selectMenuText(4);
                        return;
                    case 1:
                        openMenu(1);
                        selectMenuText(12);
                        return;
                    case 2:
                        openMenu(1);
                        selectMenuText(13);
                        return;
                    case 3:
                        stop();
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                if (screenId == 80 && menuId == 0) {
                    cheatMenuUnlocked = true;
                    openMenu(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the selection to the item showing that menuText string.
     */
    private void selectMenuText(int index) {
        selectItem(menuText[index]);
    }

    /**
     * Held keys map 0x400 up, 0x800 down, 0x1000 left and 0x2000 right to directions 0, 2, 3 and
     * 1. In play they steer, or, before the junction locks, pick a turn if that exit exists, using
     * the default when none is held. On the map screen they scroll 4 pixels per pass. Queued key
     * presses are then handled per screen.
     */
    private void handleInput() {
        if (screenId == 0 && lockMode == 0) {
            if (junctionActive) {
                if (!junctionNear) {
                    int turn = -1;
                    if ((heldKeys & 0x400) > 0) {
                        turn = 0;
                    } else if ((heldKeys & 0x800) > 0) {
                        turn = 2;
                    } else if ((heldKeys & 0x1000) > 0) {
                        turn = 3;
                    } else if ((heldKeys & 0x2000) > 0) {
                        turn = 1;
                    }
                    if (turn < 0) {
                        turn = defaultTurn;
                    }
                    if ((currentSegment[6] & 1 << turn) > 0) {
                        selectedTurn = turn;
                    }
                }
            } else {
                if ((heldKeys & 0x400) > 0) {
                    WorldView.steer(0);
                } else if ((heldKeys & 0x800) > 0) {
                    WorldView.steer(1);
                }
                if ((heldKeys & 0x1000) > 0) {
                    WorldView.steer(2);
                } else if ((heldKeys & 0x2000) > 0) {
                    WorldView.steer(3);
                }
            }
        } else if (screenId == 35) {
            if ((heldKeys & 0x400) > 0) {
                clampScroll(scrollX, scrollY -= 4);
            } else if ((heldKeys & 0x800) > 0) {
                clampScroll(scrollX, scrollY += 4);
            }
            if ((heldKeys & 0x1000) > 0) {
                clampScroll(scrollX -= 4, scrollY);
            } else if ((heldKeys & 0x2000) > 0) {
                clampScroll(scrollX += 4, scrollY);
            }
        }
        int key;
        while ((key = takeNextKey()) != 0) {
            switch (screenId) {
                case 0:
                    // Key 16384 requests a jump, but only while the camera is not locked.
                    if (key == 16384 && lockMode == 0) {
                        WorldView.jumpRequested = true;
                    }
                    continue;
                case 30:
                    // Keys 4096 and 8192 step left and right. The mode selector wraps between 0
                    // and 2 and skips disabled modes, so right from 0 passes over 1 to 2.
                    if (key == 4096) {
                        do {
                            if (--gameMode < 0) {
                                gameMode = 2;
                            }
                        } while (!modeEnabled[gameMode]);
                        setScreen(30);
                        continue;
                    }
                    if (key == 8192) {
                        do {
                            if (++gameMode >= 3) {
                                gameMode = 0;
                            }
                        } while (!modeEnabled[gameMode]);
                        setScreen(30);
                    }
                    continue;
                case 31:
                    {
                        int delta = 0;
                        // Changing district resets to its first block and to stage district * 5.
                        if (key == 4096 && districtIndex > 0) {
                            delta--;
                        } else if (key == 8192 && districtIndex < 2) {
                            delta++;
                        }
                        if (delta != 0) {
                            districtIndex += delta;
                            blockIndex = 0;
                            stageIndex = districtIndex * 5;
                            setScreen(31);
                        }
                        continue;
                    }
                case 32:
                    {
                        int delta = 0;
                        if (key == 4096 && blockIndex > 0) {
                            delta--;
                        } else if (key == 8192 && blockIndex < 4) {
                            delta++;
                        }
                        if (delta != 0) {
                            blockIndex += delta;
                            stageIndex += delta;
                            setScreen(32);
                        }
                        continue;
                    }
                case 33:
                    if (key == 4096 && stageIndex > 0) {
                        stageIndex--;
                        setScreen(33);
                        continue;
                    }
                    if (key == 8192 && stageIndex < 5) {
                        stageIndex++;
                        setScreen(33);
                    }
                    continue;
                case 80:
                    {
                        boolean changed = false;
                        // On the extra menu, left and right change the sound test index (wrapping
                        // over all sounds) or the district (0 to 2), then rebuild the menu text
                        // keeping the selection.
                        if (this.menuId == 8) {
                            if (selectedItem == 1) {
                                if (key == 4096) {
                                    if (--soundTestIndex < 0) {
                                        soundTestIndex = PBAudio.soundCount - 1;
                                    }
                                    changed = true;
                                } else if (key == 8192) {
                                    if (++soundTestIndex >= PBAudio.soundCount) {
                                        soundTestIndex = 0;
                                    }
                                    changed = true;
                                }
                            } else if (selectedItem == 2) {
                                if (key == 4096) {
                                    if (--districtIndex < 0) {
                                        districtIndex = 2;
                                    }
                                    changed = true;
                                } else if (key == 8192) {
                                    if (++districtIndex >= 3) {
                                        districtIndex = 0;
                                    }
                                    changed = true;
                                }
                            }
                        }
                        if (changed) {
                            int selection = selectedItem;
                            openMenu(8);
                            selectedItem = selection;
                        }
                        continue;
                    }
                case 90:
                    if (key == 1) {
                        dialogRequested = true;
                    }
                    continue;
                case 91:
                    if (loadingIndex == 6) {
                        confirmPressed = true;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Soft key 0 moves forward from selection screens, 1 dismisses hint, result and information
     * screens, 2 steps back, and 3 opens the pause menu from play.
     */
    public final void onSoftKey(int key) {
        switch (key) {
            case 0:
                // Confirming a mode starts from the first stage; gameMode 2 begins a day at once.
                if (screenId == 30) {
                    stageIndex = 0;
                    blockIndex = 0;
                    districtIndex = 0;
                    switch (gameMode) {
                        case 0:
                            setScreen(31);
                            return;
                        case 1:
                            setScreen(33);
                            return;
                        case 2:
                            stopMusic();
                            resetDayStats();
                            startDay();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (screenId == 31) {
                    setScreen(32);
                    return;
                }
                // Confirming on the route or challenge screen starts a fresh day.
                if (screenId != 32 && screenId != 33) {
                    break;
                }
                stopMusic();
                resetDayStats();
                startDay();
                return;
            case 1:
                if (screenId == 1) {
                    hintText = null;
                    hintState = -1;
                    setScreen(0);
                    return;
                }
                // Continuing from the challenge description or the map starts the day's intro.
                if (screenId != 35 && screenId != 34) {
                    if (screenId == 50) {
                        stageIndex = 0;
                        blockIndex = 0;
                        districtIndex = 0;
                        openMenu(0);
                        return;
                    }
                    if (screenId == 41) {
                        showCredits();
                        return;
                    }
                    if (screenId == 40) {
                        if (districtIndex == 2) {
                            setScreen(41);
                            return;
                        }
                        setScreen(32);
                        return;
                    }
                    // After a result, challenges return to their list, a finished block 4 shows
                    // the district ending, and other blocks return to the route screen.
                    if (screenId == 20) {
                        if (gameMode == 1) {
                            setScreen(33);
                            return;
                        }
                        if (blockIndex == 4) {
                            setScreen(40);
                            return;
                        }
                        setScreen(32);
                        return;
                    }
                    if (screenId != 21 && screenId != 22) {
                        // The link screen asks the platform to open wapLink and stops the game; if
                        // that throws, the main menu reopens and the game stops.
                        if (screenId == 61) {
                            clearKeys();
                            try {
                                stop();
                                if (midlet.platformRequest(wapLink)) {
                                    stop();
                                }
                                return;
                            } catch (Exception ex) {
                                openMenu(0);
                                stop();
                                return;
                            }
                        }
                        break;
                    }
                    if (gameMode == 0) {
                        setScreen(32);
                        return;
                    }
                    setScreen(33);
                    return;
                }
                showDayIntro();
                return;
            case 2:
                if (screenId == 30) {
                    openMenu(0);
                    return;
                }
                if (screenId != 31 && screenId != 33) {
                    if (screenId == 32) {
                        setScreen(31);
                        return;
                    }
                    if (screenId != 61 && screenId != 60) {
                        break;
                    }
                    infoImage = null;
                    collectGarbage();
                    openMenu(0);
                    selectMenuText(5);
                    return;
                }
                // Back from the district or challenge lists goes to mode selection, turning
                // gameMode 3 into 0.
                stopMusic();
                if (gameMode == 3) {
                    gameMode = 0;
                }
                setScreen(30);
                return;
            case 3:
                stopMusic();
                clearSoundQueue();
                openMenu(3);
                break;
            default:
                break;
        }
    }

    /**
     * Reads record 0 in exactly the order saveGame writes it, with stages counting down from 14
     * and slots from 21. An empty locale string means none. Any read error returns false, keeping
     * the fields read so far.
     */
    private boolean loadSave() {
        boolean loaded = false;
        byte[] data;
        if ((data = loadRecord(0)) != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(byteStream);
            try {
                locale = stream.readUTF();
                if (locale.equals("")) {
                    locale = null;
                }
                volume = stream.readInt();
                vibrateEnabled = stream.readBoolean();
                soundOn = stream.readBoolean();
                WorldView.showGrid = stream.readBoolean();
                WorldView.showGlow = stream.readBoolean();
                int stage = 15;
                while (--stage >= 0) {
                    bestMoney[stage] = stream.readInt();
                    bestTime[stage] = stream.readInt();
                    bestSales[stage] = stream.readInt();
                    bestSalesTarget[stage] = stream.readInt();
                    int slot = 22;
                    while (--slot >= 0) {
                        servedSlots[stage][slot] = stream.readBoolean();
                    }
                }
                int challenge = 6;
                while (--challenge >= 0) {
                    challengeBests[challenge] = stream.readInt();
                }
                modesUnlocked = stream.readBoolean();
                loaded = true;
            } catch (Exception ignored) {
            }
        }
        return loaded;
    }

    /**
     * Writes the settings, per-stage bests and cleared slots, challenge bests and the unlock flag.
     * Refused once saveDisabled is set.
     */
    private boolean saveGame() {
        if (saveDisabled) {
            return false;
        }
        byte[] data = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);
        try {
            if (locale == null) {
                stream.writeUTF("");
            } else {
                stream.writeUTF(locale);
            }
            stream.writeInt(volume);
            stream.writeBoolean(vibrateEnabled);
            stream.writeBoolean(soundOn);
            stream.writeBoolean(WorldView.showGrid);
            stream.writeBoolean(WorldView.showGlow);
            int stage = 15;
            while (--stage >= 0) {
                stream.writeInt(bestMoney[stage]);
                stream.writeInt(bestTime[stage]);
                stream.writeInt(bestSales[stage]);
                stream.writeInt(bestSalesTarget[stage]);
                int slot = 22;
                while (--slot >= 0) {
                    stream.writeBoolean(servedSlots[stage][slot]);
                }
            }
            int challenge = 6;
            while (--challenge >= 0) {
                stream.writeInt(challengeBests[challenge]);
            }
            stream.writeBoolean(modesUnlocked);
            data = byteStream.toByteArray();
            stream.close();
        } catch (Exception ignored) {
        }
        return saveRecord(0, data);
    }

    /**
     * Returns the collision flag of the cell under a world point, or 0 when its block is not
     * cached. Flags below 13 cover only some quarters. At x 300, y 400 the point lies in the
     * bottom-left quarter of cell (1, 1), index 2, so flag 3 stays 3 while flag 4 becomes 0.
     */
    public final int getTileAt(int x, int y) {
        int cellX = x / 256;
        int cellY = y / 256;
        int blockX = cellX - cellX % 8;
        int blockY = cellY - cellY % 8;
        int key = blockX << 12 | blockY;
        byte[] flags = null;
        int slot = cachedBlockCount;
        while (--slot >= 0) {
            if (tileKeys[slot] == key) {
                flags = tileCellFlags[slot];
                break;
            }
        }
        if (flags == null) {
            return 0;
        }
        byte value;
        if ((value = flags[cellX - blockX + (cellY - blockY) * 8]) < cornerMasks.length) {
            // Some tiles only cover part of the cell; check the quarter that was hit.
            int halfX = x / 128 & 1;
            int halfY = y / 128 & 1;
            if (cornerMasks[value][halfX + (halfY << 1)] == 0) {
                value = 0;
            }
        }
        return value;
    }

    /**
     * Breaks the nearest fixture of the matching side in the hit cell's column or the one to its
     * left, at or above the hit row; a fixture already broken is ignored. Subscriber houses lose
     * their delivery and 150 money, and houses without a subscriber pay damageRewards in gameMode
     * 0. The hit count also blocks later deliveries, because tryDeliver requires it to be 0.
     */
    public final void hitFixture(int x, int y, int side) {
        int cellX = x / 256;
        int cellY = y / 256;
        int houseIndex = findHouseAt(cellX, cellY);
        int[] house;
        int kind = (house = houseRecords[houseIndex])[1];
        byte[] fixtures = houseFixtures[kind];
        int relativeX = cellX - house[4];
        int relativeY = cellY - house[5];
        int bestDx = 0;
        int bestDy = -1;
        int bestFixture = -1;
        byte bestTile = -1;
        int fixture = 0;
        for (int j = 1; j < fixtures.length; j += 3) {
            byte fixtureX = fixtures[j];
            byte fixtureY = fixtures[j + 1];
            int dx;
            if ((dx = relativeX - fixtureX) == 0 || dx == 1) {
                byte tile = fixtures[j + 2];
                int dy;
                if (fixtureSide[tile] == side && (dy = relativeY - fixtureY) >= 0 && (bestDy < 0 || dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    bestTile = tile;
                    bestFixture = fixture;
                }
            }
            fixture++;
        }
        int hitX = cellX - bestDx;
        int hitY = cellY - bestDy;
        int slot = tileToSlot[bestTile];
        byte broken = brokenFixtures[bestTile];
        if (fixtureStates[houseIndex][bestFixture] == broken) {
            return;
        }
        fixtureStates[houseIndex][bestFixture] = broken;
        updateFixtureTile(broken, hitX, hitY);
        int reward = 0;
        int subscriberSlot = house[3];
        int hits = house[6]++;
        if (subscriberSlot >= 0) {
            if (slotUsed[subscriberSlot] != 0) {
                subscriberCount--;
                slotUsed[subscriberSlot] = 0;
            }
            if (side == 0) {
                playEffect(12, 0);
                reward = -150;
            } else {
                reward = -150;
            }
        } else if (gameMode == 0) {
            if (hits >= damageRewards.length) {
                hits = damageRewards.length - 1;
            }
            reward = damageRewards[hits];
        }
        addMoney(reward);
        // Side 0 also spawns debris at the fixture's sub-cell offset.
        if (side == 0) {
            WorldView debris;
            (debris = WorldView.spawnEffect(null, 2)).posX = hitX * 256 + offsetXUnits[slot] * 32;
            debris.posY = hitY * 256 + offsetYUnits[slot] * 32;
        }
    }

    /**
     * Paints the tile straight into each cached block it overlaps, without the layer merge that
     * buildBlock does.
     */
    private void updateFixtureTile(int tile, int x, int y) {
        short definition;
        int width = ((definition = fixtureTileDefs[tile]) >> 2 & 3) + 1;
        int height = (definition & 3) + 1;
        int slot = cachedBlockCount;
        while (--slot >= 0) {
            int key;
            int blockX = (key = tileKeys[slot]) >> 12;
            int blockY = key & 0xfff;
            int dx = x - blockX;
            int dy = y - blockY;
            if (dx < 8 && dy < 8 && dx + width > 0 && dy + height > 0) {
                paintTileCell(definition, dx, dy, dx + dy * 8, tileCells[slot]);
            }
        }
    }

    /**
     * Money never goes below zero: with 100 held, -150 takes only 100. The change is added to
     * moneyDelta so the HUD counts it.
     */
    public final void addMoney(int amount) {
        if (money + amount < 0) {
            amount = -money;
        }
        moneyDelta += amount;
        money += amount;
    }

    /**
     * Caps papers at 10 and restarts the refill countdown.
     */
    private void addPapers(int amount) {
        if (papers + amount > 10) {
            amount = 10 - papers;
        }
        paperDelta += amount;
        papers += amount;
        paperDeltaTicks = 0;
    }

    /**
     * Delivers with kind 2 to the house registered for the slot.
     */
    public final boolean deliverToSlot(int slot) {
        return tryDeliver(houseAtSlot[slot], 2);
    }

    /**
     * Works only for an undamaged subscriber house. A better delivery pays the difference, so
     * going from kind 1 (100) to kind 2 (250) pays 150, while an equal or worse one pays nothing.
     * The subscriber count rises only on the slot's first delivery. Returns true for any accepted
     * delivery.
     */
    public final boolean tryDeliver(int[] house, int deliveryKind) {
        int slot = house[3];
        if (house[6] <= 0 && slot >= 0) {
            int previous = slotUsed[slot];
            int gain;
            if ((gain = deliveryRewards[deliveryKind] - deliveryRewards[previous]) <= 0) {
                gain = 0;
            } else {
                slotUsed[slot] = deliveryKind;
            }
            if (previous == 0) {
                subscriberCount++;
            }
            if (deliveryKind == 2) {
                playEffect(7, 0);
            } else {
                playEffect(8, 0);
            }
            if (gain > 0) {
                addMoney(gain);
            }
            return true;
        }
        return false;
    }

    public final void applyTip(int bonus) {
        addMoney(bonusRewards[bonus]);
    }

    /**
     * Item 0 refills papers, 1 adds a life and 2 pays 1000.
     */
    public final void collectItem(int item) {
        switch (item) {
            case 0:
                addPapers(10);
                break;
            case 1:
                spareCopies++;
                setHint(0);
                break;
            case 2:
                addMoney(1000);
                setHint(0);
                break;
            default:
                break;
        }
        playEffect(9, 0);
    }

    /**
     * Stops the clock and shows the crash screen without costing a life.
     */
    public final void crash() {
        clearSoundQueue();
        playEffect(10, 0);
        vibrate(500);
        timerRunning = false;
        setScreen(2);
    }

    /**
     * Costs a life, freezes the camera and stops the clock; in gameMode 0 the result headline also
     * becomes 0.
     */
    public final void loseLife(WorldView cause, boolean withSound) {
        clearSoundQueue();
        if (withSound) {
            playEffect(10, 0);
        }
        if (gameMode == 0) {
            resultKind = 0;
            flashTimer = 25;
            setHint(2);
        }
        spareCopies--;
        lockMode = 3;
        timerRunning = false;
        vibrate(500);
        setScreen(2);
    }

    /**
     * Moves onto the segment that leaves the current one's end in the given direction; if none
     * matches, the current segment stays. Clears the junction and the camera turn hold.
     */
    public final void chooseSegment(int direction) {
        int s = segmentCount;
        while (--s >= 0) {
            int[] segment;
            if ((segment = segments[s])[0] == direction && segment[1] == currentSegment[3]
                    && segment[2] == currentSegment[4]) {
                currentSegment = segment;
                break;
            }
        }
        player.setSegment(currentSegment);
        junctionActive = false;
        cameraSnap = false;
    }

    /**
     * A delay of 0 plays now; otherwise the sound is queued that many update passes ahead. Refused
     * when soundCooldown exceeds the delay, or when soundOn is set and the sound does not play
     * over music.
     */
    public final boolean playEffect(int sound, int delay) {
        if (sound >= 0 && soundCooldown <= delay) {
            if (soundOn && !PBAudio.playsOverMusic[sound]) {
                return false;
            }
            if (delay == 0) {
                playSound(sound, 1);
            } else {
                soundDelays[sound] = delay;
            }
            return true;
        }
        return false;
    }

    /**
     * Maps an entity effect number to its sound through PBAudio.effectIds and plays it now.
     */
    public final void playEntityEffect(int effect) {
        playEffect(PBAudio.effectIds[effect], 0);
    }

    /**
     * Cancels every queued sound.
     */
    private void clearSoundQueue() {
        int sound = PBAudio.soundCount;
        while (--sound >= 0) {
            soundDelays[sound] = 0;
        }
        soundCooldown = 0;
    }

    /**
     * Keeps up to 16 built blocks around a 120x90 window starting 6 pixels before the camera. The
     * window is shifted one cell ahead only when one axis carries the whole movement; integer
     * division leaves 0 otherwise, so dx 3, dy 0 shifts x by 6 while dx 3, dy -1 shifts nothing.
     * Blocks outside the window are evicted by swapping with the last live slot so their arrays
     * are reused. Missing blocks are built when visible, on reset or force, and otherwise at most
     * one per call.
     */
    private void updateBlockCache(boolean reset, boolean force) {
        if (reset) {
            cachedBlockCount = 0;
        }
        int dx = cameraX - lastCameraX;
        int dy = cameraY - lastCameraY;
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int distance = absX < absY ? absY : absX;
        int viewX = cameraX - 6;
        int viewY = cameraY - 6;
        if (!force && distance != 0) {
            // Look one cell ahead in the direction of movement.
            viewX += dx / distance * 6;
            viewY += dy / distance * 6;
        }
        int slot = cachedBlockCount;
        while (--slot >= 0) {
            int key;
            int blockX = ((key = tileKeys[slot]) >> 12) * 6;
            int blockY = (key & 0xfff) * 6;
            boolean outside = !(blockX + 48 >= viewX && blockX < viewX + 120 && blockY < viewY + 90
                    && blockY + 48 >= viewY);
            if (outside) {
                short[] cells = tileCells[slot];
                byte[] flags = tileCellFlags[slot];
                cachedBlockCount--;
                tileKeys[slot] = tileKeys[cachedBlockCount];
                tileCells[slot] = tileCells[cachedBlockCount];
                tileCellFlags[slot] = tileCellFlags[cachedBlockCount];
                tileKeys[cachedBlockCount] = 0;
                tileCells[cachedBlockCount] = cells;
                tileCellFlags[cachedBlockCount] = flags;
            }
        }
        int firstColumn = viewX / 48;
        int firstRow = viewY / 48;
        int firstBlockX = firstColumn * 8;
        int blockY = firstRow * 8;
        int startX = firstBlockX * 6 - viewX;
        int y = blockY * 6 - viewY;
        int built = 0;
        int x = startX;
        int blockX = firstBlockX;
        while (y < 90) {
            int key = blockX << 12 | blockY;
            boolean cached = false;
            int k = cachedBlockCount;
            while (--k >= 0) {
                if (tileKeys[k] == key) {
                    cached = true;
                    break;
                }
            }
            boolean visible = x + viewX + 48 >= cameraX && x + viewX < cameraX + 108 && y + viewY + 48 >= cameraY
                    && y + viewY < cameraY + 78;
            if (!cached && cachedBlockCount < 16 && (visible || reset || force || built == 0)) {
                buildBlock(key, blockX, blockY);
                built++;
            }
            x += 48;
            blockX += 8;
            if (x >= 120) {
                x = startX;
                blockX = firstBlockX;
                y += 48;
                blockY += 8;
            }
        }
    }

    /**
     * Composes a block's 64 cells in three layers (roads, houses, fixtures), each painted into
     * tileScratch and merged with resolveTileCell so later layers cut earlier tiles. Collision
     * flags come from the roads, overridden by house flags.
     */
    private void buildBlock(int key, int blockX, int blockY) {
        short[] cells = tileCells[cachedBlockCount];
        byte[] flags = tileCellFlags[cachedBlockCount];
        tileKeys[cachedBlockCount] = key;
        int i = 64;
        while (--i >= 0) {
            cells[i] = -1;
            flags[i] = 0;
        }
        int j = 64;
        while (--j >= 0) {
            tileScratch[j] = -1;
        }
        // Roads, starting three cells before the block so that larger tiles overlapping it are included.
        byte[] roadRow = null;
        byte[] flagRow = null;
        int cellX = -3;
        int cellY = -3;
        // -27 is cell (-3, -3), since -3 + -3 * 8 = -27. The road row is looked up again whenever
        // a row starts or the walk crosses into another 24-cell chunk.
        int index = -27;
        int roadX = 0;
        int roadIndex = 0;
        while (index < 64) {
            if (roadX >= 24) {
                roadRow = null;
            }
            if (cellX >= 8) {
                cellX = -3;
                cellY++;
                index = -3 + cellY * 8;
                roadRow = null;
            }
            int mapX = blockX + cellX;
            int mapY = blockY + cellY;
            if (mapX >= 0 && mapY >= 0) {
                if (roadRow == null) {
                    int rowY = mapY % 24;
                    roadIndex = (roadX = mapX % 24) + rowY * 24;
                    int chunkX = mapX / 24;
                    int chunkY = mapY / 24;
                    byte road = mapData[chunkX + chunkY * mapWidth];
                    roadRow = activeRoadTiles[road];
                    flagRow = activeRoadFlags[road];
                }
                if (cellX >= 0 && cellY >= 0) {
                    flags[index] = flagRow[roadIndex];
                }
                int tile;
                if ((tile = roadRow[roadIndex] & 0xff) != 255) {
                    paintTileCell(roadTileDefs[tile], cellX, cellY, index, tileScratch);
                }
            }
            index++;
            cellX++;
            roadIndex++;
            roadX++;
        }
        resolveTileCell(cells);
        int k = 64;
        while (--k >= 0) {
            tileScratch[k] = -1;
        }
        // Houses overlapping the block.
        int[] nearby = new int[8];
        // At most 8 houses can be remembered per block for the fixture layer.
        int nearbyCount = 0;
        int h = houseCount;
        while (--h >= 0) {
            int[] house;
            int kind;
            int type = houseType(kind = (house = houseRecords[h])[1]);
            int houseX = house[4];
            int houseY = house[5];
            int width = houseWidths[type];
            int height = houseHeights[type];
            if (houseX + width > blockX && houseX < blockX + 8 && houseY + height > blockY && houseY < blockY + 8) {
                nearby[nearbyCount++] = h;
                byte[] tiles = houseTiles[kind];
                byte[] tileFlags = houseFlags[kind];
                int offsetX = houseX - blockX;
                int offsetY = houseY - blockY;
                for (int row = 0; row < height && offsetY + row < 8; row++) {
                    int source = row * width;
                    int target = (offsetY + row) * 8 + offsetX;
                    int column = 0;
                    while (column < width && offsetX + column < 8) {
                        // Only cells inside the block take flags; tiles starting outside are
                        // clipped by paintTileCell.
                        if (offsetX + column >= 0 && offsetY + row >= 0 && tileFlags[source] != -1) {
                            flags[target] = tileFlags[source];
                        }
                        int tile;
                        if ((tile = tiles[source] & 0xff) != 255) {
                            paintTileCell(roadTileDefs[tile], column + offsetX, row + offsetY, target, tileScratch);
                        }
                        column++;
                        source++;
                        target++;
                    }
                }
            }
        }
        resolveTileCell(cells);
        int m = 64;
        while (--m >= 0) {
            tileScratch[m] = -1;
        }
        // Fixtures (mailboxes, doors and the like) of those houses, in their current state.
        int n = nearbyCount;
        while (--n >= 0) {
            int[] house;
            int kind = (house = houseRecords[nearby[n]])[1];
            int offsetX = house[4] - blockX;
            int offsetY = house[5] - blockY;
            byte[] fixtures = houseFixtures[kind];
            byte[] states = fixtureStates[nearby[n]];
            int f = 1;
            int fixture = 0;
            while (f < fixtures.length) {
                byte fixtureX = fixtures[f];
                if (offsetX + fixtureX < 8) {
                    byte fixtureY = fixtures[f + 1];
                    if (offsetY + fixtureY < 8) {
                        int target = (offsetY + fixtureY) * 8 + offsetX + fixtureX;
                        byte tile = fixtures[f + 2];
                        // A stored state, such as a broken or delivered tile, replaces the
                        // original fixture tile.
                        if (states[fixture] >= 0) {
                            tile = states[fixture];
                        }
                        paintTileCell(fixtureTileDefs[tile], fixtureX + offsetX, fixtureY + offsetY, target,
                                tileScratch);
                    }
                }
                f += 3;
                fixture++;
            }
        }
        resolveTileCell(cells);
        cachedBlockCount++;
    }

    /**
     * Writes a tile code into an 8x8 layer at its top-left cell. Width is bits 2-3 plus one and
     * height bits 0-1 plus one. Source x is bits 9-13 when bit 15 is set and bits 6-7 otherwise;
     * source y is bits 4-8 or bits 4-5. Parts past the block's right or bottom edge are cut. A
     * tile starting left of or above the block is anchored at column or row 0 with its source
     * moved: x -1 with width 3 becomes index + 1, source x + 1, width 2.
     */
    private static void paintTileCell(int code, int x, int y, int index, short[] target) {
        boolean secondSet = (0x8000 & code) != 0;
        int width = (code >> 2 & 3) + 1;
        if (x + width <= 0) {
            return;
        }
        int height = (code & 3) + 1;
        if (y + height <= 0) {
            return;
        }
        if (x + width > 8) {
            width = 8 - x;
        }
        if (y + height > 8) {
            height = 8 - y;
        }
        // Clip tiles that start left of or above the block by moving their source position.
        if (x < 0) {
            int sourceX = secondSet ? code >> 9 & 0x1f : code >> 6 & 3;
            index -= x;
            int newSourceX = sourceX - x;
            width += x;
            if (secondSet) {
                code = code & 0xc1ff | newSourceX << 9;
            } else {
                code = code & 0xff3f | newSourceX << 6;
            }
        }
        if (y < 0) {
            int sourceY = secondSet ? code >> 4 & 0x1f : code >> 4 & 3;
            index -= y * 8;
            int newSourceY = sourceY - y;
            height += y;
            if (secondSet) {
                code = code & 0xfe0f | newSourceY << 4;
            } else {
                code = code & 0xffcf | newSourceY << 4;
            }
        }
        target[index] = (short) (code & 0xfff0 | width - 1 << 2 | height - 1);
    }

    /**
     * Marks the cells the new layer covers, cuts each existing tile so it keeps only cells the
     * layer leaves free, then lays the new tiles on top. An existing tile keeps its top rows down
     * to the first row where coverage changes in any column. Uncovered runs in that band become
     * separate tiles with shifted source x. Any rows left below become a new tile anchored that
     * many rows down, which the forward scan then cuts in turn.
     */
    private void resolveTileCell(short[] cells) {
        for (int i = 0; i < 64; i++) {
            tileOccupancy[i] = 0;
        }
        for (int i = 0; i < 64; i++) {
            short cell;
            if ((cell = tileScratch[i]) != -1) {
                int width = (cell >> 2 & 3) + 1;
                int height = (cell & 3) + 1;
                int index = i;
                int left = width;
                int row = 0;
                while (true) {
                    tileOccupancy[index] = 1;
                    index++;
                    if (--left <= 0) {
                        if (++row >= height) {
                            break;
                        }
                        index = i + row * 8;
                        left = width;
                    }
                }
            }
        }
        // Split the existing tiles around the cells the new layer covers.
        for (int i = 0; i < 64; i++) {
            short cell;
            if ((cell = cells[i]) != -1) {
                int width = (cell >> 2 & 3) + 1;
                int height = (cell & 3) + 1;
                int sourceX;
                int sourceY;
                if ((cell & 0x8000) != 0) {
                    sourceX = cell >> 9 & 0x1f;
                    sourceY = cell >> 4 & 0x1f;
                } else {
                    sourceX = cell >> 6 & 3;
                    sourceY = cell >> 4 & 3;
                }
                cells[i] = -1;
                int visibleRows = height;
                int column = 0;
                int runStart = -1;
                int runLength = 0;
                while (true) {
                    if (column < width) {
                        int row = 0;
                        int at = i + column;
                        byte previous = 0;
                        while (row < visibleRows) {
                            if (row > 0 && tileOccupancy[at] != previous) {
                                visibleRows = row;
                                break;
                            }
                            previous = tileOccupancy[at];
                            row++;
                            at += 8;
                        }
                    }
                    if (column < width && tileOccupancy[i + column] == 0) {
                        runLength++;
                        if (runStart < 0) {
                            runStart = column;
                        }
                    } else {
                        if (runLength > 0) {
                            if ((cell & 0x8000) != 0) {
                                cells[i + runStart] = (short) (cell & 0xc1f3 | sourceX + runStart << 9
                                        | runLength - 1 << 2);
                            } else {
                                cells[i + runStart] = (short) (cell & 0xff33 | sourceX + runStart << 6
                                        | runLength - 1 << 2);
                            }
                            runLength = 0;
                            runStart = -1;
                        }
                        if (column >= width) {
                            if (visibleRows != height) {
                                int c = width;
                                while (--c >= 0) {
                                    short other;
                                    if ((other = cells[i + c]) != -1) {
                                        cells[i + c] = (short) (other & 0xfffc | visibleRows - 1);
                                    }
                                }
                                if ((cell & 0x8000) != 0) {
                                    cells[i + 8 * visibleRows] = (short) (cell & 0xfe0c | sourceY + visibleRows << 4
                                            | height - (visibleRows + 1));
                                } else {
                                    cells[i + 8 * visibleRows] = (short) (cell & 0xffcc | sourceY + visibleRows << 4
                                            | height - (visibleRows + 1));
                                }
                            }
                            // Skips over the anchors just written for this tile's runs.
                            i += width - 1;
                            break;
                        }
                    }
                    column++;
                }
            }
        }
        for (int i = 0; i < 64; i++) {
            if (tileScratch[i] != -1) {
                cells[i] = tileScratch[i];
            }
        }
    }

    /**
     * Places 40 particles at random positions, drift phases and colours in the 160 shorts
     * allocated in load step 14.
     */
    private void initConfetti() {
        int index = 0;
        int count = 40;
        while (--count >= 0) {
            confettiData[index++] = (short) randomInt(130);
            confettiData[index++] = (short) randomInt(130);
            confettiData[index++] = (short) randomInt(confettiDrift.length);
            confettiData[index++] = (short) randomInt(confettiColors.length);
        }
    }

    /**
     * Each particle falls 1 pixel per pass. With a one-in-four chance it jumps to a random drift
     * phase; otherwise it advances one phase. x wraps across 130 pixels, and at the bottom the
     * particle restarts at the top with a new x and colour.
     */
    private void updateConfetti() {
        int index = 0;
        int count = 40;
        while (--count >= 0) {
            short x = confettiData[index];
            int y = confettiData[index + 1];
            int drift = confettiData[index + 2];
            if (randomInt(4) == 0) {
                drift = randomInt(confettiDrift.length);
            } else {
                drift++;
                if (drift >= confettiDrift.length) {
                    drift = 0;
                }
            }
            int newX = x + confettiDrift[drift];
            y++;
            if (newX < 0) {
                newX += 130;
            } else if (newX >= 130) {
                newX -= 130;
            }
            if (y >= 130) {
                newX = randomInt(130);
                y -= 130;
                confettiData[index + 3] = (short) randomInt(confettiColors.length);
            }
            confettiData[index++] = (short) newX;
            confettiData[index++] = (short) y;
            confettiData[index++] = (short) drift;
            index++;
        }
    }

    /**
     * Sizes of 1 to 3 pixels are picked anew every frame, so particles flicker.
     */
    private void drawConfetti(Graphics graphics) {
        int index = 0;
        int count = 40;
        while (--count >= 0) {
            short x = confettiData[index++];
            short y = confettiData[index++];
            short color = confettiData[++index];
            int rgb = confettiColors[color];
            int width = randomInt(3);
            int height = randomInt(3);
            graphics.setColor(rgb);
            graphics.fillRect(x, y, width + 1, height + 1);
            index++;
        }
    }

    /**
     * Stage index is district * 5 + block. Each district's first block is open with its starting
     * target and later blocks are locked (target 0). unlockAll opens every block and marks every
     * slot as served.
     */
    private void resetProgress(boolean unlockAll) {
        int stage = 0;
        for (int district = 0; district < 3; district++) {
            int block = 0;
            while (block < 5) {
                bestSales[stage] = 0;
                bestTime[stage] = 0;
                bestMoney[stage] = 0;
                bestSalesTarget[stage] = block != 0 && !unlockAll ? 0 : initialSubscribers[district];
                int slot = 22;
                while (--slot >= 0) {
                    servedSlots[stage][slot] = unlockAll;
                }
                block++;
                stage++;
            }
        }
    }

    /**
     * Hint 3 queues the hint that updateGameplay then shows on screen 1.
     */
    public final void setHint(int hint) {
        if (hint == 3) {
            hintState = 0;
            return;
        }
    }

    /**
     * Shows the tutorial line through the hint panel.
     */
    public final void showTutorialText(int index) {
        hintText = tutorialText[index];
        setHint(3);
    }

    /**
     * Leaves the day, unlocks the other modes and opens the main menu.
     */
    public final void resetToMenu() {
        deliveryStarted = false;
        modesUnlocked = true;
        stopMusic();
        openMenu(0);
    }
}
