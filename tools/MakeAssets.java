/*
 * Generates the placeholder raw assets into OUT in one pass from main: shape helpers (rect, oval,
 * tri, text) build images, png writes each one, set and font number the frame PNGs and hand their
 * rectangles to index, math writes the fixed-point tables, and music and effect fill a sample list
 * through tone that wav then writes. base must be loaded at the start of main, since text and font
 * derive every font from it. Everything after the PNG-only section depends on set and index
 * agreeing on frame order.
 */
import java.awt.*;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Makes the binary assets in src/main/res/raw: placeholder PNGs (one plain shape each), image set
 * indexes (.idx, the layout ImageSet.loadIndex reads), the two glyph fonts, math.bin and the tones.
 * Art is sized for the 800x1232 design screen. Run from the repo root: java tools/MakeAssets.java
 */
public class MakeAssets {
    /**
     * Relative to the working directory; main creates it before anything is written.
     */
    static final File OUT = new File("src/main/res/raw");
    /**
     * Read once by Font.createFont in main; if this file is absent, main throws before any asset
     * is written.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    /**
     * LANGS, TITLES, SMASH and REPLAY are parallel arrays read with the same index, so all four
     * must keep the length of LANGS.
     */
    static final String[] LANGS = {"en", "fr", "it", "de", "es"};
    static final String[] TITLES = {"Table Tennis", "Tennis de table", "Tennis da tavolo", "Tischtennis", "Tenis de mesa"};
    static final String[] SMASH = {"SMASH!", "SMASH !", "SCHIACCIATA!", "SCHMETTERBALL!", "¡REMATE!"};
    static final String[] REPLAY = {"REPLAY", "RALENTI", "REPLAY", "WIEDERHOLUNG", "REPETICIÓN"};
    /**
     * Appended after the printable ASCII run in font(); each character's position in the combined
     * string becomes its frame index and char code entry.
     */
    static final String GLYPHS = "¡¿ª«°ºÀÁÂÄÇÈÉÊËÌÍÎÏÑÒÓÔÖÙÚÛÜßàáâäçèéêëìíîïñòóôöùúûüÿ";
    /**
     * Set in main; text() and font() only derive sizes from it.
     */
    static Font base;

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        base = Font.createFont(Font.TRUETYPE_FONT, new File(FONT));

        // Images opened by name ("/x.png" is raw pngx)
        png("plr1logo", oval(400, 400, 0xFF1A2A6C));
        png("gmg", rect(400, 200, 0xFF7030A0));
        png("title_explosion", oval(720, 720, 0xFFFF8C1A));
        png("title_boy", oval(280, 520, 0xFF2050C0));
        for (int i = 0; i < LANGS.length; i++) {
            png("title_text_" + LANGS[i], text(rect(760, 160, 0xFF1E6B30), TITLES[i], 72, 0xFFFFFFFF));
            png("menu_title_" + LANGS[i], text(rect(640, 120, 0xFF1E6B30), TITLES[i], 56, 0xFFFFFFFF));
        }
        png("gradient_overlay", rect(800, 1232, 0xFF1B2B4B));
        png("lockbig", rect(240, 240, 0xFF404040));
        png("locksmall", rect(140, 140, 0xFF404040));
        png("trophy", rect(240, 320, 0xFFE0B020));
        png("bg_japan", rect(800, 520, 0xFFC85A6E));
        png("bg_hawaii", rect(800, 520, 0xFF2E9CA8));
        png("bg_london", rect(800, 520, 0xFF5E6E80));

        // Match screen images named in GameApp.configureScaling; cutscene_0 sets the design size
        for (int i = 0; i < 3; i++) png("cutscene_" + i, rect(800, 1232, 0xFF203040 + 0x100000 * i));
        png("bg_0", rect(800, 1232, 0xFF5A2A3A));
        png("bg_1", rect(800, 1232, 0xFF1E5A5A));
        png("bg_2", rect(800, 1232, 0xFF3A4A5A));
        // Each step adds 0x08 to red, green and blue; at i = 7 the added 0x383838 takes blue from
        // 0xB4 to 0xEC, so no channel carries into the next.
        for (int i = 0; i < 8; i++) png(String.format("beachsea_%02d", i), rect(800, 240, 0xFF1E6EB4 + 0x080808 * i));
        png("bg_water_0", rect(800, 240, 0xFF285A8C));
        png("bg_water_2", rect(800, 240, 0xFF3C5064));
        png("londonboat", rect(240, 100, 0xFF6E4628));
        // the near bank along the bottom; the water and the boat show through the rest
        BufferedImage mask = new BufferedImage(800, 240, BufferedImage.TYPE_INT_ARGB);
        // A fresh ARGB image starts fully transparent, so only rows 180 to 239 (240 - 60) get the
        // grey bank.
        mask.getGraphics().drawImage(rect(800, 60, 0xFF808080), 0, 180, null);
        png("londonmask", mask);

