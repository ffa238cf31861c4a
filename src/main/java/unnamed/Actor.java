/*
 * Places a sprite-based actor on the tile map, draws it each frame, and resolves hits against it
 * from player projectiles and enemy shots. Per-level rows of two static short tables, read from
 * resources by loadNormalStats and loadAltStats, supply its health, position offsets, footprint,
 * effects and firing settings; kind 1 reads the alt table and other kinds the normal table. Both
 * tables must be loaded before place, which sets the level row, health, flips and tile position.
 * render is the per-frame entry point: it draws shots and sprite, advances the destruction
 * animation, turns attack actions into bullets, and calls update while the actor is on screen.
 * update applies damage through takeHit and, for kind 1, aims at the player by choosing an attack
 * action that the next render fires.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * x, y, level, action, flipX, flipY, frameChanged, sprite, draw and setAction come from
 * SpriteAnimator.
 */
public final class Actor extends SpriteAnimator {
   public Image sprite2;
   /**
    * When false the actor is only drawn as a region of sprite2; no shots, hit tests or tile
    * marking happen.
    */
   public boolean enabled;
   /**
    * Set by place to 0..3; picks the flip pair and, for disabled actors, the index into
    * Camera.regions.
    */
   public short animState;
   /**
    * 1 selects altStats and the shooting behaviour; 0 additionally filters which hits count and
    * marks tiles on destruction; other values use normalStats.
    */
   public short kind;
   /**
    * Tile cell at the actor's bottom-left; marking and hit footprints extend up from tileRow and
    * right from tileCol.
    */
   private int tileRow;
   private int tileCol;
   /**
    * Bullets fired by this actor: drawn in render, moved and pruned in update, cleared when the
    * actor is destroyed.
    */
   private Vector shots;
   public int height;
   public int width;
   /**
    * render draws and updates only while both are true; onScreen is recomputed at the start of
    * every render.
    */
   private boolean wasOnScreen = true;
   private boolean onScreen = true;
   /**
    * frames and sheet hold the destruction animation, played from sheet.cellFrames[0].
    */
   public Image[] frames;
   public SpriteData sheet;
   private int destroyFrame;
   /**
    * A byte copy of the table value, so a table health above 127 wraps when cast in place.
    */
   private byte health = 0;
   /**
    * Set when the player destroys an animated actor, so drops wait until the animation ends.
    */
   private boolean dropPending = false;
   private int tickCounter = 0;
   /**
    * Thickness of the probe strips used when aiming, taken from altStats column 14.
    */
   private short step;
   /**
    * These corners and edge midpoints describe the actor's part-0 box and are rebuilt on each aim
    * tick.
    */
   private int[] topMid = new int[2];
   private int[] bottomMid = new int[2];
   private int[] leftMid = new int[2];
   private int[] rightMid = new int[2];
   private int[] topLeft = new int[2];
   private int[] topRight = new int[2];
   private int[] bottomLeft = new int[2];
   private int[] bottomRight = new int[2];
   private boolean animating = false;
   /**
    * Indexed [level][column]; null until a load call reads its header.
    */
   static short[][] normalStats;
   static short[][] altStats;
   /**
    * False from the moment update picks an attack until render fires it, so each attack produces
    * one volley.
    */
   private boolean spawned = true;

   public Actor(boolean enabled) {
      this.enabled = enabled;
      this.shots = new Vector();
   }

