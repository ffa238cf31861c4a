/*
 * Abstract base for game entities that adds speed, health, damage and eight two-int arrays to
 * SpriteAnimator, leaves shot drawing and damage handling to subclasses, and exposes the inherited
 * x and y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite extends SpriteAnimator {
    boolean dying = false;
    int speed;
    int boxHeight;
    /**
     * Each array is allocated per instance, so subclasses can overwrite both slots without
     * allocating.
     */
    int[] topMid = new int[2];
    int[] bottomMid = new int[2];
    int[] leftMid = new int[2];
    int[] rightMid = new int[2];
    int[] topLeft = new int[2];
    int[] topRight = new int[2];
    int[] bottomLeft = new int[2];
    int[] bottomRight = new int[2];
    int scoreValue;
    boolean wasHit;
    int shotDamage;
    boolean dead;
    int moveSpeed;
    public byte facing;
    int trailHealth;
    int health;
    int trailStep;
    int maxHealth;
    int barTop;
    int barHeight;

    abstract void renderShots(final Graphics p0);

    abstract void takeDamage(final int p0);

    public final int getY() {
        return this.y;
    }

    public final int getX() {
        return this.x;
    }
}
