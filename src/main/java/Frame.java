import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame centered on its (x, y) position. Images are drawn with anchor 20, that is Graphics.TOP |
 * Graphics.LEFT, so coordinates give the image's top-left corner.
 */
public class Frame extends Rectangle
{
    private int[] sourceRect;
    private boolean hasRegion;
    private Image image;

    // when set, the whole image is drawn at this offset instead of clipping
    public int[] offset;
    public int offsetX;
    public int offsetY;
    public int shiftX;
    public int shiftY;

    /**
     * Create a new frame that spans the full image.
     */
    public Frame(Image image)
    {
        this(0, 0, image);
    }

    /**
     * Create a new frame that spans the full image and is offset in the
     * animation.
     */
    public Frame(int x, int y, Image image)
    {
        this(x, y, image, null, null);
    }

    /**
     * Create a new frame that shows a subrectangle of the image. If
     * <tt>offset</tt> is not null, the whole image is drawn at that offset
     * instead of being clipped to the region.
     */
    public Frame(int x, int y, Image image, int[] region, int[] offset)
    {
        // image must not be null, because its size is read here.
        super(x, y, image.getWidth(), image.getHeight());
        this.image = image;
        if (region != null)
        {
            // The bounds take the region's width and height. The region's x and y are replaced by
            // the centering step below.
            this.hasRegion = true;

            // set the source rectangle
            super.setBounds(region[0], region[1],
                            region[2], region[3]);

            // set the correct offset
            this.offsetX = (x - region[0]) - region[2] / 2;
            // These values place the image so that the region lines up with the centered clip.
            // Example: region [32,0,16,16] at (0,0) gives bounds [-8,-8,16,16] and offsets
            // (-40,-8), so image column 32 lands on clip x -8.
            this.offsetY = (y - region[1]) - region[3] / 2;
            // An offset is kept only together with a region. Without a region it is ignored.
            if (offset != null)
                this.offset = offset;
        }
        else
            this.hasRegion = false;

        this.sourceRect = region;

        // center the frame on its position
        super.bounds[0] = x - bounds[2] / 2;
        super.bounds[1] = y - bounds[3] / 2;
    }

    /**
     * Draw the frame, clipping to the region if one is set.
     */
    public final boolean draw(Graphics g, int x, int y)
    {
        // normal
        if (!hasRegion)
            g.drawImage(image, bounds[0] + x, bounds[1] + y, Graphics.TOP | Graphics.LEFT);
        // fixed offset, no clipping
        else if (this.offset != null)
            g.drawImage(image, offset[0] + x, offset[1] + y, Graphics.TOP | Graphics.LEFT);
        else
        {
            // Get the current graphics clip
            if (Game.platform != 2)
            {
                // clipRect only narrows the current clip, so the caller's clip is saved here and
                // put back after drawing.
                final int ogX = g.getClipX();
                final int ogY = g.getClipY();
                final int ogW = g.getClipWidth();
                final int ogH = g.getClipHeight();

                // Add the region of this frame
                if (Game.platform == 37 && g != Game.screenGraphics && !Game.useClipRect)
                    g.setClip(x + bounds[0] + shiftX,
                              y + bounds[1] + shiftY,
                              bounds[2], bounds[3]);
                else
                    g.clipRect(x + bounds[0] + shiftX,
                               y + bounds[1] + shiftY,
                               bounds[2], bounds[3]);

                // draw the image with the region origin
                g.drawImage(image, x + offsetX + shiftX, y + offsetY + shiftY, Graphics.TOP | Graphics.LEFT);

                // reset the clip
                g.setClip(ogX, ogY, ogW, ogH);
            }
            else // PLATFORM
                return drawClipped(g, x, y);
        }
        return true;
    }

    /*
     * Clipped drawing that restores the screen clip instead of the previous
     * clip of the graphics.
     */
    private boolean drawClipped(Graphics g, int x, int y)
    {
        // Add the region of this frame
        if (Game.platform == 2)
            g.setClip(x + bounds[0] + shiftX, y + bounds[1] + shiftY,
                      bounds[2], bounds[3]);
        else
            g.clipRect(x + bounds[0] + shiftX, y + bounds[1] + shiftY,
                              bounds[2], bounds[3]);

        // draw the image with the region origin
        g.drawImage(image, offsetX + x + shiftX, offsetY + y + shiftY, Graphics.TOP | Graphics.LEFT);

        // reset the clip
        if (g == Game.screenGraphics)
            g.setClip(Game.clipArea[0],
                    Game.clipArea[1],
            Game.clipArea[2],
            Game.clipArea[3]);
        else
        if (Game.platform != 2)
        {
        // This path puts back the screen clip, not the clip the caller had before.
        g.setClip(Game.clipArea[0],
                    Game.clipArea[1],
        Game.clipArea[2],
        Game.clipArea[3]);
        }
        return true;
    }

    /**
     * A region frame shifts its clip and image through shiftX and shiftY, so its bounds stay the
     * same. A plain frame moves its bounds instead.
     */
    public void translate(int dx, int dy)
    {
        if (hasRegion)
        {
            shiftX += dx;
            shiftY += dy;
        }
        else
        {
            bounds[0] += dx;
            bounds[1] += dy;
        }
    }

    /**
     * Centre the frame on the point (x, y), as the constructor does.
     */
    public void setCenter(int x, int y)
    {
        bounds[0] = x - bounds[2] / 2;
        bounds[1] = y - bounds[3] / 2;
    }

    public Image getImage()
    {
        return image;
    }
}
