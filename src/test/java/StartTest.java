/*
 * Boots through state 2 to state 11, paints the menu into an off-screen image and counts reddish
 * pixels. Text must appear on both sides of the middle between y 130 and 158, and none at the top
 * left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashThenTitleWithBothScoresThenMenu() throws Exception {
		MenuCanvas c = Phone.boot();
		Phone.waitFor(() -> c.state == 2);
		Phone.waitFor(() -> c.state == 11);
		assertNotNull(c.menuForm);

		Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
		c.paint(screen.getGraphics());
		// "strategy:" and "arcade:" end at the middle, their seven digits start there
		assertTrue(textPixels(screen, 4, 100, 130, 158) > 20);
		assertTrue(textPixels(screen, 110, 200, 130, 158) > 20);
		// Columns 0 to 207 in rows 0 to 119 must have no reddish pixel.
		assertEquals(0, textPixels(screen, 0, 208, 0, 120));
	}

	/**
	 * Fetches one row at a time and counts pixels in x0 to x1-1 and y0 to y1-1 whose red byte
	 * exceeds 0x60.
	 */
	private static int textPixels(Image image, int x0, int x1, int y0, int y1) {
		int[] row = new int[x1 - x0];
		int count = 0;
		for (int y = y0; y < y1; y++) {
			image.getRGB(row, 0, row.length, x0, y, row.length, 1);
			for (int i = 0; i < row.length; i++)
				if ((row[i] >> 16 & 0xff) > 0x60)
					count++;
		}
		return count;
	}
}
