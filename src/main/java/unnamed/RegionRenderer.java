/*
 * Draws part of an image with a transform, first clamping the source rectangle to the image and
 * clipping output to the view size held by MapRenderer. The shared instance holds no state and the
 * drawing method is static, so callers need not go through getInstance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionRenderer {
    private static RegionRenderer instance;
    private static int[] transformMap = new int[]{0, 6, 3, 5, 2, 1, 7, 4};

    public static final RegionRenderer getInstance() {
        if (instance == null) {
            instance = new RegionRenderer();
        }

        return instance;
    }

    private RegionRenderer() {
    }

    public static void drawRotatedRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor, int transform) {
        // transform must be an index from 0 to 7; drawRegion receives the transformMap entry at
        // that index.
        transform = transformMap[transform];
        if (x_src < 0) {
            x_src = 0;
        }

        if (y_src < 0) {
            y_src = 0;
        }

        // A rectangle running past the image edge is cut back after x_src has been raised to 0,
        // e.g. image width 100, x_src 90 and width 20 give width 10.
        if (x_src + width > src.getWidth()) {
            width -= x_src + width - src.getWidth();
        }

        if (y_src + height > src.getHeight()) {
            height -= y_src + height - src.getHeight();
        }

        // Any clip the caller set is replaced by the full view before the draw.
        g.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
        g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }
}
