/*
 * Runs the game's one full-screen canvas. A render thread calls repaint about every 60 ms, and
 * paint picks what to draw from the static screen code: the logo intro, the sound prompt, menus,
 * help, about, level selection, confirm dialogs or the running Game. keyPressed turns raw key
 * codes into actions and moves between screens through setScreen. Heavy screens are reached
 * through beginTransition, which shows a percentage loader while a worker thread runs setScreen.
 * The class also gives the rest of the game static helpers for input state, numbers and wrapped
 * text, random values, music, lazy tank sprite loading and two record stores for progress and
 * Player2.statLevels.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Only one canvas is expected. The constructor stores itself in instance, and the static
 * openMainMenu, openLevelSelect and openHelp use that field to switch screens from outside the
 * class.
 */
public final class TankFightCanvas extends FullCanvas implements Runnable {
   private static long frameStart;
   /**
    * Font.getFont(0, 0, 8) is the system face, plain style, small size. Every text measurement
    * here (wrapText, drawScrollText, textWidth, fontHeight) uses this one font, so changing it
    * reflows all wrapped text and changes how many lines fit in each panel.
    */
   private static Font font = Font.getFont(0, 0, 8);
   /**
    * Bit mask of the direction and fire keys currently held. keyPressed sets bits and keyReleased
    * clears them. The is...Held and is...Pressed helpers read it, and setScreen zeroes it on every
    * screen change.
    */
   private static short keyState;
   /**
    * Current screen code: 0 logo intro, 1 sound prompt, 2 fading text before the first level, 3
    * main menu, 4 loader, 5 help, 6 about, 7 quit, 8 game, 9 pause menu, 10 level select, 11
    * confirm dialog, 12 story text, 14 press-any-key cover.
    */
   public static byte screen = 0;
   /**
    * Set when screen 7 is entered; the run loop stops repainting once it is true.
    */
   private static boolean quitting = false;
   /**
    * True from beginTransition until paint drives progress up to 320. While it is set, paint draws
    * only the loader, keyPressed drops every key, and setScreen keeps the screen chosen by
    * beginTransition.
    */
   private static boolean loading = false;
   public static boolean musicOn = false;
   /**
    * Absolute value of the last pressed key code, so the soft keys -6 and -7 become 6 and 7 for
    * isSoftLeft and isSoftRight. It is one-shot: clearInput zeroes it at the end of every paint.
    */
   private static int keyCode;
   /**
    * Action mapped by keyPressed, using the MIDP Canvas codes UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
    * 8, or 0 when the key has no mapping. It is cleared together with keyCode after each frame.
    */
   private static int gameAction;
   /**
    * Frame counter shared by the logo intro, the press-any-key blink and the help arrows. Each
    * screen resets or wraps it on its own, so a screen may start with whatever value the previous
    * screen left.
    */
   public static int frameCounter;
   private static Player soundPlayer;
   private static DirectGraphics directGraphics;
   /**
    * Return screens for help and about. The caller pushes its own code as an Integer before
    * opening them, and soft-right pops it, so every push must be matched by exactly one pop.
    */
   private static Stack screenStack = new Stack();
   public static int levelCount;
   /**
    * One flag per level, indexed like levelStars and ResourceUtil.levelData. A level counts as
    * open when it is level 0, is already cleared, or follows a cleared level.
    */
   private static boolean[] levelCleared;
   /**
    * Per-level count raised by markLevelDone. When ResourceUtil.levelData[level][8] is not -1 and
    * this count has reached it, the level is shown locked and cannot be started.
    */
   public static byte[] levelStars;
   private Game game;
   public static TankFightCanvas instance;
   /**
    * Player followed by all enemies, rebuilt by refreshList and reordered every game frame by
    * sortList.
    */
   public Sprite[] sortedList = null;
   /**
    * -1 means no shake. Types 0 to 3 offset a single frame by 5 pixels in one direction. Types 4
    * and 5 step through shakeOffsetsSmall and shakeOffsetsLarge, one entry per frame.
    */
   private static int shakeType = -1;
   private static boolean shakeDone;
   private static Image helpTitleImage;
   private static Image helpIndexImage;
   private static Image scrollArrowImage;
   /**
    * Index into menuImages for each main-menu row. Row 2 ignores its entry and is drawn with
    * menuImages 7 or 8 depending on musicOn.
    */
   private static int[] mainMenuItems = {0, 1, 7, 2, 3, 4};
   /**
    * Pause-menu rows, indexed the same way as mainMenuItems. Row 2 is again the music toggle.
    */
   private static int[] pauseMenuItems = {5, 6, 7, 2, 3, 4};
   static int spareValue;
   static int panelY;
   static Image poundPanelImage;
   static Image poundArrowImage;
   private Image soundIcon;
   private Image soundPrompt;
   private static Image[] headImages = new Image[3];
   private Image aboutImage = null;
   private Image helpImage = null;
   private Image qiangImage = null;
   Image coverImage;
   private Image cover2Image;
   private Image[] menuImages;
   private Image barImage;
   private Image barSelectedImage;
   private Image startMissionImage;
   Image selectBarImage;
   private Image exitWordImage;
   private Image backMainMenuImage;
   private Image arrowImage;
   private Image squareImage;
   private Image questionImage;
   private Image lockImage;
   private Image selectYesImage;
   private Image selectKeyImage;
   Image cancelKeyImage;
   Image topLeftImage;
   Image topLeft2Image;
   Image topBarImage;
   Image topBar2Image;
   private Image clearRmsImage;
   public static Image shadowImage;
   public static Image[] spareImages;
   private int stepCount;
   /**
    * Tank sprite used as the menu cursor. moveCursor sets cursorTarget's position and facing, and
    * paint updates cursorView each frame so the tank turns and animates toward that target.
    */
   GameView cursorView;
   private Player2 cursorTarget;
   /**
    * True while a menu waits for a choice. Outside demo mode, paint draws the cursor tank only
    * while this is set.
    */
   static boolean pendingSelect = false;
   static boolean demoMode = false;
   /**
    * Frames left of the short offset given to the selected pause bar after a move. Navigation sets
    * it to 2, drawPauseMenu counts it down, and it starts at -1.
    */
   private short moveTimer;
   /**
    * Centre point of each main-menu row, in row order. The cursor tank is sent to the same point
    * when that row is selected.
    */
   private int[][] menuPositions;
   private int menuIndex;
   private int menuTopY;
   private int menuSpacing;
   /**
    * Pixel offset from 0 to 2 that grows by one per frame after a selection change. The help tab
    * highlight and the level-row highlight subtract it from their coordinates, which gives a small
    * slide.
    */
   static int slideTimer;
   static PaymentManager paymentManager;
   private static int shakeStep;
   private int[] shakeOffsetsLarge;
   private int[] shakeOffsetsSmall;
   /**
    * Loader progress in screen pixels, from 0 to 320. During loading it is set to the current
    * loadStep, and paint shows it as a percentage.
    */
   private static int progress;
   /**
    * When true, paint adds 10 to progress every frame until loading ends.
    */
   private static boolean progressAdvance;
   private int progressYOffset;
   private int progressY;
   private int progressPeak;
   private Image progressText;
   private String[] helpLines;
   private int textTopY;
   private int textColor;
   private byte colorPhase;
   /**
    * Selected main-menu row, from 0 to 5. Row 1 is skipped while no progress record exists.
    */
   private static int selectedIndex = 0;
   static int selectFlag;
   private int levelPage;
   private int levelCursor;
   /**
    * Chooses the question image and the meaning of the soft keys on screen 11: 1 clears saved
    * data, 2 returns to the main menu, 3 quits. Mode 0 only picks an image.
    */
   private byte confirmMode;
   /**
    * Screen that was current when openConfirm ran. Cancelling modes 2 and 3 returns to it through
    * setScreen.
    */
   private byte savedScreen;
   private Image confirmImage;
   /**
    * Positions on the confirm screen that move toward fixed targets by slideSpeed pixels per
    * frame. The constructor and resetSlide start them below the visible area.
    */
   private int slideX;
   private int slideY;
   private int slideY2;
   private int slideY3;
   private int slideY4;
   private int slideSpeed;
   public String[] textLines;
   private int helpIndex;
   private int helpScroll;
   private int textMargin;
   private int helpTextWidth;
   private int helpTextHeight;
   private String[] creditLines;
   private int creditColor;
   private byte creditState;
   /**
    * Length of the tank sprite tables. Type tankTypeCount - 1 loads from the hero files and every
    * lower type loads from an enemy file.
    */
   public static byte tankTypeCount = 16;
   // the player's tank type plus one: the last tank type is the hero
   static byte selectedTank = tankTypeCount;
   static short loadStep = 0;
   /**
    * 0 while the still logo shows, 1 while the logo animation plays.
    */
   private static int introPhase = 0;
   private SpriteData logoSprite;
   private Image[] logoFrames;
   private Image logoImage;
   private byte logoFrame;
   /**
    * Position in Game.bounceOffsets for the arrow of the continue hint; it wraps to 0 at the end
    * of the table.
    */
   private static int bannerIndex;
   private static Player musicPlayer;
   private static VolumeControl volumeControl;
   /**
    * Horizontal strip of 5x7 digit cells. drawNumber shows digit d by clipping one cell and
    * drawing the strip shifted left by d * 5 pixels.
    */
   private static Image smallDigitImage = loadImage("/num1.io");
   private static int smallDigitWidth = 5;
   private static int smallDigitHeight = 7;
   private static int[] smallDigits;
   private static int smallNumberWidth;
   /**
    * Strip of 6x11 cells in the order of digitChars. drawLargeNumber, drawScoreNumber and
    * drawScore read it.
    */
   public static Image digitImage = loadImage("/num2.io");
   private static Image digitImageAlt = loadImage("/num22.io");
   private static int digitWidth = 6;
   private static int digitHeight = 11;
   private static int[] largeDigits;
   private static int largeNumberWidth;
   /**
    * Scratch state for drawScoreNumber. It lives in static fields, so the number drawers must not
    * run on two threads at once.
    */
   private static char currentChar;
   private static int charIndex;
   private static String numberText;
   private static StringBuffer numberBuffer;
   private static int groupCounter;
   /**
    * Maps characters to strip cells: digits 0 to 9 at cells 0 to 9, ':' at cell 10 and '.' at cell
    * 11.
    */
   private static String digitChars = "0123456789:.";
   private static int panelDigitWidth = 26;
   private static int panelDigitHeight = 22;
   /**
    * Scratch state for toDigits. Each call replaces digitBuffer, and callers keep the returned
    * array only until the next call.
    */
   private static int digitCount;
   private static int[] digitBuffer;
   private static int digitRemainder;
   private static int digitScale;
   private static Random random;
   /**
    * Shared by every scrolling text panel. The most recent draw sets scrollMax to the number of
    * hidden lines, scrollUp and scrollDown keep scrollOffset between 0 and that value, and screens
    * reset scrollOffset to 0 when their text changes.
    */
   private static int scrollMax;
   private static int scrollOffset;
   private static Image panelDigitImage = loadImage("/num3.io");
   /**
    * Record store names. saveProgress and loadProgress use the first store; saveSettings and
    * loadSettings use the second, for Player2.statLevels.
    */
   private static String progressStoreName = "TankFightLevel1_ld";
   private static String settingsStoreName = "TankFightAttri1_ld";
   /**
    * Whether each store existed when loadResources ran. The save and clear methods keep these
    * flags up to date; main-menu row 1 and the clear-data confirm depend on hasSave.
    */
   private static boolean hasSave;
   private static boolean hasSettings;

   /**
    * The shake is applied from the next paint on. Calling this again restarts the stepped types
    * from their first offset.
    */
   public static void startShake(int type) {
      shakeType = type;
      shakeStep = 0;
      shakeDone = false;
   }

