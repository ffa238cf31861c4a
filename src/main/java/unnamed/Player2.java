/*
 * Drives the player's tank: handleInput reads keys to turn, move, jump or fire, update retires
 * finished shots and advances the state machine, applyState maps state and facing to an animation
 * action, and render draws the tank with an optional turret overlay. Upgradable stats come from a
 * binary table that loadStatTable unpacks into statData, and lookupStat indexes it by the shared
 * per-stat levels in statLevels. moveBy clamps the tank to the map, checks contact with enemies,
 * and pushes it out of blocked tiles using the points that updateHitBox rebuilds. projectiles,
 * statLevels, worldX/worldY and levelDone are static and shared by every instance, and statData
 * must be loaded before any stat lookup.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends Sprite {
    private Game         game;       // reference to the Game instance
    private Camera       camera;     // reference to the Camera instance
    static Vector        projectiles;      // active shots fired by the player
    /**
     * Created once when the class loads and never touched by the shown methods.
     */
    static Vector        buffer;
    Sensor     leftSensor;
    Sensor     rightSensor;
    /**
     * Set to the same Vector object as Game.enemies, so enemies added or removed there are seen by
     * the contact check in moveBy.
     */
    Vector         neighbours;
    /**
     * Counts rendered frames while attacking is set and goes back to 0 once the death animation
     * ends.
     */
    private int          idleTimer;
    private boolean      attacking;
    boolean              charging;
    boolean              grounded;
    private Marker     marker;
    /**
     * Five slots, each set back to -1 on every spawn.
     */
    private static int[] cooldowns;
    public Weapon        weapon;
    /**
     * At 1 the next volley is free, and firing it drops the mode to 0. In mode 0 each volley
     * spends one stored burst. Removing any finished projectile in update sets the mode back to 1.
     */
    private int          fireMode;
    /**
     * Stored volleys, refilled in render one at a time up to getStat(3) while fireMode is 1.
     */
    private int          burstCount;
    /**
     * Frames counted toward the next stored burst; cleared after every volley.
     */
    private int          burstTick;
    /**
     * Raw rows of the stat file, read as shorts by loadStatTable.
     */
    private static short[][] statData;
    /**
     * Whole tenths of the last damage amount, so 25 gives 2.
     */
    int                  damageTaken;
    /**
     * Copied from the tank's world x and y on every render, for code that has no reference to the
     * instance.
     */
    public static int    worldX;
    public static int    worldY;
    /**
     * Bumped on each overlay draw; each value divisible by 3 advances overlayFrame, so the overlay
     * animates at a third of the render rate.
     */
    private byte         animCounter;
    /**
     * Current frame of the overlay action; drawOverlay restarts it at 0 when the action changes or
     * the frame runs past the action's length.
     */
    private int          overlayFrame;
    private byte         overlayAction;
    boolean              jumping;
    /**
     * Time in milliseconds of the last volley; when not charging, the next volley needs getStat(2)
     * ms to pass.
     */
    private long         lastFireTime;
    public boolean       abilityActive;
    
    public static byte   radius;
    public static byte   pushback;
    public static byte   stepSize;
    
    boolean              moving;
    private boolean      firing;
    /**
     * Written at the start of moveBy and compared at its end to decide whether to refresh the
     * hitbox.
     */
    private int          prevY;
    
    /**
     * Set when the death animation has changed frame and no text lines remain; spawn clears it.
     */
    public static boolean levelDone;
    /**
     * Flips between true and false on each update while the tank is not jumping.
     */
    private boolean      wasIdle;

    static {

        // Both vectors belong to the class, not to one player, so shots survive a new Player2
        // instance.
        projectiles = new Vector();
        buffer = new Vector();
        

        cooldowns = new int[] {
            -1, -1, -1, -1, -1
        };

        
       
        // One {dx, dy} pair per facing 0 to 3, from the tank centre to where the turret overlay is
        // drawn. The later declaration of facingOffsets has no initializer, so this assignment
        // stands after class initialisation.
        facingOffsets = new int[][] {
            {  0, -30 },
            {  0, -15 },
            {-13, -25 },
            { 13, -25 }
        };
        
	radius = 15;
	pushback = 10;
	stepSize = 3;

	levelDone = false;
    }
    
    /**
     * Current upgrade level of each of the seven stats; static, so levels carry across spawns
     * until resetCounts.
     */
    static int[] statLevels = new int[]{
    0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Level count per stat row, worked out by loadStatTable from each row's -1 terminator.
     */
    static int[] maxLevels;
    /**
     * Bullet speed per attack level, rebuilt by loadStatTable from row 1 and indexed by
     * statLevels[1].
     */
    private static int[] shotSpeeds = new int[]{
    0, 0, 0, 0};
    static int[][] statTables;
    /**
     * Only slot 1 is loaded by initSprite; render picks the slot from Enemy.tankStats[0][14].
     */
    public static Image[][] overlayImages;
    public static SpriteData[] overlaySprites;
    public static int[][]         facingOffsets;

    /**
     * Ignores its arguments and places the tank at 0,0 facing 3. It leaves game, camera and
     * neighbours unset, so handleInput, update and moveBy, which read them, need the two-argument
     * constructor.
     */
    public Player2(int startX, int startY, byte startType) {
        this.fireMode = 1;
        this.burstCount = 0;
        this.leftSensor = new Sensor();
        this.rightSensor = new Sensor();
        this.charging = false;
        this.grounded = false;
        this.animCounter = 0;
        this.overlayAction = -1;
        this.jumping = false;
        this.abilityActive = false;
        this.moving = false;
        this.firing = false;
        this.marker = new Marker();
        this.wasIdle = false;
        this.x = 0;
        this.y = 0;
        this.facing = 3;
    }

    /**
     * Starts at tank stat level 0, which indexes the per-level tables such as Enemy.messageMasks
     * used in takeDamage.
     */
    public Player2(Game game, Camera camera) {
        this.fireMode = 1;
        this.burstCount = 0;
        this.leftSensor = new Sensor();
        this.rightSensor = new Sensor();
        this.charging = false;
        this.grounded = false;
        this.animCounter = 0;
        this.overlayAction = -1;
        this.jumping = false;
        this.abilityActive = false;
        this.moving = false;
        this.firing = false;
        this.marker = new Marker();
        this.wasIdle = false;
        this.game = game;
        this.camera = camera;
        this.neighbours = Game.enemies;
        this.level = 0;
    }

    /**
     * selectedTank counts from 1, so one is subtracted to index the loaded tank tables.
     */
    final void initSprite() {
        TankFightCanvas.loadTank(TankFightCanvas.selectedTank - 1);
        sprite = SpriteAnimator.tileSprites[TankFightCanvas.selectedTank - 1];
        images = SpriteAnimator.tileImages[TankFightCanvas.selectedTank - 1];
        overlaySprites = new SpriteData[2];
        overlayImages = new Image[2][];
        overlaySprites[1] = SpriteData.load("/things/b/b7.ct");
        overlayImages[1] = SpriteData.loadImages(overlaySprites[1], "/things/b/b7.pkg", "f");
        // animation indices used by this sprite
        idleUpAction = 0;
        idleDownAction = 1;
        idleSideAction = 2;
        hitUpAction = 9;
        hitDownAction = 10;
        hitSideAction = 11;
        deathAction = 12;
        altAction = 16;
        moveUpAction = 3;
        moveDownAction = 4;
        moveSideAction = 5;
        altUpAction = 15;
        altDownAction = 14;
        altSideAction = 13;
        extraUpAction = 23;
        extraDownAction = 24;
        extraSideAction = 22;
        extraStartAction = 17;
        extraEndAction = 18;
        spareAction = 25;
        spareUpAction = 28;
        spareDownAction = 27;
        spareSideAction = 26;
        finalUpAction = 36;
        finalDownAction = 37;
        finalSideAction = 35;
        bonusUpAction = 30;
        bonusDownAction = 31;
        bonusSideAction = 29;
        finalAction = 38;
    }

    /**
     * The stream holds two big-endian shorts giving the row count and the row length, then every
     * row's values as shorts, row by row. The later loops read rows 0 to 6 directly, so the file
     * needs at least seven rows.
     */
    public static void loadStatTable(String path) {

        try {
            InputStream is = new Object().getClass().getResourceAsStream(
                    path);
            DataInputStream dis = new DataInputStream(is);
            short mainElementSize = dis.readShort();
            short innerElementSize = dis.readShort();
            statData = new short[mainElementSize][innerElementSize];
            for (int i = 0; i < mainElementSize; i++) {
                for (int j = 0; j < innerElementSize; j++) {
                    statData[i][j] = dis.readShort();
                }
            }
            dis.close();
            is.close();
        } catch (Exception ex) {
        }

        // Calculate maxLevels per stat row
        maxLevels = new int[statData.length];
        
	// For rows 0 and 2 the level count is (index of -1)/2 - 1, so a -1 at index 8 gives 3. Row 1
	// packs three values per level, so its count uses /3: a -1 at index 9 gives 2.
	// A row with no -1 uses its full length instead.
	for (int t = 0; t < 3; t++) { // Loop for the 3 paired stats (life, attack, cooldown)
		for (int ii = 0; ii < statData[t].length; ii++) {
			if (statData[t][ii] == -1) { 
				maxLevels[t] = (ii / (t == 1 ? 3 : 2)) - 1;
				break;
			} else {
				maxLevels[t] = (statData[t].length / 2) - 1;
				if(t == 1){
					if (statData[t][ii] == -1) {
						maxLevels[t] = (ii / 3) - 1;
						break;
					} else {
						maxLevels[t] = (statData[t].length / 3) - 1;
					}										 
				}			   
			}
		}
				 
		// For rows 3 to 5 the level count is the index of the first -1, so {4, 6, -1} gives 2; a
		// row with no -1 counts its whole length.
		for(int ii = 0; ii < statData[t + 3].length; ii++){
			if (statData[t + 3][ii] == -1) {
				maxLevels[t + 3] = ii;
				break;
			} else {
				maxLevels[t + 3] = statData[t + 3].length;
			}
		}
	}
				  		
	// Row 6 counts the entries before its first -1; with no -1 its count stays at the array
	// default 0.
	for (int l = 0; l < statData[6].length; l++) {
		if (statData[6][l] == -1) {
			maxLevels[6] = l;
			break;
		}
	}

        // Initialize stat tables and unpack values
        statTables = new int[statData.length][];
        // Each row is sized by its level count, so a row counted as 0 levels gets an empty array.
        for (int t = 0; t < statTables.length; t++) {
            statTables[t] = new int[maxLevels[t]];
        }
        
	// Rows 0 and 2 hold pairs and row 1 holds triples, one per level. Level l here takes the
	// second value of pair l+1 (index 3+2l) or the third value of triple l+1 (index 5+3l). For l=0
	// that is index 3 in rows 0 and 2 and index 5 in row 1. Rows 3 to 6 are copied unchanged.
	for (int t = 0; t < 4; t++) { // unpack rows 0-2 and copy rows 3-6
			if (t < 3) {
				for (int l = 0; l < statTables[t].length; l++) {
					if(t == 1){
					statTables[t][l] = statData[t][5 + (l * 3)];
					}else{
					statTables[t][l] = statData[t][3 + (l << 1)];
					}
				}
			}
			
			for(int l = 0; l < statTables[t + 3].length; l++){
			statTables[t + 3][l] = statData[t + 3][l];
			}
	}
	
		   // One speed per attack level from 0 to maxLevels[1], taken from the middle of each
		   // triple at 1+3i, so level 2 reads index 7.
		   shotSpeeds = new int[maxLevels[1] + 1];
        for (int i = 0; i < shotSpeeds.length; i++) {
            shotSpeeds[i] = statData[1][1 + (i * 3)];
        }
    }

    /**
     * Returns every stat to level 0, which lookupStat maps to the first entry of each table.
     */
    public static void resetCounts() {
        for (int i = 0; i < statLevels.length; i++) {
            statLevels[i] = 0;
        }
    }

    public final void resetHealth() {
        health = getStat(0);
    }

    /**
     * Reapplies state 0 with moving cleared, so the idle action for the current facing is selected
     * before the hitbox and idle width are rebuilt.
     */
    public final void respawn() {
        // Halving and shifting back rounds down to an even value. This keeps speed/2 and
        // boxHeight/2 exact, so the hitbox stays centred on x,y.
        this.speed = Enemy.tankStats[0][12] / 2 << 1;
        this.boxHeight = Enemy.tankStats[0][13] / 2 << 1;

        this.setState((byte)0);
        this.moving = false;
        applyState();
        this.updateHitBox((byte) 2);
        // The idle width is the hitbox width, taken from the right edge minus the left edge.
        setIdleWidth(topRight[0] - topLeft[0]);
    }

    public final int getMaxHealth() {
        return this.getStat(0);
    }

    public final int getAttackPower() {
        return this.getStat(1);
    }

    public final int getWeaponLevel() {
        return this.getStat(4);
    }

    /**
     * Reads the stat at its current shared level from statLevels.
     */
    public final int getStat(int statIndex) {
        return lookupStat(statIndex, Player2.statLevels[statIndex]);
    }

    /**
     * Rows 0 and 2 read the first value of the level's pair and row 1 the first value of its
     * triple, so level 2 of stat 1 reads statData[1][6]. Stats 3 to 6 return the level itself and
     * any other index returns 0. Keeping level within maxLevels keeps the read before the -1
     * terminator: with a -1 at index 8 in row 0, level 3 reads index 6.
     */
    public static int lookupStat(int statIndex, int level) {

        if (statIndex == 0) {
            return statData[0][level * 2];
        } else if (statIndex == 1) {
            return statData[1][level * 3];
        } else if (statIndex == 2) {
            return statData[2][level * 2];
        } else if (statIndex == 3) {
            return level;
        } else if (statIndex == 4) {
            return level;
        } else if (statIndex == 5) {
            return level;
        } else if (statIndex == 6) {
            return level;
        }
        return 0;

    }

    /**
     * point is given in tiles and turned into pixels here. The camera is placed 160 left and 107
     * above the tank, so in the 320-wide clip set by render the tank sits at the view's horizontal
     * centre. Each spawn builds a new Weapon, makes the first volley free, refills health to the
     * stat 0 maximum and faces the tank down.
     */
    public final void spawn(int[] point, int activeType) {
        this.x = point[0] * Camera.tileWidth;
        this.y = point[1] * Camera.tileHeight;
        this.moveSpeed = Enemy.tankStats[0][2];
        this.weapon = new Weapon(this);
        Camera.setPosition(this.x - 160, this.y - 107);
        this.fireMode = 1;
        this.burstCount = 0;
        Player2.levelDone = false;
        this.attacking = false;
        this.grounded = true;
        this.wasHit = false;
        this.health = getStat(0);
        this.updateHitBox((byte) 2);
        this.setDirection(1);
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = -1;
        }
        this.leftSensor.active = false;
        this.leftSensor.active = false;
        this.rightSensor.active = false;
    }

    /**
     * Only stores the facing; callers run applyState afterwards so the animation follows.
     */
    private void setDirection(int facing) {
        if (this.facing == facing) {
            return;
        }
       
        this.facing = (byte) facing;
    }

    /**
     * Returns false whenever abilityActive is off, whatever facing is passed.
     */
    public final boolean isOpposite(int facing) {
        if (this.abilityActive) {
            switch (this.facing) {
                case 0:
                    if (facing == 1) {
                        return true;
                    }
                case 1:
                    if (facing == 0) {
                        return true;
                    }
                case 2:
                    if (facing == 3) {
                        return true;
                    }
                case 3:
                    if (facing == 2) {
                        return true;
                    }
            }
            return false;
        }
        return false;
    }

    /**
     * Damage is skipped in god mode and while paused, but the hit is still recorded and the player
     * is still flagged wasHit. On the next update() that flag becomes the hit state.
     */
    public final void takeDamage(int amount) {
        Game.recordHit();

        
        this.wasHit = true;

        if (!Game.godMode && !Game.menuActive) {
            this.health -= amount;
            Game.onDamaged(this);
        }

        // The clamp runs even when the damage itself was skipped, so health never goes below 0
        // here.
        this.health = this.health < 0 ? 0 : this.health;

        this.damageTaken = amount / 10;

        if (this.health <= 0) {
            // The message mask is chosen by tank level, with entry 3 shown on death and entry 2 on
            // a surviving hit.
            showBitmaskText(Enemy.messageMasks[this.level][3], true, (byte) 3);
        } else {
            showBitmaskText(Enemy.messageMasks[this.level][2], true, (byte) 2);
        }

    }
  
    /**
     * x and y are world coordinates; the camera view offset is subtracted only at the final draw.
     */
    private void drawOverlay(Graphics g, int x, int y, byte spriteIndex, byte part) {

        if (overlayAction != part) {
            this.overlayAction = part;
            this.overlayFrame = 0;
        }

        // render advances overlayFrame after drawing, so the wrap to 0 happens here on the next
        // draw, before the frame is used as an index.
        if (overlayFrame >= overlaySprites[spriteIndex].cellFrames[part].length) {
            this.overlayFrame = 0;
        }
                                 
        SpriteData.drawSprite(g, overlayImages[spriteIndex], overlaySprites[spriteIndex], overlaySprites[spriteIndex].cellFrames[part][overlayFrame], x - Camera.viewX, y - Camera.viewY, false, false);
    }

    public final void render(Graphics g) {

        // Refilling here ties it to the render rate. With getStat(2) at 5 and getStat(3) at 2, one
        // burst is stored every 5 frames until 2 are held, and only while fireMode is 1.
        if (this.fireMode == 1 && this.burstCount < this.getStat(3)) {
            this.burstTick++;
            if (this.burstTick >= this.getStat(2)) {
                this.burstTick = 0;
                this.burstCount++;
            }
        }
        
        int drawX = x - Camera.viewX;
        int drawY = y - Camera.viewY;
        worldX = x;
        worldY = y;

        // The clip is left at the full 320 by 240 screen, which is why renderShots resets it
        // before drawing bullets.
        g.setClip(0, 0, 320, 240);
        
        g.drawImage(TankFightCanvas.shadowImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
       
        // When facing 0 the turret frame is drawn before the body, so the body covers it. For
        // every other facing it is drawn after the body.
        if(this.facing == 0 && this.abilityActive){
        	drawOverlay(g, this.x + facingOffsets[this.facing][0], this.y + facingOffsets[this.facing][1], (byte) Enemy.tankStats[0][14], this.facing);
                if (this.animCounter++ % 3 == 0) {
                    this.overlayFrame++;
                }
        }
                
        draw(g, drawX, drawY);

        if(this.abilityActive && this.facing != 0){
        	drawOverlay(g, this.x + facingOffsets[this.facing][0], this.y + facingOffsets[this.facing][1], (byte) Enemy.tankStats[0][14], this.facing);
                if (this.animCounter++ % 3 == 0) {
                    this.overlayFrame++;
                }
        }        

        if (this.attacking) {
            this.idleTimer++;
        }

    }

    /**
     * Bullets are drawn in list order, so later shots appear on top of earlier ones.
     */
    public final void renderShots(Graphics g) {
        TankFightCanvas.resetClip(g);
        if (!projectiles.isEmpty()) {
            for (int i = 0; i < projectiles.size(); i++) {
                Bullet e = (Bullet) projectiles.elementAt(i);
                e.draw(g);
            }
        }
    }

    /**
     * A tank at 0 health cannot be healed; otherwise health is capped at the stat 0 maximum.
     */
    public final void heal(int amount) {
        if (this.health <= 0) {
            return;
        }
        this.health += amount;
        if (this.health > this.getStat(0)) {
            this.health = this.getStat(0);
        }
    }

    /**
     * Only one movement or fire action happens per call, in this priority: up, down, left, right,
     * fire.
     */
    public final void handleInput() {

        // Input is ignored once the tank is dead or while Game.gameState is anything other than 1.
        if (this.health <= 0 || Game.gameState != 1) {
            return;
        }
        //input for special ability
        if (game.score >= 1000 && !this.abilityActive && !this.jumping && TankFightCanvas.isKey1() && this.getStat(5) > 0 && Game.canUseAbility) {
            this.abilityActive = true;
        }
        //input for jump ability
        if (game.score >= 1000 && !this.abilityActive && !this.jumping && TankFightCanvas.isKey3() && this.getStat(6) > 0 && Game.canUseAbility) {
            this.jumping = true;
            this.moveSpeed = 10;
            this.setState((byte) 2);
            applyState();
        }

        if (TankFightCanvas.isUpHeld()) {
            this.firing = false;
            if (this.facing != 0) { // first check and turn if necessary
                setDirection(0);
                applyState();
                return;
            }
            // Only reached when already facing up, so a held key turns the tank on one call and
            // moves it on the next.
            moving = true;
            moveBy(0, -this.moveSpeed, facing);
            applyState();
            return;
        }
        if (TankFightCanvas.isDownHeld()) {
            this.firing = false;
            if (this.facing != 1) { // first check and turn if necessary
                setDirection(1);
                applyState();
                return;
            }
            moving = true;
            // Facing 1 moves along +y.
            moveBy(0, this.moveSpeed, facing);
            applyState();
            return;
        }
        if (TankFightCanvas.isLeftHeld()) {
            this.firing = false;
            if (this.facing != 2) { // first check and turn if necessary
                setDirection(2);
                applyState();
                return;
            }
            moving = true;
            moveBy(-this.moveSpeed, 0, facing);
            applyState();
            return;
        }
        if (TankFightCanvas.isRightHeld()) {
            this.firing = false;
            if (this.facing != 3) { // first check and turn if necessary
                setDirection(3);
                applyState();
                return;
            }
            moving = true;
            // Facing 3 moves along +x.
            moveBy(this.moveSpeed, 0, facing);
            applyState();
            return;
        }
       
        if (TankFightCanvas.isFireHeld()) {
            this.moving = false;
            boolean canFire;
            // Charging always allows a volley; otherwise the tank must not be grounded and
            // getStat(2) milliseconds must have passed since the last volley.
            if (this.charging) {
                canFire = true;
            } else if (!this.grounded) {
                canFire = System.currentTimeMillis() - this.lastFireTime >= this.getStat(2);
            } else {
                canFire = false;
            }

            // With the free mode used, a volley needs a stored burst.
            if (!canFire || (this.fireMode == 0 && this.burstCount <= 0)) {
                return;
            }

            // The fire state is applied before the parts are counted, so the muzzle parts come
            // from the fire action of the current facing.
            this.lastFireTime = System.currentTimeMillis();
            this.setState((byte) 3);
            this.applyState();
            this.firing = true;
            this.attacking = true;

            // One bullet is fired per part in layer 1 of frame 0 of the fire action, and a count
            // of 0 fires nothing and shows no message.
            byte count = (byte) SpriteData.getPartCount(sprite, action, 0, 1); 

            if (count != 0) {
                showBitmaskText(Enemy.messageMasks[this.level][1], true, (byte) 1);
            }
            for (byte partIndex = 0; partIndex < count; partIndex++) {
                int[] hitbox = new int[4];
                SpriteData.getPartBounds(sprite, action, 0, 1, partIndex, this.x, this.y, flipX, flipY, hitbox);
                int originX = hitbox[0] + (hitbox[2] / 2); // center X
                int originY = hitbox[1] + (hitbox[3] / 2); // center Y

                // spread the shot across its direction of travel
                if (facing < 2) {
                    // Shots travelling up or down are spread in x and sideways shots in y. With
                    // stat 3 at 0 the bounds passed are -2 and 6; at stat 3 equal to 2 both bounds
                    // are 0.
                    originX += TankFightCanvas.randomRange(-1 * (2 - this.getStat(3)), 3 * (2 - this.getStat(3)));
                } else {
                    originY += TankFightCanvas.randomRange(-1 * (2 - this.getStat(3)), 3 * (2 - this.getStat(3)));
                }
                // The bullet speed comes from shotSpeeds at the current attack level.
                projectiles.addElement(new Bullet(originX, originY, this.facing, Player2.shotSpeeds[Player2.statLevels[1]]));
            }

            if (this.fireMode == 1) {
                this.fireMode = 0;
            } else {
                this.burstCount--;
            }
            this.burstTick = 0;
            return;
        }
        // With no key held, moving and firing are cleared and the state is reapplied, so the idle
        // action shows and state 3 can end in update.
        if (moving) {
            moving = false;
            applyState();
        }

        if (firing) {
            firing = false;
            applyState();
        }
        return;
    }

    /**
     * Scales by 1000 against the stat 0 maximum, so a barWidth of 50 with a maximum of 200 gives
     * 250.
     */
    public final int healthPercent(int barWidth) {
        return barWidth * 1000 / this.getStat(0);
    }

    /**
     * For which == 2 the box is centred on x,y, with width speed and height boxHeight. The arrays
     * store corner and edge-midpoint pairs as {x,y}.
     */
    public final void updateHitBox(byte which) {
      int[] bounds = new int[4];

        // For any which other than 2, the bounds are those of that layer's first part in frame 0
        // of the current action.
        SpriteData.getPartBounds(sprite, action, 0, which, 0, x, y, flipX, flipY, bounds);

        if (which == 2) {
            // With x=100 and speed=24 the box spans 88 to 112; speed serves as the box width here.
            bounds[0] = x - speed / 2;
            bounds[1] = y - boxHeight / 2;
            bounds[2] = speed;
            bounds[3] = boxHeight;
        }
        topLeft[0] = bounds[0]; // left
        topLeft[1] = bounds[1];   // top
        topRight[0] = bounds[0] + bounds[2]; // right
        topRight[1] = topLeft[1];   // top
        bottomLeft[0] = topLeft[0];   // left
        bottomLeft[1] = topLeft[1] + bounds[3]; // bottom
        bottomRight[0] = topRight[0]; // right
        bottomRight[1] = topRight[1] + bounds[3]; // bottom
        topMid[0] = bounds[0] + bounds[2] / 2;
        topMid[1] = topLeft[1];
        bottomMid[0] = topMid[0];
        bottomMid[1] = bottomLeft[1];
        leftMid[0] = topLeft[0];
        leftMid[1] = bounds[1] + bounds[3] / 2;
        rightMid[0] = topRight[0]; // right
        rightMid[1] = leftMid[1];  // verticalCenter

          
    }

    private void moveBy(int wOffset, int hOffset, byte facing) {

       // Movement is ignored while in state 1, the hit state.
       if (getState() == 1) {
            return;
        }
    
        this.prevY = this.x;  
        this.prevY = this.y;

        this.x += wOffset;
        this.y += hOffset;

        // x is kept at least half the box width inside each map edge; y stays between boxHeight
        // and the map's pixel height.
        this.x = this.x < this.speed / 2 ? this.speed / 2 : this.x;
        this.x = this.x > Camera.mapWidth * Camera.tileWidth - this.speed / 2 ? Camera.mapWidth * Camera.tileWidth - this.speed / 2 : this.x;
        this.y = this.y < this.boxHeight ? this.boxHeight : this.y;
        this.y = this.y > Camera.mapHeight * Camera.tileHeight ? Camera.mapHeight * Camera.tileHeight : this.y;

      // The tile checks read the hitbox points, so they are rebuilt from the clamped position
      // before the enemy and tile checks.
      this.updateHitBox((byte) 2);
        for (int eIdx = 0; eIdx < this.neighbours.size(); eIdx++) {
            Sprite e = (Sprite) this.neighbours.elementAt(eIdx);

            // Touching an enemy whose tank type (Enemy.tankStats[level][6]) is 4 deals health+1,
            // enough to reach 0 unless god mode or the menu blocks damage.
            if ((Enemy.tankStats[e.level][6] == 4) && TankFightCanvas.intersects(this.x - this.speed / 2, this.y - this.boxHeight / 2, this.speed, this.boxHeight, e.x - e.speed / 2, e.y - e.boxHeight / 2, e.speed, e.boxHeight)) {                
                // contact damage
                this.takeDamage(this.health + 1);
            }            
        }

       this.updateHitBox((byte) 2);
            // The tank is pushed down so its top edge meets the next tile boundary. With
            // tileHeight 16, y=40 and boxHeight 24, the top is 28 and 28%16 is 12, so y becomes 44
            // and the top sits at 32. If only one top corner is blocked, the tank slides 3 pixels
            // toward the free side. The nested moveBy call runs its own clamp and checks, and the
            // slide is undone if that side is blocked.
            if (facing == 0 && (!Camera.isFree(topMid) || !Camera.isFree(this.topLeft) || !Camera.isFree(this.topRight))) {
                    this.y += Camera.tileHeight - ((this.y - (this.boxHeight / 2)) % Camera.tileHeight);
                    if (Camera.isFree(topMid)) {
                        if (Camera.isFree(this.topLeft)) {
                            moveBy(-3, 0, (byte) 2);
                            this.updateHitBox((byte) 2);
                            if (!Camera.isFree(leftMid) || !Camera.isFree(bottomLeft)) {
                                moveBy(3, 0, (byte) 3);
                            }
                        } else if (Camera.isFree(this.topRight)) {
                            moveBy(3, 0, (byte) 2);
                            this.updateHitBox((byte) 2);
                            if (!Camera.isFree(rightMid) || !Camera.isFree(bottomRight)) {
                                moveBy(-3, 0, (byte) 2);
                            }
                        }
                    }
                }
                // The tank is pulled up so its bottom edge ends one pixel above a tile boundary.
                // With y=40 and boxHeight 24 the bottom is 52, and 52%16 is 4, so y becomes 35.
                if (facing == 1 && (!Camera.isFree(bottomMid) || !Camera.isFree(bottomLeft) || !Camera.isFree(bottomRight))) {
                    this.y = this.y - ((this.y + (this.boxHeight / 2)) % Camera.tileHeight) - 1;
                    if (Camera.isFree(bottomMid)) {
                        if (Camera.isFree(bottomLeft)) {
                            moveBy(-3, 0, (byte) 2);
                            this.updateHitBox((byte) 2);
                            if (!Camera.isFree(leftMid) || !Camera.isFree(this.topLeft)) {
                                moveBy(3, 0, (byte) 3);
                            }
                        } else if (Camera.isFree(bottomRight)) {
                            moveBy(3, 0, (byte) 3);
                            this.updateHitBox((byte) 2);
                            if (!Camera.isFree(rightMid) || !Camera.isFree(this.topRight)) {
                                moveBy(-3, 0, (byte) 2);
                            }
                        }
                    }
                }
                // The same push for the left edge: x is moved right until the left edge meets the
                // next tile boundary. When the top-left or bottom-left corner is free, the tank
                // slides 3 pixels up or down in the same way.
                if (facing == 2 && (!Camera.isFree(leftMid) || !Camera.isFree(this.topLeft) || !Camera.isFree(bottomLeft))) {
                    this.x += Camera.tileWidth - ((this.x - (this.speed / 2)) % Camera.tileWidth);
                    if (Camera.isFree(leftMid)) {
                        if (Camera.isFree(this.topLeft)) {
                            moveBy(0, -3, (byte) 0);
                            this.updateHitBox((byte) 2);
                            if (!Camera.isFree(topMid) || !Camera.isFree(this.topRight)) {
                                moveBy(0, 3, (byte) 1);
                            }
                        } else if (Camera.isFree(bottomLeft)) {
                            moveBy(0, 3, (byte) 1);
                            this.updateHitBox((byte) 2);
                            if (!Camera.isFree(bottomMid) || !Camera.isFree(bottomRight)) {
                                moveBy(0, -3, (byte) 0);
                            }
                        }
                    }
                }
                // The same as moving down, but for the right edge: x is pulled back so the right
                // edge ends one pixel before a tile boundary.
                if (facing == 3 && (!Camera.isFree(rightMid) || !Camera.isFree(this.topRight) || !Camera.isFree(bottomRight))) {
                    this.x = this.x - ((this.x + (this.speed / 2)) % Camera.tileWidth) - 1;
                    if (Camera.isFree(rightMid)) {
                        if (Camera.isFree(this.topRight)) {
                            moveBy(0, -3, (byte) 0);
                            this.updateHitBox((byte) 2);
                            if (!Camera.isFree(topMid) || !Camera.isFree(this.topLeft)) {
                                moveBy(0, 3, (byte) 1);
                            }
                        } else if (Camera.isFree(bottomRight)) {
                            moveBy(0, 3, (byte) 1);
                            this.updateHitBox((byte) 2);
                            if (!Camera.isFree(bottomMid) || !Camera.isFree(bottomLeft)) {
                                moveBy(0, -3, (byte) 0);
                            }
                        }
                    }
                }

        if ((this.prevY != this.x) || 0 != this.y) {
            this.updateHitBox((byte) 2);
        }
    }

    final boolean overlaps(int otherX, int otherY, int otherSize, int pad) {
		return false; 
    }

    public final void update() {
        if (Game.stopped) {
            return;
        }

        // The index steps back after each removal so the element that shifts into the freed slot
        // is not skipped.
        if (!projectiles.isEmpty()) {
            for (int i = 0; i < projectiles.size(); i++) {
                Bullet e = (Bullet) projectiles.elementAt(i);
                if (e.shouldRemove()) {
                    projectiles.removeElementAt(i--);
                    //refresh attack bars
                    if (this.fireMode == 0) {
                        this.fireMode = 1;
                    }

                }
            }
        }

        // The weapon only runs when stat 4 is above 0 and Game.gameState is 1.
        if (this.getStat(4) > 0 && Game.gameState == 1) {
            this.weapon.update();
        }

        if (game.pendingReset) {
            setState((byte)0);
            applyState();
            game.pendingReset = false;
        }
        // pendingHit is not cleared here, so the death state is reapplied on every update while it
        // stays set.
        if (game.pendingHit) {
            setState((byte)4);
            applyState();
        }
        switch (getState()) {
            case 1:
                if (this.frameChanged) {
                    if(this.jumping){
                        setState((byte)2);
                        applyState();
                    }else{
                        setState((byte)0);
                        applyState();
                    }
                }
                break;
            case 3:
                // The fire state waits until firing is cleared, which happens when the fire key is
                // released or a direction key is pressed. It then returns to state 2 while
                // jumping, otherwise to state 0.
                if (this.frameChanged && !firing) {
                    if(this.jumping){
                        setState((byte)2);
                        applyState();
                    }else{
                        setState((byte)0);
                        applyState();
                    }
                }
                break;
            case 4:
                // The death state reports the level as done only once the frame has changed and
                // every text line has gone.
                if (this.frameChanged && this.textLines.size() == 0) {
                    Player2.levelDone = true;
                    this.idleTimer = 0;
                }
                break;
            default:
                break;
        }
        // The hit flag set by takeDamage() is turned into state 1 once and then cleared.
        if (this.wasHit) {
            this.setState((byte)1);
            applyState();
            this.wasHit = false;
        }
        // While not jumping, wasIdle alternates true, false, true on successive updates; jumping
        // keeps it false.
        boolean idle = !this.jumping & !this.wasIdle;
        if (idle) {
            System.currentTimeMillis();
            this.wasIdle = true;
        } else {
            this.wasIdle = false;
        }

    }

    /**
     * States 0 and 2 select idle or move actions depending on moving, 1 selects hit, 3 selects
     * fire and 4 selects death. Facing 3 reuses the facing 2 side actions with flipX set.
     */
    public final void applyState() {
        switch (getState()) {
            // State 2 (jumping) shares the ground idle and move actions: 0 to 2 when still and 3
            // to 5 when moving.
            case 2:
            case 0:
                switch(this.facing){
                    case 0: 
                        flipX = false;
                        if (moving) {
                            this.setAction(3);
                            break;
                        }else{
                            this.setAction(0);
                            break;
                        }
                    case 1: 
                        flipX = false;
                        if (moving) {
                           this.setAction(4);
                           break;
                        }else{
                           this.setAction(1);
                           break;
                        }
                    case 2: 
                        flipX = false;
                        if (moving) {
                           this.setAction(5);
                           break;
                        }else{
                           this.setAction(2);
                           break;
                        }
                    case 3: 
                        flipX = true;
                        if (moving) {
                           this.setAction(5);
                           break;
                        }else{
                           this.setAction(2);
                           break;
                        }
                }
                break;
            case 1:
                switch(this.facing){
                 case 0: 
                     flipX = false;
                     this.setAction(9);
                    return;
                case 1: 
                        flipX = false;
                        this.setAction(10);
                       return;
                case 2: 
                        flipX = false;
                        this.setAction(11);
                       return;
                case 3: 
                        flipX = true;
                        this.setAction(11);
                       return;
                                       
                }
             
                break;
            // The fire actions are 6 to 8, with the side action mirrored for facing 3 as in the
            // other states.
            case 3:
                switch(this.facing){
                    case 0: 
                            flipX = false;
                            this.setAction(6);
                            break;        
                    case 1: 
                            flipX = false;
                            this.setAction(7);
                            break;        
                    case 2: 
                            flipX = false;
                            this.setAction(8);
                            break;        
                    case 3: 
                            flipX = true;
                            this.setAction(8);
                            break;        
                }
                break;
			// The death action is the same for every facing and is never mirrored.
			case 4: 
				this.setAction(12);
				flipX = false;
				break;
            default:
                break;
        }
    }

    /**
     * Has no members; each constructor creates one instance and keeps it in marker.
     */
    final class Marker {
    }
}
