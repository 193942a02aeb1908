package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An animation definition: its actions, each a run of frames, and per frame the image rectangle,
 * the boxes, the motion and the attack data that Sprite plays and Actor reads.
 * <p>
 * /bin/animation.bin (DataInputStream, big-endian; UTF = u2 length + modified UTF-8):
 * <pre>
 * u1 moduleCount, moduleCount x UTF image name (module m is "/" + name + ".png")
 * u1 animationCount, then animationCount x (s4 length, record):
 *   record: u1 actionCount, per action: u1 flags (1 = loops), u1 frameCount, per frame:
 *     u1 module, s2 srcX, srcY, w, h, s2 drawX, drawY (image top-left from the origin),
 *     u1 duration (ticks), s2 bounds[10] (0-3 body l,t,r,b, 4-7 attack box, 8-9 extra; facing
 *     right), s1 motion[4] (velX, velY, accelX, accelY in px/tick), u1 hitAction (255 = none),
 *     s1 sync, s1 push, s1 damage, u1 attackActive
 * </pre>
 */
public final class Animation {
    /** The module table frames are cut from while drawing (set by the callers before a draw). */
    public static ImageModule[] modules;

    /** First frame, frame count and flags of each action. */
    short[] actionStart;
    byte[] actionLength;
    byte[] actionFlags;
    /** Per frame: module; rect {srcX, srcY, w, h, drawX, drawY} x 6; duration. */
    byte[] frameModule;
    short[] frameRect;
    byte[] frameDuration;
    /** Per frame: 10 bound values. */
    short[] frameBounds;
    /** Per frame: velX, velY, accelX, accelY. */
    byte[][] frameMotion;
    /** Per frame: hitAction, sync, push, damage, attackActive (x 5). */
    byte[] frameAttack;
    /** Set by release; load reads a released definition again. */
    boolean released;

    public final int actionCount() {
        return actionStart.length;
    }

    /** Global frame index of frame f of action a, or -1 when either is out of range. */
    public final int frameAt(int a, int f) {
        if (a < 0 || a >= actionStart.length || f < 0 || f >= actionLength[a]) {
            return -1;
        }
        return actionStart[a] + f;
    }

    /** Sets bit m of bits for every module the frames draw from. */
    public final void collectModules(long[] bits) {
        for (int i = 0; i < frameModule.length; i++) {
            // Modules are stored as signed bytes, so the mask is needed for ids 128..255. For
            // example, byte -56 is module 200, which is word 3, bit 8.
            int m = frameModule[i] & 255;
            // A module past the end of bits is ignored instead of throwing.
            if (m / 64 < bits.length) {
                bits[m / 64] |= 1L << m % 64;
            }
        }
    }

    /** Marks the definition as unloaded; its modules are released by the caller. */
    public final void release() {
        released = true;
    }

    /**
     * The sorted, de-duplicated animation ids that level needs (SpriteTypes.levelAnimations), or
     * null for a level without a row.
     */
    public static int[] animationsForLevel(int level) {
        if (level < 0 || SpriteTypes.levelAnimations == null || level >= SpriteTypes.levelAnimations.length) {
            return null;
        }
        boolean[] used = new boolean[SpriteTypes.animationCount];
        short[] row = SpriteTypes.levelAnimations[level];
        int count = 0;
        for (int i = 0; i < row.length; i++) {
            // Negative, out-of-range and repeated ids are dropped. The boolean table removes
            // duplicates, and the second pass reads it upward, which yields ascending order as
            // load requires.
            if (row[i] >= 0 && row[i] < used.length && !used[row[i]]) {
                used[row[i]] = true;
                count++;
            }
        }
        int[] ids = new int[count];
        count = 0;
        for (int id = 0; id < used.length; id++) {
            if (used[id]) {
                ids[count++] = id;
            }
        }
        return ids;
    }

