/*
 * Runs one enemy tank. The static loadTables fills the stats and message tables, and the
 * constructor needs them to find the enemy's level row and place it on its spawn tile. loadAssets
 * sets the sprite and images that bounds and drawing read. update checks its bullets, moves it and
 * runs its behaviour; render draws it and then calls updateStatus, which settles finished
 * animations and creates new bullets. State numbers drive the animation through applyState: 0 idle
 * or walking, 1 hurt, 3 attacking, 4 dying. Collision tests use the eight edge points that
 * updateBounds fills.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The behaviour type comes from column 8 of the level row: 0 fires on a timer, 1 and 3 sense and
 * attack the player, and 2 never moves or fires.
 */
public final class Enemy extends Sprite {
    // For each facing, the three other directions to turn to
    private static int[][] otherDirections = new int[][]{new int[]{1, 2, 3}, new int[]{0, 2, 3}, new int[]{0, 1, 3}, new int[]{0, 1, 2}};
    // Projectiles fired by this enemy
    Vector shots;
    /**
     * Taken from Game.player when the enemy is built; sensing, turning, pushing back and the
     * player's hit text all go through this reference.
     */
    private Player2 player;
    /**
     * Static, so every enemy shares the list last taken from Game.enemies; move walks it to test
     * enemy-to-enemy overlap.
     */
    private static Vector enemies;
    /**
     * Static alias of Player2.projectiles, taken again in each constructor; checkPlayerShots and
     * interact scan it.
     */
    private static Vector playerShots;
    /**
     * One row per enemy level. Columns read here: 1 spawn id, 2 moveSpeed, 3 scoreValue, 4
     * shotDamage, 5 health, 6 tank sprite, 7 bullet type, 8 behaviour type, 9 fire interval, 10
     * speed rule, 11 changed speed, 12 and 13 box size, 14 overlay sprite, 15 shield mode, 16
     * overlay ticks, 17 sensing interval, 19 sense range.
     */
    static short[][] tankStats;
    /**
     * Per-level rows of longs passed to showBitmaskText: entry 0 on a player hit (read with the
     * player's level), 1 on firing, 2 on a survived hit, 3 on death.
     */
    static long[][] messageMasks;
    /**
     * Set by a survived hit when column 10 is 1; move then counts slowTicks and restores the base
     * speed after 25 calls.
     */
    private boolean slowTimerActive = false;
    private short slowTicks = 0;
    /**
     * Shared by both overlay timers: the flash after a hit in shield mode 0 and the hidden delay
     * in mode 1. Each timer resets it when its time runs out.
     */
    private short flashTicks = 0;
    /**
     * Paces the overlay so its frame index advances on every third draw.
     */
    private byte frameCounter = 0;
    /**
     * Frame index into the overlay animation currentAnim. drawAnim sets it back to 0 when the
     * animation changes or the index passes the last frame.
     */
    private int overlayFrame;
    private byte currentAnim = -1;
    /**
     * In shield mode 0 this is true for column-16 render ticks after a survived hit. While it is
     * true the overlay shows and frontal hits are blocked.
     */
    private boolean flashing = false;
    /**
     * In shield mode 1 this starts false, so the shield shows at once. Each attack sets it, and
     * render clears it after column-16 ticks. While it is false, frontal hits are blocked. In mode
     * 0 it stays true for the enemy's whole life.
     */
    private boolean shieldHidden = true;
    /**
     * Holds the frame index from before each death-animation step, so a wrap back to frame 0 can
     * be undone.
     */
    private short savedBlink = 0;
    public static Image[] enemyFrames;
    public static SpriteData enemySprites;
    public static Image[] dropFrames;
    public static SpriteData dropSprites;
    /**
     * Set by the fire timers. updateStatus uses it up to create a volley, but only during an
     * attack with no live shots.
     */
    private boolean spawnPending = false;
    /**
     * Counts huntPlayer calls between sensing passes; a pass runs once it exceeds column 17.
     */
    private byte aiTicks = 0;
    /**
     * Counts toward column 9, the fire interval, both in huntPlayer and in the type-0 branch of
     * update.
     */
    private byte spawnTicks = 0;
    private short senseRange;
    /**
     * Counts paused update ticks; after more than 30 of them the enemy starts walking.
     */
    private int idleTicks = 0;
    private boolean wandering = true;   // true while the enemy pauses between walks
    private int nextDirection;          // scratch direction computed during AI
    private int dxToPlayer;             // scratch deltas to the player
    private int dyToPlayer;

