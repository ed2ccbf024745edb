/*
 * Runs the application lifecycle. The first startApp sets Game's screen settings, creates the
 * TitleScreen class by name as the Game canvas, shows it and initializes it; later calls resume
 * it. pauseApp marks the canvas paused and pauses the game, and destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {

	private Game canvas;

	public void startApp() {

		Game.pathSeparator = "/";
		Game.fullScreen =
			false;
		Game.screenWidth =
			208;
		Game.screenHeight =
			208;
		Game.insetX =
			-6;
		Game.insetY =
			-7;
		Game.fillColor =
			Game.DEFAULT_COLOR;

		if (canvas == null) {

			Game.setMidlet(this);

			try {
				canvas =
					(Game)Class.forName("TitleScreen").newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Display.getDisplay(this).setCurrent(canvas);
			canvas.initialize();

		// resume
		} else {

			// On resume, a canvas not already paused is paused first unless the last pause was
			// under a second ago. 34 matches no case, so the default branch runs.
			long ms = System.currentTimeMillis();
			if (!canvas.paused &&
			    (ms - Game.lastPauseTime) > 1000) {
				Game.lastPauseTime = ms;

				// the screen type is fixed at build time
				switch (34) {
					case 6:
					case 15:
					case 16:
					case 21:
					case 25:
						break;
				default:
					canvas.pauseGame();
				}
			}

			canvas.resumeGame();
			canvas.paused = false;
		}
	}

	public void pauseApp() {

		if (canvas == null
		    || canvas.paused)
			return;

		canvas.paused = true;

		// 34 matches none of the cases, so pauseGame runs here as well.
		switch (34) {
			case 6:
			case 15:
			case 16:
			case 21:
			case 25:
				((MenuCanvas)canvas).updateClip();
				break;
		default:
			canvas.pauseGame();
		}
	}

	public void destroyApp(boolean unconditional) {
		canvas.shutdown();
	}
}
