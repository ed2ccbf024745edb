/*
 * Runs a lane-and-slot puzzle board. Settled cells are painted once into an off-screen image that
 * a single background sprite shows. The falling selection and any shifting cells move as sprites
 * under Motion constraints. setSelection picks a lane and starts the pieces falling, and move,
 * rotate and speed calls steer them until onCellStop records each landing. After the last piece
 * lands, the host's match check marks cells, and unmarked ones are removed with a one-shot
 * animation. onCellDone then lets compaction drop the remaining cells. Counters for landing
 * pieces, compaction moves and removal animations gate each stage. The host is told to continue or
 * end only when all three are idle.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board
	extends ContainerLayer
	implements ScreenListener {

/****** public vars ******/
	public  int pace = Game.defaultPace;
	public  int columns;
/****** private vars ******/
	private Sprite[][] cells;
	/**
	 * For each lane, the index of its topmost occupied slot, or slots when the lane is empty. It
	 * goes down by one as a piece lands and up by one as a cell is removed. Slot indexes grow
	 * downward on screen, since laneY rises with the slot number.
	 */
	private int[] laneFill;
	private int laneCount;
	private int slots;
	private int cellWidth;
	private int cellHeight;
	private int cellGap;
	private int rowGap;
	private int boardWidth;
	private int boardHeight;
	private ItemLayer background;

	private Image buffer;
	private Graphics bufferGraphics;
	private Sprite backSprite;
	private ItemLayer bufferKit;

	/**
	 * Pieces of the falling selection, lowest first; null while no selection is falling.
	 */
	private Sprite[] selected;
	private int focusLane;
	/**
	 * Maps each selection piece or placed cell to its lane as an Integer; onCellStop reads it to
	 * learn where a piece landed.
	 */
	private Hashtable laneOf;
	private GameEventListener host;
	/**
	 * Cells placed so far; its parity sets the direction of the lane search in setSelection.
	 */
	private int placedCount;
	/**
	 * Compaction moves not yet stopped, counted in onCellDone and consumed in onCellStop.
	 */
	private int pendingMoves;
	/**
	 * Removal animations not yet finished; each removeCell adds one and each onCellDone takes one
	 * away.
	 */
	private int inFlight;
	/**
	 * Selection pieces still falling; the selection ends when this reaches zero.
	 */
	private  int pendingCount = 0;
	private int[] colorRgb = Game.boardColor;
	private int leftPad;
	private int topPad;
	private int baseOffset;
	/**
	 * Vertical offset subtracted whenever something is painted into the buffer, so that buffer row
	 * 0 lines up with scrollY on screen.
	 */
	private int scrollY;
	private int scrollStart;

/****** constructor ******/
	public Board(GameEventListener host, int scrollStart,
	             int laneNumb, int slotNumb,
	             int w, int h,
	             int cellGap,
	             int rowGap,
	             ItemLayer background,
	             int leftPad,
	             int topPad,
	             int bottom) {

		laneOf = new Hashtable();
		this.host = host;
		this.background = background;
		cells = new Sprite[laneNumb][slotNumb];
		laneFill = new int[laneNumb];
		placedCount = 0;
		pendingMoves = 0;
		inFlight = 0;
		this.scrollStart = scrollStart;

		// Centers frame 0 of the background on its own middle.
		Frame frame = (Frame)background.getFrame(0);
		frame.setCenter(frame.getBounds()[2] / 2,
		                frame.getBounds()[3] / 2);

		laneCount = laneNumb; slots = slotNumb; columns = slotNumb;
		cellWidth = w; cellHeight = h; this.cellGap = cellGap;
		this.rowGap =	rowGap; this.leftPad = leftPad;
		this.topPad = topPad; baseOffset = bottom;
		boardWidth = background.rect[2];
		// Example: cellHeight 20, rowGap 2, 8 slots and topPad 4 give 22 * 8 + 4 = 180.
		boardHeight = (cellHeight + rowGap) * slotNumb + topPad;

		// The buffer's height comes from the host's board height, not from boardHeight. backSprite
		// shows the buffer at scrollStart with priority 0, behind the cell sprites.
		buffer = Game.createImage(boardWidth, host.getBoardHeight(), 0);
		scrollY = scrollStart;
		bufferGraphics = buffer.getGraphics();
		bufferKit = new ItemLayer(buffer);
		backSprite = new Sprite(bufferKit);
		backSprite.setX(0); backSprite.setY(scrollStart);
		backSprite.priority = 0; addChild(backSprite);

		// The background is drawn into the buffer first. reset then empties the grid and sets
		// every lane's fill to slots.
		drawBackground(); reset();
		setClipRect(0, scrollY, background.rect[2],
		            buffer.getHeight());
	}

