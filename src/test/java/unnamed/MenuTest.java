/*
 * Drives the game's canvas through its menus with simulated key presses, then checks the screen
 * number, the selection and the saved progress. The game is brought to the main menu once for the
 * class. Before each test, the progress record store is deleted and the canvas's cleared flags,
 * hasSave and selectedIndex are reset through reflection. Because TankFightCanvas, Game and
 * PaymentManager hold their state in statics shared by every test, each test relies on that reset
 * rather than on running order. The helper select moves the selection with DOWN until it reaches
 * an item, then fires it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uc.payment.PayPlatform;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toMainMenu();
    }

    // each test starts on the main menu with no save
    @Before
    public void mainMenu() throws Exception {
        // Deleting a record store that does not exist throws, so the exception is swallowed:
        // having no save is the wanted state, not an error.
        try {
            RecordStore.deleteRecordStore("TankFightLevel1_ld");
        } catch (Exception e) {
        }
        // The array is fetched by reflection and cleared in place, so the canvas keeps the same
        // array object.
        boolean[] cleared = (boolean[]) GameDriver.canvasField("levelCleared");
        for (int i = 0; i < cleared.length; i++) {
            cleared[i] = false;
        }
        GameDriver.setCanvasField("hasSave", Boolean.FALSE);
        GameDriver.setCanvasField("selectedIndex", new Integer(0));
        // Screen 3 is the value every test checks for the main menu, and one frame is run before
        // any key is pressed.
        GameDriver.canvas.setScreen((byte) 3);
        GameDriver.frame();
    }

    static int selectedIndex() throws Exception {
        return ((Integer) GameDriver.canvasField("selectedIndex")).intValue();
    }

    /**
     * The item must be reachable with DOWN, or this loop never ends. Without a save, Continue (1)
     * is skipped, so select(1) is only used after saveProgress or after hasSave is set.
     */
    static void select(int item) throws Exception {
        while (selectedIndex() != item) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void upAndDownMoveTheSelectionSkippingContinueWithoutASave() throws Exception {
        // DOWN from New Game (0) lands on 2 because Continue is skipped without a save, and UP
        // from 0 wraps to the last item, 5.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, selectedIndex());
        GameDriver.press(GameDriver.UP);
        assertEquals(0, selectedIndex());
        GameDriver.press(GameDriver.UP);
        assertEquals(5, selectedIndex());
        // The cursor tank moves over frames, so 20 frames are run before its resting point, 135 by
        // 187, is checked.
        GameDriver.frames(20);
        assertEquals(135, GameDriver.canvas.cursorView.x);
        assertEquals(187, GameDriver.canvas.cursorView.y);
        // left and right toggle the sound item
        boolean sound = TankFightCanvas.musicOn;
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, selectedIndex());
        assertEquals(!sound, TankFightCanvas.musicOn);
        // with a save, Continue is reached
        TankFightCanvas.saveProgress();
        GameDriver.press(GameDriver.UP);
        assertEquals(1, selectedIndex());
    }

    @Test
    public void aNewGameShowsTheIntroAndHashStartsLevelZero() throws Exception {
        // New Game opens screen 2. After 5 frames HASH leaves it, and waitLoaded returns once
        // level 0 is playing on screen 8.
        select(0);
        assertEquals(2, TankFightCanvas.screen);
        GameDriver.frames(5);
        GameDriver.press(GameDriver.HASH);
        GameDriver.waitLoaded();
        assertEquals(8, TankFightCanvas.screen);
        assertEquals(0, Game.currentLevel);
    }

    @Test
    public void aNewGameOverASaveAsksFirstAndClearsTheSave() throws Exception {
        // A cleared level that has been saved makes New Game ask first (screen 11). SOFT_RIGHT
        // backs out to the menu. SOFT_LEFT accepts, opens the intro and clears both the flag and
        // hasSave.
        TankFightCanvas.markLevelDone(0);
        TankFightCanvas.saveProgress();
        select(0);
        assertEquals(11, TankFightCanvas.screen);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, TankFightCanvas.screen);
        select(0);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(2, TankFightCanvas.screen);
        assertFalse(((boolean[]) GameDriver.canvasField("levelCleared"))[0]);
        assertEquals(Boolean.FALSE, GameDriver.canvasField("hasSave"));
    }

    @Test
    public void continueLoadsTheSavedProgressIntoLevelSelect() throws Exception {
        Game.playerStat = 7;
        TankFightCanvas.markLevelDone(0);
        TankFightCanvas.markLevelDone(1);
        TankFightCanvas.saveProgress();
        // The in-memory flags and playerStat are changed after saving, so the values checked after
        // Continue prove they were read back from the record.
        boolean[] cleared = (boolean[]) GameDriver.canvasField("levelCleared");
        cleared[0] = false;
        cleared[1] = false;
        Game.playerStat = 0;
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, selectedIndex());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, TankFightCanvas.screen);
        assertEquals(7, Game.playerStat);
        assertTrue(cleared[0] && cleared[1] && !cleared[2]);
    }

    @Test
    public void aShortProgressRecordLeavesTheRestAsItWas() throws Exception {
        // A five-byte record: the asserts show the first four bytes read as playerStat 9, a
        // big-endian int, and the fifth as levelStars[0]. The preset stars[1] of 5 must survive
        // because the record holds no byte for it.
        RecordStore store = RecordStore.openRecordStore("TankFightLevel1_ld", true);
        byte[] record = {0, 0, 0, 9, 1};
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        GameDriver.setCanvasField("hasSave", Boolean.TRUE);
        byte[] stars = (byte[]) GameDriver.canvasField("levelStars");
        stars[1] = 5;
        select(1);
        assertEquals(10, TankFightCanvas.screen);
        assertEquals(9, Game.playerStat);
        assertEquals(1, stars[0]);
        assertEquals(5, stars[1]);
    }

    @Test
    public void levelSelectMovesWrapsAndMarksTheLevels() throws Exception {
        TankFightCanvas.markLevelDone(0);
        TankFightCanvas.saveProgress();
        select(1);
        // the cursor starts on the first level not cleared
        assertEquals(1, ((Integer) field("levelCursor")).intValue());
        // The description shown is label 12, wrapped to 280 pixels.
        assertArrayEquals(TankFightCanvas.wrapText(ResourceUtil.labels[7 + 4 + 1], 280), GameDriver.canvas.textLines);
        // cleared, open, locked, locked
        assertEquals(0x40c040, GameDriver.pixel(186, 72));
        assertEquals(0x40a0f0, GameDriver.pixel(186 - 2, 92 - 2));
        assertEquals(0xa04040, GameDriver.pixel(186, 112));
        // Three DOWNs from 1 wrap the cursor back to 0. One UP then wraps to the last of the four
        // levels, read as cursor plus page.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, ((Integer) field("levelCursor")).intValue());
        GameDriver.press(GameDriver.UP);
        assertEquals(3, ((Integer) field("levelCursor")).intValue() + ((Integer) field("levelPage")).intValue());
        // a locked level does not start
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, TankFightCanvas.screen);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, TankFightCanvas.screen);
    }

    @Test
    public void levelsAfterTheFirstStayLockedUntilPaymentItemZeroIsPaid() throws Exception {
        TankFightCanvas.markLevelDone(0);
        TankFightCanvas.saveProgress();
        select(1);
        GameDriver.press(GameDriver.FIRE);
        // The sleep gives the pay call time to answer. It answers unpaid, so the level select
        // stays and item 0's flag stays 0.
        Thread.sleep(200);
        assertEquals(10, TankFightCanvas.screen);
        assertEquals(0, PaymentManager.itemFlags[0][0]);
        // the stand-in answers paid only for this test's own call
        PayPlatform.answerPaid = true;
        GameDriver.press(GameDriver.FIRE);
        // The flag is polled for up to 100 times 20 ms, since it is set only after the pay call
        // returns.
        for (int i = 0; i < 100 && PaymentManager.itemFlags[0][0] == 0; i++) {
            Thread.sleep(20);
        }
        // answerPaid is set back before any assert can fail, so later tests still get unpaid
        // answers.
        PayPlatform.answerPaid = false;
        // the flag is saved: a new manager reads it back
        PaymentManager.itemFlags[0][0] = 0;
        new PaymentManager();
        assertEquals(1, PaymentManager.itemFlags[0][0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitLoaded();
        assertEquals(8, TankFightCanvas.screen);
        assertEquals(1, Game.currentLevel);
    }

    @Test
    public void helpPagesWrapScrollAndReturn() throws Exception {
        select(3);
        assertEquals(5, TankFightCanvas.screen);
        // The asserts show that LEFT shows label 5 and that two RIGHTs then show label 2. Each
        // page is wrapped to 240 pixels.
        GameDriver.press(GameDriver.LEFT);
        assertArrayEquals(TankFightCanvas.wrapText(ResourceUtil.labels[5], 240), GameDriver.canvas.textLines);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertArrayEquals(TankFightCanvas.wrapText(ResourceUtil.labels[2], 240), GameDriver.canvas.textLines);
        // Each one-frame hold of DOWN scrolls one line, giving an offset of 2.
        GameDriver.hold(GameDriver.DOWN, 1);
        GameDriver.hold(GameDriver.DOWN, 1);
        assertEquals(2, ((Integer) GameDriver.canvasField("scrollOffset")).intValue());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, TankFightCanvas.screen);
        // the level list's one-line description is shown from its top
        TankFightCanvas.markLevelDone(0);
        TankFightCanvas.saveProgress();
        select(1);
        assertEquals(0, ((Integer) GameDriver.canvasField("scrollOffset")).intValue());
    }

    @Test
    public void aboutScrollsAndReturns() throws Exception {
        select(4);
        assertEquals(6, TankFightCanvas.screen);
        // Two DOWNs and one UP leave the text scrolled by one line.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP);
        assertEquals(1, ((Integer) GameDriver.canvasField("scrollOffset")).intValue());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, TankFightCanvas.screen);
    }

    @Test
    public void thePauseMenuResumesShowsHelpAndGoesBackToTheMainMenu() throws Exception {
        select(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitLoaded();
        GameDriver.frames(2);
        // SOFT_RIGHT during play opens the pause menu (9), and FIRE on its first item resumes play
        // (8). SOFT_LEFT opens the pause menu as well.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(9, TankFightCanvas.screen);
        // Resume
        GameDriver.press(GameDriver.FIRE);
        assertEquals(8, TankFightCanvas.screen);
        GameDriver.frames(2);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // sound
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        boolean sound = TankFightCanvas.musicOn;
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(!sound, TankFightCanvas.musicOn);
        // Help, and back to the pause menu
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, TankFightCanvas.screen);
        // Leaving Help opened from the pause menu returns to screen 9, not to the main menu.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(9, TankFightCanvas.screen);
        // Back to the main menu, after its confirm
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, TankFightCanvas.screen);
        // SOFT_RIGHT on the confirm screen returns to the pause menu. FIRE followed by SOFT_LEFT
        // accepts, reaching the main menu with menuActive cleared.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(9, TankFightCanvas.screen);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(3, TankFightCanvas.screen);
        assertFalse(Game.menuActive);
    }

    @Test
    public void theStoryFollowsTheLastLevelAndHashSkipsToLevelSelect() throws Exception {
        // Levels 0 to 2 are marked cleared first, and then level 3, the last of the four, is
        // played.
        for (int level = 0; level < 3; level++) {
            TankFightCanvas.markLevelDone(level);
        }
        GameDriver.playLevel(3);
        for (int i = 0; i < Game.enemies.size(); i++) {
            Enemy enemy = (Enemy) Game.enemies.elementAt(i);
            // Column 8 of tankStats equal to 2 marks a target tank, so killing all of them wins
            // the level.
            if (Enemy.tankStats[enemy.level][8] == 2) {
                enemy.takeDamage(1000);
            }
        }
        // Frames run until play leaves screen 8, for at most 200. The story is screen 12, and HASH
        // skips it to the level select.
        for (int i = 0; i < 200 && TankFightCanvas.screen == 8; i++) {
            GameDriver.frame();
        }
        assertEquals(12, TankFightCanvas.screen);
        assertTrue(((boolean[]) GameDriver.canvasField("levelCleared"))[3]);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.HASH);
        assertEquals(10, TankFightCanvas.screen);
    }

    /**
     * Reads a private field of the driver's canvas; setAccessible allows reading private fields.
     */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = TankFightCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameDriver.canvas);
    }
}
