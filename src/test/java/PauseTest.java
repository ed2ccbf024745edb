/*
 * Checks that key 0 during play puts the menu canvas in state 11 with the second item showing and
 * freezes the pair. FIRE must then return to state 7 with the same scene, pair, score and lives,
 * after which the pair falls again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

	@Test
	public void keyZeroStopsTheGameUnderTheMenuAndContinueResumesIt() throws Exception {
		PokerTrisCanvas s = Phone.newGame();
		MenuCanvas c = (MenuCanvas) Game.game;
		Sprite[] pair = s.group;
		// Waiting until the pair is below y 40 shows that it has started falling.
		Phone.waitFor(() -> pair[0].position[1] > 40);
		s.score = 70;

		Phone.press(Phone.KEY_0);
		assertEquals(11, c.state);
		assertSame(c.menuItemSprites[1], c.menuList.getCurrentFrame());
		int y = pair[0].position[1];
		// Its position unchanged after 300 ms shows that the pair no longer falls.
		Thread.sleep(300);
		assertEquals(y, pair[0].position[1]);

		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 7);
		assertSame(s, c.currentScreen);
		assertSame(pair, s.group);
		assertEquals(y, pair[0].position[1]);
		Phone.waitFor(() -> pair[0].position[1] > y);
		assertEquals(70, s.getScore());
		assertEquals(3, s.lives);
	}
}
