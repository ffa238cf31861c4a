package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest {
    @BeforeClass
    public static void newGame() throws Exception {
        GameDriver.newGame();
    }

    // each test plays level 0 from its start
    @Before
    public void restartLevel() {
        GameDriver.playLevel(0);
        LevelPlayTest.placePlayer(160, 120);
    }

    // a player's shot (type 0) at world point x, y moving in direction
    static Bullet shot(int x, int y, int direction) {
        // Clearing the markers first means each assertion sees only the effects of the shot just
        // made.
        Effect.markers.removeAllElements();
        return new Bullet(x, y, direction, 0);
    }

    /**
     * Tiles are 24 pixels square, so col * 24 + 12 is the centre of a tile. For example, 3 * 24 +
     * 12 = 84 is the middle of column 3.
     */
    @Test
    public void aShotStopsAtWallsAndAtTerrainInItsRangeAndFliesOverTheRest() {
        // a rock (3) is in range: removed, with the impact effect
        assertTrue(shot(3 * 24 + 12, 8 * 24 + 12, 0).shouldRemove());
        assertEquals(1, ((Marker) Effect.markers.elementAt(0)).action);
        // a wall: removed, no impact effect
        assertTrue(shot(12, 5 * 24, 2).shouldRemove());
        assertTrue(Effect.markers.isEmpty());
        // a block's tiles (2) are left to the block; free ground too
        assertFalse(shot(6 * 24 + 12, 6 * 24 + 12, 0).shouldRemove());
        assertFalse(shot(5 * 24 + 12, 5 * 24 + 12, 0).shouldRemove());
        assertTrue(Effect.markers.isEmpty());
        // leaving the view on the side it flies to
        LevelPlayTest.placePlayer(300, 120);
        assertTrue(shot(Camera.viewX + 3, 5 * 24 + 12, 2).shouldRemove());
        // At the same point, direction 2 is removed and direction 3 is kept. Only the view edge
        // the shot moves towards counts.
        assertFalse(shot(Camera.viewX + 3, 5 * 24 + 12, 3).shouldRemove());
    }

    @Test
    public void aTankBlockedAtOneCornerSlidesRoundIt() {
        // the rock at row 8, column 3 (x 72-95) is above the tank's left corner only
        LevelPlayTest.placePlayer(100, 9 * 24 + 15);
        GameDriver.hold(GameDriver.UP, 20);
        assertTrue(Game.player.x > 100);
        assertTrue(Game.player.y < 8 * 24);
        // blocked full on: the tank stays below the rock
        LevelPlayTest.placePlayer(84, 9 * 24 + 15);
        GameDriver.hold(GameDriver.UP, 12);
        assertEquals(84, Game.player.x);
        // The tank's top is y - 11, as the test below assumes. So 9 * 24 + 11 = 227 puts the top
        // at 216, the rock's bottom edge.
        assertEquals(9 * 24 + 11, Game.player.y);
        // a tank whose top comes to lie on the grid inside the rock is pushed out below it
        LevelPlayTest.placePlayer(84, 8 * 24 + 4 + 11);
        GameDriver.hold(GameDriver.UP, 1);
        assertEquals(9 * 24 + 11, Game.player.y);
    }

    @Test
    public void aLevelIsWonOnlyWhenEveryTargetIsDestroyed() {
        GameDriver.playLevel(1);
        assertEquals(2, Game.targetCount);
        Enemy[] targets = new Enemy[2];
        for (int i = 0, found = 0; i < Game.enemies.size(); i++) {
            Enemy enemy = (Enemy) Game.enemies.elementAt(i);
            // Column 8 equal to 2 marks a target. The array has room for two, so a third such
            // enemy would overflow it.
            if (Enemy.tankStats[enemy.level][8] == 2) {
                targets[found++] = enemy;
            }
        }
        targets[0].takeDamage(1000);
        // After 60 frames with one target left, the screen is still 8.
        GameDriver.frames(60);
        assertTrue(targets[0].dead);
        assertEquals(8, TankFightCanvas.screen);
        targets[1].takeDamage(1000);
        GameDriver.frames(60);
        assertEquals(10, TankFightCanvas.screen);
        assertTrue(((boolean[]) LevelPlayTest.field("levelCleared"))[1]);
    }
}