   /**
    * Runs on the loader thread. Between loads it copies loadStep++ into progress, so the loader
    * percentage keeps moving while images are read; the portraits end up in headImages for
    * drawHead.
    */
   private void loadImages() {
      progress = loadStep++;
      loadImage("/cansel.io");
      progress = loadStep++;
      this.selectBarImage = loadImage("/ui/selectBar.io");
      helpTitleImage = loadImage("/helpTitle.io");
      progress = loadStep++;
      helpIndexImage = loadImage("/helpIndex.io");
      progress = loadStep++;
      poundPanelImage = loadImage("/poundPanel.io");
      progress = loadStep++;
      poundArrowImage = loadImage("/poundSJ.io");
      progress = loadStep++;
      scrollArrowImage = loadImage("/SJ.io");
      progress = loadStep++;

      for(byte i = 0; i < headImages.length; ++i) {
         headImages[i] = loadImage("/ui/head" + i + ".io");
      }

   }

   /**
    * Returns a 94x11 strip of the image taken from row row; for example, row 2 starts at y 22.
    */
   public static Image cropRow(Image image, int x, int y, int row) {
      return Image.createImage(image, 0, row * 11, 94, 11, 0);
   }

   /**
    * Outside demo mode the cursor tank always follows menu moves. In demo mode only a call with
    * force set moves it.
    */
   public final void moveCursor(int x, int y, int direction, boolean force) {
      if(!demoMode || force) {
         this.cursorTarget.x = x;
         this.cursorTarget.y = y;
         this.cursorTarget.facing = (byte)direction;
      }

   }

   /**
    * Loads cover2 (and qiangH) on first use, then draws cover2 from the top-left corner. The menu,
    * help, about, level-select and confirm screens all use it as their background.
    */
   public final void drawCover(Graphics g, int unused) {
      if(this.cover2Image == null) {
         this.cover2Image = loadImage("/ui/cover2.io");
      }

      if(this.qiangImage == null) {
         this.qiangImage = loadImage("/ui2/qiangH.io");
      }

      g.drawImage(this.cover2Image, 0, 0, 0);
   }

   // draws the image four times around the screen centre, mirrored by the transform codes
   public static void drawTitleBar(Graphics g, Image image, int x, int y) {
      // The anchors 36 (LEFT|BOTTOM), 40 (RIGHT|BOTTOM), 20 (LEFT|TOP) and 24 (RIGHT|TOP) place
      // the four copies in the four quadrants around the point (160, y), so the combined bar is
      // centred on it.
      ResourceUtil.drawRegionClipped(g, image, 0, 0, image.getWidth(), image.getHeight(), 160, y, 2, 36);
      ResourceUtil.drawRegionClipped(g, image, 0, 0, image.getWidth(), image.getHeight(), 160, y, 0, 40);
      ResourceUtil.drawRegionClipped(g, image, 0, 0, image.getWidth(), image.getHeight(), 160, y, 3, 20);
      ResourceUtil.drawRegionClipped(g, image, 0, 0, image.getWidth(), image.getHeight(), 160, y, 1, 24);
   }

   /**
    * Each row is drawn at its menuPositions centre with anchor 3 (HCENTER|VCENTER): the selected
    * or plain bar first, then the row's label image on top.
    */
   private void drawMainMenu(Graphics g) {
      this.drawCover(g, 0);

      for(int i = 0; i < mainMenuItems.length; ++i) {
         if(i == selectedIndex) {
            g.drawImage(this.barSelectedImage, this.menuPositions[i][0], this.menuPositions[i][1], 3);
         } else {
            g.drawImage(this.barImage, this.menuPositions[i][0], this.menuPositions[i][1], 3);
         }

         if(i == 2) {
            if(musicOn) {
               g.drawImage(this.menuImages[7], this.menuPositions[i][0], this.menuPositions[i][1], 3);
            } else {
               g.drawImage(this.menuImages[8], this.menuPositions[i][0], this.menuPositions[i][1], 3);
            }
         } else {
            g.drawImage(this.menuImages[mainMenuItems[i]], this.menuPositions[i][0], this.menuPositions[i][1], 3);
         }
      }

   }

   /**
    * Bars are centred at x = 324 - barWidth / 2, so their right edges line up at 324. For a
    * 100-pixel bar that centre is 274. The selected bar moves 7 pixels left while moveTimer runs,
    * to 267, and then 15 pixels, to 259. This gives a two-step slide after each move.
    */
   private void drawPauseMenu(Graphics g) {
      for(int i = 0; i < pauseMenuItems.length; ++i) {
         if(i == this.menuIndex) {
            if(this.moveTimer > 0) {
               g.drawImage(this.barSelectedImage, 320 - this.barSelectedImage.getWidth() / 2 + 4 - 7, this.menuTopY + this.menuSpacing * i, 3);
               if(i == 2) {
                  if(musicOn) {
                     g.drawImage(this.menuImages[7], 320 - this.barSelectedImage.getWidth() / 2 + 4 - 7, this.menuTopY + this.menuSpacing * i, 3);
                  } else {
                     g.drawImage(this.menuImages[8], 320 - this.barSelectedImage.getWidth() / 2 + 4 - 7, this.menuTopY + this.menuSpacing * i, 3);
                  }
               } else {
                  g.drawImage(this.menuImages[pauseMenuItems[i]], 320 - this.barSelectedImage.getWidth() / 2 + 4 - 7, this.menuTopY + this.menuSpacing * i, 3);
               }

               --this.moveTimer;
            } else {
               g.drawImage(this.barSelectedImage, 320 - this.barSelectedImage.getWidth() / 2 + 4 - 15, this.menuTopY + this.menuSpacing * i, 3);
               if(i == 2) {
                  if(musicOn) {
                     g.drawImage(this.menuImages[7], 320 - this.barSelectedImage.getWidth() / 2 + 4 - 15, this.menuTopY + this.menuSpacing * i, 3);
                  } else {
                     g.drawImage(this.menuImages[8], 320 - this.barSelectedImage.getWidth() / 2 + 4 - 15, this.menuTopY + this.menuSpacing * i, 3);
                  }
               } else {
                  g.drawImage(this.menuImages[pauseMenuItems[i]], 320 - this.barSelectedImage.getWidth() / 2 + 4 - 15, this.menuTopY + this.menuSpacing * i, 3);
               }
            }
         } else {
            g.drawImage(this.barImage, 320 - this.barSelectedImage.getWidth() / 2 + 4, this.menuTopY + this.menuSpacing * i, 3);
            if(i == 2) {
               if(musicOn) {
                  g.drawImage(this.menuImages[7], 320 - this.barSelectedImage.getWidth() / 2 + 4, this.menuTopY + this.menuSpacing * i, 3);
               } else {
                  g.drawImage(this.menuImages[8], 320 - this.barSelectedImage.getWidth() / 2 + 4, this.menuTopY + this.menuSpacing * i, 3);
               }
            } else {
               g.drawImage(this.menuImages[pauseMenuItems[i]], 320 - this.barSelectedImage.getWidth() / 2 + 4, this.menuTopY + this.menuSpacing * i, 3);
            }
         }
      }

      // The select hint sits at the bottom-left corner (anchor 36) and the cancel hint at the
      // bottom-right corner (anchor 40), next to the soft keys they stand for.
      g.drawImage(this.selectKeyImage, 0, 240, 36);
      g.drawImage(this.cancelKeyImage, 320, 240, 40);
   }

   /**
    * The slide start values, menu layout and shake tables are set here. The confirm slides begin
    * 10 pixels lower than after resetSlide.
    */
   public TankFightCanvas() {
      this.moveTimer = -1;
      this.menuPositions = new int[][]{{150, 37}, {110, 71}, {177, 96}, {121, 125}, {186, 153}, {135, 187}};
      this.menuIndex = 0;
      this.menuTopY = 20;
      this.menuSpacing = 38;
      this.shakeOffsetsLarge = new int[]{3, -3, 2, -2, 1, -1};
      this.shakeOffsetsSmall = new int[]{2, -2, 1, -1};
      Runtime.getRuntime();
      this.progressYOffset = 6;
      this.progressY = 140;
      this.progressPeak = 0;
      this.progressText = null;
      this.textColor = 0;
      this.colorPhase = 0;
      this.slideX = 320;
      this.slideY = 390;
      this.slideY2 = 398;
      this.slideY3 = 420;
      this.slideY4 = 415;
      this.slideSpeed = 50;
      new Vector();
      this.textMargin = 40;
      this.helpTextWidth = 320 - 2 * this.textMargin;
      this.helpTextHeight = 120;
      this.creditColor = 0;
      this.creditState = 0;
      this.logoFrame = 0;
      instance = this;
      // The Game must exist before the render thread starts, because paint and keyPressed use
      // this.game. The thread is started before setScreen(0) loads the logo animation, which is
      // first needed only when intro phase 1 begins.
      this.game = new Game();
      (new Thread(this)).start();
      this.setScreen((byte)0);
      paymentManager = new PaymentManager();
   }

   /**
    * Loader-thread work for screen 4. It loads the menu and UI images, checks both record stores,
    * reads the game data files through Bullet, Actor, ResourceUtil and Player2, and builds the
    * cursor tank. loadStep is raised between steps to feed the loader percentage.
    */
   private void loadResources() {
      this.menuImages = new Image[9];

      for(byte i = 0; i < this.menuImages.length; ++i) {
         this.menuImages[i] = loadImage("/ui/menu" + i + ".io");
      }

      progress = loadStep++;
      loadImage("/ui/jixu.io");
      progress = loadStep++;
      this.barImage = loadImage("/ui/bar.io");
      this.barSelectedImage = loadImage("/ui/barZ.io");
      progress = loadStep++;
      loadImage("/ui/volumeY.io");
      progress = loadStep++;
      loadImage("/ui/volumeN.io");
      loadImage("/ui/white_point.io");
      progress = loadStep++;
      loadImage("/ui/green_point.io");
      progress = loadStep++;
      this.exitWordImage = loadImage("/ui/exit_word.io");
      progress = loadStep++;
      this.game.blackBarImage = loadImage("/ui2/update_black_bar.io");
      progress = loadStep++;
      this.game.whiteBarImage = loadImage("/ui2/update_white_bar.io");
      this.backMainMenuImage = loadImage("/ui/back_mainmenu.io");
      this.arrowImage = loadImage("/ui/jiantou.io");
      progress = loadStep++;
      this.squareImage = loadImage("/ui/square_little.io");
      this.questionImage = loadImage("/ui/question_mark_little.io");
      progress = loadStep++;
      this.lockImage = loadImage("/ui/lock_little.io");
      this.selectYesImage = loadImage("/ui/select_yes.io");
      progress = loadStep++;
      this.selectKeyImage = loadImage("/ui/new_select.io");
      this.cancelKeyImage = loadImage("/ui/new_cancel.io");
      progress = loadStep++;
      this.topLeftImage = loadImage("/ui/top_left1.io");
      this.topLeft2Image = loadImage("/ui/top_left2.io");
      progress = loadStep++;
      this.topBarImage = loadImage("/ui/top_bar1.io");
      this.topBar2Image = loadImage("/ui/top_bar2.io");
      progress = loadStep++;
      this.clearRmsImage = loadImage("/ui/clear_rms_word.io");
      progress = loadStep++;
      loadImage("/ui/yellow_panel.io");
      loadImage("/ui/yellow_panel1.io");
      progress = loadStep++;
      loadImage("/ui/num.io");
      // Checked once here. From then on, saveProgress and clearSaveData keep hasSave up to date
      // instead of reopening the store.
      hasSave = hasProgressRecord();
      progress = loadStep++;
      hasSettings = hasSettingsRecord();
      Bullet.loadSpriteData("/dat/zidan_0.dat");
      Actor.loadNormalStats("/dat/bigTile_z_0.dat");
      progress = loadStep++;
      Actor.loadAltStats("/dat/bigTile_c_0.dat");
      ResourceUtil.loadLabels("/dat/help.dat");
      progress = loadStep++;
      ResourceUtil.loadTexts("/dat/say.dat");
      ResourceUtil.loadGrid("/dat/guanDate_0.dat");
      progress = loadStep++;
      ResourceUtil.loadNodes("/dat/juqing_0.dat");
      ResourceUtil.loadNames("/dat/name.dat");
      progress = loadStep++;
      ResourceUtil.loadNamesAndValues("/dat/dialog.dat");
      ResourceUtil.loadByteRows("/dat/dialogue_0.dat");
      progress = loadStep++;
      // levelCleared is sized from levelCount at this point, so levelCount must already hold the
      // number of levels when this line runs.
      levelCleared = new boolean[levelCount];
      Player2.loadStatTable("/dat/levelUp_0.dat");
      // Without a settings record, playerStat starts from the first tank type's stat table.
      if(!hasSettings) {
         Game.playerStat = Enemy.tankStats[0][3];
      }

      progress = loadStep++;
      // The cursor tank is built only once, with speed 20, and is kept for the rest of the run.
      if(this.cursorView == null) {
         this.cursorTarget = new Player2(0, 0, (byte)3);
         this.cursorTarget.speed = 20;
         this.cursorView = new GameView(this.cursorTarget);
         this.cursorView.active = true;
      }

      System.gc();
   }

