package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of an Animation for one object: the current frame, its
 * boxes (mirrored while direction is -1) and its status flags.
 * <p>
 * Status flags: 4 = the action has finished (set when the last frame's time runs out; a looping
 * action then starts again, any other one holds its last frame). 1, 2 and 8 are free for the
 * callers. setAnimation clears all of them.
 */
public class Sprite {
    /**
     * Returned whenever there is no frame: all four values are 0. The array is shared by every
     * sprite.
     */
    private static final byte[] NO_MOTION = new byte[4];

    protected Animation definition;
    /**
     * Current boxes relative to the origin: 0-3 body l,t,r,b, 4-7 attack box, 8-9 an extra x pair.
     * Refreshed from the frame on every update.
     */
    public short[] bounds = new short[10];
    /** Current action and global frame index in the definition (frameId). */
    public int currentAction;
    public int frameId;
    /** Frame index within the current action. */
    public int currentFrame;
    /** 1 draws as defined, -1 mirrored. */
    public int direction = 1;
    /** Sync value of the last attack frame applied (stored for the callers). */
    public int syncValue;
    /** 0 while playing normally. */
    public int animState;
    private int flags;
    /**
     * The number of updates spent on the current frame.
     */
    private int tick;

    public Sprite(Animation definition) {
        this.definition = definition;
        // If there is no definition or no action 0, the fields keep their defaults.
        setAnimation(0);
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void setFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    /** Sets bounds[index] to value (bounce uses it to mirror the boxes in place). */
    public final void setBound(int index, int value) {
        // The value is cut to 16 bits.
        bounds[index] = (short) value;
    }

    /** Clears the given status flags and plays the current action again from its first frame. */
    public final void playAnimation(int mask) {
        flags &= ~mask;
        // Unlike setAnimation, this keeps every flag outside mask.
        currentFrame = 0;
        tick = 0;
        refresh();
    }

    /** Selects action n from its first frame and clears the status flags. Unknown ids are ignored. */
    public final void setAnimation(int action) {
        if (definition == null || action < 0 || action >= definition.actionCount()) {
            return;
        }
        currentAction = action;
        currentFrame = 0;
        tick = 0;
        flags = 0;
        animState = 0;
        refresh();
    }

    /** Selects frame of action, clamped to the action's frames; the flags are kept. */
    public final void setFrame(int action, int frame) {
        if (definition == null || action < 0 || action >= definition.actionCount()) {
            return;
        }
        currentAction = action;
        int last = definition.actionLength[action] - 1;
        // For example, frame 9 on a 4-frame action gives frame 3, and -2 gives 0.
        currentFrame = frame < 0 ? 0 : (frame > last ? last : frame);
        tick = 0;
        refresh();
    }

    /** Advances one tick (see the status flags above). */
    public final void update() {
        // An action with no frames never advances and never sets flag 4.
        if (definition == null || definition.actionLength[currentAction] == 0) {
            return;
        }
        // Only the low 8 bits of the duration count. With duration 3 the frame moves on every
        // third update; with 0 or 1 it moves on every update.
        if (++tick >= (definition.frameDuration[frameId] & 255)) {
            tick = 0;
            if (currentFrame + 1 < definition.actionLength[currentAction]) {
                currentFrame++;
            } else {
                // On a non-looping action this is set again on each expiry of the last frame,
                // which stays showing.
                flags |= 4;
                // Bit 1 of actionFlags marks a looping action.
                if ((definition.actionFlags[currentAction] & 1) != 0) {
                    currentFrame = 0;
                }
            }
        }
        refresh();
    }

    // Copies the frame's boxes, mirrored around the origin while direction is -1.
    private void refresh() {
        if (definition == null || definition.actionLength[currentAction] == 0) {
            for (int i = 0; i < 10; i++) {
                bounds[i] = 0;
            }
            return;
        }
        // For example, an action starting at global frame 12, on its frame 2, gives frameId 14,
        // with its boxes at frameBounds[140..149].
        frameId = definition.actionStart[currentAction] + currentFrame;
        short[] b = definition.frameBounds;
        // Each frame has 10 shorts of boxes.
        int o = frameId * 10;
        // Mirroring negates the x edges and swaps left with right: body -4..10 becomes -10..4. y
        // values are kept. direction is read only here, so a change shows in bounds after the next
        // update or set call.
        if (direction == -1) {
            bounds[0] = (short) -b[o + 2];
            bounds[2] = (short) -b[o];
            bounds[4] = (short) -b[o + 6];
            bounds[6] = (short) -b[o + 4];
            bounds[8] = (short) -b[o + 8];
            bounds[9] = (short) -b[o + 9];
        } else {
            bounds[0] = b[o];
            bounds[2] = b[o + 2];
            bounds[4] = b[o + 4];
            bounds[6] = b[o + 6];
            bounds[8] = b[o + 8];
            bounds[9] = b[o + 9];
        }
        bounds[1] = b[o + 1];
        bounds[3] = b[o + 3];
        bounds[5] = b[o + 5];
        bounds[7] = b[o + 7];
    }

    public final void release() {
        // After this, every method returns early or gives defaults.
        definition = null;
    }

    // Byte k (0 hitAction, 1 sync, 2 push, 3 damage, 4 attackActive) of frame f of action a.
    private int attack(int a, int f, int k) {
        int i;
        if (definition == null || (i = definition.frameAt(a, f)) < 0) {
            // When there is no frame, the hit action is 255 (none) and every other byte is 0.
            return k == 0 ? 255 : 0;
        }
        // Each frame has 5 bytes. The values come out signed, which is why getHitAction masks them
        // to 0-255.
        return definition.frameAttack[i * 5 + k];
    }

    /** True when frame f of action a hits (its attack box is live). */
    public final boolean isAttackActive(int a, int f) {
        return attack(a, f, 4) != 0;
    }

    /** The action a victim of frame f of action a switches to, -1 for none. */
    public final int getHitAction(int a, int f) {
        int v = attack(a, f, 0) & 255;
        return v == 255 ? -1 : v;
    }

    /** Sync value of the attack frame. */
    public final int attackSync(int a, int f) {
        return attack(a, f, 1);
    }

    /** Push distance in pixels of the attack frame. */
    public final int attackPush(int a, int f) {
        return attack(a, f, 2);
    }

    /** Damage bonus of the attack frame (11 moves against the facing). */
    public final int attackDamage(int a, int f) {
        return attack(a, f, 3);
    }

    /** velX, velY, accelX, accelY of the current frame in px/tick (facing right). */
    public final byte[] getFrameData() {
        if (definition == null || definition.actionLength[currentAction] == 0) {
            return NO_MOTION;
        }
        return definition.frameMotion[frameId];
    }

    /**
     * Draws global frame frame (action is not needed for it) with the origin at x, y, mirrored
     * when flip is set. Modules come from Animation.modules, else from SpriteTypes.modules. area is
     * not used.
     */
    public final void drawSprite(Graphics g, int action, int frame, int x, int y, boolean flip, short[] area) {
        if (definition == null || frame < 0 || frame >= definition.frameModule.length) {
            return;
        }
        // The module index is the unsigned byte, 0 to 255.
        int m = definition.frameModule[frame] & 255;
        ImageModule module = null;
        // The animation's own module table is tried first, then the global one.
        if (Animation.modules != null && m < Animation.modules.length) {
            module = Animation.modules[m];
        }
        if ((module == null || module.image == null) && SpriteTypes.modules != null && m < SpriteTypes.modules.length) {
            module = SpriteTypes.modules[m];
        }
        if (module == null || module.image == null) {
            return;
        }
        short[] r = definition.frameRect;
        int o = frame * 6;
        // When flipped, the region is placed to the left of x. With offset 3 and width 10 at x 50
        // it covers 37..47, against 53..63 unflipped.
        int dx = flip ? x - r[o + 4] - r[o + 2] : x + r[o + 4];
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        RegionRenderer.drawRotatedRegion(g, module.image, r[o], r[o + 1], r[o + 2], r[o + 3], dx, y + r[o + 5], 20,
                flip ? 4 : 0);
    }
}