    /**
     * Time of the last direction choice. move forces a new choice once 6000 ms have passed since
     * it.
     */
    private long lastMoveTime;

    /**
     * Builds an enemy from a spawn record, where spawnData[0] is the tile row and spawnData[1] the
     * tile column. The first tankStats row whose column 1 equals Camera.getSpawnId wins. If no row
     * matches, level stays 1.
     */
    public Enemy(int[] spawnData) {
        pendingFlag = false;
        bottomAnchored = false;
        player = Game.player;
        level = 1;

        // Find the level configuration matching the spawn's level id.
        for (byte i = 0; i < tankStats.length; i++) {
            if (tankStats[i][1] == Camera.getSpawnId(spawnData)) {
                level = i;
                break;
            }
        }

        // health holds current health and maxHealth keeps the starting value; toPercent and the
        // one-third speed rule both measure against maxHealth.
        health = maxHealth = tankStats[level][5];
        moveSpeed = tankStats[this.level][2];
        // Division binds before the shift, so a width of 25 gives 25 / 2 = 12, shifted left to 24.
        speed = tankStats[this.level][12] / 2 << 1;     // sprite width, rounded to even
        boxHeight = tankStats[this.level][13] / 2 << 1; // sprite height, rounded to even
        scoreValue = tankStats[this.level][3];
        shotDamage = this.tankStats[this.level][4];

        // Shield mode 1 starts with the overlay shown.
        if (tankStats[this.level][15] == 1) shieldHidden = false;

        wandering = true;
        if (this.tankStats[this.level][8] == 2) Game.targetCount++;

        // These numbers match the actions applyState picks: 0 to 2 idle, 3 to 5 walk, 6 to 8
        // attack and 9 hurt facing up. Facing 3 uses the side actions mirrored.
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
        // 24-pixel tiles gives y = 72.
        y = (spawnData[0] + 1) * Camera.tileHeight;                // row index (bottom-aligned tile)

        // The enemy starts facing up (0) and idle. setDirection has no effect while the player is
        // grounded.
        setDirection(0);
        setState((byte) 0);
        applyState();

        shots = new Vector();
        enemies = Game.enemies;
        playerShots = Player2.projectiles;
        // Starts the six-second turn timer that move checks.
        lastMoveTime = System.currentTimeMillis();
        barHeight = 4;

    }

    // Loads the enemy stats and timing tables; read errors are ignored.
    public static void loadTables(String filePath) {
        DataInputStream in;
        try {
            // The stream holds a row count and a field count as shorts, then every stats value as
            // a short, row by row. After that come the same header and long values for
            // messageMasks.
            InputStream resource = new Object().getClass().getResourceAsStream(filePath);
            in = new DataInputStream(resource);
            short levelRows = in.readShort();
            short levelFields = in.readShort();
            tankStats = new short[levelRows][levelFields];
            for (int i = 0; i < levelRows; i++) {
                for (int f = 0; f < levelFields; f++) tankStats[i][f] = in.readShort();
            }
            short timingRows = in.readShort();
            short timingFields = in.readShort();
            messageMasks = new long[timingRows][timingFields];
            for (int i = 0; i < timingRows; i++) {
                for (int f = 0; f < timingFields; f++) messageMasks[i][f] = in.readLong();
            }
            in.close();
            resource.close();
        } catch (Exception ex) {
        }
    }

    final void loadAssets() {
        // The drop and enemy sprite sets are static and load only while still null. The tank
        // sprite named by column 6 is fetched for each enemy.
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
        TankFightCanvas.loadTank(tankStats[level][6]);
        sprite = SpriteAnimator.tileSprites[tankStats[level][6]];
        images = SpriteAnimator.tileImages[tankStats[level][6]];

        // Measures the current idle frame, so the idle width is its box width, topRight x minus
        // topLeft x.
        updateBounds((byte) 0);
        setIdleWidth(topRight[0] - topLeft[0]);
        System.gc();
    }

