/*
 * Checks menu navigation, the blink before an option acts, and how a Frame draws part of an image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

	@Test
	public void leftAndRightSlideToTheNextAndPreviousOptionWrappingRound() throws Exception {
		MenuCanvas c = Phone.menu();
		assertEquals(5, c.optionCount);

		// RIGHT switches to slide state 17 at once; the form leaves past the right edge and comes
		// back to halfWidth.
		Phone.press(Phone.RIGHT);
		assertEquals(17, c.state);
		Phone.waitFor(() -> c.menuForm.position[0] > Game.screenWidth);
		Phone.waitFor(() -> c.state == 11);
		assertEquals(4, c.selectedOption);
		assertSame(c.menuItemSprites[5], c.menuList.getCurrentFrame());
		assertEquals(c.halfWidth, c.menuForm.position[0]);

		// Two steps from option 4 wrap forward to (4 + 2) % 5 = 1.
		Phone.choose(2);
		assertEquals(1, c.selectedOption);
		assertSame(c.menuItemSprites[1], c.menuList.getCurrentFrame());
	}

	@Test
	public void fireBlinksTheOptionThenActsOnIt() throws Exception {
		MenuCanvas c = Phone.menu();
		// Steps just far enough to reach option 2; from option 4 it takes (2 - 4 + 5) % 5 = 3
		// steps.
		Phone.choose((2 - c.selectedOption + c.optionCount) % c.optionCount);
		Phone.press(Phone.FIRE);
		assertEquals(18, c.state);
		Phone.waitFor(() -> c.state == 4);
	}

	@Test
	public void aRegionFrameShowsItsRegionAtItsOwnPosition() throws Exception {
		Phone.boot();
		// left half red, right half blue: the frame shows the blue half centred on (20, 10)
		Image strip = Game.createImage(16, 8, 0xff0000);
		Graphics g = strip.getGraphics();
		g.setColor(0x0000ff);
		g.fillRect(8, 0, 8, 8);
		Image screen = Game.createImage(40, 20, 0);
		// The region is 8 pixels wide and centred on x 20, so it covers x 16 to 23; the row read
		// below spans x 15 to 24 at y 10, so its two ends stay black and the eight pixels between
		// them are blue.
		new Frame(20, 10, strip, new int[] { 8, 0, 8, 8 }, null).draw(screen.getGraphics(), 0, 0);
		int[] row = new int[10];
		screen.getRGB(row, 0, 10, 15, 10, 10, 1);
		assertEquals(0, row[0] & 0xffffff);
		for (int x = 1; x < 9; x++)
			assertEquals(0x0000ff, row[x] & 0xffffff);
		assertEquals(0, row[9] & 0xffffff);
	}
}
