/*
 * Keeps the wrapped lines and the box in step with the settings: the constructor and every setter
 * that changes the text's measure (font, padding, width) call layout, which rebuilds the line list
 * and the bounds array, while the colour setters only change what draw uses. draw then paints
 * inside those bounds, relative to the point it is given.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text in a font and colour, centred on its x and hanging down from its y. It is
 * wrapped at spaces to its width when one is set, padded (top, right, bottom, left), and drawn on
 * a box of the shadow colour edged in the highlight colour when those are set.
 */
public class TextLabel implements Drawable
{
    private String text;
    private Font font = Font.getDefaultFont();
    private int[] color = { 255, 255, 255 };
    private int[] highlightColor;
    private int[] shadowColor;
    private int[] padding = { 0, 0, 0, 0 };
    private int width = 0;
    private Vector lines;
    /**
     * The box relative to the anchor point, as { x, y, width, height }; layout rewrites this same
     * array in place.
     */
    private int[] bounds = new int[4];

    public TextLabel(String text)
    {
        this.text = text;
        layout();
    }

    public void setFont(Font font)
    {
        this.font = font;
        layout();
    }

    public void setColor(int[] rgb)
    {
        color = rgb;
    }

    public void setHighlightColor(int[] rgb)
    {
        highlightColor = rgb;
    }

    public void setShadowColor(int[] rgb)
    {
        shadowColor = rgb;
    }

    public void setPadding(int[] padding)
    {
        this.padding = padding;
        layout();
    }

    /** Wraps the text to fit the given width, padding included. */
    public void setWidth(int width)
    {
        this.width = width;
        layout();
    }

    /** Returns { width, line count, line height, height }. */
    public int[] getSize()
    {
        return new int[] { bounds[2], lines.size(), font.getHeight(), bounds[3] };
    }

    public int[] getBounds()
    {
        // Returns the label's own array, so a caller that changes it moves or resizes the label's
        // box until the next layout.
        return bounds;
    }

    private void layout()
    {
        lines = new Vector();
        // The space left for text between the left and right padding; it only matters when a width
        // is set.
        int room = width - padding[1] - padding[3];
        int widest = 0;
        int start = 0;
        // The <= lets empty text, or text that ends in a newline, add an empty line; the loop runs
        // at least once, so there is always at least one line.
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = "";
            int from = start;
            while (from <= end)
            {
                int space = text.indexOf(' ', from);
                if (space < 0 || space > end)
                    space = end;
                String word = text.substring(from, space);
                String longer = line.length() == 0 ? word : line + " " + word;
                // A word goes to a new line only when the current line already holds something, so
                // a word wider than the room stays whole on its own line; with width 0 nothing
                // wraps.
                if (width > 0 && line.length() > 0 && font.stringWidth(longer) > room)
                {
                    lines.addElement(line);
                    widest = Math.max(widest, font.stringWidth(line));
                    longer = word;
                }
                line = longer;
                from = space + 1;
            }
            lines.addElement(line);
            widest = Math.max(widest, font.stringWidth(line));
            start = end + 1;
        }
        // With no width set, the box is the widest line plus the side padding; a box 60 wide gets
        // bounds[0] = -30, which centres it on x.
        int w = width > 0 ? width : widest + padding[1] + padding[3];
        bounds[0] = 0 - w / 2;
        bounds[1] = 0;
        bounds[2] = w;
        bounds[3] = lines.size() * font.getHeight() + padding[0] + padding[2];
    }

    public boolean draw(Graphics g, int x, int y)
    {
        int left = x + bounds[0];
        int top = y + bounds[1];
        if (shadowColor != null)
        {
            g.setColor(shadowColor[0], shadowColor[1], shadowColor[2]);
            g.fillRect(left, top, bounds[2], bounds[3]);
        }
        if (highlightColor != null)
        {
            g.setColor(highlightColor[0], highlightColor[1], highlightColor[2]);
            // drawRect covers one pixel more than its size in each direction, so the -1 keeps the
            // edge inside the filled box.
            g.drawRect(left, top, bounds[2] - 1, bounds[3] - 1);
        }
        g.setFont(font);
        g.setColor(color[0], color[1], color[2]);
        top += padding[0];
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String) lines.elementAt(i), left + padding[3], top, Graphics.TOP | Graphics.LEFT);
            top += font.getHeight();
        }
        return true;
    }
}
