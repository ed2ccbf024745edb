import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The base for a game level screen. Features:
 *
 * -score keeping
 * -lives
 * -message box (lives left, game over, new high score)
 * -saving and loading of record data
 */
public abstract class GameScene extends ContainerLayer
implements ScreenListener
{
    // start time and remaining milliseconds of a timed message
    public long startTime;
    public int countdown;

    public static Font defaultFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public int screenWidth;
    public int screenHeight;

    public int centerX;
    public int centerY;

    public Sprite message;

    public NumberField hud;

    public static final int[] HIGHLIGHT_COLORS = new int[]{197,182,140};

    public static final int[] SHADOW_COLORS = new int[]{8,39,45};

    public static int[] palette;

    public static int[] PADDING = new int[]{2,10,2,10};

    public MenuCanvas parent;

    public int score = 0;

    public int lives = 3;

    public int pendingEvent = 0;

    public ContainerLayer display;

    /** Code of the message shown: -3 lost life, -4 game over */
    public int messageCode;

    public Sprite showMessage(String s, short code, int delay)
    {
        return buildMessage(this, s, code, delay);
    }

    public void layoutScreen()
    {
        super.resetLayout();
    }

    public static Sprite buildMessage(ContainerLayer parent, String s, short code, int delay)
    {
        TextLabel label = new TextLabel(s);
        label.setPadding(PADDING);
        label.setHighlightColor(HIGHLIGHT_COLORS);
        label.setShadowColor(SHADOW_COLORS);
        label.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 
            Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Sprite message = new Sprite(new ItemLayer(label));

        // The message is centered on the parent. When it is wider than the parent, its left edge
        // is negative and its width is clamped to the parent's width.
        message.position[0] = parent.getBounds()[2] / 2;
        if (message.getLeft() < 0)
            label.setWidth(parent.getBounds()[2]);
        // Vertical centering example: a parent 320 high and a message 40 high give y 140.
        message.position[1] = (parent.getBounds()[3] - message.getBounds()[3]) / 2;

        if (delay > 0)
            message.setDelay((short)delay);
        // The code is stored as the sprite's code, and onCellDone later dispatches on it.
        message.setCode(code);

        if (parent instanceof ScreenListener)
            message.listener = (ScreenListener)parent;

        parent.addChild(message);
        return message;
    }

    /** Creates a full-screen scene owned by the given menu */
    public GameScene(MenuCanvas parent)
    {
        super(0, 0, Game.screenWidth, Game.screenHeight);

        this.screenWidth = Game.screenWidth;
        this.screenHeight = Game.screenHeight;
        this.centerX = Game.screenWidth / 2;
        this.centerY = Game.screenHeight / 2;
        this.parent = parent;
        // This runs from the constructor, before any subclass field initializers. Fields set there
        // are not yet in place.
        setupScreen();
        // The palette is static and built only once for all scenes.
        if (palette == null)
            palette = Game.makeColor(0,0,0x33);
        setY(0);
    }

    public void setLives(int lives)
    {
        this.lives = lives;
        display.state = 804003;
        hud.setValue(lives);
    }

    /** Overwrite the saved record with a single zero byte */
    public void clearSaveData()
    {
        try
        {
            RecordStore rst = RecordStore.openRecordStore(
                parent.getLevelTitle(parent.getLevel()), true);
            // Record 1 is replaced with a single zero byte. Any failure, such as a missing record
            // 1, is ignored and nothing is written.
            try
            {
                rst.setRecord(1, new byte[1], 0, 1);
            }
            finally
            {
                rst.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    /** Save data to the record store of the current level */
    public void save(byte[] value) throws Exception
    {
        saveData(parent.getLevelTitle(parent.getLevel()), value);
    }

    /** Save data as the first record of the named record store */
    public void saveData(String name, byte[] value) throws Exception
    {
        RecordStore rst = RecordStore.openRecordStore(name, true);
        try
        {
            // setRecord fails with InvalidRecordIDException while the store is empty. The first
            // record added to a new RMS store gets id 1.
            rst.setRecord(1, value, 0, value.length);
        }
        // if no record was created.
        catch (InvalidRecordIDException e)
        {
            rst.addRecord(value, 0, value.length);
        }
        rst.closeRecordStore();
    }

    /** Read from the record store of the current level */
    public DataInputStream load() throws Exception
    {
        return readRecord(parent.getLevelTitle(parent.getLevel()));
    }

    /** Read the first record of the named record store */
    public static DataInputStream readRecord(String name) throws Exception
    {
        byte[] value = null;
        // With create set to false, a missing store throws to the caller instead of being created.
        RecordStore rst = RecordStore.openRecordStore(name, false);
        // The whole record is read into memory before the store is closed.
        try
        {
            value = rst.getRecord(1);
        }
        finally
        {
            rst.closeRecordStore();
        }
        return new DataInputStream(
            new ByteArrayInputStream(value));
    }

    public abstract void initGame();

    public abstract void clearState();

    public void onNewLevel()
    {
    }

    public void onBonusEnd()
    {
    }

    public void onMessageDone(int messageCode)
    {
    }

    public abstract void loadResources() throws Exception;

    /** During gameplay, remove a life from the player */
    public void loseLife()
    {
        lives--;
        // The game ends only when lives go below zero. Starting with 3, the fourth life lost shows
        // Game Over.
        if (lives < 0)
        {
            gameOver();
            return;
        }

        setLives(lives);
        showMessage(parent.loadProperty("M_LOST_LIFE"),
            (short)-3, 24);
        messageCode = -3;
    }

    /** Clear the saved record and show the game over message */
    public void gameOver()
    {
        // The saved record is cleared first, so a finished game cannot be loaded again.
        clearSaveData();
        showMessage("Game Over", (short)-4, 48);
        messageCode = -4;
    }

    /** Leave the game and return to the menu */
    public void restartGame()
    {
        layoutScreen();
        clearState();
        parent.setState((byte) 3);

        if (parent.selectorItem != null)
        {
            parent.selectorItem.enableStatic();
            parent.optionsPanel.stopBlink();
        }

        parent.resetMenu();
    }

    /**
     * Process the event of a message sprite by its code.
     */
    public void onCellDone(Sprite s)
    {
        switch (s.getCode())
        {
        case -1:
            restartGame();
            break;
        case -3:
            onBonusEnd();
            break;
        case -4:
            // After a game over, a new high score shows a message with code -1. Handling that code
            // then calls restartGame.
            if (!parent.saveLevelScore(score))
                restartGame();
            else
                showMessage("New High Score", (short)-1, 48);
            break;
        case -5:
            onNewLevel();
            break;
        case -6:
            loseLife();
            break;
        }
    }

    public void remove()
    {
        super.remove();
    }

    /** Runs each tick while the scene is updated. */
    public boolean isActive()
    {
        onUpdate();
        // dismiss the message two seconds after it started
        if (countdown > 0)
        {
            // Remaining time of a two-second window. Example: a message that started 500 ms ago
            // leaves 1500. Nothing is done once the countdown is 0 or less.
            countdown = (int)Math.max(0, 2000 - (System.currentTimeMillis() - startTime));
            if (countdown == 0)
                dismissMessage();
        }
        return true;
    }

    /** Return the score */
    public int getScore()
    {
        return score;
    }

    /** Temporary message has gone away */
    public void dismissMessage()
    {
        message.remove();
        Sprite tempMessage = message;
        // message is cleared before the callback, so anything the callback stores in message is
        // kept. message must not be null when this method is called.
        message = null;
        onMessageDone(tempMessage.getCode());
    }

    public abstract void onUpdate();

    public abstract void startLevel();

    public boolean isSkippable()
    {
        return true;
    }

    public abstract void setupScreen();

    /** Starts a new game */
    public abstract void begin();

    /** Stops the game for the pause menu */
    public abstract void pause();

    /** Resumes the game and redraws the whole screen */
    public abstract void refresh();

    /** Whether the game is in play and can be paused */
    public abstract boolean isNotPaused();

    /** Saves the game to the record store of the current level */
    public abstract void save();

    public boolean canStop(Sprite origin, int type, int x, int y)
    {
        return false;
    }


    public boolean canDrop(Sprite agent)
    {
        return true;
    }


    public boolean canMove(Sprite agent)
    {
        return true;
    }

    public void onCellTick(Sprite s, int event)
    {
    }

    public boolean onCellStop(Sprite origin, int source, int event)
    {
        return true;
    }

    public void onCellAttach(Sprite c, ItemLayer layout)
    {
    }
}
