/*
 * Draws an animated marker at a point chosen by its state2 value and switches itself off as soon
 * as the inherited frameChanged flag is set. paint returns whether the marker is still showing, so
 * a caller can drop it once it returns false. The position is kept in world coordinates and
 * shifted by the camera view only when drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Marker extends SpriteAnimator
{
    /**
     * Selects placement: 5 and 10 follow the game center, 6 to 9 and above 11 follow a facing, and
     * 11 or values below 5 keep whatever drawX and drawY already hold.
     */
    int state2;
    /**
     * World coordinates of the marker, turned into screen coordinates only in the draw call.
     */
    int drawX;
    int drawY;
    boolean active;

    public final boolean paint(Graphics graphics)
    {
        if(!this.active)
        {
            return false;
        }
        else
        {
            // Recomputed on every paint, so the marker tracks the center while it moves.
            if(this.state2 == 10 || this.state2 == 5)
            {
                this.drawX = Game.getCenterX();
                this.drawY = Game.getCenterY();
            }

            // States 6 to 9 and states above 11 place the marker by the tank's facing at the matching
            // edge of its box; the two ranges use opposite edges for facings 0 to 3.
            if(this.state2 > 5 && this.state2 < 10)
            {
                if(((Sprite) null).facing == 0)
                {
                    // speed serves as the horizontal extent here, so speed / 2 is the middle and
                    // the full speed reaches the far side.
                    this.drawX = ((SpriteAnimator) null).x + ((Sprite) null).speed / 2;
                    this.drawY = ((SpriteAnimator) null).y;
                }
                else if(((Sprite) null).facing == 1)
                {
                    this.drawX = ((SpriteAnimator) null).x + ((Sprite) null).speed / 2;
                    this.drawY = ((SpriteAnimator) null).y + ((Sprite) null).boxHeight;
                }
                else if(((Sprite) null).facing == 2)
                {
                    this.drawX = ((SpriteAnimator) null).x;
                    this.drawY = ((SpriteAnimator) null).y + ((Sprite) null).boxHeight / 2;
                }
                else
                {
                    this.drawX = ((SpriteAnimator) null).x + ((Sprite) null).speed;
                    this.drawY = ((SpriteAnimator) null).y + ((Sprite) null).boxHeight / 2;
                }
            }

            if(this.state2 > 11)
            {
                if(((Sprite) null).facing == 0)
                {
                    this.drawX = ((SpriteAnimator) null).x + ((Sprite) null).speed / 2;
                    this.drawY = ((SpriteAnimator) null).y + ((Sprite) null).boxHeight;
                }
                else if(((Sprite) null).facing == 1)
                {
                    this.drawX = ((SpriteAnimator) null).x + ((Sprite) null).speed / 2;
                    this.drawY = ((SpriteAnimator) null).y;
                }
                else if(((Sprite) null).facing == 2)
                {
                    this.drawX = ((SpriteAnimator) null).x + ((Sprite) null).speed;
                    this.drawY = ((SpriteAnimator) null).y + ((Sprite) null).boxHeight / 2;
                }
                else
                {
                    this.drawX = ((SpriteAnimator) null).x;
                    this.drawY = ((SpriteAnimator) null).y + ((Sprite) null).boxHeight / 2;
                }
            }

            // Once the flag is seen the marker is not drawn this frame, and active stays false
            // until something sets it again.
            if(super.frameChanged)
            {
                this.active = false;
                return false;
            }
            else
            {
                super.draw(graphics, this.drawX - Camera.viewX, this.drawY - Camera.viewY);
                TankFightCanvas.resetClip(graphics);
                return this.active;
            }
        }
    }
}