   /**
    * Health is read from altStats column 3 for kind 1 or normalStats column 9, so levelIndex must
    * be a valid row of the matching table.
    */
   public final void place(short levelIndex, short animState, int posX, int posY) {
      this.level = levelIndex;
      if(this.kind == 1) {
         this.health = (byte)altStats[this.level][3];
      } else {
         this.health = (byte)normalStats[this.level][9];
      }

      this.animState = animState;
      // Values outside 0..3 leave the previous flip flags in place.
      switch(this.animState) {
      case 0:
         this.flipX = false;
         this.flipY = false;
         break;
      case 1:
         this.flipX = true;
         this.flipY = false;
         break;
      case 2:
         this.flipX = false;
         this.flipY = true;
         break;
      case 3:
         this.flipX = true;
         this.flipY = true;
      }

      // snap the position to the 24 pixel tile grid
      if(this.kind == 1) {
         // With 24-pixel tiles, posY 60 gives row (60-12)/24 = 2 and y becomes (2+1)*24 = 72, the
         // bottom of that row, plus the column 1 offset; posX 36 gives column (36+12)/24 = 2 and x
         // becomes 48 plus the column 0 offset.
         this.tileRow = (posY - 12) / Camera.tileHeight;
         this.tileCol = (posX + 12) / Camera.tileWidth;
         this.x = this.tileCol * Camera.tileWidth + altStats[this.level][0];
         this.y = (this.tileRow + 1) * Camera.tileHeight + altStats[this.level][1];
      } else {
         this.tileRow = (posY - 12) / Camera.tileHeight;
         this.tileCol = (posX + 12) / Camera.tileWidth;
         this.x = this.tileCol * Camera.tileWidth + normalStats[this.level][0];
         this.y = (this.tileRow + 1) * Camera.tileHeight + normalStats[this.level][1];
      }
   }

   /**
    * Stamps tile values into Camera.layers[2] over the actor's footprint. Kind 1 writes 10 over
    * altStats column 9 rows by column 6 columns; other kinds write normalStats column 5 plus the
    * current action over column 16 rows by column 2 columns.
    */
   public final void markTiles() {
      if(this.enabled) {
         if(this.kind == 1) {
            for(byte row = 0; row < altStats[this.level][9]; ++row) {
               for(byte col = 0; col < altStats[this.level][6]; ++col) {
                  byte tileValue = 0;
                  Camera.prepare();
                  // Only the column is checked here, against the length of the target row.
                  if(this.tileCol + col < Camera.layers[2].tiles[this.tileRow - row].length) {
                     tileValue = 10;
                     Camera.prepare();
                     Camera.layers[2].tiles[this.tileRow - row][this.tileCol + col] = (short)tileValue;
                  }
               }
            }
         } else {
            for(byte row = 0; row < normalStats[this.level][16]; ++row) {
               for(byte col = 0; col < normalStats[this.level][2]; ++col) {
                  // The written value depends on the current action, so the action set before
                  // calling decides which column is used.
                  short tileValue = normalStats[this.level][5 + this.action];
                  // Cells outside the map are skipped, so an actor at the map edge marks only the
                  // part inside.
                  if(this.tileCol + col < Camera.mapWidth && this.tileCol + col >= 0 && this.tileRow - row >= 0 && this.tileRow - row < Camera.mapHeight) {
                     Camera.prepare();
                     Camera.layers[2].tiles[this.tileRow - row][this.tileCol + col] = tileValue;
                  }
               }
            }
         }

      }
   }

