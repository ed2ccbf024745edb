/*
 * Checks that pauseApp moves a running game to menu state 11 and sets paused, that startApp clears
 * paused but stays in the menu, and that FIRE resumes the same scene.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PhonePauseTest {

	@Test
	public void thePhonePausingTheMidletPausesTheGame() throws Exception {
		PokerTrisCanvas s = Phone.newGame();
		MenuCanvas c = (MenuCanvas) Game.game;
		MenuMIDlet midlet = (MenuMIDlet) Game.getMidlet();
		midlet.pauseApp();
		assertTrue(c.paused);
		assertEquals(11, c.state);
		midlet.startApp();
		assertFalse(c.paused);
		assertEquals(11, c.state);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 7);
		assertSame(s, c.currentScreen);
	}
}
