/*
 * Checks MenuCanvas.findRecord against a small archive built in memory and against the shipped
 * audio archive.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class ArchiveTest {

	private static byte[] archive() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each entry is a short name length, the name's bytes, an int offset and an int length;
		// the data bytes follow the last entry.
		out.writeShort(4);
		out.writeBytes("tick");
		out.writeInt(0);
		out.writeInt(2);
		out.writeShort(5);
		out.writeBytes("click");
		// the offset counts from the end of this header
		out.writeInt(3);
		out.writeInt(2);
		// With offset 3 and length 2, the click record skips the three 9s and is 7 and 8; the tick
		// record, at offset 0, would be the first two 9s.
		out.write(new byte[] { 9, 9, 9, 7, 8 });
		return bytes.toByteArray();
	}

	@Test
	public void findRecordSkipsOtherEntriesAndTheOffset() throws Exception {
		assertArrayEquals(new byte[] { 7, 8 },
				MenuCanvas.findRecord(new ByteArrayInputStream(archive()), "click"));
	}

	@Test(expected = EOFException.class)
	public void findRecordOfAMissingNameRunsOffTheEnd() throws Exception {
		MenuCanvas.findRecord(new ByteArrayInputStream(archive()), "boom");
	}

	@Test
	public void shippedAudioHoldsAMidiClick() throws Exception {
		byte[] click = MenuCanvas.findRecord(getClass().getResourceAsStream("/audio.dat"), "click");
		assertEquals("MThd", new String(click, 0, 4));
	}
}
