/*
 * Static helpers for drawing on a 320 by 240 surface and for reading game tables from bundled
 * resources. The table loaders each read a layout that starts with a short count and fill static
 * arrays that other classes read directly. They swallow exceptions, so a bad or missing resource
 * leaves its field null or partly filled. loadImages relies on loadPackage to pull named entries
 * out of a PKG0 archive, and drawRegionClipped resets the clip to the full 320 by 240 area after
 * each draw. loadGrid also sizes and clears the star table in TankFightCanvas.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ResourceUtil {
    /**
     * Parallel arrays filled together by loadByteRows: row i of byteRows and row i of shortRows
     * have the same length.
     */
    static byte[][] byteRows;
    static short[][] shortRows, levelData;
    static String[] texts;
    static String[] names, labels;
    static short[] shortValues;
    public static int counter = 0;
    static String[] nameTable;
    static FrameSequence[] nodes;
    /**
     * Draws the whole image. Note the parameter order: anchor comes before transform here, but
     * drawRegion takes transform first.
     */
    public static final void drawRegion(Graphics g, Image image, int x, int y, int anchor, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Zero and negative values take the negation branch; Integer.MIN_VALUE negates to itself and
     * stays negative.
     */
    public static int abs(int n) {
        if (n <= 0) {
            return -n;
        }
        return n;
    }

    /**
     * Here transform comes before anchor. The clip is reset to the full screen after every call,
     * so a caller that needs a clip for several draws must set it again before each later draw.
     */
    public static final void drawRegionClipped(Graphics g, Image image, int srcX, int srcY, int width, int height,
                                               int x, int y, int transform, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Format: a UTF header that must equal "PKG0" or null is returned, an int entry count, one UTF
     * name and int size per entry, then the entry bytes in that same order. Each entry matching a
     * requested name goes to that name's slot in fileNames, so the result follows the caller's
     * order, not the archive's. Requested names absent from the archive stay null. An IOException
     * is printed and the partly filled array is returned.
     */
    private static byte[][] loadPackage(String resourcePath, String[] fileNames) {
        byte[][] entries = new byte[fileNames.length][];
        Object instance = new Object();
        final InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
        final DataInputStream dataInputStream = new DataInputStream(stream);
        int i = 0;
        try {
            if (0 != dataInputStream.readUTF().compareTo("PKG0")) {
                dataInputStream.close();
                return null;
            }
            final int count = dataInputStream.readInt();
            final short[] sizes = new short[count];
            final String[] entryNames = new String[count];
            for (int j = 0; j < count; ++j) {
                entryNames[j] = dataInputStream.readUTF();
                sizes[j] = (short) dataInputStream.readInt();
            }
            // Entries must be read in archive order because the stream only moves forward, so
            // unrequested entries are read and dropped to reach the next one.
            while (i < count) {
                int k;
                for (k = 0; k < fileNames.length; ++k) {
                    if (fileNames[k].compareTo(entryNames[i]) == 0) {
                        break;
                    }
                }
                if (k >= fileNames.length) {
                    dataInputStream.readFully(new byte[sizes[i]]);
                } else {
                    entries[k] = new byte[sizes[i]];
                    dataInputStream.readFully(entries[k]);
                }
                ++i;
            }
            dataInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Tests a fixed 320 by 240 area at (x1, y1) against the box at (x2, y2, w2, h2). Edges that
     * only touch count as overlap.
     */
    public static final boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y1 + 240 >= y2 && y1 <= y2 + h2 && x1 + 320 >= x2 && x1 <= x2 + w2) {
            return true;
        }
        return false;
    }

    /**
     * Images come back in fileNames order. A null package or any missing entry throws inside the
     * loop, and the whole result becomes null.
     */
    public static final Image[] loadImages(String resourcePath, String[] fileNames) {
        try {
            byte[][] packageData = loadPackage(resourcePath, fileNames);
            Image[] images = new Image[fileNames.length];
            for (int i = 0; i < fileNames.length; ++i) {
                images[i] = Image.createImage(packageData[i], 0, packageData[i].length);
            }
            return images;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the inside, inset on every side by the edge tile's height, then tiles the top and
     * bottom edges, the left and right edges, and finally the four corners. The corner image is
     * drawn as the top-left and mirrored or rotated for the others. Transform values follow the
     * MIDP Sprite constants: 0 none, 1 mirror rot180, 2 mirror, 3 rot180, 5 rot90, 6 rot270.
     */
    public static void drawFrame(Graphics g, Image topLeftCorner, Image edgeTile, int x, int y, int width, int height, int backgroundColor) {
        g.setColor(backgroundColor);
        g.fillRect(x + edgeTile.getHeight(), y + edgeTile.getHeight(),
                width - 2 * edgeTile.getHeight(), height - 2 * edgeTile.getHeight());

        // When the span between corners is narrower than one tile, a single tile is drawn
        // right-aligned at the top and bottom, and the clip set just before crops it to that span.
        if (width - 2 * topLeftCorner.getWidth() < edgeTile.getWidth()) {
            g.setClip(x + topLeftCorner.getWidth(), y, width - 2 * topLeftCorner.getWidth(), height);
            g.drawImage(edgeTile, x + width - topLeftCorner.getWidth(), y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(edgeTile, x + width - topLeftCorner.getWidth(),
                    y + height - edgeTile.getHeight(), Graphics.TOP | Graphics.RIGHT);
        } else {
            // Whole tiles run from the left corner, with the bottom ones turned 180 degrees. One
            // more tile is drawn flush against the right corner to cover any remainder. Example:
            // width 100, corner width 10, tile width 16 gives an 80-pixel span, 5 tiles from x+10,
            // then one ending at x+90.
            byte tileCountX = (byte) ((width - 2 * topLeftCorner.getWidth()) / edgeTile.getWidth());
            g.setClip(x + topLeftCorner.getWidth(), y, width - 2 * topLeftCorner.getWidth(), height);
            for (byte i = 0; i < tileCountX; i++) {
                g.drawImage(edgeTile, x + topLeftCorner.getWidth() + i * edgeTile.getWidth(), y, 0);
                drawRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(),
                        x + topLeftCorner.getWidth() + i * edgeTile.getWidth(),
                        y + height - edgeTile.getHeight(), 3, 0);
            }
            g.drawImage(edgeTile, x + width - topLeftCorner.getWidth(), y, Graphics.TOP | Graphics.RIGHT);
            drawRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(),
                    x + width - topLeftCorner.getWidth() - edgeTile.getWidth(),
                    y + height - edgeTile.getHeight(), 3, 0);
        }

        // Side edges use the tile rotated 270 degrees on the left and 90 degrees on the right, so
        // the tile's width runs down the edge. For a short side only a strip as long as the gap
        // between the corners is taken from the tile.
        if (height - 2 * topLeftCorner.getHeight() < edgeTile.getWidth()) {
            drawRegionClipped(g, edgeTile, 0, 0, height - 2 * topLeftCorner.getHeight(),
                    edgeTile.getHeight(), x, y + topLeftCorner.getWidth(), 6, 0);
            drawRegionClipped(g, edgeTile, 0, 0, height - 2 * topLeftCorner.getHeight(),
                    edgeTile.getHeight(), x + width - edgeTile.getHeight(),
                    y + topLeftCorner.getWidth(), 5, 0);
        } else {
            // Same scheme as the top edge: whole tiles downward from the top corner, then one more
            // tile whose end meets the bottom corner to cover the remainder.
            byte tileCountY = (byte) ((height - 2 * topLeftCorner.getWidth()) / edgeTile.getWidth());
            for (byte j = 0; j < tileCountY; j++) {
                drawRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(),
                        x, y + topLeftCorner.getWidth() + j * edgeTile.getWidth(), 6, 0);
                drawRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(),
                        x + width - edgeTile.getHeight(),
                        y + topLeftCorner.getWidth() + j * edgeTile.getWidth(), 5, 0);
            }
            drawRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(),
                    x, y - topLeftCorner.getWidth() + height - edgeTile.getWidth(), 6, 0);
            drawRegionClipped(g, edgeTile, 0, 0, edgeTile.getWidth(), edgeTile.getHeight(),
                    x + width - edgeTile.getHeight(),
                    y - topLeftCorner.getWidth() + height - edgeTile.getWidth(), 5, 0);
        }

        // The clip is limited to the frame only for the first corner, since each drawRegionClipped
        // call resets it to full screen.
        g.setClip(x, y, width, height);
        drawRegionClipped(g, topLeftCorner, 0, 0, topLeftCorner.getWidth(), topLeftCorner.getHeight(), x, y, 0, 0);
        drawRegionClipped(g, topLeftCorner, 0, 0, topLeftCorner.getWidth(), topLeftCorner.getHeight(),
                x + width - topLeftCorner.getWidth(), y, 2, 0);
        drawRegionClipped(g, topLeftCorner, 0, 0, topLeftCorner.getWidth(), topLeftCorner.getHeight(),
                x, y + height - topLeftCorner.getHeight(), 1, 0);
        drawRegionClipped(g, topLeftCorner, 0, 0, topLeftCorner.getWidth(), topLeftCorner.getHeight(),
                x + width - topLeftCorner.getWidth(), y + height - topLeftCorner.getHeight(),
                3, 0);
    }

    // numberSheet holds digitCount glyphs side by side; when leftAligned, x is the left edge, otherwise the right edge
    public static void drawNumber(Graphics g, Image numberSheet, int number, int x, int y, boolean leftAligned, byte digitCount) {
        // The left edge becomes a right edge by counting digits, from 1 for values below 10 up to
        // 7 below 10,000,000, and shifting x by that many glyph widths. Numbers of 10,000,000 or
        // more draw nothing. Example: sheet width 100 with 10 glyphs, number 305, x 0 gives a
        // right edge of 30.
        if (leftAligned) {
            if (number < 10) {
                drawNumber(g, numberSheet, number, x + 1 * numberSheet.getWidth() / digitCount, y, false, digitCount);
            } else if (number >= 10 && number < 100) {
                drawNumber(g, numberSheet, number, x + 2 * numberSheet.getWidth() / digitCount, y, false, digitCount);
            } else if (number >= 100 && number < 1000) {
                drawNumber(g, numberSheet, number, x + 3 * numberSheet.getWidth() / digitCount, y, false, digitCount);
            } else if (number >= 1000 && number < 10000) {
                drawNumber(g, numberSheet, number, x + 4 * numberSheet.getWidth() / digitCount, y, false, digitCount);
            } else if (number >= 10000 && number < 100000) {
                drawNumber(g, numberSheet, number, x + 5 * numberSheet.getWidth() / digitCount, y, false, digitCount);
            } else if (number >= 100000 && number < 1000000) {
                drawNumber(g, numberSheet, number, x + 6 * numberSheet.getWidth() / digitCount, y, false, digitCount);
            } else if (number >= 1000000 && number < 10000000) {
                drawNumber(g, numberSheet, number, x + 7 * numberSheet.getWidth() / digitCount, y, false, digitCount);
            }
            return;
        }
        try {
            // Zero needs its own case because the digit loop below would draw nothing; negative
            // numbers draw nothing.
            if (number == 0) {
                drawRegionClipped(g, numberSheet, 0, 0, numberSheet.getWidth() / digitCount,
                        numberSheet.getHeight(), x - numberSheet.getWidth() / digitCount, y, 0, 0);
                return;
            }
            // Digits are drawn from the least significant end leftward, and digit k is taken from
            // column k of the sheet. For 305 with right edge 30, this draws 5 at 20 to 30, 0 at 10
            // to 20 and 3 at 0 to 10.
            while (number > 0) {
                drawRegionClipped(g, numberSheet, numberSheet.getWidth() / digitCount * (number % 10), 0,
                        numberSheet.getWidth() / digitCount, numberSheet.getHeight(),
                        x - numberSheet.getWidth() / digitCount, y, 0, 0);
                x -= numberSheet.getWidth() / digitCount;
                number /= 10;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout: a short count, then that many readUTF strings. loadLabels and loadTexts read the
     * same layout into their own arrays.
     */
    public static void loadNames(String resourcePath) {
        try {
            Object instance = new Object();
            final InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
            final DataInputStream dataInputStream = new DataInputStream(stream);
            final int n = dataInputStream.readShort();
            names = new String[n];
            for (int i = 0; i < names.length; i++) {
                names[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    public static void loadLabels(String resourcePath) {
        try {
            Object instance = new Object();
            final InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
            final DataInputStream dataInputStream = new DataInputStream(stream);
            final int n = dataInputStream.readShort();
            labels = new String[n];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * After the short count, each entry is a UTF name followed by its short value, so index i
     * pairs nameTable and shortValues.
     */
    public static void loadNamesAndValues(String resourcePath) {
        try {
            Object instance = new Object();
            final InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
            final DataInputStream dataInputStream = new DataInputStream(stream);
            final int n = dataInputStream.readShort();
            nameTable = new String[n];
            shortValues = new short[nameTable.length];
            for (int i = 0; i < nameTable.length; i++) {
                nameTable[i] = dataInputStream.readUTF();
                shortValues[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Each row starts with a short that is halved to give its entry count, so 6 gives 3 entries
     * and an odd 7 also gives 3. Each entry is two shorts: the first is narrowed to a byte into
     * byteRows, the second goes into shortRows.
     */
    public static void loadByteRows(String resourcePath) {
        try {
            Object instance = new Object();
            final InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
            final DataInputStream dataInputStream = new DataInputStream(stream);
            final int n = dataInputStream.readShort();
            shortRows = new short[n][];
            byteRows = new byte[shortRows.length][];
            for (int i = 0; i < shortRows.length; i++) {
                shortRows[i] = new short[dataInputStream.readShort() / 2];
                byteRows[i] = new byte[shortRows[i].length];
                for (int j = 0; j < shortRows[i].length; j++) {
                    byteRows[i][j] = (byte) dataInputStream.readShort();
                    shortRows[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    public static void loadTexts(String resourcePath) {
        try {
            Object instance = new Object();
            final InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
            final DataInputStream dataInputStream = new DataInputStream(stream);
            final int n = dataInputStream.readShort();
            texts = new String[n];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Layout per node: a short row count, then for each row a short length and that many shorts,
     * then the label marker. The stream is opened outside the try, and any later failure leaves
     * nodes partly built and skips the end search.
     */
    public static void loadNodes(String resourcePath) {
        Object instance = new Object();
        final InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
        final DataInputStream dataInputStream = new DataInputStream(stream);
        try {
            final int nodeCount = dataInputStream.readShort();
            nodes = new FrameSequence[nodeCount];
            for (int i = 0; i < nodeCount; ++i) {
                nodes[i] = new FrameSequence();
                final int rowCount = dataInputStream.readShort();
                nodes[i].rows = new short[rowCount][];
                for (int row = 0; row < rowCount; ++row) {
                    final int rowLength = dataInputStream.readShort();
                    nodes[i].rows[row] = new short[rowLength];
                    for (int col = 0; col < rowLength; ++col) {
                        nodes[i].rows[row][col] = dataInputStream.readShort();
                    }
                }
                // the marker "null" means the node has no labels
                if (!dataInputStream.readUTF().equals("null")) {
                    final int labelCount = dataInputStream.readShort();
                    nodes[i].labels = new String[labelCount];
                    for (int k = 0; k < labelCount; ++k) {
                        nodes[i].labels[k] = dataInputStream.readUTF();
                    }
                }

            }

            // trailing value, not used
            dataInputStream.readShort();
            // The end search runs only once every node is read, because it scans the finished
            // rows; nodes with no -100 row keep an end of -1.
            for (int j = 0; j < nodes.length; ++j) {
                nodes[j].locateEnd();
            }
            dataInputStream.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Layout: short row and column counts, then every value row by row; each row is one level.
     */
    public static void loadGrid(String resourcePath) {
        try {
            Object instance = new Object();
            final InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
            final DataInputStream dataInputStream = new DataInputStream(stream);
            final int n = dataInputStream.readShort();
            final int n2 = dataInputStream.readShort();
            levelData = new short[n][n2];
            for (int i = 0; i < n; ++i) {
                for (int j = 0; j < n2; ++j) {
                    levelData[i][j] = dataInputStream.readShort();
                }
            }
            // One expression sets the level count to the number of grid rows and sizes the star
            // table to match.
            TankFightCanvas.levelStars = new byte[TankFightCanvas.levelCount = levelData.length];
            for (byte b = 0; b < levelData.length; ++b) {
                TankFightCanvas.levelStars[b] = 0;
            }
            dataInputStream.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    static {
        // The Random is created and dropped; nodes stays null until loadNodes runs.
        new Random();
        nodes = null;
    }
}
