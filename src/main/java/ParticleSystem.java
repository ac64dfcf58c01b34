/*
 * Runs a pool of up to 64 falling streaks that land and play a short sprite sequence, and keeps 32
 * grids of 8 by 8 solid flags built from packed shape codes. Callers enable spawning, call update
 * once per tick with the scroll delta, then draw. Particles live only in the static pool, so all
 * state is shared.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
    private static final int[] shadeColors = {0xFF3FF, 0x1E00000};
    private static final int[] lightColors = {-8675411, -7819073, -6304032, -7819073};
    private static final int[] palette = {-9003347, -7488306, -9003347, -9859685};
    /**
     * Equals 8; used as the lower margin in the removal test.
     */
    private static final int paletteSize = lightColors.length << 1;
    /**
     * Slots below activeCount are live; removal swaps a particle past the end, so no object is
     * dropped.
     */
    private static ParticleSystem[] pool = new ParticleSystem[64];
    private static int activeCount;
    private static int spawnBudget;
    private static int spawnTimer;
    private static boolean enabled;
    /**
     * One row per cell index, read as eight rows of eight flags.
     */
    private static final boolean[][] cellGrid = new boolean[32][64];
    /**
     * Must be set before draw reaches a landed particle.
     */
    public static Sprite spriteRenderer;
    private int posX;
    private int posY;
    private int life;
    private int age;

    static {
        int i = 64;
        while (--i >= 0) {
            pool[i] = new ParticleSystem();
        }
    }

    public static void reset() {
        activeCount = 0;
        spawnBudget = 0;
        enabled = false;
    }

    public static void enable() {
        spawnTimer = 30;
        enabled = true;
    }

    public static void update(TileMap tileMap, int dx, int dy) {
        // Budget grows by one every 30 ticks, capped at 4.
        if (enabled && spawnBudget < 4 && --spawnTimer <= 0) {
            ++spawnBudget;
            spawnTimer = 30;
        }

        int i = activeCount;
        while (--i >= 0) {
            ParticleSystem particle = pool[i];
            boolean remove = false;

            // Kept while life > 144 - posY, so only posY above 144 reaches life 0; e.g. posY 180
            // lands after 15 ticks, since 0 > -36.
            if ((particle.life -= 12) > -particle.posY + 136 + paletteSize) {
                if (particle.life <= 0) {
                    particle.posX -= dx;
                    particle.posY -= dy;
                    particle.life = 0;
                    // Age goes -1 to 0 on landing, then rises each tick until 3 removes it.
                    ++particle.age;

                    int state = particle.age;
                    // A landing on an impassable tile skips straight to removal.
                    if (state == 0 && !tileMap.isPassable(particle.posX, particle.posY)) {
                        state = 3;
                    }
                    if (state >= 3) {
                        remove = true;
                    }
                }
            } else {
                remove = true;
            }

            if (remove) {
                pool[i] = pool[--activeCount];
                pool[activeCount] = particle;
            }
        }

        i = spawnBudget;
        // Spawns budget-many particles per tick; a full pool lowers the budget instead.
        while (--i >= 0) {
            if (activeCount >= 64) {
                --spawnBudget;
                break;
            }

            ParticleSystem particle = pool[activeCount++];
            particle.posY = Rnd.nextInt(204);
            // Shifting x left by half of y pairs with the draw offset life/2.
            particle.posX = Rnd.nextInt(388) - (particle.posY >> 1);
            particle.life = particle.posY;
            particle.age = -1;
        }
    }

    public static void draw(Graphics g) {
        int i = activeCount;
        while (--i >= 0) {
            ParticleSystem particle = pool[i];
            int life = particle.life;

            // Age stays -1 until the particle lands, so a streak spawned with life 0 is still a
            // streak.
            if (particle.age < 0) {
                g.setClip(0, 0, 320, 136);
                // As life falls to 0 the head slides to (posX, posY), making a diagonal fall.
                int x = particle.posX + (life >> 1);
                int y = -life + particle.posY;
                int segment = lightColors.length;
                while (--segment >= 0) {
                    y -= 2;
                    if (particle.posY >= 136) {
                        g.setColor(palette[segment]);
                    } else {
                        g.setColor(lightColors[segment]);
                    }
                    g.fillRect(x, y, 1, 2);
                    ++x;
                }
            } else {
                spriteRenderer.draw(g, particle.posX, particle.posY, particle.age);
            }
        }
    }

    public static void loadShapes(int cell, short[] shapes) {
        boolean[] cells = cellGrid[cell];

        for (int tile = 0; tile < 64; ++tile) {
            short shape;
            // 255 and codes with the top bit set leave the cell untouched; the sign check also
            // keeps shape >> 8 non-negative.
            if ((shape = shapes[tile]) != 255 && (shape & 0x8000) == 0) {
                // shape bits: column index, width - 1 and height - 1 of the filled block
                int column = (shape >> 4 & 3) + (shape >> 8 << 1);
                int width = (shape >> 2 & 3) + 1;
                int height = (shape & 3) + 1;
                int index = tile;

                while (--height >= 0) {
                    int shift = column;
                    int chunk;
                    // Splits the bit index into a 32-bit word and a shift, e.g. 37 gives word 1,
                    // shift 5.
                    for (chunk = 0; shift >= 32; ++chunk) {
                        shift -= 32;
                    }

                    boolean solid = chunk < shadeColors.length && (shadeColors[chunk] >> shift & 1) > 0;
                    for (int column2 = 0; column2 < width; ++column2) {
                        cells[index] = solid;
                        ++index;
                    }

                    // Moves to the same start column on the next row of eight.
                    index += 8 - width;
                    // Each row of the block reads the next bit.
                    ++column;
                }
            }
        }
    }

    public static void swapCells(int a, int b) {
        boolean[] cells = cellGrid[a];
        cellGrid[a] = cellGrid[b];
        cellGrid[b] = cells;
    }

    public static boolean getCell(int x, int y) {
        // x picks the grid, y the flag within it.
        return cellGrid[x][y];
    }
}
