import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The entities of a day. One instance is one entity; the statics hold the day: the rider, its
 * steering, hop and route, the pooled entities, the visible list and the tutorial. Positions are
 * world units, 256 per 6-pixel cell. Directions are 0 north-east, 1 east, 2 south-west and 3 west;
 * the side of a segment where PaperboyGame.computeOverlap is positive is the house side. Entities
 * call back into the game for everything that scores.
 *
 * Entity kinds given to setType: 0 rider, 1 paper, 2 mailbox target, 3 hazard, 4 pickup, 5
 * scenery, 6 effect, 7 walker. Kinds 0, 1 and 6 take their record from sprites, the others from
 * tiles. Info bytes of a record: [0] id, [1] kind, [2] sheet, [3] [4] box width and height in
 * 32-unit steps, [5] item, lane or tip index, [6] walker speed, [7] effect number, [8] frame delay,
 * [9] kept off the route.
 */
public final class WorldView {
    public static int direction;
    public static int nextDirection;
    /**
     * Rider speed, 16 to 48; the rider moves speed * 4 units a pass.
     */
    public static int speed;
    /**
     * Counts down once set and calls resetActors at 0.
     */
    public static int fadeTicks;
    public static boolean jumpRequested;
    public static boolean showGlow;
    public static boolean showGrid;
    public static int worldWidth;
    public static int worldHeight;
    /**
     * Height in pixels per pass of a paper's flight and of the rider's hop.
     */
    public static byte[] flightHeights;
    public static byte[] hopHeights;
    public static FrameTable[] actorFrames = new FrameTable[5];
    public static FrameTable actorFrame;
    /**
     * Records by id: a list of byte lists, the first being the info and the rest frame lists.
     */
    public static byte[][][] sprites = new byte[16][][];
    public static byte[][][] tiles = new byte[128][][];
    /**
     * Scenery variants for the lawns of houses without a subscriber.
     */
    public static final int[] scenery = { 5, 6, 7, 8, 9, 10, 11, 12 };

    public int posX;
    public int posY;
    public int screenX;
    public int screenY;
    public int slot;
    public int[] segment;

    /**
     * Keys (0 up, 1 down, 2 left, 3 right) that speed up, slow down, move toward the houses and
     * away from them, per direction.
     */
    private static final int[] fasterKeys = { 0, 3, 1, 2 };
    private static final int[] slowerKeys = { 1, 2, 0, 3 };
    private static final int[] inwardKeys = { 2, 0, 2, 0 };
    private static final int[] outwardKeys = { 3, 1, 3, 1 };
    /**
     * Step in x and y per unit along each direction.
     */
    private static final int[] alongX = { 1, 1, -1, -1 };
    private static final int[] alongY = { -1, 0, 1, 0 };
    /**
     * The road band the map draws around a segment line, in computeOverlap units: up to 1280
     * toward the houses and 896 away from them.
     */
    private static final int bandInner = 1280;
    private static final int bandOuter = -896;
    /**
     * Rider record lists: 1 to 4 riding per direction, 5 crashed, 6 won, 7 lost.
     */
    private static final int crashedList = 5;
    private static final int wonList = 6;
    private static final int lostList = 7;
    /**
     * Sprite record shown when a paper knocks something over.
     */
    private static final int knockEffect = 3;

    private static PaperboyGame game;
    private static final WorldView[] pool = new WorldView[128];
    private static final WorldView[] visible = new WorldView[128];
    private static int visibleCount;
    private static final TiledSprite[] sheets = new TiledSprite[6];
    private static WorldView player;
    private static boolean noHouses;
    private static boolean crashed;
    private static boolean finished;
    /**
     * Pass of the rider's hop, -1 on the ground.
     */
    private static int hop;
    private static int steerKeys;
    /**
     * Step per pass of a paper thrown now, set by aimThrow.
     */
    private static int throwX;
    private static int throwY;
    /**
     * Tutorial table of {distance in cells, text index} pairs, the next pair, and the units ridden.
     */
    private static short[] demoTable;
    private static int demoIndex;
    private static int ridden;

