/**
 * Sound table for /s.bin, whose entries come in this order. Sounds 0 and 1 are the music tracks,
 * which run() loops when queued; 2 credits, 3 day start, 4 day won, 5 route end, 6 sound option,
 * 7 mailbox, 8 porch, 9 pickup, 10 crash, 11 throw, 12 window.
 */
public final class PBAudio {
    /**
     * MIME index per sound, as BaseScreen's table reads it: 0 midi, 1 amr, 2 wav.
     */
    public static final int[] sounds = { 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    public static final int soundCount = sounds.length;
    /**
     * Music track per district.
     */
    public static final int[] districtMusic = { 0, 1, 0 };
    /**
     * Sounds that may cut into the music when it plays; the others are refused by playEffect.
     */
    public static final boolean[] playsOverMusic = { false, false, false, false, true, true, false, false, false,
            false, true, false, false };
    /**
     * Sound for each WorldView effect number: 0 a thrown paper, 1 something knocked over.
     */
    public static final int[] effectIds = { 11, 10 };
}
