package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: builds level currentLevel from its map, runs and draws it each frame, and ends it
 * when its targets are destroyed or the player's death has played.
 */
public final class Game {
    static Game instance;
    static Player2 player;
    static Vector enemies = new Vector();
    static int currentLevel;
    static int playerStat;
    static boolean menuActive;
    // 1 while a level is played
    static int gameState;
    // the type-2 enemies left on the level, which must be destroyed to win it
    static int targetCount;
    // the level is over
    static boolean stopped;
    static int[] bounceOffsets = {0, 1, 2, 3, 2, 1};
    static boolean canUseAbility;
    static boolean needsRefresh;
    static boolean enemyKilled;
    static boolean playerHit;
    static boolean messageClosed;
    static Effect effects = new Effect();
    // read by the game's classes; nothing sets them
    static boolean godMode;
    static boolean damageBoost;
    static boolean damageDisabled;
    static boolean frozen;
    static boolean enemiesHalted;
    static boolean cutscene;
    static boolean demo;
    static boolean unlockAll;
    int score;
    boolean pendingReset;
    boolean pendingHit;
    boolean busy;
    Image blackBarImage;
    Image whiteBarImage;
    private Actor[] actors = new Actor[0];
    // the level as it was when the pause menu opened
    private Image pauseFrame;

    /**
     * The static helpers reach the level through instance, so a Game must be built before they are
     * called.
     */
    public Game() {
        instance = this;
        Enemy.loadTables("/dat/tank_0.dat");
    }

    // each hit on an enemy scores its column 3
    static void registerHit(Enemy enemy) {
        instance.score += enemy.scoreValue;
    }

    static void recordHit() {
        playerHit = true;
    }

    // at zero health the player's death plays
    static void onDamaged(Player2 target) {
        if (target.health <= 0) {
            instance.pendingHit = true;
        }
    }

    // in play, a soft key opens the pause menu
    static void onKeyPressed() {
        if (TankFightCanvas.screen == 8 && (TankFightCanvas.isSoftLeft() || TankFightCanvas.isSoftRight())) {
            pause();
        }
    }

    static void pause() {
        if (isPlaying()) {
            menuActive = true;
            TankFightCanvas.openMainMenu();
        }
    }

    static boolean isPlaying() {
        return gameState == 1 && !menuActive && !stopped;
    }

    static int getCenterX() {
        return Camera.viewX + Camera.viewWidth / 2;
    }

    static int getCenterY() {
        return Camera.viewY + Camera.viewHeight / 2;
    }

    // leaves no level behind
    public final void reset() {
        // These vectors and counters are static and outlive a Game, so each must be cleared here.
        enemies.removeAllElements();
        Player2.projectiles.removeAllElements();
        Effect.markers.removeAllElements();
        this.actors = new Actor[0];
        this.pauseFrame = null;
        this.score = 0;
        this.pendingReset = false;
        this.pendingHit = false;
        targetCount = 0;
        gameState = 0;
        stopped = false;
        menuActive = false;
    }

    /**
     * Runs on the loading thread: the map, the player, the enemies at the map's spawns and the map
     * objects, then lets the loading bar run out.
     */
    public final void startLevel() {
        // Resets first so the last level's enemies, shots and markers do not carry over.
        this.reset();
        Camera.load(currentLevel);
        TankFightCanvas.setProgress(60);
        // The map must be loaded before the player, which takes layer 0.
        player = new Player2(this, Camera.layers[0]);
        player.initSprite();
        player.respawn();
        player.spawn(Camera.start, 0);
        TankFightCanvas.setProgress(120);
        for (int i = 0; i < Camera.spawns.length; i++) {
            Enemy enemy = new Enemy(Camera.spawns[i]);
            enemy.loadAssets();
            enemies.addElement(enemy);
        }
        TankFightCanvas.setProgress(180);
        this.actors = new Actor[Camera.objects.length];
        for (int i = 0; i < this.actors.length; i++) {
            short[] object = Camera.objects[i];
            // Column 0 equal to 1 enables an object. Any other value gives only a still image.
            Actor actor = new Actor(object[0] == 1);
            actor.kind = object[1];
            actor.place(object[2], object[3], object[4], object[5]);
            // Sizes are in tiles: kind 1 reads altStats columns 6 and 8, other kinds normalStats
            // columns 2 and 15. For example, 2 tiles give 48 px.
            if (actor.kind == 1) {
                actor.width = Actor.altStats[object[2]][6] * Camera.tileWidth;
                actor.height = Actor.altStats[object[2]][8] * Camera.tileHeight;
            } else {
                actor.width = Actor.normalStats[object[2]][2] * Camera.tileWidth;
                actor.height = Actor.normalStats[object[2]][15] * Camera.tileHeight;
            }
            if (actor.enabled) {
                // one sprite per kind, loaded once; the destruction plays action 0 of the b8 sheet
                if (SpriteAnimator.sprites[actor.kind] == null) {
                    SpriteAnimator.sprites[actor.kind] = SpriteData.load("/things/b/b" + actor.kind + ".ct");
                    SpriteAnimator.spriteImages[actor.kind] = SpriteData.loadImages(SpriteAnimator.sprites[actor.kind], "/things/b/b" + actor.kind + ".pkg", "f");
                }
                actor.sprite = SpriteAnimator.sprites[actor.kind];
                actor.images = SpriteAnimator.spriteImages[actor.kind];
                actor.sheet = Enemy.dropSprites;
                actor.frames = Enemy.dropFrames;
                actor.markTiles();
            } else {
                actor.sprite2 = TankFightCanvas.loadImage("/things/b/b" + actor.kind + ".io");
            }
            this.actors[i] = actor;
        }
        // The draw list is rebuilt only after every enemy has been added.
        TankFightCanvas.instance.refreshList();
        TankFightCanvas.setProgressAdvance(240, true);
    }

