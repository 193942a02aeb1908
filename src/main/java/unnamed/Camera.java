package unnamed;

/**
 * The 128x160 view on the map, in world pixels. An actor's updateCamera sets the target (the
 * point the view centre should reach) through setCamera; update moves the view toward it, keeps
 * it on the map and, while active, within limits, and refreshes bounds.
 */
public final class Camera {

    /** World position of the view's top-left corner: screen = world - (x, y). */
    public static int x;
    public static int y;
    /** The point the view centre follows. */
    public static int targetX;
    public static int targetY;
    /** The visible world rectangle {left, top, right, bottom}. */
    public static short[] bounds = new short[4];
    /** Actor whose updateCamera replaces the hero's, or null. */
    public static Actor focus;
    /** While set, the view jolts up and down by 2 pixels every other frame. */
    public static boolean shaking;
    /** While set, the view (and the hero) stays within limits[0]..limits[2] horizontally. */
    public static boolean active;
    /** Lock area {left, top, right, bottom}, read while active. */
    public static short[] limits = new short[4];

    private static int shakeFrame;

    private Camera() {
    }

    /** The follow target, as the view centre. */
    public static void setCamera(int cx, int cy) {
        targetX = cx;
        targetY = cy;
    }

    /** Centres the view on (cx, cy) now, and makes that the target, so update holds it there. */
    public static void moveTo(int cx, int cy) {
        setCamera(cx, cy);
        // 64 and 80 are half the 128x160 view.
        x = clampX(cx - 64);
        y = clampY(cy - 80);
        updateBounds();
    }

    /**
     * Once a frame: with follow the view eases a third of the way toward the target (the last
     * 3 pixels at once), otherwise it snaps to it.
     */
    public static void update(boolean follow) {
        // The goal is clamped before easing, so the view never eases past the map edge or the lock
        // area.
        int goalX = clampX(targetX - 64);
        int goalY = clampY(targetY - 80);
        if (follow) {
            x += ease(goalX - x);
            y += ease(goalY - y);
        } else {
            x = goalX;
            y = goalY;
        }
        if (shaking) {
            // Alternates +2 and -2 on successive frames. It is clamped, so at the top of the map
            // the view only moves down.
            y = clampY(y + ((++shakeFrame & 1) == 0 ? 2 : -2));
        }
        updateBounds();
    }

    private static int ease(int d) {
        // Integer division truncates, so a gap of 1 or 2 would never close at a third. Gaps up to
        // 3 are therefore taken whole. For example, a gap of 10 moves 3 and a gap of 4 moves 1.
        return d > 3 || d < -3 ? d / 3 : d;
    }

    private static int clampX(int vx) {
        if (active) {
            // The right limit is applied before the left one, so the left wins when the lock area
            // is narrower than 128. The map edge and then 0 are applied last, so a map narrower
            // than the view gives x = 0.
            if (vx > limits[2] - 128) {
                vx = limits[2] - 128;
            }
            if (vx < limits[0]) {
                vx = limits[0];
            }
        }
        if (GameCanvas.mapRenderer != null && GameCanvas.mapRenderer.map != null
                && vx > GameCanvas.mapRenderer.map.pixelWidth - 128) {
            vx = GameCanvas.mapRenderer.map.pixelWidth - 128;
        }
        return vx < 0 ? 0 : vx;
    }

    private static int clampY(int vy) {
        if (GameCanvas.mapRenderer != null && GameCanvas.mapRenderer.map != null
                && vy > GameCanvas.mapRenderer.map.pixelHeight - 160) {
            vy = GameCanvas.mapRenderer.map.pixelHeight - 160;
        }
        return vy < 0 ? 0 : vy;
    }

    private static void updateBounds() {
        bounds[0] = (short) x;
        bounds[1] = (short) y;
        bounds[2] = (short) (x + 128);
        bounds[3] = (short) (y + 160);
    }
}
