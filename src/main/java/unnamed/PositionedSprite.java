/*
 * Places an animated sprite at a stored position and draws its current action and frame, mirrored
 * when direction is -1, either shifted by the camera or at the raw position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PositionedSprite extends Sprite {
    public int posX;
    public int posY;

    public PositionedSprite(Animation definition, int x, int y) {
        super(definition);

        posX = x;
        posY = y;
    }

    public PositionedSprite(Animation definition, int x, int y, int animation) {
        super(definition);

        posX = x;
        posY = y;
        setAnimation(animation);
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void drawWithOffset(Graphics g, short[] x) {
        boolean flip = direction == -1;

        // Subtracting Camera.x and Camera.y turns the stored world position into screen
        // coordinates; draw below uses the position unchanged.
        drawSprite(g, currentAction, frameId, (posX - Camera.x), (posY - Camera.y), flip, null);
    }

    public final void draw(Graphics g) {
        boolean flip = direction == -1;

        drawSprite(g, currentAction, frameId, posX, posY, flip, null);
    }
}