   /**
    * Draws pending bullets and the actor, finishes any timed animation, and turns fired attacks
    * back to idle. Collision work in update runs only while the actor is visible.
    */
   public final void render(Graphics g) {
      // A 320 by 240 clip is set before the visibility test.
      g.setClip(0, 0, 320, 240);
      // Enabled actors other than kind 0 test a box centred horizontally on x; disabled or kind 0
      // actors test a box whose left edge is x. Both end at y, so y is the bottom edge.
      if(this.enabled && this.kind != 0) {
         this.onScreen = ResourceUtil.rectOverlap(Camera.viewX, Camera.viewY, Camera.viewWidth, Camera.viewHeight, this.x - (this.width >> 1), this.y - this.height, this.width, this.height);
      } else {
         this.onScreen = ResourceUtil.rectOverlap(Camera.viewX, Camera.viewY, Camera.viewWidth, Camera.viewHeight, this.x, this.y - this.height, this.width, this.height);
      }

      if(this.enabled) {
         TankFightCanvas.resetClip(g);
         // Shots are drawn even while the actor itself is off screen.
         if(this.shots.size() != 0) {
            for(int index = 0; index < this.shots.size(); ++index) {
               Bullet effect = (Bullet)this.shots.elementAt(index);
               effect.draw(g);
            }
         }

         if(this.onScreen && this.wasOnScreen) {
            // One frame of sheet.cellFrames[0] is drawn per render; once the index passes the last
            // frame, the animation stops and deferred drops spawn, column 11 at the actor and
            // column 12 at the player.
            if(this.animating) {
               int screenX = this.x - Camera.viewX;
               int screenY = this.y - Camera.viewY;
               if(this.destroyFrame >= this.sheet.cellFrames[0].length) {
                  this.destroyFrame = 0;
                  this.animating = false;
                  if(this.dropPending) {
                     if(normalStats[this.level][11] != 0) {
                        Effect.spawn(this.x, this.y, normalStats[this.level][11]);
                     }

                     if(normalStats[this.level][12] != 0) {
                        Effect.spawn(Game.player.x, Game.player.y, normalStats[this.level][12]);
                     }

                     this.dropPending = false;
                  }
               } else {
                  SpriteData.drawSprite(g, this.frames, this.sheet, this.sheet.cellFrames[0][this.destroyFrame], screenX, screenY, false, false);
               }

               ++this.destroyFrame;
            } else {
               this.draw(g, this.x - Camera.viewX, this.y - Camera.viewY);
            }

            if(this.kind == 1) {
               // A hit reaction (action 1) returns to idle action 0 once frameChanged is set.
               if(this.action == 1 && this.frameChanged) {
                  this.setAction(0);
               }

               // attack actions 3..6 fire one bullet per sprite part
               if(this.action == 3) {
                  // update clears spawned when it picks an attack and this block sets it before
                  // adding bullets, so bullets are added only on the first visible render of the
                  // attack.
                  if(!this.spawned) {
                     this.spawned = true;
                     byte partCount = (byte)SpriteData.getPartCount(this.sprite, this.action, 0, 3);

                     for(byte part = 0; part < partCount; ++part) {
                        int[] bounds = new int[4];
                        SpriteData.getPartBounds(this.sprite, this.action, 0, 3, part, this.x, this.y, this.flipX, this.flipY, bounds);
                        // Each bullet starts at the centre of its part's box, with bounds as x, y,
                        // width, height; the third argument, action minus 3, is the side index
                        // update probed.
                        this.shots.addElement(new Bullet(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, 0, altStats[this.level][16]));
                     }
                  }

                  // The attack returns to idle once frameChanged is set; the same holds for
                  // actions 4 to 6 below.
                  if(this.frameChanged) {
                     this.setAction(0);
                  }
               }

               if(this.action == 4) {
                  if(!this.spawned) {
                     this.spawned = true;
                     byte partCount = (byte)SpriteData.getPartCount(this.sprite, this.action, 0, 4);

                     for(byte part = 0; part < partCount; ++part) {
                        int[] bounds = new int[4];
                        SpriteData.getPartBounds(this.sprite, this.action, 0, 4, part, this.x, this.y, this.flipX, this.flipY, bounds);
                        this.shots.addElement(new Bullet(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, 1, altStats[this.level][16]));
                     }
                  }

                  if(this.frameChanged) {
                     this.setAction(0);
                  }
               }

               if(this.action == 5) {
                  if(!this.spawned) {
                     this.spawned = true;
                     byte partCount = (byte)SpriteData.getPartCount(this.sprite, this.action, 0, 5);

                     for(byte part = 0; part < partCount; ++part) {
                        int[] bounds = new int[4];
                        SpriteData.getPartBounds(this.sprite, this.action, 0, 5, part, this.x, this.y, this.flipX, this.flipY, bounds);
                        this.shots.addElement(new Bullet(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, 2, altStats[this.level][16]));
                     }
                  }

                  if(this.frameChanged) {
                     this.setAction(0);
                  }
               }

               if(this.action == 6) {
                  if(!this.spawned) {
                     this.spawned = true;
                     byte partCount = (byte)SpriteData.getPartCount(this.sprite, this.action, 0, 6);

                     for(byte part = 0; part < partCount; ++part) {
                        int[] bounds = new int[4];
                        SpriteData.getPartBounds(this.sprite, this.action, 0, 6, part, this.x, this.y, this.flipX, this.flipY, bounds);
                        this.shots.addElement(new Bullet(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, 3, altStats[this.level][16]));
                     }
                  }

                  if(this.frameChanged) {
                     this.setAction(0);
                  }
               }
            } else if(this.action == 1 && this.frameChanged) {
               this.setAction(0);
            }
         }

         // Hit tests and aiming run only for visible enabled actors, so off-screen actors neither
         // take damage nor shoot.
         if(this.wasOnScreen && this.onScreen) {
            this.update();
         }
      } else if(this.wasOnScreen && this.onScreen) {
         // Disabled actors are drawn from sprite2 using the Camera region chosen by animState.
         ResourceUtil.drawRegion(g, this.sprite2, this.x - Camera.viewX, this.y - Camera.viewY, 36, Camera.regions[this.animState]);
      }

   }

