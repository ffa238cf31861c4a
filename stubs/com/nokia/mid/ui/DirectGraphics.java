package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's own UI extension: draws an image with a manipulation, of which the
 * game uses the vertical flip (16384).
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(final Graphics g) {
        this.g = g;
    }

    public void drawImage(final Image image, final int x, final int y, final int anchor, final int manipulation) {
        // Transform 1 of drawRegion mirrors the image top to bottom.
        final int transform = (manipulation & 16384) != 0 ? 1 : 0;
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
