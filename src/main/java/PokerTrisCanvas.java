import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game scene: cards fall in groups into the lanes of a Board, and each full row of five that
 * makes a poker hand pays and leaves the board.
 */
public class PokerTrisCanvas extends GameScene
	implements GameEventListener {

/****** statics used by the title screen ******/
	public static int highScoreStrategy;
	public static int highScoreArcade;
	public static int textOffsetX;
	public static int textOffsetY;

	/** The title's scores: the game plays the arcade mode, whose best score is saved. */
	public static void loadHighScores() {
		// Index 0 of savedLevelScores holds the arcade score.
		highScoreArcade = ((MenuCanvas)Game.game).savedLevelScores[0];
	}

	/**
	 * Draws text into the image at the text offsets, left aligned (0) or right aligned (1) within
	 * width, in the given font or the default one.
	 */
	public static void drawText(Font font, int width, String text, Image image, int align) {
		Graphics g = image.getGraphics();
		g.setFont(font != null? font: Font.getDefaultFont());
		g.setColor(MenuCanvas.textColor[0], MenuCanvas.textColor[1], MenuCanvas.textColor[2]);
		if (align == 1)
			g.drawString(text, textOffsetX + width, textOffsetY, Graphics.TOP | Graphics.RIGHT);
		else
			g.drawString(text, textOffsetX, textOffsetY, Graphics.TOP | Graphics.LEFT);
	}

	public static String padNumber(int value, int digits) {
		// padNumber(42, 5) gives "00042". A value already that long is not cut.
		StringBuffer text = new StringBuffer().append(value);
		while (text.length() < digits)
			text.insert(0, '0');
		return text.toString();
	}

/****** board geometry ******/
	public static final int LANES = 5;
	public static final int SLOTS = 6;
	public static final int CELL_W = 26;
	public static final int CELL_H = 30;
	public static final int GAP = 2;
	/**
	 * BOARD_W is 5 * 28 + 2 = 142 and BOARD_H is 6 * 32 = 192.
	 */
	public static final int BOARD_W = LANES * (CELL_W + GAP) + GAP;
	public static final int BOARD_H = SLOTS * (CELL_H + GAP);
	public static final int GROUP = 2;
	/** ticks a drop lasts after the last press or repeat of down */
	public static final int DROP_HOLD = 6;

/****** members (set in setupScreen, which runs before field initializers) ******/
	public Board board;
	public Sprite[] group;
	public Card[] deck;
	public int deckIndex;
	public NumberField scoreField;
	private int dropHold;
	private ItemLayer background;
	private ItemLayer cardFrame;
	private ItemLayer ranks;
	private ItemLayer suits;
	private ItemLayer removal;
	private ItemLayer digits;

	public PokerTrisCanvas(MenuCanvas parent) {
		super(parent);
	}

/****** GameScene ******/
	public void loadResources() throws Exception {
		background = new ItemLayer(Game.loadImage("board.png"));
		cardFrame = new ItemLayer(Game.loadImage("cards.png"), 0, 0, CELL_W, CELL_H, 2);
		ranks = new ItemLayer(Game.loadImage("ranks.png"), 0, 0, 7, 9, 2 * Card.rankCount);
		suits = new ItemLayer(Game.loadImage("suits.png"), 0, 0, 7, 7, 4);
		removal = new ItemLayer(Game.loadImage("removal.png"));
		digits = new ItemLayer(Game.loadImage("digits.png"), 0, 0, 6, 8, 10);
	}

	public void setupScreen() {
		// A missing image is printed and setup goes on, leaving that layer null.
		try {
			loadResources();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The text column is centred between the board's right edge and the screen edge: a 240
		// wide screen gives (142 + 240) / 2 = 191.
		int x = (BOARD_W + Game.screenWidth) / 2;
		display = new ContainerLayer();
		display.addChild(label("score", x, 8));
		scoreField = new NumberField(x, 32, 7, digits);
		scoreField.setAlign(2);
		display.addChild(scoreField);
		display.addChild(label("lives", x, 52));
		hud = new NumberField(x, 76, 1, digits);
		hud.setAlign(2);
		display.addChild(hud);
		addChild(display);
	}

	private Sprite label(String text, int x, int y) {
		TextLabel label = new TextLabel(text);
		label.setFont(defaultFont);
		label.setColor(MenuCanvas.textColor);
		return new Sprite(x, y, new ItemLayer(label));
	}

	public void initGame() {
		score = 0;
		setLives(3);
		// 52 means the deck is used up, so the first draw shuffles a new one.
		deckIndex = 52;
	}

	public void startLevel() {
		if (board != null) {
			board.remove();
			removeChild(board);
		}
		board = new Board(this, CELL_H, LANES, SLOTS, CELL_W, CELL_H, GAP, GAP,
		                  background, 0, 0, CELL_H);
		// The board's top starts one cell height above the screen.
		board.position[1] = 0 - CELL_H;
		board.priority = 0;
		addChild(board);
	}

	public void begin() {
		initGame();
		startLevel();
		deal();
		play();
	}

	/** Repaints the board every tick and the rest of the screen on refresh. */
	private void play() {
		setBackgroundColor(palette);
		// Only the board area is repainted every tick. refresh sets clipRect for a one-off full
		// repaint.
		Game.clipArea = Game.makeRect(0, 0, BOARD_W, BOARD_H);
		refresh();
	}

	public void clearState() {
		Game.clipArea = Game.makeRect(0, 0, Game.screenWidth, Game.screenHeight);
	}

	public void onUpdate() {
		// dropHold counts down once an update and ends the drop on reaching 0. At 0 no drop is in
		// force, and each press or repeat of down sets it back to DROP_HOLD.
		if (dropHold > 0 && --dropHold == 0)
			board.slowDown();
		// The score is redrawn, and the screen refreshed, only when it has changed.
		if (scoreField.value != getScore()) {
			scoreField.setValue(getScore());
			refresh();
		}
	}

	public Sprite showMessage(String s, short code, int delay) {
		refresh();
		return super.showMessage(s, code, delay);
	}

	/** A message has ended: the screen under it is drawn again. */
	public void onCellDone(Sprite s) {
		super.onCellDone(s);
		refresh();
	}

	/** The board stops; the score and lives stay drawn under the menu. */
	public void pause() {
		paused = true;
		display.state = 804001;
	}

	public void refresh() {
		paused = false;
		display.state = 804003;
		Game.game.clipRect = Game.makeRect(0, 0, Game.screenWidth, Game.screenHeight);
	}

	public boolean isNotPaused() {
		// Lives below 0 means the game has ended.
		return !paused && lives >= 0;
	}

/****** keys ******/
	public void onKey(int keyCode) {
		switch (parent.getGameAction(keyCode)) {
		case Canvas.LEFT:
			board.moveLeft();
			break;
		case Canvas.RIGHT:
			board.moveRight();
			break;
		case Canvas.UP:
		case Canvas.FIRE:
			board.rotateSelection();
			break;
		case Canvas.DOWN:
			board.speedUp();
			dropHold = DROP_HOLD;
			break;
		}
	}

	public void onKeyHold(int keyCode) {
		if (parent.getGameAction(keyCode) == Canvas.DOWN)
			dropHold = DROP_HOLD;
	}

/****** cards ******/
	private Card nextCard() {
		if (deckIndex == 52) {
			deck = new Card[52];
			for (int i = 0; i < 52; i++)
				deck[i] = new Card(i % 13 + 1, i / 13);
			for (int i = 51; i > 0; i--) {
				// j runs from 0 to i inclusive, which every card needs for an even shuffle.
				int j = Game.random(i + 1);
				Card card = deck[i];
				deck[i] = deck[j];
				deck[j] = card;
			}
			deckIndex = 0;
		}
		return deck[deckIndex++];
	}

	private Sprite cardSprite(Card card) {
		Sprite sprite = new Sprite(new ItemLayer(card.render(0, null, cardFrame, ranks, suits, Card.rankCount)));
		sprite.tag = card;
		return sprite;
	}

	/** Puts a card on the board, settled in the given lane and slot. */
	public Sprite place(Card card, int lane, int slot) {
		Sprite sprite = cardSprite(card);
		board.placeCell(sprite, lane, slot);
		// a placed cell is settled: it must not land again
		sprite.getVerticalConstraint().setProperty(3, 0);
		return sprite;
	}

	private void deal() {
		group = new Sprite[GROUP];
		for (int i = 0; i < GROUP; i++)
			group[i] = cardSprite(nextCard());
		board.setSelection(group);
	}

/****** GameEventListener ******/
	/** A lane is full: a life is lost and play goes on on a cleared board. */
	public void onGameOver() {
		loseLife();
		if (lives >= 0) {
			// At -1 lives nothing is dealt and the board stays.
			startLevel();
			deal();
		}
	}

	/** The board has settled: the next group falls. */
	public void onContinue() {
		deal();
	}

	/**
	 * Evaluates each full row as a poker hand: the cards of a paying hand are left unmarked, so
	 * the board removes them, and the payout is scored.
	 */
	public boolean[][] checkMatches(int col, int row, Sprite[][] grid) {
		// No group falls while the board settles; onContinue deals the next one.
		group = null;
		boolean[][] keep = new boolean[LANES][SLOTS];
		PokerHand shown = null;
		for (int slot = 0; slot < SLOTS; slot++) {
			Card[] hand = new Card[LANES];
			for (int lane = 0; lane < LANES; lane++) {
				// Every cell is kept unless its row pays.
				keep[lane][slot] = true;
				if (grid[lane][slot] != null)
					hand[lane] = (Card)grid[lane][slot].tag;
			}
			PokerHand pokerHand = PokerHand.evaluate(hand);
			if (pokerHand.getPayout() == 0)
				continue;
			boolean[] mask = pokerHand.getScoringMask();
			for (int lane = 0; lane < LANES; lane++)
				keep[lane][slot] = !mask[lane];
			score += pokerHand.getPayout();
			// Every paying row scores, but only the last one's hand is shown.
			shown = pokerHand;
		}
		if (shown != null)
			showMessage(shown.toString(), (short)0, 24);
		return keep;
	}

	public ItemLayer getDeckActor() {
		return removal;
	}

	public void onActorDone(Sprite piece) {
	}

	public int getBoardHeight() {
		return BOARD_H;
	}

/****** save and restore ******/
	private static int code(Sprite sprite) {
		return sprite == null? 0: code((Card)sprite.tag);
	}

	private static int code(Card card) {
		// Ranks 1 to 13 make codes 1 to 52, leaving 0 for an empty cell. Rank 13 of suit 3 is 52.
		return card.getSuit() * 13 + card.getRank();
	}

	private static Card card(int code) {
		// This inverts code: 52 gives rank 51 % 13 + 1 = 13 and suit 51 / 13 = 3.
		return new Card((code - 1) % 13 + 1, (code - 1) / 13);
	}

	/** Writes score, lives, the board by lane and slot, the falling group and the deck. */
	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(getScore());
			// readByte is signed, so a lives count of -1 comes back as -1.
			out.writeByte(lives);
			Sprite[][] cells = board.getCells();
			for (int lane = 0; lane < LANES; lane++)
				for (int slot = 0; slot < SLOTS; slot++)
					out.writeByte(code(cells[lane][slot]));
			int falling = 0;
			// Only group cards without flag 512 are written.
			for (int i = 0; group != null && i < group.length; i++)
				if (!group[i].hasFlag(512))
					falling++;
			out.writeByte(falling);
			// falling > 0 also keeps a null group from being read.
			for (int i = 0; falling > 0 && i < group.length; i++)
				if (!group[i].hasFlag(512))
					out.writeByte(code(group[i]));
			// The undrawn part of the deck, 0 to 52 cards, fits in one byte.
			out.writeByte(52 - deckIndex);
			for (int i = deckIndex; i < 52; i++)
				out.writeByte(code(deck[i]));
			save(bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Restores the game that save wrote; throws when there is none. */
	public DataInputStream load() throws Exception {
		DataInputStream in = super.load();
		int savedScore = in.readInt();
		int savedLives = in.readByte();
		int[][] codes = new int[LANES][SLOTS];
		for (int lane = 0; lane < LANES; lane++)
			for (int slot = 0; slot < SLOTS; slot++)
				codes[lane][slot] = in.readByte();
		int[] falling = new int[in.readByte()];
		for (int i = 0; i < falling.length; i++)
			falling[i] = in.readByte();
		Card[] rest = new Card[in.readByte()];
		for (int i = 0; i < rest.length; i++)
			rest[i] = card(in.readByte());

		// Everything is read before any state changes, so a short record throws with the game
		// untouched.
		score = savedScore;
		setLives(savedLives);
		deck = new Card[52];
		// Only the undrawn tail is restored. nextCard reads from deckIndex onward and shuffles a
		// new deck at 52, so the null head is never read.
		deckIndex = 52 - rest.length;
		System.arraycopy(rest, 0, deck, deckIndex, rest.length);
		startLevel();
		for (int lane = 0; lane < LANES; lane++)
			for (int slot = 0; slot < SLOTS; slot++)
				if (codes[lane][slot] != 0)
					place(card(codes[lane][slot]), lane, slot);
		if (falling.length > 0) {
			group = new Sprite[falling.length];
			for (int i = 0; i < falling.length; i++)
				group[i] = cardSprite(card(falling[i]));
			board.setSelection(group);
		} else
			deal();
		play();
		return in;
	}
}