   /**
    * Order matters. Progress is zeroed and loading is raised before screen is assigned, so the
    * first loader frame starts at 0%. The worker thread then calls setScreen with the screen left
    * unchanged, because loading is already true.
    */
   private void beginTransition(byte target, boolean unused) {
      loadStep = 0;
      setProgressAdvance(0, false);
      loading = true;
      screen = target;
      // loads the target screen in the background while the progress screen is shown
      new Thread() {
         public void run() {
            setScreen(screen);
         }
      }.start();
   }

   public final void refreshList() {
      // Slot 0 is reserved for the player, and the rest of Game.enemies follow before sorting.
      this.sortedList = new Sprite[Game.enemies.size() + 1];
      this.sortedList[0] = Game.player;
      short index = 1;
      if(Game.enemies.size() > 0) {
         for(int i = 0; i < Game.enemies.size(); ++i) {
            this.sortedList[index] = (Sprite)Game.enemies.elementAt(i);
            ++index;
         }
      }

      this.sortList();
   }

   // orders the sprites by y, then x, for drawing
   private void sortList() {
      if(this.sortedList != null) {
         // For each slot from the end, the inner loop swaps in any earlier sprite with a smaller y
         // (or the same y and a smaller x). After the pass, slot i holds the smallest key among
         // slots 0 to i, so the array ends in descending y, with the greatest y at index 0.
         for(int i = this.sortedList.length - 1; i > 0; --i) {
            Sprite current = this.sortedList[i];

            for(int j = i - 1; j >= 0; --j) {
               if(current.y > this.sortedList[j].y || current.y == this.sortedList[j].y && current.x > this.sortedList[j].x) {
                  current = this.sortedList[j];
                  this.sortedList[j] = this.sortedList[i];
                  this.sortedList[i] = current;
               }
            }
         }

      }
   }

   /**
    * The clip is narrowed to the image while DirectGraphics draws it with the given manipulation,
    * then reset to the whole 320x240 screen. Any clip the caller had set is lost.
    */
   public static void drawImageTransformed(Graphics g, Image image, int x, int y, int manipulation) {
      directGraphics = DirectUtils.getDirectGraphics(g);
      g.setClip(x, y, image.getWidth(), image.getHeight());
      directGraphics.drawImage(image, x, y, 0, manipulation);
      resetClip(g);
   }

   /**
    * Runs once per frame from the run loop. It applies any shake, draws the loader or the current
    * screen, draws the cursor tank over menus, then ends the shake and clears the one-shot input.
    */
   public final void paint(Graphics g) {
      // The translate shifts everything drawn in this frame. shakeDone asks the end of paint to
      // reset shakeType to -1.
      if(shakeType != -1) {
         switch(shakeType) {
         case 0:
            g.translate(0, -5);
            shakeDone = true;
            break;
         case 1:
            g.translate(0, 5);
            shakeDone = true;
            break;
         case 2:
            g.translate(-5, 0);
            shakeDone = true;
            break;
         case 3:
            g.translate(5, 0);
            shakeDone = true;
            break;
         case 4:
            // Types 4 and 5 move diagonally by one table entry per frame. For example, type 4 goes
            // 2, -2, 1, -1 and ends after 4 frames, when shakeStep wraps back to 0.
            g.translate(this.shakeOffsetsSmall[shakeStep], this.shakeOffsetsSmall[shakeStep]);
            if(++shakeStep == this.shakeOffsetsSmall.length) {
               shakeStep = 0;
               shakeDone = true;
            }
            break;
         case 5:
            g.translate(this.shakeOffsetsLarge[shakeStep], this.shakeOffsetsLarge[shakeStep]);
            if(++shakeStep == this.shakeOffsetsLarge.length) {
               shakeStep = 0;
               shakeDone = true;
            }
            break;
         default:
            break;
         }
      }

      g.setFont(font);
      // While loading, nothing but the loader is drawn, whatever the screen code says.
      if(loading) {
         fillScreen(g, 0);
         resetClip(g);
         // During the per-step loads progressAdvance is false, so progress only follows loadStep.
         // Once the loader thread sets it, each frame adds 10; for example, 40 reaches 320 in 28
         // frames.
         if(progressAdvance) {
            progress += 10;
         }

         // progressPeak remembers the highest value shown, and stepCount counts how often it rose.
         // Both are reset to zero when loading ends.
         if(this.progressPeak < progress) {
            this.progressPeak = progress;
            ++this.stepCount;
         }

         // Loading ends only when progress reaches 320. That needs progressAdvance, as screen 4
         // sets it, or a value written through setProgress or setProgressAdvance.
         if(progress >= 320) {
            progress = 320;
            loading = false;
            this.progressPeak = 0;
         }

         g.setColor(15309872);
         g.setColor(16777214);
         // The loader caption is loaded on the first loading frame and drawn from the next one on.
         if(this.progressText == null) {
            this.progressText = loadImage("/ui2/zairu.io");
         } else {
            g.drawImage(this.progressText, 160, this.progressY + this.progressYOffset, 17);
         }

         // Converts pixels to a percentage: a progress of 160 prints "50%".
         g.drawString(progress * 100 / 320 + "%", 220, this.progressY + this.progressYOffset + 10, 0);
      } else {
         switch(screen) {
         case 0:
            fillScreen(g, 16777215);
            // About 21 frames of the still logo, then about 41 frames of animation, then the sound
            // prompt. At the 60 ms frame pace that is roughly 1.3 and 2.5 seconds.
            if(introPhase == 0) {
               if(this.logoImage == null) {
                  this.logoImage = loadImage("/logo0.io");
               }

               g.drawImage(this.logoImage, 160, 120, 3);
            } else if(introPhase == 1) {
               if(this.logoImage != null) {
                  this.logoImage = null;
               }

               // Once the animation reaches its last frame, logoFrame stops rising, so the final
               // frame stays on screen until the phase ends.
               byte frame = this.logoFrame;
               boolean lastFrame = false;
               if(frame >= this.logoSprite.cellFrames[0].length) {
                  frame = 0;
               }

               if(frame == this.logoSprite.cellFrames[0].length - 1) {
                  lastFrame = true;
               }

               SpriteData.drawSprite(g, this.logoFrames, this.logoSprite, this.logoSprite.cellFrames[0][frame], 175, 120, false, false);
               if(!lastFrame) {
                  ++this.logoFrame;
               }
            }

            ++frameCounter;
            if(introPhase == 0) {
               if(frameCounter > 20) {
                  frameCounter = 0;
                  introPhase = 1;
               }
            } else if(frameCounter > 40) {
               frameCounter = 0;
               this.setScreen((byte)1);
            }
            break;
         // Both corners use the same soundIcon. The left clip shows its columns 0 to 12, and
         // drawing it at 294 under the clip at 307 shows columns 13 to 25 at the right corner.
         case 1:
            fillScreen(g, 0);
            g.drawImage(this.soundPrompt, 160, 120, 33);
            g.setColor(16235345);
            g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3", 160, 120, 17);
            g.setClip(0, 231, 13, 9);
            g.drawImage(this.soundIcon, 0, 231, 0);
            g.setClip(307, 231, 13, 9);
            g.drawImage(this.soundIcon, 294, 231, 0);
            break;
         case 2:
            this.drawCredits(g);
            break;
         case 3:
            this.drawMainMenu(g);
            break;
         // Reached once the loader has finished on screen 4; the first plain frame moves on to the
         // press-any-key cover.
         case 4:
            resetClip(g);
            this.setScreen((byte)14);
            break;
         case 5:
            this.drawHelpIndex(g);
            break;
         case 6:
            this.drawCover(g, 0);
            drawTitleBar(g, this.selectBarImage, 160, 20);
            g.drawImage(this.aboutImage, 160, 20, 3);
            ResourceUtil.drawFrame(g, this.topLeftImage, this.topBarImage, 10, 40, 300, 190, 12827485);
            drawTextPanel(g, this.textLines, 20, 46, 280, 178);
            g.drawImage(this.cancelKeyImage, 320, 240, 40);
            break;
         // The game is updated, its sprites are re-sorted, drawn, then afterDraw runs. sortList
         // only reorders the existing array, so refreshList must be called to pick up added or
         // removed enemies.
         case 8:
            this.game.update();
            this.sortList();
            this.game.draw(g);
            this.game.afterDraw();
            break;
         // The game is drawn without update, so it stays frozen under the pause menu.
         case 9:
            this.game.draw(g);
            this.drawPauseMenu(g);
            break;
         case 10:
            this.drawStartMission(g);
            break;
         // Each frame the slide values drop by slideSpeed and clamp at their targets. With speed
         // 50, slideY goes 390, 340, 290, 240, 190, then 140, where it stops; the title bar and
         // question image are drawn at slideY.
         case 11:
            this.drawCover(g, 0);
            resetClip(g);
            drawTitleBar(g, this.selectBarImage, 160, this.slideY);
            if(this.helpImage == null) {
               this.helpImage = loadImage("/ui/help.io");
            }

            resetClip(g);
            g.drawImage(this.confirmImage, 160, this.slideY, 3);
            if(this.slideX != 70) {
               this.slideX -= this.slideSpeed;
               if(this.slideX < 70) {
                  this.slideX = 70;
               }
            }

            if(this.slideY != 140) {
               this.slideY -= this.slideSpeed;
               if(this.slideY < 140) {
                  this.slideY = 140;
               }
            }

            if(this.slideY2 != 148) {
               this.slideY2 -= this.slideSpeed;
               if(this.slideY2 < 148) {
                  this.slideY2 = 148;
               }
            }

            if(this.slideY3 != 170) {
               this.slideY3 -= this.slideSpeed;
               if(this.slideY3 < 170) {
                  this.slideY3 = 170;
               }
            }

            if(this.slideY4 != 165) {
               this.slideY4 -= this.slideSpeed;
               if(this.slideY4 < 165) {
                  this.slideY4 = 165;
               }
            }

            g.drawImage(this.selectKeyImage, 0, 240, 36);
            g.drawImage(this.cancelKeyImage, 320, 240, 40);
            break;
         case 12:
            this.drawText(g);
            break;
         // The cover image is loaded on the first frame and drawn from the next. The prompt shows
         // while frameCounter is 1 to 11 and hides for 12 to 23, because the counter wraps from 23
         // to 0 before it is incremented.
         case 14:
            resetClip(g);
            if(this.coverImage == null) {
               this.coverImage = loadImage("/ui/cover.io");
            } else {
               g.drawImage(this.coverImage, 0, 0, 0);
            }

            resetClip(g);
            if(frameCounter < 12) {
               g.setColor(16777215);
               g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 160, 200, 17);
            }

            if(frameCounter == 23) {
               frameCounter = 0;
            }

            ++frameCounter;
            break;
         default:
            break;
         }

         // In demo mode the cursor tank is drawn only on screen 8; otherwise it is drawn while a
         // menu is waiting for a choice. When tracking, it faces 1 if the target is lower on
         // screen and 0 if higher, otherwise it takes cursorTarget's facing.
         if(demoMode ? screen == 8 && screen == 8 : pendingSelect) {
            this.cursorView.drawBottom(g);
            this.cursorView.update();
            if(this.cursorView.tracking) {
               if(this.cursorView.targetPos[1] > this.cursorView.y) {
                  this.cursorView.setDirection((byte)1);
                  this.cursorView.nextFrame();
               }

               if(this.cursorView.targetPos[1] < this.cursorView.y) {
                  this.cursorView.setDirection((byte)0);
                  this.cursorView.nextFrame();
               }
            } else {
               this.cursorView.setDirection(this.cursorTarget.facing);
               this.cursorView.nextFrame();
            }

            this.cursorView.drawTop(g);
         }
      }

