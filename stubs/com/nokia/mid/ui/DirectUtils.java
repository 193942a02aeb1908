// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. Only
// getDirectGraphics is given; its DirectGraphics fills polygons with real alpha on an lcdui
// Graphics: alpha 0 draws nothing, alpha 255 fills spans directly, other alphas blend an RGB
// image with alpha over the polygon's bounding box (cut to the clip).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
            int alpha = argb >>> 24;
            if (alpha == 0 || n < 3) {
                return;
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                minX = Math.min(minX, xs[xOff + i]);
                maxX = Math.max(maxX, xs[xOff + i]);
                minY = Math.min(minY, ys[yOff + i]);
                maxY = Math.max(maxY, ys[yOff + i]);
            }
            // Only the part inside the clip is drawn.
            minX = Math.max(minX, g.getClipX());
            minY = Math.max(minY, g.getClipY());
            maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
            maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
            int w = maxX - minX;
            int h = maxY - minY;
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] pixels = alpha == 255 ? null : new int[w * h];
            int[] cuts = new int[n];
            g.setColor(argb & 0xFFFFFF);
            for (int row = 0; row < h; row++) {
                // Edge crossings at the pixel row's centre, in 16.16 fixed point.
                int centre2 = ((minY + row) << 1) + 1;
                int count = 0;
                for (int i = 0; i < n; i++) {
                    int j = i + 1 == n ? 0 : i + 1;
                    int x0 = xs[xOff + i];
                    int y0 = ys[yOff + i];
                    int x1 = xs[xOff + j];
                    int y1 = ys[yOff + j];
                    if ((y0 << 1 <= centre2) != (y1 << 1 <= centre2)) {
                        long num = (long) (x1 - x0) * (centre2 - (y0 << 1)) << 16;
                        cuts[count++] = (int) ((long) x0 * 65536 + num / ((y1 - y0) << 1));
                    }
                }
                sort(cuts, count);
                for (int k = 0; k + 1 < count; k += 2) {
                    // Pixels whose centres lie from the first crossing up to the second.
                    int from = Math.max((cuts[k] + 0x7FFF) >> 16, minX);
                    int to = Math.min((cuts[k + 1] + 0x7FFF) >> 16, maxX);
                    if (to <= from) {
                        continue;
                    }
                    if (pixels == null) {
                        g.fillRect(from, minY + row, to - from, 1);
                    } else {
                        int base = row * w - minX;
                        for (int px = from; px < to; px++) {
                            pixels[base + px] = argb;
                        }
                    }
                }
            }
            if (pixels != null) {
                g.drawImage(Image.createRGBImage(pixels, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        }

        private static void sort(int[] a, int count) {
            for (int i = 1; i < count; i++) {
                int v = a[i];
                int j = i - 1;
                while (j >= 0 && a[j] > v) {
                    a[j + 1] = a[j];
                    j--;
                }
                a[j + 1] = v;
            }
        }
    }
}