    /**
     * Reads the listed animations (ids ascending) into animations[id], unless one is already
     * there and not released, and loads every module they draw from that is missing or released.
     */
    public static void load(String path, int[] ids, Animation[] animations, ImageModule[] modules) {
        if (ids == null) {
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream("".getClass().getResourceAsStream(path));
            int moduleCount = in.readUnsignedByte();
            String[] names = new String[moduleCount];
            for (int i = 0; i < moduleCount; i++) {
                names[i] = in.readUTF();
            }
            int count = in.readUnsignedByte();
            int next = 0;
            // A single forward pass over the file, so ids must be ascending and unique. After an
            // unsorted or repeated id, no later id matches and every later record is skipped. The
            // pass stops once every listed id has been met.
            for (int id = 0; id < count && next < ids.length; id++) {
                // Each record is preceded by its byte length, so unwanted records are skipped
                // without parsing.
                int length = in.readInt();
                if (id != ids[next]) {
                    skip(in, length);
                    continue;
                }
                next++;
                // A live definition is kept and its record skipped. It still counts as found,
                // because next has already moved on.
                if (animations[id] != null && !animations[id].released) {
                    skip(in, length);
                    continue;
                }
                animations[id] = read(in);
            }
            // Modules are loaded for every listed id, including definitions that were kept, so
            // released modules come back.
            for (int i = 0; i < ids.length; i++) {
                Animation def = animations[ids[i]];
                for (int f = 0; def != null && f < def.frameModule.length; f++) {
                    int m = def.frameModule[f] & 255;
                    if (modules[m] == null) {
                        modules[m] = new ImageModule(names[m]);
                    } else {
                        modules[m].load();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static Animation read(DataInputStream in) throws IOException {
        Animation def = new Animation();
        int actions = in.readUnsignedByte();
        def.actionStart = new short[actions];
        def.actionLength = new byte[actions];
        def.actionFlags = new byte[actions];
        // Frames are gathered in growing tables, then cut to size.
        int cap = 16;
        byte[] module = new byte[cap];
        short[] rect = new short[cap * 6];
        byte[] duration = new byte[cap];
        short[] bounds = new short[cap * 10];
        byte[][] motion = new byte[cap][];
        byte[] attack = new byte[cap * 5];
        int frames = 0;
        for (int a = 0; a < actions; a++) {
            def.actionFlags[a] = in.readByte();
            int n = in.readUnsignedByte();
            // Frame indices run on across all actions, so an action's frames are actionStart[a] ..
            // actionStart[a] + length - 1.
            def.actionStart[a] = (short) frames;
            def.actionLength[a] = (byte) n;
            for (int f = 0; f < n; f++, frames++) {
                // Every parallel table doubles together (16, 32, 64...), so index frames is valid
                // in all of them. motion is an array of arrays, so it is copied by hand.
                if (frames == cap) {
                    cap *= 2;
                    module = grow(module, cap);
                    rect = grow(rect, cap * 6);
                    duration = grow(duration, cap);
                    bounds = grow(bounds, cap * 10);
                    byte[][] m = new byte[cap][];
                    System.arraycopy(motion, 0, m, 0, frames);
                    motion = m;
                    attack = grow(attack, cap * 5);
                }
                module[frames] = in.readByte();
                for (int k = 0; k < 6; k++) {
                    rect[frames * 6 + k] = in.readShort();
                }
                duration[frames] = in.readByte();
                for (int k = 0; k < 10; k++) {
                    bounds[frames * 10 + k] = in.readShort();
                }
                motion[frames] = new byte[4];
                in.readFully(motion[frames]);
                in.readFully(attack, frames * 5, 5);
            }
        }
        // Trims each table to the frames read. With no frames, the tables are empty.
        def.frameModule = grow(module, frames);
        def.frameRect = grow(rect, frames * 6);
        def.frameDuration = grow(duration, frames);
        def.frameBounds = grow(bounds, frames * 10);
        def.frameMotion = new byte[frames][];
        System.arraycopy(motion, 0, def.frameMotion, 0, frames);
        def.frameAttack = grow(attack, frames * 5);
        return def;
    }

    private static byte[] grow(byte[] a, int n) {
        byte[] b = new byte[n];
        // The Math.min lets the same helper both grow a table and cut it to size.
        System.arraycopy(a, 0, b, 0, Math.min(n, a.length));
        return b;
    }

    private static short[] grow(short[] a, int n) {
        short[] b = new short[n];
        System.arraycopy(a, 0, b, 0, Math.min(n, a.length));
        return b;
    }

    /**
     * skipBytes may skip fewer bytes than asked, even none. Reading one byte forces progress, and
     * at end of stream it throws EOFException, so the loop cannot spin forever.
     */
    static void skip(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            int k = in.skipBytes(n);
            if (k <= 0) {
                in.readByte();
                k = 1;
            }
            n -= k;
        }
    }
}