    /**
     * One frame of play; the first starts the level, which spawn left grounded.
     */
    public final void update() {
        // A finished level ignores frames until reset.
        if (stopped) {
            return;
        }
        if (gameState != 1) {
            // Only the first frame after startLevel reaches here.
            gameState = 1;
            player.grounded = false;
        }
        player.handleInput();
        player.update();
        for (int i = 0; i < enemies.size(); i++) {
            ((Enemy) enemies.elementAt(i)).update();
        }
        // 160 is half the view width. 107 places the tank above the middle of 240. For example,
        // the player at 300, 200 gives the view 140, 93.
        Camera.setPosition(player.x - 160, player.y - 107);
    }

    /**
     * While the pause menu is open the level stands still: it is drawn as it was when the menu
     * opened.
     */
    public final void draw(Graphics g) {
        if (menuActive) {
            // Drawn once per pause. It is cleared on resume, so the next pause captures a fresh
            // frame.
            if (this.pauseFrame == null) {
                this.pauseFrame = Image.createImage(Camera.viewWidth, Camera.viewHeight);
                this.drawLevel(this.pauseFrame.getGraphics());
            }
            g.drawImage(this.pauseFrame, 0, 0, 0);
            return;
        }
        this.pauseFrame = null;
        this.drawLevel(g);
    }

    private void drawLevel(Graphics g) {
        Camera.draw(g);
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].render(g);
        }
        Sprite[] sprites = TankFightCanvas.instance.sortedList;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].render(g);
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].renderShots(g);
        }
        // Walks backwards so a removal does not skip the next marker.
        for (int i = Effect.markers.size() - 1; i >= 0; i--) {
            if (!((Marker) Effect.markers.elementAt(i)).paint(g)) {
                Effect.markers.removeElementAt(i);
            }
        }
        player.drawMessage(g);
        // HUD: the health bar, 50 px at full health, and the score
        TankFightCanvas.resetClip(g);
        g.setColor(0);
        // A 52x8 black frame around the 50x6 bar area.
        g.fillRect(4, 4, 52, 8);
        g.setColor(0x82ea7c);
        g.fillRect(5, 5, player.health * player.healthPercent(50) / 1000, 6);
        TankFightCanvas.drawScoreNumber(g, 250, 4, this.score, false);
    }

    /**
     * Ends the level: won when the last target has left it, lost once the player's death has played.
     */
    public final void afterDraw() {
        if (stopped) {
            return;
        }
        // a destroyed enemy leaves the level, and the draw list with it; the targets count down
        boolean won = false;
        // Backwards so removeElementAt does not skip an enemy.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            if (enemy.dead) {
                enemies.removeElementAt(i);
                enemyKilled = true;
                // Column 8 equal to 2 marks a target.
                if (Enemy.tankStats[enemy.level][8] == 2) {
                    // won is set only on the removal that brings the count to exactly zero.
                    won = --targetCount == 0;
                }
            }
        }
        if (enemyKilled) {
            enemyKilled = false;
            TankFightCanvas.instance.refreshList();
        }
        // Checked before the loss, so a frame that has both counts as a win.
        if (won) {
            stopped = true;
            gameState = 0;
            // Marked and saved before leaving the level.
            TankFightCanvas.markLevelDone(currentLevel);
            TankFightCanvas.saveProgress();
            TankFightCanvas.saveSettings();
            if (TankFightCanvas.allLevelsCleared()) {
                TankFightCanvas.openHelp();
            } else {
                TankFightCanvas.openLevelSelect();
            }
        } else if (Player2.levelDone) {
            stopped = true;
            gameState = 0;
            TankFightCanvas.openLevelSelect();
        }
    }
}
