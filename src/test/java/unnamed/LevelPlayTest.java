package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelPlayTest {
    @Before
    public void newGame() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, TankFightCanvas.screen);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitLoaded();
        GameDriver.frames(2);
    }

    @Test
    public void levelZeroLoadsAndShows() throws Exception {
        assertEquals(8, TankFightCanvas.screen);
        assertEquals(1, Game.gameState);
        assertEquals(4, Game.enemies.size());
        assertEquals(1, Game.targetCount);
        assertEquals(72, Game.player.x);
        assertEquals(72, Game.player.y);
        GameDriver.frames(100);
        assertTrue(Game.isPlaying());
    }
}
