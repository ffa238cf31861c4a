/*
 * Starts the headless MIDlet, walks from its main menu through screens 11, 3 and 7 by key presses,
 * checking the canvas screen after each, and then checks by reflection that the MIDlet has been
 * destroyed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        // toMainMenu also starts the MIDlet, so this test needs no setup of its own.
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, TankFightCanvas.screen);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, TankFightCanvas.screen);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(7, TankFightCanvas.screen);
        // The flag is a private field declared by MIDlet itself, so it is looked up on
        // MIDlet.class, not on MidletApp.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(MidletApp.instance));
    }
}
