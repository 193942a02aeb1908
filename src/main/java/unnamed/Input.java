package unnamed;

/**
 * Key state as bit masks. keyPressed/keyReleased keep keys (the keys down now) through setKeys;
 * update() runs once a frame and latches what isPressed and isHeld report for that frame.
 *
 * Masks: 1 up, 2 down, 4 left, 8 right, 16 leave-steer, 32/64 up-left/up-right, 256 dodge,
 * 2048 shop, 4096 left soft, 8192 right soft, 16384 fire, 32768 second back key.
 */
public final class Input {

    /** Mask of the keys held down now. */
    public static int keys;

    // Keys seen by the last update(), keys that went down since then, and the latched masks.
    private static int previous;
    private static int tapped;
    private static int pressedMask;
    private static int heldMask;

    private Input() {
    }

    public static void setKeys(int mask) {
        // Remembers every key that was down, so a key pressed and released between two frames
        // still counts as pressed once.
        tapped |= mask;
        // The mask replaces keys rather than being ORed in, so callers pass every key that is
        // down.
        keys = mask;
    }

    /**
     * Device key code to mask. Negative codes are the device keys (-1 up, -2 down, -3 left,
     * -4 right, -5 fire, -6 left soft, -7 right soft, -8 clear); the pointer handlers send the
     * same numbers positive. Digits: 2/8/4/6 move, 5 fires, 1/3 up-left/up-right, 0 dodges;
     * '*' leaves the steer state and '#' opens the shop. No key sends 128.
     */
    public static int mapKey(int keyCode) {
        // Math.abs lets the negative device codes and the positive pointer numbers share cases.
        // The digit keys arrive as their character codes, '0' through '9' being 48 to 57.
        switch (Math.abs(keyCode)) {
        case 1:
        case 50:
            return 1;
        case 2:
        case 56:
            return 2;
        case 3:
        case 52:
            return 4;
        case 4:
        case 54:
            return 8;
        case 5:
        case 53:
            return 16384;
        case 6:
            return 4096;
        case 7:
            return 8192;
        case 8:
            return 32768;
        case 49:
            return 32;
        case 51:
            return 64;
        case 48:
            return 256;
        case 42:
            return 16;
        case 35:
            return 2048;
        default:
            return 0;
        }
    }

    /** Once a frame: pressed = down now or since the last frame, and not down at the last one. */
    public static void update() {
        // For example, a key tapped between frames has keys 0 and tapped 1, so it counts as
        // pressed once. A key held over two frames is in previous, so it is not pressed again.
        pressedMask = (keys | tapped) & ~previous;
        heldMask = keys;
        previous = keys;
        // tapped is cleared so a tap counts for one frame only.
        tapped = 0;
    }

    public static boolean isPressed(int mask) {
        // With several masks ORed together, this is true if any one of them was pressed.
        return (pressedMask & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (heldMask & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return pressedMask != 0;
    }

    /** Forgets every key, so a handled key does not act again until it is pressed anew. */
    public static void clear() {
        keys = 0;
        previous = 0;
        tapped = 0;
        pressedMask = 0;
        heldMask = 0;
    }
}