    /**
     * Mode 1 measures the attack frame for the current facing, with facing 3 mirroring facing 2.
     * Mode 2 swaps in a box of speed by boxHeight centred on x and y. Every other mode uses the
     * current action's frame.
     */
    public final void updateBounds(byte what) {
        // getPartBounds fills bounds with x, y, width and height. In mode 2 the call still runs,
        // but all four values are then replaced.
        int[] bounds = new int[4];
        if (what == 1) {
            // Mode 1 passes part type 1, the same part type that updateStatus reads for bullet
            // spawn points.
            switch (facing) {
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
        // As an example, x 100, speed 24, y 60 and boxHeight 20 give the box (88, 50, 24, 20).
        if (what == 2) {
            bounds[0] = x - speed / 2;
            bounds[1] = y - boxHeight / 2;
            bounds[2] = speed;
            bounds[3] = boxHeight;
        }

        // The eight points are the box's corners and edge midpoints. For bounds (10,20,16,8):
        // topLeft (10,20), topRight (26,20), bottomLeft (10,28), bottomRight (26,28), topMid
        // (18,20), bottomMid (18,28), leftMid (10,24), rightMid (26,24).
        topLeft[0] = bounds[0];
        topLeft[1] = bounds[1];
        topRight[0] = bounds[0] + bounds[2];
        topRight[1] = topLeft[1];
        bottomLeft[0] = topLeft[0];
        bottomLeft[1] = topLeft[1] + bounds[3];
        bottomRight[0] = topRight[0];
        bottomRight[1] = topRight[1] + bounds[3];
        topMid[0] = bounds[0] + bounds[2] / 2;
        topMid[1] = topLeft[1];
        bottomMid[0] = topMid[0];
        bottomMid[1] = bottomLeft[1];
        leftMid[0] = topLeft[0];
        leftMid[1] = bounds[1] + bounds[3] / 2;
        rightMid[0] = topRight[0];
        rightMid[1] = leftMid[1];
    }

    /**
     * Returns a value in tenths of a percent of maxHealth, so 30 of 120 gives 250. maxHealth must
     * be non-zero.
     */
    private int toPercent(int part) {
        return (part * 1000) / maxHealth;
    }

    /**
     * Registers the hit with Game even when damage is disabled. The boost multiplies before that
     * check, so a 12-point hit under the boost removes 120.
     */
    public final void takeDamage(int damage) {
        int shownDamage;
        Game.registerHit(this);
        if (Game.damageBoost) damage *= 10;
        shownDamage = damage;
        if (Game.damageDisabled) return;
        // Types 2 and 3 skip the hurt state and keep their current animation.
        if (tankStats[level][8] != 2 && tankStats[level][8] != 3) {
            setState((byte) 1);
            applyState();
        }
        health -= shownDamage;
        // trailStep is how far the red trailing bar shrinks each frame, a tenth of the hit. A 40-point
        // hit drains it 4 per frame.
        trailStep = shownDamage / 10;
        // At zero health the enemy is only dying; it becomes dead once its text has finished in
        // updateStatus, or at once if it is off screen.
        if (health <= 0) {
            showBitmaskText(messageMasks[level][3], true, (byte) 3);
            // applyState ignores type 2, so a type-2 enemy gets no death animation and only sets
            // dying.
            if (tankStats[level][8] != 2) {
                setState((byte) 4);
                applyState();
                dying = true;
                Game.enemyKilled = true;
            } else dying = true;
        } else {
            showBitmaskText(messageMasks[level][2], true, (byte) 2);
            // Under speed rule 1, move runs at the column-11 speed until slowTicks passes 25.
            if (tankStats[level][10] == 1) {
                slowTicks = 0;
                slowTimerActive = true;
            }
            // Shield mode 0 flashes the overlay after each hit the enemy survives.
            if (tankStats[level][15] == 0) {
                flashTicks = 0;
                flashing = true;
            }
        }
    }

    /**
     * Tests each player shot against the box from the last updateBounds call, so callers refresh
     * the bounds first. huntPlayer and both branches of update use mode 0 just before the call.
     */
    private void checkPlayerShots() {
        for (int i = 0; i < playerShots.size(); i++) {
            Bullet item = (Bullet) playerShots.elementAt(i);
            if (!dead && TankFightCanvas.intersects(topLeft[0], topLeft[1], topRight[0] - topLeft[0], bottomLeft[1] - topLeft[1], item.topLeft[0], item.topLeft[1], Bullet.width, Bullet.height)) {
                if (Bullet.spriteData[item.typeIndex][6] != -1)
                    Effect.spawn(x, y - 15, Bullet.spriteData[item.typeIndex][6]);
                if (Bullet.spriteData[item.typeIndex][8] == 1) TankFightCanvas.startShake(item.direction);
                item.markDead();
                // trailHealth takes the health from before the hit, so render's red bar can shrink
                // from there toward the new value.
                trailHealth = health;
                // a hit from the faced direction is blocked while the shield is shown
                if ((!flashing && shieldHidden) || !((facing == 0 && item.direction == 1) || (facing == 1 && item.direction == 0) || (facing == 2 && item.direction == 3) || (facing == 3 && item.direction == 2)))
                    takeDamage(player.getAttackPower());
                // The player's hit text shows even when the shot was blocked.
                player.showBitmaskText(messageMasks[player.level][0], true, (byte) 0);
            }
        }
    }

    /**
     * Handles one enemy bullet per call: first against the player, then against every player shot.
     * value is the damage passed on to the player.
     */
    public static void interact(Bullet bullet, int value) {
        // The player is tested first; a bullet that hits the player returns before it is checked
        // against the player's shots.
        if (Game.player.health > 0 && !bullet.dead && TankFightCanvas.intersects(Game.player.topLeft[0], Game.player.topLeft[1], Game.player.topRight[0] - Game.player.topLeft[0], Game.player.bottomLeft[1] - Game.player.topLeft[1], bullet.topLeft[0], bullet.topLeft[1], Bullet.width, Bullet.height)) {
            bullet.markDead();
            if (Bullet.spriteData[bullet.typeIndex][6] != -1)
                Effect.spawn(bullet.center[0], bullet.center[1], Bullet.spriteData[bullet.typeIndex][6]);
            if (Bullet.spriteData[bullet.typeIndex][8] == 1)
                TankFightCanvas.startShake(bullet.direction);
            // When isOpposite is true for the bullet's direction, the bullet is still spent and
            // its effect shown, but no damage or playerHit is recorded.
            if (!Game.player.isOpposite(bullet.direction)) {
                Game.playerHit = true;
                Game.player.takeDamage(value);
                TankFightCanvas.startShake(bullet.direction);
            }
            return;
        }

        // A bullet that meets one of the player's shots destroys both, and the shot spawns its
        // own impact animation.
        for (int i = 0; i < playerShots.size(); i++) {
            Bullet other = (Bullet) playerShots.elementAt(i);
            if (!bullet.dead && TankFightCanvas.intersects(bullet.topLeft[0], bullet.topLeft[1], Bullet.width, Bullet.height, other.topLeft[0], other.topLeft[1], Bullet.width, Bullet.height)) {
                bullet.markDead();
                // The enemy bullet dies on any overlap. The effect and shake run only the first
                // time a given player shot is hit, since it is dead afterwards.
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

    /**
     * Draws one overlay animation at a world position, shifted by the camera into screen space.
     * The caller advances overlayFrame.
     */
    private void drawAnim(Graphics g, int worldX, int worldY, byte spriteType, byte anim) {
        if (currentAnim != anim) {
            overlayFrame = 0;
            currentAnim = anim;
        }
        if (overlayFrame >= Player2.overlaySprites[spriteType].cellFrames[anim].length)
            overlayFrame = 0;
        SpriteData.drawSprite(g, Player2.overlayImages[spriteType], Player2.overlaySprites[spriteType], Player2.overlaySprites[spriteType].cellFrames[anim][overlayFrame], worldX - Camera.viewX, worldY - Camera.viewY, false, false);
    }

    public final void render(Graphics g) {
        if (dead) return;
        // Off screen, pending text is dropped. A dying enemy is finished off here instead
        // of playing out its death.
        if (!isOnScreen()) {
            textLines.removeAllElements();
            bitmaskList.removeAllElements();
            if (dying) {
                dead = true;
                shots.removeAllElements();
            }
            // updateStatus still runs off screen, so state changes keep settling there.
            updateStatus();
            return;
        }
        // The shadow is drawn first so everything else covers it. Anchor 3 is HCENTER | VCENTER,
        // which centres it on x and y.
        g.drawImage(TankFightCanvas.shadowImage, x - Camera.viewX, y - Camera.viewY, 3);
        // Facing up, the overlay is drawn before the body so the body covers it. For the other
        // facings, the matching blocks after the body draw it on top.
        if (facing == 0 && flashing) {
            if (tankStats[level][15] == 0) {
                flashTicks++;
                if (flashTicks > tankStats[level][16]) {
                    flashing = false;
                    flashTicks = 0;
                }
            }
            // The overlay sprite type is read from row 0, column 14, for every level. The facing
            // number also serves as the overlay animation index.
            drawAnim(g, x + Player2.facingOffsets[facing][0], y + Player2.facingOffsets[facing][1], (byte) tankStats[0][14], facing);
            if (frameCounter++ % 3 == 0) overlayFrame++;
        }
        // In mode 1 the overlay is hidden while shieldHidden is true, and shieldHidden clears after
        // column-16 ticks. So the overlay shows only after that delay, and huntPlayer or update set
        // shieldHidden again on each attack.
        if (facing == 0 && tankStats[level][15] == 1) {
            if (shieldHidden) {
                flashTicks++;
                if (flashTicks > tankStats[level][16]) {
                    shieldHidden = false;
                    flashTicks = 0;
                }
            } else {
                drawAnim(g, x + Player2.facingOffsets[facing][0], y + Player2.facingOffsets[facing][1], (byte) tankStats[0][14], facing);
                if (frameCounter++ % 3 == 0) overlayFrame++;
            }
        }

        SpriteData.drawSprite(g, images, sprite, getFrame(), x - Camera.viewX, y - Camera.viewY, flipX, flipY);

        if (getState() == 4) {
            // dying: stop on the last frame instead of looping back to the first
            if (!frameChanged) {
                if (delay > 0) delay--;
                if (delay == 0) {
                    // If advanceFrame wraps the death animation to frame 0, the saved index is put
                    // back, so the animation rests on its last frame. While frameChanged stays
                    // true, no further frames are advanced.
                    savedBlink = frameIndex;
                    frameChanged = advanceFrame();
                    if (frameIndex == 0) frameIndex = savedBlink;
                }
            }
        } else {
            // Other states loop. updateStatus reads frameChanged to end the attack and hurt
            // states.
            if (delay > 0) delay--;
            if (delay == 0) frameChanged = advanceFrame();
        }

        if (facing != 0 && flashing) {
            if (tankStats[level][15] == 0) {
                flashTicks++;
                if (flashTicks > tankStats[level][16]) {
                    flashing = false;
                    flashTicks = 0;
                }
            }
            drawAnim(g, x + Player2.facingOffsets[facing][0], y + Player2.facingOffsets[facing][1], (byte) tankStats[0][14], facing);
            if (frameCounter++ % 3 == 0) overlayFrame++;
        }
        if (facing != 0 && tankStats[level][15] == 1) {
            if (shieldHidden) {
                flashTicks++;
                if (flashTicks > tankStats[level][16]) {
                    shieldHidden = false;
                    flashTicks = 0;
                }
            } else {
                drawAnim(g, x + Player2.facingOffsets[facing][0], y + Player2.facingOffsets[facing][1], (byte) tankStats[0][14], facing);
                if (frameCounter++ % 3 == 0) overlayFrame++;
            }
        }
        // health bar is drawn once health is 30 or below, except for type-2 enemies
        byte leftPadding = 10;
        byte topPadding = 50;

        if (tankStats[level][8] != 2) {
            if (health <= 30) {
                TankFightCanvas.resetClip(g);
                // As an example, y 100, boxHeight 24 and barHeight 4 give barTop 110. The bar is
                // then drawn 50 pixels higher, at 60 minus viewY.
                barTop = y + (boxHeight - barHeight) / 2;  // reused to hold bar top Y
                g.setColor(0x959595);
                g.fillRect(x - Camera.viewX - leftPadding, barTop - Camera.viewY - topPadding, 26, barHeight);
                g.setColor(0xff0000);
                // Each bar scales 26 pixels by the per-mille value: trailHealth 60 of max 120
                // gives 26 * 500 / 1000 = 13 pixels.
                g.fillRect(x - Camera.viewX - leftPadding, barTop - Camera.viewY - topPadding, 26 * toPercent(trailHealth) / 1000, barHeight);  // trailing damage
                g.setColor(0x82ea7c);
                g.fillRect(x - Camera.viewX - leftPadding, barTop - Camera.viewY - topPadding, 26 * toPercent(health) / 1000, barHeight);
                g.setColor(0);
                g.drawRect(x - Camera.viewX - leftPadding, barTop - Camera.viewY - topPadding, 26, barHeight);
                // The red trail drains by trailStep on each frame the bar is drawn.
                trailHealth -= trailStep;
            }
        }
        drawMessage(g);
        // Finished animations and new shots are settled here, from render rather than from update.
        updateStatus();
    }

    public final void renderShots(Graphics g) {
        TankFightCanvas.resetClip(g);
        if (shots.size() != 0)
            for (int i = 0; i < shots.size(); i++) {
                Bullet bullet = (Bullet) shots.elementAt(i);
                bullet.draw(g);
            }
    }

    public final boolean isOnScreen() {
        // Uses x and y as the corner of a speed-by-boxHeight box, while move and overlaps centre
        // that box on x and y.
        return TankFightCanvas.intersects(Camera.viewX, Camera.viewY, Camera.viewWidth, Camera.viewHeight, x, y, speed, boxHeight);
    }

    private void huntPlayer() {
        if (dying) return;
        updateBounds((byte) 0);
        checkPlayerShots();
        // A grounded player freezes sensing and attacks, though the player's shots are still checked above.
        if (player.grounded) return;
        // proximity starts at -1 on every call, so an attack can begin only on a tick where a
        // sensing pass runs. A pass runs once every column-17-plus-one calls, so with 4 it runs on
        // every fifth call.
        byte proximity = -1;
        aiTicks++;
        if (aiTicks > tankStats[level][17]) {
            aiTicks = 0;

            // Sensing starts from the bounds of the attack frame's firing part.
            updateBounds((byte) 1);
            senseRange = tankStats[level][19];

            int[] zone = new int[4];
            // Zones are tested in order 0 to 3, and the first hit wins. With topLeft (100, 50), a
            // 24-pixel part width and range 60, zone 0 is (100, -10, 24, 60), zone 1 is (100, 50,
            // 24, 60), zone 2 is (40, 50, 60, 24) and zone 3 is (100, 50, 60, 24).
            for (int dir = 0; dir < 4; dir++) {
                if (dir >= 2 && dir == 2) zone[0] = topLeft[0] - senseRange;
                else zone[0] = topLeft[0];
                if (dir <= 1 && dir == 0) zone[1] = topLeft[1] - senseRange;
                else zone[1] = topLeft[1];
                if (dir < 2) zone[2] = topRight[0] - topLeft[0];
                else zone[2] = senseRange;
                if (dir < 2) zone[3] = senseRange;
                else zone[3] = topRight[0] - topLeft[0];

                player.updateHitBox((byte) 0);
                if (TankFightCanvas.intersects(zone[0], zone[1], zone[2], zone[3], player.topLeft[0], player.topLeft[1], player.topRight[0] - player.topLeft[0], player.bottomLeft[1] - player.topLeft[1])) {
                    proximity = (byte) dir;
                    break;
                } else proximity = -1;
            }
            if (proximity != -1 && facing != proximity) {
                setDirection((int) proximity);
                applyState();
            }
            // With no player sensed, an attacking enemy drops back to idle.
            if (proximity == -1 && getState() == 3) {
                setState((byte) 0);
                applyState();
            }
        }

        // The fire timer runs on every call, whether or not a sensing pass ran. It only sets
        // spawnPending; the shots themselves are made in updateStatus.
        spawnTicks++;
        if (spawnTicks > tankStats[level][9]) {
            spawnTicks = 0;
            spawnPending = true;
        }

        // In shield mode 1 the shield hides again at each attack start, which restarts the
        // column-16 delay that render counts.
        if (proximity != -1 && getState() != 3 && shots.size() == 0) {
            if (tankStats[level][15] == 1) {
                flashTicks = 0;
                shieldHidden = true;
            }
            setState((byte) 3);
            applyState();
        }
    }

    private void setDirection(int direction) {
        if (player.grounded) return;
        if (facing != (byte) direction) facing = (byte) direction;
    }

    /**
     * Picks a facing different from the current one. On screen it turns only while idle (state 0);
     * off screen it always turns. Each turn restarts the six-second timer.
     */
    private void chooseDirection() {
        if (isOnScreen() && getState() != 0) return;
        lastMoveTime = System.currentTimeMillis();
        byte current = facing;
        do {
            // half the time turn toward the player, otherwise pick one of the other directions
            if (TankFightCanvas.chance(50)) {
                // As an example, an enemy at (200, 100) and a player at (120, 130) give dx 80 and
                // dy -30, so the enemy turns left (2).
                dxToPlayer = x - player.x;
                dyToPlayer = y - player.y;
                // The larger axis decides. A positive dx means the player is to the left (2); a
                // positive dy means above (0). This matches the step signs in update().
                if (Math.abs(dxToPlayer) > Math.abs(dyToPlayer)) nextDirection = dxToPlayer > 0 ? 2 : 3;
                else nextDirection = dyToPlayer > 0 ? 0 : 1;
                // This choice can equal the current facing, and then the loop draws again. The
                // random branch always differs, because otherDirections leaves out the current
                // facing.
                setDirection(nextDirection);
            } else setDirection(otherDirections[facing][TankFightCanvas.randomRange(0, 2)]);

        }
        while (facing == current);
        applyState();
    }

    /**
     * Only a sprite whose level row has tank sprite 4 in column 6 can collide, and the player is
     * exempt once Player2.levelDone is set. Both boxes are centred on their x and y.
     */
    private boolean overlaps(Sprite other) {
        if (tankStats[other.level][6] != 4) return false;
        else if (other != player || !Player2.levelDone) {
            if (TankFightCanvas.intersects(x - speed / 2, y - boxHeight / 2, speed, boxHeight, other.x - other.speed / 2, other.y - other.boxHeight / 2, other.speed, other.boxHeight)) return true;
            else return false;
        } else return false;
    }

    /**
     * Takes one step, then handles map edges, other enemies, the player and blocked tiles, in that
     * order. Most of these outcomes also pick a new facing.
     */
    private void move(int dx, int dy) {
        x += dx;
        y += dy;

        // x stays at least half a width inside each side edge. y stays between boxHeight and the
        // map height minus one and a half box heights: 20 rows of 24 pixels with boxHeight 24
        // allow y up to 480 - 24 - 12 = 444.
        if (x < speed / 2) {
            x = speed / 2;
            chooseDirection();
        }
        if (x > Camera.mapWidth * Camera.tileWidth - speed / 2) {
            x = Camera.mapWidth * Camera.tileWidth - speed / 2;
            chooseDirection();
        }
        if (y < boxHeight) {
            y = boxHeight;
            chooseDirection();
        }
        if (y > Camera.mapHeight * Camera.tileHeight - boxHeight - (boxHeight / 2)) {
            y = Camera.mapHeight * Camera.tileHeight - boxHeight-  (boxHeight / 2);
            chooseDirection();
        }

        for (int i = 0; i < enemies.size(); i++) {
            Sprite enemy = (Sprite) enemies.elementAt(i);
            if (enemy != this && overlaps(enemy)) {
                // Overlapping another collidable enemy deals this enemy one more than its health,
                // which puts it on the death path in takeDamage unless damage is disabled.
                takeDamage(health + 1);
                chooseDirection();
            }
        }

        // Pushes the enemy back beside the player, one pixel clear, on the side it came from.
        // Facing up with player y 100, player height 24 and own height 20 gives y = 100 + 12 + 10
        // + 1 = 123.
        if (overlaps(player)) {
            switch (facing) {
                case 0:
                    y = player.y + player.boxHeight / 2 + boxHeight / 2 + 1;
                    break;
                case 1:
                    y = player.y - boxHeight / 2 - player.boxHeight / 2 - 1;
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

        // Wall tests use the centred mode-2 box, so the sensor points sit on the body edges at the
        // new position.
        updateBounds((byte) 2);
        // undo the step when any of the three leading sensor points is blocked
        if (facing == 0) {
            if (!Camera.isFree(topMid) || !Camera.isFree(topLeft) || !Camera.isFree(topRight)) {
                // Only the step along the moving axis is undone, and the bounds are rebuilt before
                // turning.
                y -= dy;
                updateBounds((byte) 2);
                chooseDirection();
            }
        }
        if (facing == 1) {
            if (!Camera.isFree(bottomMid) || !Camera.isFree(bottomLeft) || !Camera.isFree(bottomRight)) {
                y -= dy;
                updateBounds((byte) 2);
                chooseDirection();
            }
        }
        if (facing == 2) {
            if (!Camera.isFree(leftMid) || !Camera.isFree(topLeft) || !Camera.isFree(bottomLeft)) {
                x -= dx;
                updateBounds((byte) 2);
                chooseDirection();
            }
        }
        if (facing == 3) {
            if (!Camera.isFree(rightMid) || !Camera.isFree(topRight) || !Camera.isFree(bottomRight)) {
                x -= dx;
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
        if (tankStats[level][9] != -1) {
            switch (tankStats[level][10]) {
                case 0:
                    // As an example, with maxHealth 90 the speed switches once health is 30 or
                    // less, and nothing here switches it back.
                    if (health <= maxHealth / 3 && moveSpeed != tankStats[level][11])
                        moveSpeed = tankStats[level][11];
                    break;
                case 1:
                    if (slowTimerActive) {
                        slowTicks++;
                        // A hit sets slowTicks to 0, so the changed speed lasts through 25 calls
                        // and the base speed returns on the 26th.
                        if (slowTicks > 25) {
                            slowTicks = 0;
                            slowTimerActive = false;
                            moveSpeed = tankStats[level][2];
                        } else if (moveSpeed != tankStats[level][11]) moveSpeed = tankStats[level][11];
                    }
                    break;
            }
        }
    }

    /**
     * Bullets are handled first, so they are still checked and removed while Game.frozen halts the
     * rest.
     */
    public final void update() {
        int i;
        if (dead) return;
        if (shots.size() != 0)
            for (i = 0; i < shots.size(); i++) {
                Bullet projectile = (Bullet) shots.elementAt(i);
                interact(projectile, shotDamage);

                // A bullet that is still alive and overlaps the player is killed here as well.
                if (!projectile.dead && player.overlaps(projectile.posX, projectile.posY, Bullet.width, Bullet.height)) projectile.markDead();

                // Removing an element shifts the next bullet into slot i, so i is decremented to
                // avoid skipping it.
                if (projectile.shouldRemove()) shots.removeElementAt(i--);
            }
        if (Game.frozen) return;

        // type-2 enemies never move
        if (tankStats[level][8] != 2) {
            // A grounded player or Game.enemiesHalted forces the pause. The action changes only
            // when wandering actually flips.
            if (player.grounded || Game.enemiesHalted) {
                if (!wandering) {
                    wandering = true;
                    applyState();
                }
            } else if (getState() == 0) {
                // A paused enemy waits more than 30 ticks, then walks. While it walks, each tick
                // it pauses again when randomRange returns below 3.
                if (wandering) {
                    idleTicks++;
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

                    // Facing 0 moves up (negative y), 1 down, 2 left and 3 right, each by
                    // moveSpeed pixels.
                    switch (facing) {
                        case 0:
                            move(0, -moveSpeed);
                            break;
                        case 1:
                            move(0, moveSpeed);
                            break;
                        case 2:
                            move(-moveSpeed, 0);
                            break;
                        case 3:
                            move(moveSpeed, 0);
                            break;
                    }
                }
            }
        }
        // Off-screen and dying enemies neither sense, fire nor check player shots.
        if (isOnScreen() && !dying) switch (tankStats[level][8]) {
            case 3:
                huntPlayer();
                break;
            case 0:
                // fires on a timer
                if (!dead) {
                    if (!player.grounded) {
                        spawnTicks++;
                        updateBounds((byte) 0);
                        // Type 0 fires only from idle, with no live shots, after more than
                        // column-9 counted ticks. The counter runs only while the player is not
                        // grounded.
                        if (getState() == 0 && shots.size() == 0 && spawnTicks > tankStats[level][9]) {
                            spawnTicks = 0;
                            spawnPending = true;

                            if (tankStats[level][15] == 1) {
                                flashTicks = 0;
                                shieldHidden = true;
                            }

                            setState((byte) 3);
                            applyState();
                        }
                    }
                    checkPlayerShots();
                }
                break;
            case 1:
                huntPlayer();
                break;
            case 2:
                // never fires
                if (!dead) {
                    updateBounds((byte) 0);
                    checkPlayerShots();
                }
                break;
        }
    }

    /**
     * Maps state and facing to an action. Facing 3 reuses facing 2's action, mirrored by flipX.
     * States 0 and 2 choose idle while wandering and walk otherwise. Type 2 keeps whatever action
     * it has.
     */
    public final void applyState() {
        if (tankStats[level][8] == 2) return;
        switch (getState()) {
            case 0:
            case 2:
                switch (facing) {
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
                switch (facing) {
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
                switch (facing) {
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
                if (tankStats[level][8] == 3) {
                    setAction(9);
                } else setAction(12);
                flipX = false;
                break;
        }
    }

    private void updateStatus() {
        // A dying enemy is removed once its text has finished, and its projectiles go with it.
        if (dying && textLines.size() == 0) {
            dead = true;
            shots.removeAllElements();
        }
        switch (getState()) {
            case 4:
                break;
            case 3:
                if (frameChanged) {
                    // attack animation finished: type-3 enemies return to idle
                    if (tankStats[level][8] == 3) {
                        setState((byte) 0);
                        applyState();
                    }
                } else if (spawnPending && shots.size() == 0) {
                    spawnPending = false;

                    byte spawns = (byte) SpriteData.getPartCount(sprite, action, 0, 1);
                    // The fire text shows only when the frame has at least one spawn part.
                    if (spawns != 0) showBitmaskText(messageMasks[level][1], true, (byte) 1);
                    for (byte i = 0; i < spawns; i++) {
                        int[] bounds = new int[4];
                        SpriteData.getPartBounds(sprite, action, 0, 1, i, x, y, flipX, flipY, bounds);
                        shots.addElement(new Bullet(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, facing, tankStats[level][7]));
                    }
                }
                break;
            case 0:
                break;
            case 1:
                // The hurt state ends when its animation finishes, which clears wasHit and returns
                // the enemy to idle.
                if (frameChanged) {
                    wasHit = false;
                    setState((byte) 0);
                    applyState();
                }
                break;
        }
    }
}
