package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the whole game: rectangles stored as {left, top, right, bottom},
 * fixed-point direction and length, random numbers, script shorts, tile line of sight, image
 * loading, outlined and word-wrapped text, translucent fills, panels and message boxes.
 */
public final class Collision {

    /** sin(a) * 1024 for a = 0..90 degrees. */
    private static final short[] SIN = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316,
        333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602,
        616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828,
        839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974,
        979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023,
        1024, 1024
    };

    /** Panel fills by style (ARGB): 0 opaque black, 1 translucent dark blue, 2 translucent black. */
    private static final int[] PANEL_COLORS = {0xFF000000, 0xC0102850, 0x80000000};

    /**
     * Collision ids that block a line of sight, one bit per id: 10 solid, 14 wall, 15 and 16
     * (which stop movement like 10).
     */
    private static final int SIGHT_BLOCKERS = (1 << 10) | (1 << 14) | (1 << 15) | (1 << 16);

    private static final Random random = new Random();

    // The last translucent block built by fillAlphaRect, reused while colour and size match.
    private static Image alphaImage;
    private static int alphaColor;
    private static int alphaWidth;
    private static int alphaHeight;

    private Collision() {
    }

    // ---- rectangles {left, top, right, bottom} ----

    public static boolean overlaps(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean contains(short[] box, int x, int y) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    public static void offsetBounds(short[] b, int dx, int dy) {
        b[0] = (short) (b[0] + dx);
        b[1] = (short) (b[1] + dy);
        b[2] = (short) (b[2] + dx);
        b[3] = (short) (b[3] + dy);
    }

    // ---- fixed-point direction and length ----

    private static int sin(int a) {
        // Java's % keeps the sign of a, so negative angles need the extra 360. Outside 0..90 the
        // table is mirrored; for example, sin(200) = -SIN[20] = -350.
        a %= 360;
        if (a < 0) {
            a += 360;
        }
        if (a <= 90) {
            return SIN[a];
        }
        if (a <= 180) {
            return SIN[180 - a];
        }
        if (a <= 270) {
            return -SIN[a - 180];
        }
        return -SIN[360 - a];
    }

    /**
     * Direction of (dx, dy) in whole degrees 0..359; 0 points right and 90 down (screen y grows
     * downwards), so cosScale and sinScale of the result give a step along (dx, dy).
     */
    public static int angle(int dx, int dy) {
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // First angle of the quadrant whose tangent reaches ay / ax.
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // SIN[90 - mid] is cos(mid), so this compares tan(mid) with ay / ax without dividing.
            // Longs keep large deltas from overflowing. For example, ax = ay gives 45, ay = 0
            // gives 0, and ax = 0 gives 90.
            if (ay * SIN[90 - mid] > ax * SIN[mid]) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Mirrors the first-quadrant angle into the right quadrant. For example, (-1, -1) gives
        // 45, then 135, then 225.
        if (dx < 0) {
            lo = 180 - lo;
        }
        if (dy < 0) {
            lo = 360 - lo;
        }
        return lo % 360;
    }

    /** r * cos(a), a in degrees; for r = 1280 (5 px in 8.8) the result is an 8.8 step. */
    public static int cosScale(int r, int a) {
        // cos(a) = sin(a + 90). The long product avoids overflow, and the division truncates
        // toward zero. For example, r = 1280 at 45 degrees gives 1280 * 724 / 1024 = 905.
        return (int) ((long) r * sin(a + 90) / 1024);
    }

    /** r * sin(a), a in degrees. */
    public static int sinScale(int r, int a) {
        return (int) ((long) r * sin(a) / 1024);
    }

    /** Length of (dx, dy), rounded down. */
    public static int distance(int dx, int dy) {
        // The squares are summed in long because an int would overflow. The loop is a bit-by-bit
        // integer square root that starts at the highest power of 4 not above n. For example, (3,
        // 4) gives 25, which gives 5.
        long n = (long) dx * dx + (long) dy * dy;
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    // ---- numbers ----

    /** Uniform random integer from min to max, both included. */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /** Big-endian 16-bit value from two script bytes. */
    public static short readShort(byte hi, byte lo) {
        // Masking stops the sign of either byte from spreading. For example, 0x01 and 0xF4 give
        // 500.
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    // ---- map ----

    /**
     * True when no blocking tile lies on the straight line between two pixel points. The line is
     * sampled every 8 pixels (half a 16-pixel tile); points outside the map do not block.
     */
    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        if (GameCanvas.mapRenderer == null || GameCanvas.mapRenderer.map == null) {
            return true;
        }
        TileMap map = GameCanvas.mapRenderer.map;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // One sample per 8 pixels plus both end points. For example, dx = 40 and dy = 10 give
        // steps = 6 and 7 sampled points.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 8 + 1;
        for (int i = 0; i <= steps; i++) {
            int px = x1 + dx * i / steps;
            int py = y1 + dy * i / steps;
            if (px < 0 || py < 0 || px >= map.pixelWidth || py >= map.pixelHeight) {
                continue;
            }
            // Shifting by 4 turns pixels into 16-pixel tiles.
            int id = map.getTile(px >> 4, py >> 4);
            // id < 32 keeps the shift inside the int's 32 bits; Java would wrap a larger shift.
            if (id >= 0 && id < 32 && (SIGHT_BLOCKERS & (1 << id)) != 0) {
                return false;
            }
        }
        return true;
    }

    // ---- images ----

    /** Loads "/" + name + ".png" from the resources; null when it is missing or unreadable. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Throwable e) {
            return null;
        }
    }

    /** Fills a rectangle with an ARGB colour: alpha 0 draws nothing, alpha 255 a plain fill. */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha == 255) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // Only one block is cached. Alternating colours or sizes rebuild it on every call,
        // allocating w * h ints each time.
        if (alphaImage == null || alphaColor != argb || alphaWidth != w || alphaHeight != h) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            alphaImage = Image.createRGBImage(pixels, w, h, true);
            alphaColor = argb;
            alphaWidth = w;
            alphaHeight = h;
        }
        g.drawImage(alphaImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A window body; style indexes PANEL_COLORS (out-of-range styles use 0). */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int style) {
        if (style < 0 || style >= PANEL_COLORS.length) {
            style = 0;
        }
        fillAlphaRect(g, x, y, w, h, PANEL_COLORS[style]);
    }

    /** rect is {x, y, width, height}; the fill is ARGB, the one-pixel border RGB. */
    public static void drawPanel(Graphics g, short[] rect, int argbFill, int rgbBorder) {
        fillAlphaRect(g, rect[0], rect[1], rect[2], rect[3], argbFill);
        g.setColor(rgbBorder);
        // drawRect covers width + 1 pixels, so the -1 keeps the border inside the rectangle.
        g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
    }

    /**
     * Damage numbers from a digit strip of ten glyphs "0".."9" side by side. box is
     * {_, x, y, width, height}; the glyphs run from (x, y) to the right. A '-' is a bar across
     * the middle of a glyph cell; other characters leave a gap.
     */
    public static void drawTextBox(Graphics g, Image strip, String text, int[] box) {
        if (strip == null) {
            drawOutlinedString(g, text, box[1], box[2], Graphics.TOP | Graphics.LEFT, 0xFF3000, 0);
            return;
        }
        // The strip holds ten equal cells; for example, a 70-pixel strip gives 7-pixel cells.
        int cellW = strip.getWidth() / 10;
        int cellH = strip.getHeight();
        int x = box[1];
        int y = box[2];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                g.drawRegion(strip, (c - '0') * cellW, 0, cellW, cellH, 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
            } else if (c == '-') {
                g.setColor(0xFF3000);
                g.fillRect(x + 1, y + cellH / 2 - 1, cellW - 2, 3);
            }
            x += cellW;
        }
    }

    // ---- text ----

    /** Text with a one-pixel outline on the 4 neighbours; color -1 is white, outline -1 none. */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        if (s == null) {
            return;
        }
        // Only -1 means no outline; 0 draws a black one. The four offset copies are drawn first so
        // the text lies on top.
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        g.setColor(color < 0 ? 0xFFFFFF : color);
        g.drawString(s, x, y, anchor);
    }

    /** Outlined text centred in the cell (x, y, w, h); it is not clipped to the cell. */
    public static void drawOutlinedStringIn(Graphics g, String s, int x, int y, int w, int h, int color, int outline) {
        int top = y + (h - g.getFont().getHeight()) / 2;
        drawOutlinedString(g, s, x + w / 2, top, Graphics.TOP | Graphics.HCENTER, color, outline);
    }

    /** Lines 20 pixels apart on GameCanvas.graphics, the first at (x, y). */
    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        Graphics g = GameCanvas.graphics;
        for (int i = 0; i < lines.length; i++) {
            int ly = y + i * 20;
            // Lines wholly outside the 160-pixel screen are skipped, given the 20-pixel pitch.
            if (ly > -20 && ly < 180) {
                drawOutlinedString(g, lines[i], x, ly, anchor, color, outline);
            }
        }
    }

    /**
     * Splits s into lines no wider than width in font f. Words are kept whole unless one alone is
     * too wide; '&' and '\n' force a break.
     */
    public static String[] wrapText(String s, Font f, int width) {
        Vector lines = new Vector();
        if (s == null) {
            return new String[0];
        }
        int start = 0;
        int length = s.length();
        // <= also handles a break at the very end. Text ending in '&' gains a trailing empty line,
        // and an empty string yields one empty line.
        while (start <= length) {
            int end = start;
            while (end < length && s.charAt(end) != '&' && s.charAt(end) != '\n') {
                end++;
            }
            wrapParagraph(s.substring(start, end), f, width, lines);
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static void wrapParagraph(String p, Font f, int width, Vector lines) {
        String line = "";
        int i = 0;
        int length = p.length();
        while (i < length) {
            int j = p.indexOf(' ', i);
            if (j < 0) {
                j = length;
            }
            String word = p.substring(i, j);
            i = j + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (f.stringWidth(joined) <= width) {
                line = joined;
                continue;
            }
            // When the first word is already too wide there is no line to flush.
            if (line.length() > 0) {
                lines.addElement(line);
            }
            // A word wider than the line is cut where it no longer fits.
            while (word.length() > 1 && f.stringWidth(word) > width) {
                int cut = word.length() - 1;
                while (cut > 1 && f.stringWidth(word.substring(0, cut)) > width) {
                    cut--;
                }
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        // The last line is always added, even when empty.
        lines.addElement(line);
    }

    /**
     * Word-wrapped text in the box (x, y, w, h), clipped to it and moved down by scroll pixels
     * (negative scrolls up). The horizontal part of anchor places each line (LEFT, HCENTER or
     * RIGHT); VCENTER centres text shorter than the box. Returns the full text height.
     */
    public static int drawWrapped(Graphics g, String s, int scroll, short x, short y, short w, short h, int anchor, int color, int outline) {
        Font f = g.getFont();
        String[] lines = wrapText(s, f, w);
        int pitch = f.getHeight();
        int total = lines.length * pitch;
        int lineX = x;
        int lineAnchor = Graphics.TOP | Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + w / 2;
            lineAnchor = Graphics.TOP | Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w;
            lineAnchor = Graphics.TOP | Graphics.RIGHT;
        }
        int top = y + scroll;
        // Text taller than the box starts at the top and is moved only by scroll.
        if ((anchor & Graphics.VCENTER) != 0 && total < h) {
            top += (h - total) / 2;
        }
        // clipRect intersects with the current clip, which is saved here and restored after
        // drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            int ly = top + i * pitch;
            // Only lines that reach into the box are drawn.
            if (ly + pitch > y && ly < y + h) {
                drawOutlinedString(g, lines[i], lineX, ly, lineAnchor, color, outline);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return total;
    }

    /** The same with the box as {x, y, width, height}. */
    public static int drawWrapped(Graphics g, String s, int scroll, short[] rect, int anchor, int color, int outline) {
        return drawWrapped(g, s, scroll, rect[0], rect[1], rect[2], rect[3], anchor, color, outline);
    }

    /**
     * A modal box centred on the 128x160 screen with the wrapped text, and the soft-key labels
     * left and right (either may be null) at the bottom corners of the screen.
     */
    public static void drawMessageBox(Graphics g, String text, String left, String right, int color, int outline) {
        // The 100-pixel wrap width inside the 108-pixel panel leaves 4 pixels on each side. The 10
        // extra pixels of height give 5 pixels of padding above and below the text. For example, 3
        // lines with a 12-pixel font give pitch 14, height 52 and top 54.
        String[] lines = wrapText(text, g.getFont(), 100);
        int pitch = g.getFont().getHeight() + 2;
        int height = lines.length * pitch + 10;
        int top = (160 - height) / 2;
        // The clip is replaced with the whole screen and is not restored afterwards.
        g.setClip(0, 0, 128, 160);
        drawPanel(g, new short[]{(short) 10, (short) top, (short) 108, (short) height}, 0xD0202030, 0xA6A6A6);
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedString(g, lines[i], 64, top + 5 + i * pitch, Graphics.TOP | Graphics.HCENTER, color, outline);
        }
        if (left != null) {
            drawOutlinedString(g, left, 0, 158, Graphics.BOTTOM | Graphics.LEFT, color, outline);
        }
        if (right != null) {
            drawOutlinedString(g, right, 128, 158, Graphics.BOTTOM | Graphics.RIGHT, color, outline);
        }
    }
}
