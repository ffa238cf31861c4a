package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite {
    // For each facing, the three other directions to turn to
    private static int[][] otherDirections = new int[][]{new int[]{1, 2, 3}, new int[]{0, 2, 3}, new int[]{0, 1, 3}, new int[]{0, 1, 2}};
    // Projectiles fired by this enemy
    Vector drops;
    private Player2 player;
    private static Vector enemies;
    private static Vector items;
    static short[][] levelData;
    static long[][] levelTimings;
    private boolean slowTimerActive = false;
    private short slowTicks = 0;
    private short flashTicks = 0;
    private byte frameCounter = 0;
    private int frameIndex3;
    private byte currentAnim = -1;
    private boolean flashing = false;
    private boolean visible2 = true;
    private short savedBlink = 0;
    public static Image[] enemyFrames;
    public static SpriteData enemySprites;
    public static Image[] dropFrames;
    public static SpriteData dropSprites;
    private boolean spawnPending = false;
    private byte aiTicks = 0;
    private byte spawnTicks = 0;
    private short senseRange;
    private int idleTicks = 0;
    private boolean wandering = true;   // true while the enemy pauses between walks
    private int nextDirection;          // scratch direction computed during AI
    private int dxToPlayer;             // scratch deltas to the player
    private int dyToPlayer;

    private long lastMoveTime;

    public Enemy(int[] spawnData) {
        pendingFlag = false;
        bottomAnchored = false;
        player = Game.player;
        level = 1;

        // Find the level configuration matching the spawn's level id.
        for (byte i = 0; i < levelData.length; i++) {
            if (levelData[i][1] == Camera.getSpawnId(spawnData)) {
                level = i;
                break;
            }
        }

        // height holds current health and hitY keeps the starting value; toPercent and the
        // one-third speed rule both measure against hitY.
        height = hitY = levelData[level][5];
        health = levelData[this.level][2];
        // For example, a table width of 15 becomes 14, so the speed / 2 used for centring below
        // always divides exactly.
        speed = levelData[this.level][12] / 2 << 1;     // sprite width, rounded to even
        direction2 = levelData[this.level][13] / 2 << 1; // sprite height, rounded to even
        frame = levelData[this.level][3];
        timer = this.levelData[this.level][4];

        if (levelData[this.level][15] == 1) visible2 = false;

        wandering = true;
        // Every type-2 enemy adds to the game's target count as it is created.
        if (this.levelData[this.level][8] == 2) Game.targetCount++;

        attackUpAction = 6;
        idleUpAction = 0;
        walkUpAction = 3;
        idleSideAction = 2;
        attackSideAction = 8;
        walkSideAction = 5;
        idleDownAction = 1;
        attackDownAction = 7;
        walkDownAction = 4;
        hurtUpAction = 9;
        x = spawnData[1] * Camera.tileWidth;                       // column index to pixel position
        // Spawn rows count from the top, and the +1 puts y on the tile's lower edge: row 2 with
        // 16-pixel tiles gives y = 48.
        y = (spawnData[0] + 1) * Camera.tileHeight;                // row index (bottom-aligned tile)

        setDirection(0);
        setState((byte) 0);
        applyState();

        drops = new Vector();
        enemies = Game.enemies;
        items = Player2.projectiles;
        lastMoveTime = System.currentTimeMillis();
        hitHeight = 4;

    }

    // Loads the enemy stats and timing tables; read errors are ignored.
    public static void loadTables(String filePath) {
        DataInputStream in;
        try {
            // Paths are resolved from the class root, so callers pass them with a leading slash.
            InputStream resource = new Object().getClass().getResourceAsStream(filePath);
            in = new DataInputStream(resource);
            short levelRows = in.readShort();
            short levelFields = in.readShort();
            levelData = new short[levelRows][levelFields];
            for (int i = 0; i < levelRows; i++) {
                for (int f = 0; f < levelFields; f++) levelData[i][f] = in.readShort();
            }
            short timingRows = in.readShort();
            short timingFields = in.readShort();
            levelTimings = new long[timingRows][timingFields];
            for (int i = 0; i < timingRows; i++) {
                for (int f = 0; f < timingFields; f++) levelTimings[i][f] = in.readLong();
            }
            in.close();
            resource.close();
        } catch (Exception ex) {
        }
    }

    /**
     * The projectile and enemy sheets are static and loaded only once for all enemies. The
     * per-level sprite comes from column 6 of this enemy's row.
     */
    final void loadAssets() {
        if (dropSprites == null) {
            dropSprites = SpriteData.load("/things/b/b8.ct");
            dropFrames = SpriteData.loadImages(
                    dropSprites, "/things/b/b8.pkg", "f");
        }
        if (enemySprites == null) {
            enemySprites = SpriteData.load("/things/b/b9.ct");
            enemyFrames = SpriteData.loadImages(
                    enemySprites, "/things/b/b9.pkg", "f");
        }
        TankFightCanvas.loadTank(levelData[level][6]);
        sprite = SpriteAnimator.tileSprites[levelData[level][6]];
        images = SpriteAnimator.tileImages[levelData[level][6]];

        updateBounds((byte) 0);
        // Derived from the bounds just computed: the width of the idle frame's box.
        setOpacity(scaleY[0] - scaleX[0]);
        System.gc();
    }

    /**
     * Mode 1 measures the attack frame for the current facing, with facing 3 mirroring facing 2.
     * Mode 2 swaps in a box of speed by direction2 centred on x and y. Every other mode uses the
     * current action's frame.
     */
    public final void updateBounds(byte what) {
        int[] bounds = new int[4];
        if (what == 1) {
            switch (type) {
                case 0:
                    SpriteData.getPartBounds(sprite, 6, 0, what, 0, x, y, false, flipY, bounds);
                    break;
                case 1:
                    SpriteData.getPartBounds(sprite, 7, 0, what, 0, x, y, false, flipY, bounds);
                    break;
                case 2:
                    SpriteData.getPartBounds(sprite, 8, 0, what, 0, x, y, false, flipY, bounds);
                    break;
                case 3:
                    SpriteData.getPartBounds(sprite, 8, 0, what, 0, x, y, true, flipY, bounds);
                    break;
            }
        } else {
            SpriteData.getPartBounds(sprite, action, 0, what, 0, x, y, flipX, flipY, bounds);
        }
        if (what == 2) {
            bounds[0] = x - speed / 2;
            bounds[1] = y - direction2 / 2;
            bounds[2] = speed;
            bounds[3] = direction2;
        }

        // The eight points are the box's corners and edge midpoints. For bounds (10,20,16,8):
        // scaleX (10,20) top-left, scaleY (26,20) top-right, targetX (10,28) bottom-left, targetY
        // (26,28) bottom-right, keyframeX (18,20) top-middle, keyframeY (18,28) bottom-middle,
        // offsetX (10,24) left-middle, offsetY (26,24) right-middle.
        scaleX[0] = bounds[0];
        scaleX[1] = bounds[1];
        scaleY[0] = bounds[0] + bounds[2];
        scaleY[1] = scaleX[1];
        targetX[0] = scaleX[0];
        targetX[1] = scaleX[1] + bounds[3];
        targetY[0] = scaleY[0];
        targetY[1] = scaleY[1] + bounds[3];
        keyframeX[0] = bounds[0] + bounds[2] / 2;
        keyframeX[1] = scaleX[1];
        keyframeY[0] = keyframeX[0];
        keyframeY[1] = targetX[1];
        offsetX[0] = scaleX[0];
        offsetX[1] = bounds[1] + bounds[3] / 2;
        offsetY[0] = scaleY[0];
        offsetY[1] = offsetX[1];
    }

    private int toPercent(int part) {
        // Returns parts per thousand of starting health: 15 of 30 gives 500.
        return (part * 1000) / hitY;
    }

    public final void update(int damage) {
        int shownDamage;
        Game.registerHit(this);
        // The boost is applied before the disable check, but neither has any effect once damage is
        // disabled, since nothing below runs.
        if (Game.damageBoost) damage *= 10;
        shownDamage = damage;
        if (Game.damageDisabled) return;
        if (levelData[level][8] != 2 && levelData[level][8] != 3) {
            setState((byte) 1);
            applyState();
        }
        height -= shownDamage;
        // hitX is how far the red trailing bar shrinks each frame, a tenth of the hit. A 40-point
        // hit drains it 4 per frame.
        hitX = shownDamage / 10;
        // At zero health the enemy is only paused; it becomes dead once its text has finished in
        // updateStatus, or at once if it is off screen.
        if (height <= 0) {
            showBitmaskText(levelTimings[level][3], true, (byte) 3);
            if (levelData[level][8] != 2) {
                setState((byte) 4);
                applyState();
                paused = true;
                Game.enemyKilled = true;
            } else paused = true;
        } else {
            showBitmaskText(levelTimings[level][2], true, (byte) 2);
            // Column 10 set to 1 starts the post-hit speed window counted in move().
            if (levelData[level][10] == 1) {
                slowTicks = 0;
                slowTimerActive = true;
            }
            if (levelData[level][15] == 0) {
                flashTicks = 0;
                flashing = true;
            }
        }
    }

    private void collectItems() {
        for (int i = 0; i < items.size(); i++) {
            Bullet item = (Bullet) items.elementAt(i);
            if (!dead && TankFightCanvas.intersects(scaleX[0], scaleX[1], scaleY[0] - scaleX[0], targetX[1] - scaleX[1], item.topLeft[0], item.topLeft[1], Bullet.width, Bullet.height)) {
                if (Bullet.spriteData[item.typeIndex][6] != -1)
                    Effect.spawn(x, y - 15, Bullet.spriteData[item.typeIndex][6]);
                if (Bullet.spriteData[item.typeIndex][8] == 1) TankFightCanvas.startShake(item.direction);
                item.markDead();
                // Sets the trailing bar to health before this hit, so the red strip shows the loss
                // and then drains toward the green bar.
                width = height;
                // a hit from the faced direction is blocked while the shield is shown
                if ((!flashing && visible2) || !((type == 0 && item.direction == 1) || (type == 1 && item.direction == 0) || (type == 2 && item.direction == 3) || (type == 3 && item.direction == 2)))
                    update(player.getAttackPower());
                player.showBitmaskText(levelTimings[player.level][0], true, (byte) 0);
            }
        }
    }

    public static void interact(Bullet bullet, int value) {
        // The player is tested first; a bullet that hits the player returns before it is checked
        // against the player's effects.
        if (Game.player.height > 0 && !bullet.dead && TankFightCanvas.intersects(Game.player.scaleX[0], Game.player.scaleX[1], Game.player.scaleY[0] - Game.player.scaleX[0], Game.player.targetX[1] - Game.player.scaleX[1], bullet.topLeft[0], bullet.topLeft[1], Bullet.width, Bullet.height)) {
            bullet.markDead();
            if (Bullet.spriteData[bullet.typeIndex][6] != -1)
                Effect.spawn(bullet.center[0], bullet.center[1], Bullet.spriteData[bullet.typeIndex][6]);
            if (Bullet.spriteData[bullet.typeIndex][8] == 1)
                TankFightCanvas.startShake(bullet.direction);
            // A bullet arriving against the player's facing is absorbed without damage, though it
            // is still destroyed and may still shake the screen.
            if (!Game.player.isOpposite(bullet.direction)) {
                Game.playerHit = true;
                Game.player.update(value);
                TankFightCanvas.startShake(bullet.direction);
            }
            return;
        }

        // A bullet that meets one of the player's effects destroys both, and the effect spawns its
        // own impact animation.
        for (int i = 0; i < items.size(); i++) {
            Bullet other = (Bullet) items.elementAt(i);
            if (!bullet.dead && TankFightCanvas.intersects(bullet.topLeft[0], bullet.topLeft[1], Bullet.width, Bullet.height, other.topLeft[0], other.topLeft[1], Bullet.width, Bullet.height)) {
                bullet.markDead();
                if (!other.dead) {
                    if (Bullet.spriteData[other.typeIndex][6] != -1)
                        Effect.spawn(other.center[0], other.center[1], Bullet.spriteData[other.typeIndex][6]);
                    if (Bullet.spriteData[bullet.typeIndex][8] == 1)
                        TankFightCanvas.startShake(bullet.direction);
                    other.markDead();
                }
            }
        }
    }

    private void drawAnim(Graphics g, int worldX, int worldY, byte spriteType, byte anim) {
        // Switching overlay animation restarts it, and a frame index past the end wraps to 0.
        if (currentAnim != anim) {
            frameIndex3 = 0;
            currentAnim = anim;
        }
        if (frameIndex3 >= Player2.sprites2[spriteType].cellFrames[anim].length)
            frameIndex3 = 0;
        SpriteData.drawSprite(g, Player2.frames[spriteType], Player2.sprites2[spriteType], Player2.sprites2[spriteType].cellFrames[anim][frameIndex3], worldX - Camera.viewX, worldY - Camera.viewY, false, false);
    }

    public final void render(Graphics g) {
        if (dead) return;
        // Off screen, pending text is dropped. A paused, dying enemy is finished off here instead
        // of playing out its death.
        if (!isOnScreen()) {
            textLines.removeAllElements();
            bitmaskList.removeAllElements();
            if (paused) {
                dead = true;
                drops.removeAllElements();
            }
            updateStatus();
            return;
        }
        g.drawImage(TankFightCanvas.spareImage, x - Camera.viewX, y - Camera.viewY, 3);
        // Facing 0 draws the overlay before the body and the other facings after it, so the body
        // overlaps it differently by direction.
        if (type == 0 && flashing) {
            if (levelData[level][15] == 0) {
                flashTicks++;
                if (flashTicks > levelData[level][16]) {
                    flashing = false;
                    flashTicks = 0;
                }
            }
            drawAnim(g, x + Player2.facingOffsets[type][0], y + Player2.facingOffsets[type][1], (byte) levelData[0][14], type);
            // The overlay advances one frame every third render.
            if (frameCounter++ % 3 == 0) frameIndex3++;
        }
        // In mode 1 the overlay is hidden while visible2 is true, and visible2 clears after
        // column-16 ticks. So the overlay shows only after that delay, and huntPlayer or reset set
        // visible2 again on each attack.
        if (type == 0 && levelData[level][15] == 1) {
            if (visible2) {
                flashTicks++;
                if (flashTicks > levelData[level][16]) {
                    visible2 = false;
                    flashTicks = 0;
                }
            } else {
                drawAnim(g, x + Player2.facingOffsets[type][0], y + Player2.facingOffsets[type][1], (byte) levelData[0][14], type);
                if (frameCounter++ % 3 == 0) frameIndex3++;
            }
        }

        SpriteData.drawSprite(g, images, sprite, getFrame(), x - Camera.viewX, y - Camera.viewY, flipX, flipY);

        // frameChanged reports that the animation wrapped. When the wrap lands on frame 0, the
        // previous frame is restored, so the corpse holds its final pose.
        if (getState() == 4) {
            // dying: stop on the last frame instead of looping back to the first
            if (!frameChanged) {
                if (delay > 0) delay--;
                if (delay == 0) {
                    savedBlink = frameIndex;
                    frameChanged = advanceFrame();
                    if (frameIndex == 0) frameIndex = savedBlink;
                }
            }
        } else {
            if (delay > 0) delay--;
            if (delay == 0) frameChanged = advanceFrame();
        }

        if (type != 0 && flashing) {
            if (levelData[level][15] == 0) {
                flashTicks++;
                if (flashTicks > levelData[level][16]) {
                    flashing = false;
                    flashTicks = 0;
                }
            }
            drawAnim(g, x + Player2.facingOffsets[type][0], y + Player2.facingOffsets[type][1], (byte) levelData[0][14], type);
            if (frameCounter++ % 3 == 0) frameIndex3++;
        }
        if (type != 0 && levelData[level][15] == 1) {
            if (visible2) {
                flashTicks++;
                if (flashTicks > levelData[level][16]) {
                    visible2 = false;
                    flashTicks = 0;
                }
            } else {
                drawAnim(g, x + Player2.facingOffsets[type][0], y + Player2.facingOffsets[type][1], (byte) levelData[0][14], type);
                if (frameCounter++ % 3 == 0) frameIndex3++;
            }
        }
        // health bar is drawn once health is 30 or below, except for type-2 enemies
        byte leftPadding = 10;
        byte topPadding = 50;

        // Type-2 enemies never show a bar. Others show one once health is 30 or below.
        if (levelData[level][8] != 2) {
            if (height <= 30) {
                TankFightCanvas.resetClip(g);
                // Bar top, offset by half the leftover of the sprite height. Drawn 50 pixels above
                // that and 10 to the left.
                hitWidth = y + (direction2 - hitHeight) / 2;  // reused to hold bar top Y
                g.setColor(0x959595);
                g.fillRect(x - Camera.viewX - leftPadding, hitWidth - Camera.viewY - topPadding, 26, hitHeight);
                g.setColor(0xff0000);
                // The bar is 26 pixels wide, so 500 per mille fills 13 pixels.
                g.fillRect(x - Camera.viewX - leftPadding, hitWidth - Camera.viewY - topPadding, 26 * toPercent(width) / 1000, hitHeight);  // trailing damage
                g.setColor(0x82ea7c);
                g.fillRect(x - Camera.viewX - leftPadding, hitWidth - Camera.viewY - topPadding, 26 * toPercent(height) / 1000, hitHeight);
                g.setColor(0);
                g.drawRect(x - Camera.viewX - leftPadding, hitWidth - Camera.viewY - topPadding, 26, hitHeight);
                // This runs only while the bar is drawn, so the trail drains only at low health.
                width -= hitX;
            }
        }
        drawMessage(g);
        updateStatus();
    }

    public final void render2(Graphics g) {
        TankFightCanvas.resetClip(g);
        if (drops.size() != 0)
            for (int i = 0; i < drops.size(); i++) {
                Bullet bullet = (Bullet) drops.elementAt(i);
                bullet.draw(g);
            }
    }

    public final boolean isOnScreen() {
        return TankFightCanvas.intersects(Camera.viewX, Camera.viewY, Camera.viewWidth, Camera.viewHeight, x, y, speed, direction2);
    }

    private void huntPlayer() {
        if (paused) return;
        updateBounds((byte) 0);
        collectItems();
        // A grounded player freezes sensing and attacks, though items are still collected above.
        if (player.grounded) return;
        byte proximity = -1;
        aiTicks++;
        // Sensing runs only once every column-17 ticks.
        if (aiTicks > levelData[level][17]) {
            aiTicks = 0;

            updateBounds((byte) 1);
            senseRange = levelData[level][19];

            int[] zone = new int[4];
            for (int dir = 0; dir < 4; dir++) {
                // The four probes are strips of senseRange: 0 above the box, 1 starting at the
                // box's top edge and running down, 2 to the left, 3 from the left edge to the
                // right. The first strip that holds the player wins.
                if (dir >= 2 && dir == 2) zone[0] = scaleX[0] - senseRange;
                else zone[0] = scaleX[0];
                if (dir <= 1 && dir == 0) zone[1] = scaleX[1] - senseRange;
                else zone[1] = scaleX[1];
                if (dir < 2) zone[2] = scaleY[0] - scaleX[0];
                else zone[2] = senseRange;
                if (dir < 2) zone[3] = senseRange;
                else zone[3] = scaleY[0] - scaleX[0];

                player.updateHitBox((byte) 0);
                if (TankFightCanvas.intersects(zone[0], zone[1], zone[2], zone[3], player.scaleX[0], player.scaleX[1], player.scaleY[0] - player.scaleX[0], player.targetX[1] - player.scaleX[1])) {
                    proximity = (byte) dir;
                    break;
                } else proximity = -1;
            }
            if (proximity != -1 && type != proximity) {
                setDirection((int) proximity);
                applyState();
            }
            // When the player leaves every strip, an attack in progress drops back to idle.
            if (proximity == -1 && getState() == 3) {
                setState((byte) 0);
                applyState();
            }
        }

        spawnTicks++;
        if (spawnTicks > levelData[level][9]) {
            spawnTicks = 0;
            spawnPending = true;
        }

        // A new attack starts only when none of this enemy's projectiles are still in flight.
        if (proximity != -1 && getState() != 3 && drops.size() == 0) {
            if (levelData[level][15] == 1) {
                flashTicks = 0;
                visible2 = true;
            }
            setState((byte) 3);
            applyState();
        }
    }

    private void setDirection(int direction) {
        if (player.grounded) return;
        if (type != (byte) direction) type = (byte) direction;
    }

    private void chooseDirection() {
        // On screen, only an idle enemy may turn. Off screen it always may.
        if (isOnScreen() && getState() != 0) return;
        lastMoveTime = System.currentTimeMillis();
        byte current = type;
        // The loop repeats until the facing actually differs from the one at entry.
        do {
            // half the time turn toward the player, otherwise pick one of the other directions
            if (TankFightCanvas.chance(50)) {
                dxToPlayer = x - player.x;
                dyToPlayer = y - player.y;
                // The larger axis decides. A positive dx means the player is to the left (2); a
                // positive dy means above (0). This matches the step signs in reset().
                if (Math.abs(dxToPlayer) > Math.abs(dyToPlayer)) nextDirection = dxToPlayer > 0 ? 2 : 3;
                else nextDirection = dyToPlayer > 0 ? 0 : 1;
                setDirection(nextDirection);
            } else setDirection(otherDirections[type][TankFightCanvas.randomRange(0, 2)]);

        }
        while (type == current);
        applyState();
    }

    private boolean overlaps(Sprite other) {
        // Only sprites whose level row has column 6 equal to 4 block movement; against the player
        // that holds only while the level is not done.
        if (levelData[other.level][6] != 4) return false;
        else if (other != player || !Player2.levelDone) {
            if (TankFightCanvas.intersects(x - speed / 2, y - direction2 / 2, speed, direction2, other.x - other.speed / 2, other.y - other.direction2 / 2, other.speed, other.direction2)) return true;
            else return false;
        } else return false;
    }

    private void move(int dx, int dy) {
        x += dx;
        y += dy;

        // Each edge clamp pins the centre so the box stays on the map, and forces a turn.
        if (x < speed / 2) {
            x = speed / 2;
            chooseDirection();
        }
        if (x > Camera.mapWidth * Camera.tileWidth - speed / 2) {
            x = Camera.mapWidth * Camera.tileWidth - speed / 2;
            chooseDirection();
        }
        if (y < direction2) {
            y = direction2;
            chooseDirection();
        }
        if (y > Camera.mapHeight * Camera.tileHeight - direction2 - (direction2 / 2)) {
            y = Camera.mapHeight * Camera.tileHeight - direction2-  (direction2 / 2);
            chooseDirection();
        }

        for (int i = 0; i < enemies.size(); i++) {
            Sprite enemy = (Sprite) enemies.elementAt(i);
            if (enemy != this && overlaps(enemy)) {
                // Touching another blocking enemy deals more than the remaining health, so this
                // enemy dies.
                update(height + 1);
                chooseDirection();
            }
        }

        if (overlaps(player)) {
            // The enemy is pushed out on the side it came from, leaving a 1-pixel gap.
            switch (type) {
                case 0:
                    y = player.y + player.direction2 / 2 + direction2 / 2 + 1;
                    break;
                case 1:
                    y = player.y - direction2 / 2 - player.direction2 / 2 - 1;
                    break;
                case 2:
                    x = player.x + player.speed / 2 + speed / 2 + 1;
                    break;
                case 3:
                    x = player.x - speed / 2 - player.speed / 2 - 1;
                    break;
            }
            updateBounds((byte) 2);
            chooseDirection();
        }

        // The step is saved so a blocked move can be undone by exactly that amount.
        int step = dy;
        int dwidth = dx;

        updateBounds((byte) 2);
        // undo the step when any of the three leading sensor points is blocked
        if (type == 0) {
            if (!Camera.isFree(keyframeX) || !Camera.isFree(scaleX) || !Camera.isFree(scaleY)) {
                y -= step;
                updateBounds((byte) 2);
                chooseDirection();
            }
        }
        if (type == 1) {
            if (!Camera.isFree(keyframeY) || !Camera.isFree(targetX) || !Camera.isFree(targetY)) {
                y -= step;
                updateBounds((byte) 2);
                chooseDirection();
            }
        }
        if (type == 2) {
            if (!Camera.isFree(offsetX) || !Camera.isFree(scaleX) || !Camera.isFree(targetX)) {
                x -= dwidth;
                updateBounds((byte) 2);
                chooseDirection();
            }
        }
        if (type == 3) {
            if (!Camera.isFree(offsetY) || !Camera.isFree(scaleY) || !Camera.isFree(targetY)) {
                x -= dwidth;
                updateBounds((byte) 2);
                chooseDirection();
            }
        }
        // turn after six seconds without a change of direction
        if (System.currentTimeMillis() - lastMoveTime >= 6000L) {
            chooseDirection();
        }

        // column 10 selects the speed change: 0 once health is at a third or less,
        // 1 for a short while after each hit
        if (levelData[level][9] != -1) {
            switch (levelData[level][10]) {
                case 0:
                    if (height <= hitY / 3 && health != levelData[level][11])
                        health = levelData[level][11];
                    break;
                case 1:
                    if (slowTimerActive) {
                        slowTicks++;
                        // After 25 ticks the normal step returns.
                        if (slowTicks > 25) {
                            slowTicks = 0;
                            slowTimerActive = false;
                            health = levelData[level][2];
                        } else if (health != levelData[level][11]) health = levelData[level][11];
                    }
                    break;
            }
        }
    }

    public final void reset() {
        int i;
        if (dead) return;
        if (drops.size() != 0)
            for (i = 0; i < drops.size(); i++) {
                Bullet projectile = (Bullet) drops.elementAt(i);
                interact(projectile, timer);

                if (!projectile.dead && player.overlaps(projectile.posX, projectile.posY, Bullet.width, Bullet.height)) projectile.markDead();

                if (projectile.shouldRemove()) drops.removeElementAt(i--);
            }
        // While frozen, projectiles still resolve hits but nothing moves or attacks.
        if (Game.frozen) return;

        // type-2 enemies never move
        if (levelData[level][8] != 2) {
            if (player.grounded || Game.enemiesHalted) {
                if (!wandering) {
                    wandering = true;
                    applyState();
                }
            } else if (getState() == 0) {
                if (wandering) {
                    idleTicks++;
                    // An idle enemy rests about 30 ticks, then walks until a 3-in-100 roll per
                    // tick makes it rest again.
                    if (idleTicks > 30) {
                        idleTicks = 0;
                        wandering = false;
                        applyState();
                    }
                } else {
                    if (TankFightCanvas.randomRange(0, 100) < 3) {
                        wandering = true;
                        applyState();
                    }
                    if (idleTicks > 100) idleTicks = 0;

                    switch (type) {
                        case 0:
                            // Facing 0 moves up, so y decreases.
                            move(0, -health);
                            break;
                        case 1:
                            move(0, health);
                            break;
                        case 2:
                            move(-health, 0);
                            break;
                        case 3:
                            move(health, 0);
                            break;
                    }
                }
            }
        }
        // Column 8 picks the behaviour: 0 fires on a timer, 1 and 3 sense and turn toward the
        // player, 2 stays put.
        if (isOnScreen() && !paused) switch (levelData[level][8]) {
            case 3:
                huntPlayer();
                break;
            case 0:
                // fires on a timer
                if (!dead) {
                    if (!player.grounded) {
                        spawnTicks++;
                        updateBounds((byte) 0);
                        if (getState() == 0 && drops.size() == 0 && spawnTicks > levelData[level][9]) {
                            spawnTicks = 0;
                            spawnPending = true;

                            if (levelData[level][15] == 1) {
                                flashTicks = 0;
                                visible2 = true;
                            }

                            setState((byte) 3);
                            applyState();
                        }
                    }
                    collectItems();
                }
                break;
            case 1:
                huntPlayer();
                break;
            case 2:
                // never fires
                if (!dead) {
                    updateBounds((byte) 0);
                    collectItems();
                }
                break;
        }
    }

    public final void applyState() {
        // Type-2 enemies keep the action they started with.
        if (levelData[level][8] == 2) return;
        switch (getState()) {
            case 0:
            case 2:
                switch (type) {
                    case 0:
                        flipX = false;
                        if (wandering) setAction(0);
                        else setAction(3);
                        break;
                    case 1:
                        flipX = false;
                        if (wandering) setAction(1);
                        else setAction(4);
                        break;
                    case 2:
                        flipX = false;
                        if (wandering) setAction(2);
                        else setAction(5);
                        break;
                    case 3:
                        flipX = true;
                        if (wandering) setAction(2);
                        else setAction(5);
                        break;
                }
                break;
            case 3:
                switch (type) {
                    case 0:
                        flipX = false;
                        setAction(6);
                        break;
                    case 1:
                        flipX = false;
                        setAction(7);
                        break;
                    case 2:
                        flipX = false;
                        setAction(8);
                        break;
                    case 3:
                        flipX = true;
                        setAction(8);
                        break;
                }
                break;
            case 1:
                switch (type) {
                    case 0:
                        flipX = false;
                        setAction(9);
                        break;
                    case 1:
                        flipX = false;
                        setAction(10);
                        break;
                    case 2:
                        flipX = false;
                        setAction(11);
                        break;
                    case 3:
                        flipX = true;
                        setAction(11);
                        break;
                }
                break;
            case 4:
                // dying: type-3 enemies reuse action 9
                if (levelData[level][8] == 3) {
                    setAction(9);
                } else setAction(12);
                flipX = false;
                break;
        }
    }

    private void updateStatus() {
        // A paused enemy is removed once its text has finished, and its projectiles go with it.
        if (paused && textLines.size() == 0) {
            dead = true;
            drops.removeAllElements();
        }
        switch (getState()) {
            case 4:
                break;
            case 3:
                // Only type-3 enemies leave the attack by themselves when the animation ends; the
                // others wait for the sensing in huntPlayer.
                if (frameChanged) {
                    // attack animation finished: type-3 enemies return to idle
                    if (levelData[level][8] == 3) {
                        setState((byte) 0);
                        applyState();
                    }
                } else if (spawnPending && drops.size() == 0) {
                    spawnPending = false;

                    // Each part in layer 1 of the attack frame becomes one projectile, fired from
                    // that part's centre in the current facing.
                    byte spawns = (byte) SpriteData.getPartCount(sprite, action, 0, 1);
                    if (spawns != 0) showBitmaskText(levelTimings[level][1], true, (byte) 1);
                    for (byte i = 0; i < spawns; i++) {
                        int[] bounds = new int[4];
                        SpriteData.getPartBounds(sprite, action, 0, 1, i, x, y, flipX, flipY, bounds);
                        drops.addElement(new Bullet(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, type, levelData[level][7]));
                    }
                }
                break;
            case 0:
                break;
            case 1:
                if (frameChanged) {
                    // When the hurt animation ends, the enemy returns to idle.
                    visible = false;
                    setState((byte) 0);
                    applyState();
                }
                break;
        }
    }
}
