package unnamed;

/** Console diagnostics; nothing here ever throws into the game. */
public final class Log {

    /** Actors activated and not yet deactivated (GameCanvas counts them down). */
    public static int activeActors;

    /**
     * Static use only.
     */
    private Log() {
    }

    /** Reports message when condition is false; the game carries on either way. */
    public static void check(boolean condition, String message) {
        if (!condition) {
            print("check failed: ", message);
        }
    }

    public static void debug(String message) {
        print("debug: ", message);
    }

    public static void onActorActivated() {
        // Only counted up here; other code does the counting down.
        activeActors++;
    }

    private static void print(String prefix, String message) {
        // Catches every Throwable, so a failing console never stops the caller.
        try {
            System.out.println(prefix + message);
        } catch (Throwable e) {
            // nowhere to report to
        }
    }
}