   /**
    * Lowers health by one per call whatever the argument; every call here passes 1.
    */
   private void decrementHealth(int amount) {
      --this.health;
   }

   /**
    * Applies one point of damage, playing hit or destruction actions and effects; byPlayer is
    * false for enemy shots.
    */
   private void takeHit(boolean byPlayer) {
      // A kind 0 actor ignores enemy shots unless normalStats column 13 is nonzero.
      if(this.kind != 0 || normalStats[this.level][13] != 0 || byPlayer) {
         if(this.kind == 1) {
            // The hit effect plays only if the actor survives: with health 2 the effect spawns and
            // health drops to 1 with action 1; with health 1 health drops to 0 and action 2
            // follows instead.
            if(this.health > 1 && byPlayer && altStats[this.level][4] != 0) {
               Effect.spawn(this.x, this.y, altStats[this.level][4]);
            }

            this.decrementHealth(1);
            if(this.health > 0) {
               this.setAction(1);
               return;
            }

            this.setAction(2);
            // A destroyed shooter stops its bullets at once.
            this.shots.removeAllElements();
            if(byPlayer && altStats[this.level][5] != 0) {
               Effect.spawn(this.x, this.y, altStats[this.level][5]);
            }
         } else {
            if(byPlayer && this.health > 1 && normalStats[this.level][10] != 0) {
               Effect.spawn(this.x, this.y, normalStats[this.level][10]);
            }

            this.decrementHealth(1);
            if(this.health > 0) {
               this.setAction(1);
               return;
            }

            this.setAction(2);
            // Runs after setAction(2), so markTiles reads its value with the action in effect at
            // that point.
            if(this.kind == 0) {
               this.markTiles();
            }

            // Column 4 of -1 means no destruction animation, so drops spawn immediately; otherwise
            // render plays the animation and spawns them at its end.
            if(normalStats[this.level][4] == -1) {
               if(byPlayer && normalStats[this.level][11] != 0) {
                  Effect.spawn(this.x, this.y, normalStats[this.level][11]);
               }

               if(byPlayer && normalStats[this.level][12] != 0) {
                  Effect.spawn(Game.player.x, Game.player.y, normalStats[this.level][12]);
               }
            } else {
               // drops are spawned once the destruction animation has finished
               if(byPlayer) {
                  this.dropPending = true;
               }

               this.animating = true;
            }

            if(byPlayer) {
               // Only player kills set the game's refresh flag.
               Game.needsRefresh = true;
            }
         }

      }
   }

