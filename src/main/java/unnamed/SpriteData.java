/*
 * Loads an animation file and draws its frames. load reads a header and a table of image frames
 * with seven shorts each. It then reads part slots, which place frames with an orientation and
 * offset, and per-action cell lists with hold counts and box layers. loadImages can replace atlas
 * regions with one image per frame and records their real sizes. drawSprite renders a slot by
 * drawing each of its parts, mirroring anchors and offsets for the requested flips, while
 * getPartCount and getPartBounds read the box layers.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData {
	/**
	 * Frame table layout type from the file; it decides which anchor values load reads or copies.
	 */
	private byte type;
	/**
	 * Set by loadImages; selects whether drawSprite draws whole per-frame images or regions of
	 * atlas images.
	 */
	private boolean loaded;
	private int frameCount;
	/**
	 * Seven shorts per frame: source image index, region x and y, width, height, anchor x and
	 * anchor y.
	 */
	private short[] frameData;
	/**
	 * Frame ids in file order, used to build image file names.
	 */
	private short[] frameIds;
	/**
	 * After load, maps a frame id to its position in the frame table.
	 */
	private short[] frameIndexMap;
	/**
	 * One array per slot, with four shorts per part: orientation, frame id, x offset and y offset.
	 */
	private short[][] partSlots;
	/**
	 * Indexed by action, cell and layer; each layer holds boxes of four shorts: x, y, width and
	 * height.
	 */
	private short[][][][] layers;
	/**
	 * Part slot shown for each cell of each action.
	 */
	public short[][] cellFrames;
	/**
	 * Per-cell hold count read as an unsigned byte; SpriteAnimator.advanceFrame keeps a cell for
	 * this value plus one calls.
	 */
	public short[][] cellFlags;

	public static SpriteData load(String path) {
		SpriteData sprite = new SpriteData();
		try {
			DataInputStream in;
			// The first string must match this header, or null is returned.
			if (!(in = new DataInputStream(path.getClass().getResourceAsStream(path))).readUTF().equals("CartoonEditV1.0.0")) {
				in.close();
				return null;
			}
			in.readByte();
			short count = in.readShort();
			sprite.type = in.readByte();
			sprite.frameCount = count;
			sprite.frameIndexMap = new short[count];
			sprite.frameData = new short[count * 7];
			int offset = 0;
			// The flag selects how frame ids are stored: as a short when true, as an unsigned byte
			// when false.
			if (in.readBoolean()) {
				for (int frame = 0; frame < count; frame++) {
					sprite.frameIndexMap[frame] = in.readShort();
					sprite.frameData[offset] = (short) (in.readByte() & 255);
					sprite.frameData[offset + 1] = in.readShort();
					sprite.frameData[offset + 2] = in.readShort();
					sprite.frameData[offset + 3] = in.readShort();
					sprite.frameData[offset + 4] = in.readShort();
					// Types 0 and 5 read both anchors; type 2 copies width into anchor x; type 3
					// falls through to 4 and copies both width and height; type 4 copies only
					// height into anchor y. Other types keep both anchors at 0.
					switch (sprite.type) {
						case 0:
						case 5:
							sprite.frameData[offset + 5] = in.readShort();
							sprite.frameData[offset + 6] = in.readShort();
							break;
						case 2:
							sprite.frameData[offset + 5] = sprite.frameData[offset + 3];
							break;
						case 3:
							sprite.frameData[offset + 5] = sprite.frameData[offset + 3];
						case 4:
							sprite.frameData[offset + 6] = sprite.frameData[offset + 4];
							break;
						default:
							break;
					}
					offset += 7;
				}
			} else {
				for (int frame = 0; frame < count; frame++) {
					sprite.frameIndexMap[frame] = (short) (in.readByte() & 255);
					sprite.frameData[offset] = (short) (in.readByte() & 255);
					sprite.frameData[offset + 1] = in.readShort();
					sprite.frameData[offset + 2] = in.readShort();
					sprite.frameData[offset + 3] = in.readShort();
					sprite.frameData[offset + 4] = in.readShort();
					switch (sprite.type) {
						case 0:
						case 5:
							sprite.frameData[offset + 5] = in.readShort();
							sprite.frameData[offset + 6] = in.readShort();
							break;
						case 2:
							sprite.frameData[offset + 5] = sprite.frameData[offset + 3];
							break;
						case 3:
							sprite.frameData[offset + 5] = sprite.frameData[offset + 3];
						case 4:
							sprite.frameData[offset + 6] = sprite.frameData[offset + 4];
							break;
						default:
							break;
					}
					offset += 7;
				}
			}
			short slotCount = in.readShort();
			sprite.partSlots = new short[slotCount][];
			for (int slot = 0; slot < slotCount; slot++) {
				short partCount = in.readShort();
				// Four shorts per part, so the array is partCount × 4 long.
				int length = partCount << 2;
				int k = 0;
				sprite.partSlots[slot] = new short[length];
				while (k < length) {
					sprite.partSlots[slot][k] = (short) (in.readByte() & 255);
					sprite.partSlots[slot][k + 1] = in.readShort();
					sprite.partSlots[slot][k + 2] = in.readShort();
					sprite.partSlots[slot][k + 3] = in.readShort();
					k += 4;
				}
			}
			short actionCount = in.readShort();
			sprite.cellFrames = new short[actionCount][];
			sprite.cellFlags = new short[actionCount][];
			sprite.layers = new short[actionCount][][][];
			for (int action = 0; action < actionCount; action++) {
				short cellCount = in.readShort();
				sprite.cellFrames[action] = new short[cellCount];
				sprite.cellFlags[action] = new short[cellCount];
				sprite.layers[action] = new short[cellCount][][];
				for (int cell = 0; cell < cellCount; cell++) {
					sprite.cellFrames[action][cell] = in.readShort();
					sprite.cellFlags[action][cell] = (short) (in.readByte() & 255);
					short layerCount = in.readShort();
					sprite.layers[action][cell] = new short[layerCount][];
					for (int layer = 0; layer < layerCount; layer++) {
						short boxCount = in.readShort();
						int length = boxCount << 2;
						int k = 0;
						sprite.layers[action][cell][layer] = new short[length];
						while (k < length) {
							sprite.layers[action][cell][layer][k] = in.readShort();
							sprite.layers[action][cell][layer][k + 1] = in.readShort();
							sprite.layers[action][cell][layer][k + 2] = in.readShort();
							sprite.layers[action][cell][layer][k + 3] = in.readShort();
							k += 4;
						}
					}
				}
			}
			in.close();
			// frameIds keeps the ids in file order for image names before frameIndexMap is
			// replaced by its inverse.
			sprite.frameIds = sprite.frameIndexMap;
			sprite.frameIndexMap = invertIndex(sprite.frameIndexMap);
			System.gc();
			return sprite;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds an array where inverse[id] is the position of id in ids. For example, {5, 2, 7} gives
	 * length 8 with [5]=0, [2]=1, [7]=2, and every other entry 0. Ids must be non-negative, and a
	 * repeated id keeps its last position.
	 */
	private static short[] invertIndex(short[] ids) {
		short max = 0;
		int i = ids.length - 1;
		while (i >= 0) {
			if (ids[i] > max) {
				max = ids[i];
			}
			i--;
		}
		short[] inverse = new short[max + 1];
		for (short position = 0; position < ids.length; position++) {
			inverse[ids[position]] = position;
		}
		return inverse;
	}

	public static Image[] loadImages(SpriteData spriteData, String folder, String prefix) {
		String[] names = new String[spriteData.frameCount];
		for (int i = 0; i < spriteData.frameCount; i++) {
			// Names follow prefix-id.png; for example, prefix "tank" and id 3 give "tank-3.png".
			names[i] = new StringBuffer().append(prefix).append("-").append(spriteData.frameIds[i]).append(".png")
					.toString();
		}
		Image[] images = ResourceUtil.loadImages(folder, names);
		for (int i = 0; i < spriteData.frameCount; i++) {
			int base = i * 7;
			// Width and height are replaced by the loaded image size, so the anchor mirroring in
			// drawSprite uses the real dimensions.
			spriteData.frameData[base + 3] = (short) images[i].getWidth();
			spriteData.frameData[base + 4] = (short) images[i].getHeight();
		}
		spriteData.loaded = true;
		return images;
	}

	public static void drawSprite(Graphics g, Image[] images, SpriteData spriteData, int frameIndex, int x, int y, boolean flipX,
			boolean flipY) {
		// frameIndex selects a part slot, normally the value returned by SpriteAnimator.getFrame.
		short[] parts = spriteData.partSlots[frameIndex];
		int transform = 0;
		for (int p = 0; p < parts.length; p += 4) {
			short orientation = parts[p];
			short slot = parts[p + 1];
			short imageIndex;
			// The frame id stored in the part is turned into a table position through the inverted
			// map.
			int base = (imageIndex = spriteData.frameIndexMap[slot]) * 7;
			short width = spriteData.frameData[base + 3];
			short height = spriteData.frameData[base + 4];
			int anchorX = spriteData.frameData[base + 5];
			int anchorY = spriteData.frameData[base + 6];
			// A horizontal flip toggles bit 0 of the orientation, and a vertical flip toggles bit
			// 1.
			int mirrored = flipX ? orientation ^ 1 : (int) orientation;
			// map the part orientation to a drawing transform and move the anchor with it
			switch (flipY ? mirrored ^ 2 : mirrored) {
				case 0:
					transform = 0;
					break;
				case 1:
					// Mirroring moves the anchor within the frame; for example, width 10 and
					// anchor x 2 give 7. The rotated cases swap the axes using the unrotated width
					// and height.
					anchorX = width - anchorX - 1;
					transform = 2;
					break;
				case 2:
					anchorY = height - anchorY - 1;
					transform = 1;
					break;
				case 3:
					anchorX = width - anchorX - 1;
					anchorY = height - anchorY - 1;
					transform = 3;
					break;
				case 4: {
					int previousX = anchorX;
					anchorX = height - anchorY - 1;
					anchorY = previousX;
					transform = 5;
					break;
				}
				case 5: {
					int previousX = anchorX;
					anchorX = anchorY;
					anchorY = previousX;
					transform = 4;
					break;
				}
				case 6: {
					int previousX = anchorX;
					anchorX = height - anchorY - 1;
					anchorY = width - previousX - 1;
					transform = 7;
					break;
				}
				case 7: {
					int previousX = anchorX;
					anchorX = anchorY;
					anchorY = width - previousX - 1;
					transform = 6;
					break;
				}
				default:
					break;
			}
			// When flipped, offsets are subtracted instead of added, which mirrors the part around
			// x or y.
			int drawX = flipX ? x - parts[p + 2] - anchorX : x + parts[p + 2] - anchorX;
			int drawY = flipY ? y - parts[p + 3] - anchorY : y + parts[p + 3] - anchorY;
			// Loaded frames use their own image; otherwise the region at frame data 1 and 2 of the
			// atlas image given by frame data 0 is drawn.
			if (spriteData.loaded) {
				ResourceUtil.drawRegion(g, images[imageIndex], drawX, drawY, 20, transform);
			} else {
				ResourceUtil.drawRegionClipped(g, images[spriteData.frameData[base]],
						spriteData.frameData[base + 1], spriteData.frameData[base + 2], width, height, drawX,
						drawY, transform, 0);
			}
		}
	}

	/**
	 * Counts the boxes in layer partIndex of the first cell of action cellIndex; any exception,
	 * such as an index out of range, yields 0.
	 */
	public static int getPartCount(SpriteData spriteData, int cellIndex, int groupIndex, int partIndex) {
		try {
			return spriteData.layers[cellIndex][0][partIndex].length >> 2;
		} catch (Exception e) {
			return 0;
		}
	}

	public static void getPartBounds(SpriteData spriteData, int cellIndex, int groupIndex, int partIndex, int boxIndex, int x,
			int y, boolean flipX, boolean flipY, int[] out) {
		// Leaves out untouched when the cell has no layers or the chosen layer is empty.
		if (spriteData.layers[cellIndex][0].length == 0) {
			return;
		}
		short[] boxes;
		if ((boxes = spriteData.layers[cellIndex][0][partIndex]).length <= 0) {
			return;
		}
		int offset = boxIndex << 2;
		// A flip mirrors the box around the point. With box x 4, width 6 and x 100, flipX gives
		// 100 - 4 - 6 = 90, while no flip gives 104; width and height are copied unchanged.
		if (flipX) {
			if (flipY) {
				out[0] = -boxes[offset] - boxes[offset + 2] + x;
				out[1] = -boxes[offset + 1] - boxes[offset + 3] + y;
				out[2] = boxes[offset + 2];
				out[3] = boxes[offset + 3];
			} else {
				out[0] = -boxes[offset] - boxes[offset + 2] + x;
				out[1] = boxes[offset + 1] + y;
				out[2] = boxes[offset + 2];
				out[3] = boxes[offset + 3];
			}
		} else if (flipY) {
			out[0] = boxes[offset] + x;
			out[1] = -boxes[offset + 1] - boxes[offset + 3] + y;
			out[2] = boxes[offset + 2];
			out[3] = boxes[offset + 3];
		} else {
			out[0] = boxes[offset] + x;
			out[1] = boxes[offset + 1] + y;
			out[2] = boxes[offset + 2];
			out[3] = boxes[offset + 3];
		}
	}
}
