import static org.junit.Assert.*;

import org.junit.Test;

/** The board's rules, played through a running game whose board the tests lay out. */
public class BoardTest {

	private PokerTrisCanvas s;

	private PokerTrisCanvas freshBoard() throws Exception {
		// Game.game is static and set once, so later tests reuse the running game.
		s = Game.game == null? Phone.newGame(): (PokerTrisCanvas) ((MenuCanvas) Game.game).currentScreen;
		// Locked on the canvas so the tick thread cannot run in the middle of the setup.
		synchronized (Game.game) {
			s.startLevel();
			s.score = 0;
		}
		return s;
	}

	/** Deals the next pair from the deck: bottom card first. */
	private Sprite[] deal(Card bottom, Card top) {
		s.deck[50] = bottom;
		s.deck[51] = top;
		// From index 50 the next two draws are these cards, bottom first.
		s.deckIndex = 50;
		s.onContinue();
		return s.group;
	}

	private Card at(int lane, int slot) {
		Sprite cell = s.board.getCells()[lane][slot];
		return cell == null? null: (Card) cell.tag;
	}

	/** Rows 2 to 5 full, none of them a hand: lane 2 has two free slots. */
	private void fillToTwoFree() {
		// Ranks 2, 5, 8, 11 and 13 with suits 0, 1, 2, 3, 0 make no pair, straight or flush, so
		// these rows never pay.
		int[] ranks = { 2, 5, 8, 11, 13 };
		for (int slot = 2; slot < 6; slot++)
			for (int lane = 0; lane < 5; lane++)
				s.place(new Card(ranks[lane], lane % 4), lane, slot);
	}

	@Test
	public void aPayingRowLeavesTheBoardAndTheCardsAboveFallIntoTheGaps() throws Exception {
		freshBoard();
		Card queen = new Card(12, 1), ace = new Card(1, 1);
		synchronized (Game.game) {
			// Row 5 gets a king, a seven, a gap, a nine and a four. The dealt seven lands in the
			// gap, and the pair of sevens pays 20.
			s.place(new Card(13, 0), 0, 5);
			s.place(new Card(7, 1), 1, 5);
			s.place(queen, 1, 4);
			s.place(new Card(9, 2), 3, 5);
			s.place(new Card(4, 3), 4, 5);
			deal(new Card(7, 2), ace);
		}
		Phone.waitFor(() -> s.getScore() == 20);
		Phone.waitFor(() -> at(1, 5) == queen && at(2, 5) == ace);
		assertNull(at(1, 4));
		assertNull(at(2, 4));
		assertEquals(13, at(0, 5).getRank());
		assertEquals(9, at(3, 5).getRank());
		assertEquals(4, at(4, 5).getRank());
		Phone.waitFor(() -> s.group != null);
	}

	@Test
	public void aFullerLaneRefusesTheMove() throws Exception {
		freshBoard();
		Sprite[] pair;
		synchronized (Game.game) {
			for (int slot = 3; slot < 6; slot++)
				s.place(new Card(slot, 0), 1, slot);
			pair = deal(new Card(2, 1), new Card(9, 3));
		}
		// the bottom card has reached row 3, the top of lane 1
		Phone.waitFor(() -> pair[0].position[1] >= 111);
		Phone.press(Phone.LEFT);
		// Lane 1 holds cards from slot 3 down, so the pair stays in lane 2.
		assertEquals(s.board.laneX(2), pair[0].position[0]);
		Phone.press(Phone.RIGHT);
		assertEquals(s.board.laneX(3), pair[0].position[0]);
	}

	@Test
	public void upTurnsThePairOver() throws Exception {
		freshBoard();
		Sprite[] pair;
		synchronized (Game.game) {
			pair = deal(new Card(2, 1), new Card(9, 3));
		}
		Sprite bottom = pair[0], top = pair[1];
		Phone.press(Phone.UP);
		assertSame(top, pair[0]);
		assertSame(bottom, pair[1]);
		// A larger y is lower, so the top card is now beneath.
		assertTrue(top.position[1] > bottom.position[1]);
	}

	@Test
	public void aLaneFilledToTheTopCostsALifeAndClearsTheBoard() throws Exception {
		freshBoard();
		Board full = s.board;
		synchronized (Game.game) {
			s.setLives(3);
			// Only slots 0 and 1 are left free in each lane, so the dealt pair fills lane 2 to the
			// top.
			fillToTwoFree();
			deal(new Card(3, 0), new Card(6, 1));
		}
		Phone.waitFor(() -> s.lives == 2);
		// the life is lost first and the board replaced later in the same tick
		synchronized (Game.game) {
			assertNotSame(full, s.board);
			for (Sprite[] lane : s.board.getCells())
				for (Sprite cell : lane)
					assertNull(cell);
			assertNotNull(s.group);
		}
	}
}
