/*
 * Models a playing card as integer rank and suit and draws it into an Image by painting ItemLayer
 * frames through one reusable Sprite. render supplies a blank image when none is passed, then
 * hands off to one of three layout routines. Each routine fills the background, selects frames on
 * the caller's shared layers with setCurrentIndex, and only then paints. The sprite's layout must
 * be set before setX, setY, setRight or setBottom, because those read the current layout's rect.
 * getRankName and toString give text forms of the card.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Card {
    private int rank;
    private int suit;

    /**
     * Number of ranks; getRankName names ranks 1 through 13.
     */
    public static int rankCount = 13;

    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
    }

    public int getRank() {
        return rank;
    }

    public int getSuit() {
        return suit;
    }
    
    /**
     * Background RGB components passed to Graphics.setColor before each render clears the whole
     * image.
     */
    private static final int fillColor[]={0x33, 0x66, 0x33};
    
    public Image render(int pattern, Image image, ItemLayer layoutlayer, ItemLayer ranks, ItemLayer suits,int offset) {

        // Without a caller image, one is created at the frame layer's width and height, rect[2]
        // and rect[3].
        if (image == null) {
            image = Game.createImage(layoutlayer.rect[2],
                    layoutlayer.rect[3], 0);
        }
        
        switch(pattern){
          case 0: image = renderStacked(image, layoutlayer, ranks, suits, offset);
                  break;
          case 1: image = renderFanned(image, layoutlayer, ranks, suits, offset);
                  break;
          case 2: image = renderSpread(image, layoutlayer, ranks, suits, offset);
                  break;
          // An unknown pattern returns null, dropping any image created above.
          default: image = null;
        }
        
        return image;
    }
    
    /*
     Draws the card with the rank at the top left and the suit icon
     right of it
    */
    public final Image renderStacked(Image image, ItemLayer layoutlayer, ItemLayer layoutrank, ItemLayer layouticon, int colorPairOffset) {

        int width = image.getWidth();
        int height = image.getHeight();

        Graphics g = image.getGraphics();
        g.setColor(fillColor[0],fillColor[1],fillColor[2]);
        g.fillRect(0, 0, width, height);

        // Suits 0 and 2 (H and D in toString) use the base rank frames and frame 0; suits 1 and 3
        // (C and S) shift by colorPairOffset and use frame 1. For example, rank 12, suit 1 and
        // offset 13 select rank frame 24. Any other suit leaves the previously selected indices in
        // place.
        switch (suit) {
        case 0:
        case 2:
            layoutrank.setCurrentIndex(rank - 1);
            layoutlayer.setCurrentIndex(0);
            break;

        case 1:
        case 3:
            layoutrank.setCurrentIndex((rank -1) + colorPairOffset);
            layoutlayer.setCurrentIndex(1);
            break;
        }

        Sprite s = new Sprite(layoutlayer);
        s.setX(0);
        s.setY(0);
        
        int x=0,y=0;
        s.paint(x, y, g);
        
        s.setLayout(layoutrank);
        s.setX(x+1);
        s.setY(y+2);
        s.paint(x, y, g);
        

        // Adjust to the last point
        x = s.getRight();

        layouticon.setCurrentIndex(suit);
        s.setLayout(layouticon);
        s.setX(x);
        s.setY(y+3);
        s.paint(0, y, g);

        
        return image;
    }

    /* 
     Draws the card with the rank at the top left and the suit icon
     below it
   */
    public final Image renderFanned(Image image, ItemLayer layoutlayer, ItemLayer layoutrank, ItemLayer layouticon, int colorPairOffset) {
        int width = image.getWidth();
        int height = image.getHeight();

        Graphics g = image.getGraphics();
        g.setColor(fillColor[0],fillColor[1],fillColor[2]);
        g.fillRect(0, 0, width, height);

        Sprite s = new Sprite(layoutlayer);
        s.setX(0);
        s.setY(0);
        s.paint(0,0,g);

        switch (suit) {
        case 0:
        case 2:
            layoutrank.setCurrentIndex(rank - 1);
            break;

        case 1:
        case 3:
            layoutrank.setCurrentIndex((rank - 1) + colorPairOffset);
            break;
        }
        s.setLayout(layoutrank);
        s.setX(2);
        s.setY(1);
        s.paint(0, 0, g);

        // Adjust to last y
        int y = s.getBottom();
        layouticon.setCurrentIndex(suit);
        s.setLayout(layouticon);
        s.setX(2);
        s.setY(y);
        s.paint(0, 0, g);
        
        return image;
    }

    /**
     * Returns a card in the spread form: rank at the top left and
     * bottom right, suit icon in the center
     */
    public final Image renderSpread(Image image, ItemLayer layoutlayer, ItemLayer layoutrank, ItemLayer layouticon, int colorPairOffset) {

        int width = image.getWidth();
        int height = image.getHeight();

        Graphics g = image.getGraphics();
        
        g.setColor(fillColor[0],fillColor[1],fillColor[2]);
        g.fillRect(0, 0, width, height);
        int rank2=0;
        // Black suits use a doubled offset, and rank2 picks a second rank frame one offset further
        // on for the bottom corner. With offset 13, rank 1 hearts gives frames 0 and 13, and rank
        // 1 spades gives frames 26 and 39.
        switch (suit) {
        case 0:
        case 2:
            layoutrank.setCurrentIndex(rank - 1);
            rank2 = (rank - 1) + colorPairOffset;
            layoutlayer.setCurrentIndex(0);
            break;

        case 1:
        case 3:
            layoutrank.setCurrentIndex((rank - 1) + colorPairOffset * 2);
            rank2 = rank - 1 + colorPairOffset * 2 + colorPairOffset;
            layoutlayer.setCurrentIndex(1);
            break;
        }
        Sprite s = new Sprite(layoutlayer);
        s.setX(0);
        s.setY(0);
        s.paint(0,0, g);
        s.setLayout(layoutrank);
        s.setX(1);
        s.setY(0);
        s.paint(0,0, g);
        
        // Only the frame index changes here; the sprite keeps layoutrank, and setRight and
        // setBottom align its bottom-right corner to the last pixel.
        layoutrank.setCurrentIndex(rank2);
        s.setRight(width - 1);
        s.setBottom(height - 1);
        s.paint(0,0, g);

        layouticon.setCurrentIndex(suit);
        s.setLayout(layouticon);
        // Centres the icon: a 40-pixel-wide image and a 10-pixel-wide icon give x = 15.
        s.setX((width - layouticon.rect[2]) / 2);
        s.setY((height - layouticon.rect[3]) / 2);
        s.paint(0,0,g);
        
        return image;
    }

     

    public String getRankName() {

        switch (rank) {
        case 1:
            return "ace";
        case 2:
            return "two";
        case 3:
            return "three";
        case 4:
            return "four";
        case 5:
            return "five";
        case 6:
            return "six";
        case 7:
            return "seven";
        case 8:
            return "eight";
        case 9:
            return "nine";
        case 10:
            return "ten";
        case 11:
            return "jack";
        case 12:
            return "queen";
        case 13:
            return "king";
        default:
            return "special";
        }

    }

    public String toString() {

        // Every suit case overwrites this, with "?" for any suit outside 0 to 3.
        String cardId = "_";

        switch (suit) {
        case 0:
            cardId = "H";
            break;
        case 1:
            cardId = "C";
            break;
        case 2:
            cardId = "D";
            break;
        case 3:
            cardId = "S";
            break;
        default:
            cardId = "?";
            break;
        }

        // Face ranks and the ace get two letters; other ranks are zero-padded to two digits. Rank
        // 7 diamonds gives "D07", rank 10 hearts gives "H10", and rank 1 spades gives "SAC".
        switch (rank) {
        case 1:
            cardId += "AC";
            break;
        case 11:
            cardId += "JA";
            break;
        case 12:
            cardId += "QU";
            break;
        case 13:
            cardId += "KI";
            break;
        default:
            String sRank = "" + rank;

            if (sRank.length() == 1) {
                sRank = "0" + sRank;
            }

            cardId += sRank;
            break;
        }

        return cardId;
    }
}
