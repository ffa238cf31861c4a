/*
 * Drives one animated sprite and the speech box drawn above it. applyState turns a direction code
 * set with setDirection into an action index and a horizontal flip, and setAction restarts that
 * action at its first cell. Each draw call renders the current cell through SpriteData.drawSprite
 * and then steps the frame timer. showMessage and showBitmaskText queue message text as wrapped
 * lines in textLines, with a matching marker in bitmaskList. drawMessage paints the head of that
 * queue each frame and drops it once its timer runs out. The row in Enemy.tankStats for this level
 * supplies both the chance of speaking and the box padding.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {

	/**
	 * Row index into Enemy.tankStats; showBitmaskText reads its chance column from this row and
	 * drawMessage reads its padding column.
	 */
	int level;

	// --- Assets ---
	public Image[] images = null;
	public SpriteData sprite = null;

	public static Image[] sharedImages = null;
	public static SpriteData sharedSprite = null;
	public static SpriteData[] sprites = new SpriteData[11];
	public static Image[][] spriteImages = new Image[11][];
	public static SpriteData[] altSprites = new SpriteData[13];
	public static Image[][] altSpriteImages = new Image[13][];
	public static SpriteData[] effectSprites = new SpriteData[5];
	public static Image[][] effectSpriteImages = new Image[5][];
	public static Image[][] tileImages;
	public static SpriteData[] tileSprites;

	// --- Position ---
	public int x = 0;
	public int y = 0;
	/**
	 * State code read by applyState; only 0 maps directions to actions, and any other value makes
	 * applyState do nothing.
	 */
	private byte state = 0;

	// --- Animation Constants ---
	public byte animStand = 4;
	/**
	 * Each anim field is an action index into the sprite's cellFrames, cellFlags and layers
	 * tables. applyState passes one of them to setAction for each direction code, so these values
	 * must stay below the action count of the loaded sprite.
	 */
	public byte animWalk = 6;
	public byte animRun = 8;
	public byte animJump = 10;
	public byte animFall = 11;
	public byte animHurt = 9;
	public byte animGuard = 4;
	public byte animAttack = 5;
	public byte animCrouch = 3;
	public byte animDash = 12;
	public byte animCharge = 15;
	public byte animBlock = 14;
	public byte animSlide = 13;
	public byte animCast = 23;
	public byte animSpecial = 24;
	public byte animIdleB = 22;
	public byte animEnter = 17;
	public byte animExit = 18;
	public byte animPose = 16;
	public byte animFlinch = 25;
	public byte animCollapse = 28;
	public byte animVoid = 27;
	public byte animStun = 26;
	public byte animVictory = 36;
	public byte animDefeat = 37;
	public byte animTaunt = 35;
	public byte animWin = 30;
	public byte animLose = 31;
	public byte animInit = 29;
	public byte animEnd = 38;

	// action indices that the tanks set for their animations
	public byte idleUpAction, idleDownAction, idleSideAction;
	public byte walkUpAction, walkDownAction, walkSideAction;
	public byte attackUpAction, attackDownAction, attackSideAction;
	public byte hurtUpAction;
	public byte moveUpAction, moveDownAction, moveSideAction;
	public byte hitUpAction, hitDownAction, hitSideAction;
	public byte deathAction, altAction, altUpAction, altDownAction, altSideAction;
	public byte extraUpAction, extraDownAction, extraSideAction, extraStartAction, extraEndAction;
	public byte spareAction, spareUpAction, spareDownAction, spareSideAction;
	public byte finalUpAction, finalDownAction, finalSideAction, finalAction;
	public byte bonusUpAction, bonusDownAction, bonusSideAction;

	// --- Rendering ---
	public boolean flipX = false;
	public boolean flipY = false;
	public byte idleWidth = 48;
	public short action = 0;
	public short frameIndex = 0;
	/**
	 * Frames to wait before the timer starts; draw lowers it by one per call and only calls
	 * advanceFrame once it reaches zero.
	 */
	public byte delay = 0;
	/**
	 * Calls spent on the current cell; advanceFrame moves on once it exceeds the cell's cellFlags
	 * value, and setAction resets it to zero.
	 */
	private short tick = 0;
	/**
	 * True only after the draw call on which advanceFrame wrapped the action back to its first
	 * cell.
	 */
	public boolean frameChanged = false;
	private byte direction = 0;

	// --- Text Rendering ---
	Vector bitmaskList = new Vector();
	/**
	 * textLines and bitmaskList are parallel queues. Each textLines entry is the wrapped line
	 * array of one message, and the same index in bitmaskList holds its marker; drawMessage
	 * removes both heads together.
	 */
	Vector textLines = new Vector();
	/**
	 * Counts drawMessage calls for the head message; the head is dropped once the count passes 30.
	 */
	byte pageTimer = 0;
	/**
	 * While set, new messages are refused, and drawMessage keeps the current message instead of
	 * dropping it. It also clamps the box horizontally and pushes it down so it stays on screen.
	 */
	boolean bottomAnchored = false;
	/**
	 * While set, new messages are refused; when the head message expires, drawMessage clears this
	 * flag and sets Game.messageClosed.
	 */
	boolean pendingFlag = false;

	// --- Methods ---
	public void render(Graphics g) {
	}

	public void update() {
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public final void setX(int value) {
		this.x = value;
	}

	public final void setY(int value) {
		this.y = value;
	}

	public final void setState(byte value) {
		this.state = value;
	}

	public final byte getState() {
		return this.state;
	}

	/**
	 * Maps the current action and cell to a part-slot index in the sprite; drawSprite receives
	 * this value as its frameIndex argument.
	 */
	public final int getFrame() {
		return this.sprite.cellFrames[this.action][this.frameIndex];
	}

	/**
	 * Only stores the code; the visible animation changes only after applyState is called.
	 */
	public final void setDirection(byte value) {
		if (this.direction != value) {
			this.direction = value;
		}
	}

	public final byte getDirection() {
		return this.direction;
	}

	/**
	 * For state 0, maps the direction code to an action and flipX; codes without a case, such as 8
	 * or 25, leave both unchanged. Flipped cases reuse a forward action: for example, 3 plays
	 * animStand mirrored and 1 plays it unflipped.
	 */
	public void applyState() {
		switch (state) {
			case 0:
				switch (direction) {
					case 0:
						this.flipX = false;
						this.setAction(this.animRun);
						break;
					case 1:
						this.flipX = false;
						this.setAction(this.animStand);
						break;
					case 2:
						this.flipX = false;
						this.setAction(this.animWalk);
						break;
					case 3:
						this.flipX = true;
						this.setAction(this.animStand);
						break;
					case 4:
						this.flipX = false;
						this.setAction(this.animCrouch);
						break;
					case 5:
						this.flipX = false;
						this.setAction(this.animGuard);
						break;
					case 6:
						this.flipX = true;
						this.setAction(this.animAttack);
						break;
					case 7:
						this.flipX = false;
						this.setAction(this.animAttack);
						break;
					case 12:
						this.flipX = false;
						this.setAction(this.animHurt);
						break;
					case 13:
						this.flipX = false;
						this.setAction(this.animJump);
						break;
					case 14:
						this.flipX = true;
						this.setAction(this.animFall);
						break;
					case 15:
						this.flipX = false;
						this.setAction(this.animFall);
						break;
					case 16:
						this.flipX = false;
						this.setAction(this.animDash);
						break;
					case 17:
						this.flipX = false;
						this.setAction(this.animSlide);
						break;
					case 18:
						this.flipX = false;
						this.setAction(this.animCharge);
						break;
					case 19:
						this.flipX = false;
						this.setAction(this.animBlock);
						break;
					case 20:
						this.flipX = true;
						this.setAction(this.animCharge);
						break;
					case 21:
						this.flipX = false;
						this.setAction(this.animPose);
						break;
					case 22:
						this.flipX = false;
						this.setAction(this.animEnter);
						break;
					case 23:
						this.flipX = true;
						this.setAction(this.animExit);
						break;
					case 24:
						this.flipX = false;
						this.setAction(this.animExit);
						break;
					case 29:
						this.flipX = false;
						this.setAction(this.animIdleB);
						break;
					case 30:
						this.flipX = false;
						this.setAction(this.animCast);
						break;
					case 31:
						this.flipX = true;
						this.setAction(this.animSpecial);
						break;
					case 32:
						this.flipX = false;
						this.setAction(this.animSpecial);
						break;
					case 33:
						this.flipX = false;
						this.setAction(this.animFlinch);
						break;
					case 34:
						this.flipX = false;
						this.setAction(this.animStun);
						break;
					case 35:
						this.flipX = false;
						this.setAction(this.animCollapse);
						break;
					case 36:
						this.flipX = false;
						this.setAction(this.animVoid);
						break;
					case 37:
						this.flipX = true;
						this.setAction(this.animCollapse);
						break;
					case 38:
						this.flipX = false;
						this.setAction(this.animInit);
						break;
					case 39:
						this.flipX = false;
						this.setAction(this.animWin);
						break;
					case 40:
						this.flipX = true;
						this.setAction(this.animLose);
						break;
					case 41:
						this.flipX = false;
						this.setAction(this.animLose);
						break;
					case 46:
						this.flipX = false;
						this.setAction(this.animTaunt);
						break;
					case 47:
						this.flipX = false;
						this.setAction(this.animVictory);
						break;
					case 48:
						this.flipX = true;
						this.setAction(this.animDefeat);
						break;
					case 49:
						this.flipX = false;
						this.setAction(this.animDefeat);
						break;
					case 50:
						this.flipX = false;
						this.setAction(this.animEnd);
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Restarts from the first cell only when the action differs; calling with the current action
	 * keeps its frame and timer running.
	 */
	public final void setAction(int value) {
		if (this.action != value) {
			this.action = (short) value;
			this.frameIndex = 0;
			this.tick = 0;
			this.frameChanged = false;
		}
	}

	public final void setIdleWidth(int value) {
		// The cast keeps the low 8 bits, so 200 is stored as -56.
		this.idleWidth = (byte) value;
	}

	/**
	 * Renders at the given screen position, not at this.x and this.y, then advances the timer, so
	 * one call per displayed frame sets the animation speed.
	 */
	public final void draw(Graphics g, int x, int y) {
		SpriteData.drawSprite(g, this.images, this.sprite, this.getFrame(), x, y, this.flipX, this.flipY);
		if (this.delay > 0) {
			this.delay--;
		}
		if (this.delay == 0) {
			this.frameChanged = this.advanceFrame();
		}
	}

	/**
	 * Example with cellFlags {0, 2}: the first call gives tick 1 > 0 and moves to cell 1. Calls
	 * two and three raise tick to 1 and 2. The fourth gives tick 3 > 2, so frameIndex becomes 2,
	 * which equals the length; it wraps to 0 and returns true. A cell with value n is shown for n
	 * + 1 calls.
	 */
	public final boolean advanceFrame() {
		this.tick++;
		boolean finished = false;
		if (this.tick > this.sprite.cellFlags[this.action][this.frameIndex]) {
			this.frameIndex++;
			this.tick = 0;
			if (this.frameIndex >= this.sprite.cellFrames[this.action].length) {
				this.frameIndex = 0;
				finished = true;
			}
		}
		return finished;
	}

	/**
	 * Replaces any queued messages with the single message msgId and restarts its timer.
	 */
	public final void showMessage(short msgId, boolean replace) {
		if (pendingFlag || bottomAnchored) {
			return;
		}
		// shifted as int, then widened
		long marker = 1 << msgId;
		bitmaskList.removeAllElements();
		textLines.removeAllElements();
		pageTimer = 0;
		this.addLine(msgId, marker);
	}

	private void addLine(short msgId, long marker) {
		if (pendingFlag || bottomAnchored) {
			return;
		}
		// Lines are wrapped to a width of 240 by TankFightCanvas.wrapText; drawMessage indexes the
		// resulting array.
		textLines.addElement(TankFightCanvas.wrapText(ResourceUtil.names[msgId], 240));
		bitmaskList.addElement(new Long(marker));
	}

	/**
	 * Speaks only if the chance roll for this level passes; typeIndex selects column typeIndex +
	 * 20 of the tankStats row.
	 */
	public final void showBitmaskText(long mask, boolean dynamicAnchor, byte typeIndex) {
		if (pendingFlag || bottomAnchored) {
			return;
		}
		// A mask of -1 has every bit set and is ignored.
		if (mask == -1) {
			return;
		}
		if (!TankFightCanvas.chance(Enemy.tankStats[this.level][typeIndex + 20])) {
			return;
		}
		long originalMask = mask;
		bitmaskList.removeAllElements();
		textLines.removeAllElements();
		pageTimer = 0;
		byte index = 0;
		while (index < bitmaskList.size()) {
			Long queued = (Long) bitmaskList.elementAt(index);
			if (queued.longValue() == originalMask) {
				return;
			}
			index++;
		}
		byte count = 0;
		short[] candidates = new short[32];
		for (short i = 0; i < candidates.length; i++) {
			candidates[i] = -1;
		}
		// collect the message ids whose bits are set in the mask
		for (short id = 0; id < ResourceUtil.names.length; id++) {
			if ((mask & 1) == 1) {
				candidates[count++] = id;
			}
			mask >>= 1;
		}
		// With several set bits one id is chosen at random; with one candidates[0] is used, and
		// with none no line is shown.
		if (count > 1) {
			this.addLine(candidates[TankFightCanvas.randomRange(0, count - 1)], originalMask);
		} else if (count == 1) {
			this.addLine(candidates[0], originalMask);
		}
	}

	/**
	 * Returns 80 for every value from -1 to 14 and -1 for anything else; the result is the
	 * vertical gap between the sprite position and the bottom text line.
	 */
	private static int getPaddingFor(int value) {
		switch (value) {
			case -1:
				return 80;
			case 0:
				return 80;
			case 1:
				return 80;
			case 2:
				return 80;
			case 3:
				return 80;
			case 4:
				return 80;
			case 5:
				return 80;
			case 6:
				return 80;
			case 7:
				return 80;
			case 8:
				return 80;
			case 9:
				return 80;
			case 10:
				return 80;
			case 11:
				return 80;
			case 12:
				return 80;
			case 13:
				return 80;
			case 14:
				return 80;
		}
		return -1;
	}

	/**
	 * Draws the head message centred on the sprite's screen x. The bottom text line sits at y -
	 * viewY - padding - 10, and each earlier line is one font height higher. The box reaches 10
	 * pixels beyond the text above and below and is six glyph widths wide.
	 */
	public void drawMessage(Graphics g) {
		if (textLines.size() == 0) {
			return;
		}
		pageTimer++;
		int screenX = this.x - Camera.viewX;
		int offsetY = 0;
		String[] lines = (String[]) textLines.elementAt(0);
		if (this.bottomAnchored) {
			// Clamps screenX so the box, which extends three glyph widths on either side of it,
			// stays within a 320-pixel-wide screen.
			if (screenX < TankFightCanvas.textWidth("正") * 3) {
				screenX = TankFightCanvas.textWidth("正") * 3;
			} else if (screenX > 320 - TankFightCanvas.textWidth("正") * 3) {
				screenX = 320 - TankFightCanvas.textWidth("正") * 3;
			}
			// If the top of the box would start above the screen, offsetY takes that negative
			// amount, and subtracting it below shifts box and text down. For example, a top of -15
			// moves everything 15 pixels down so it starts at 0.
			if (this.y - Camera.viewY - getPaddingFor(Enemy.tankStats[this.level][6]) - 10
					- (lines.length - 1) * TankFightCanvas.fontHeight() < 0) {
				offsetY = this.y - Camera.viewY - getPaddingFor(Enemy.tankStats[this.level][6]) - 10
						- (lines.length - 1) * TankFightCanvas.fontHeight();
			}
			// The outline is drawn first, then the clip is inset by one pixel, so the full-screen
			// fillRect paints only the interior and leaves the border visible.
			g.setColor(0);
			g.drawRect(screenX - TankFightCanvas.textWidth("正") * 3,
					this.y - Camera.viewY - getPaddingFor(Enemy.tankStats[this.level][6]) - 10
							- (lines.length - 1) * TankFightCanvas.fontHeight() - offsetY - 10,
					TankFightCanvas.textWidth("正") * 6,
					lines.length * TankFightCanvas.fontHeight() + 20);
			g.setClip(screenX - TankFightCanvas.textWidth("正") * 3 + 1,
					this.y - Camera.viewY - getPaddingFor(Enemy.tankStats[this.level][6]) - 10
							- (lines.length - 1) * TankFightCanvas.fontHeight() - offsetY - 10 + 1,
					TankFightCanvas.textWidth("正") * 6 - 2,
					lines.length * TankFightCanvas.fontHeight() + 20 - 2);
			g.setColor(8028512);
			g.fillRect(0, 0, 320, 240);
		} else {
			// Without bottom anchoring there is no clamping or offset, so the box can extend past
			// the screen edges.
			g.setColor(0);
			g.drawRect(screenX - TankFightCanvas.textWidth("正") * 3,
					this.y - Camera.viewY - getPaddingFor(Enemy.tankStats[this.level][6]) - 10
							- (lines.length - 1) * TankFightCanvas.fontHeight() - 10,
					TankFightCanvas.textWidth("正") * 6,
					lines.length * TankFightCanvas.fontHeight() + 20);
			g.setClip(screenX - TankFightCanvas.textWidth("正") * 3 + 1,
					this.y - Camera.viewY - getPaddingFor(Enemy.tankStats[this.level][6]) - 10
							- (lines.length - 1) * TankFightCanvas.fontHeight() - 10 + 1,
					TankFightCanvas.textWidth("正") * 6 - 2,
					lines.length * TankFightCanvas.fontHeight() + 20 - 2);
			g.setColor(8028512);
			g.fillRect(0, 0, 320, 240);
		}
		// The clip must be reset before drawing text, or later drawing would stay limited to the
		// box interior.
		TankFightCanvas.resetClip(g);
		g.setColor(16777215);
		// Starts with the last line at the base y and steps up one font height per earlier line.
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER, which centres each line on screenX.
		for (int line = lines.length - 1; line >= 0; line--) {
			g.drawString(lines[line], screenX,
					this.y - Camera.viewY - getPaddingFor(Enemy.tankStats[this.level][6]) - 10
							- (lines.length - 1 - line) * TankFightCanvas.fontHeight() - offsetY,
					17);
		}
		// A bottom-anchored message is never removed here; only its timer restarts.
		if (pageTimer > 30) {
			if (!this.bottomAnchored) {
				if (pendingFlag) {
					Game.messageClosed = true;
					pendingFlag = false;
				}
				textLines.removeElementAt(0);
				bitmaskList.removeElementAt(0);
			}
			pageTimer = 0;
		}
	}
}
