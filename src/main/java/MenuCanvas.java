/*
 * Runs the game's front end as a state machine. setState tears down the current screen layer and
 * builds the splash, menu, instructions or gameplay screen for the requested state. Key presses
 * (handleGameAction) and sprite callbacks (canMove, onCellStop, onCellTick) then move between
 * sub-states such as 11, 17, 18, 21 and 22. Menu options and instruction pages both slide sideways
 * under a Motion constraint, and its stop events advance or rewind an index. Pausing keeps the
 * running GameScene in pausedScreen so the menu can later resume or save it. Sounds come from a
 * packed audio archive, text from a cached UTF properties file, and one record-store record holds
 * the best score and the sound setting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class MenuCanvas extends Game implements ScreenListener {

	/**
	 * Copy of Game.clipArea taken by pauseGame and put back when state 7 resumes the paused scene.
	 */
	private int[] savedClip;
	private Hashtable soundIds = new Hashtable();
	/**
	 * -1 until buildMenu first places the menu form; later rebuilds reuse this y so the menu does
	 * not jump when its entry list changes.
	 */
	private int menuScrollY = -1;
	public static int pendingSoundId = -1;
	public static int clickSoundId = -1;
	public String statusText = "";
	/**
	 * Non-null only while a gameplay scene is paused behind the menu; it changes which menu
	 * entries appear, skips teardown in setState and decides what the continue and quit entries
	 * do.
	 */
	private ContainerLayer pausedScreen;
	/**
	 * RGB triples, each component 0-255, passed to setBackgroundColor, setClearColor and
	 * Graphics.setColor.
	 */
	public static final int[] darkColor = new int[] { 0, 0, 0x18 };
	public static final int[] backgroundColor = new int[] { 8, 0x27, 0x2d };
	public static final int[] textColor = new int[] { 0xc5, 0xb6, 0x8c };
	public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Motion that slides the instruction page horizontally; its limits are rewritten on each key
	 * press and on each stop event.
	 */
	private Constraint scrollEffect;
	/**
	 * Zero-based page shown on the instructions screen; instructionCount is the number of pages
	 * found in the properties file.
	 */
	private int instructionIndex;
	private int instructionCount;
	private Vector instructionLines;
	private Image instructionImage;
	private Sprite instructionItem;
	private ContainerLayer instructionPanel;
	private ContainerLayer introPanel;
	private int instructionTextHeight;
	private Sprite upArrow;
	private Sprite downArrow;
	private Sprite rightArrow;
	private Sprite leftArrow;
	/**
	 * Height of the current page's title plus body plus gap; compared with screenHeight - 24 to
	 * decide whether up and down scrolling and arrows are enabled.
	 */
	private int instructionBottomY;
	public static final int baseUnit;
	public static final int scrollLimit;
	public static final int slideDistance;
	public static final int menuPadding;
	public int selectedOption;
	public int optionCount;
	public int levelIndex;
	public int spareCounter;
	public int spareOffset;
	public int spareValue;
	public int centerX;
	public int halfWidth;
	public int itemOffsetY;
	public int itemOffsetX;
	public int scrollDelta;
	/**
	 * Holds one score, so saveLevelScore indexes it with levelIndex and relies on levelIndex
	 * staying 0.
	 */
	public int[] savedLevelScores;
	/**
	 * Null until the first loadProperty call fills it from the properties file.
	 */
	public Hashtable propertyCache;
	public ItemLayer menuList;
	public ItemLayer titleLayer;
	public ItemLayer pauseLayerA;
	public Image[] pauseImages;
	public ItemLayer pauseLayerB;
	public ItemLayer pauseLayerC;
	public ItemLayer[] arrowSprites;
	/**
	 * Seven 96x16 frames cut from options.png; onCellTick matches the selected frame by identity
	 * against this array to pick the action.
	 */
	public Drawable[] menuItemSprites;
	public Sprite menuForm;
	public Sprite selectorItem;
	public Sprite secondarySelector;
	public ContainerLayer optionsPanel;
	public ContainerLayer menuPanel;
	public Constraint scrollOptions;
	public Constraint optionsScroll;
	public ContainerLayer currentScreen;
	/**
	 * Current screen or sub-state code; setState stores it as the screen's code too, so callbacks
	 * can match on either.
	 */
	public int state;
	public static int defaultClipSize;

	public MenuCanvas(MIDlet midlet, int width, int height) {
		super(midlet, width, height);
		selectedOption = 0;
		optionCount = 0;
		levelIndex = 0;
		spareCounter = 0;
		spareOffset = 0;
		spareValue = 0;
		// Both centerX and halfWidth hold the horizontal center, e.g. 120 on a 240-pixel-wide
		// screen.
		centerX = screenWidth / 2;
		halfWidth = screenWidth / 2;
		savedLevelScores = new int[1];
		propertyCache = null;
	}

	public void setState(byte b) {
		// Teardown is skipped when gameplay (state 7) is left while pausedScreen is set; pauseGame
		// relies on this so the paused scene stays attached while the pause menu is built.
		if (state > 0 && (state != 7 || pausedScreen == null)) {
			currentScreen.listener = null;
			currentScreen.remove();
			super.hideLayer(currentScreen);
		}

		// Hook for subclasses, run when leaving the menu (3) or after a menu selection (18).
		if (state == 3 || state == 18)
			onTitleShown();

		// The code of the screen holds the state it was built for. Value 3 marks the menu
		// screen, so its title and pause layers are stopped on the way out.
		if (currentScreen != null && currentScreen.getCode() == 3) {
			if (titleLayer != null) {
				titleLayer.stop();
				titleLayer = null;
			}
			if (pauseLayerA != null) {
				pauseLayerA.stop();
				pauseImages = null;
				pauseLayerB.stop();
				pauseLayerC.stop();
			}
		}

		switch (b) {
		default:
			break;

		// Splash screens: a black or dark green full-screen layer with one centered image and a
		// delay of 60; a failed image load still shows the plain background.
		case 1:
			currentScreen = new ContainerLayer(0, 0, screenWidth, screenHeight);
			currentScreen.setBackgroundColor(new int[] { 0, 0, 0 });
			try {
				Sprite splash = new Sprite(new ItemLayer(getImage("splash_1.png")));
				splash.position[0] = screenWidth / 2;
				splash.setY(0);
				currentScreen.addChild(splash);
			} catch (Exception e1) {
			}
			currentScreen.setDelay((short) 60);
			break;

		case 2:
			currentScreen = new ContainerLayer(0, 0, screenWidth, screenHeight);
			currentScreen.setBackgroundColor(new int[] { 9, 58, 0 });
			try {
				Sprite splash = new Sprite(new ItemLayer(getImage("splash_2.png")));
				splash.position[0] = screenWidth / 2;
				splash.setY(0);
				currentScreen.addChild(splash);
			} catch (Exception e1) {
			}
			currentScreen.setDelay((short) 60);
			break;

		// Case 20 tries to restore a saved scene and starts a fresh one if loading throws; b is
		// then rewritten to 7 so the rest of this method treats both as normal gameplay.
		case 20:
		case 7:
			if (pausedScreen == null) {
				super.setClearColor(null);
				soundSystem.stop();
				GameScene scene = createLevel(levelIndex);
				if (b == 20) {
					try {
						scene.load();
					} catch (Exception e1) {
						e1.printStackTrace();
						scene.begin();
					}
					b = 7;
				} else {
					scene.begin();
				}
				currentScreen = scene;
				break;
			}
			// Resuming mirrors pauseGame: the saved clip comes back and flag 0x400, cleared when
			// pausing, is set again on the same scene object.
			Game.clipArea = savedClip;
			game.dirty = false;
			currentScreen = pausedScreen;
			currentScreen.setFlag(0x400, true);
			updateClip();
			super.hideLayer(currentScreen);
			pausedScreen = null;
			super.suspended = false;
			break;

		case 3:
			currentScreen = new ContainerLayer();
			// onInit and the dark clear color run only on a fresh visit; opened as a pause menu,
			// the game scene's drawing is left as it is.
			if (pausedScreen == null) {
				super.setClearColor(darkColor);
				onInit();
			}
			loadArrowSprites();
			buildMenu();
			menuForm.stopBlink();
			state = 3;
			menuPanel = new ContainerLayer();
			currentScreen.addChild(menuPanel);
			menuPanel.stopBlink();
			// Arrow frames 1 and 3 sit 6 pixels outside the menu form's left and right edges,
			// vertically centered on it.
			Sprite leftIndicator = new Sprite(arrowSprites[1]);
			leftIndicator.position[1] = menuForm.position[1];
			leftIndicator.setRight(menuForm.getLeft() - 6);
			menuPanel.addChild(leftIndicator);
			Sprite rightIndicator = new Sprite(arrowSprites[3]);
			rightIndicator.position[1] = menuForm.position[1];
			rightIndicator.setX(menuForm.getRight() + 6);
			menuPanel.addChild(rightIndicator);
			state = 10;
			break;

		// Pages come from keys made of the level title plus a counter: with title "L" the keys
		// "L0", "L1" and so on are read until one is missing. A line ending in "Version: " gets
		// the MIDlet-Version attribute appended.
		case 4:
			instructionIndex = 0;
			state = 22;
			introPanel = new ContainerLayer(0, 0, screenWidth, screenHeight);
			introPanel.priority = 10;
			introPanel.setBackgroundColor(backgroundColor);
			super.showLayer(introPanel);
			currentScreen = new ContainerLayer();
			currentScreen.setBackgroundColor(backgroundColor);
			super.setClearColor(backgroundColor);
			instructionCount = 0;
			instructionLines = new Vector();
			String prefix = getLevelTitle(levelIndex);
			String line;
			while ((line = loadProperty((new StringBuffer()).append(prefix)
					.append(instructionCount).toString())) != null) {
				if (line.endsWith("Version: "))
					line = (new StringBuffer())
							.append(line)
							.append(getMidlet().getAppProperty("MIDlet-Version"))
							.toString();
				instructionLines.addElement(line);
				instructionCount++;
			}
			// find the longest page so the shared buffer is large enough
			int longestIndex = 0;
			int longestLength = 0;
			Enumeration enumeration = instructionLines.elements();
			int index = 0;
			while (enumeration.hasMoreElements()) {
				String text = enumeration.nextElement().toString();
				if (text.length() > longestLength) {
					longestLength = text.length();
					longestIndex = index;
				}
				index++;
			}

			// The first call allocates the shared image sized for the longest page by character
			// count; the second draws page 0 into that same image.
			instructionImage = buildInstructionScreen(longestIndex, null);
			buildInstructionScreen(0, instructionImage);
			// The slide limits lie half a screen plus 12 pixels beyond each edge, so a page
			// centered on screen can move fully out of view.
			scrollEffect = new Motion(instructionItem, 15);
			scrollEffect.setProperty(4, 7);
			scrollEffect.setProperty(1, -screenWidth / 2 - 12);
			scrollEffect.setProperty(0, screenWidth + screenWidth / 2 + 12);
			scrollEffect.setProperty(10220222, 0);
			scrollEffect.setProperty(3, 0);
			instructionItem.setHorizontalConstraint(scrollEffect);
			instructionItem.listener = this;
			instructionPanel = new ContainerLayer();
			leftArrow = new Sprite(arrowSprites[1]);
			leftArrow.position[0] = 6;
			leftArrow.position[1] = screenHeight / 2;
			instructionPanel.addChild(leftArrow);
			rightArrow = new Sprite(arrowSprites[3]);
			rightArrow.position[0] = screenWidth - 6;
			rightArrow.position[1] = screenHeight / 2;
			instructionPanel.addChild(rightArrow);
			upArrow = new Sprite(arrowSprites[0]);
			upArrow.position[0] = screenWidth / 2;
			upArrow.position[1] = 6;
			instructionPanel.addChild(upArrow);
			downArrow = new Sprite(arrowSprites[2]);
			downArrow.position[0] = screenWidth / 2;
			downArrow.position[1] = screenHeight - 6;
			instructionPanel.addChild(downArrow);
			// Bars 12 pixels high in the background color at top and bottom cover page content
			// scrolled into those margins.
			Rectangle bar = new Rectangle(0, 0, screenWidth, 12);
			bar.setColor(backgroundColor);
			ItemLayer barItem = new ItemLayer(bar);
			Sprite topBar = new Sprite(barItem);
			Sprite bottomBar = new Sprite(0, screenHeight - 12, barItem);
			instructionPanel.startBlink((byte) 6);
			currentScreen.addChild(topBar);
			currentScreen.addChild(bottomBar);
			currentScreen.addChild(instructionPanel);
			refreshArrows();
			break;
		}
		// Assigned last so the code and listener wiring below always match the requested
		// state. Case 20 has already changed b to 7 at this point.
		state = b;
		currentScreen.priority = 10;
		currentScreen.setCode(b);
		// A listener the new screen already has, such as one set by a game scene, is kept.
		if (currentScreen.listener == null)
			currentScreen.listener = this;
		super.showLayer(currentScreen);
	}

	/**
	 * Draws one page into the shared image: a bold "instructions (n of m)" title, e.g.
	 * "instructions (1 of 3)" for page 0 of 3, and the body wrapped to screenWidth - 24, placed 12
	 * pixels below the title. The image is allocated only while the field is null, so every later
	 * page must fit the size chosen from the longest page.
	 */
	private Image buildInstructionScreen(int page, Image image) {
		currentScreen.position[1] = 0;
		ContainerLayer content = new ContainerLayer();
		TextLabel titleLabel = new TextLabel(new StringBuffer()
				.append("instructions (").append(page + 1).append(" of ")
				.append(instructionCount).append(")").toString());
		titleLabel.setFont(boldFont);
		titleLabel.setColor(textColor);
		instructionTextHeight = titleLabel.getSize()[2];
		Sprite titleSprite = new Sprite(new ItemLayer(titleLabel));
		titleSprite.setY(0);
		content.addChild(titleSprite);
		TextLabel bodyLabel = new TextLabel(instructionLines.elementAt(page).toString());
		bodyLabel.setFont(smallFont);
		bodyLabel.setColor(textColor);
		bodyLabel.setWidth(screenWidth - 24);
		Sprite bodySprite = new Sprite(new ItemLayer(bodyLabel));
		bodySprite.setY(titleSprite.getBottom() + 12);
		content.addChild(bodySprite);
		content.updateBounds();
		if (instructionImage == null)
			instructionImage = Game.createImage(content.getBounds()[2], content.getBounds()[3], 0);
		Graphics graphics = instructionImage.getGraphics();
		graphics.setClip(0, 0, instructionImage.getWidth(), instructionImage.getHeight());
		graphics.setColor(backgroundColor[0], backgroundColor[1],
				backgroundColor[2]);
		// Filling with the background color first erases the previous page, because the same image
		// is reused for every page.
		graphics.fillRect(0, 0, instructionImage.getWidth(), instructionImage.getHeight());
		content.paint(instructionImage.getWidth() / 2, 0, graphics);
		// The sprite is created once per visit; later calls only reset its top to 12, which also
		// undoes any vertical scrolling of the previous page.
		if (instructionItem == null) {
			instructionItem = new Sprite(new ItemLayer(instructionImage));
			instructionItem.position[0] = screenWidth / 2;
			currentScreen.addChild(instructionItem);
		}
		instructionItem.setY(12);
		currentScreen.updateBounds();
		// Recomputed for every page, so arrow visibility and scroll limits follow the page just
		// drawn.
		instructionBottomY = bodySprite.getBounds()[3] + titleLabel.getSize()[3] + 12;
		return instructionImage;
	}

	public void onInit() {
	}

	public void updateClip() {
		game.clipRect = (new int[] { 0, 0, screenWidth, screenHeight });
		if (currentScreen instanceof GameScene)
			((GameScene) currentScreen).refresh();
	}

	/**
	 * Dropping the image and sprite makes the next instructions visit allocate them again at the
	 * right size; gc is requested to reclaim the image memory.
	 */
	private void releaseInstructionResources() {
		introPanel.remove();
		currentScreen.resetLayout();
		instructionImage = null;
		instructionItem = null;
		System.gc();
	}

	public void onTitleShown() {
	}

	/**
	 * Four 7x7 arrow frames from menu_items.png at x 96 or 103 and y 0 or 7; indices 0 to 3 are
	 * used as up, left, down and right. If loading fails, the frames get a null image.
	 */
	public void loadArrowSprites() {
		Image image = null;
		try {
			image = Game.loadImage("menu_items.png");
		} catch (Exception exception) {
		}
		arrowSprites = new ItemLayer[4];
		arrowSprites[0] = new ItemLayer(new Frame(0, 0, image, new int[] { 96,
				0, 7, 7 }, null));
		arrowSprites[1] = new ItemLayer(new Frame(0, 0, image, new int[] { 103,
				0, 7, 7 }, null));
		arrowSprites[2] = new ItemLayer(new Frame(0, 0, image, new int[] { 96,
				7, 7, 7 }, null));
		arrowSprites[3] = new ItemLayer(new Frame(0, 0, image, new int[] { 103,
				7, 7, 7 }, null));
	}

	/**
	 * Frame i is taken from row y = 16 * i of options.png, so frame 3 starts at y 48. The frames
	 * are cut only once; the visible list is rebuilt on every call.
	 */
	public void buildMenu() {
		if (menuItemSprites == null) {
			Image image = null;
			int x = 0;
			int y = 0;
			menuItemSprites = new Drawable[7];
			try {
				image = getImage("options.png");
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			for (int index = 0; index < 7; index++) {
				menuItemSprites[index] = new Frame(0, 0, image, new int[] { x, y,
						96, 16 }, null);
				y += 16;
			}

		}
		// Entries: 0 only when not paused, 1 only when the level is unlocked or a game is paused,
		// 2 always, 3 or 6 by sound setting, 5 always. That gives 5 options for an unlocked level
		// with no pause, and 4 otherwise.
		menuList = new ItemLayer(false);
		if (pausedScreen == null)
			menuList.addFrame(menuItemSprites[0]);
		if (isLevelUnlocked(levelIndex) || pausedScreen != null)
			menuList.addFrame(menuItemSprites[1]);
		menuList.addFrame(menuItemSprites[2]);
		if (soundOn)
			menuList.addFrame(menuItemSprites[3]);
		else
			menuList.addFrame(menuItemSprites[6]);
		menuList.addFrame(menuItemSprites[5]);
		// selectedOption must be below optionCount here; resetMenu sets it to 0 before calling.
		menuList.setCurrentIndex(selectedOption);
		menuList.ensureBounds();
		optionCount = menuList.getFrames().length;
		menuForm = new Sprite(menuList);
		menuForm.position[0] = halfWidth;
		if (menuScrollY == -1) {
			if (selectorItem != null) {
				menuForm.setY(selectorItem.getBottom() + 4);
			} else {
				menuForm.setBottom(screenHeight - 24);
			}
			menuScrollY = menuForm.position[1];
		} else {
			menuForm.position[1] = menuScrollY;
		}
		// Code 16 routes this sprite's callbacks to the case 16 branches of canMove and
		// onCellTick.
		menuForm.setCode((short) 16);
		currentScreen.addChild(menuForm);
		state = 11;
		// Menu slide limits lie 48 pixels past each screen edge, enough to move a 96-pixel-wide
		// entry out of view from the center.
		scrollOptions = new Motion(menuForm, 15);
		scrollOptions.setProperty(4, 7);
		scrollOptions.setProperty(1, -48);
		scrollOptions.setProperty(0, screenWidth + 48);
		scrollOptions.setProperty(10220222, 0);
		scrollOptions.setProperty(3, 0);
		menuForm.setHorizontalConstraint(scrollOptions);
		menuForm.listener = this;
	}

	/**
	 * Sound ids are cached by name. A failed load returns -1 and caches nothing, so the next call
	 * tries the archive again.
	 */
	public int getSoundId(String name) {
		if (soundIds.containsKey(name))
			return ((Integer) soundIds.get(name)).intValue();
		int id = -1;
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream("/audio.dat");
			id = soundSystem.loadSound(findRecord(stream, name), 1);
			soundIds.put(name, new Integer(id));
		} catch (Exception exception) {
			exception.printStackTrace();
			// findRecord closes the stream only when it finds the name
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		return id;
	}

	/**
	 * soundOn and the click sound are set before loadSaveData, which may overwrite soundOn from
	 * the saved record; the second splash is shown last.
	 */
	public void initAudioAndStart() {
		super.showScreen(22);
		soundOn = true;
		pendingSoundId = -1;
		clickSoundId = getSoundId("click");
		loadSaveData();
		setState((byte) 2);
	}

	public void stopPlayback() {
		game.flush();
	}

	public void exitGame() {
		Game.getMidlet().notifyDestroyed();
	}

	public void paint(Graphics graphics) {
		super.paint(graphics);
	}

	public void pauseGame() {
		// Runs only during gameplay and only once; a second call while paused does nothing.
		if (pausedScreen == null
				&& (state == 7 || state == 20)) {
			System.gc();
			savedClip = Game.clipArea;
			Game.clipArea = (new int[] { 0, 0, screenWidth, screenHeight });
			game.dirty = false;
			((GameScene) currentScreen).pause();
			currentScreen.setFlag(0x400, false);
			pausedScreen = currentScreen;
			// setState sees state 7 with pausedScreen set and so keeps the scene attached behind
			// the menu.
			setState((byte) 3);
			resetMenu();
		}
	}

	public void forwardKeyHold(int keyCode) {
		switch (state) {
		default:
			break;

		case 7:
		case 20:
			currentScreen.onKeyHold(keyCode);
			break;
		}
	}

	public void handleGameAction(int keyCode) {
		int gameAction = getGameAction(keyCode);
		// Slides default to positive speed; each LEFT (or RIGHT on the instructions screen) branch
		// negates speed and scrollDelta, then falls through to share the rest of the code.
		int speed = scrollLimit;
		scrollDelta = slideDistance;
		switch (state) {
		default:
			break;

		case 1:
			setState((byte) 2);
			break;

		case 2:
			setState((byte) 3);
			resetMenu();
			break;

		case 3:
		case 10:
			switch (gameAction) {
			case LEFT:
			case KEY_NUM4:
				speed = -scrollLimit;
				scrollDelta = -slideDistance;
			case RIGHT:
			case KEY_NUM6:
				optionsScroll.setProperty(1, -48);
				optionsScroll.setProperty(0, screenWidth + 48);
				optionsScroll.setProperty(10220220, speed);
				state = 12;
				break;

			case FIRE:
			case KEY_NUM5:
				// Selection in states 3 and 10 blinks both selectors, starts a timer and plays the
				// click before state 13 blocks further input.
				selectorItem.startBlink((byte) 1);
				secondarySelector.startBlink((byte) 1);
				selectorItem.setTimer((short) 24, (byte) 15);
				playSound(clickSoundId, 1);
				state = 13;
				break;

			default:
				break;
			}
			if (state == 12 || state == 13)
				optionsPanel.stopBlink();
			break;

		case 4:
		case 22:
			switch (gameAction) {
			case RIGHT:
			case KEY_NUM6:
				speed = -scrollLimit;
				scrollDelta = -slideDistance;
			case LEFT:
			case KEY_NUM4:
				scrollEffect.setProperty(1, -screenWidth / 2 - 12);
				scrollEffect.setProperty(0, screenWidth + screenWidth / 2 + 12);
				scrollEffect.setProperty(10220220, speed);
				state = 21;
				instructionPanel.stopBlink();
				break;

			// Moves the page down 12 pixels with its top capped at 12: a top of -30 becomes -18,
			// and a top of 6 becomes 12. This only happens when the page is taller than
			// screenHeight - 24.
			case UP:
			case KEY_NUM2:
				if (instructionBottomY > screenHeight - 24
						&& instructionItem.getTop() < 12)
					instructionItem
							.setY(Math.min(instructionItem.getTop() + 12, 12));
				break;

			// Moves the page up 12 pixels, no further than where its bottom meets screenHeight -
			// 12. With screenHeight 320 and instructionBottomY 400 the top stops at -92.
			case DOWN:
			case KEY_NUM8:
				if (instructionBottomY > screenHeight - 24
						&& instructionItem.getTop() + instructionBottomY > screenHeight - 12)
					instructionItem.setY(Math.max(instructionItem.getTop() - 12,
							(screenHeight - 12) - instructionBottomY));
				break;

			default:
				// Any other key, including fire, leaves the instructions and returns to the menu.
				restartMenu();
				break;
			}
			break;

		case 7:
		case 20:
			// Key 0 is the pause key during gameplay. Every other key goes to the scene.
			if (keyCode != KEY_NUM0) {
				currentScreen.onKey(keyCode);
				break;
			}
			if (((GameScene) currentScreen).isNotPaused())
				pauseGame();
			break;

		// Main menu browsing: a side key starts a slide (state 17); fire blinks the form and
		// starts a timer whose event 18 reaches onCellTick through code 16, with state 18 blocking
		// input meanwhile.
		case 11:
			switch (gameAction) {
			case LEFT:
			case KEY_NUM4:
				speed = -scrollLimit;
				scrollDelta = -slideDistance;
			case RIGHT:
			case KEY_NUM6:
				scrollOptions.setProperty(1, -48);
				scrollOptions.setProperty(0, screenWidth + 48);
				scrollOptions.setProperty(10220220, speed);
				state = 17;
				break;

			case FIRE:
			case KEY_NUM5:
				menuForm.startBlink((byte) 1);
				menuForm.setTimer((short) 24, (byte) 18);
				playSound(clickSoundId, 1);
				state = 18;
				break;

			default:
				break;
			}
			// Every transition out of state 11 stops the blinking side arrows; they restart when
			// the slide or action ends.
			if (state != 11)
				menuPanel.stopBlink();
			break;
		}
	}

	private void restartMenu() {
		releaseInstructionResources();
		setState((byte) 3);
		resetMenu();
	}

	/**
	 * Screens 1 and 2 carry their state as code, so an expired first splash leads to the second
	 * and the second to the menu.
	 */
	public void onCellDone(Sprite sprite) {
		switch (sprite.getCode()) {
		default:
			break;

		case 1:
			setState((byte) 2);
			break;

		case 2:
			setState((byte) 3);
			resetMenu();
			break;
		}
	}

	public void onCellAttach(Sprite sprite, ItemLayer item) {
	}

	public boolean canMove(Sprite sprite) {
		switch (sprite.getCode()) {
		default:
			break;

		case 8:

			return true;

		case 14:
			break;

		case 16:
			// While sliding, speed grows by scrollDelta on each call but only while its magnitude
			// stays at least scrollLimit. After the stop event 7 negates scrollDelta, speed falls
			// back toward scrollLimit and then holds there.
			if (state == 17) {
				int current = scrollOptions.getProperty(10220220);
				if (current != 0
						&& (current + scrollDelta >= scrollLimit || current + scrollDelta <= -scrollLimit))
					scrollOptions.setProperty(10220220, current + scrollDelta);
			}
			break;

		case 19:
			// Code 19 sprites follow selectorItem at a fixed offset of itemOffsetX, itemOffsetY.
			sprite.position[0] = selectorItem.position[0] + itemOffsetX;
			sprite.position[1] = selectorItem.position[1] + itemOffsetY;
			break;
		}
		return true;
	}

	public boolean canDrop(Sprite sprite) {
		return true;
	}

	public boolean onCellStop(Sprite sprite, int source, int event) {
		switch (state) {
		default:
			break;

		case 12:
		case 17:
			switch (event) {
			default:
				break;

			case 7:
				scrollDelta = -scrollDelta;
				// Event 7 from source 15 changes the option. When Motion property 3 is negative,
				// the index advances and wraps (with 5 options, 4 becomes 0); otherwise it steps
				// back and wraps (0 becomes 4). One slide limit is replaced by the screen center.
				switch (source) {
				case 15:
					if (scrollOptions.getProperty(3) < 0) {
						scrollOptions.setProperty(1, halfWidth);
						selectedOption++;
						if (selectedOption == optionCount)
							selectedOption = 0;
					} else {
						scrollOptions.setProperty(0, halfWidth);
						selectedOption--;
						if (selectedOption < 0)
							selectedOption = optionCount - 1;
					}
					scrollOptions.setProperty(4, 9);
					break;
				}
				menuList.setCurrentIndex(selectedOption);
				break;

			// Event 9 ends a slide: the original limits come back, browsing resumes in state 11
			// and the arrows blink again.
			case 9:
				state = 11;
				scrollOptions.setProperty(3, 0);
				scrollOptions.setProperty(1, -48);
				scrollOptions.setProperty(0, screenWidth + 48);
				scrollOptions.setProperty(4, 7);
				menuPanel.enableStatic();
				menuPanel.startBlink((byte) 6);
				break;
			}
			break;

		case 21:
			switch (event) {
			default:
				break;

			case 7:
				scrollDelta = -scrollDelta;
				switch (source) {
				case 15:
					// Pages step the same way as menu options, but stepping past the last or
					// before the first page returns to the menu. It returns false so the caller
					// stops handling this sprite.
					if (scrollEffect.getProperty(3) < 0) {
						scrollEffect.setProperty(1, screenWidth / 2);
						instructionIndex++;
						if (instructionIndex == instructionCount) {
							restartMenu();
							return false;
						}
					} else {
						scrollEffect.setProperty(0, screenWidth / 2);
						instructionIndex--;
						if (instructionIndex < 0) {
							restartMenu();
							return false;
						}
					}
					scrollEffect.setProperty(4, 9);
					break;
				}
				// The new page is drawn into the same image the sliding sprite shows, so it
				// appears as the sprite moves back in.
				buildInstructionScreen(instructionIndex, instructionImage);
				break;

			case 9:
				state = 22;
				scrollEffect.setProperty(3, 0);
				scrollEffect.setProperty(1, -screenWidth / 2 - 12);
				scrollEffect.setProperty(0, screenWidth + screenWidth / 2 + 12);
				scrollEffect.setProperty(4, 7);
				instructionPanel.startBlink((byte) 6);
				refreshArrows();
				break;
			}
			break;
		}
		return true;
	}

	/**
	 * Up and down arrows are static only when the page is taller than the area between the
	 * 12-pixel bars plus margin; otherwise they are stopped.
	 */
	private final void refreshArrows() {
		if (instructionBottomY > screenHeight - 24) {
			upArrow.enableStatic();
			downArrow.enableStatic();
		} else {
			upArrow.stopBlink();
			downArrow.stopBlink();
		}
	}

	public void onCellTick(Sprite sprite, int event) {
		switch (sprite.getCode()) {
		default:
			break;

		case 14:
			switch (event) {
			default:
				break;

			case 15:
				resetMenu();
				break;
			}
			break;

		case 16:
			switch (event) {
			default:
				break;
			case 18:
				// The index is the position of the shown frame in menuItemSprites; it stays 7 if
				// none matches, and the default case then does nothing.
				Drawable selected = menuList.getCurrentFrame();
				int index;
				for (index = 0; index < menuItemSprites.length
						&& menuItemSprites[index] != selected; index++)
					;
				switch (index) {
				default:
					break;

				case 0:
					setState((byte) 7);
					break;

				// Continue loads a saved game through state 20 when nothing is paused, and
				// otherwise resumes the paused scene.
				case 1:
					if (pausedScreen == null) {
						setState((byte) 20);
						break;
					}
					setState((byte) 7);
					break;

				case 2:
					setState((byte) 4);
					break;

				// Sound toggles swap the frame in place in the list, so the selection index and
				// optionCount stay the same; the new setting is written straight away.
				case 3:
					soundOn = false;
					menuList.getFrames()[menuList.getCurrentIndex()] = menuItemSprites[6];
					menuForm.startBlink((byte) 0);
					state = 11;
					menuPanel.enableStatic();
					menuPanel.startBlink((byte) 6);
					writeSaveData();
					break;

				case 6:
					soundOn = true;
					menuList.getFrames()[menuList.getCurrentIndex()] = menuItemSprites[3];
					menuForm.startBlink((byte) 0);
					state = 11;
					menuPanel.enableStatic();
					menuPanel.startBlink((byte) 6);
					writeSaveData();
					playSound(clickSoundId, 1);
					break;

				// With a paused game, quitting keeps the score if it is higher, saves the scene,
				// detaches it and rebuilds the menu; with no game paused it calls restart.
				case 5:
					if (pausedScreen != null) {
						saveLevelScore(((GameScene) pausedScreen).getScore());
						((GameScene) pausedScreen).save();
						pausedScreen.remove();
						super.hideLayer(pausedScreen);
						pausedScreen = null;
						setState((byte) 3);
						resetMenu();
						break;
					}
					super.restart();
					break;

				case 4:
					if (pausedScreen != null) {
						saveLevelScore(((GameScene) pausedScreen).getScore());
						((GameScene) pausedScreen).save();
						pausedScreen.remove();
						super.hideLayer(pausedScreen);
						pausedScreen = null;
						setState((byte) 3);
						break;
					}
					selectedOption = 0;
					menuForm.remove();
					state = 10;
					optionsPanel.enableStatic();
					optionsPanel.startBlink((byte) 6);
					break;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Each call adds a new menu form to the current screen at index 0 and leaves the menu in
	 * browsing state 11.
	 */
	public void resetMenu() {
		selectedOption = 0;
		buildMenu();
		if (selectorItem != null) {
			selectorItem.startBlink((byte) 0);
			optionsPanel.stopBlink();
		}
		if (secondarySelector != null)
			secondarySelector.startBlink((byte) 0);
		menuPanel.enableStatic();
		menuPanel.startBlink((byte) 6);
		state = 11;
	}

	public boolean canStop(Sprite sprite, int type, int x, int y) {
		return true;
	}

	public static InputStream openResource(String path) {
		return game.getClass().getResourceAsStream(path);
	}

	public static Image getImage(String name) throws Exception {
		return Game.loadImage(name);
	}

	/**
	 * Scans an archive of entries laid out as: short name length, name bytes,
	 * int offset, int length, and returns the data of the entry with the given
	 * name. The stream is closed when the entry is found.
	 */
	public static byte[] findRecord(InputStream stream, String name)
			throws IOException {
		// The name and payload are read through the unbuffered DataInputStream and the raw stream
		// alike, so both share one position. Offset is skipped from just after the length field.
		DataInputStream input = new DataInputStream(stream);
		do {
			byte nameBytes[] = new byte[input.readShort()];
			readFully(stream, nameBytes, nameBytes.length);
			if (name.equals(new String(nameBytes))) {
				int offset = input.readInt();
				int length = input.readInt();
				stream.skip(offset);
				byte data[] = new byte[length];
				readFully(stream, data, data.length);
				stream.close();
				return data;
			}
			// On a mismatch, the 8 bytes of offset and length are skipped to reach the next
			// entry's name length.
			stream.skip(8L);
		} while (true);
	}

	/**
	 * Returns how many bytes were read; a count below length means the stream ended or threw
	 * first.
	 */
	public static int readFully(InputStream stream, byte buffer[], int length) {
		int total = 0;
		try {
			while (total < length) {
				int read = stream.read(buffer, total, length - total);
				if (read >= 0) {
					total += read;
					continue;
				}
				if (read < 0)
					break;
			}
		} catch (Exception exception) {
			return total;
		}
		return total;
	}

	/**
	 * Looks up a text resource; the file holds UTF key/value pairs ended by an
	 * empty key and is read once into a cache.
	 */
	public String loadProperty(String key) {
		String path = "/properties.txt";
		// If reading fails partway, this call returns null and later calls look up in the partly
		// filled cache. A missing key gives null, which ends the page loop in setState.
		if (propertyCache == null) {
			propertyCache = new Hashtable();
			DataInputStream input = new DataInputStream(
					openResource(path));
			try {
				do {
					String name = input.readUTF();
					if (name.length() == 0)
						break;
					String value = input.readUTF();
					propertyCache.put(name, value);
				} while (true);
				input.close();
				return (String) propertyCache.get(key);
			} catch (Exception e1) {
				return null;
			}
		} else {
			return (String) propertyCache.get(key);
		}
	}

	public int getDeviceType() {
		// Fixed device type 34, the same number printed by createSoundSystem.
		return 34;
	}

	public static void playSound(int id, int loops) {
		soundSystem.play(id, loops);
	}

	public GameScreen createSoundSystem() {
		System.out.println("");
		System.out.println("Audio Type is "  + 1 + ", Device Type is " + 34);
		System.out.println("");
		SoundDevice soundDevice = new SoundDevice(this);
		// One player at a time.
		soundDevice.setMaxPlayers(1);
		return soundDevice;
	}

	public void onResize(int w, int h) {
	}

	public int getLevel() {
		return levelIndex;
	}

	public abstract GameScene createLevel(int level);

	public abstract String getLevelTitle(int level);

	public abstract boolean isLevelUnlocked(int level);

	public boolean saveLevelScore(int score) {
		// Only a strictly higher score is stored and written: with 500 saved, a score of 500
		// returns false.
		if (savedLevelScores[levelIndex] >= score)
			return false;
		savedLevelScores[levelIndex] = score;
		writeSaveData();
		return true;
	}

	public void loadSaveData() {
		RecordStore store = null;
		// Resetting first means a missing or unreadable store leaves a score of 0, while soundOn
		// keeps its current value.
		savedLevelScores = new int[1];
		try {
			store = RecordStore.openRecordStore("save_game", false);
			RecordEnumeration records = store.enumerateRecords(
					null, null, false);
			byte record[] = store.getRecord(records
					.nextRecordId());
			DataInputStream input = new DataInputStream(
					new ByteArrayInputStream(record));
			// Record layout, matching writeSaveData: one int score per slot, then the sound flag
			// as a boolean.
			for (int i = 0; i < 1; i++)
				savedLevelScores[i] = input.readInt();

			soundOn = input.readBoolean();
			store.closeRecordStore();
			input.close();
			store = null;
			record = null;
			System.gc();
		} catch (Exception exception) {
		}
		// Closes the store when an exception interrupted the read after it was opened.
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception closeException) {
		}
	}

	public boolean writeSaveData() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save_game", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(
					bytes);
			for (int i = 0; i < 1; i++)
				output.writeInt(savedLevelScores[i]);

			output.writeBoolean(soundOn);
			output.close();
			byte data[] = bytes.toByteArray();
			RecordEnumeration records = store.enumerateRecords(
					null, null, false);
			// All old records are deleted before the new one is added, so the store always holds
			// the single record loadSaveData reads first.
			while (records.hasNextElement())
				store.deleteRecord(records.nextRecordId());
			store.addRecord(data, 0, data.length);
			bytes.close();
			store.closeRecordStore();
			store = null;
			return true;
		} catch (Exception exception) {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception closeException) {
			}
		}
		return false;
	}

	public static final int scaleByPadding(int value) {
		// A value is returned unchanged when menuPadding equals unitBase; otherwise it goes
		// through scaleBy with menuPadding.
		if (menuPadding == unitBase)
			return value;
		else
			return scaleBy(value, menuPadding);
	}

	static {
		defaultClipSize = 1024;
		// All four sizes derive from toUnit(12); scrollLimit and slideDistance serve as slide
		// speed and speed step in handleGameAction and canMove.
		baseUnit = toUnit(12);
		scrollLimit = toUnit(baseUnit, unitBase + unitExtra);
		slideDistance = toUnit(baseUnit, toUnit(4));
		menuPadding = toUnit(baseUnit, toUnit(8));
	}
}
