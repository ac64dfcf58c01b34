/*
 * Generates every resource file the game loads into one folder: string tables for two languages, a
 * bitmap font and a HUD digit strip drawn from system fonts, a bank of MIDI and WAV sounds,
 * flat-colour placeholder images, and the world data of tiles, road and house layouts, actor
 * sheets and records, and districts. main sets the static dir first, since every save writes
 * through it, then runs texts, font, sounds, images and world in that order. font reads the text
 * tables to choose its characters. world fills the static roadTiles, houseTiles, SHEETS and
 * RECORDS before serialising them, and those lists only grow, so a second world() call in the same
 * process would add duplicate frames and records. Every file goes through Out, a DataOutputStream
 * over a byte buffer, so numbers are big-endian except the WAV header fields.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes every resource file of the suite into the folder given as the first argument
 * (src/main/resources): the texts of both languages, the font atlas and HUD digits rendered from
 * a free system font (DejaVu), short sounds, and the world data of three districts. Art is a
 * placeholder: each image is a plain fill of one colour per frame cell, at the size the game cuts
 * from it. Run from the project root:
 *
 * java -Djava.awt.headless=true tools/ResourceGenerator.java src/main/resources
 *
 * Formats, as the game reads them: an image entry is an int length and the PNG bytes, a string
 * table an int count and readUTF strings, a short array an int byte count and the shorts, a byte
 * entry an int length and the bytes.
 */
public final class ResourceGenerator {

