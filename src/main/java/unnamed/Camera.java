package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view and the level map. A map has three layers of 24x24 tiles: 0 the ground and 1 the
 * overlay (0 for none), both drawn from the tile strip, and 2 the collisions, which is not drawn:
 * 0 is free ground, 1 a wall, and map objects write their own values into it.
 */
public final class Camera {
    // the view's top-left corner in world pixels
    static int viewX;
    static int viewY;
    static int viewWidth = 320;
    static int viewHeight = 240;
    static int tileWidth = 24;
    static int tileHeight = 24;
    // map size in tiles
    static int mapWidth;
    static int mapHeight;
    static Camera[] layers;
    // per bullet type, the inclusive range of collision values that it hits
    static short[][] bounds;
    // drawRegion transform for a map object's state 0..3, as SpriteData.drawSprite maps flips
    static int[] regions = {0, 2, 1, 3};
    // the player's start {column, row}, the enemy spawns {row, column, id}, and the map objects
    // {enabled, kind, stat row, state, x, y}
    static int[] start;
    static int[][] spawns;
    static short[][] objects;
    private static int loadedLevel = -1;
    private static Image tileImage;
    short[][] tiles;

    /**
     * Reads /dat/map_<level>.dat: shorts for columns, rows and layer count, each layer row by row,
     * the start, then a count and the rows of the spawns and of the objects.
     */
    static void load(int level) {
        try {
            // A missing or short file is only printed: fields read so far stay overwritten, and
            // loadedLevel keeps its old value, so prepare will try this level again.
            InputStream input = new Object().getClass().getResourceAsStream("/dat/map_" + level + ".dat");
            DataInputStream stream = new DataInputStream(input);
            mapWidth = stream.readShort();
            mapHeight = stream.readShort();
            layers = new Camera[stream.readShort()];
            for (int layer = 0; layer < layers.length; layer++) {
                layers[layer] = new Camera();
                // Tiles are indexed [row][column], so lookups by pixel go [y / tileHeight][x /
                // tileWidth].
                layers[layer].tiles = new short[mapHeight][mapWidth];
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        layers[layer].tiles[row][col] = stream.readShort();
                    }
                }
            }
            start = new int[]{stream.readShort(), stream.readShort()};
            spawns = new int[stream.readShort()][3];
            for (int i = 0; i < spawns.length; i++) {
                for (int j = 0; j < 3; j++) {
                    spawns[i][j] = stream.readShort();
                }
            }
            objects = new short[stream.readShort()][6];
            for (int i = 0; i < objects.length; i++) {
                for (int j = 0; j < 6; j++) {
                    objects[i][j] = stream.readShort();
                }
            }
            stream.close();
            input.close();
            loadedLevel = level;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tile strip is loaded once and kept for every level, even when reading the map
        // failed.
        if (tileImage == null) {
            tileImage = TankFightCanvas.loadImage("/things/b/tiles.io");
        }
    }

    // loads the current level's map unless it is already there
    static void prepare() {
        // Reloads when the level number changed since the last successful load, not only on the
        // first call.
        if (layers == null || loadedLevel != Game.currentLevel) {
            load(Game.currentLevel);
        }
    }

    // moves the view, kept inside the map
    static void setPosition(int x, int y) {
        // min before max, so a map no wider than the view pins at 0. For example, 30 columns give
        // a limit of 720 - 320 = 400.
        viewX = Math.max(0, Math.min(x, mapWidth * tileWidth - viewWidth));
        viewY = Math.max(0, Math.min(y, mapHeight * tileHeight - viewHeight));
    }

    /**
     * The collision value at a world pixel; -1 off the map.
     */
    static int sampleTerrain(int[] point) {
        // The range check must come first: integer division truncates, so -1..-23 would read row
        // or column 0 instead of returning -1.
        if (point[0] < 0 || point[1] < 0 || point[0] >= mapWidth * tileWidth || point[1] >= mapHeight * tileHeight) {
            return -1;
        }
        // Needs at least three layers, with layer 2 the collisions.
        return layers[2].tiles[point[1] / tileHeight][point[0] / tileWidth];
    }

    static boolean isFree(int[] point) {
        return sampleTerrain(point) == 0;
    }

    static boolean hitsWall(Bullet bullet) {
        // Only value 1 stops a bullet here; values written by map objects do not.
        return sampleTerrain(bullet.center) == 1;
    }

    static int getSpawnId(int[] spawn) {
        return spawn[2];
    }

    // draws the ground and overlay tiles that the view shows
    static void draw(Graphics g) {
        // Starts at the tile holding the view's edge and stops at the map edge or the first tile
        // past the view. For example, viewX 30 gives columns 1 to 14, since 14 * 24 = 336 < 350.
        for (int row = viewY / tileHeight; row < mapHeight && row * tileHeight < viewY + viewHeight; row++) {
            for (int col = viewX / tileWidth; col < mapWidth && col * tileWidth < viewX + viewWidth; col++) {
                for (int layer = 0; layer < 2; layer++) {
                    short tile = layers[layer].tiles[row][col];
                    // Ground is always drawn, and overlay 0 means none. Tile n sits at x = n * 24
                    // in the strip.
                    if (layer == 0 || tile != 0) {
                        ResourceUtil.drawRegionClipped(g, tileImage, tile * tileWidth, 0, tileWidth, tileHeight,
                                col * tileWidth - viewX, row * tileHeight - viewY, 0, 0);
                    }
                }
            }
        }
    }
}
