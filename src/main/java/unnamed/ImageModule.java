package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image that animation frames and map tiles cut rectangles from. Animation.load and
 * TileMap.load create these from a bare name ("/" + name + ".png", see Collision.loadImage).
 */
public final class ImageModule {
    public String name;
    /** null until loaded and after release; drawing then does nothing. */
    public Image image;

    public ImageModule(String name) {
        this.name = name;
        // The image loads at construction, so a new module can be drawn at once.
        load();
    }

    /** (Re)loads the image if it was released. */
    public final void load() {
        if (image == null) {
            image = Collision.loadImage(name);
        }
    }

    public final void release() {
        // Only the reference is dropped; load() reads the image again.
        image = null;
    }

    /**
     * Draws map tile cell frame, where the image is a grid of TileMap.tileWidth x tileHeight cells
     * counted row by row. transform is the 0..7 index RegionRenderer maps to a Sprite transform.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        if (image == null) {
            return;
        }
        // For example, a 64 px wide image with 16 px tiles has 4 cells per row. Frame 6 is then
        // column 2, row 1, at source (32, 16).
        int perRow = image.getWidth() / TileMap.tileWidth;
        // An image narrower than one tile gives 0 cells per row; returning here avoids the modulo
        // by zero.
        if (perRow <= 0) {
            return;
        }
        RegionRenderer.drawRotatedRegion(g, image, frame % perRow * TileMap.tileWidth, frame / perRow * TileMap.tileHeight,
                TileMap.tileWidth, TileMap.tileHeight, x, y, anchor, transform & 7);
    }
}
