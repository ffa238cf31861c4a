package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startingTheMidletAndPressingThroughThePromptAndTitleReachesTheMainMenu() throws Exception {
        GameDriver.start();
        assertEquals(0, TankFightCanvas.screen);
        GameDriver.frames(62);
        assertEquals(1, TankFightCanvas.screen);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(TankFightCanvas.musicOn);
        GameDriver.waitLoaded();
        assertEquals(14, TankFightCanvas.screen);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, TankFightCanvas.screen);
        assertEquals(4, TankFightCanvas.levelCount);
        assertEquals(15, ResourceUtil.labels.length);
        assertEquals(100, Enemy.levelData[0][5]);
        assertEquals(Enemy.levelData[0][3], Game.playerStat);
        // the cursor tank glides to the first item
        GameDriver.frames(20);
        assertEquals(150, GameDriver.canvas.cursorView.x);
        assertEquals(37, GameDriver.canvas.cursorView.y);
    }
}
