package unnamed;

/** A rectangle as position and size. */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * The right edge is x + width and the bottom is y + height.
     */
    public Rect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }
}
