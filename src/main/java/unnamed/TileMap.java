package unnamed;

import java.io.DataInputStream;

/**
 * One level's map: graphic layers for MapRenderer and a collision id per 16x16 cell.
 * <p>
 * /bin/map.bin (DataInputStream, big-endian): u1 levels x s4 length, then the level records in
 * order. Record: u1 columns, u1 rows (tiles), u1 mapFlags, u1 layerCount (1 or 2);
 * u1 tilesets x UTF image name (a grid of 16x16 cells, frame = cell index row by row); per layer
 * (ground, then object): u1 n x (u1 tileset, u1 frame) sprites, u1 n x (u1 sprite, u1 transform
 * 0..7) tile definitions, columns*rows x s1 cell (a tile definition, -1 empty); then
 * columns*rows x u1 collision id.
 */
public final class TileMap {
    /**
     * Created on first use by getInstance; every later call gets this same object.
     */
    private static TileMap instance;

    /** The tilesets tile definitions draw from (see ImageModule.drawFrame). */
    public static ImageModule[] tileSets;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /** Bit 7 mirrors the slopes. */
    public static int mapFlags;

    /** Tiles across (the row stride) and down. */
    public int columns;
    public int height;
    /** Size in pixels. */
    public int pixelWidth;
    public int pixelHeight;
    /** Collision id per cell, index columns * y + x. */
    public byte[] tileData;
    public int layerCount;
    public byte[] groundTiles;
    public byte[] groundTileData;
    public byte[] groundSprites;
    public byte[] objectTiles;
    public byte[] objectTileData;
    public byte[] objectSprites;

    /**
     * Lazily creates the one shared map. Each load replaces the previous level's data in it.
     */
    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /**
     * Frees the previous level and the static tilesets first. Any read error is only printed,
     * which leaves the fields that were set before it.
     */
    public final void load(int level, String path) {
        release(true);
        try {
            // A path starting with "/" is looked up from the root of the classpath.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            int levels = in.readUnsignedByte();
            int skip = 0;
            // The whole length table is read even past the wanted level, so the stream ends up at
            // the first record. Skip adds up the earlier records: lengths 300, 250, 400 and level
            // 2 give 550.
            for (int i = 0; i < levels; i++) {
                int length = in.readInt();
                if (i < level) {
                    skip += length;
                }
            }
            Animation.skip(in, skip);
            columns = in.readUnsignedByte();
            height = in.readUnsignedByte();
            mapFlags = in.readUnsignedByte();
            layerCount = in.readUnsignedByte();
            pixelWidth = columns * tileWidth;
            pixelHeight = height * tileHeight;
            tileSets = new ImageModule[in.readUnsignedByte()];
            for (int i = 0; i < tileSets.length; i++) {
                tileSets[i] = new ImageModule(in.readUTF());
            }
            // Both sizes are u1, so a layer holds at most 255 * 255 = 65025 cells.
            int cells = columns * height;
            groundSprites = readPairs(in);
            groundTileData = readPairs(in);
            groundTiles = new byte[cells];
            in.readFully(groundTiles);
            // A one-layer map leaves the object arrays null, as release left them.
            if (layerCount > 1) {
                objectSprites = readPairs(in);
                objectTileData = readPairs(in);
                objectTiles = new byte[cells];
                in.readFully(objectTiles);
            }
            tileData = new byte[cells];
            in.readFully(tileData);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readPairs(DataInputStream in) throws java.io.IOException {
        // A count of n means 2n bytes (tileset and frame, or sprite and transform); a count of 0
        // gives an empty array.
        byte[] pairs = new byte[in.readUnsignedByte() * 2];
        in.readFully(pairs);
        return pairs;
    }

    /** Collision id of cell x, y; 0 outside the map. */
    public final int getTile(int x, int y) {
        // Also answers 0 before a map is loaded and after release.
        if (tileData == null || x < 0 || y < 0 || x >= columns || y >= height) {
            return 0;
        }
        // Bit 7 is masked off, so ids run 0..127 whatever the stored byte holds.
        return tileData[columns * y + x] & 0x7F;
    }

    /**
     * Restores one changed cell (saved state kind 1): layer 0 sets the collision id, 1 the ground
     * tile, 2 the object tile.
     */
    public final void setTile(int layer, int x, int y, int value) {
        if (x < 0 || y < 0 || x >= columns || y >= height) {
            return;
        }
        // Any layer other than 0 or 1 writes the object layer. A layer that isn't loaded is
        // skipped silently.
        byte[] cells = layer == 0 ? tileData : (layer == 1 ? groundTiles : objectTiles);
        if (cells != null) {
            cells[columns * y + x] = (byte) value;
        }
    }

    /** No overlay layer is stored. */
    public final int getOverlayTile(int x, int y) {
        return -1;
    }

    /** Drops the level's cells; with all also the tileset images. */
    public final void release(boolean all) {
        tileData = null;
        groundTiles = null;
        objectTiles = null;
        groundTileData = null;
        objectTileData = null;
        groundSprites = null;
        objectSprites = null;
        // The tilesets are static, so they are freed only when all is true.
        if (all && tileSets != null) {
            for (int i = 0; i < tileSets.length; i++) {
                if (tileSets[i] != null) {
                    tileSets[i].release();
                }
            }
            tileSets = null;
        }
    }
}
