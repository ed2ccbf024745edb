import javax.microedition.lcdui.Canvas;

/**
 * A screen that can be reset, filled from a byte array starting at an index, moved, started and
 * painted.
 */
public interface GameScreen {
	public void reset();
	public int readInto(byte[] data, int i);
	public void move(int x, int y);
	public void start();
	public void paint(Canvas canvas, boolean b);
}
