/*
 * Moves a square projectile in one of four directions, draws it, and decides each frame whether it
 * should be removed. A per-type table of shorts loaded by loadSpriteData supplies speed, image
 * type, terrain hit range, impact effect and shake flag. The same load also fills the shared
 * Effect.types, Effect.keepAlive and Camera.bounds arrays, so it must run before any bullet is
 * built or drawn. draw advances the position and refreshes the corner points, and shouldRemove
 * then tests the leading edge against the viewport and the four corners against the terrain.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Bullet
{
    int posX;
    int posY;
    /**
     * Shared collision box size for every bullet; updateCorners still offsets the top-left by a
     * fixed 5, which is half of width and height only while both stay 10.
     */
    static int width = 10;
    static int height = 10;
    /**
     * Box center, recomputed from topLeft by updateCorners; used as the spawn point of the impact
     * effect.
     */
    int[] center = new int[2];
    /**
     * Pixels moved per frame along the direction axis, read from column 4 of the type's table row.
     */
    private int speed;
    /**
     * 0 moves up (y decreases), 1 down, 2 left, 3 right; any other value neither moves nor draws
     * the bullet.
     */
    int direction;
    int typeIndex;
    private int frameCount;
    boolean dead;
    /**
     * One row per bullet type, indexed by typeIndex; columns used here are 0 image type, 1 removal
     * flag, 2 and 3 terrain range, 4 speed, 5 impact effect or -1, and 8 shake flag.
     */
    static short[][] spriteData;
    /**
     * Camera-relative top-left, scratch values for the edge tests in shouldRemove.
     */
    private int relX;
    private int relY;

    // corner points
    int[] topLeft = new int[2];
    private int[] topRight = new int[2];
    private int[] bottomLeft = new int[2];
    private int[] bottomRight = new int[2];

    /**
     * Scratch state for the corner terrain test in shouldRemove.
     */
    private boolean hit;
    private int hitValue;

    public Bullet(int x, int y, int direction, int typeIndex)
    {
        this.posX = x;
        this.posY = y;
        this.direction = direction;
        this.typeIndex = typeIndex;
        // spriteData must already be loaded and typeIndex must be a valid row, or this throws.
        this.speed = spriteData[typeIndex][4];
        // Fills the corner points at once so collision tests work before the first draw.
        this.updateCorners();
    }

    public static void loadSpriteData(String path)
    {
        try {
            InputStream resource = new Object().getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resource);
            int row;
            int col;
            // The resource begins with a row count and a column count as big-endian shorts,
            // followed by rows times cols shorts in row order; a file with 2 rows and 9 columns
            // holds 4 header bytes plus 36 data bytes.
            short rows = stream.readShort();
            short cols = stream.readShort();
            Bullet.spriteData = new short[rows][cols];

            for(row = 0; row < rows; ++row)
            {
                for(col = 0; col < cols; ++col)
                {
                    Bullet.spriteData[row][col] = stream.readShort();
                }
            }

            // The derived tables are sized by the row count, so every bullet type has one entry in
            // each.
            Effect.types = new byte[Bullet.spriteData.length];

            for(int i = 0; i < Bullet.spriteData.length; ++i)
            {
                Effect.types[i] = (byte)Bullet.spriteData[i][0];
            }

            Effect.keepAlive = new boolean[Bullet.spriteData.length];

            for(int i = 0; i < Bullet.spriteData.length; ++i)
            {
                // A type keeps flying after a hit unless column 1 is exactly 1; any other value,
                // such as 0 or 2, leaves keepAlive true.
                Effect.keepAlive[i] = true;

                if(Bullet.spriteData[i][1] == 1)
                {
                    Effect.keepAlive[i] = false;
                }
            }

            Camera.bounds = new short[Bullet.spriteData.length][];

            for(int i = 0; i < Bullet.spriteData.length; ++i)
            {
                // Each type's terrain range is inclusive, with the minimum from column 2 and the
                // maximum from column 3.
                Camera.bounds[i] = new short[2];
                Camera.bounds[i][0] = Bullet.spriteData[i][2];
                Camera.bounds[i][1] = Bullet.spriteData[i][3];
            }

            stream.close();
            resource.close();
        } catch(Exception e) {
            // Any read or format failure is swallowed; tables built before the failure stay in
            // place and later ones are left unset.
            return;
        }
    }

    static void collectGarbage()
    {
        // Only a request to the VM; when or whether memory is reclaimed is up to the VM.
        System.gc();
    }

    public final void updateCorners()
    {
        // Example: posX 100, posY 50 gives topLeft (95, 45), topRight (105, 45), bottomLeft (95,
        // 55), bottomRight (105, 55) and center (100, 50), so posX and posY sit at the box center.
        this.topLeft[0] = this.posX - 5;
        this.topLeft[1] = this.posY - 5;
        this.topRight[0] = this.topLeft[0] + width;
        this.topRight[1] = this.topLeft[1];
        this.bottomLeft[0] = this.topLeft[0];
        this.bottomLeft[1] = this.topLeft[1] + height;
        this.bottomRight[0] = this.topLeft[0] + width;
        this.bottomRight[1] = this.topLeft[1] + height;
        this.center[0] = this.topLeft[0] + width / 2;
        this.center[1] = this.topLeft[1] + height / 2;
    }

    public final void draw(Graphics graphics)
    {
        // Movement is frozen while a menu or cutscene is up or while the player is grounded, but
        // the bullet is still drawn in place.
        if(!Game.menuActive && !Game.player.grounded && !Game.cutscene)
        {
            switch(this.direction)
            {
                case 0:
                    this.move(0, -this.speed);
                    break;
                case 1:
                    this.move(0, this.speed);
                    break;
                case 2:
                    this.move(-this.speed, 0);
                    break;
                case 3:
                    this.move(this.speed, 0);
            }

            // Corners must follow the new position so that shouldRemove tests where the bullet is
            // now.
            this.updateCorners();
        }

        // Images are loaded on first use per image type and cached in Effect.images, so bullet
        // types sharing the same column 0 value share one image.
        if(Effect.images[Effect.types[this.typeIndex]] == null)
        {
            Effect.images[Effect.types[this.typeIndex]] = TankFightCanvas.loadImage("/things/bullet/b" + Effect.types[this.typeIndex] + ".io");
        }

        // The whole image is drawn at the bullet's screen position; only the transform argument
        // differs by direction.
        switch(this.direction) {
            case 0:
                ResourceUtil.drawRegionClipped(graphics, Effect.images[Effect.types[this.typeIndex]], 0, 0, Effect.images[Effect.types[this.typeIndex]].getWidth(), Effect.images[Effect.types[this.typeIndex]].getHeight(), this.posX - Camera.viewX, this.posY - Camera.viewY, 0, 3);
                break;
            case 1:
                ResourceUtil.drawRegionClipped(graphics, Effect.images[Effect.types[this.typeIndex]], 0, 0, Effect.images[Effect.types[this.typeIndex]].getWidth(), Effect.images[Effect.types[this.typeIndex]].getHeight(), this.posX - Camera.viewX, this.posY - Camera.viewY, 1, 3);
                break;
            case 2:
                ResourceUtil.drawRegionClipped(graphics, Effect.images[Effect.types[this.typeIndex]], 0, 0, Effect.images[Effect.types[this.typeIndex]].getWidth(), Effect.images[Effect.types[this.typeIndex]].getHeight(), this.posX - Camera.viewX, this.posY - Camera.viewY, 6, 3);
                break;
            case 3:
                ResourceUtil.drawRegionClipped(graphics, Effect.images[Effect.types[this.typeIndex]], 0, 0, Effect.images[Effect.types[this.typeIndex]].getWidth(), Effect.images[Effect.types[this.typeIndex]].getHeight(), this.posX - Camera.viewX, this.posY - Camera.viewY, 5, 3);
        }

        ++this.frameCount;
        TankFightCanvas.resetClip(graphics);
    }

    private void move(int dx, int dy)
    {
        this.posX += dx;
        this.posY += dy;
    }

    public final void markDead()
    {
        // Only types whose column 1 is 1 can be killed; for the rest this call does nothing.
        if(!Effect.keepAlive[this.typeIndex])
        {
            this.dead = true;
        }
    }

    public final boolean shouldRemove()
    {
        // A bullet marked dead is removed without any further test.
        if(this.dead)
        {
            return true;
        }
        else {
            boolean collided = false;
            this.updateCorners();
            // Only the leading edge for the direction is checked; moving up with topLeft y 45 and
            // viewY 50 gives relY -5, which counts as off screen.
            this.relX = this.topLeft[0] - Camera.viewX;
            this.relY = this.topLeft[1] - Camera.viewY;
            boolean offScreen = false;
            switch(this.direction) {
                case 0:
                    if(this.relY <= 0) {
                        offScreen = true;
                    }
                    break;
                case 1:
                    if(this.relY + height >= Camera.viewHeight) {
                        offScreen = true;
                    }
                    break;
                case 2:
                    if(this.relX <= 0) {
                        offScreen = true;
                    }
                    break;
                case 3:
                    if(this.relX + width >= Camera.viewWidth) {
                        offScreen = true;
                    }
                    break;
                default:
                    break;
            }

            // a bullet at the screen edge skips the collision checks
            if(offScreen) {
                collided = false;
            } else if(Camera.hitsWall(this)) {
                Game.effects.play();
                collided = true;
            } else {
                this.hit = false;
                // Each corner samples the terrain and hits when the value lies in the type's
                // inclusive range; with bounds 3 to 7, a sample of 7 hits and 8 does not, and one
                // hitting corner is enough.
                this.hitValue = Camera.sampleTerrain(this.topLeft);
                if(this.hitValue >= Camera.bounds[this.typeIndex][0] && this.hitValue <= Camera.bounds[this.typeIndex][1]) {
                    this.hit = true;
                }

                this.hitValue = Camera.sampleTerrain(this.topRight);
                if(this.hitValue >= Camera.bounds[this.typeIndex][0] && this.hitValue <= Camera.bounds[this.typeIndex][1]) {
                    this.hit = true;
                }

                this.hitValue = Camera.sampleTerrain(this.bottomLeft);
                if(this.hitValue >= Camera.bounds[this.typeIndex][0] && this.hitValue <= Camera.bounds[this.typeIndex][1]) {
                    this.hit = true;
                }

                this.hitValue = Camera.sampleTerrain(this.bottomRight);
                if(this.hitValue >= Camera.bounds[this.typeIndex][0] && this.hitValue <= Camera.bounds[this.typeIndex][1]) {
                    this.hit = true;
                }

                // The effect and shake fire on every terrain hit, including for types that keep
                // flying, so such a bullet can trigger them on several frames while it overlaps
                // terrain.
                if(this.hit) {
                    if(spriteData[this.typeIndex][5] != -1) {
                        Effect.spawn(this.center[0], this.center[1], spriteData[this.typeIndex][5]);
                    }

                    if(spriteData[this.typeIndex][8] == 1) {
                        TankFightCanvas.startShake(this.direction);
                    }
                }

                collided = this.hit;
            }

            // Bullets that keep flying ignore collisions here and are removed only at the screen
            // edge; others are removed on their first wall or terrain hit.
            if(collided && !Effect.keepAlive[this.typeIndex]) {
                return true;
            } else {
                // Otherwise the result is the same leading-edge test as above, so the bullet is
                // removed once it reaches the viewport edge in its direction of travel.
                this.updateCorners();
                this.relX = this.topLeft[0] - Camera.viewX;
                this.relY = this.topLeft[1] - Camera.viewY;
                boolean outside = false;

                switch(this.direction)
                {
                    case 0:
                        if(this.relY <= 0)
                        {
                            outside = true;
                        }
                        break;
                    case 1:
                        if(this.relY + height >= Camera.viewHeight)
                        {
                            outside = true;
                        }
                        break;
                    case 2:
                        if(this.relX <= 0)
                        {
                            outside = true;
                        }
                        break;
                    case 3:
                        if(this.relX + width >= Camera.viewWidth)
                        {
                            outside = true;
                        }
                }

                return outside;
            }
        }
    }

}
