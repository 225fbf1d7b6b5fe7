/**
 * Holds a drawable frame with a bounding box and a layer, and draws it through GameBase.drawFrame
 * relative to the camera.
 */
class Mover extends GameBase
{
    public short left;
    public short right;
    public short top;
    public short bottom;

    public short frameX;
    public short frameY;

    public short frameIndex;

    public int layer;
    public boolean visible;
    public boolean needsUpdate;

    Mover(short left, short right, short top, short bottom, short frameX, short frameY, short frameIndex, int layer)
    {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.frameX = frameX;
        this.frameY = frameY;
        this.frameIndex = frameIndex;
        this.layer = layer;
    }

    public void draw()
    {
        // Nothing is drawn while GameBase.drawEnabled is false; otherwise four bound tests against
        // the camera rectangle can reject the frame.
        if(!drawEnabled)
        {
            return;
        }

        if(this.left > scrollX + screenWidth)
        {
            return;
        }

        if(this.top > scrollY + screenHeight)
        {
            return;
        }

        if(this.right < scrollX)
        {
            return;
        }

        if(this.bottom < scrollY)
        {
            return;
        }

        // The frame is drawn at frameX, frameY shifted by the camera.
        drawFrame(false, this.frameIndex, this.frameX - scrollX, this.frameY - scrollY);
    }
}
