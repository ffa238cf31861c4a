package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Impact effects: one-shot animations from the b8 sheet, the bullet images they share, and the
 * wall-hit sound.
 */
public final class Effect {
    // per bullet type: the image index, and whether a hit leaves the bullet flying
    static byte[] types;
    static boolean[] keepAlive;
    // one image per image index, loaded on first draw; an index is a byte
    static Image[] images = new Image[128];
    // the running animations, which Game draws
    static Vector markers = new Vector();

    /**
     * Starts action type of the b8 sheet at world point x, y. The marker ends itself after one pass.
     */
    public static void spawn(int x, int y, int type) {
        // Shares Enemy's drop sheet and frames, so nothing is loaded per marker.
        Marker marker = new Marker();
        marker.sprite = Enemy.dropSprites;
        marker.images = Enemy.dropFrames;
        marker.setAction(type);
        marker.drawX = x;
        marker.drawY = y;
        marker.active = true;
        markers.addElement(marker);
    }

    // a short tone while sound is on; a device without tones stays silent
    public final void play() {
        if (TankFightCanvas.musicOn) {
            try {
                // Note 48 for 60 ms at volume 60 of 100. The empty catch keeps a device without
                // tones playing on.
                Manager.playTone(48, 60, 60);
            } catch (Exception e) {
            }
        }
    }
}