        // Image sets: menu bars, menu parts, paddles
        set("menubars", "bar", frames(rect(800, 96, 0xFF8F2F2F), rect(800, 96, 0xFFC05020)),
                "menu-bar", frames(rect(640, 80, 0xB02F6F9F), rect(640, 80, 0xB02F8F5F)),
                "shadow", frames(rect(800, 16, 0x80000000)),
                "shadowborder", frames(rect(800, 6, 0xFFD0D0D0)));
        set("menu", "player-bar", frames(rect(360, 32, 0xFF707070), rect(360, 32, 0xFFF0C020)),
                "button", frames(rect(96, 96, 0xFF505A6A)),
                "button-icon", frames(text(rect(64, 64, 0xFF30A030), "OK", 28, -1),
                        text(rect(64, 64, 0xFFC03030), "NO", 28, -1), text(rect(64, 64, 0xFFE08020), "<", 36, -1)),
                "left-tri", frames(tri(48, -1, true), tri(48, 0xFFFFE040, true)),
                "right-tri", frames(tri(48, -1, false), tri(48, 0xFFFFE040, false)),
                "menuball", frames(oval(24, 24, -1)));
        set("paddle", "paddle", frames(oval(48, 72, 48, 0xFFE03030), oval(48, 72, 34, 0xFFE03030), oval(48, 72, 20, 0xFFE03030)));
        set("rpaddle", "rpaddle", frames(oval(48, 72, 48, 0xFFFFC020), oval(48, 72, 34, 0xFFFFC020), oval(48, 72, 20, 0xFFFFC020)));

        // Character select: 15 portraits (large and small), star, bracket lines, ticker tape
        BufferedImage[] big = new BufferedImage[15], small = new BufferedImage[15];
        for (int i = 0; i < 15; i++) {
            // Hues spread evenly around the wheel, and big[i] and small[i] share a colour so the
            // two portrait sets match by index.
            int c = Color.HSBtoRGB(i / 15f, 0.55f, 0.85f);
            big[i] = rect(240, 240, c);
            small[i] = rect(140, 140, c);
        }
        set("portraits", "portrait", big);
        set("smlportraits", "smlportrait", small);
        set("star", "star", frames(oval(300, 300, 0xFFFFE040), oval(300, 300, 0xFFFFA020)));
        // The same image is passed to four groups; set still writes it four times, as frames 00 to
        // 03.
        BufferedImage line = rect(60, 6, 0xFFE0E0E0);
        set("tablelines", "left-up", frames(line), "left-down", frames(line), "right-up", frames(line), "right-down", frames(line));
        set("redtickertape", "redticker", frames(rect(16, 40, 0xFFE03030), oval(16, 40, 8, 0xFFE03030)));
        set("bluetickertape", "blueticker", frames(rect(16, 40, 0xFF3060E0), oval(16, 40, 8, 0xFF3060E0)));
        set("yellowtickertape", "yellowticker", frames(rect(16, 40, 0xFFF0D020), oval(16, 40, 8, 0xFFF0D020)));

        // Match screen banners in each language: smash, replay
        for (int i = 0; i < LANGS.length; i++) {
            set("gametext_" + LANGS[i], "gametext", frames(text(rect(480, 96, 0xFFC02020), SMASH[i], 56, 0xFFFFF4B0),
                    text(rect(480, 96, 0xFF2040A0), REPLAY[i], 56, 0xFFFFFFFF)));
        }

        // World map: preview of Japan, Hawaii, London
        set("arenas", "preview", frames(rect(200, 150, 0xFFC85A6E), rect(200, 150, 0xFF2E9CA8), rect(200, 150, 0xFF5E6E80)));

