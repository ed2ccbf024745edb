/**
 * Scores a five-card poker hand and records which cards take part in the result. evaluate sorts
 * the cards by rank, tests for a flush and a straight, then looks for runs of equal ranks from
 * four down to a pair, taking the first matching category in order from straight flush down to
 * nothing. Each result holds a hand code that sets both its text and its payout, the card that
 * decides the category, an optional second card for full houses and two pairs, and a mask of the
 * scoring cards in the caller's original order. Ranks above 13 break every run, flush and
 * straight.
 */
public class PokerHand {

    private int handCode;
    private Card keyCard;
    private Card secondaryCard;
    private boolean[] scoringMask;

    private PokerHand(int handCode, Card keyCard, Card secondaryCard, boolean[] scoringMask) {
        this.handCode = handCode;
        this.keyCard = keyCard;
        this.secondaryCard = secondaryCard;
        this.scoringMask = scoringMask;
    }

    public int getHandCode() {
        return handCode;
    }

    public int getPayout() {

        // The code is scaled down by 16 and up by 10: 1600 pays 1000, 320 pays 200, 32 pays 20.
        return (handCode >> 4) * 10;
    }

    public Card getKeyCard() {
        return keyCard;
    }

    public boolean[] getScoringMask() {
        return scoringMask;
    }

