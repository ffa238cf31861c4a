package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the suite's MIDlet on MicroEmulator's headless device, in this JVM, and drives its canvas:
 * keys through keyPressed and keyReleased, frames through paint into a 320x240 image. The canvas
 * is taken off the display so that only these calls paint it.
 */
final class GameDriver {
    /**
     * Negative codes for the device's navigation and soft keys. 35 is the '#' character.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, HASH = 35;
    static TankFightCanvas canvas;
    static Image screen;
    private static Graphics graphics;

    static void start() throws Exception {
        // The system class loader lets the MIDlet share this JVM's classes, so tests see its
        // statics.
        Headless.main(new String[]{"--usesystemclassloader", "unnamed.MidletApp"});
        canvas = TankFightCanvas.instance;
        // Making a Form current takes the canvas off the display.
        Display.getDisplay(MidletApp.instance).setCurrent(new Form(""));
        // The same size as the camera's view.
        screen = Image.createImage(320, 240);
        graphics = screen.getGraphics();
    }

    // each paint gets the graphics untranslated, as the device hands it over
    static void frame() {
        // translate adds to the current offset, so it is undone before each paint.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        canvas.paint(graphics);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        frame();
        // Released after one frame, so a press counts as held for exactly that frame.
        canvas.keyReleased(key);
    }

    static void hold(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
    }

    /** Paints until the loading screen has run out. */
    static void waitLoaded() throws Exception {
        // Up to 500 tries with 10 ms sleeps, which give the loading thread time to run.
        for (int i = 0; i < 500 && canvasField("loading") == Boolean.TRUE; i++) {
            frame();
            Thread.sleep(10);
        }
        if (canvasField("loading") == Boolean.TRUE) {
            throw new AssertionError("the loading screen did not end");
        }
        // One more frame paints the screen that follows loading.
        frame();
    }

    /** From the start: the logo, sound off, loading, the title, then the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // 62 frames pass the logo. Soft right then answers the sound question with off.
        frames(62);
        press(SOFT_RIGHT);
        waitLoaded();
        press(FIRE);
        frame();
    }

    /** From the start to level 0: a new game, then Enter on the intro text. */
    static void newGame() throws Exception {
        toMainMenu();
        // The first FIRE starts the new game. The second is Enter on the intro text.
        press(FIRE);
        press(FIRE);
        waitLoaded();
    }

    /** Builds the level and plays its first frame, as the loading thread and screen 8 do. */
    static void playLevel(int level) {
        Game.currentLevel = level;
        canvas.setScreen((byte) 8);
        frame();
    }

    /** A private static of the canvas. */
    static Object canvasField(String name) throws Exception {
        Field field = TankFightCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // null as the receiver works only for static fields.
        return field.get(null);
    }

    static void setCanvasField(String name, Object value) throws Exception {
        Field field = TankFightCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The colour of a screen pixel after the last frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so comparisons use 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
