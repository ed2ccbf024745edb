import javax.microedition.lcdui.Graphics;

/**
 * General drawing interface.
 */
public interface Drawable
{
    /**
     * Paint to the Graphics device g at coordinate (x, y).
     */
    public boolean draw(Graphics g, int x, int y);

    /** Gets the boundaries of an object in this form:
     *     [x,y,w,h]
     */
    public int[] getBounds();
}