/****** interface ******/
	public void resetLayout() {

		// Releases the buffer, grid and lookup table and clears the buffer item before the parent
		// layout is reset.
		laneOf = null; buffer = null; bufferGraphics = null;
		backSprite = null; cells = null; selected = null;
		laneOf = null; bufferKit.clear();
		super.resetLayout();
	}

/******* implementation ******/
	private void drawBackground() {

		if (background != null) {
			bufferGraphics.setClip(0, 0,
			                       buffer.getWidth(),
			                       buffer.getHeight());
			// The background is drawn at offset cellHeight - scrollY; paintCell uses the same
			// offset so that patched areas line up.
			background.draw(bufferGraphics, 0,
			                cellHeight - scrollY);

		} else {
			bufferGraphics.setColor(colorRgb[0],
			                        colorRgb[1],
			                        colorRgb[2]);
			bufferGraphics.fillRect(0, 0,
			                        boardWidth,
			                        boardHeight);
		}
	}

	private void drawCell(Sprite cell) {
		// Paints the cell into the buffer at its screen position shifted by scrollY, which makes
		// it part of the static image.
		cell.paint(0, -scrollY, bufferGraphics);
		cell.stopBlink();
	}

	private void paintCell(Sprite cell) {

		// Erases a cell's area from the buffer, so that a cell about to move or vanish leaves no
		// image behind.
		bufferGraphics.setColor(colorRgb[0],
		                        colorRgb[1],
		                        colorRgb[2]);

		int[] bounds = cell.getBounds();

		if (background != null) {
			bufferGraphics.clipRect(bounds[0],
			                        bounds[1] - scrollY,
			                        bounds[2],
			                        bounds[3]);
			background.draw(bufferGraphics, 0,
			                cellHeight - scrollY);
			// Restores the clip to the whole buffer, because clipRect only narrows the existing
			// clip and later draws would otherwise be cut off.
			bufferGraphics.setClip(0, 0,
			                       buffer.getWidth(),
			                       buffer.getHeight());

		} else {
			bufferGraphics.fillRect(bounds[0],
			                        bounds[1] - scrollY,
			                        bounds[2],
			                        bounds[3]);
		}

		cell.enableStatic();
	}

	private final void setSelectedState(int flag, boolean value) {
		for (int i = 0; i < selected.length; i++)
			selected[i].setFlag(flag, value);
	}

	/**
	 * Puts a cell directly into a lane and slot. It is drawn into the buffer at laneY(slot + 1),
	 * the y that laneFromY maps back to slot. Its constraint targets the y it already has, so it
	 * stays still until compaction changes that target.
	 */
	public void placeCell(Sprite cell, int lane, int slot) {

		cell.setFlag(512, true);
		cell.position[0] = laneX(lane);
		cell.position[1] = laneY(slot + 1);
		cells[lane][slot] = cell;
		addChild(cell);
		cell.setCode((short)0);
		drawCell(cell);

		laneOf.put(cell, new Integer(lane));

		// property 10220220 is the fall speed, property 0 the target y
		Motion constraint;
		constraint =
			new Motion(cell, 16);
		constraint.setProperty(
			10220220,
			pace);
		constraint.setProperty(
			4,
			9);
		constraint.setProperty(
			0,
			cell.position[1]);
		constraint.setProperty(
			10220222,
			0);
		cell.setVerticalConstraint(constraint);
		cell.listener = this;

		// Recomputes the lane's fill by scanning from slot 0 down to the first occupied slot. The
		// scan stops at slots - 1 even if that slot is empty.
		laneFill[lane] = 0;
		while (cells[lane][laneFill[lane]] == null &&
		       laneFill[lane] < slots - 1)
			laneFill[lane]++;

		placedCount++;
	}

	/**
	 * Starts a new falling selection. The pieces are stacked above y 0 in the chosen lane, piece 0
	 * lowest, and piece i falls toward laneY(laneFill - i), the rows just above the lane's topmost
	 * cell.
	 */
	public void setSelection(Sprite[] selection) {

		pendingCount = selection.length;
		selected = selection;
		setSelectedState(512, false);

		for (int i = 0; i < selected.length; i++) {
			selected[i].setCode((short)1);
			addChild(selected[i]);
		}

		placedCount += selected.length;

		// search all lanes, starting in the middle, for the emptiest one
		int left = laneCount / 2 + (laneCount % 2 == 0? -1: 0);
		int right = left;
		int dir = placedCount % 2 == 0? 1: -1;
		do {
			if (laneFill[right] > laneFill[left])
				left = right;

			if (dir > 0) {
				right++;
				if (right == laneCount)
					right = 0;

			} else {
				right--;
				if (right < 0)
					right = laneCount - 1;
			}
		} while(right != left);

		focusLane = left;

		Integer integer = new Integer(left);
		for (int i = 0; i < selected.length; i++)
			laneOf.put(selected[i], integer);

		// Piece i's bottom is set i rows above 0, so the column enters from the top of the board.
		int y = 0;
		int x = laneX(focusLane);
		for (int i = 0; i < selected.length; i++) {
			selected[i].setBottom(y); selected[i].position[0] = x;
			y -= cellHeight + rowGap;
		}

		// slot holds the lane index here. Piece i targets laneY(fill - i), which laneFromY maps to
		// slot fill - 1 - i, directly above the stack.
		int slot = focusLane;
		for (int i = 0; i < selected.length; i++) {

			Motion motion = new Motion(selected[i],
			                           16);

			motion.setProperty(
				10220220,
				pace);
			motion.setProperty(
				4,
				9);
			motion.setProperty(
				0,
				laneY(laneFill[slot] - i));
			motion.setProperty(
				10220222,
				0);
			selected[i].setVerticalConstraint(motion);
			selected[i].listener = this;
		}
	}

	/**
	 * Center x of a lane. Example: cellWidth 20, cellGap 2 and leftPad 4 give lane 2 the value 2 *
	 * 22 + 2 + 10 + 4 = 60.
	 */
	public int laneX(int lane) {
		return (lane * (cellWidth + cellGap)) + (cellGap
			+ cellWidth / 2)
			+ leftPad;
	}

	/**
	 * Center y for slot numbers counted from 1, which is why placeCell passes slot + 1. Example:
	 * cellHeight 20, rowGap 2 and baseOffset 10 give laneY(3) = 2 * 22 + 10 + 10 = 64.
	 */
	public int laneY(int slot) {
		return ((slot - 1) * (cellHeight + rowGap))
			+ (cellHeight / 2)
			+ baseOffset;
	}

	/**
	 * Maps a center y back to an array slot, so laneY(s + 1) gives s. With the numbers above, (64
	 * - 10) / 22 = 2 for laneY(3).
	 */
	private int laneFromY(int y) {
		return (y - baseOffset) / (cellHeight + rowGap);
	}

	public void moveLeft() {

		if (selected == null ||
		    focusLane <= 0)
			return;

		// The row reached by the lead piece's lower half. The move is refused when the neighbour
		// lane's topmost cell is at or above that row. Example: with the lead piece at row 5, a
		// neighbour fill of 5 blocks the move and a fill of 6 allows it.
		int lane = laneFromY(selected[0].position[1] + (cellHeight / 2));
		if (laneFill[focusLane - 1] <= lane)
			return;

		focusLane--;
		layoutSelection();
	}

	public void moveRight() {

		if (selected == null ||
		    focusLane >= laneCount - 1)
			return;

		int lane = laneFromY(selected[0].position[1] + (cellHeight / 2));
		if (laneFill[focusLane + 1] <= lane)
			return;

		focusLane++;
		layoutSelection();
	}

	/**
	 * Moves every piece to the focus lane's x and rewrites its lane entry. Piece i is retargeted
	 * to laneY(fill - i) in that lane, so the pieces land on whatever the lane now holds; compact
	 * calls this after removals change the fills.
	 */
	public void layoutSelection() {

		if (selected == null)
			return;

		Integer integer = new Integer(focusLane);
		for (int i = 0; i < selected.length; i++) {
			selected[i].position[0] = laneX(focusLane);
			laneOf.remove(selected[i]);
			laneOf.put(selected[i], integer);

			selected[i].getVerticalConstraint().setProperty(
				0,
				laneY(laneFill[focusLane] - i));
		}
	}

	/**
	 * Rotates the piece order cyclically. The top piece moves down to piece 0's place and every
	 * other piece moves up one row, with positions and targets shifted alike. Example: with three
	 * pieces A, B and C, A lowest, the order becomes C, A, B.
	 */
	public void rotateSelection() {

		if (selected == null)
			return;

		int height = (cellHeight + rowGap) * (selected.length - 1);
		Sprite cell = selected[selected.length-1];

		cell.position[1] += height;

		Constraint constraint
			= cell.getVerticalConstraint();
		constraint.setProperty(
			0,
			constraint.getProperty(0) + height);

		for (int i = selected.length - 1; i > 0; i--) {

			selected[i] =
				selected[i-1];

			selected[i].position[1] -= (cellHeight + rowGap);

			constraint =
				selected[i].getVerticalConstraint();
			constraint.setProperty(
				0,
				constraint.getProperty(0)
					- (cellHeight + rowGap));

		}
		selected[0] = cell;

	}

	/**
	 * Quadruples the fall speed of every selection piece; slowDown puts the speed back to pace.
	 */
	public void speedUp() {

		if (selected != null)
			for (int i = 0; i < selected.length; i++)
				selected[i].getVerticalConstraint().setProperty(
					10220220,
					pace * 4);
	}

	public void slowDown() {

		if (selected != null)
			for (int i = 0; i < selected.length; i++)
				selected[i].getVerticalConstraint().setProperty(
					10220220,
					pace);
	}

	public Sprite getCell(int lane, int slot) {
		return cells[lane][slot];
	}

	public Sprite[][] getCells() {
		return cells;
	}

	/**
	 * Starts a cell's removal: the cell is handed to the host, switched to a one-shot copy of the
	 * deck actor's frames and erased from the buffer. The slot is emptied and the lane's fill goes
	 * up by one. inFlight counts the animation until onCellDone.
	 */
	public void removeCell(int lane, int slot) {

		if (cells[lane][slot] == null)
			return;

		ItemLayer deckItem = host.getDeckActor();
		ItemLayer animatedLayer =
			new ItemLayer(false);

		animatedLayer.setFrames(deckItem.getFrames());
		animatedLayer.setBounds(deckItem.rect);
		animatedLayer.setMaxLoops(1);
		host.onActorDone(cells[lane][slot]);
		cells[lane][slot].setLayout(animatedLayer);
		cells[lane][slot].listener = this;
		paintCell(cells[lane][slot]);
		laneOf.remove(cells[lane][slot]);
		cells[lane][slot] = null;
		laneFill[lane]++;
		inFlight++;
	}

	/**
	 * Walks each lane from the last slot upward to its first empty slot, keeping marked cells and
	 * removing unmarked ones. If any cell was removed, compact starts the drop of the cells above.
	 * Example: a lane marked true, false, true from the bottom loses only its middle cell.
	 */
	private boolean clearMarked(boolean[][] marks) {

		boolean cleared = false;

		for (int k = 0; k < laneCount; k++) {

		int j = slots - 1;

		while (j >= 0 && cells[k][j] != null) {

			for (; j >= 0 && marks[k][j] && cells[k][j] != null; j--)
				;

			for (; j >= 0 && !marks[k][j] && cells[k][j] != null; j--) {
				removeCell(k, j);
				cleared = true;
			}
		}
		}

		if (cleared)
			compact();
		return cleared;
	}

	public void compact() {

		for (int i = 0; i < laneCount; i++)
			compactLane(i, slots - 1);

		layoutSelection();
	}

	/**
	 * Scans up from slot past the filled cells and counts the empty run above them as dist. Every
	 * cell above that gap moves down dist slots. A cell with flag 512 is retargeted from its
	 * current y and any other from its current target, and each moved cell loses flag 512. The
	 * method recurses until no cell sits above a gap. Example: slots 5 and 4 filled, 3 and 2 empty
	 * and 1 filled give dist 2, so slot 1 moves to slot 3.
	 */
	private void compactLane(int lane, int slot) {

		int i = slot;
		int dist = 0;

		while (i >= 0 && cells[lane][i] != null)
			i--;

		while (i >= 0 && cells[lane][i] == null) {
			i--;
			dist++;
		}

		if (i < 0)
			return;

		for (; i >= 0; i--) {

			cells[lane][i + dist] = cells[lane][i];

			if (cells[lane][i] != null) {

				Constraint constraint
					= cells[lane][i].getVerticalConstraint();
				int top = 0;

				if (cells[lane][i].hasFlag(512))
					top = cells[lane][i].position[1] + ((cellHeight + rowGap)* dist);

				else
					top = constraint.getProperty(
						0)
						+ ((cellHeight + rowGap) * dist);
				constraint.setProperty(
					0, top);
				cells[lane][i].setFlag(512, false);
			}
			cells[lane][i] = null;
		}
		compactLane(lane, slot);
	}

	/**
	 * Removes every cell sprite, empties the grid and the lane table, and sets each lane's fill to
	 * slots, the empty value.
	 */
	public void reset() {

		placedCount = 0;
		for (int i = 0; i < laneCount; i++)
		for (int j = 0; j < slots; j++) {
			if (cells[i][j] != null)
				cells[i][j].remove();

			cells[i][j] = null;
		}

		for (int i = 0; i < laneCount; i++)
			laneFill[i] = slots;

		laneOf.clear();
	}

	/**
	 * Ends the game when any lane's fill is at or below slots - columns; otherwise the host is
	 * told to continue. With columns left at the slot count the threshold is 0, so a lane filled
	 * up to slot 0 ends the game.
	 */
	private void checkGameState() {

		for (int i = 0; i < laneCount; i++)
		if (laneFill[i] <= slots - columns) {
			host.onGameOver(); return;
		}

		host.onContinue();
	}


