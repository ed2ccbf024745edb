/*
 * Ends a game by losing the last life, then checks that the high score was kept and that continue
 * starts a fresh game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {

	@Test
	public void theLastLifeEndsTheGameKeepsTheHighScoreAndLeavesNothingToContinue() throws Exception {
		PokerTrisCanvas s = Phone.newGame();
		MenuCanvas c = (MenuCanvas) Game.game;
		synchronized (Game.game) {
			s.startLevel();
			s.score = 500;
			// With no lives left, the next full lane drops lives below zero.
			s.setLives(0);
			int[] ranks = { 2, 5, 8, 11, 13 };
			for (int slot = 2; slot < 6; slot++)
				for (int lane = 0; lane < 5; lane++)
					s.place(new Card(ranks[lane], lane % 4), lane, slot);
			s.save();
			// Rows 2 to 5 are full and pay nothing, so the pair that is dealt fills a lane to the
			// top.
			s.onContinue();
		}
		Phone.waitFor(() -> s.lives < 0);
		assertFalse(s.isNotPaused());
		Phone.waitFor(() -> c.savedLevelScores[0] == 500);
		Phone.waitFor(() -> c.state == 11);
		assertEquals(500, PokerTrisCanvas.highScoreArcade);

		// the game saved before it ended is gone: continue starts a new one
		Phone.choose(1);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 7);
		// Score 0 and three lives are the values initGame sets.
		assertEquals(0, ((PokerTrisCanvas) c.currentScreen).getScore());
		assertEquals(3, ((PokerTrisCanvas) c.currentScreen).lives);
	}
}