    /**
     * Folder every write() call resolves names against; it must be set before any save.
     */
    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        texts();
        font();
        sounds();
        images();
        world();
    }

    // ------------------------------------------------------------------ helpers

    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        /**
         * The out field of DataOutputStream is the ByteArrayOutputStream passed to super, so this
         * returns everything written so far.
         */
        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        /**
         * Length-prefixed block: a 300-byte PNG becomes 304 bytes, an int 300 and then the data.
         */
        void entry(byte[] data) throws IOException {
            writeInt(data.length);
            write(data);
        }

        void shorts(int[] values) throws IOException {
            // The prefix counts bytes, not values: 18 shorts write 36 and then 36 bytes;
            // writeShort keeps only the low 16 bits of each value.
            writeInt(values.length * 2);
            for (int v : values) {
                writeShort(v);
            }
        }

        void ints(List<Integer> values) throws IOException {
            // Same rule as shorts: the prefix is four bytes per value.
            writeInt(values.size() * 4);
            for (int v : values) {
                writeInt(v);
            }
        }

        void save(String name) throws IOException {
            ResourceGenerator.write(name, bytes());
        }
    }

    static void write(String name, byte[] data) throws IOException {
        // FileOutputStream replaces any existing file of that name; try-with-resources closes it
        // even if the write fails.
        try (FileOutputStream file = new FileOutputStream(new File(dir, name))) {
            file.write(data);
        }
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * A plain placeholder: one colour per cell, cells laid out columns by rows.
     */
    static BufferedImage cells(int cellW, int cellH, int columns, int rows, int... colors) {
        // Colours are taken column by column, each column top to bottom, cycling with modulo when
        // there are fewer colours than cells.
        BufferedImage image = new BufferedImage(cellW * columns, cellH * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                // For example, cells(19, 15, 2, 4, ...) with four greys and four yellows gives a
                // grey left column and a yellow right one; the true flag keeps the alpha byte, so
                // callers pass colours through opaque().
                g.setColor(new Color(colors[(c * rows + r) % colors.length], true));
                g.fillRect(c * cellW, r * cellH, cellW, cellH);
            }
        }
        return image;
    }

    static int opaque(int rgb) {
        // Sets the alpha byte to 0xff: 0x202020 becomes 0xff202020.
        return 0xff000000 | rgb;
    }

    // ------------------------------------------------------------------ texts

    static final String[] EN_MENU = { "Yes", "No", "Resume", "Play", "Instructions", "Visit website", "Options",
            "Extras", "Exit", "Sound?", "Settings", "Language", "About", "Help", "Reset progress", "Quit day",
            "Quit training", "Main menu", "Sound on", "Sound: off", "Sound: music", "Sound: effects",
            "Vibration: on", "Vibration: off", "Glow: on", "Glow: off", "Grid: on", "Grid: off", "Paused",
            "Exit the game?", "Quit this day?", "Reset progress?", "Your progress is saved.",
            "All best results will be lost.", "Choose district", "Choose route", "Route complete",
            "Route failed", "Fired!", "Unlock all", "Sound test: %n%", "Credits", "Thanks for playing",
            "District complete", "Game complete", "Choose mode", "Challenges", "Free ride: %n%", "Challenge" };
    static final String[] DE_MENU = { "Ja", "Nein", "Weiter", "Spielen", "Anleitung", "Webseite besuchen",
            "Optionen", "Extras", "Beenden", "Ton?", "Einstellungen", "Sprache", "Info", "Hilfe",
            "Spielstand l\u00f6schen", "Tag abbrechen", "Training beenden", "Hauptmen\u00fc", "Ton an", "Ton: aus",
            "Ton: Musik", "Ton: Effekte", "Vibration: an", "Vibration: aus", "Leuchten: an", "Leuchten: aus",
            "Raster: an", "Raster: aus", "Pause", "Spiel beenden?", "Tag abbrechen?", "Spielstand l\u00f6schen?",
            "Dein Spielstand ist gespeichert.", "Alle Bestwerte gehen verloren.", "Viertel w\u00e4hlen",
            "Route w\u00e4hlen", "Route geschafft", "Route verfehlt", "Gefeuert!", "Alles freischalten",
            "Tontest: %n%", "Abspann", "Danke f\u00fcrs Spielen", "Viertel geschafft", "Spiel geschafft",
            "Modus w\u00e4hlen", "Herausforderungen", "Freie Fahrt: %n%", "Herausforderung" };

    /**
     * "<brk>" ends a line in layoutText, and markers such as %version%, %n% and %m% are the ones
     * BaseScreen's replace methods fill in.
     */
    static final String[] EN_MISC = {
            "Ride your route and throw papers to your subscribers.<brk>Up and down or left and right change your"
                    + " speed; the other pair moves you across the road. 5 or select hops and throws a paper"
                    + " toward the houses.<brk>A paper in a subscriber's mailbox pays most, one on the doorstep"
                    + " less. Windows of other houses pay when broken, but a subscriber whose window breaks"
                    + " cancels.<brk>Pick up paper bundles, spare bikes and money. Do not ride into hazards,"
                    + " walkers or mailboxes.<brk>Serve enough subscribers before the time runs out.",
            "Paper Route<brk>Version %version%<brk>A MIDP 2.0 game for phones, running in MicroEmulator.",
            "2 and 8 or up and down, 4 and 6 or left and right steer.<brk>5 or select hops and throws.<brk>The"
                    + " left soft key confirms, the right one goes back or pauses.<brk>At a junction hold a"
                    + " direction to choose the way.",
            "Maple Lane", "Oak Ridge", "Cedar Heights", "Quiet streets", "Busy avenues", "Hilltop homes",
            "Route 1", "Route 2", "Route 3", "Route 4", "Route 5", "Route 6", "Money", "Subscribers", "Time left",
            "Best money", "Best subscribers", "Best time", "Needed", "Deliveries", "Grade", "ABCDE-",
            "Route locked", "Not played yet", "Free ride!", "Well done!", "Too few delivered!", "Out of bikes!",
            "Time up!", "%n%/%m%", "Press any key", "Loading...", "Map", "Paused - press 0",
            "Paper Route<brk>Made by the Paper Route developers<brk>Thanks for playing!", "Arcade", "Challenge",
            "Training", "Challenge %n%", "Best grade", "Deliver five routes in each of three districts.",
            "Short challenges against the clock.", "Learn to ride, steer and throw." };
    static final String[] DE_MISC = {
            "Fahre deine Route und wirf deinen Abonnenten die Zeitung zu.<brk>Hoch und runter oder links und"
                    + " rechts \u00e4ndern das Tempo; das andere Paar bewegt dich \u00fcber die Stra\u00dfe. 5 oder"
                    + " Auswahl springt und wirft eine Zeitung zu den H\u00e4usern.<brk>Eine Zeitung im Briefkasten"
                    + " eines Abonnenten bringt am meisten, auf der T\u00fcrschwelle weniger. Fenster anderer"
                    + " H\u00e4user bringen Geld, doch ein Abonnent mit zerbrochenem Fenster k\u00fcndigt.<brk>Sammle"
                    + " Zeitungsstapel, Ersatzr\u00e4der und Geld. Fahre nicht in Hindernisse, Fu\u00dfg\u00e4nger oder"
                    + " Briefk\u00e4sten.<brk>Beliefere genug Abonnenten, bevor die Zeit abl\u00e4uft.",
            "Paper Route<brk>Version %version%<brk>Ein MIDP-2.0-Spiel f\u00fcr Handys, hier in MicroEmulator.",
            "2 und 8 oder hoch und runter, 4 und 6 oder links und rechts lenken.<brk>5 oder Auswahl springt und"
                    + " wirft.<brk>Die linke Softtaste best\u00e4tigt, die rechte geht zur\u00fcck oder pausiert.<brk>An"
                    + " einer Kreuzung halte eine Richtung, um den Weg zu w\u00e4hlen.",
            "Ahornweg", "Eichenh\u00f6he", "Zedernberg", "Ruhige Stra\u00dfen", "Belebte Alleen", "H\u00e4user am Hang",
            "Route 1", "Route 2", "Route 3", "Route 4", "Route 5", "Route 6", "Geld", "Abonnenten", "Restzeit",
            "Bestes Geld", "Beste Abonnenten", "Beste Zeit", "N\u00f6tig", "Lieferungen", "Note", "ABCDE-",
            "Route gesperrt", "Noch nicht gespielt", "Freie Fahrt!", "Gut gemacht!", "Zu wenig geliefert!",
            "Keine R\u00e4der mehr!", "Zeit um!", "%n%/%m%", "Beliebige Taste", "Lade...", "Karte",
            "Pause - Taste 0", "Paper Route<brk>Gemacht von den Paper-Route-Entwicklern<brk>Danke f\u00fcrs Spielen!",
            "Arcade", "Herausforderung", "Training", "Herausforderung %n%", "Beste Note",
            "Beliefere f\u00fcnf Routen in jedem der drei Viertel.", "Kurze Aufgaben gegen die Uhr.",
            "Lerne fahren, lenken und werfen." };

    static final String[] EN_HEADLINES = { "Paper boy crashes - the town waits in vain for its news!",
            "Clock beats paper boy - papers pile up at the depot!",
            "Subscribers furious over missing papers - paper boy fired!",
            "Papers on time - the whole street reads the news!",
            "Last route of the district delivered in style!", "Record takings on the paper route!",
            "More happy readers than ever before!", "Next route opens for our star paper boy!",
            "Challenge passed with flying colours!", "First challenge money earned!",
            "Challenge record beaten!", "Challenge lost - not a cent earned.",
            "Maple Lane reads its paper every morning!", "Oak Ridge loves its paper boy!",
            "Cedar Heights finally gets the news!", "Every district delivered - paper boy of the year!" };
    static final String[] DE_HEADLINES = { "Zeitungsjunge st\u00fcrzt - die Stadt wartet vergeblich auf Neues!",
            "Uhr schl\u00e4gt Zeitungsjungen - Zeitungen stapeln sich im Lager!",
            "Leser emp\u00f6rt \u00fcber fehlende Zeitungen - Austr\u00e4ger entlassen!",
            "Zeitungen p\u00fcnktlich - die ganze Stra\u00dfe liest die Nachrichten!",
            "Letzte Route des Viertels mit Glanz beliefert!", "Rekordeinnahmen auf der Zeitungsroute!",
            "So viele zufriedene Leser wie nie!", "N\u00e4chste Route \u00f6ffnet f\u00fcr unseren Star!",
            "Herausforderung mit Bravour bestanden!", "Erstes Geld in der Herausforderung!",
            "Rekord der Herausforderung gebrochen!", "Herausforderung verloren - kein Cent verdient.",
            "Der Ahornweg liest jeden Morgen seine Zeitung!", "Eichenh\u00f6he liebt ihren Zeitungsjungen!",
            "Zedernberg bekommt endlich die Nachrichten!", "Alle Viertel beliefert - Zeitungsjunge des Jahres!" };

    static final String[] EN_COPYRIGHT = { "Paper Route<brk>(c) 2026 the Paper Route developers",
            "A MIDP 2.0 game<brk>running in MicroEmulator" };
    static final String[] DE_COPYRIGHT = { "Paper Route<brk>(c) 2026 die Paper-Route-Entwickler",
            "Ein MIDP-2.0-Spiel<brk>in MicroEmulator" };

    static final String[] EN_TUTORIAL = { "Right speeds you up, left slows you down. Up moves you toward the houses.",
            "Press 5 or select to hop and throw a paper.",
            "Throw into the mailboxes of subscribers. The glow option marks them.",
            "A paper on the doorstep counts too, but pays less.",
            "Ride over paper bundles to refill your papers.",
            "Hazards and walkers knock you over - steer around them or hop.",
            "At a junction hold a direction to choose your way.", "Ride to the end of the route. Good luck!" };
    static final String[] DE_TUTORIAL = { "Rechts gibt Gas, links bremst. Hoch bringt dich zu den H\u00e4usern.",
            "Dr\u00fccke 5 oder Auswahl, um zu springen und eine Zeitung zu werfen.",
            "Wirf in die Briefk\u00e4sten der Abonnenten. Die Leucht-Option markiert sie.",
            "Eine Zeitung auf der T\u00fcrschwelle z\u00e4hlt auch, bringt aber weniger.",
            "Fahre \u00fcber Zeitungsstapel, um Zeitungen nachzuf\u00fcllen.",
            "Hindernisse und Fu\u00dfg\u00e4nger werfen dich um - lenke vorbei oder springe.",
            "An einer Kreuzung halte eine Richtung, um den Weg zu w\u00e4hlen.",
            "Fahre bis zum Ende der Route. Viel Gl\u00fcck!" };

    /**
     * Writes an int count followed by writeUTF strings; writeUTF throws UTFDataFormatException for
     * a string over 65535 encoded bytes.
     */
    static void strings(String name, String... values) throws IOException {
        Out out = new Out();
        out.writeInt(values.length);
        for (String value : values) {
            out.writeUTF(value);
        }
        out.save(name);
    }

    static void texts() throws IOException {
        // locales.bin and langs.bin list the same two languages in the same order, code and
        // display name at the same index.
        strings("locales.bin", "en", "de");
        strings("langs.bin", "English", "Deutsch");
        // tables[l][t] pairs with locales[l] and names[t]: l = 1, t = 2 writes DE_HEADLINES as
        // de_headlines.bin.
        String[][][] tables = { { EN_MENU, EN_MISC, EN_HEADLINES, EN_COPYRIGHT, EN_TUTORIAL },
                { DE_MENU, DE_MISC, DE_HEADLINES, DE_COPYRIGHT, DE_TUTORIAL } };
        String[] names = { "menu", "misc", "headlines", "copyright", "tutorial" };
        String[] locales = { "en", "de" };
        for (int l = 0; l < locales.length; l++) {
            for (int t = 0; t < names.length; t++) {
                strings(locales[l] + "_" + names[t] + ".bin", tables[l][t]);
            }
        }
    }

    // ------------------------------------------------------------------ font and digits

    /**
     * Renders one glyph without antialiasing and outlines it: dark ink, a light outline one pixel
     * wide (four-connected), so it reads on light and dark backdrops. Returns the full-height cell.
     */
    static BufferedImage glyph(Font font, String text, int cellHeight, int baseline, boolean diagonal, int ink,
            int outline) {
        // Scratch image 32 pixels wide, with the text drawn at x = 4, so only glyphs up to 28
        // pixels wide fit whole.
        BufferedImage raw = new BufferedImage(32, cellHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = raw.createGraphics();
        // With antialiasing off, each pixel is either drawn opaque or left transparent, so the
        // alpha test below is a clean yes or no.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        g.drawString(text, 4, baseline);
        // Starts inverted so that the first inked column found sets both bounds.
        int left = 32;
        int right = -1;
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < cellHeight; y++) {
                if ((raw.getRGB(x, y) >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // Nothing was drawn, so the character gets no glyph and the caller leaves it out of the
        // font.
        if (right < 0) {
            return null;
        }
        // Two columns wider than the ink, one outline column on each side: ink in columns 5 to 9
        // gives a cell 7 wide.
        BufferedImage cell = new BufferedImage(right - left + 3, cellHeight, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < cell.getWidth(); x++) {
            for (int y = 0; y < cellHeight; y++) {
                // Cell column 0 maps to the raw column just left of the ink, so the outline has
                // room on both sides.
                int sx = x + left - 1;
                if (set(raw, sx, y)) {
                    cell.setRGB(x, y, ink);
                } else if (set(raw, sx - 1, y) || set(raw, sx + 1, y) || set(raw, sx, y - 1) || set(raw, sx, y + 1)
                        || diagonal && (set(raw, sx - 1, y - 1) || set(raw, sx + 1, y - 1) || set(raw, sx - 1, y + 1)
                                || set(raw, sx + 1, y + 1))) {
                    // Set only where the pixel itself is empty and a neighbour is inked: four
                    // neighbours, or eight when diagonal is true.
                    cell.setRGB(x, y, outline);
                }
            }
        }
        return cell;
    }

    static boolean set(BufferedImage image, int x, int y) {
        // Coordinates outside the image count as empty, so neighbour tests at the edges need no
        // extra checks.
        return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight() && (image.getRGB(x, y) >>> 24) != 0;
    }

    /**
     * /font-pb_7x10s.cf in BitmapFont's format: a header byte, letter spacing, space width, baseline,
     * widest glyph, line height, the characters, a hash mask (0: a plain scan), one seven-byte
     * record per glyph and the atlas. Every glyph is a full-height cell, so the offsets are 0.
     */
    static void font() throws IOException {
        // A TreeSet keeps the characters unique and sorted ascending, which fixes the order of the
        // character string and the glyph records.
        TreeSet<Character> used = new TreeSet<>();
        // Printable ASCII from '!' to '~'; space is left out because the header gives its width.
        for (char c = 33; c < 127; c++) {
            used.add(c);
        }
        for (char c : "\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df".toCharArray()) {
            used.add(c);
        }
        // Adds any other character the texts of either language use, so every text character gets
        // a glyph.
        for (String[] table : new String[][] { EN_MENU, EN_MISC, EN_HEADLINES, EN_COPYRIGHT, EN_TUTORIAL, DE_MENU,
                DE_MISC, DE_HEADLINES, DE_COPYRIGHT, DE_TUTORIAL }) {
            for (String s : table) {
                for (char c : s.toCharArray()) {
                    if (c != ' ') {
                        used.add(c);
                    }
                }
            }
        }
        // Font does not fail on a family that is not installed; Java substitutes its default font,
        // and the glyphs then come from that.
        Font font = new Font("DejaVu Sans", Font.PLAIN, 9);
        int cellHeight = 14;
        int baseline = 11;
        List<BufferedImage> glyphs = new ArrayList<>();
        StringBuilder chars = new StringBuilder();
        int atlasWidth = 0;
        int maxWidth = 0;
        // Characters whose glyph comes back null are skipped in both lists, so chars and glyphs
        // stay in step index by index.
        for (char c : used) {
            BufferedImage cell = glyph(font, String.valueOf(c), cellHeight, baseline, false, opaque(0x202020),
                    opaque(0xffffff));
            if (cell != null) {
                glyphs.add(cell);
                chars.append(c);
                atlasWidth += cell.getWidth();
                maxWidth = Math.max(maxWidth, cell.getWidth());
            }
        }
        BufferedImage atlas = new BufferedImage(atlasWidth, cellHeight, BufferedImage.TYPE_INT_ARGB);
        Out out = new Out();
        out.writeByte(0);
        out.writeByte(-1); // letter spacing: neighbouring glyphs share an outline column
        out.writeByte(3); // space width
        out.writeByte(baseline);
        out.writeByte(maxWidth);
        // Lines advance by 12 although the cells are 14 tall; TextRulesTest checks this 12.
        out.writeByte(12); // line height
        out.writeUTF(chars.toString());
        out.writeShort(0);
        int x = 0;
        // One seven-byte record per glyph: atlas x (short), y 0 (short), width, height and a
        // trailing -1 byte, in the same order as chars.
        for (BufferedImage cell : glyphs) {
            atlas.createGraphics().drawImage(cell, x, 0, null);
            out.writeShort(x);
            out.writeShort(0);
            out.writeByte(cell.getWidth());
            out.writeByte(cellHeight);
            out.writeByte(-1);
            x += cell.getWidth();
        }
        byte[] data = png(atlas);
        // The PNG length is stored in two bytes, so this format holds at most 65535 bytes of atlas
        // data.
        out.writeShort(data.length);
        out.write(data);
        out.save("font-pb_7x10s.cf");
    }

    /**
     * HUD digits 0-9 and a separator in 6x7 cells: light ink, dark outline. Digits are drawn 5
     * pixels apart, so their outlines overlap; the separator is drawn in the first two columns.
     */
    static BufferedImage digits() {
        Font font = new Font("DejaVu Sans Mono", Font.BOLD, 7);
        // Ten 6-pixel digit cells fill columns 0 to 59 and the separator takes columns 60 to 65.
        BufferedImage image = new BufferedImage(66, 7, BufferedImage.TYPE_INT_ARGB);
        for (int d = 0; d < 10; d++) {
            // Rendered with diagonal outlines in a 14-row scratch cell and baseline 10, then
            // trimmed to the 7 rows of the strip.
            BufferedImage cell = glyph(font, Integer.toString(d), 14, 10, true, opaque(0xffffff), opaque(0x202020));
            int top = 0;
            // Counts the empty rows above the glyph so that drawing at -top puts its first drawn
            // row at y = 0.
            while (top < 14 && !rowUsed(cell, top)) {
                top++;
            }
            // Centres each glyph in its 6-pixel cell by integer division: width 4 gives an offset
            // of 1, width 6 or 7 gives 0.
            image.createGraphics().drawImage(cell, d * 6 + (6 - cell.getWidth()) / 2, -top, null);
        }
        // Two dots, at (61, 2) and (61, 4), one above the other.
        int[][] dots = { { 1, 2 }, { 1, 4 } };
        for (int[] dot : dots) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    // Only fully transparent pixels take the dark outline, so where the two 3x3
                    // rings meet on row 3 the pixel is painted once.
                    if (image.getRGB(60 + dot[0] + dx, dot[1] + dy) == 0) {
                        image.setRGB(60 + dot[0] + dx, dot[1] + dy, opaque(0x202020));
                    }
                }
            }
            // The white centre is set last so the outline pass never covers it.
            image.setRGB(60 + dot[0], dot[1], opaque(0xffffff));
        }
        return image;
    }

    static boolean rowUsed(BufferedImage image, int y) {
        for (int x = 0; x < image.getWidth(); x++) {
            if ((image.getRGB(x, y) >>> 24) != 0) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ sounds

    /**
     * /s.bin: 13 entries in PBAudio's order. 0 and 1 are short MIDI tunes, the rest WAV tones.
     */
    static void sounds() throws IOException {
        Out out = new Out();
        // Entries 0 and 1 are the MIDI tunes; the loop below appends the WAV tones as entries 2 to
        // 12 in the listed order.
        out.entry(midi(new int[] { 60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 65, 62 }));
        out.entry(midi(new int[] { 57, 60, 64, 69, 64, 60, 55, 59, 62, 67, 62, 59 }));
        int[][] tones = { { 523, 659, 784, 1047 }, // 2 credits
                { 440, 554 }, // 3 day start
                { 523, 659, 784 }, // 4 day won
                { 784, 659 }, // 5 route end
                { 880 }, // 6 sound option
                { 1047, 1319 }, // 7 mailbox
                { 660 }, // 8 porch
                { 988, 1175 }, // 9 pickup
                { 120, 90 }, // 10 crash
                { 1400 }, // 11 throw
                { 2000, 1600 } }; // 12 window
        for (int[] tone : tones) {
            out.entry(wav(tone));
        }
        out.save("s.bin");
    }

    static byte[] wav(int[] freqs) throws IOException {
        int rate = 8000;
        // 8000 / 12 = 666 samples, about 83 milliseconds per frequency.
        int each = rate / 12;
        byte[] pcm = new byte[each * freqs.length];
        for (int i = 0; i < pcm.length; i++) {
            // t restarts at each note, so every tone begins at phase zero.
            double t = (double) (i % each) / rate;
            // The sign of the sine gives a square wave of the note's frequency.
            double wave = Math.sin(2 * Math.PI * freqs[i / each] * t) > 0 ? 1 : -1;
            // Unsigned 8-bit samples around 128 with an amplitude of 40 that fades linearly to 0
            // within each note, so values stay between 88 and 168.
            pcm[i] = (byte) (128 + wave * 40 * (1.0 - (double) (i % each) / each));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // WAV header fields are little-endian while DataOutputStream writes big-endian, hence the
        // reverseBytes calls.
        out.writeBytes("RIFF");
        // RIFF size: 4 bytes of "WAVE", the 24-byte fmt chunk and the 8-byte data chunk header, 36
        // in all, plus the samples.
        out.writeInt(Integer.reverseBytes(36 + pcm.length));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), then one channel.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        // Byte rate equals the sample rate because each sample is one byte in one channel; block
        // align is 1 and there are 8 bits per sample.
        out.writeInt(Integer.reverseBytes(rate));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(pcm.length));
        out.write(pcm);
        return bytes.toByteArray();
    }

    /**
     * A one-track standard MIDI file playing the notes as eighths.
     */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, a program change on channel 0 to program 0.
        track.write(new byte[] { 0, (byte) 0xc0, 0 });
        for (int note : notes) {
            // Per note: note-on at velocity 100 with delta 0, then after 60 ticks a note-off; 60
            // ticks at 120 per quarter note is an eighth.
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 60, (byte) 0x80, (byte) note, 0 });
        }
        // Delta 0 and the end-of-track meta event that closes the track.
        track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Format 0, one track, 120 ticks per quarter note.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(120);
        out.writeBytes("MTrk");
        // Track length in bytes, which the MTrk chunk requires before its data.
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ screens and HUD

    static void images() throws IOException {
        // Stand-alone images, each a single flat colour at the size the game expects for that
        // file.
        write("midway.png", png(cells(100, 50, 1, 1, opaque(0x8a2020))));
        write("infusio.png", png(cells(100, 50, 1, 1, opaque(0x2050a0))));
        write("elite.png", png(cells(100, 50, 1, 1, opaque(0x208040))));
        write("rsg.png", png(cells(100, 50, 1, 1, opaque(0x603090))));
        write("title.png", png(cells(120, 90, 1, 1, opaque(0xd08030))));
        write("WapLink1.png", png(cells(110, 70, 1, 1, opaque(0x20a0a0))));
        write("NoWapLink1.png", png(cells(110, 70, 1, 1, opaque(0x808080))));

        // preload.bin holds five length-prefixed PNGs in this order: a small title, HUD icons,
        // digits, soft keys and arrows.
        Out preload = new Out();
        preload.entry(png(cells(60, 30, 1, 1, opaque(0xd08030))));
        // HUD icons 9x7: time, subscribers, papers, lives.
        preload.entry(png(cells(9, 7, 1, 4, opaque(0x40a0ff), opaque(0xff6060), opaque(0xf0f0f0), opaque(0x60d060))));
        preload.entry(png(digits()));
        // Soft keys 10x10: confirm, back, pause.
        preload.entry(png(cells(10, 10, 1, 3, opaque(0x30b030), opaque(0xc03030), opaque(0x3060c0))));
        // Arrows 9x10 in a row: up, down, left, right.
        preload.entry(png(cells(9, 10, 4, 1, opaque(0x905020), opaque(0x905020), opaque(0x905020), opaque(0x905020))));
        preload.save("preload.bin");

        Out ui = new Out();
        // Mode icons 24x24: arcade, challenge, training.
        ui.entry(png(cells(24, 24, 1, 3, opaque(0xe0a040), opaque(0x4080e0), opaque(0x50c050))));
        // A single 20x20 grey square.
        ui.entry(png(cells(20, 20, 1, 1, opaque(0x505050))));
        ui.save("ui.bin");
    }

    // ------------------------------------------------------------------ world

    /**
     * Tile set A: 24 pixels wide, one colour per band of 12 pixels (two rows of cells), so a tile
     * of up to 4x2 cells lies in one band and a 4x4 tile in two bands of the same colour.
     */
    static final int[] BANDS = { 0x5aa845, 0x5aa845, 0x5c5c64, 0x5c5c64, 0xb8b8b0, 0xf4f4f0, 0xe8d4a8, 0xe8d4a8,
            0xb4c4d8, 0xb4c4d8, 0xa83c30, 0xa83c30, 0x7a5030, 0x7a5030, 0x9fd8ff, 0x202838, 0x6a3a1a, 0xd02828,
            0xd02828, 0xf0d020, 0xf0d020, 0x9a9a9a, 0x9a9a9a, 0xd8b888, 0xf08020, 0x4a3a30, 0xc8b898, 0x2f7a3a };
    /**
     * Band indices into BANDS. A tile four cells tall spans its band and the next, which is why
     * MAILBOX (17 and 18), DELIVERED and MAILBOX_GREY have their colour listed twice.
     */
    static final int LAWN = 0, ASPHALT = 2, SIDEWALK = 4, MARKING = 5, WALL_A = 6, WALL_B = 8, ROOF_A = 10,
            ROOF_B = 12, WINDOW = 14, BROKEN = 15, DOOR = 16, MAILBOX = 17, DELIVERED = 19, MAILBOX_GREY = 21,
            DOORSTEP = 23, POT = 24, BROKEN_POT = 25, PATH = 26, DOOR_GREEN = 27;

    static int tileA(int band, int width, int height) {
        // Band in the high byte, width - 1 in bits 2-3 and height - 1 in bits 0-1: tileA(ASPHALT,
        // 4, 4) = 2 << 8 | 3 << 2 | 3 = 527.
        return band << 8 | width - 1 << 2 | height - 1;
    }

    /**
     * Road and house tile bytes: the index into roadTileDefs.
     */
    static final int T_LAWN = 0, T_LAWN4 = 1, T_ASPHALT = 2, T_ASPHALT4 = 3, T_SIDEWALK = 4, T_SIDEWALK2 = 5,
            T_MARKING = 6, T_WALL_A = 7, T_WALL_A4 = 8, T_WALL_B = 9, T_WALL_B4 = 10, T_ROOF_A = 11,
            T_ROOF_A4 = 12, T_ROOF_B = 13, T_ROOF_B4 = 14, T_DOORSTEP = 15, T_PATH = 16, T_WALL_C = 17, NONE = 255;
    /** The 1x1 tile of each 4x4 tile (itself for the others). */
    static final int[] SMALL_OF = { T_LAWN, T_LAWN, T_ASPHALT, T_ASPHALT, 4, 5, 6, T_WALL_A, T_WALL_A, T_WALL_B,
            T_WALL_B, T_ROOF_A, T_ROOF_A, T_ROOF_B, T_ROOF_B, 15, 16, 17 };
    /**
     * Indexed by the T_ constants, so the order must match them. T_WALL_C gets 0x8000, a value no
     * tileA call here produces, since 28 bands keep tileA results below 0x2000.
     */
    static final int[] ROAD_TILE_DEFS = { tileA(LAWN, 1, 1), tileA(LAWN, 4, 4), tileA(ASPHALT, 1, 1),
            tileA(ASPHALT, 4, 4), tileA(SIDEWALK, 1, 1), tileA(SIDEWALK, 2, 2), tileA(MARKING, 1, 1),
            tileA(WALL_A, 1, 1), tileA(WALL_A, 4, 4), tileA(WALL_B, 1, 1), tileA(WALL_B, 4, 4), tileA(ROOF_A, 1, 1),
            tileA(ROOF_A, 4, 4), tileA(ROOF_B, 1, 1), tileA(ROOF_B, 4, 4), tileA(DOORSTEP, 1, 1), tileA(PATH, 1, 1),
            0x8000 };

    /**
     * Fixture tiles by id: 0-2 subscriber mailboxes, 3-7 other mailboxes, 8 and 9 doors, 10-24
     * windows, 25 a flower pot, 26-31 broken windows, 32 a broken pot, 33 a delivered mailbox.
     */
    static int[] fixtureTileDefs() {
        // 34 definitions, one per fixture id from 0 to 33.
        int[] defs = new int[34];
        for (int i = 0; i < 3; i++) {
            defs[i] = tileA(MAILBOX, 2, 4);
        }
        for (int i = 3; i < 8; i++) {
            defs[i] = tileA(MAILBOX_GREY, 2, 4);
        }
        defs[8] = tileA(DOOR, 2, 2);
        defs[9] = tileA(DOOR_GREEN, 2, 2);
        for (int i = 10; i < 25; i++) {
            defs[i] = tileA(WINDOW, 2, 2);
        }
        defs[25] = tileA(POT, 2, 2);
        for (int i = 26; i < 32; i++) {
            defs[i] = tileA(BROKEN, 2, 2);
        }
        defs[32] = tileA(BROKEN_POT, 2, 2);
        defs[33] = tileA(DELIVERED, 2, 4);
        return defs;
    }

    /** Chunk rows of the road band, and the segment line (row 19 of the road's chunk). */
    static final int LINE = 19;

    /** Road layouts: 0 lawn, 1 road, 2 junction, 3 road with the branch's corner, 4 branch end,
     * 5 road end, 6 road start, 7 lawn with the branch's corner, 8 road with a crossing. */
    static byte[][] roadTiles = new byte[9][576];
    static byte[][] roadFlags = new byte[9][576];

    /**
     * Fills a rectangle with the 4x4 tile where it fits and the 1x1 tile elsewhere; the other
     * cells of a 4x4 tile are left empty (255).
     */
    static void fill(byte[] tiles, int stride, int x0, int y0, int x1, int y1, int small, int big) {
        // First sets every cell to the 1x1 tile through put, which breaks any 4x4 tile that
        // reaches into the rectangle from outside.
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                put(tiles, stride, x, y, small);
            }
        }
        if (big == small) {
            return;
        }
        // Then lays 4x4 tiles on a grid from (x0, y0) wherever a whole block fits; rows 16-21 of a
        // road get one block row (16-19) and keep 1x1 asphalt in rows 20 and 21.
        for (int y = y0; y + 3 <= y1; y += 4) {
            for (int x = x0; x + 3 <= x1; x += 4) {
                for (int dy = 0; dy < 4; dy++) {
                    for (int dx = 0; dx < 4; dx++) {
                        // Marks every cell of the block empty; the top-left cell, set next,
                        // carries the 4x4 tile.
                        tiles[(y + dy) * stride + x + dx] = (byte) NONE;
                    }
                }
                tiles[y * stride + x] = (byte) big;
            }
        }
    }

    static void roads() {
        for (int l = 0; l < 9; l++) {
            byte[] t = roadTiles[l];
            // Every layout starts as 6x6 blocks of 4x4 lawn.
            fill(t, 24, 0, 0, 23, 23, T_LAWN, T_LAWN4);
            boolean road = l == 1 || l == 2 || l == 3 || l == 5 || l == 6 || l == 8;
            if (road) {
                // The start layout begins the road at column 3 and the end layout stops it at
                // column 19.
                int from = l == 6 ? 3 : 0;
                int to = l == 5 ? 19 : 23;
                // Sidewalk in rows 14-15 and 22-23 around six rows of asphalt.
                fill(t, 24, from, 14, to, 15, T_SIDEWALK, T_SIDEWALK);
                fill(t, 24, from, 16, to, 21, T_ASPHALT, T_ASPHALT4);
                fill(t, 24, from, 22, to, 23, T_SIDEWALK, T_SIDEWALK);
                for (int x = from; x <= to; x++) {
                    // Dashes on row 18, two cells marked and two left plain along the road; the
                    // crossing layout has no dashes.
                    if (x % 4 < 2 && l != 8) {
                        put(t, 24, x, LINE - 1, T_MARKING);
                    }
                }
                if (l == 8) {
                    // The crossing layout draws stripes on the even columns 8 to 14 over all six
                    // asphalt rows.
                    for (int y = 16; y <= 21; y++) {
                        for (int x = 8; x < 16; x += 2) {
                            put(t, 24, x, y, T_MARKING);
                        }
                    }
                }
            }
            // The branch's diagonal band, cells with x + y near the chunk's own diagonal (23), or
            // the neighbours' corners of it (47 bottom right, -1 top left).
            int diagonal = l == 2 || l == 4 ? 23 : l == 7 ? 47 : l == 3 ? -1 : Integer.MIN_VALUE;
            if (diagonal != Integer.MIN_VALUE) {
                for (int y = 0; y < 24; y++) {
                    for (int x = 0; x < 24; x++) {
                        int d = Math.abs(x + y - diagonal);
                        // The junction draws the branch above its road; the branch's end stops
                        // a few cells past its end point (4, 19).
                        boolean keep = (l != 2 || y < 16) && (l != 4 || y >= 14 && x <= 9);
                        // Distances 0-4 from the diagonal become asphalt and 5-6 sidewalk, giving
                        // a road about nine cells wide with a sidewalk on each side.
                        if (keep && d <= 6) {
                            put(t, 24, x, y, d <= 4 ? T_ASPHALT : T_SIDEWALK);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets one cell, first breaking any 4x4 tile that covers it into its 1x1 tiles.
     */
    static void put(byte[] t, int stride, int cx, int cy, int tile) {
        // Visits every cell whose 4x4 tile could cover (cx, cy), up to three cells up and left,
        // clamped at 0.
        for (int y = Math.max(0, cy - 3); y <= cy; y++) {
            for (int x = Math.max(0, cx - 3); x <= cx; x++) {
                int big = t[y * stride + x] & 0xff;
                // A byte is a 4x4 tile when SMALL_OF maps it elsewhere; 255 (NONE) lies past the
                // table and is skipped.
                if (big < SMALL_OF.length && SMALL_OF[big] != big && cx < x + 4 && cy < y + 4) {
                    // Rewrites all 16 cells with the 1x1 tile, so setting one cell never leaves a
                    // 4x4 tile half drawn; for example, a T_LAWN4 at (0, 0) becomes sixteen T_LAWN
                    // cells before (2, 1) is set.
                    for (int dy = 0; dy < 4; dy++) {
                        for (int dx = 0; dx < 4; dx++) {
                            t[(y + dy) * stride + x + dx] = (byte) SMALL_OF[big];
                        }
                    }
                }
            }
        }
        t[cy * stride + cx] = (byte) tile;
    }

    static final int[] TYPE_W = { 32, 44, 31 };
    static final int[] TYPE_H = { 24, 20, 11 };

    static int houseType(int kind) {
        // Kinds 0-11 are type 0, 12-19 type 1, and kind 20 alone is type 2.
        return kind < 12 ? 0 : kind < 20 ? 1 : 2;
    }

    static byte[][] houseTiles = new byte[21][];
    static byte[][] houseFlags = new byte[21][];
    static byte[][] houseFixtures = new byte[21][];

    /**
     * A lot facing the road below it: back lawn, roof, a wall with windows and a door at its bottom
     * row, doorstep, a flower pot, a path and the mailbox on the sidewalk. The two bottom rows lie
     * on the road's sidewalk and keep its tiles and flags, except for the mailbox post.
     */
    static void house(int kind) {
        int type = houseType(kind);
        int w = TYPE_W[type];
        int h = TYPE_H[type];
        byte[] t = new byte[w * h];
        byte[] f = new byte[w * h];
        List<int[]> fixtures = new ArrayList<>();
        // Lawn over every row except the bottom two.
        fill(t, w, 0, 0, w - 1, h - 3, T_LAWN, T_LAWN4);
        for (int x = 0; x < w; x++) {
            for (int y = h - 2; y < h; y++) {
                // The bottom two rows get no tile and flag -1 (0xff), so the road below shows
                // through.
                put(t, w, x, y, NONE);
                f[y * w + x] = -1;
            }
        }
        // Type 0 (height 24) gets a wall in rows 12-16 and a roof in rows 2-11; type 2 (height 11)
        // gets a wall in rows 0-3 and no roof.
        int wallBottom = h - 8;
        int wallTop = Math.max(0, wallBottom - 4);
        int left = 4;
        int right = w - 5;
        // Even kinds take wall A, and every third kind takes roof B.
        boolean wallA = kind % 2 == 0;
        if (type == 2) {
            fill(t, w, left, wallTop, right, wallBottom, T_WALL_C, T_WALL_C);
        } else {
            fill(t, w, left, 2, right, wallTop - 1, kind % 3 == 0 ? T_ROOF_B : T_ROOF_A,
                    kind % 3 == 0 ? T_ROOF_B4 : T_ROOF_A4);
            fill(t, w, left, wallTop, right, wallBottom, wallA ? T_WALL_A : T_WALL_B, wallA ? T_WALL_A4 : T_WALL_B4);
        }
        for (int y = type == 2 ? wallTop : 2; y <= wallBottom; y++) {
            for (int x = left; x <= right; x++) {
                f[y * w + x] = 13;
            }
        }
        // The door sits left of centre: column 15 on a 32-wide lot, at the two wall rows above
        // wallBottom.
        int door = w / 2 - 1;
        fixtures.add(new int[] { door, wallBottom - 1, 8 });
        // The window fixture id cycles through 10-24 with the kind; kind 20 gets 15.
        int window = 10 + kind % 15;
        // Windows every five cells from left + 2, skipping any that would touch the door's four
        // columns. On a type 0 lot (left 4, right 27, door 15) this leaves windows at 6, 11 and
        // 21.
        for (int x = left + 2; x + 1 <= right - 1; x += 5) {
            if (x + 1 >= door - 1 && x <= door + 2) {
                continue;
            }
            fixtures.add(new int[] { x, wallBottom - 1, window });
            for (int dy = -1; dy <= 0; dy++) {
                for (int dx = 0; dx < 2; dx++) {
                    f[(wallBottom + dy) * w + x + dx] = 14;
                }
            }
        }
        // A doorstep four cells wide, from door - 1 to door + 2, in rows h - 7 and h - 6, flagged
        // 16.
        for (int x = door - 1; x <= door + 2; x++) {
            for (int y = h - 7; y <= h - 6; y++) {
                put(t, w, x, y, T_DOORSTEP);
                f[y * w + x] = 16;
            }
        }
        // The path takes the door's two columns in rows h - 5 to h - 3 and keeps flag 0, like the
        // lawn.
        for (int y = h - 5; y <= h - 3; y++) {
            put(t, w, door, y, T_PATH);
            put(t, w, door + 1, y, T_PATH);
        }
        int pot = right - 3;
        fixtures.add(new int[] { pot, h - 6, 25 });
        for (int y = h - 6; y <= h - 5; y++) {
            for (int x = pot; x <= pot + 1; x++) {
                f[y * w + x] = 15;
            }
        }
        // The mailbox fixture sits in column 1, with id 0-2 by kind % 3, the subscriber mailboxes
        // of fixtureTileDefs.
        fixtures.add(new int[] { 1, h - 4, kind % 3 });
        for (int y = h - 4; y <= h - 3; y++) {
            f[y * w + 1] = 13;
            f[y * w + 2] = 13;
        }
        // The post stands in the inner quarters: top right of its left cell, top left of its right.
        for (int y = h - 2; y < h; y++) {
            f[y * w + 1] = 12;
            f[y * w + 2] = 4;
        }
        // A count byte, then x, y and id per fixture; a type 0 lot has a door, three windows, a
        // pot and a mailbox, 6 fixtures in 19 bytes.
        byte[] fx = new byte[1 + fixtures.size() * 3];
        fx[0] = (byte) fixtures.size();
        for (int i = 0; i < fixtures.size(); i++) {
            fx[1 + i * 3] = (byte) fixtures.get(i)[0];
            fx[2 + i * 3] = (byte) fixtures.get(i)[1];
            fx[3 + i * 3] = (byte) fixtures.get(i)[2];
        }
        houseTiles[kind] = t;
        houseFlags[kind] = f;
        houseFixtures[kind] = fx;
    }

    // --- entities: sheets, frame tables and records

    static final class Sheet {
        final List<int[]> frames = new ArrayList<>();

        /** Adds a frame (width, height, colour, x offset, y offset) and returns its number. */
        int frame(int w, int h, int color, int dx, int dy) {
            // Frame numbers are list positions, so records must take them from the calls in the
            // same order the frames are added.
            frames.add(new int[] { w, h, color, dx, dy });
            return frames.size() - 1;
        }

        /**
         * Frames are placed left to right in insertion order, and the image is as tall as the
         * tallest frame.
         */
        BufferedImage image() {
            int width = 0;
            int height = 0;
            for (int[] f : frames) {
                width += f[0];
                height = Math.max(height, f[1]);
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            int x = 0;
            for (int[] f : frames) {
                g.setColor(new Color(opaque(f[2])));
                g.fillRect(x, 0, f[0], f[1]);
                x += f[0];
            }
            return image;
        }

        void table(Out out, boolean offsets) throws IOException {
            // A short count, then one packed int per frame: x in bits 23 and up, width in bits
            // 7-22, height in bits 0-6.
            out.writeShort(frames.size());
            int x = 0;
            for (int[] f : frames) {
                // A frame at x = 16 that is 8 wide and 12 tall packs as 16 << 23 | 8 << 7 | 12 =
                // 0x0800040C; the height must stay below 128.
                out.writeInt(x << 23 | f[0] << 7 | f[1]);
                x += f[0];
            }
            if (offsets) {
                // With offsets, one dx byte and one dy byte per frame follow the whole list of
                // ints, in the same order.
                for (int[] f : frames) {
                    out.writeByte(f[3]);
                    out.writeByte(f[4]);
                }
            }
        }
    }

    /**
     * Six sheets; entity frames go to each sheet in call order, and world writes them in index
     * order.
     */
    static final Sheet[] SHEETS = { new Sheet(), new Sheet(), new Sheet(), new Sheet(), new Sheet(), new Sheet() };
    /**
     * Records in creation order, which is also the order they are written to actor-data.bin.
     */
    static final List<byte[][]> RECORDS = new ArrayList<>();

    /**
     * A record: the info list, then frame lists. Info: id, kind, sheet, box width and height in
     * 32-unit steps, item/lane/tip, walker speed, effect, frame delay, kept off the route.
     */
    static void record(int id, int kind, int sheet, int boxW, int boxH, int item, int speed, int effect,
            int delay, int offRoute, int[]... lists) {
        byte[][] r = new byte[1 + lists.length][];
        // Each value is cast to a byte, so any value above 127 reads back negative if the reader
        // takes it as signed.
        r[0] = new byte[] { (byte) id, (byte) kind, (byte) sheet, (byte) boxW, (byte) boxH, (byte) item,
                (byte) speed, (byte) effect, (byte) delay, (byte) offRoute };
        for (int i = 0; i < lists.length; i++) {
            r[1 + i] = new byte[lists[i].length];
            for (int j = 0; j < lists[i].length; j++) {
                r[1 + i][j] = (byte) lists[i][j];
            }
        }
        RECORDS.add(r);
    }

    /** Two frames of one size in two shades, as a list. */
    static int[] blink(int sheet, int w, int h, int color, int dx, int dy) {
        Sheet s = SHEETS[sheet];
        return new int[] { s.frame(w, h, color, dx, dy), s.frame(w, h, darker(color), dx, dy) };
    }

    static int darker(int rgb) {
        // Halves each channel and adds 0x20: 0xff4040 becomes 0x9f4040; the mask stops a channel's
        // low bit from moving into the next channel.
        return (rgb >> 1 & 0x7f7f7f) + 0x202020;
    }

    static void entities() {
        Sheet rider = SHEETS[5];
        // Sprite records (kind 8): 0 rider, 1 paper, 2 window debris, 3 knocked over.
        int[][] riding = new int[4][];
        int[] riderColors = { 0x2060e0, 0x1d8fd0, 0x2060e0, 0x1d8fd0 };
        // The rider sheet's frames are numbered in call order: riding 0-7, crashed 8, won 9-10,
        // lost 11-12, then the paper and the two debris lists after them.
        for (int d = 0; d < 4; d++) {
            riding[d] = blink(5, 8, 12, riderColors[d], 0, 0);
        }
        int[] crashed = { rider.frame(12, 6, 0xe03030, 0, 0) };
        int[] won = blink(5, 8, 12, 0x30d030, 0, 0);
        int[] lost = blink(5, 8, 12, 0x909090, 0, 0);
        // Seven frame lists: four riding directions, crashed, won and lost.
        record(0, 8, 5, 8, 8, 0, 0, 0, 2, 0, riding[0], riding[1], riding[2], riding[3], crashed, won, lost);
        record(1, 8, 5, 8, 8, 0, 0, 0, 1, 0, blink(5, 4, 3, 0xfafafa, 0, 0));
        record(2, 8, 5, 8, 8, 0, 0, 0, 2, 0, new int[] { rider.frame(6, 6, 0x9fd8ff, 0, 0),
                rider.frame(8, 5, 0x6fa8cf, 0, 0), rider.frame(10, 3, 0x3f789f, 0, 0) });
        record(3, 8, 5, 8, 8, 0, 0, 0, 2, 0, new int[] { rider.frame(8, 8, 0xf0e0a0, 0, 0),
                rider.frame(10, 6, 0xd0c080, 0, 0), rider.frame(12, 3, 0xb0a060, 0, 0) });
        // Tile records: 0-1 mailbox targets, 2-4 pickups (papers, life, money).
        record(0, 2, 0, 24, 32, 0, 0, 0, 3, 0, blink(0, 6, 4, 0xff4040, 0, 0));
        record(1, 2, 0, 24, 32, 0, 0, 0, 3, 0, blink(0, 6, 4, 0xff40c0, 0, 0));
        int[] pickupColors = { 0xffffff, 0x40e040, 0xffd020 };
        for (int item = 0; item < 3; item++) {
            record(2 + item, 4, 0, 16, 16, item, 0, 0, 3, 0, blink(0, 7, 6, pickupColors[item], 0, 0));
        }
        // 5-20 lawn scenery, placed at a house's corner and drawn down into its garden; 21-40
        // roadside scenery.
        int[] lawnColors = { 0x2f7a3a, 0x3c8f2f, 0xc04080, 0xe0e040, 0x8050c0, 0x40a0a0, 0xa07040, 0xd06030 };
        for (int i = 0; i < 16; i++) {
            // Widths cycle 6, 9, 12 and heights 6, 9, 12, 15, with x offsets 8 to 38 in steps of
            // 10 and a y offset of 44.
            int w = 6 + i % 3 * 3;
            int h = 6 + i % 4 * 3;
            record(5 + i, 5, 4, 8, 8, 0, 0, 0, 4, 1, blink(4, w, h, lawnColors[i % 8], 8 + i % 4 * 10, 44));
        }
        int[] roadsideColors = { 0x1f6a2a, 0x707070, 0x8b5a2b, 0x2a5a1a, 0x5a5a9a };
        for (int i = 0; i < 20; i++) {
            int w = 5 + i % 4 * 2;
            int h = 8 + i % 5 * 4;
            record(21 + i, 5, 1, 8, 8, 0, 0, 0, 4, 1, blink(1, w, h, roadsideColors[i % 5], 0, 0));
        }
        // 41-52 hazards (tip 0-3), 53-64 walkers (lane 0, walking 24 to 46 units a pass).
        int[] hazardColors = { 0xff7000, 0x404040, 0x9a6a3a, 0xe0e0e0 };
        for (int i = 0; i < 12; i++) {
            // The tip stored in the item byte cycles 0-3, and the width and height vary with i.
            record(41 + i, 3, 2, 12, 12, i % 4, 0, 1, 3, 0, blink(2, 6 + i % 2 * 2, 7 + i % 3, hazardColors[i % 4], 0, 0));
        }
        int[] walkerColors = { 0xc050e0, 0xe08040, 0x40c0e0, 0xe0e040 };
        for (int i = 0; i < 12; i++) {
            // Speed grows by 2 per walker, from 24 to 46.
            record(53 + i, 7, 3, 8, 8, 0, 24 + i * 2, 1, 2, 0, blink(3, 5, 11, walkerColors[i % 4], 0, 0));
        }
    }

    // --- districts

    static final class District {
        /**
         * Each segment is {dir, x0, y0, x1, y1, length, exits}, as built by segment().
         */
        final List<int[]> houses = new ArrayList<>(); // kind, x, y, subscriber
        final List<int[]> segments = new ArrayList<>();
        final List<int[]> freeSegments = new ArrayList<>();
        final List<Integer> pickups = new ArrayList<>();
        final List<Integer> scenery = new ArrayList<>();
        final List<Integer> freeScenery = new ArrayList<>();
        final List<Integer> freeHazards = new ArrayList<>();
        /**
         * Chunk layouts, three rows of width chunks, row by row.
         */
        byte[] map;
        int width;
    }

    static final int ROAD_ROW = 2;
    /**
     * 2 * 24 + 19 = 67, the cell row of the road's segment line.
     */
    static final int LINE_Y = ROAD_ROW * 24 + LINE;

    static int[] segment(int dir, int x0, int y0, int x1, int y1, int exits) {
        // The length is the x span only, so the diagonal branch also gets 24 cells' worth.
        return new int[] { dir, x0, y0, x1, y1, Math.abs(x1 - x0), exits };
    }

    static int packed(int kind, int x, int y) {
        // Kind above bit 20, then x and y in 10 bits each, so both must stay below 1024 cells.
        return kind << 20 | x << 10 | y;
    }

    /**
     * One district: a road from west to east along chunk row 2 with houses on its north side, a
     * stretch of park where walkers cross, then a junction with a branch to the north-east that
     * ends after one chunk, and the road on east to its end. The walkers' path is its own segment
     * 6000 units north of the road: stepEntity holds lane 0 that far south of it, on the road.
     */
    static District district(int index, int westHouses, int parkAfter, int eastHouses, int firstKind) {
        District d = new District();
        int x = 12;
        int kind = firstKind;
        int parkStart = 0;
        int parkEnd = 0;
        int houseIndex = 0;
        for (int i = 0; i < westHouses; i++) {
            // The park is inserted before house number parkAfter and takes 48 cells.
            if (i == parkAfter) {
                parkStart = x;
                x += 48;
                parkEnd = x;
            }
            int type = houseType(kind);
            // The lot's top row is LINE_Y - 3 - h, so its bottom two rows are 62 and 63, the
            // sidewalk rows 14-15 of road chunk row 2. Every fourth house (index % 4 == 2) is not
            // a subscriber.
            d.houses.add(new int[] { kind, x, LINE_Y - 3 - TYPE_H[type], houseIndex++ % 4 != 2 ? 1 : 0 });
            // A two-cell gap between lots.
            x += TYPE_W[type] + 2;
            // Stepping kinds by 5 modulo 21 visits all 21 kinds before repeating, because 5 and 21
            // share no factor.
            kind = (kind + 5) % 21;
        }
        // Always the chunk after the one holding x: x = 400 lies in chunk 16 and gives 17; x = 408
        // lies in chunk 17 and gives 18.
        int junctionChunk = (x + 24) / 24;
        int jx = junctionChunk * 24 + 4;
        x = jx + 40;
        int lastLeft = x;
        for (int i = 0; i < eastHouses; i++) {
            int type = houseType(kind);
            d.houses.add(new int[] { kind, x, LINE_Y - 3 - TYPE_H[type], houseIndex++ % 4 != 2 ? 1 : 0 });
            lastLeft = x;
            x += TYPE_W[type] + 2;
            kind = (kind + 5) % 21;
        }
        // The road ends (at cell 16 of its last chunk) by the last house, which lies on its segment.
        int endChunk = lastLeft / 24 + (lastLeft % 24 > 16 ? 1 : 0);
        // The end layout stops the road at column 19, so the segment end at 16 stays on the
        // asphalt.
        int ex = endChunk * 24 + 16;
        // Two lawn chunks follow the end chunk.
        d.width = endChunk + 3;
        d.map = new byte[d.width * 3];
        for (int c = 0; c < d.width; c++) {
            d.map[ROAD_ROW * d.width + c] = (byte) (c == 0 ? 6 : c == endChunk ? 5 : c > endChunk ? 0 : 1);
        }
        // Only chunks lying wholly inside the park get the crossing layout: parkStart 400 and
        // parkEnd 448 mark chunk 17 alone.
        for (int c = parkStart / 24 + 1; c < parkEnd / 24; c++) {
            d.map[ROAD_ROW * d.width + c] = 8;
        }
        // The junction, and east of it the road with the branch's corner; above these, the lawn
        // corner and the branch end.
        d.map[ROAD_ROW * d.width + junctionChunk] = 2;
        d.map[ROAD_ROW * d.width + junctionChunk + 1] = 3;
        d.map[(ROAD_ROW - 1) * d.width + junctionChunk] = 7;
        d.map[(ROAD_ROW - 1) * d.width + junctionChunk + 1] = 4;
        // Segment coordinates are in units of 1/256 cell.
        int u = 256;
        int line = LINE_Y * u;
        // The main road runs from cell 6 to the junction with exits 3; the east road and the
        // branch both start at the junction.
        int[] main = segment(1, 6 * u, line, jx * u, line, 3);
        int[] east = segment(1, jx * u, line, ex * u, line, 0);
        // Direction 0 goes up and to the right, 24 cells along each axis, ending one chunk
        // north-east of the junction.
        int[] branch = segment(0, jx * u, line, (jx + 24) * u, line - 24 * u, 0);
        d.segments.add(main);
        d.segments.add(east);
        d.segments.add(branch);
        d.segments.add(segment(1, parkStart * u, line - 6000, (parkEnd - 1) * u, line - 6000, 0));
        d.freeSegments.add(main);
        d.freeSegments.add(east);
        d.freeSegments.add(branch);
        // Walkers start 23 cells east of where lane 0 puts them, on row 44 of the walkers' path.
        d.scenery.add(packed(53 + index * 4, parkStart + 31, 44));
        d.scenery.add(packed(54 + index * 4, parkStart + 40, 44));
        // Pickups on the road: a paper bundle, a spare bike on blocks after the first, money.
        d.pickups.add(0 << 24 | packed(2, parkStart + 10, LINE_Y));
        d.pickups.add(1 << 24 | packed(3, parkEnd + 20, LINE_Y - 2));
        d.pickups.add(0 << 24 | packed(4, jx - 12, LINE_Y + 2));
        d.pickups.add(0 << 24 | packed(2, jx + 60, LINE_Y));
        // Hazards on the road and trees on the far sidewalk.
        d.scenery.add(packed(41 + index, 60, LINE_Y + 2));
        d.scenery.add(packed(44 + index, parkStart + 24, LINE_Y - 2));
        d.scenery.add(packed(47 + index, jx - 30, LINE_Y + 1));
        // A tree every 45 cells, cycling through the 20 roadside records, up to the junction.
        for (int tx = 30; tx < jx; tx += 45) {
            d.scenery.add(packed(21 + (tx / 45) % 20, tx, LINE_Y + 4));
        }
        // The free layout puts its trees every 35 cells.
        for (int tx = 20; tx < jx; tx += 35) {
            d.freeScenery.add(packed(21 + (tx / 35) % 20, tx, LINE_Y + 4));
        }
        for (int hx = 40; hx < ex - 10; hx += 70) {
            // Lane offset cycles -2, 0 and +2 cells: hx = 40 gives -2, 110 gives 0 and 180 gives
            // +2.
            d.freeHazards.add(packed(41 + (hx / 70) % 12, hx, LINE_Y + (hx / 70 % 3 - 1) * 2));
        }
        return d;
    }

    static byte[] segments(List<int[]> list) throws IOException {
        Out out = new Out();
        // A count byte, then per segment a dir byte, five ints (x0, y0, x1, y1, length) and an
        // exits byte, 22 bytes each.
        out.writeByte(list.size());
        for (int[] s : list) {
            out.writeByte(s[0]);
            for (int i = 1; i <= 5; i++) {
                out.writeInt(s[i]);
            }
            out.writeByte(s[6]);
        }
        return out.bytes();
    }

    static void world() throws IOException {
        // Builds every table before serialising; roads and house only fill the static arrays.
        roads();
        for (int kind = 0; kind < 21; kind++) {
            house(kind);
        }
        entities();

        Out tiles = new Out();
        // 0x8000 still fits the 16 bits writeShort keeps.
        tiles.shorts(ROAD_TILE_DEFS);
        tiles.shorts(fixtureTileDefs());
        int[] bandColors = new int[BANDS.length];
        for (int i = 0; i < BANDS.length; i++) {
            bandColors[i] = opaque(BANDS[i]);
        }
        // One 24x12 band per BANDS entry, stacked into a 24x336 image.
        tiles.entry(png(cells(24, 12, 1, BANDS.length, bandColors)));
        tiles.entry(png(cells(24, 24, 1, 1, opaque(0x9a7ac0))));
        tiles.save("tiles.bin");

        Out roads = new Out();
        for (int l = 0; l < 9; l++) {
            // Tiles then flags for each of the nine layouts, 576 bytes each.
            roads.entry(roadTiles[l]);
            roads.entry(roadFlags[l]);
        }
        roads.save("roads.bin");

        Out houses = new Out();
        for (int kind = 0; kind < 21; kind++) {
            // Written as tiles, fixtures and flags, a different order from the one house() builds
            // them in.
            houses.entry(houseTiles[kind]);
            houses.entry(houseFixtures[kind]);
            houses.entry(houseFlags[kind]);
        }
        houses.save("houses.bin");

        Out actors = new Out();
        for (Sheet sheet : SHEETS) {
            actors.entry(png(sheet.image()));
        }
        actors.save("actors.bin");

        Out data = new Out();
        for (int i = 0; i < 5; i++) {
            // Sheets 0-4 carry x and y offsets per frame; the rider sheet carries none.
            SHEETS[i].table(data, true);
        }
        SHEETS[5].table(data, false);
        for (byte[][] r : RECORDS) {
            Out record = new Out();
            // A list-count byte, then each list as a length byte and its bytes, with the whole
            // record prefixed by its byte length.
            record.writeByte(r.length);
            for (byte[] list : r) {
                record.writeByte(list.length);
                record.write(list);
            }
            byte[] bytes = record.bytes();
            data.writeInt(bytes.length);
            data.write(bytes);
        }
        data.save("actor-data.bin");

        // Three districts with 10 west houses, the park after the fifth, 3 east houses, and first
        // kinds 0, 1 and 2.
        District[] districts = { district(0, 10, 5, 3, 0), district(1, 10, 5, 3, 1), district(2, 10, 5, 3, 2) };
        Out res = new Out();
        res.entry(new byte[] { 0, 3, 5, 7, 9, 10, 11, 12, 12, 12, 12, 11, 10, 9, 8, 6, 5, 3, 2, 1 });
        res.entry(new byte[] { 3, 6, 8, 9, 9, 8, 6, 3 });
        // Tutorial on district 0: {cells ridden, text}; the last two come before the junction and
        // after it.
        int junction = districts[0].segments.get(0)[5] / 256;
        // Eight {cells ridden, text} pairs for tutorial texts 0-7, the eight entries of the
        // tutorial tables.
        res.shorts(new int[] { 2, 0, 14, 1, 30, 2, 60, 3, 100, 4, 150, 5, junction - 40, 6, junction + 10, 7 });
        res.entry(png(cells(67, 23, 1, 1, opaque(0xf8f8f8))));
        // By cells' column order, the left column is four greys and the right column four yellows.
        res.entry(png(cells(19, 15, 2, 4, opaque(0x808080), opaque(0x808080), opaque(0x808080), opaque(0x808080),
                opaque(0xffd020), opaque(0xffd020), opaque(0xffd020), opaque(0xffd020))));
        res.save("res.bin");

        Out burbs = new Out();
        Out arcade = new Out();
        for (District d : districts) {
            Out map = new Out();
            // A map is its width byte, a height of 3 and the chunk layouts row by row.
            map.writeByte(d.width);
            map.writeByte(3);
            map.write(d.map);
            burbs.entry(map.bytes());
            List<Integer> houseList = new ArrayList<>();
            for (int[] h : d.houses) {
                // Houses pack kind, x and y; the arcade subscriber list below packs them without
                // the kind.
                houseList.add(packed(h[0], h[1], h[2]));
            }
            burbs.ints(houseList);
            burbs.entry(segments(d.freeSegments));
            burbs.ints(d.freeScenery);
            burbs.ints(d.freeHazards);

            // The same segment list is written five times, once per block.
            for (int block = 0; block < 5; block++) {
                arcade.entry(segments(d.segments));
            }
            List<Integer> subscribers = new ArrayList<>();
            int slot = 0;
            for (int[] h : d.houses) {
                int sub = h[3];
                // Bit 31 is the slot's parity, bit 30 the subscriber flag, bits 24-29 the slot and
                // then x and y. Subscribers take slots 0, 1, 2, and so on; a non-subscriber takes
                // slot bits 0 but still the parity of the next free slot. Thirteen houses give ten
                // subscribers, slots 0-9.
                subscribers.add((slot & 1) << 31 | sub << 30 | (sub == 1 ? slot++ : 0) << 24 | h[1] << 10 | h[2]);
            }
            arcade.ints(subscribers);
            arcade.ints(d.pickups);
            arcade.ints(d.scenery);
        }
        burbs.save("burbs.bin");
        arcade.save("gt-arcade.bin");
    }
}