        // Fonts: one glyph per frame with its character code
        font("display_small", "display-small", 20f, 0xFFFFFFFF);
        font("gamefont", "gamefont", 30f, 0xFFFFF4B0);

        math();

        // Music (GameApp.musicIds) and effects (GameApp.sfxIds)
        music("menu", 262, 1, 1.25, 1.5, 2, 1.5, 1.25, 1, 0.75);
        music("charselect", 294, 1, 1.5, 1.25, 1.5, 1, 1.5, 1.25, 2);
        music("china2", 330, 1, 1.125, 1.25, 1.5, 1.667, 1.5, 1.25, 1.125);
        music("america2", 349, 1, 1.25, 1.5, 1.25, 1, 0.75, 1, 1.5);
        music("europe2", 440, 1, 0.75, 0.8, 1, 1.2, 1, 0.8, 0.75);
        music("win", 392, 1, 1.25, 1.5, 2);
        music("lose", 196, 1.5, 1.25, 1, 0.75);
        music("confirm", 523, 1, 1.5);
        effect("amr_ball_bounce_01", 1200, 0.06);
        effect("amr_ball_bounce_02", 1000, 0.06);
        effect("amr_ball_bounce_03", 800, 0.06);
        effect("amr_paddle_02", 600, 0.08);
        effect("amr_paddle_07", 500, 0.08);
        effect("amr_paddle_08", 400, 0.08);
        effect("horn", 220, 0.6);
        effect("waves", 110, 1.0);
    }

    /**
     * Lets a group's frames be written inline as one array, which set casts back to
     * BufferedImage[]; a bare image in that slot would fail the cast.
     */
    static BufferedImage[] frames(BufferedImage... f) { return f; }

    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // With fractional metrics off, advances are whole pixels, matching the integer glyph boxes
        // font() lays out.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    static BufferedImage rect(int w, int h, int argb) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // A full-frame fill needs none of gfx's hints, so a plain Graphics2D is used.
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return im;
    }

    /**
     * An ellipse that fills the whole frame.
     */
    static BufferedImage oval(int w, int h, int argb) { return oval(w, h, w, argb); }

    /** An ellipse ow wide, centred in a w x h frame. */
    static BufferedImage oval(int w, int h, int ow, int argb) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(im);
        g.setColor(new Color(argb, true));
        // The ellipse spans the full height; for oval(48, 72, 20, ...) it starts at x = 14 and is
        // 20 wide.
        g.fill(new Ellipse2D.Double((w - ow) / 2.0, 0, ow, h));
        g.dispose();
        return im;
    }

    static BufferedImage tri(int s, int argb, boolean left) {
        BufferedImage im = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(im);
        g.setColor(new Color(argb, true));
        // With left set and s = 48 the points are (48,0), (48,48), (0,24): the flat side is on the
        // right and the tip points left; otherwise it is mirrored.
        g.fillPolygon(left ? new int[]{s, s, 0} : new int[]{0, 0, s}, new int[]{0, s, s / 2}, 3);
        g.dispose();
        return im;
    }

    /** Draws text centred on the image, shrinking the font until it fits. */
    static BufferedImage text(BufferedImage im, String s, float size, int argb) {
        Graphics2D g = gfx(im);
        Font f = base.deriveFont(size);
        while (g.getFontMetrics(f).stringWidth(s) > im.getWidth() * 0.92) f = base.deriveFont(f.getSize2D() - 2);
        FontMetrics fm = g.getFontMetrics(f);
        g.setFont(f);
        g.setColor(new Color(argb, true));
        // Baseline is the top of a line box of ascent plus descent, centred vertically, plus the
        // ascent; both offsets use integer division.
        g.drawString(s, (im.getWidth() - fm.stringWidth(s)) / 2, (im.getHeight() - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
        g.dispose();
        return im;
    }

    static void png(String name, BufferedImage im) throws IOException {
        // Every PNG name gets the "png" prefix, e.g. "menu_03" becomes pngmenu_03.png.
        ImageIO.write(im, "png", new File(OUT, "png" + name + ".png"));
    }

    /** Image set with one frame per PNG: args are group name, frames, group name, frames... */
    static void set(String set, Object... groups) throws IOException {
        List<int[]> rects = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        // n runs across all groups of the set, so menubars writes bar 00 and 01, menu-bar 02 and
        // 03, shadow 04, shadowborder 05, and its count is 6.
        int n = 0;
        for (int i = 0; i < groups.length; i += 2) {
            BufferedImage[] fr = (BufferedImage[]) groups[i + 1];
            names.add((String) groups[i]);
            counts.add(fr.length);
            for (BufferedImage im : fr) {
                png(String.format("%s_%02d", set, n), im);
                // Each frame is its own PNG, so its rectangle is the whole image at the origin and
                // its PNG number is n.
                rects.add(new int[]{n++, 0, 0, im.getWidth(), im.getHeight()});
            }
        }
        // Flags 0 and no char codes mark an ordinary image set.
        index(set, 0, names, counts, rects, null);
    }

    /**
     * Header: short 0, byte formatFlags, short 0, short count; ImageSet.loadIndex stops when the
     * frames read reach count, so count is the total frame count. Per group: short frames, UTF name;
     * per frame: byte format 0, byte PNG number, shorts x y w h (and a char code for fonts).
     */
    static void index(String set, int flags, List<String> names, List<Integer> counts, List<int[]> rects, String chars) throws IOException {
        // DataOutputStream writes big-endian; k walks rects in the order they were added, so the
        // counts must add up to rects.size().
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(OUT, "idx" + set + ".idx")))) {
            d.writeShort(0);
            d.writeByte(flags);
            d.writeShort(0);
            d.writeShort(rects.size());
            int k = 0;
            for (int gi = 0; gi < names.size(); gi++) {
                d.writeShort(counts.get(gi));
                d.writeUTF(names.get(gi));
                for (int f = 0; f < counts.get(gi); f++, k++) {
                    int[] r = rects.get(k);
                    d.writeByte(0);
                    // writeByte keeps only the low 8 bits of the PNG number.
                    d.writeByte(r[0]);
                    for (int j = 1; j < 5; j++) d.writeShort(r[j]);
                    // k is the frame's position across the whole set, which for a font is its
                    // position in chars.
                    if (chars != null) d.writeShort(chars.charAt(k));
                }
            }
        }
    }

    /** Glyph sheet in one PNG (set_00.png); each glyph box is its advance wide and a line high. */
    static void font(String set, String group, float size, int argb) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Printable ASCII from '!' to '~', 94 characters; space gets no glyph.
        for (char c = 33; c < 127; c++) sb.append(c);
        String chars = sb.append(GLYPHS).toString();
        Font f = base.deriveFont(size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = gfx(probe).getFontMetrics(f);
        // lh is one line box; glyphs are packed left to right on a 512-wide sheet.
        int lh = fm.getAscent() + fm.getDescent(), sheetW = 512, x = 0, y = 0;
        List<int[]> rects = new ArrayList<>();
        for (char c : chars.toCharArray()) {
            int w = fm.charWidth(c);
            // A glyph that would pass the right edge starts a new row one line lower.
            if (x + w > sheetW) { x = 0; y += lh; }
            rects.add(new int[]{0, x, y, w, lh});
            x += w;
        }
        // y is the top of the last row, so adding lh covers it.
        BufferedImage im = new BufferedImage(sheetW, y + lh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(im);
        g.setFont(f);
        g.setColor(new Color(argb, true));
        for (int i = 0; i < chars.length(); i++) {
            int[] r = rects.get(i);
            // Clipping keeps a glyph's overhang from painting into its neighbour's box.
            g.setClip(r[1], r[2], r[3], r[4]);
            g.drawString(String.valueOf(chars.charAt(i)), r[1], r[2] + fm.getAscent());
        }
        g.dispose();
        png(set + "_00", im);
        // Every rectangle has PNG number 0, since the whole sheet is one image; flags 1 and the
        // char string mark a font, with all glyphs in one group.
        index(set, 1, List.of(group), List.of(chars.length()), rects, chars);
    }

    /** FixedPoint tables, 16.16 big-endian: 257 sines over a 256-step turn; asin in 256ths of a turn,
     *  65 entries for 0..0.75 then 193 for 0.75..1. */
    static void math() throws IOException {
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(OUT, "binmath.bin")))) {
            // Each table's length is written ahead of it so the reader knows how many ints follow.
            d.writeShort(257);
            // Entry 256 repeats angle 0 a full turn on; entry 64 is sin(π/2) = 1, stored as 65536.
            for (int i = 0; i <= 256; i++) d.writeInt(fix(Math.sin(2 * Math.PI * i / 256)));
            d.writeShort(65);
            d.writeShort(193);
            // Inputs step by 0.75/64, and each result is turned from radians into 256ths of a
            // turn.
            for (int i = 0; i <= 64; i++) d.writeInt(fix(Math.asin(0.75 * i / 64) / (2 * Math.PI) * 256));
            // The finer 1/768 step covers 0.75 to 1; at i = 192 the input is 1, asin gives π/2,
            // i.e. 64, stored as 4194304. Math.min keeps the input at or below 1, where asin would
            // return NaN.
            for (int i = 0; i <= 192; i++) d.writeInt(fix(Math.asin(Math.min(1, 0.75 + i / 768.0)) / (2 * Math.PI) * 256));
        }
    }

    /**
     * 16.16 fixed point: 0.5 becomes 32768 and -1 becomes -65536.
     */
    static int fix(double v) { return (int) Math.round(v * 65536); }

    /**
     * Samples per second; tone's lengths and wav's header both derive from it.
     */
    static final int RATE = 8000;

    /** Notes of 0.375 s each on base * ratio. */
    static void music(String name, double base, double... ratios) throws IOException {
        List<Double> s = new ArrayList<>();
        // Each ratio is one 3000-sample note (0.375 s at 8000 Hz); the menu tune's ratio 1.5 plays
        // 393 Hz, and its nine notes make 27000 samples.
        for (double r : ratios) tone(s, base * r, 0.375, false);
        wav(name, s);
    }

    static void effect(String name, double hz, double sec) throws IOException {
        List<Double> s = new ArrayList<>();
        tone(s, hz, sec, true);
        wav(name, s);
    }

    static void tone(List<Double> s, double hz, double sec, boolean decay) {
        // fade is 40 samples, 5 ms.
        int n = (int) (sec * RATE), fade = RATE / 200;
        for (int i = 0; i < n; i++) {
            // Ramps linearly from zero over the first 40 samples and back to zero over the last
            // 40, so every tone starts and ends silent.
            double env = Math.min(1, Math.min(i, n - 1 - i) / (double) fade);
            // Effects also decay; by the last sample the envelope is near e^-3, about 0.05.
            if (decay) env *= Math.exp(-3.0 * i / n);
            // Peak amplitude 0.5 keeps every sample inside -0.5 to 0.5.
            s.add(0.5 * env * Math.sin(2 * Math.PI * hz * i / RATE));
        }
    }

    /** 8 kHz mono 8-bit PCM WAV. */
    static void wav(String name, List<Double> s) throws IOException {
        // RIFF chunks are padded to an even size, so an odd count gets one silent sample.
        if (s.size() % 2 == 1) s.add(0.0);
        try (OutputStream o = new BufferedOutputStream(new FileOutputStream(new File(OUT, name + ".wav")))) {
            o.write("RIFF".getBytes());
            // The RIFF size counts everything after its own 8 bytes: the 36 header bytes that
            // follow plus the data.
            le(o, 36 + s.size(), 4);
            o.write("WAVEfmt ".getBytes());
            le(o, 16, 4);
            // PCM format 1, one channel, then the sample rate, byte rate (rate × 1 byte), block
            // align 1 and 8 bits per sample.
            le(o, 1, 2);
            le(o, 1, 2);
            le(o, RATE, 4);
            le(o, RATE, 4);
            le(o, 1, 2);
            le(o, 8, 2);
            o.write("data".getBytes());
            le(o, s.size(), 4);
            // 8-bit WAV samples are unsigned around 128; a 0.5 peak maps to 191.5, rounded to 192.
            for (double v : s) o.write((int) Math.round(128 + 127 * v));
        }
    }

    static void le(OutputStream o, int v, int bytes) throws IOException {
        // Little-endian: lowest byte first, and OutputStream.write keeps only the low 8 bits of
        // each shift.
        for (int i = 0; i < bytes; i++) o.write(v >> (8 * i));
    }
}
