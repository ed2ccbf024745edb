/*
 * Deletes the "Pokertris" record store and checks that state 20 then starts a scene with zero
 * score, three lives and a falling group. It also checks that a level built after save and then
 * clearSaveData fails to load.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NoSavedGameTest {

	@Test
	public void aMissingOrClearedRecordStartsANewGame() throws Exception {
		MenuCanvas c = Phone.menu();
		try {
			// Deleting a store that does not exist yet throws, and the empty catch ignores that.
			RecordStore.deleteRecordStore("Pokertris");
		} catch (Exception e) {
		}
		synchronized (Game.game) {
			c.setState((byte) 20);
		}
		PokerTrisCanvas s = (PokerTrisCanvas) c.currentScreen;
		assertEquals(0, s.getScore());
		assertEquals(3, s.lives);
		assertNotNull(s.group);

		synchronized (Game.game) {
			s.score = 90;
			s.save();
			s.clearSaveData();
			// createLevel(0) builds a second scene, whose load must throw because the record was
			// cleared.
			PokerTrisCanvas fresh = (PokerTrisCanvas) c.createLevel(0);
			try {
				fresh.load();
				fail("a cleared record loaded");
			} catch (Exception expected) {
			}
		}
	}
}
