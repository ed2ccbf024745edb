/*
 * Option 3 turns sound off, swaps the label to item 6 and saves false. FIRE with sound off must
 * load no click. The same option then turns sound back on, restores the label, saves true and
 * loads the click.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest {

	@Test
	public void soundOffSwapsTheLabelIsSavedAndSilencesTheClick() throws Exception {
		MenuCanvas c = Phone.menu();
		Phone.choose(3);
		assertSame(c.menuItemSprites[3], c.menuList.getCurrentFrame());
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !Game.soundOn);
		assertSame(c.menuItemSprites[6], c.menuList.getCurrentFrame());
		assertFalse(savedSound());

		Vector loaded = (Vector) Phone.field(Game.soundSystem, "loadedIds");
		Game.soundSystem.stop();
		// Waiting for state 11 lets the menu settle before the next press.
		Phone.waitFor(() -> c.state == 11);
		Phone.press(Phone.FIRE);
		assertTrue("click played with sound off", loaded.isEmpty());

		// the same option turns sound back on, saves it and clicks
		Phone.waitFor(() -> loaded.contains(new Integer(MenuCanvas.clickSoundId)));
		assertTrue(Game.soundOn);
		assertSame(c.menuItemSprites[3], c.menuList.getCurrentFrame());
		assertTrue(savedSound());
	}

	/**
	 * Reads the first enumerated record, skips its leading int and returns the boolean after it.
	 */
	private static boolean savedSound() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save_game", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(
				store.enumerateRecords(null, null, false).nextRecordId())));
		in.readInt();
		return in.readBoolean();
	}
}
