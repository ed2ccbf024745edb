/*
 * Places three cards and sets score 320 and two lives, then pauses with key 0. It slides right to
 * item 5 and presses FIRE to leave, checking that 320 is stored. Continuing from the next option
 * must restore the board, score, lives, falling card and deck index.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveGameTest {

	/**
	 * Writes each lane's cells with ".." for an empty cell, ends each lane with '|', and appends
	 * score and lives, so two scenes compare as one string.
	 */
	private static String layout(PokerTrisCanvas s) {
		StringBuffer b = new StringBuffer();
		for (Sprite[] lane : s.board.getCells()) {
			for (Sprite cell : lane)
				b.append(cell == null? "..": cell.tag.toString());
			b.append('|');
		}
		return b.append(s.getScore()).append(' ').append(s.lives).toString();
	}

	@Test
	public void exitFromThePauseMenuSavesAndContinueRestores() throws Exception {
		PokerTrisCanvas s = Phone.newGame();
		MenuCanvas c = (MenuCanvas) Game.game;
		synchronized (Game.game) {
			s.place(new Card(3, 0), 0, 5);
			s.place(new Card(12, 3), 4, 5);
			s.place(new Card(1, 2), 4, 4);
			s.score = 320;
			s.setLives(2);
		}
		Card falling = (Card) s.group[0].tag;
		Phone.press(Phone.KEY_0);
		// The layout is taken while paused, so nothing moves before the exit saves.
		String saved = layout(s);
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> c.state == 11);
		assertSame(c.menuItemSprites[5], c.menuList.getCurrentFrame());
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.currentScreen != s && c.state == 11);
		assertEquals(320, c.savedLevelScores[0]);

		Phone.choose(1);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 7);
		PokerTrisCanvas restored = (PokerTrisCanvas) c.currentScreen;
		assertNotSame(s, restored);
		assertEquals(saved, layout(restored));
		assertEquals(falling.toString(), restored.group[0].tag.toString());
		assertEquals(s.deckIndex, restored.deckIndex);
	}
}
