/*
 * From the menu, RIGHT slides to the option shown by sprite 5, and FIRE on it must end the running
 * MenuMIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		MenuCanvas c = Phone.menu();
		Phone.press(Phone.RIGHT);
		// 11 is the state the menu settles in once a slide ends.
		Phone.waitFor(() -> c.state == 11);
		assertSame(c.menuItemSprites[5], c.menuList.getCurrentFrame());
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MenuMIDlet);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MenuMIDlet));
	}
}