    private boolean active;
    private int kind;
    private byte[][] record;
    private byte[] info;
    private int sheet;
    private final LoopCursor anim = new LoopCursor();
    /**
     * Pass of a paper's flight, -1 once it rests in a mailbox.
     */
    private int flight;
    private int moveX;
    private int moveY;
    private int startX;
    private int startY;
    private int walkStep;

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new WorldView();
        }
    }

    public static void attach(PaperboyGame screen) {
        game = screen;
    }

    /**
     * Reads the six sheet images of /actors.bin, which every district shares: five for
     * actorFrames, the last for actorFrame (rider, paper and effects).
     */
    public static void loadScene(int district) throws IOException {
        game.openResource("/actors.bin");
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = new TiledSprite(game.readImage(), 0, 0, 0);
            sheets[i].animation = i < actorFrames.length ? actorFrames[i] : actorFrame;
        }
        game.closeResource();
    }

    /**
     * Empties the pool, makes the rider and resets the day's state.
     */
    public static void load(int district, int block, boolean withoutHouses) {
        for (int i = 0; i < pool.length; i++) {
            pool[i].active = false;
        }
        visibleCount = 0;
        player = newEntity();
        player.setType(0, 0);
        noHouses = withoutHouses;
        demoTable = null;
        game.hideLives = false;
        jumpRequested = false;
        crashed = false;
        finished = false;
        hop = -1;
        steerKeys = 0;
        fadeTicks = 0;
        ridden = 0;
    }

    public static WorldView getPlayer() {
        return player;
    }

    public static WorldView newEntity() {
        int i = 0;
        while (pool[i].active) {
            i++;
        }
        WorldView entity = pool[i];
        entity.active = true;
        entity.slot = -1;
        entity.segment = null;
        return entity;
    }

    public static byte[] entityInfo(int variant) {
        return tiles[variant][0];
    }

    /**
     * Distance from the segment's start: along x for directions 1 and 3, half the difference of
     * the x and y offsets for the diagonals.
     */
    public static int distanceAlong(int[] segment, int x, int y) {
        int dx = x - segment[1];
        int distance = segment[0] == 1 || segment[0] == 3 ? dx : (dx - (y - segment[2])) / 2;
        return distance < 0 ? -distance : distance;
    }

    /**
     * Upright, on the ground, at speed 32, heading d.
     */
    public static void setDirection(int d) {
        direction = nextDirection = d;
        crashed = false;
        hop = -1;
        speed = 32;
        player.anim.init(player.record[1 + d], player.info[8], 0);
    }

    /**
     * Key 0 up, 1 down, 2 left or 3 right is held; the next updateAll applies it.
     */
    public static void steer(int key) {
        steerKeys |= 1 << key;
    }

    public static void turnTo(int d) {
        nextDirection = d;
    }

    public static void startJunction() {
        if (speed > 32) {
            speed = 32;
        }
    }

    public static void setFinished(boolean won) {
        finished = true;
        speed = 0;
        player.anim.init(player.record[won ? wonList : lostList], player.info[8], 0);
    }

    /**
     * The tutorial: each {distance, text} pair of the table shows its text once the rider has
     * ridden that many cells.
     */
    public static void startDemo(short[] table) {
        demoTable = table;
        demoIndex = 0;
        game.hideLives = true;
    }

    /**
     * Walkers back to their start; papers in flight and effects removed.
     */
    public static void resetActors() {
        for (int i = 0; i < pool.length; i++) {
            WorldView entity = pool[i];
            if (!entity.active) {
                continue;
            }
            if (entity.kind == 7) {
                entity.posX = entity.startX;
                entity.posY = entity.startY;
                entity.walkStep = entity.info[6];
                entity.update(true);
            } else if (entity.kind == 1 && entity.flight >= 0 || entity.kind == 6) {
                entity.active = false;
            }
        }
    }

    /**
     * An effect showing sprite record n once, at the target when there is one.
     */
    public static WorldView spawnEffect(WorldView target, int n) {
        WorldView effect = newEntity();
        effect.setType(6, n);
        if (target != null) {
            effect.moveTo(target.posX, target.posY, false);
        }
        return effect;
    }

    /**
     * Frozen passes only recompute screen positions. Live passes steer and move the rider, then
     * update every entity, check the rider's collisions and the tutorial.
     */
    public static void updateAll(boolean frozen) {
        if (!frozen) {
            ride();
        }
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].active) {
                pool[i].update(frozen);
            }
        }
        if (frozen) {
            return;
        }
        collide();
        if (demoTable != null && demoIndex < demoTable.length && ridden / 256 >= demoTable[demoIndex]) {
            game.showTutorialText(demoTable[demoIndex + 1]);
            demoIndex += 2;
        }
        if (fadeTicks > 0 && --fadeTicks == 0) {
            resetActors();
        }
    }

    /**
     * Rebuilds the visible list in screenY order, unless skipped and not forced.
     */
    public static void updateView(boolean force, boolean skip) {
        if (skip && !force) {
            return;
        }
        visibleCount = 0;
        for (int i = 0; i < pool.length; i++) {
            WorldView entity = pool[i];
            if (entity.active && entity.draw(null)) {
                int at = visibleCount++;
                while (at > 0 && visible[at - 1].screenY > entity.screenY) {
                    visible[at] = visible[at - 1];
                    at--;
                }
                visible[at] = entity;
            }
        }
    }

    /**
     * Draws the visible entities; g is translated by the camera. Glow outlines unserved mailbox
     * targets and grid marks where a paper thrown now would land.
     */
    public static void drawAll(Graphics g) {
        for (int i = 0; i < visibleCount; i++) {
            if (visible[i].active) {
                visible[i].draw(g);
            }
        }
        g.setClip(TiledSprite.viewX, TiledSprite.viewY, 108, 78);
        if (showGlow) {
            g.setColor(0xffff40);
            for (int i = 0; i < visibleCount; i++) {
                WorldView entity = visible[i];
                if (entity.active && entity.kind == 2) {
                    int packed = sheets[entity.sheet].animation.frames[entity.anim.currentFrame];
                    int width = packed >> 7 & 127;
                    int height = packed & 127;
                    g.drawRect(entity.screenX - (width >> 1) - 2, entity.screenY - height - 2, width + 3, height + 3);
                }
            }
        }
        if (showGrid && !crashed && !finished) {
            aimThrow();
            int x = player.posX;
            int y = player.posY;
            for (int i = 0; i < flightHeights.length; i++) {
                x += throwX;
                y += throwY;
                if (game.getTileAt(x, y) != 0) {
                    break;
                }
            }
            x = x * 24 / 1024;
            y = y * 24 / 1024;
            g.setColor(0xff2020);
            g.drawLine(x - 2, y, x + 2, y);
            g.drawLine(x, y - 2, x, y + 2);
        }
    }

    public final void setType(int kind, int variant) {
        this.kind = kind;
        boolean sprite = kind == 0 || kind == 1 || kind == 6;
        record = sprite ? sprites[variant] : tiles[variant];
        info = record[0];
        sheet = sprite ? sheets.length - 1 : info[2];
        flight = -1;
        anim.init(record[1], info[8], kind == 6 ? 1 : 0);
    }

    public final void setSegment(int[] segment) {
        this.segment = segment;
    }

    /**
     * When placed (spawned), a mailbox target moves to its house's mailbox and a walker remembers
     * its start.
     */
    public final void moveTo(int x, int y, boolean placed) {
        posX = x;
        posY = y;
        if (placed && kind == 2) {
            PaperboyGame.placeAtMailbox(this, game.houseAt(x, y));
        }
        if (placed && kind == 7) {
            startX = x;
            startY = y;
            walkStep = info[6];
        }
        update(true);
    }

    public final int getDistance() {
        return distanceAlong(segment, posX, posY);
    }

    /**
     * Moves the entity to distance d along its segment, at the same offset across.
     */
    public final void setDistance(int d) {
        place(d, PaperboyGame.computeOverlap(segment, posX, posY, 0, 0));
    }

    /**
     * Papers fly and walkers walk on live passes, every entity animates, and a finished effect
     * goes; the screen position always follows.
     */
    public final void update(boolean frozen) {
        if (!frozen) {
            if (kind == 1 && flight >= 0) {
                fly();
            } else if (kind == 7) {
                int d = getDistance() + walkStep;
                if (d <= 1500 || d >= segment[5] - 1500) {
                    walkStep = -walkStep;
                }
                place(d, PaperboyGame.computeOverlap(segment, posX, posY, 0, 0));
                PaperboyGame.stepEntity(this, info[5]);
            }
            anim.advance();
            if (kind == 6 && anim.loopCount >= anim.loopMax) {
                active = false;
            }
        }
        screenX = posX * 24 / 1024;
        screenY = posY * 24 / 1024;
    }

    /**
     * Puts the entity at distance d along its segment and offset across toward the houses.
     */
    private void place(int d, int across) {
        int dir = segment[0];
        posX = segment[1] + alongX[dir] * d;
        posY = segment[2] + alongY[dir] * d;
        if (dir == 1 || dir == 3) {
            posY -= across;
        } else {
            posX -= across / 2;
            posY -= across / 2;
        }
    }

    /**
     * Steering, hop and throw, the move along the route and the change of segment at its end.
     */
    private static void ride() {
        int keys = steerKeys;
        steerKeys = 0;
        boolean jump = jumpRequested;
        jumpRequested = false;
        if (crashed || finished) {
            return;
        }
        WorldView rider = player;
        int[] segment = rider.segment;
        int across = PaperboyGame.computeOverlap(segment, rider.posX, rider.posY, 0, 0);
        if ((keys & 1 << fasterKeys[direction]) != 0 && speed < 48) {
            speed += 2;
        } else if ((keys & 1 << slowerKeys[direction]) != 0 && speed > 16) {
            speed -= 2;
        }
        if ((keys & 1 << inwardKeys[direction]) != 0 && across < bandInner) {
            across += 128;
        } else if ((keys & 1 << outwardKeys[direction]) != 0 && across > bandOuter) {
            across -= 128;
        }
        if (hop >= 0 && ++hop >= hopHeights.length) {
            hop = -1;
        }
        if (jump && hop < 0) {
            hop = 0;
            if (game.usePaper()) {
                throwPaper();
            }
        }
        int step = speed * 4;
        int distance = rider.getDistance() + step;
        ridden += step;
        if (distance >= segment[5]) {
            if (segment[6] != 0) {
                game.chooseSegment(nextDirection);
            }
            if (rider.segment != segment) {
                distance -= segment[5];
                direction = nextDirection;
                rider.anim.init(rider.record[1 + direction], rider.info[8], 0);
            } else {
                distance = segment[5];
            }
        }
        rider.place(distance, across);
    }

    /**
     * A paper keeps the rider's step along the road and flies toward the houses 256 units a pass.
     */
    private static void aimThrow() {
        int step = speed * 4;
        throwX = alongX[direction] * step;
        throwY = alongY[direction] * step;
        if (direction == 1 || direction == 3) {
            throwY -= 256;
        } else {
            throwX -= 128;
            throwY -= 128;
        }
    }

    private static void throwPaper() {
        aimThrow();
        WorldView paper = newEntity();
        paper.setType(1, 1);
        paper.segment = player.segment;
        paper.moveTo(player.posX, player.posY, false);
        paper.moveX = throwX;
        paper.moveY = throwY;
        paper.flight = 0;
        game.playEntityEffect(paper.info[7]);
    }

    /**
     * One pass of a paper's flight: an unserved mailbox target, then the map flag under it, then a
     * hazard or walker; it drops at the end of its flight or at anything it hits.
     */
    private void fly() {
        posX += moveX;
        posY += moveY;
        if (++flight >= flightHeights.length || posX < 0 || posY < 0 || posX >= worldWidth || posY >= worldHeight) {
            active = false;
            return;
        }
        for (int i = 0; i < pool.length; i++) {
            WorldView target = pool[i];
            if (target.active && target.kind == 2 && overlaps(this, target)) {
                if (game.deliverToSlot(target.slot)) {
                    game.markDelivery(this, game.houseAt(target.posX, target.posY));
                    flight = -1;
                    target.active = false;
                } else {
                    active = false;
                }
                return;
            }
        }
        int flag = game.getTileAt(posX, posY);
        if (flag != 0) {
            if (flag == 14) {
                game.hitFixture(posX, posY, 0);
            } else if (flag == 15) {
                game.hitFixture(posX, posY, 1);
            } else if (flag == 16) {
                game.tryDeliver(game.houseAt(posX, posY), 1);
            }
            active = false;
            return;
        }
        for (int i = 0; i < pool.length; i++) {
            WorldView other = pool[i];
            if (other.active && (other.kind == 3 || other.kind == 7) && overlaps(this, other)) {
                game.applyTip(other.info[5]);
                spawnEffect(other, knockEffect);
                game.playEntityEffect(other.info[7]);
                other.active = false;
                active = false;
                return;
            }
        }
    }

    /**
     * Pickups are collected; a hazard, a walker or a solid map cell crashes the rider. Nothing
     * collides while the rider hops or lies crashed.
     */
    private static void collide() {
        if (crashed || hop >= 0) {
            return;
        }
        WorldView rider = player;
        for (int i = 0; i < pool.length; i++) {
            WorldView other = pool[i];
            if (!other.active || !overlaps(rider, other)) {
                continue;
            }
            if (other.kind == 4) {
                other.active = false;
                game.collectItem(other.info[5]);
            } else if (other.kind == 3 || other.kind == 7) {
                crash(other);
                return;
            }
        }
        if (game.getTileAt(rider.posX, rider.posY) != 0) {
            crash(null);
        }
    }

    /**
     * The rider lies crashed until setDirection. The tutorial and a day without houses only
     * crash; otherwise a life is lost.
     */
    private static void crash(WorldView cause) {
        crashed = true;
        speed = 0;
        player.anim.init(player.record[crashedList], player.info[8], 0);
        if (noHouses || demoTable != null) {
            game.crash();
        } else {
            game.loseLife(cause, true);
        }
    }

    private static boolean overlaps(WorldView a, WorldView b) {
        int dx = a.posX - b.posX;
        int dy = a.posY - b.posY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return dx * 2 < (a.info[3] + b.info[3]) * 32 && dy * 2 < (a.info[4] + b.info[4]) * 32;
    }

    /**
     * Draws the current frame with its bottom centre at the screen position, lifted by the hop or
     * the flight; with no Graphics it only tests visibility.
     */
    private boolean draw(Graphics g) {
        int frame = anim.currentFrame;
        TiledSprite sprite = sheets[sheet];
        int packed = sprite.animation.frames[frame];
        int lift = 0;
        if (this == player && hop >= 0) {
            lift = hopHeights[hop];
        } else if (kind == 1 && flight >= 0) {
            lift = flightHeights[flight];
        }
        return sprite.draw(g, screenX - ((packed >> 7 & 127) >> 1), screenY - (packed & 127) - lift, frame);
    }
}
