import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine base: a canvas that runs the game loop over the shown layers, paints them on the
 * clear colour within the screen clip and hands key presses to the hooks below.
 */
public abstract class Game extends Canvas implements Runnable {

	public static String pathSeparator = "/";
	public static boolean fullScreen;
	public static int screenWidth;
	public static int screenHeight;
	public static int insetX;
	public static int insetY;
	public static final int[] DEFAULT_COLOR = { 0, 0, 0 };
	public static int[] fillColor = DEFAULT_COLOR;
	public static long lastPauseTime;

	/** The running canvas and the sound system it made. */
	public static Game game;
	public static GameScreen soundSystem;
	public static boolean soundOn = true;
	public static boolean debug = false;
	public String debugLog = "";

	/** Fixed point: 8 fraction bits. */
	public static final int unitBase = 1 << 8;
	public static final int unitExtra = 0;
	public static final int MIN_VALUE = Integer.MIN_VALUE;
	public static final int MAX_VALUE = Integer.MAX_VALUE;
	public static final int defaultPace = unitBase * 2;
	public static final int[] boardColor = { 0x33, 0x66, 0x33 };

	/**
	 * clipArea is repainted every tick; clipRect, when set, is repainted once instead; clip is the
	 * clip in force while the layers draw.
	 */
	public static int[] clipArea;
	public static int[] clip;
	public static Graphics screenGraphics;
	public static int renderMode = 0;
	public static int platform;
	public static boolean useClipRect = false;
	public static int pauseLevel = 0;
	public int[] clipRect;
	public boolean dirty;
	public boolean paused;
	public boolean suspended;

	private static MIDlet midlet;
	private static Random rnd = new Random();
	private Vector layers = new Vector();
	private int[] clearColor = fillColor;
	private Timer timer;
	private boolean running;
	private int ticks;

	/**
	 * A width or height of zero or less keeps the screen size already held in the statics.
	 */
	public Game(MIDlet midlet, int width, int height) {
		if (width > 0)
			screenWidth = width;
		if (height > 0)
			screenHeight = height;
		// clipArea and clip start as the same array.
		clipArea = clip = makeRect(0, 0, screenWidth, screenHeight);
		game = this;
	}

