/*
 * Checks PokerHand.evaluate on five cards for hand code, payout, name and scoring mask, where x
 * marks each card that counts toward the hand.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PokerHandTest {

	/** Cards as rank and suit pairs, in the order of a row's lanes. */
	private static PokerHand hand(int... rankSuit) {
		// Each card i takes entries 2i and 2i+1 of rankSuit, so ten values are needed.
		Card[] cards = new Card[5];
		for (int i = 0; i < 5; i++)
			cards[i] = new Card(rankSuit[2 * i], rankSuit[2 * i + 1]);
		return PokerHand.evaluate(cards);
	}

	private static void check(PokerHand hand, int code, int payout, String name, String mask) {
		assertEquals(code, hand.getHandCode());
		assertEquals(payout, hand.getPayout());
		assertEquals(name, hand.toString());
		StringBuffer marks = new StringBuffer();
		for (boolean b : hand.getScoringMask())
			marks.append(b? 'x': '.');
		assertEquals(mask, marks.toString());
	}

	@Test
	public void eachHandWithItsScoringCardsAndPayout() {
		// In each row the code is 1.6 times the payout, for example 20 gives 32 and 1000 gives
		// 1600.
		check(hand(9, 0, 7, 1, 13, 2, 7, 3, 2, 0), 32, 20, "pair of sevens", ".x.x.");
		check(hand(9, 0, 7, 1, 9, 2, 7, 3, 2, 0), 80, 50, "two pair", "xxxx.");
		check(hand(4, 0, 11, 1, 4, 2, 2, 3, 4, 1), 320, 200, "three fours", "x.x.x");
		check(hand(4, 0, 11, 1, 4, 2, 11, 3, 4, 1), 400, 250, "full house", "xxxxx");
		check(hand(8, 0, 8, 1, 3, 2, 8, 3, 8, 2), 800, 500, "four eights", "xx.xx");
		check(hand(2, 3, 9, 3, 13, 3, 5, 3, 11, 3), 240, 150, "flush", "xxxxx");
		check(hand(6, 0, 4, 1, 5, 2, 3, 3, 7, 0), 160, 100, "straight", "xxxxx");
		check(hand(9, 1, 12, 1, 10, 1, 11, 1, 8, 1), 1200, 750, "straight flush", "xxxxx");
		check(hand(13, 2, 1, 2, 11, 2, 10, 2, 12, 2), 1600, 1000, "royal flush", "xxxxx");
	}

	@Test
	public void theAceIsLowAndHighInAStraightButDoesNotWrap() {
		// With the ace as 1, ranks 3, 1, 5, 2 and 4 make a straight in any lane order.
		check(hand(3, 0, 1, 1, 5, 2, 2, 3, 4, 0), 160, 100, "straight", "xxxxx");
		// Ranks 12, 1, 10, 13 and 11 use the ace above the king.
		check(hand(12, 0, 1, 1, 10, 2, 13, 3, 11, 0), 160, 100, "straight", "xxxxx");
		// Queen, ace, two, king and jack would need the ace to wrap from king to two, so the hand
		// pays nothing.
		assertEquals(0, hand(12, 0, 1, 1, 2, 2, 13, 3, 11, 0).getPayout());
	}

	@Test
	public void highCardAndGapsPayNothing() {
		assertEquals(0, hand(2, 0, 5, 1, 8, 2, 11, 3, 13, 0).getPayout());
		// A null lane breaks the hand, so the four twos around it still pay nothing.
		assertEquals(0, PokerHand.evaluate(new Card[] { new Card(2, 0), new Card(2, 1), null,
				new Card(2, 2), new Card(2, 3) }).getPayout());
	}
}
