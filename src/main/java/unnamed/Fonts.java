package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The game's fonts and text tables. Font.getFont needs no Display; the sizes are read once and
 * fall back to small-font values when no device is there to measure.
 */
public final class Fonts {

    /**
     * Static initialisers run in textual order, so these fields must stay above the static block
     * that measures normal.
     */
    public static Font normal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /** Height of a line of the normal font. */
    public static int lineHeight = 12;
    /** Width of a wide character ('M') of the normal font. */
    public static int charWidth = 6;

    /** Text colours by text-style colour index; 0 is white. */
    public static int[] colors = {0xFFFFFF, 0xFFFF00, 0xFF0000, 0x00FF00, 0x00FFFF, 0xFFCC77, 0x808080, 0x000000};
    /** Text anchors by index; 0 is TOP|LEFT (20), then TOP|HCENTER, TOP|RIGHT and the BOTTOM ones. */
    public static int[] anchors = {20, 17, 24, 36, 33, 40};
    /** Widget fill and border colours; index 0 means none. */
    public static int[] palette = {0, 0xFFFFFF, 0x000000, 0x202040, 0x419CB4, 0xA6A6A6, 0xFFCC77, 0xFF0000, 0x00FF00};
    /** Soft-key labels: left "Ok", right "Trở về" (back). */
    public static String[] softKeyLabels = {"Ok", "Tr\u1edf v\u1ec1"};

    static {
        // The two reads keep the defaults 12 and 6 if either throws; lineHeight may then be
        // measured while charWidth stays 6.
        try {
            lineHeight = normal.getHeight();
            charWidth = normal.charWidth('M');
        } catch (Throwable e) {
            // no device to measure with: keep the defaults above
        }
    }

    private Fonts() {
    }
}
