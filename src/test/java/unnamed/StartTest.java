/*
 * Starts the MIDlet and presses through its opening screens to the main menu, checking the data
 * loaded on the way. A second test writes its own level-up file and checks the counts
 * loadStatTable derives from it, then checks locateEnd on a sequence of 130 rows that has no end
 * row.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void startingTheMidletAndPressingThroughThePromptAndTitleReachesTheMainMenu() throws Exception {
        GameDriver.start();
        assertEquals(0, TankFightCanvas.screen);
        // After 62 frames, screen 0 gives way to 1. FIRE there turns music on and starts loading,
        // which ends on screen 14.
        GameDriver.frames(62);
        assertEquals(1, TankFightCanvas.screen);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(TankFightCanvas.musicOn);
        GameDriver.waitLoaded();
        assertEquals(14, TankFightCanvas.screen);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, TankFightCanvas.screen);
        // Four levels, 15 labels and the player's stat taken from tankStats[0][3] show that the
        // game data was loaded.
        assertEquals(4, TankFightCanvas.levelCount);
        assertEquals(15, ResourceUtil.labels.length);
        assertEquals(100, Enemy.tankStats[0][5]);
        assertEquals(Enemy.tankStats[0][3], Game.playerStat);
        // the cursor tank glides to the first item
        GameDriver.frames(20);
        assertEquals(150, GameDriver.canvas.cursorView.x);
        assertEquals(37, GameDriver.canvas.cursorView.y);
    }

    @Test
    public void theLoadersCountTheLevelsAndRowsTheirDataHolds() throws Exception {
        // levelUp rows: 0 and 2 two values a level, 1 three (levels 0 to 2, then -1 at index 9), 3 to 6 plain
        short[][] rows = {{100, 0, 150, 1, 200, 2, 250, 3, -1, -1}, {10, 0, 0, 20, 1, 5, 30, 2, 8, -1},
                {300, 0, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
        new File("target/test-data/dat").mkdirs();
        // The file starts with a row count of 7 and a row width of 10, both as shorts, then 70
        // shorts. Rows 3 to 6 all reuse the row of -1 values.
        DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-data/dat/levelUp_test.dat"));
        out.writeShort(7);
        out.writeShort(10);
        for (int row = 0; row < 7; row++) {
            for (int i = 0; i < 10; i++) {
                out.writeShort(rows[row < 3 ? row : 3][i]);
            }
        }
        out.close();
        Player2.loadStatTable("/dat/levelUp_test.dat");
        assertEquals(3, Player2.maxLevels[0]);
        assertEquals(2, Player2.maxLevels[1]);
        assertArrayEquals(new int[]{5, 8}, Player2.statTables[1]);
        // The game's own table is loaded again, so later code sees its real values.
        Player2.loadStatTable("/dat/levelUp_0.dat");
        // a story sequence with more rows than a byte counts, and no end row
        FrameSequence sequence = new FrameSequence();
        // 130 rows are more than a signed byte can count up to 127, and since none is an end row,
        // endRow stays -1.
        sequence.rows = new short[130][1];
        sequence.locateEnd();
        assertEquals(-1, sequence.endRow);
    }
}
