package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of drawn game objects. The two-element arrays hold one pair of values per use, such as a
 * start and an end keyframe.
 */
public abstract class Sprite extends SpriteAnimator {
    boolean paused = false;
    int speed;
    int direction2;
    int[] keyframeX = new int[2];
    int[] keyframeY = new int[2];
    int[] offsetX = new int[2];
    int[] offsetY = new int[2];
    int[] scaleX = new int[2];
    int[] scaleY = new int[2];
    int[] targetX = new int[2];
    int[] targetY = new int[2];
    int frame;
    boolean visible;
    int timer;
    boolean dead;
    int health;
    public byte type;
    int width;
    int height;
    int hitX;
    int hitY;
    int hitWidth;
    int hitHeight;

    abstract void render2(final Graphics p0);

    abstract void update(final int p0);

    public final int getY() {
        return this.y;
    }

    public final int getX() {
        return this.x;
    }
}