	public static void setMidlet(MIDlet m) {
		midlet = m;
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

	public void initialize() {
		platform = getDeviceType();
		soundSystem = createSoundSystem();
		soundSystem.initCanvas(this, fullScreen);
		initAudioAndStart();
	}

	/** Starts the loop at the given number of ticks a second. */
	public void showScreen(int fps) {
		running = true;
		timer = new Timer();
		// The period is 1000 / fps milliseconds, so 25 gives 40 ms. An fps of 0 throws
		// ArithmeticException, and above 1000 the period is 0, which Timer.schedule rejects.
		timer.schedule(new WakeTask(this), 0, 1000 / fps);
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			synchronized (this) {
				if (!paused) {
					// The counter is cut to a byte, so the tick passed on runs up to 127, wraps to
					// -128 and repeats every 256 ticks.
					byte tick = (byte) ++ticks;
					// Updates run over a copy, so a layer may show or hide layers during its
					// update without upsetting the loop.
					Object[] shown = new Object[layers.size()];
					layers.copyInto(shown);
					for (int i = 0; i < shown.length; i++) {
						ContainerLayer layer = (ContainerLayer) shown[i];
						// Only layers with flag 0x400 set are updated, and tryAdvance runs only
						// when update returns true.
						if (layer.hasFlag(0x400) && layer.update(tick))
							layer.tryAdvance(tick);
					}
					repaint();
				}
				try {
					// wait releases the lock so paint and the key handlers can run. The loop goes
					// on only after this canvas is notified, and a paused game still waits here
					// each turn.
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Locked like the tick, so the layer list and clip do not change while drawing.
	 */
	public synchronized void paint(Graphics g) {
		screenGraphics = g;
		int[] area = clipArea;
		// clipRect is used for one paint and then cleared, so the next paint goes back to
		// clipArea.
		if (clipRect != null) {
			area = clipRect;
			clipRect = null;
		}
		clip = area;
		g.setClip(area[0], area[1], area[2], area[3]);
		// With no clear colour, the previous pixels stay under the layers.
		if (clearColor != null) {
			g.setColor(clearColor[0], clearColor[1], clearColor[2]);
			g.fillRect(area[0], area[1], area[2], area[3]);
		}
		Object[] shown = new Object[layers.size()];
		layers.copyInto(shown);
		// A layer whose paint returns false is taken off the shown list.
		for (int i = 0; i < shown.length; i++)
			if (!((Sprite) shown[i]).paint(0, 0, g))
				layers.removeElement(shown[i]);
	}

	/**
	 * Locked so a key is handled between ticks, never during one.
	 */
	protected synchronized void keyPressed(int keyCode) {
		handleGameAction(keyCode);
	}

	protected synchronized void keyRepeated(int keyCode) {
		forwardKeyHold(keyCode);
	}

	protected void sizeChanged(int w, int h) {
		onResize(w, h);
	}

	public void showLayer(ContainerLayer layer) {
		if (!layers.contains(layer))
			layers.addElement(layer);
	}

	public void hideLayer(ContainerLayer layer) {
		layers.removeElement(layer);
	}

	public void setClearColor(int[] rgb) {
		clearColor = rgb;
	}

	public void pauseGame() {
	}

	public synchronized void resumeGame() {
		// The next paint covers the whole screen once.
		clipRect = makeRect(0, 0, screenWidth, screenHeight);
		notify();
	}

	public void shutdown() {
		running = false;
		if (timer != null)
			timer.cancel();
		stopPlayback();
	}

	/** Ends the game: the loop stops and the MIDlet is destroyed. */
	public void restart() {
		shutdown();
		exitGame();
	}

	/** Stops and unloads every sound player. */
	public void flush() {
		soundSystem.stop();
	}

	public int getPlatform() {
		return platform;
	}

	public void onPlayerEvent(int id, int event) {
	}

	public abstract void handleGameAction(int keyCode);

	public abstract void forwardKeyHold(int keyCode);

	public abstract GameScreen createSoundSystem();

	public abstract void initAudioAndStart();

	public abstract void exitGame();

	public abstract void stopPlayback();

	public abstract void onResize(int w, int h);

	public abstract int getDeviceType();

	public static Image loadImage(String name) throws IOException {
		return Image.createImage(pathSeparator + name);
	}

	/** A mutable image of the given size filled with the given RGB colour. */
	public static Image createImage(int w, int h, int color) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return image;
	}

	public static int[] makeRect(int x, int y, int w, int h) {
		return new int[] { x, y, w, h };
	}

	/** Grows a to cover b as well and returns it. */
	public static int[] unionRect(int[] a, int[] b) {
		// The right and bottom edges are taken before a[0] and a[1] are overwritten. For example,
		// {0,0,10,10} with {5,5,10,10} gives {0,0,15,15}, written into a.
		int right = Math.max(a[0] + a[2], b[0] + b[2]);
		int bottom = Math.max(a[1] + a[3], b[1] + b[3]);
		a[0] = Math.min(a[0], b[0]);
		a[1] = Math.min(a[1], b[1]);
		a[2] = right - a[0];
		a[3] = bottom - a[1];
		return a;
	}

	public static boolean inside(int x, int y, int[] rect) {
		// Half open: the right and bottom edges are outside.
		return x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
	}

	public static int[] makeColor(int r, int g, int b) {
		return new int[] { r, g, b };
	}

	/** A random number from 0 to n - 1. */
	public static int random(int n) {
		// n must be positive, or nextInt throws IllegalArgumentException.
		return rnd.nextInt(n);
	}

	/**
	 * An exponent of zero or less gives 1, and overflow wraps.
	 */
	public static int power(int base, int exponent) {
		int result = 1;
		while (exponent-- > 0)
			result *= base;
		return result;
	}

	public static int toFixed(int i) {
		return i << 8;
	}

	public static int fromFixed(int f) {
		// The arithmetic shift rounds down, so fromFixed(-1) is -1, not 0.
		return f >> 8;
	}

	public static int toUnit(int i) {
		return toFixed(i);
	}

	/** a in units of b, both fixed point. */
	public static int toUnit(int a, int b) {
		// Widened to long so the shift cannot overflow. toUnit(512, 256) is 512, which is 2.0. A b
		// of zero throws ArithmeticException.
		return (int) (((long) a << 8) / b);
	}

	/** i scaled by the fixed point factor f. */
	public static int scaleBy(int i, int f) {
		// scaleBy(10, 384) is 15, since 384 is 1.5.
		return (int) (((long) i * f) >> 8);
	}
}
