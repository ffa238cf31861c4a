package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The cursor tank of the menus: the hero tank over its shadow, gliding to the selected item.
 */
public final class GameView extends SpriteAnimator {
    boolean active;
    // true while the tank is still on its way to the target
    boolean tracking;
    int[] targetPos = new int[2];
    private Player2 target;

    public GameView(Player2 target) {
        this.target = target;
        // selectedTank counts from 1 and the arrays from 0.
        TankFightCanvas.loadTank(TankFightCanvas.selectedTank - 1);
        this.sprite = SpriteAnimator.tileSprites[TankFightCanvas.selectedTank - 1];
        this.images = SpriteAnimator.tileImages[TankFightCanvas.selectedTank - 1];
        // One shadow image, loaded once and shared.
        if (TankFightCanvas.shadowImage == null) {
            TankFightCanvas.shadowImage = TankFightCanvas.loadImage("/things/b/shadow.io");
        }
    }

    // one step toward the target, at most the target's speed on each axis
    public final void update() {
        this.targetPos[0] = this.target.x;
        this.targetPos[1] = this.target.y;
        // The step is clamped to at most speed, so it lands on the target without passing it. For
        // example, speed 4 with 10 to go moves 4, and with -3 to go moves -3.
        this.x += Math.max(-this.target.speed, Math.min(this.target.speed, this.targetPos[0] - this.x));
        this.y += Math.max(-this.target.speed, Math.min(this.target.speed, this.targetPos[1] - this.y));
        this.tracking = this.x != this.targetPos[0] || this.y != this.targetPos[1];
    }

    /**
     * Shows the facing as Player2 does: the move action while tracking, else the idle one; facing 3
     * mirrors facing 2.
     */
    public final void nextFrame() {
        byte facing = this.getDirection();
        this.flipX = facing == 3;
        // Actions 0..2 are idle and 3..5 are moving. For example, facing 1 while moving gives 4.
        this.setAction((facing == 3 ? 2 : facing) + (this.tracking ? 3 : 0));
    }

    public final void drawBottom(Graphics g) {
        if (this.active) {
            g.drawImage(TankFightCanvas.shadowImage, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void drawTop(Graphics g) {
        if (this.active) {
            this.draw(g, this.x, this.y);
        }
    }
}
