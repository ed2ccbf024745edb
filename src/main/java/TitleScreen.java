/*
 * Builds the title screen: onInit copies the splash image into a new image, shows the copy as a
 * sprite on the current screen and writes the strategy and arcade high scores onto it. Text
 * placement goes through the shared static textOffsetX and textOffsetY of PokerTrisCanvas, which
 * are set before each drawText call and zeroed afterwards. onTitleShown empties the layers'
 * frames. Each level number yields a new PokerTrisCanvas under the same record store name.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The title screen of the game, showing the splash image and the high
 * scores.
 */
public class TitleScreen extends MenuCanvas
{
    private Sprite strategyItem;

    private Sprite arcadeItem;

    private Sprite strategyLabel;

    private Sprite arcadeLabel;

    private ItemLayer splashLayer;

    public TitleScreen()
    {
        super(Game.getMidlet(), -1, -1);
    }

    public TitleScreen(MIDlet midlet, int width, int height)
    {
        super(midlet, width, height);
    }

    public void initAudioAndStart()
    {
        super.initAudioAndStart();
    }

    public GameScene createLevel(int levelNum)
    {
        return new PokerTrisCanvas(this);
    }

    public void onInit()
    {
        // Must run before the text is drawn below, since the score strings are read from
        // highScoreStrategy and highScoreArcade.
        PokerTrisCanvas.loadHighScores();

        Image titleImage = null;
        Image splashImage = null;
        try
        {
            splashImage = Game.loadImage("splash_2.png");

            // The scores are drawn onto this copy rather than onto splashImage itself.
            titleImage = Game.createImage(splashImage.getWidth(), splashImage.getHeight(), 0);
            titleImage.getGraphics().drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            this.splashLayer = new ItemLayer(titleImage);

            Sprite splash = new Sprite(splashLayer);
            splash.setY(0);
            splash.position[0] = Game.screenWidth / 2;
            splash.priority = 0;

            currentScreen.addChild(splash);
        }
        catch (Exception ex)
        {
            // Could not load the splash screen, so there is nothing to draw the scores onto
            return;
        }

        int yPos = 0;
        // The switch value is the constant 12, so yPos is always 132 and the arcade row lands at
        // 144.
        switch (12)
        {
            case 8:
                yPos = 120;
            break;
            case 12:
                yPos = 132;
            break;
            case 18:
                yPos = 132;
            break;
        }

        PokerTrisCanvas.textOffsetX = 4;
        PokerTrisCanvas.textOffsetY = yPos;
        PokerTrisCanvas.drawText(null, titleImage.getWidth() / 2, "strategy: ", titleImage, 1);
        PokerTrisCanvas.textOffsetX = titleImage.getWidth() / 2;
        // The score is padded to 7 characters and starts at half the image width, to the right of
        // its label.
        PokerTrisCanvas.drawText(null, titleImage.getWidth() / 2, PokerTrisCanvas.padNumber(PokerTrisCanvas.highScoreStrategy, 7), titleImage, 0);

        PokerTrisCanvas.textOffsetX = 4;
        PokerTrisCanvas.textOffsetY = yPos + 12;
        PokerTrisCanvas.drawText(null, titleImage.getWidth() / 2, "arcade: ", titleImage, 1);
        PokerTrisCanvas.textOffsetX = titleImage.getWidth() / 2;
        PokerTrisCanvas.drawText(null, titleImage.getWidth() / 2, PokerTrisCanvas.padNumber(PokerTrisCanvas.highScoreArcade, 7), titleImage, 0);

        // Zeroed so later drawText callers do not inherit this placement.
        PokerTrisCanvas.textOffsetX = 0;
        PokerTrisCanvas.textOffsetY = 0;
    }

    public void onTitleShown()
    {
        if (strategyItem != null)
        {
            strategyItem.getLayout().clear();
            arcadeItem.getLayout().clear();

            strategyLabel.getLayout().clear();
            arcadeLabel.getLayout().clear();
        }

        // splashLayer stays null if onInit failed before building it.
        if (splashLayer != null)
        {
            splashLayer.clear();
        }
    }

    public String getLevelTitle(int level)
    {
        return "Pokertris";
    }

    public boolean isLevelUnlocked(int level)
    {
        return (true);
    }
}
