import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Boots the real MenuMIDlet in MicroEmulator's headless host, in this JVM and class loader, and
 * drives its canvas by key codes of the default device.
 */
public class Phone {

	/**
	 * Negative codes are the default device's arrow and fire keys; 48 is the character code of
	 * '0'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY_0 = 48;

	/**
	 * Boots once per JVM, so every test shares the same running midlet and its records.
	 */
	public static synchronized MenuCanvas boot() throws Exception {
		if (Game.game == null) {
			// The system class loader gives the midlet the same Game statics the tests read. The
			// in-memory record store means saves last only as long as this JVM.
			Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
					"--usesystemclassloader", "--rms", "memory", "MenuMIDlet",
					"--propertiesjad", "target/pokertris.jad" }));
			// A daemon thread keeps the host from holding the JVM open after the tests end.
			host.setDaemon(true);
			host.start();
			// A state above 0 means the canvas has been created and has started.
			waitFor(() -> Game.game instanceof MenuCanvas && ((MenuCanvas) Game.game).state > 0);
		}
		return (MenuCanvas) Game.game;
	}

	/** Boots, skips the splash screens and waits for the menu to settle. */
	public static MenuCanvas menu() throws Exception {
		MenuCanvas c = boot();
		// States 1 and 2 are the splash screens, and FIRE skips each one.
		while (c.state == 1 || c.state == 2)
			press(FIRE);
		waitFor(() -> c.state == 11);
		return c;
	}

	/** Slides the menu by the given number of options (left is next) and waits for it. */
	public static void choose(int steps) throws Exception {
		MenuCanvas c = (MenuCanvas) Game.game;
		for (int i = 0; i < steps; i++) {
			press(LEFT);
			waitFor(() -> c.state == 11);
		}
	}

	/** Starts a new game from the menu and returns its scene. */
	public static PokerTrisCanvas newGame() throws Exception {
		MenuCanvas c = menu();
		// The modulo turns a full lap into no steps. With 5 options and option 2 selected, (5 - 2)
		// % 5 = 3 presses reach option 0. With option 0 selected, the result is 0 rather than 5.
		choose((c.optionCount - c.selectedOption) % c.optionCount);
		press(FIRE);
		waitFor(() -> c.state == 7);
		return (PokerTrisCanvas) c.currentScreen;
	}

	public static void press(int keyCode) throws Exception {
		invoke("keyPressed", keyCode);
	}

	private static void invoke(String name, int keyCode) throws Exception {
		// The method is looked up on Game, which declares it, and made accessible whatever its
		// access.
		Method m = Game.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(Game.game, keyCode);
	}

	/** Reads a private field of the object or of its class's ancestors. */
	public static Object field(Object owner, String name) throws Exception {
		// There is no end test. An unknown name ends in a NullPointerException once the walk
		// passes Object.
		for (Class k = owner.getClass(); ; k = k.getSuperclass())
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
			}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(Condition c) throws Exception {
		// Fails after about 20 s and polls every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
