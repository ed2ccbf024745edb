/*
 * Checks that saveLevelScore returns true for a new best and false otherwise, and that
 * loadSaveData restores both score and sound flag from one record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveRecordTest {

	@Test
	public void saveRecordKeepsTheBestScoreAndTheSoundChoice() throws Exception {
		MenuCanvas c = Phone.boot();
		Game.soundOn = false;
		assertTrue(c.saveLevelScore(120));
		// An equal score counts as no improvement.
		assertFalse(c.saveLevelScore(120));
		assertFalse(c.saveLevelScore(80));

		Game.soundOn = true;
		c.savedLevelScores[0] = 0;
		c.loadSaveData();
		assertEquals(120, c.savedLevelScores[0]);
		assertFalse(Game.soundOn);
		assertEquals(1, RecordStore.openRecordStore("save_game", false).getNumRecords());
	}
}
