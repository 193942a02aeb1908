package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Optional HUD elements switched on and off by the game, one bit per element id. Element 14 is
 * the boss health bar, shown during a boss fight.
 */
public final class Hud {

    private static int elements;
    private static int bossMaxHealth;
    private static int bossHealth;

    private Hud() {
    }

    /** Shows element id when on is non-zero, hides it otherwise. */
    public static void setElement(int on, int id) {
        if (on != 0) {
            // Java uses only the low five bits of an int shift count, so id 32 would set the same
            // bit as id 0.
            elements |= 1 << id;
        } else {
            elements &= ~(1 << id);
        }
    }

    public static void setBossMaxHealth(int value) {
        bossMaxHealth = value;
    }

    /** The boss's current health; its routine sets the maximum first. */
    public static void setBossHealth(int value) {
        bossHealth = value < 0 ? 0 : value;
    }

    /** Draws the shown elements in screen coordinates: the boss bar near the bottom edge. */
    public static void paint(Graphics g) {
        // A positive maximum is needed to draw the bar; it also keeps the division below from
        // dividing by zero.
        if ((elements & (1 << 14)) != 0 && bossMaxHealth > 0) {
            // Health above the maximum is clamped so the fill never runs past the 80 px frame.
            int health = bossHealth > bossMaxHealth ? bossMaxHealth : bossHealth;
            g.setColor(0x400000);
            g.fillRect(24, 146, 80, 5);
            g.setColor(0xFF0000);
            // For example, 30 of 120 health fills 80 * 30 / 120 = 20 px. Multiplying first
            // matters, because 30 / 120 alone is 0.
            g.fillRect(24, 146, 80 * health / bossMaxHealth, 5);
            g.setColor(0xFFCC77);
            // drawRect covers width + 1 by height + 1 pixels, so this frame spans x 23..104 and y
            // 145..151, one pixel around the fill.
            g.drawRect(23, 145, 81, 6);
        }
    }
}
