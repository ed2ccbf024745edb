/*
 * A new game deals a pair into lane 2; RIGHT moves it to lane 3, UP swaps the cards so that the
 * former top lands in slot 5 beneath the former bottom in slot 4, and then a new pair follows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest {

	@Test
	public void newGameDealsPairsThatTheKeysMoveTurnAndLand() throws Exception {
		PokerTrisCanvas s = Phone.newGame();
		assertEquals(3, s.lives);
		assertEquals(0, s.getScore());
		Sprite[] pair = s.group;
		Sprite bottom = pair[0], top = pair[1];
		assertEquals(s.board.laneX(2), bottom.position[0]);

		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.DOWN);
		Sprite[][] cells = s.board.getCells();
		Phone.waitFor(() -> cells[3][5] != null && cells[3][4] != null);
		assertSame(top, cells[3][5]);
		assertSame(bottom, cells[3][4]);
		Phone.waitFor(() -> s.group != null && s.group != pair);
	}
}
