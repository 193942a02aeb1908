package unnamed;

import java.io.DataInputStream;

/**
 * The data tables: global ones, loaded once by the GameCanvas constructor (loadActorData,
 * loadScriptData, loadTextData), and the per-level actor templates and scripts (loadLevel).
 * All files are written by src/main/data/make_levels.py (DataInputStream, big-endian).
 */
public final class SpriteTypes {
    private static SpriteTypes instance;

    public static int animationCount;
    public static Animation[] animations;
    public static ImageModule[] modules;
    /** Animation ids each level loads, one row per level. */
    public static short[][] levelAnimations;
    public static short portraitAnimation;
    public static short publicAnimId;
    /** Per type id (template value 0): behaviour code, animation id, draw layer, ai flags. */
    public static short[] actorTypes;
    public static short[] dataIndexes;
    public static short[] drawLayers;
    public static short[] aiFlags;
    /** {colour index (0 = white), font (0 normal, 1 bold, 2 large)} per text style. */
    public static short[][] textStyles;
    public static String[] choiceTexts;
    public static short[][] choiceSigns;
    public static String[][] choiceOptions;
    public static int[] choiceResults;

    public static int actorCount;
    /** All templates of the level back to back; template id starts at actorOffsets[id]. */
    public static short[] actorData;
    public static int[] actorOffsets;
    public static int scriptCount;
    public static int[] scriptLengths;
    public static int[] scriptActorCounts;
    public static short[][] scriptActors;
    /** [script][member] = rows of 9 bytes (s2 step, u1 action, u1 unused, s2 x, s2 y, u1 bits). */
    public static byte[][][] scriptData;

    /** Byte offset of each level's record in /bin/scene.bin, after its header. */
    private static int[] levelOffsets;
    /**
     * Set by the loader before loadLevel: true when the hero enters a level of the running game
     * (GameCanvas load mode 2). The templates of a level the hero has been in are then taken as
     * he left them (deactivate and enterLevel write into them), not read again.
     */
    public static boolean keepTemplates;
    /**
     * One row per level, holding the templates as last used. A row stays null until its level is
     * loaded.
     */
    private static short[][] levelTemplates;

    public static SpriteTypes getInstance() {
        if (instance == null) {
            instance = new SpriteTypes();
        }
        return instance;
    }

    private static DataInputStream open(String path) {
        // "".getClass() is String.class, which resolves absolute paths from the jar root. A
        // missing file gives a null stream, so the first read throws into the caller's catch.
        return new DataInputStream("".getClass().getResourceAsStream(path));
    }

