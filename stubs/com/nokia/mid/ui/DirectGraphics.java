// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. It holds
// only the member the game calls; DirectUtils.getDirectGraphics returns an implementation that
// draws on a plain MIDP 2.0 lcdui Graphics.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Fills the polygon of points (xPoints[xOffset + i], yPoints[yOffset + i]), i < nPoints, with
     * an ARGB colour; the offsets index the arrays, as in the Nokia API.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
