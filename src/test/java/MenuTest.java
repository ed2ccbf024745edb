import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

	@Test
	public void leftAndRightSlideToTheNextAndPreviousOptionWrappingRound() throws Exception {
		MenuCanvas c = Phone.menu();
		assertEquals(5, c.optionCount);

		Phone.press(Phone.RIGHT);
		assertEquals(17, c.state);
		Phone.waitFor(() -> c.menuForm.position[0] > Game.screenWidth);
		Phone.waitFor(() -> c.state == 11);
		assertEquals(4, c.selectedOption);
		assertSame(c.menuItemSprites[5], c.menuList.getCurrentFrame());
		assertEquals(c.halfWidth, c.menuForm.position[0]);

		Phone.choose(2);
		assertEquals(1, c.selectedOption);
		assertSame(c.menuItemSprites[1], c.menuList.getCurrentFrame());
	}

	@Test
	public void fireBlinksTheOptionThenActsOnIt() throws Exception {
		MenuCanvas c = Phone.menu();
		Phone.choose((2 - c.selectedOption + c.optionCount) % c.optionCount);
		Phone.press(Phone.FIRE);
		assertEquals(18, c.state);
		Phone.waitFor(() -> c.state == 4);
	}
}