      resetClip(g);
      if(shakeDone) {
         shakeDone = false;
         shakeStep = 0;
         shakeType = -1;
      }

      // Clearing input here makes keyCode and gameAction last exactly one frame. Anything that
      // reads them during Game.update sees a press once.
      clearInput();
   }

   /**
    * Resumes the music player only if sound is enabled.
    */
   private static void startMusic() {
      if(musicOn) {
         playMusic();
      }

   }

   /**
    * Switches screens and loads or resets what the target screen needs. Some cases return at once,
    * and several load images lazily. It is also called on the loader thread through
    * beginTransition.
    */
   public final void setScreen(byte target) {
      // while loading, the screen chosen by beginTransition is kept
      if(!loading) {
         screen = target;
      }

      // Held keys are dropped so a direction held on the old screen does not carry into the new
      // one. keyReleased returns early once keyState is 0.
      keyState = 0;
      switch(screen) {
      case 0:
         this.logoSprite = SpriteData.load("/logo.ct");
         this.logoFrames = SpriteData.loadImages(this.logoSprite, "/logo.pkg", "f");
         return;
      case 1:
         this.logoSprite = null;
         this.logoFrames = null;
         this.soundPrompt = loadImage("/sound.io");
         this.soundIcon = loadImage("/OC.io");
         // A single MIDI player is created once, realized, and kept in both soundPlayer and
         // musicPlayer. It stays null if creation fails, and the music helpers then do nothing.
         Player player = createPlayer("/play.mid", 0);
         soundPlayer = player;
         musicPlayer = player;
         System.gc();
         return;
      case 2:
         this.creditColor = 0;
         this.creditState = 0;
         // Wraps label 1 to 300 pixels and restarts the fade from black.
         this.creditLines = wrapText(ResourceUtil.labels[1], 300);
         return;
      case 3:
         // Resets the game, restarts music if it is on, and sends the cursor tank to the selected
         // row.
         Game.instance.reset();
         panelY = 388;
         if(musicOn) {
            playMusic();
         }

         Game.menuActive = false;
         this.moveCursor(this.menuPositions[selectedIndex][0], this.menuPositions[selectedIndex][1], 3, false);
         pendingSelect = true;
         return;
      // Runs on the loader thread. After all loading steps, setProgressAdvance lets paint finish
      // the bar at 10 pixels per frame.
      case 4:
         this.soundPrompt = null;
         this.soundIcon = null;
         setProgressAdvance(0, false);
         this.loadImages();
         this.loadResources();
         progress = loadStep++;
         setProgressAdvance(loadStep++, true);
         break;
      case 5:
         if(this.helpImage == null) {
            this.helpImage = loadImage("/ui/help.io");
         }

         this.helpIndex = 0;
         this.helpScroll = 0;
         scrollOffset = 0;
         slideTimer = 0;
         panelY = 388;
         // Starts on help page 0 with label 1, wrapped to the panel width of 320 - 2 * 40 = 240
         // pixels.
         this.textLines = wrapText(ResourceUtil.labels[1], this.helpTextWidth);
         return;
      case 6:
         if(this.aboutImage == null) {
            this.aboutImage = loadImage("/ui/about.io");
         }

         this.textLines = wrapText(ResourceUtil.labels[0], 260);
         scrollOffset = 0;
         panelY = 388;
         return;
      // The quitting flag stops the render loop before the MIDlet is asked to exit.
      case 7:
         quitting = true;
         MidletApp.quitApp();
         return;
      case 8:
         keyState = 0;
         // Reached through beginTransition, so Game.startLevel runs on the loader thread for
         // Game.currentLevel.
         this.game.startLevel();
         return;
      // Loads any missing pause labels, selects the first main-menu row, stops the music and
      // places the cursor tank to the left of the current pause bar.
      case 9:
         for(byte i = 0; i < pauseMenuItems.length; ++i) {
            if(this.menuImages[pauseMenuItems[i]] == null) {
               this.menuImages[pauseMenuItems[i]] = loadImage("/ui/menu" + pauseMenuItems[i] + ".io");
            }
         }

         selectedIndex = 0;
         panelY = 388;
         slideTimer = 0;
         if(musicOn) {
            stopMusic();
         }

         clearInput();
         this.moveCursor(320 - this.barSelectedImage.getWidth() / 2 - 10, this.menuTopY + this.menuIndex * this.menuSpacing, 3, false);
         pendingSelect = true;
         return;
      // Resets the game, loads the level-select art and places the cursor on the first uncleared
      // level.
      case 10:
         Game.instance.reset();
         this.startMissionImage = loadImage("/ui/start_mission.io");
         loadImage("/ui/start_mission_top.io");
         loadImage("/ui/start_mission_bottom.io");
         this.levelCursor = 0;
         this.levelPage = 0;

         // moves the cursor to the first level that is not yet cleared
         while(levelCleared[this.levelCursor + this.levelPage]) {
            ++this.levelCursor;
            // The cursor moves down the four visible rows, then the page scrolls. For example,
            // with levels 0 to 4 cleared out of 8, it ends at page 2, row 3, so level 5 is the
            // bottom row. If every level is cleared, it goes back to level 0.
            if(this.levelCursor > 3) {
               ++this.levelPage;
               this.levelCursor = 3;
            }

            if(this.levelCursor + this.levelPage > levelCount - 1) {
               this.levelPage = 0;
               this.levelCursor = 0;
               break;
            }
         }

         selectFlag = 0;
         slideTimer = 0;
         scrollOffset = 0;
         panelY = 388;
         // Level descriptions follow the level names in ResourceUtil.labels: names start at index
         // 7 and descriptions at 7 + levelCount, both indexed by level.
         this.textLines = wrapText(ResourceUtil.labels[7 + levelCount + this.levelCursor + this.levelPage], 280);
         return;
      case 11:
         panelY = 388;
         return;
      case 12:
         this.textColor = 0;
         this.colorPhase = 0;
         this.helpLines = wrapText(ResourceUtil.labels[6], 300);
         // Centres the text block vertically; for example, 6 lines of 20 pixels start at (240 -
         // 120) / 2 = 60.
         this.textTopY = (240 - this.helpLines.length * font.getHeight()) / 2;
         return;
      default:
         break;
      }

   }

   public static void setProgress(int value) {
      progress = value;
   }

   public static void setProgressAdvance(int value, boolean advance) {
      progress = value;
      progressAdvance = advance;
   }

   /**
    * Ignores key -10 and every key during loading. Otherwise it records the key, maps it to an
    * action and held bits, tells Game, then handles the current screen.
    */
   protected final void keyPressed(int key) {
      if(key == -10) {
         return;
      }

      if(loading) {
         return;
      }

      // The absolute value turns the negative device codes into positive ones, so isAnyKeyDown
      // also sees navigation and soft keys.
      keyCode = Math.abs(key);

      try {
         int action = 0;
         // Each action has three codes: a negative device key, a digit key (5 fire, 6 right, 4
         // left, 8 down, 2 up) and one more code. The result uses the MIDP Canvas action numbers.
         switch(key) {
         case -5:
         case 53:
         case 103:
            action = 8;
            break;
         case -4:
         case 54:
         case 104:
            action = 5;
            break;
         case -3:
         case 52:
         case 102:
            action = 2;
            break;
         case -2:
         case 56:
         case 98:
            action = 6;
            break;
         case -1:
         case 50:
         case 116:
            action = 1;
            break;
         default:
            break;
         }

         gameAction = action;
         // held-key bits: 1 up, 2 down, 4 left, 8 right, 16 fire
         switch(action) {
         case 1:
            keyState |= 1;
            break;
         case 2:
            keyState |= 4;
            break;
         case 5:
            keyState |= 8;
            break;
         case 6:
            keyState |= 2;
            break;
         case 8:
            keyState |= 16;
            break;
         default:
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Game is told about every key on every screen, after the mapping and before the screen's
      // own handling.
      Game.onKeyPressed();
      switch(screen) {
      case 0:
         return;
      // Select or fire starts with music on, and the right soft key starts with it off. Both go to
      // the loader for screen 4.
      case 1:
         if(isSoftLeft() || isFire()) {
            musicOn = true;
            this.beginTransition((byte)4, true);
         }

         if(isSoftRight()) {
            musicOn = false;
            this.beginTransition((byte)4, true);
         }
         return;
      // # or fire starts level 0 through the loader.
      case 2:
         if(isKeyHash() || isFire()) {
            Game.currentLevel = 0;
            this.beginTransition((byte)8, true);
            frameCounter = 0;
            System.gc();
         }
         return;
      // Menu input is ignored while game.busy is set.
      case 3:
         if(!this.game.busy) {
            switch(gameAction) {
            // Moving up wraps from row 0 to row 5 and skips row 1 when there is no save; for
            // example, from row 2 without a save it lands on row 0.
            case 1:
               slideTimer = 0;
               if(--selectedIndex < 0) {
                  selectedIndex = mainMenuItems.length - 1;
               }

               if(selectedIndex == 1 && !hasSave) {
                  --selectedIndex;
               }

               this.moveCursor(this.menuPositions[selectedIndex][0], this.menuPositions[selectedIndex][1], 3, false);
               this.moveTimer = 2;
               break;
            // Left or right toggles music at once through setMusicOn and moves the selection to
            // the music row.
            case 2:
            case 5:
               setMusicOn(musicOn = !musicOn);
               selectedIndex = 2;
               this.moveCursor(this.menuPositions[selectedIndex][0], this.menuPositions[selectedIndex][1], 3, false);
               break;
            case 6:
               slideTimer = 0;
               // Down from row 0 without a save skips to row 2, and past row 5 it wraps to row 0.
               if(++selectedIndex == 1 && !hasSave) {
                  ++selectedIndex;
               }

               if(selectedIndex > mainMenuItems.length - 1) {
                  selectedIndex = 0;
               }

               this.moveTimer = 2;
               this.moveCursor(this.menuPositions[selectedIndex][0], this.menuPositions[selectedIndex][1], 3, false);
               break;
            default:
               break;
            }

            // Select or fire on any row except the music row runs that row's action, then the menu
            // stops waiting for a choice.
            if((isSoftLeft() || isFire()) && selectedIndex != 2) {
               switch(selectedIndex) {
               // Starting fresh with a save asks first through confirm mode 1, which wipes the
               // save if accepted; without a save it goes straight to the text before level 1.
               case 0:
                  if(hasSave) {
                     this.openConfirm(1);
                     break;
                  }

                  this.setScreen((byte)2);
                  break;
               // Reads the progress record, and the settings record if one exists, before showing
               // level selection.
               case 1:
                  loadProgress();
                  if(hasSettings) {
                     loadSettings();
                  }

                  this.setScreen((byte)10);
                  break;
               // Help and about return to the main menu, because code 3 is pushed for the pop on
               // soft-right.
               case 3:
                  screenStack.push(new Integer(3));
                  this.setScreen((byte)5);
                  break;
               case 4:
                  screenStack.push(new Integer(3));
                  this.setScreen((byte)6);
                  break;
               case 5:
                  this.openConfirm(3);
                  break;
               default:
                  break;
               }

               pendingSelect = false;
            }
         }
         return;
      // A key after the loader ends but before paint moves on goes straight to the cover screen.
      case 4:
         this.setScreen((byte)14);
         if(musicOn) {
            setMusicOn(true);
         }

         System.gc();
         return;
      // Left and right cycle through help pages 0 to 4, wrapping at both ends, and load label 1 +
      // page. Up and down scroll the text through the held bits that were set above.
      case 5:
         if(isLeft()) {
            slideTimer = 0;
            scrollOffset = 0;
            --this.helpIndex;
            if(this.helpIndex < this.helpScroll) {
               --this.helpScroll;
            }

            if(this.helpIndex < 0) {
               this.helpIndex = 4;
               this.helpScroll = 2;
            }

            this.textLines = wrapText(ResourceUtil.labels[1 + this.helpIndex], this.helpTextWidth);
         } else if(isRight()) {
            slideTimer = 0;
            scrollOffset = 0;
            ++this.helpIndex;
            // helpScroll keeps a window of three tabs around the page: moving to page 3 sets it to
            // 1.
            if(this.helpIndex - this.helpScroll > 2) {
               this.helpScroll = this.helpIndex - 2;
            }

            if(this.helpIndex > 4) {
               this.helpIndex = 0;
               this.helpScroll = 0;
            }

            this.textLines = wrapText(ResourceUtil.labels[1 + this.helpIndex], this.helpTextWidth);
         } else if(isUpHeld()) {
            scrollUp();
         } else if(isDownHeld()) {
            scrollDown();
         }

         if(isSoftRight()) {
            frameCounter = 0;
            this.setScreen(((Integer)screenStack.pop()).byteValue());
         }

         // helpScroll is zeroed after every key on this screen, so drawHelpIndex always draws with
         // a scroll of 0.
         this.helpScroll = 0;
         return;
      case 6:
         if(isUp()) {
            scrollUp();
         } else if(isDown()) {
            scrollDown();
         }

         if(isSoftRight()) {
            frameCounter = 0;
            this.setScreen(((Integer)screenStack.pop()).byteValue());
         }
         return;
      // Pause-menu navigation mirrors the main menu but has no rows to skip. The cursor tank is
      // moved beside the bar at the same time.
      case 9:
         switch(gameAction) {
         case 1:
            slideTimer = 0;
            --this.menuIndex;
            if(this.menuIndex < 0) {
               this.menuIndex = pauseMenuItems.length - 1;
            }

            this.moveCursor(320 - this.barSelectedImage.getWidth() / 2 - 10, this.menuTopY + this.menuIndex * this.menuSpacing, 3, false);
            this.moveTimer = 2;
            break;
         case 2:
         case 5:
            // Only the flag changes here. Music is already stopped on this screen, and startMusic
            // applies the flag when play resumes.
            musicOn = !musicOn;
            this.menuIndex = 2;
            this.moveCursor(320 - this.barSelectedImage.getWidth() / 2 - 10, this.menuTopY + this.menuIndex * this.menuSpacing, 3, false);
            break;
         case 6:
            slideTimer = 0;
            ++this.menuIndex;
            if(this.menuIndex > pauseMenuItems.length - 1) {
               this.menuIndex = 0;
            }

            this.moveCursor(320 - this.barSelectedImage.getWidth() / 2 - 10, this.menuTopY + this.menuIndex * this.menuSpacing, 3, false);
            this.moveTimer = 2;
            break;
         default:
            break;
         }

         // Soft-right resumes the game, like row 0, without going through setScreen, so the level
         // is not restarted.
         if(!isSoftLeft() && !isFire()) {
            if(isSoftRight()) {
               Game.menuActive = false;
               this.menuIndex = 0;
               screen = 8;
               startMusic();
               clearInput();
               pendingSelect = false;
            }
         } else if(this.menuIndex != 2) {
            switch(this.menuIndex) {
            // Sets screen 8 directly rather than through setScreen, so Game.startLevel does not
            // run and play continues.
            case 0:
               screen = 8;
               startMusic();
               clearInput();
               keyState = 0;
               Game.menuActive = false;
               break;
            case 1:
               this.openConfirm(2);
               break;
            case 3:
               screenStack.push(new Integer(9));
               this.setScreen((byte)5);
               break;
            case 4:
               screenStack.push(new Integer(9));
               this.setScreen((byte)6);
               break;
            case 5:
               this.openConfirm(3);
               break;
            default:
               break;
            }

            pendingSelect = false;
         }
         return;
      // The level index is levelPage + levelCursor. Up on row 0 scrolls back a page, and before
      // the first page it wraps to the last: with 8 levels it becomes row 3, page 4, level 7.
      case 10:
         if(isUp()) {
            --this.levelCursor;
            if(this.levelCursor < 0) {
               --this.levelPage;
               this.levelCursor = 0;
            }

            if(this.levelPage < 0) {
               this.levelCursor = 3;
               this.levelPage = levelCount - 1 - this.levelCursor;
            }

            slideTimer = 0;
            this.textLines = wrapText(ResourceUtil.labels[7 + levelCount + this.levelCursor + this.levelPage], 280);
            break;
         }

         if(isDown()) {
            ++this.levelCursor;
            if(this.levelCursor > 3) {
               ++this.levelPage;
               this.levelCursor = 3;
            }

            // Down past the last level wraps back to row 0, page 0.
            if(this.levelCursor + this.levelPage > levelCount - 1) {
               this.levelPage = 0;
               this.levelCursor = 0;
            }

            slideTimer = 0;
            this.textLines = wrapText(ResourceUtil.labels[7 + levelCount + this.levelCursor + this.levelPage], 280);
            break;
         }

         if(!isFire() && !isSoftLeft()) {
            if(isSoftRight()) {
               this.levelCursor = 0;
               this.setScreen((byte)3);
            }
            return;
         }

         // Rows past the last level wrap back to the start.
         int level = this.levelPage + this.levelCursor;
         if(level > levelCount - 1) {
            level -= levelCount;
         }

         boolean playable = false;
         // A level can start when it is level 0, already cleared or after a cleared level, unless
         // its count has reached the cap in levelData[level][8].
         if(level == 0 || levelCleared[level] || levelCleared[level - 1]) {
            playable = true;
         }

         if(ResourceUtil.levelData[level][8] != -1 && levelStars[level] >= ResourceUtil.levelData[level][8]) {
            playable = false;
         }

         // While PaymentManager.itemFlags[0][0] is zero, any level other than 0 calls
         // paymentManager.startPayment(0) instead of starting. Level 0 is then forced playable
         // even past its cap, because this check runs after the cap check.
         if(level != 0 && PaymentManager.itemFlags[0][0] == 0) {
            paymentManager.startPayment(0);
            playable = false;
         }

         if(level == 0 && PaymentManager.itemFlags[0][0] == 0) {
            playable = true;
         }

         // Game.unlockAll overrides every other rule.
         if(Game.unlockAll) {
            playable = true;
         }

         if(playable) {
            this.startMissionImage = null;
            Game.currentLevel = level;
            this.beginTransition((byte)8, true);
         }
         break;
      // Soft-left accepts and soft-right cancels. Every exit calls resetSlide so the next dialog
      // slides in again.
      case 11:
         switch(this.confirmMode) {
         case 1:
            if(isSoftLeft()) {
               selectFlag = 0;
               clearSaveData();
               this.setScreen((byte)2);
               this.resetSlide();
            } else if(isSoftRight()) {
               this.setScreen((byte)3);
               this.resetSlide();
            }
            break;
         case 2:
            if(isSoftLeft()) {
               selectedIndex = 0;
               selectFlag = 0;
               this.menuIndex = 0;
               // Going back to the main menu selects row 1 when a save exists, otherwise row 0.
               if(hasSave) {
                  selectedIndex = 1;
               } else {
                  selectedIndex = 0;
               }

               this.setScreen((byte)3);
               this.resetSlide();
            } else if(isSoftRight()) {
               // Cancel calls setScreen with the saved screen, which reruns its setup; returning
               // to the pause menu stops music again and resets the main-menu selection.
               this.setScreen(this.savedScreen);
               this.resetSlide();
            }
            break;
         case 3:
            if(isSoftLeft()) {
               this.setScreen((byte)7);
               this.resetSlide();
            } else if(isSoftRight()) {
               this.setScreen(this.savedScreen);
               this.resetSlide();
            }
            break;
         default:
            break;
         }
         return;
      case 12:
         if(isKeyHash()) {
            this.setScreen((byte)10);
         }
         return;
      // Any key opens the main menu, on row 1 if a save exists, and restarts music when it is on.
      case 14:
         if(isAnyKeyDown()) {
            this.menuIndex = 0;
            if(hasSave) {
               selectedIndex = 1;
            } else {
               selectedIndex = 0;
            }

            this.setScreen((byte)3);
            if(musicOn) {
               setMusicOn(true);
            }

            System.gc();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Clears held bits set in keyPressed. It uses getGameAction, not the custom mapping in
    * keyPressed.
    */
   protected final void keyReleased(int key) {
      // Returns early when nothing is held, which is also the state after every setScreen.
      if(keyState == 0) {
         return;
      }

      // Clears the same bits keyPressed set for each action: up 1, left 4, right 8, down 2, fire
      // 16.
      switch(this.getGameAction(key)) {
      case 1:
         keyState &= ~1;
         return;
      case 2:
         keyState &= ~4;
         return;
      case 5:
         keyState &= ~8;
         return;
      case 6:
         keyState &= ~2;
         return;
      case 8:
         keyState &= ~16;
         break;
      default:
         break;
      }

   }

   // fades the story text in, then out, then opens the level selection
   private void drawText(Graphics g) {
      fillScreen(g, 0);
      g.setColor(this.textColor);

      for(int i = 0; i < this.helpLines.length; ++i) {
         g.drawString(this.helpLines[i], 5, this.textTopY + i * font.getHeight(), 0);
      }

      drawContinueHint(g);
      // brighten adds 3 to each channel, so fading from black to white takes 85 frames (85 * 3 =
      // 255). The colour is then held at white for one frame and the fade-out starts.
      if(this.colorPhase == 0) {
         this.textColor = brighten(this.textColor, 3);
         if(this.textColor == -1) {
            this.colorPhase = 1;
            this.textColor = 16777215;
            return;
         }
      } else {
         // The fade-out subtracts 3 per channel down to 0, also 85 frames. When all channels reach
         // 0, the colour is reset and level selection opens.
         int red = this.textColor >> 16 & 255;
         int green = this.textColor >> 8 & 255;
         int blue = this.textColor & 255;
         red -= 3;
         green -= 3;
         blue -= 3;
         if(red < 0) {
            red = 0;
         }

         if(green < 0) {
            green = 0;
         }

         if(blue < 0) {
            blue = 0;
         }

         int color = -16777216 | red << 16 | green << 8 | blue;
         this.textColor = color == -16777216 ? -1 : color;
         if(this.textColor == -1) {
            this.textColor = 0;
            this.setScreen((byte)10);
         }
      }

   }

   /**
    * Opens screen 9, the pause menu over the frozen game.
    */
   public static void openMainMenu() {
      instance.setScreen((byte)9);
   }

   public static void openLevelSelect() {
      instance.setScreen((byte)10);
   }

   /**
    * True only when the current level is the last one and every level's cleared flag is set.
    */
   public static boolean allLevelsCleared() {
      if(Game.currentLevel != levelCount - 1) {
         return false;
      }

      for(int i = 0; i < levelCleared.length; ++i) {
         if(!levelCleared[i]) {
            return false;
         }
      }

      return true;
   }

   public static void openHelp() {
      instance.setScreen((byte)12);
   }

   /**
    * Head -1 draws nothing. Heads 0 and 2 are anchored at the bottom-left corner of y, and any
    * other index in range at the right edge; missing images are skipped.
    */
   public static void drawHead(Graphics g, int head, int y) {
      if(head == -1) {
         return;
      }

      if(head != 0 && head != 2) {
         if(head < headImages.length && headImages[head] != null) {
            g.drawImage(headImages[head], 320, y, 40);
         }
      } else if(head < headImages.length && headImages[head] != null) {
         g.drawImage(headImages[head], 0, y, 36);
      }
   }

   /**
    * Draws four level rows in two passes. First, every row is drawn in plain colours. Then,
    * clipped to the cursor row, the highlight bars and the row are drawn again shifted up-left by
    * slideTimer. The description panel follows.
    */
   private void drawStartMission(Graphics g) {
      frameCounter = 0;
      this.drawCover(g, 0);
      drawTitleBar(g, this.selectBarImage, 160, 20);
      resetClip(g);
      g.drawImage(this.startMissionImage, 160, 20, 3);
      g.drawImage(this.selectKeyImage, 0, 240, 36);
      g.drawImage(this.cancelKeyImage, 320, 240, 40);
      ResourceUtil.drawFrame(g, this.topLeftImage, this.topBarImage, 10, 40, 300, 190, 12827485);
      g.drawImage(this.arrowImage, 160, 48, 17);
      ResourceUtil.drawRegionClipped(g, this.arrowImage, 0, 0, 10, 9, 155, 145, 1, 0);
      resetClip(g);

      // Five double lines mark the edges of the four 20-pixel rows, from y 60 to 140.
      for(int i = 0; i < 5; ++i) {
         g.setColor(0);
         g.drawLine(40, 60 + i * 20, 280, 60 + i * 20);
         g.setColor(4809072);
         g.drawLine(40, 61 + i * 20, 280, 61 + i * 20);
         g.setColor(0);
      }

      for(int i = 0; i < 4; ++i) {
         // With fewer levels than rows, the list repeats from level 0; for example, with 3 levels,
         // row 3 shows level 0.
         int level = i + this.levelPage > levelCount - 1 ? i + this.levelPage - levelCount : i + this.levelPage;
         if(this.levelCursor == i) {
            g.setColor(0);
         } else {
            g.setColor(16777215);
         }

         g.drawString(ResourceUtil.labels[level + 7], 62, 65 + i * 20, 0);
         // 0 cleared, 1 open, 2 locked
         int state;
         if(levelCleared[level]) {
            state = 0;
         } else if(level != 0 && !levelCleared[level - 1]) {
            state = 2;
         } else {
            state = 1;
         }

         // A reached cap shows the lock even on a cleared or open level, matching the rule checked
         // when fire is pressed.
         if(state != 2 && ResourceUtil.levelData[level][8] != -1 && levelStars[level] >= ResourceUtil.levelData[level][8]) {
            state = 2;
         }

         if(state == 0) {
            g.drawImage(this.selectYesImage, 182, 68 + i * 20, 0);
         } else if(state == 1) {
            g.drawImage(this.questionImage, 184, 67 + i * 20, 0);
         } else if(state == 2) {
            g.drawImage(this.lockImage, 183, 66 + i * 20, 0);
         }
      }

      // The clip limits the highlight bars and the second pass to the cursor's 240x20 row.
      g.setClip(30, 60 + 20 * this.levelCursor, 240, 20);
      g.drawImage(Game.instance.blackBarImage, 34, 64 + 20 * this.levelCursor, 0);
      g.drawImage(Game.instance.whiteBarImage, 34 - slideTimer, 64 + 20 * this.levelCursor - slideTimer, 0);

      for(int i = 0; i < 4; ++i) {
         int level = i + this.levelPage > levelCount - 1 ? i + this.levelPage - levelCount : i + this.levelPage;
         if(this.levelCursor == i) {
            resetClip(g);
            g.setClip(30, 60 + 20 * this.levelCursor, 240, 20);
            g.setColor(0);
         } else {
            g.setColor(16777215);
         }

         g.drawImage(this.squareImage, 182 - slideTimer, 66 + i * 20 - slideTimer, 0);
         g.drawString(ResourceUtil.labels[level + 7], 62 - slideTimer, 65 + i * 20 - slideTimer, 0);
         int state;
         if(levelCleared[level]) {
            state = 0;
         } else if(level != 0 && !levelCleared[level - 1]) {
            state = 2;
         } else {
            state = 1;
         }

         if(state != 2 && ResourceUtil.levelData[level][8] != -1 && levelStars[level] >= ResourceUtil.levelData[level][8]) {
            state = 2;
         }

         if(state == 0) {
            g.drawImage(this.selectYesImage, 182 - slideTimer, 68 + i * 20 - slideTimer, 0);
         } else if(state == 1) {
            g.drawImage(this.questionImage, 184 - slideTimer, 67 + i * 20 - slideTimer, 0);
         } else if(state == 2) {
            g.drawImage(this.lockImage, 183 - slideTimer, 66 + i * 20 - slideTimer, 0);
         }
      }

      // Same wrap as the rows, so the description matches the highlighted row.
      int selected = this.levelPage + this.levelCursor;
      if(selected > levelCount - 1) {
         selected -= levelCount;
      }

      resetClip(g);
      g.setColor(0);
      g.fillRect(14, 177, 292, 49);
      g.setColor(16381647);
      g.fillRect(15, 178, 290, 47);
      g.setColor(16777215);
      g.setColor(13092262);
      // slideTimer grows to 2 over two frames after each move, giving the highlight a small slide.
      if(slideTimer < 2) {
         ++slideTimer;
      }

      // Descriptions of locked levels are hidden; the cap is not checked here.
      if(levelCleared[selected] || selected == 0 || levelCleared[selected - 1]) {
         drawScrollText(g, this.textLines, 20, 180, 280, 120, 0);
      }

   }

   /**
    * Records where to return and which image to show, then opens screen 11.
    */
   private void openConfirm(int mode) {
      this.confirmMode = (byte)mode;
      this.savedScreen = screen;
      switch(this.confirmMode) {
      case 0:
         this.confirmImage = this.exitWordImage;
         break;
      case 1:
         this.confirmImage = this.clearRmsImage;
         break;
      case 2:
         this.confirmImage = this.backMainMenuImage;
         break;
      case 3:
         this.confirmImage = this.exitWordImage;
         break;
      default:
         break;
      }

      this.setScreen((byte)11);
   }

   /**
    * Puts the confirm slide positions back below their targets so the next dialog slides in; for
    * example, slideY needs 5 frames from 380 to reach 140.
    */
   private void resetSlide() {
      this.slideX = 310;
      this.slideY = 380;
      this.slideY2 = 388;
      this.slideY3 = 410;
      this.slideY4 = 405;
   }

   /**
    * Draws the help tabs, blinking arrows and the wrapped text of the current page.
    */
   private void drawHelpIndex(Graphics g) {
      this.drawCover(g, 0);
      drawTitleBar(g, this.selectBarImage, 160, 20);
      g.drawImage(this.helpImage, 160, 20, 3);
      ResourceUtil.drawFrame(g, this.topLeftImage, this.topBarImage, 10, 40, 300, 190, 12827485);
      // The tab highlight sits 45 pixels further right for each page past helpScroll, minus
      // slideTimer.
      g.drawImage(helpIndexImage, 52 + (this.helpIndex - this.helpScroll) * 45 - slideTimer, 61 - slideTimer - 5, 0);
      resetClip(g);
      g.setColor(65535);
      // The counter cycles 0 to 9, so the arrows switch between two positions every 5 frames.
      if(++frameCounter >= 10) {
         frameCounter = 0;
      }

      if(frameCounter < 5) {
         g.fillTriangle(40, 62, 40, 68, 37, 65);
         g.fillTriangle(280, 62, 280, 68, 283, 65);
      } else if(frameCounter >= 5 && frameCounter < 10) {
         g.fillTriangle(37, 62, 37, 68, 34, 65);
         g.fillTriangle(283, 62, 283, 68, 286, 65);
      }

      g.setColor(7430707);
      g.drawLine(35, 82, 285, 82);
      g.drawLine(35, 83, 285, 83);

      // Each tab shows row (i + helpScroll) of helpTitleImage in a 23x11 clip. Unselected tabs
      // draw the image 23 pixels further left, so their clip shows the image's second 23-pixel
      // column instead of the first.
      for(int i = 0; i < 5; ++i) {
         if(i + this.helpScroll == this.helpIndex) {
            g.setClip(60 + i * 45 - slideTimer, 61 - slideTimer, 23, 11);
            g.drawImage(helpTitleImage, 60 + i * 45 - slideTimer, 61 - (i + this.helpScroll) * 11 - slideTimer, 0);
         } else {
            g.setClip(60 + i * 45, 61, 23, 11);
            g.drawImage(helpTitleImage, 60 + i * 45 - 23, 61 - (i + this.helpScroll) * 11, 0);
         }
      }

      if(slideTimer < 2) {
         ++slideTimer;
      }

      resetClip(g);
      // The text uses the panel width computed in the constructor (240 pixels) and is drawn in
      // white.
      drawScrollText(g, this.textLines, 40, 90, this.helpTextWidth, this.helpTextHeight, 16777215);
      g.setClip(0, 0, 320, 240);
      g.drawImage(this.cancelKeyImage, 320, 240, 40);
   }

   /**
    * Draws the wrapped label text fading from black to white, then holds it at white; keyPressed
    * on screen 2 leaves the screen.
    */
   private void drawCredits(Graphics g) {
      fillScreen(g, 0);
      g.setColor(this.creditColor);

      for(int i = 0; i < this.creditLines.length; ++i) {
         g.drawString(this.creditLines[i], 5, 25 + i * font.getHeight(), 0);
      }

      this.creditColor = brighten(this.creditColor, 3);
      if(this.creditColor == -1) {
         this.creditColor = 16777215;
      }

      drawContinueHint(g);
   }

   // the last tank type is the hero, the others are enemies
   public static void loadTank(int type) {
      // Both tables are created on the first call, and each type is loaded only once. With 16
      // types, type 15 loads hero.ct and hero.pkg, and type 3 loads enemy3.ct and enemy3.pkg.
      if(SpriteAnimator.tileImages == null || SpriteAnimator.tileSprites == null) {
         SpriteAnimator.tileSprites = new SpriteData[tankTypeCount];
         SpriteAnimator.tileImages = new Image[tankTypeCount][];
      }

      if(type == tankTypeCount - 1) {
         if(SpriteAnimator.tileSprites[tankTypeCount - 1] == null) {
            SpriteAnimator.tileSprites[tankTypeCount - 1] = SpriteData.load("/tank/hero.ct");
            SpriteAnimator.tileImages[tankTypeCount - 1] = SpriteData.loadImages(SpriteAnimator.tileSprites[tankTypeCount - 1], "/tank/hero.pkg", "f");
         }
      } else if(SpriteAnimator.tileSprites[type] == null) {
         SpriteAnimator.tileSprites[type] = SpriteData.load("/tank/enemy" + type + ".ct");
         SpriteAnimator.tileImages[type] = SpriteData.loadImages(SpriteAnimator.tileSprites[type], "/tank/enemy" + type + ".pkg", "f");
      }

   }

   /**
    * Compares against the positive keyCode, so they match the device soft keys -6 and -7.
    */
   public static boolean isSoftLeft() {
      return keyCode == 6;
   }

   public static boolean isSoftRight() {
      return keyCode == 7;
   }

   /**
    * Each digit test accepts the digit's character code and one more code, matching the second
    * codes used in keyPressed.
    */
   public static boolean isKey0() {
      return keyCode == 109 || keyCode == 48;
   }

   public static boolean isKey1() {
      return keyCode == 114 || keyCode == 49;
   }

   public static boolean isKey2() {
      return keyCode == 116 || keyCode == 50;
   }

   public static boolean isKey3() {
      return keyCode == 121 || keyCode == 51;
   }

   public static boolean isKey4() {
      return keyCode == 102 || keyCode == 52;
   }

   public static boolean isKey5() {
      return keyCode == 103 || keyCode == 53;
   }

   public static boolean isKey6() {
      return keyCode == 104 || keyCode == 54;
   }

   public static boolean isKey7() {
      return keyCode == 118 || keyCode == 55;
   }

   public static boolean isKey8() {
      return keyCode == 98 || keyCode == 56;
   }

   public static boolean isKey9() {
      return keyCode == 110 || keyCode == 57;
   }

   public static boolean isKeyHash() {
      return keyCode == 106 || keyCode == 35;
   }

   public static boolean isUp() {
      return gameAction == 1;
   }

   public static boolean isDown() {
      return gameAction == 6;
   }

   public static boolean isLeft() {
      return gameAction == 2;
   }

   public static boolean isRight() {
      return gameAction == 5;
   }

   public static boolean isFire() {
      return gameAction == 8;
   }

   /**
    * The Held and Pressed helpers read the same keyState bits, so both report a key for as long as
    * it is held.
    */
   public static boolean isUpHeld() {
      return (keyState & 1) != 0;
   }

   public static boolean isDownHeld() {
      return (keyState & 2) != 0;
   }

   public static boolean isRightHeld() {
      return (keyState & 8) != 0;
   }

   public static boolean isFireHeld() {
      return (keyState & 16) != 0;
   }

   public static boolean isLeftHeld() {
      return (keyState & 4) != 0;
   }

   public static boolean isUpPressed() {
      return (keyState & 1) != 0;
   }

   public static boolean isLeftPressed() {
      return (keyState & 4) != 0;
   }

   public static boolean isRightPressed() {
      return (keyState & 8) != 0;
   }

   public static boolean isDownPressed() {
      return (keyState & 2) != 0;
   }

   /**
    * Clears only the one-shot state; the held bits in keyState are kept.
    */
   public static void clearInput() {
      gameAction = 0;
      keyCode = 0;
   }

   /**
    * True from a key press until the end of the next paint.
    */
   public static boolean isAnyKeyDown() {
      return keyCode != 0;
   }

   /**
    * Asks for a repaint and sleeps for the rest of a 60 ms slot, giving roughly 16 frames a
    * second. A frame that takes longer is not followed by any sleep.
    */
   public final void run() {
      while(!quitting) {
         frameStart = System.currentTimeMillis();
         this.repaint();

         try {
            long elapsed = System.currentTimeMillis() - frameStart;
            if(elapsed < 60L) {
               Thread.sleep(60L - elapsed);
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Draws the # panel in the bottom-right corner and the arrow next to it, nudged by the next
    * entry of Game.bounceOffsets each call.
    */
   private static void drawContinueHint(Graphics g) {
      resetClip(g);
      g.drawImage(poundPanelImage, 300, 238, 36);
      g.drawImage(poundArrowImage, 308 + Game.bounceOffsets[bannerIndex], 237, 36);
      if(++bannerIndex == Game.bounceOffsets.length) {
         bannerIndex = 0;
      }

   }

   /**
    * Loops the track endlessly and sets the volume to 50 on the 0 to 100 VolumeControl scale.
    * Failures are ignored and the game goes on silent.
    */
   public static void playMusic() {
      Player player = musicPlayer;
      if(player != null) {
         try {
            player.setLoopCount(-1);
            player.start();
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(50);
         } catch (Exception e) {
            // music is optional
         }

      }
   }

   private static void stopMusic() {
      Player player = musicPlayer;
      if(player != null) {
         try {
            player.stop();
         } catch (Exception e) {
            // music is optional
         }

      }
   }

   /**
    * Reads the resource through the String class's getResourceAsStream and realizes the player so
    * it can start quickly. On failure it prints the error and returns null.
    */
   private static Player createPlayer(String path, int unused) {
      Player player = null;

      try {
         player = Manager.createPlayer(new DataInputStream("".getClass().getResourceAsStream(path)), "audio/midi");
         player.realize();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return player;
   }

   /**
    * Sets the flag and starts or stops the player to match it.
    */
   private static void setMusicOn(boolean on) {
      if(on) {
         musicOn = true;
         playMusic();
      } else {
         musicOn = false;
         stopMusic();
      }

   }

   /**
    * When the app is hidden, music stops, and a running level calls Game.pause if Game.isPlaying
    * reports true.
    */
   public final void hideNotify() {
      if(musicOn) {
         stopMusic();
      }

      if(screen == 8 && Game.isPlaying()) {
         Game.pause();
      }

   }

   /**
    * Music resumes on return except on the pause menu and the back-to-menu confirm, where it
    * should stay stopped. Any key left over from the interruption is dropped.
    */
   public final void showNotify() {
      if(screen != 9 && (screen != 11 || this.confirmMode != 2) && musicOn) {
         playMusic();
      }

      clearInput();
   }

   /**
    * Fills the whole 320x240 screen and leaves the clip reset.
    */
   private static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      resetClip(g);
      g.fillRect(0, 0, 320, 240);
   }

   public static final void resetClip(Graphics g) {
      g.setClip(0, 0, 320, 240);
   }

   /**
    * Returns null when the resource cannot be read, after printing the error.
    */
   public static final Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
      }

      return image;
   }

   /**
    * Edges that only touch count as overlapping; for example, a 10-wide box at x 0 and a box at x
    * 10 intersect.
    */
   public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1;
   }

   /**
    * Fills a 320x59 band from y down with horizontal lines whose red rises from 106 to 137 (106 +
    * 32 * 58 / 59) while green and blue stay 129 and 96, then outlines the band in black.
    */
   public static void drawGradientPanel(Graphics g, int x, int y, int width, int height, int color1, int color2) {
      g.setClip(0, y, 320, 59);

      for(int line = y; line < y + 59; ++line) {
         int red = 106 - -32 * (line - y) / 59;
         int green = 129 - 0 * (line - y) / 59;
         int blue = 96 - 0 * (line - y) / 59;
         g.setColor(red < 0 ? 0 : red, green < 0 ? 0 : green, blue < 0 ? 0 : blue);
         g.drawLine(0, line, 320, line);
      }

      resetClip(g);
      g.setColor(0);
      g.drawRect(0, y, 319, 58);
   }

   // returns -1 once the colour has reached white
   private static int brighten(int color, int unused) {
      int red = color >> 16 & 255;
      int green = color >> 8 & 255;
      int blue = color & 255;
      red += 3;
      green += 3;
      blue += 3;
      if(red > 255) {
         red = 255;
      }

      if(green > 255) {
         green = 255;
      }

      if(blue > 255) {
         blue = 255;
      }

      // Setting the alpha byte makes pure white equal -1, the value callers test to end a fade.
      // Other colours keep the alpha byte, which Graphics.setColor ignores.
      int result = -16777216 | red << 16 | green << 8 | blue;
      if(result == -1) {
         return -1;
      }

      return result;
   }

   public static final int textWidth(String text) {
      return font.stringWidth(text);
   }

   public static final int fontHeight() {
      return font.getHeight();
   }

   /**
    * Draws the absolute value, starting at x when alignLeft is set or ending at x otherwise. It
    * returns the drawn width, so 305 returns 15. Each digit is drawn by clipping one cell and
    * shifting the strip; digit 7 places the strip 35 pixels left.
    */
   public static int drawNumber(Graphics g, int x, int y, int value, boolean alignLeft) {
      smallDigits = toDigits(Math.abs(value));
      smallNumberWidth = smallDigits.length * smallDigitWidth;
      if(alignLeft) {
         for(int i = 0; i < smallDigits.length; ++i) {
            g.setClip(x + i * smallDigitWidth, y, smallDigitWidth, smallDigitHeight);
            g.drawImage(smallDigitImage, x + i * smallDigitWidth - smallDigits[i] * smallDigitWidth, y, 0);
         }
      } else {
         int left = x - smallNumberWidth;

         for(int i = 0; i < smallDigits.length; ++i) {
            g.setClip(left + i * smallDigitWidth, y, smallDigitWidth, smallDigitHeight);
            g.drawImage(smallDigitImage, left + i * smallDigitWidth - smallDigits[i] * smallDigitWidth, y, 0);
         }
      }

      resetClip(g);
      return smallDigitWidth * smallDigits.length;
   }

   /**
    * Draws the value with a '.' between every three digits from the right, using the alternate
    * strip when asked. Each character's cell comes from its index in digitChars.
    */
   public static void drawScoreNumber(Graphics g, int x, int y, int value, boolean alternate) {
      numberText = String.valueOf(value);
      numberBuffer = null;
      numberBuffer = new StringBuffer();
      groupCounter = 0;
      Image image;
      if(alternate) {
         image = digitImageAlt;
      } else {
         image = digitImage;
      }

      for(int i = 0; i < numberText.length(); ++i) {
         numberBuffer.append(numberText.charAt(i));
      }

      // groups the digits in threes
      for(int i = numberBuffer.length() - 1; i > 0; --i) {
         // Inserting from the right keeps earlier indices valid; for example, 1234567 gets a '.'
         // at index 4 and then at index 1, giving 1.234.567.
         if(++groupCounter % 3 == 0) {
            numberBuffer.insert(i, '.');
         }
      }

      numberText = numberBuffer.toString();

      for(int i = 0; i < numberText.length(); ++i) {
         currentChar = numberText.charAt(i);
         charIndex = indexOfChar(digitChars, currentChar);
         g.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
         g.drawImage(image, x + i * digitWidth - charIndex * digitWidth, y, 0);
      }

      resetClip(g);
   }

   private static int indexOfChar(String text, char c) {
      for(int i = 0; i < text.length(); ++i) {
         if(c == text.charAt(i)) {
            return i;
         }
      }

      return -1;
   }

   // single digits are drawn with a leading zero
   public static int drawLargeNumber(Graphics g, int x, int y, int value, boolean alignLeft) {
      largeDigits = toDigits(Math.abs(value));
      largeNumberWidth = largeDigits.length * digitWidth;
      if(alignLeft) {
         if(largeDigits.length == 1) {
            g.setClip(x, y, digitWidth, digitHeight);
            g.drawImage(digitImage, x, y, 0);
            g.setClip(x + digitWidth, y, digitWidth, digitHeight);
            g.drawImage(digitImage, x + digitWidth - largeDigits[0] * digitWidth, y, 0);
         } else {
            for(int i = 0; i < largeDigits.length; ++i) {
               g.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
               g.drawImage(digitImage, x + i * digitWidth - largeDigits[i] * digitWidth, y, 0);
            }
         }
      } else {
         // Right alignment ends the number at x; for example, value 7 at x 65 puts '0' at 53 and
         // '7' at 59.
         int left = x - largeNumberWidth;
         if(largeDigits.length == 1) {
            int start = left - digitWidth;
            g.setClip(start, y, digitWidth, digitHeight);
            g.drawImage(digitImage, start, y, 0);
            g.setClip(start + digitWidth, y, digitWidth, digitHeight);
            g.drawImage(digitImage, start + digitWidth - largeDigits[0] * digitWidth, y, 0);
         } else {
            for(int i = 0; i < largeDigits.length; ++i) {
               g.setClip(left + i * digitWidth, y, digitWidth, digitHeight);
               g.drawImage(digitImage, left + i * digitWidth - largeDigits[i] * digitWidth, y, 0);
            }
         }
      }

      resetClip(g);
      return digitWidth * largeDigits.length;
   }

   /**
    * Draws cell 10 (':' in digitChars) at 65, 228, the left value padded to two digits and ending
    * at 65, and the right value starting at 71. Values 3 and 5 read 03:05.
    */
   public static void drawScore(Graphics g, int x, int y, int left, int right) {
      g.setClip(65, 228, digitWidth, digitHeight);
      g.drawImage(digitImage, 65 - digitWidth * 10, 228, 0);
      resetClip(g);
      drawLargeNumber(g, 65, 228, left, false);
      drawLargeNumber(g, 65 + digitWidth, 228, right, true);
   }

   /**
    * Splits a non-negative value into its decimal digits, most significant first; for example, 305
    * first counts 3 digits, then takes 305 / 100 % 10 = 3, 305 / 10 % 10 = 0 and 305 % 10 = 5.
    */
   private static int[] toDigits(int value) {
      if(value < 10) {
         return new int[]{value};
      }

      digitScale = 1;
      digitRemainder = value;

      while(digitRemainder / 10 > 0) {
         digitRemainder /= 10;
         ++digitScale;
      }

      digitBuffer = new int[digitCount = digitScale];

      for(int i = 0; i < digitBuffer.length; ++i) {
         int power = digitBuffer.length - 1 - i;
         digitScale = 1;

         for(int j = 0; j < power; ++j) {
            digitScale *= 10;
         }

         digitBuffer[i] = value / digitScale % 10;
      }

      return digitBuffer;
   }

   /**
    * The remainder of nextInt by the range size, made non-negative, gives min to max inclusive;
    * for example, randomRange(3, 5) yields 3, 4 or 5.
    */
   public static int randomRange(int min, int max) {
      if(random == null) {
         random = new Random();
      }

      return min + Math.abs(random.nextInt() % (max - min + 1));
   }

   /**
    * Draws from 101 values from 0 to 100, so chance(0) is true about 1 time in 101 and chance(100)
    * always.
    */
   public static final boolean chance(int percent) {
      return randomRange(0, 100) <= percent;
   }

   /**
    * Greedy wrapping by character width. Each line takes characters until a newline or until the
    * next character would pass maxWidth. A space or newline at the break is dropped; any other
    * character starts the next line. If 5 characters fit, "abcde fg" gives "abcde" and "fg", and
    * "abcdefg" gives "abcde" and "fg".
    */
   public static String[] wrapText(String text, int maxWidth) {
      int lineWidth = 0;
      int lineStart = 0;
      int pos = 0;
      int length = text.length();
      Vector lines = new Vector(font.stringWidth(text) / maxWidth, 4);

      while(pos < length) {
         char ch;
         for(; pos < length && (ch = text.charAt(pos)) != '\n'; ++pos) {
            int charWidth = font.charWidth(ch);
            if(lineWidth + charWidth > maxWidth) {
               break;
            }

            lineWidth += charWidth;
         }

         // a break inside a word keeps the character for the next line
         boolean keepChar = false;
         if(pos < length) {
            switch(text.charAt(pos)) {
            case '\n':
            case ' ':
               break;
            default:
               keepChar = true;
               break;
            }
         }

         // An empty line is stored for a newline right after a break, so blank lines in the text
         // are kept.
         lines.addElement(pos > lineStart ? text.substring(lineStart, pos) : "");
         ++pos;
         lineStart = pos;
         if(keepChar) {
            --lineStart;
            --pos;
         }

         lineWidth = 0;
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = lines.elementAt(i).toString();
      }

      return result;
   }

   /**
    * Draws as many lines as fit, starting at the shared scrollOffset, spaced fontHeight - 2 apart,
    * and a scroll bar to the right when lines are hidden. It also sets scrollMax, which scrollUp
    * and scrollDown rely on.
    */
   public static void drawScrollText(Graphics g, String[] lines, int x, int y, int width, int height, int color) {
      int maxLines = height / font.getHeight();
      int visibleLines = maxLines > lines.length ? lines.length : maxLines;
      scrollMax = lines.length > maxLines ? lines.length - maxLines : 0;
      g.setColor(color);

      for(int i = 0; i < visibleLines; ++i) {
         g.drawString(lines[i + scrollOffset], x, y + i * (font.getHeight() - 2), 0);
      }

      int barX = x + width + 5;
      int barY = y;
      // The track is a whole number of thumb heights. For example, with a 20-pixel font, height
      // 120 fits 6 lines; 10 lines give scrollMax 4 and a 24-pixel thumb, and offset 2 puts the
      // thumb at y + 48.
      int thumbHeight = height / (scrollMax + 1);
      int trackHeight = thumbHeight * (scrollMax + 1);
      int thumbY = barY + scrollOffset * thumbHeight;
      if(scrollMax == 0) {
         return;
      }

      g.drawImage(scrollArrowImage, barX - 1, barY - 6, 0);
      // The lower arrow is the same image flipped vertically (DirectGraphics manipulation 16384).
      drawImageTransformed(g, scrollArrowImage, barX - 1, barY + trackHeight + 1, 16384);
      g.setColor(9803157);
      g.fillRect(barX, barY, 4, trackHeight - 1);
      g.setColor(4815243);
      g.fillRect(barX, thumbY, 4, thumbHeight - 1);
      g.setColor(0);
      g.drawRect(barX, barY, 4, trackHeight - 1);
   }

   // the first two lines are centred as a heading
   private static void drawTextPanel(Graphics g, String[] lines, int x, int y, int width, int height) {
      // Uses fixed coordinates, not its position arguments: a 178-pixel-high area from y 46,
      // centred headings at x 160, body lines at x 20 and the scroll bar at x 305.
      int maxLines = 178 / font.getHeight();
      int visibleLines = maxLines > lines.length ? lines.length : maxLines;
      scrollMax = lines.length > maxLines ? lines.length - maxLines : 0;
      g.setColor(16777215);

      for(int i = 0; i < visibleLines; ++i) {
         int line = i + scrollOffset;
         if(line < 2) {
            g.drawString(lines[line], 160, 46 + i * font.getHeight(), 17);
         } else {
            g.drawString(lines[line], 20, 46 + i * font.getHeight(), 0);
         }
      }

      int thumbHeight = 178 / (scrollMax + 1);
      int trackHeight = thumbHeight * (scrollMax + 1);
      int thumbY = 46 + scrollOffset * thumbHeight;
      if(scrollMax == 0) {
         return;
      }

      g.drawImage(scrollArrowImage, 304, 40, 0);
      drawImageTransformed(g, scrollArrowImage, 304, trackHeight + 46 + 1, 16384);
      g.setColor(9803157);
      g.fillRect(305, 46, 4, trackHeight - 1);
      g.setColor(4815243);
      g.fillRect(305, thumbY, 4, thumbHeight - 1);
      g.setColor(0);
      g.drawRect(305, 46, 4, trackHeight - 1);
   }

   /**
    * Limited by the scrollMax of the last panel drawn, so a key can scroll no further than that
    * panel's hidden lines.
    */
   private static void scrollDown() {
      if(scrollOffset < scrollMax) {
         ++scrollOffset;
      }

   }

   private static void scrollUp() {
      if(scrollOffset > 0) {
         --scrollOffset;
      }

   }

   /**
    * Draws cell 10 of the panel strip at 56, 32, then the left value ending there and the right
    * value starting one 26-pixel cell later, through ResourceUtil.drawNumber.
    */
   public static void drawPanelNumbers(Graphics g, int x, int y, int left, int right) {
      g.setClip(56, 32, panelDigitWidth, panelDigitHeight);
      g.drawImage(panelDigitImage, 56 - panelDigitWidth * 10, 32, 0);
      resetClip(g);
      ResourceUtil.drawNumber(g, panelDigitImage, left, 56, 32, false, (byte)11);
      resetClip(g);
      ResourceUtil.drawNumber(g, panelDigitImage, right, 56 + panelDigitWidth, 32, true, (byte)11);
      resetClip(g);
   }

   /**
    * Marks the level cleared and raises its count in levelStars, which the level-select cap
    * compares against.
    */
   public static void markLevelDone(int level) {
      if(level < levelCount) {
         levelCleared[level] = true;
      }

      ++levelStars[level];
   }

   /**
    * Opening without create fails when the store does not exist, so the caught exception means no
    * record.
    */
   private static boolean hasProgressRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore(progressStoreName, false);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private static boolean hasSettingsRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore(settingsStoreName, false);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Calls Player2.resetCounts and puts playerStat back to the first tank type's value.
    */
   public static void restoreGame() {
      try {
         Player2.resetCounts();
         Game.playerStat = Enemy.tankStats[0][3];
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reached only from confirm mode 1, which the main menu opens only when hasSave is true. It
    * removes both stores and resets the level flags, counts and playerStat in memory.
    */
   private static void clearSaveData() {
      try {
         RecordStore.deleteRecordStore(progressStoreName);
         if(hasSettings) {
            RecordStore.deleteRecordStore(settingsStoreName);
            Player2.resetCounts();
            hasSettings = false;
         }

         hasSave = false;
         levelCleared = new boolean[levelCount];

         for(byte i = 1; i < levelCount; ++i) {
            levelCleared[i] = false;
         }

         levelStars = new byte[levelCount];

         for(byte i = 1; i < levelCount; ++i) {
            levelStars[i] = 0;
         }

         Game.playerStat = Enemy.tankStats[0][3];
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes one record: an int (playerStat, or 0 in demo mode), then levelStars.length bytes, then
    * levelCleared.length booleans. loadProgress reads the same order into arrays of the current
    * sizes.
    */
   public static boolean saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         RecordStore store = RecordStore.openRecordStore(progressStoreName, true);
         if(Game.demo) {
            out.writeInt(0);
         } else {
            out.writeInt(Game.playerStat);
         }

         for(int i = 0; i < levelStars.length; ++i) {
            out.writeByte(levelStars[i]);
         }

         for(int i = 0; i < levelCleared.length; ++i) {
            out.writeBoolean(levelCleared[i]);
         }

         if(!hasSave) {
            hasSave = true;
         }

         byte[] data = bytes.toByteArray();
         // A new store gets record id 1 from its first addRecord, so later saves overwrite record
         // 1 and the store holds a single record.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Reads record 1 in the order saveProgress wrote it. Any failure prints the error and returns
    * false, leaving the fields read so far in place.
    */
   private static boolean loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore(progressStoreName, false);
         ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);
         Game.playerStat = in.readInt();

         for(int i = 0; i < levelStars.length; ++i) {
            levelStars[i] = in.readByte();
         }

         for(int i = 0; i < levelCleared.length; ++i) {
            levelCleared[i] = in.readBoolean();
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Demo mode never writes settings. Otherwise one int per Player2.statLevels entry is stored in
    * record 1, and hasSettings is set.
    */
   public static boolean saveSettings() {
      if(Game.demo) {
         return false;
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         RecordStore store = RecordStore.openRecordStore(settingsStoreName, true);

         for(int i = 0; i < Player2.statLevels.length; ++i) {
            out.writeInt(Player2.statLevels[i]);
         }

         if(!hasSettings) {
            hasSettings = true;
         }

         byte[] data = bytes.toByteArray();
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Reads the ints back into Player2.statLevels. The array must have the same length as when the
    * record was saved.
    */
   private static boolean loadSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore(settingsStoreName, false);
         ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);

         for(int i = 0; i < Player2.statLevels.length; ++i) {
            Player2.statLevels[i] = in.readInt();
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

}
