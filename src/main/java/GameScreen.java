import javax.microedition.lcdui.Canvas;

/**
 * The sound system: sounds are loaded from byte data of a type, played by id a number of times
 * and stopped; it also prepares the canvas it plays for.
 */
public interface GameScreen {
	public void reset();
	public int loadSound(byte[] data, int type);
	public void play(int id, int loops);
	public void stop();
	public void initCanvas(Canvas canvas, boolean fullScreen);
}
