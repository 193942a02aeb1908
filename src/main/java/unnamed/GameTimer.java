package unnamed;

/** Frame timing: one tick is one frame of the 80 ms loop. */
public final class GameTimer {

    private GameTimer() {
    }

    /** Frames per tick. */
    public static int getTick() {
        // This is always 1, so a count multiplied by it stays a count of frames.
        return 1;
    }
}