   /**
    * Tests every player projectile and every enemy shot against this actor's tile footprint, then
    * lets kind 1 actors move their shots and aim.
    */
   public final void update() {
      for(short index = 0; index < Player2.projectiles.size(); ++index) {
         Bullet projectile = (Bullet)Player2.projectiles.elementAt(index);
         projectile.updateCorners();
         if(!projectile.dead) {
            boolean hit = false;
            if(this.health > 0) {
               // The target box is normalStats column 2 tiles wide and column 15 tiles tall (alt:
               // columns 6 and 8), bottom on row tileRow: with tileRow 5, height 2 and 24-pixel
               // tiles the top is (5-2+1)*24 = 96 and height 48, ending at 144.
               if(this.kind != 1 ? TankFightCanvas.intersects(projectile.topLeft[0], projectile.topLeft[1], Bullet.width, Bullet.height, this.tileCol * Camera.tileWidth, (this.tileRow - normalStats[this.level][15] + 1) * Camera.tileHeight, normalStats[this.level][2] * Camera.tileWidth, normalStats[this.level][15] * Camera.tileHeight) : TankFightCanvas.intersects(projectile.topLeft[0], projectile.topLeft[1], Bullet.width, Bullet.height, this.tileCol * Camera.tileWidth, (this.tileRow - altStats[this.level][8] + 1) * Camera.tileHeight, altStats[this.level][6] * Camera.tileWidth, altStats[this.level][8] * Camera.tileHeight)) {
                  hit = true;
               }
            }

            if(hit) {
               this.takeHit(true);
               // Bullet.spriteData column 5 names an impact effect, with -1 meaning none; column 8
               // equal to 1 shakes the screen in the bullet's direction.
               if(Bullet.spriteData[projectile.typeIndex][5] != -1) {
                  Effect.spawn(projectile.center[0], projectile.center[1], Bullet.spriteData[projectile.typeIndex][5]);
               }

               if(Bullet.spriteData[projectile.typeIndex][8] == 1) {
                  TankFightCanvas.startShake(projectile.direction);
               }

               projectile.markDead();
            }
         }
      }

      // Enemy shots use the same test but call takeHit(false), which kind 0 actors may ignore.
      for(byte enemyIndex = 0; enemyIndex < Game.enemies.size(); ++enemyIndex) {
         for(int dropIndex = 0; dropIndex < ((Enemy)Game.enemies.elementAt(enemyIndex)).shots.size(); ++dropIndex) {
            Bullet drop = (Bullet)((Enemy)Game.enemies.elementAt(enemyIndex)).shots.elementAt(dropIndex);
            drop.updateCorners();
            if(!drop.dead) {
               boolean hit = false;
               if(this.health > 0) {
                  if(this.kind != 1 ? TankFightCanvas.intersects(drop.topLeft[0], drop.topLeft[1], Bullet.width, Bullet.height, this.tileCol * Camera.tileWidth, (this.tileRow - normalStats[this.level][15] + 1) * Camera.tileHeight, normalStats[this.level][2] * Camera.tileWidth, normalStats[this.level][15] * Camera.tileHeight) : TankFightCanvas.intersects(drop.topLeft[0], drop.topLeft[1], Bullet.width, Bullet.height, this.tileCol * Camera.tileWidth, (this.tileRow - altStats[this.level][8] + 1) * Camera.tileHeight, altStats[this.level][6] * Camera.tileWidth, altStats[this.level][8] * Camera.tileHeight)) {
                     hit = true;
                  }
               }

               if(hit) {
                  this.takeHit(false);
                  if(Bullet.spriteData[drop.typeIndex][5] != -1) {
                     Effect.spawn(drop.center[0], drop.center[1], Bullet.spriteData[drop.typeIndex][5]);
                  }

                  if(Bullet.spriteData[drop.typeIndex][8] == 1) {
                     TankFightCanvas.startShake(drop.direction);
                  }

                  drop.markDead();
               }
            }
         }
      }

      // Only living kind 1 actors shoot, and only when column 11 is nonzero. tickCounter limits
      // aiming to once every column 15 ticks.
      if(this.kind == 1 && altStats[this.level][11] != 0 && this.health > 0) {
         // Each own shot is advanced with altStats column 12 and dropped once it reports removal.
         if(this.shots.size() != 0) {
            for(int index = 0; index < this.shots.size(); ++index) {
               Bullet effect = (Bullet)this.shots.elementAt(index);
               Enemy.interact(effect, altStats[this.level][12]);
               if(effect.shouldRemove()) {
                  this.shots.removeElement(effect);
                  // Stepping back keeps the element that shifted into this slot from being
                  // skipped.
                  --index;
               }
            }
         }

         ++this.tickCounter;
         // With column 15 at 30 the actor aims on every 30th update; a value of 1 or less aims on
         // every update.
         if(this.tickCounter >= altStats[this.level][15]) {
            this.tickCounter = 0;
            int[] bounds = new int[4];
            // Box of part 0 for action 0, unflipped, as x, y, width, height.
            SpriteData.getPartBounds(this.sprite, 0, 0, 1, 0, this.x, this.y, false, false, bounds);
            this.topLeft[0] = bounds[0];
            this.topLeft[1] = bounds[1];
            this.topRight[0] = bounds[0] + bounds[2];
            this.topRight[1] = this.topLeft[1];
            this.bottomLeft[0] = this.topLeft[0];
            this.bottomLeft[1] = this.topLeft[1] + bounds[3];
            this.bottomRight[0] = this.topRight[0];
            this.bottomRight[1] = this.topRight[1] + bounds[3];
            this.topMid[0] = bounds[0] + bounds[2] / 2;
            this.topMid[1] = this.topLeft[1];
            this.bottomMid[0] = this.topMid[0];
            this.bottomMid[1] = this.bottomLeft[1];
            this.leftMid[0] = this.topLeft[0];
            this.leftMid[1] = bounds[1] + bounds[3] / 2;
            this.rightMid[0] = this.topRight[0];
            this.rightMid[1] = this.leftMid[1];
            this.step = altStats[this.level][14];
            int[] rect = new int[4];
            // Stays -1 when no strip touches the player, in which case no attack starts.
            byte hitSide = -1;

            // probe a strip on each side of the actor for the target
            for(byte side = 0; side < 4; ++side) {
               // Sides 0 and 1 use strips as wide as the box and step tall, side 0 starting step
               // above the top edge and side 1 at the top edge; side 2 is a step-wide strip left
               // of the box, side 3 one right of it, both as tall as the box.
               if(side < 2) {
                  rect[0] = this.topLeft[0];
               } else if(side == 2) {
                  rect[0] = this.topLeft[0] - this.step;
               } else {
                  rect[0] = this.topRight[0];
               }

               if(side <= 1) {
                  if(side == 0) {
                     rect[1] = this.topLeft[1] - this.step;
                  } else {
                     rect[1] = this.topLeft[1];
                  }
               } else {
                  rect[1] = this.topLeft[1];
               }

               if(side < 2) {
                  rect[2] = this.topRight[0] - this.topLeft[0];
               } else {
                  rect[2] = this.step;
               }

               if(side < 2) {
                  rect[3] = this.step;
               } else {
                  rect[3] = this.bottomLeft[1] - this.topLeft[1];
               }

               // The player's hit box is refreshed before each strip test.
               Game.player.updateHitBox((byte)0);
               if(TankFightCanvas.intersects(rect[0], rect[1], rect[2], rect[3], Game.player.topLeft[0], Game.player.topLeft[1], Game.player.topRight[0] - Game.player.topLeft[0], Game.player.bottomLeft[1] - Game.player.topLeft[1])) {
                  hitSide = side;
                  // The first side found wins, so sides are checked in the order 0, 1, 2, 3.
                  break;
               }
            }

            if(hitSide != -1) {
               // Actions 3 to 6 map to sides 0 to 3; render fires the volley on its next visible
               // pass.
               this.spawned = false;
               this.setAction(hitSide + 3);
            }
         }
      }

   }

   /**
    * Reads a big-endian table: a short row count, a short column count, then rows times columns
    * shorts in row order, so 3 by 20 needs 120 bytes after the 4-byte header.
    */
   public static void loadNormalStats(String path) {
      try {
         // The lookup goes through Object's class, so the name resolves as
         // Class.getResourceAsStream resolves it for that class.
         InputStream input = new Object().getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);
         short rows = stream.readShort();
         short columns = stream.readShort();
         // The table is replaced before any cell is read, so a short file leaves zeros in the
         // unread cells, while a missing resource leaves the previous table untouched.
         normalStats = new short[rows][columns];
         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               normalStats[row][column] = stream.readShort();
            }
         }

         stream.close();
         input.close();
      } catch (Exception e) {
         // a missing or truncated table is ignored
      }
   }

   /**
    * Same format and failure behaviour as loadNormalStats, filling altStats.
    */
   public static void loadAltStats(String path) {
      try {
         InputStream input = new Object().getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);
         short rows = stream.readShort();
         short columns = stream.readShort();
         altStats = new short[rows][columns];
         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               altStats[row][column] = stream.readShort();
            }
         }

         stream.close();
         input.close();
      } catch (Exception e) {
         // a missing or truncated table is ignored
      }
   }
}