/******* interface: ScreenListener ******/

	public void onCellDone(Sprite cell) {

		// Only the end of the last removal animation goes on past this point. Every cell without
		// flag 512, meaning each cell that compaction retargeted, is then erased from the buffer,
		// sped to twice the pace and counted in pendingMoves. If none moved and no selection is
		// falling, the game state is checked at once.
		inFlight--;
		if (inFlight != 0)
			return;

		boolean active = false;
		for (int i = 0; i < laneCount; i++) {

			for (int j = 0; j < slots; j++)
				if (cells[i][j] != null &&
				    !cells[i][j].hasFlag(512)) {

					cells[i][j].getVerticalConstraint().setProperty(
						10220220,
						pace * 2);
					paintCell(cells[i][j]);
					active = true;
					pendingMoves++;
				}
		}

		if (!active && selected == null &&
		    pendingMoves == 0)
			checkGameState();
	}

	public void onCellAttach(Sprite cell, ItemLayer layout) {
	}

	public boolean canMove(Sprite cell) {
		return true;
	}

	public boolean canDrop(Sprite cell) {
		return true;
	}

	public boolean onCellStop(Sprite cell, int source, int event)
	{
		// Snaps the stopped cell onto its target y, sets flag 512 on it and paints it into the
		// buffer.
		cell.getVerticalConstraint().setProperty(3, 0);
		cell.position[1] = cell.getVerticalConstraint().getProperty(0);
		cell.setFlag(512, true); drawCell(cell);

		int lane;
		int slot = -1;
		int topSlot = -1;
		int bottomSlot = -1;

		// A code of 1 marks a piece of the falling selection; other stops come from
		// compaction.
		if (cell.getCode() == 1) {

			cell.setCode((short)0);
			// A landing piece takes its lane from laneOf, lowers the fill by one and is stored at
			// the slot its y maps to. The selection stays set until the last piece lands.
			lane = ((Integer)laneOf.get(cell)).intValue();
			laneFill[lane]--; slot = laneFill[lane];
			cells[lane][laneFromY(cell.position[1])] = cell;

			if (--pendingCount != 0)
				return false;
			selected = null;

		} else {

			// A compaction stop goes on only when it is the last pending move.
			if (--pendingMoves > 0)
				return false;
		}

		// With nothing moving, the host's match check runs on the grid. If it removed cells,
		// inFlight is now above zero and onCellDone carries on; otherwise the game state is
		// checked.
		if (selected == null) {

			if (pendingMoves == 0 && inFlight == 0)
				clearMarked(host.checkMatches(-1, -1, cells));

			if (pendingMoves == 0 && inFlight == 0)
				checkGameState();
		}
		return false;
	}

	public boolean canStop(Sprite cell,
	                   int type, int x, int y) {
		return true;
	}

	public void onCellTick(Sprite cell, int event) {
	}
}