    public static PokerHand evaluate(Card[] cards) {
        boolean[] scoringMask = new boolean[5];
        // The unsorted copy keeps the mask aligned with the caller's card positions, because
        // sortHand reorders the given array in place.
        Card[] original = new Card[cards.length];
        System.arraycopy(cards, 0, original, 0, cards.length);
        Card keyCard;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] == null) {
                // Any missing card gives an empty result before the array is sorted.
                return new PokerHand(0, null, null, scoringMask);
            }
        }
        sortHand(cards);
        boolean isFlush = isFlush(cards);
        boolean isStraight = isStraight(cards);
        Card trips;
        if (isFlush && isStraight) {
            markScoring(scoringMask, original, Integer.MAX_VALUE); // Use MAX_VALUE as a marker for "include all"
            // sortHand moves the ace of 10-J-Q-K-A to the end, so an ace in the last slot of a
            // straight flush marks a royal flush.
            if (cards[4].getRank() == 1) {
                return new PokerHand(1600, cards[4], null, scoringMask);
            }
            return new PokerHand(1200, cards[4], null, scoringMask);
        } else if ((keyCard = PokerHand.findOfAKind(cards, 4, -1)) != null) {
            markScoring(scoringMask, original, keyCard.getRank());
            return new PokerHand(800, keyCard, null, scoringMask);
        } else if ((trips = PokerHand.findOfAKind(cards, 3, -1)) != null) {
            // Check if it's a full house (trips + pair)
            keyCard = PokerHand.findOfAKind(cards, 2, trips.getRank());
            if (keyCard != null) {
                // Full house - mark ALL cards as scoring
                markScoring(scoringMask, original, Integer.MAX_VALUE);
                return new PokerHand(400, trips, keyCard, scoringMask);
            }
            // Just three of a kind
            markScoring(scoringMask, original, trips.getRank());
            // Here keyCard is null, so a plain three of a kind has no second card.
            return new PokerHand(320, trips, keyCard, scoringMask);
        } else if (isFlush) {
            markScoring(scoringMask, original, Integer.MAX_VALUE); // Mark all 5 cards
            return new PokerHand(240, cards[4], null, scoringMask);
        } else if (isStraight) {
            markScoring(scoringMask, original, Integer.MAX_VALUE); // Mark all 5 cards
            return new PokerHand(160, cards[4], null, scoringMask);
        } else if ((trips = PokerHand.findOfAKind(cards, 2, -1)) != null) {
            Card pair1 = trips;
            markScoring(scoringMask, original, pair1.getRank());

            // Find second pair
            Card pair2;
            if ((pair2 = PokerHand.findOfAKind(cards, 2, pair1.getRank())) != null) {
                markScoring(scoringMask, original, pair2.getRank());
                return new PokerHand(80, pair1, pair2, scoringMask);
            }
            return new PokerHand(32, pair1, null, scoringMask);
        } else {
            // The ace sorts first as rank 1, so the key card of a high-card hand is the highest
            // numbered rank.
            return new PokerHand(0, cards[4], null, scoringMask);
        }
    }

    /**
     * Reads the first mask.length cards, so the hand needs at least five.
     */
    private static void markScoring(boolean[] mask, Card[] hand, int targetRank) {
        for (int i = 0; i < mask.length; i++) {
            // If targetRank is MAX_VALUE, it means "mark everything in this hand"
            if (targetRank == Integer.MAX_VALUE || hand[i].getRank() == targetRank) {
                mask[i] = true;
            }
        }
    }

    // Expects a sorted hand; returns the card completing a run of count equal ranks.
    public static Card findOfAKind(Card[] handCards, int count, int excludedRank) {
        int match = 1;
        int prevRank = handCards[0].getRank();
        for (int i = 1; i < handCards.length; i++) {
            int currRank = handCards[i].getRank();
            // Runs restart at any rank change, at the excluded rank or above rank 13; since match
            // starts at 1, count must be at least 2 to ever match.
            if (currRank != prevRank || currRank == excludedRank || currRank > 13) {
                match = 1;
                prevRank = handCards[i].getRank();
                continue;
            }
            if (++match != count) continue;
            return handCards[i];
        }
        return null;
    }

    public static boolean isFlush(Card[] handCards) {
        int prevSuit = handCards[0].getSuit();
        for (int i = 1; i < handCards.length; ++i) {
            if (handCards[i].getSuit() != prevSuit) {
                return false;
            }
            // A rank above 13 disqualifies a hand even when all suits agree.
            if (handCards[i].getRank() <= 13) continue;
            return false;
        }
        return true;
    }

    public static boolean isStraight(Card[] handCards) {
        int prevRank = handCards[0].getRank();
        for (int i = 1; i < handCards.length; ++i) {
            int currRank = handCards[i].getRank();
            if (currRank > 13) {
                return false;
            }
            // The only allowed gap is an ace in the last slot right after a king, the order
            // sortHand builds for 10-J-Q-K-A; A-2-3-4-5 passes as five consecutive ranks.
            if (currRank != prevRank + 1 && (i != 4 || handCards[i].getRank() != 1 || handCards[3].getRank() != 13)) {
                return false;
            }
            ++prevRank;
        }
        return true;
    }

    // Sorts by ascending rank; in a 10-J-Q-K-A hand the ace is moved to the end.
    public static void sortHand(Card[] handCards) {
        Card[] sortedCards = new Card[handCards.length];
        for (int j = 0; j < handCards.length; ++j) {
            int minRank = Card.rankCount;
            int minIndex = -1;
            for (int i = 0; i < handCards.length; ++i) {
                // Ties do not skip, so among equal ranks the card furthest along is taken first;
                // each pick is nulled so it is not chosen again.
                if (handCards[i] == null || handCards[i].getRank() > minRank) continue;
                minRank = handCards[i].getRank();
                minIndex = i;
            }
            sortedCards[j] = handCards[minIndex];
            handCards[minIndex] = null;
        }
        // Only the exact ranks 1,10,11,12,13 are rotated, giving 10,11,12,13,1.
        if (sortedCards[0].getRank() == 1 && sortedCards[1].getRank() == 10 && sortedCards[2].getRank() == 11 && sortedCards[3].getRank() == 12 && sortedCards[4].getRank() == 13) {
            Card c = sortedCards[0];
            for (int i = 1; i < handCards.length; ++i) {
                sortedCards[i - 1] = sortedCards[i];
            }
            sortedCards[4] = c;
        }
        System.arraycopy(sortedCards, 0, handCards, 0, handCards.length);
    }

    public String toString() {
        switch (handCode) {
            case 32:
                return new StringBuffer().append("pair of ").append(this.keyCard.getRankName()).append("s").toString();
            case 80:
                return "two pair";
            case 320:
                return new StringBuffer().append("three ").append(this.keyCard.getRankName()).append("s").toString();
            case 160:
                return "straight";
            case 240:
                return "flush";
            case 400:
                return "full house";
            case 800:
                return new StringBuffer().append("four ").append(this.keyCard.getRankName()).append("s").toString();
            case 1200:
                return "straight flush";
            case 1600:
                return "royal flush";
        }
        // Hands with code 0 fall through to here, showing the key card's rank or 0 when there is
        // none.
        return new StringBuffer().append("NULL (").append(this.keyCard != null ? this.keyCard.getRank() : 0).append(") ").toString();
    }
}
