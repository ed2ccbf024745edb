/*
 * Walks through the instruction pages from the menu and checks how properties are looked up.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class InstructionsTest {

	@Test
	public void pagesSlideScrollShowTheVersionAndAnyOtherKeyLeaves() throws Exception {
		MenuCanvas c = Phone.menu();
		Phone.choose(2);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> c.state == 4);
		assertEquals(3, Phone.field(c, "instructionCount"));
		Vector lines = (Vector) Phone.field(c, "instructionLines");
		assertTrue(lines.lastElement().toString().endsWith("Version: 1.0.0"));

		Phone.press(Phone.RIGHT);
		// 22 is the slide between pages; the same state comes back on the move back to page 0.
		Phone.waitFor(() -> c.state == 22);
		assertEquals(1, Phone.field(c, "instructionIndex"));

		Sprite page = (Sprite) Phone.field(c, "instructionItem");
		// Page 1 scrolls: DOWN lifts its top from 12 to 0, and of two UP presses the second leaves
		// it at 12.
		assertEquals(12, page.getTop());
		Phone.press(Phone.DOWN);
		assertEquals(0, page.getTop());
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(12, page.getTop());

		Phone.press(Phone.LEFT);
		Phone.waitFor(() -> c.state == 22);
		assertEquals(0, Phone.field(c, "instructionIndex"));
		// the first page fits the screen: it does not scroll
		Phone.press(Phone.DOWN);
		assertEquals(12, page.getTop());

		// A key that is not a direction returns to the menu at once, with no wait for a slide.
		Phone.press('7');
		assertEquals(11, c.state);
	}

	@Test
	public void propertiesAreReadUntilTheFirstMissingKey() throws Exception {
		MenuCanvas c = Phone.boot();
		// Numbered keys are present up to the first missing one.
		assertNotNull(c.loadProperty("Pokertris2"));
		assertNull(c.loadProperty("Pokertris3"));
		assertEquals("You lost a life", c.loadProperty("M_LOST_LIFE"));
	}
}