    /**
     * /bin/types.bin: s2 portraitAnimation, s2 publicAnimId; u1 levels x (u1 n, n x s2 animation
     * id); u1 types x (s2 actorType, s2 dataIndex, s2 layer, s2 aiFlags). The animation and module
     * counts come from the header of /bin/animation.bin (see Animation).
     */
    public static void loadActorData() {
        try {
            DataInputStream in = open("/bin/animation.bin");
            // Module names are skipped; only the counts are used. The arrays below are created
            // with every entry null.
            int moduleCount = in.readUnsignedByte();
            for (int i = 0; i < moduleCount; i++) {
                in.readUTF();
            }
            animationCount = in.readUnsignedByte();
            in.close();
            animations = new Animation[animationCount];
            modules = new ImageModule[moduleCount];

            in = open("/bin/types.bin");
            portraitAnimation = in.readShort();
            publicAnimId = in.readShort();
            // Every count in these files is one unsigned byte, so there are at most 255 levels,
            // animations per level, and types.
            levelAnimations = new short[in.readUnsignedByte()][];
            for (int i = 0; i < levelAnimations.length; i++) {
                levelAnimations[i] = new short[in.readUnsignedByte()];
                for (int k = 0; k < levelAnimations[i].length; k++) {
                    levelAnimations[i][k] = in.readShort();
                }
            }
            int types = in.readUnsignedByte();
            actorTypes = new short[types];
            dataIndexes = new short[types];
            drawLayers = new short[types];
            aiFlags = new short[types];
            for (int i = 0; i < types; i++) {
                actorTypes[i] = in.readShort();
                dataIndexes[i] = in.readShort();
                drawLayers[i] = in.readShort();
                aiFlags[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/scene.bin: u1 levels x s4 length, then the level records in order (see loadLevel).
     * This reads the header only.
     */
    public static void loadScriptData() {
        try {
            DataInputStream in = open("/bin/scene.bin");
            // There is one more entry than there are levels: entry i is where level i starts after
            // the header, and the last entry is the end. For example, lengths 100 and 250 give {0,
            // 100, 350}.
            levelOffsets = new int[in.readUnsignedByte() + 1];
            for (int i = 1; i < levelOffsets.length; i++) {
                levelOffsets[i] = levelOffsets[i - 1] + in.readInt();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/text.bin: u1 styles x (s2 colour, s2 font); u1 choices x (UTF question, u1 signs x
     * (s2 charIndex, s2 kind, s2 arg), u1 options x UTF).
     */
    public static void loadTextData() {
        try {
            DataInputStream in = open("/bin/text.bin");
            textStyles = new short[in.readUnsignedByte()][2];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i][0] = in.readShort();
                textStyles[i][1] = in.readShort();
            }
            int choices = in.readUnsignedByte();
            choiceTexts = new String[choices];
            choiceSigns = new short[choices][];
            choiceOptions = new String[choices][];
            choiceResults = new int[choices];
            for (int i = 0; i < choices; i++) {
                choiceTexts[i] = in.readUTF();
                // Each sign takes 3 shorts.
                choiceSigns[i] = new short[in.readUnsignedByte() * 3];
                for (int k = 0; k < choiceSigns[i].length; k++) {
                    choiceSigns[i][k] = in.readShort();
                }
                choiceOptions[i] = new String[in.readUnsignedByte()];
                for (int k = 0; k < choiceOptions[i].length; k++) {
                    choiceOptions[i][k] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Level record in /bin/scene.bin: u2 actors x (u1 length, length x s2 template values);
     * u1 scripts x (s2 length in steps, u1 members x (s2 actor template id, u2 rows, rows x 9
     * bytes)). Also allocates GameCanvas.actorSlots and actorCellMasks for the templates.
     */
    public final void loadLevel(int level) {
        try {
            DataInputStream in = open("/bin/scene.bin");
            // This skips the count byte, the 4-byte lengths and the earlier levels. For example,
            // with 3 levels, level 2 starts at 1 + 8 + levelOffsets[2], since levelOffsets.length
            // - 1 is 2.
            Animation.skip(in, 1 + 4 * (levelOffsets.length - 1) + levelOffsets[level]);
            actorCount = in.readUnsignedShort();
            actorOffsets = new int[actorCount];
            // The first guess is 48 values per template.
            short[] data = new short[actorCount * 48];
            int size = 0;
            for (int i = 0; i < actorCount; i++) {
                int length = in.readUnsignedByte();
                actorOffsets[i] = size;
                if (size + length > data.length) {
                    // The buffer grows to twice what is needed. For example, 10 actors start at
                    // 480 values, and a need of 500 grows it to 1000.
                    short[] bigger = new short[(size + length) * 2];
                    System.arraycopy(data, 0, bigger, 0, size);
                    data = bigger;
                }
                for (int k = 0; k < length; k++) {
                    data[size++] = in.readShort();
                }
            }
            // Outside load mode 2 the cache is dropped, so every level is read from the file.
            if (!keepTemplates || levelTemplates == null) {
                levelTemplates = new short[levelOffsets.length][];
            }
            // The kept templates are reused only when they are the same size as the file's.
            // Otherwise the file copy replaces them.
            if (levelTemplates[level] != null && levelTemplates[level].length == size) {
                actorData = levelTemplates[level];
            } else {
                actorData = new short[size];
                System.arraycopy(data, 0, actorData, 0, size);
                levelTemplates[level] = actorData;
            }

            scriptCount = in.readUnsignedByte();
            scriptLengths = new int[scriptCount];
            scriptActorCounts = new int[scriptCount];
            scriptActors = new short[scriptCount][];
            scriptData = new byte[scriptCount][][];
            for (int s = 0; s < scriptCount; s++) {
                // Read signed, so a length over 32767 comes out negative.
                scriptLengths[s] = in.readShort();
                scriptActorCounts[s] = in.readUnsignedByte();
                scriptActors[s] = new short[scriptActorCounts[s]];
                scriptData[s] = new byte[scriptActorCounts[s]][];
                for (int m = 0; m < scriptActorCounts[s]; m++) {
                    scriptActors[s][m] = in.readShort();
                    // u2 rows, so at most 65535 rows of 9 bytes each.
                    scriptData[s][m] = new byte[in.readUnsignedShort() * 9];
                    in.readFully(scriptData[s][m]);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These are allocated even after a failed read, sized from actorCount as it then stands.
        GameCanvas.actorSlots = new short[actorCount];
        GameCanvas.actorCellMasks = new long[actorCount];
    }
}
