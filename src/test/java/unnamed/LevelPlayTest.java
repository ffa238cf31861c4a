package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelPlayTest {
    @BeforeClass
    public static void newGame() throws Exception {
        // Started once per class. Every test then rebuilds level 0 instead of starting the suite
        // again.
        GameDriver.newGame();
    }

    // each test plays level 0 from its start
    @Before
    public void restartLevel() {
        GameDriver.playLevel(0);
    }

    static Enemy enemy(int index) {
        return (Enemy) Game.enemies.elementAt(index);
    }

    /** Puts the player at x, y, with only the given enemies left on the level. */
    static void placePlayer(int x, int y, Enemy... kept) {
        // Changing the vector alone is not enough: refreshList rebuilds the draw list from it.
        Game.enemies.removeAllElements();
        for (int i = 0; i < kept.length; i++) {
            Game.enemies.addElement(kept[i]);
        }
        TankFightCanvas.instance.refreshList();
        Game.player.x = x;
        Game.player.y = y;
        // One frame lets the view and the draw list catch up.
        GameDriver.frame();
    }

    static Object field(String name) {
        try {
            return GameDriver.canvasField(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void fire() throws InterruptedException {
        // the player fires at most once every 300 ms
        Thread.sleep(310);
        GameDriver.hold(GameDriver.FIRE, 1);
    }

    @Test
    public void theLevelShowsItsMapObjectsTanksAndHud() {
        assertEquals(8, TankFightCanvas.screen);
        assertTrue(Game.isPlaying());
        assertEquals(4, Game.enemies.size());
        assertEquals(1, Game.targetCount);
        assertEquals(72, Game.player.x);
        assertEquals(72, Game.player.y);
        // the wall border, the hero tank with its shadow, the full health bar
        assertEquals(0x8a8a8a, GameDriver.pixel(2, 100));
        assertEquals(0x40a040, GameDriver.pixel(72, 72));
        // The hull spans 61..83, so 59 is outside it but inside the shadow.
        assertEquals(0x202020, GameDriver.pixel(72 - 13, 72));
        // The fill spans x 5..54 only at full health.
        assertEquals(0x82ea7c, GameDriver.pixel(54, 7));
        // the view follows the tank
        placePlayer(300, 200);
        assertEquals(300 - 160, Camera.viewX);
        assertEquals(200 - 107, Camera.viewY);
    }

    @Test
    public void arrowsTurnThenDriveAndWallsStopTheTank() {
        placePlayer(72, 72);
        // The first frame in a new direction only turns. Five more frames at 4 px each move 20 px.
        GameDriver.hold(GameDriver.RIGHT, 1);
        assertEquals(3, Game.player.facing);
        assertEquals(72, Game.player.x);
        GameDriver.hold(GameDriver.RIGHT, 5);
        assertEquals(72 + 4 * 5, Game.player.x);
        GameDriver.hold(GameDriver.UP, 20);
        assertEquals(0, Game.player.facing);
        // the top of the tank's 22 px box stops at the wall row's lower edge
        assertEquals(24 + 11, Game.player.y);
        GameDriver.hold(GameDriver.DOWN, 3);
        assertEquals(1, Game.player.facing);
        GameDriver.hold(GameDriver.LEFT, 40);
        assertEquals(24 + 11, Game.player.x);
        // a tank whose left edge comes to lie on the grid inside the wall is pushed out beside it
        placePlayer(11 + 4, 24 + 11);
        GameDriver.hold(GameDriver.LEFT, 1);
        assertEquals(24 + 11, Game.player.x);
    }

    @Test
    public void enterFiresAShotThatFliesUntilTheWall() throws Exception {
        placePlayer(72, 72);
        GameDriver.hold(GameDriver.LEFT, 1);
        fire();
        assertEquals(1, Player2.projectiles.size());
        Bullet shot = (Bullet) Player2.projectiles.elementAt(0);
        // Direction 2 matches the facing that LEFT gave.
        assertEquals(2, shot.direction);
        // no second volley while the first one flies
        fire();
        assertEquals(1, Player2.projectiles.size());
        int x = shot.posX;
        GameDriver.frames(2);
        assertTrue(shot.posX < x);
        GameDriver.frames(10);
        // Within 12 frames the shot reaches the wall and is removed.
        assertEquals(0, Player2.projectiles.size());
        // too soon for another shot
        GameDriver.hold(GameDriver.FIRE, 1);
        fire();
        assertEquals(1, Player2.projectiles.size());
    }

    @Test
    public void shotsBreakABlockWhichThenFreesItsTiles() throws Exception {
        // the block at row 6, column 6; the player below it, facing up
        int[] blockCentre = {6 * 24 + 12, 6 * 24 + 12};
        assertFalse(Camera.isFree(blockCentre));
        placePlayer(6 * 24 + 12, 8 * 24);
        GameDriver.hold(GameDriver.UP, 1);
        for (int shot = 0; shot < 3; shot++) {
            fire();
            GameDriver.frames(3);
        }
        assertTrue(Camera.isFree(blockCentre));
        // the destruction plays, then the block's drop (b8 action 3) appears
        boolean dropped = false;
        for (int i = 0; i < 10 && !dropped; i++) {
            GameDriver.frame();
            for (int m = 0; m < Effect.markers.size(); m++) {
                dropped |= ((Marker) Effect.markers.elementAt(m)).action == 3;
            }
        }
        assertTrue(dropped);
        GameDriver.hold(GameDriver.UP, 20);
        // The tank now drives through where the block stood, above y 144.
        assertTrue(Game.player.y < 6 * 24);
    }

    @Test
    public void aTurretFiresAtTheTankBesideItAndTheHitHurts() throws Exception {
        // only kind 1 fires: an object of another kind, here with block stat row 1, reads no turret stats
        Field actors = Game.class.getDeclaredField("actors");
        actors.setAccessible(true);
        ((Actor[]) actors.get(Game.instance))[1].kind = 2;
        GameDriver.frames(2);
        // the turret at row 9, column 10 fires down at a tank below it
        placePlayer(10 * 24 + 12, 12 * 24 + 12);
        // Stops at the first damage, so exactly one hit is counted.
        for (int i = 0; i < 60 && Game.player.health == 100; i++) {
            GameDriver.frame();
        }
        assertEquals(90, Game.player.health);
        GameDriver.frame();
        assertEquals(1, Game.player.getState());
        assertEquals(10, Game.player.action);
    }

    @Test
    public void aHuntingEnemySensesTurnsAndFiresAndAShotWearsAnEnemyDown() throws Exception {
        Enemy hunter = enemy(2);
        Enemy shooter = enemy(1);
        // the hunter at 360, 288 senses along its gun's line: facing up, its line to the left is
        // 20 px above its centre
        placePlayer(360 - 100, 288 - 20, hunter);
        for (int i = 0; i < 20 && hunter.facing != 2; i++) {
            GameDriver.frame();
        }
        assertEquals(2, hunter.facing);
        // The same row as the hunter's gun, so its shots can reach the player.
        Game.player.y = hunter.y;
        for (int i = 0; i < 60 && hunter.shots.isEmpty(); i++) {
            GameDriver.frame();
        }
        assertFalse(hunter.shots.isEmpty());
        // the shooter, hit from its right: health drops
        placePlayer(shooter.x + 40, shooter.y, shooter);
        GameDriver.hold(GameDriver.LEFT, 1);
        fire();
        GameDriver.frames(8);
        assertEquals(20, shooter.health);
    }

    @Test
    public void enemiesWander() {
        Enemy shooter = enemy(1);
        int x = shooter.x, y = shooter.y;
        placePlayer(72, 72, shooter);
        for (int i = 0; i < 200 && shooter.x == x && shooter.y == y; i++) {
            GameDriver.frame();
        }
        assertTrue(shooter.x != x || shooter.y != y);
    }

    @Test
    public void aDestroyedEnemyLeavesTheLevelAndItsSpotCanBeDrivenOver() {
        // the grey tank, whose touch kills; the player to its left, facing right
        Enemy grey = enemy(3);
        placePlayer(grey.x - 30, grey.y, grey);
        // Damage equal to its full health destroys it.
        grey.takeDamage(grey.health);
        for (int i = 0; i < 200 && Game.enemies.contains(grey); i++) {
            GameDriver.frame();
        }
        assertTrue(grey.dead);
        assertFalse(Game.enemies.contains(grey));
        // Only the player is left in the draw list.
        assertEquals(1, TankFightCanvas.instance.sortedList.length);
        GameDriver.hold(GameDriver.RIGHT, 20);
        assertTrue(Game.player.x > grey.x + 22);
        // Driving over the spot costs no health.
        assertEquals(100, Game.player.health);
        assertEquals(8, TankFightCanvas.screen);
    }

    @Test
    public void destroyingTheTargetWinsTheLevel() throws Exception {
        // the target at 360, 96, behind rocks; the player above them, facing right
        placePlayer(360 - 80, 84, enemy(0));
        GameDriver.hold(GameDriver.RIGHT, 1);
        for (int i = 0; i < 10 && TankFightCanvas.screen == 8; i++) {
            fire();
            // 40 frames let each shot land before the screen is checked.
            GameDriver.frames(40);
        }
        assertEquals(10, TankFightCanvas.screen);
        GameDriver.frame();
        assertEquals(0x40c040, GameDriver.pixel(186, 72));
    }

    @Test
    public void theLevelIsLostOnceThePlayersDeathHasPlayed() {
        placePlayer(72, 72);
        // a death with no message to show
        Enemy.messageMasks[0][3] = 0;
        Game.player.takeDamage(100);
        GameDriver.frames(3);
        assertEquals(8, TankFightCanvas.screen);
        assertEquals(12, Game.player.action);
        GameDriver.frames(60);
        // 60 frames cover the death, after which the level select, screen 10, opens.
        assertEquals(10, TankFightCanvas.screen);
    }

    @Test
    public void aSoftKeyPausesThePlayAndResumesItWhereItStopped() {
        GameDriver.frames(40);
        Enemy shooter = enemy(1);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(9, TankFightCanvas.screen);
        assertTrue(Game.menuActive);
        // Read after the menu opened. Nothing may change while it is open.
        int x = shooter.x, y = shooter.y, frame = shooter.frameIndex;
        GameDriver.frames(50);
        assertEquals(x, shooter.x);
        assertEquals(y, shooter.y);
        assertEquals(frame, shooter.frameIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(8, TankFightCanvas.screen);
        assertFalse(Game.menuActive);
        // Losing the display while playing opens the pause menu again.
        GameDriver.canvas.hideNotify();
        assertEquals(9, TankFightCanvas.screen);
    }
}
