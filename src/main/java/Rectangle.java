/*
 * A drawable box that fills or outlines its bounds in its color, shifted by the offset passed to
 * draw.
 */
import javax.microedition.lcdui.Graphics;

public class Rectangle implements Drawable {

/****** public members ******/
	public  int[] bounds;
	public  int[] color = Game.DEFAULT_COLOR;
	public boolean filled = true;

/****** constructor ******/
	public Rectangle(int x, int y, int w, int h) {
		bounds = Game.makeRect(x, y, w, h);
	}

	public Rectangle() {
		this(0, 0, 0, 0);
	}

/****** interface ******/
	public boolean draw(Graphics g, int ox, int oy) {

		g.setColor(color[0], color[1], color[2]);
		if (isFilled())
			g.fillRect(
				bounds[0] + ox,
				bounds[1] + oy, bounds[2], bounds[3]);
		else
			g.drawRect(
				bounds[0] + ox,
				bounds[1] + oy, bounds[2], bounds[3]);

		return true;
	}

	public void setBounds(int x, int y, int w, int h) {

		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = w;
		bounds[3] = h;
	}

	public int[] getBounds() {

		// Falls back to the container's empty rectangle when bounds is null.
		return (bounds
			!= null?  bounds: ContainerLayer.EMPTY_RECT);
	}

	/**
	 * Stores the given array itself, so later changes to that array change this rectangle's color.
	 */
	public void setColor(int[] rgb) {
		color = rgb;
	}

	public void setFilled(boolean isFilled) {
		filled = isFilled;
	}

	public boolean isFilled() {
		return filled;
	}
}
