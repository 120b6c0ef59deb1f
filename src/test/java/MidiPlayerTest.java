/*
 * Builds small MIDI files in memory and checks MidiPlayer against them: load returns 0 for a
 * well-formed file and codes 1 to 3 for malformed ones, and update, given a time, raises
 * bandLevels as note-on events fall due.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MidiPlayerTest {

	/** A format-0 file whose one track holds the given events, at 480 ticks a quarter note. */
	static byte[] midi(int... track) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// MThd with a 6-byte body: format 0, one track, 480 ticks per quarter note, then the
		// track's MTrk tag.
		int[] header = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 480 >> 8, 480 & 255, 'M', 'T', 'r', 'k' };
		for (int b : header)
			out.write(b);
		// The length also counts the 4-byte end-of-track event appended after the given events,
		// and is written big-endian.
		int length = track.length + 4;
		out.write(length >>> 24); out.write(length >>> 16); out.write(length >>> 8); out.write(length);
		for (int b : track)
			out.write(b);
		for (int b : new int[] { 0, 0xff, 0x2f, 0 })
			out.write(b);
		return out.toByteArray();
	}

	@Test
	public void updateStepsEventsInTimeOrder() {
		// Channel 1: note 60 (band 10) at once, note 96 (band 16) one quarter note (500 ms) later.
		MidiPlayer player = new MidiPlayer();
		// Delta 0x83 0x60 is a variable-length number: (3 << 7) + 96 = 480 ticks.
		assertEquals(0, player.load(midi(0, 0x91, 60, 100, 0x83, 0x60, 0x91, 96, 80)));
		player.update(0);
		assertEquals(100, player.bandLevels[10]);
		assertEquals(0, player.bandLevels[16]);
		player.update(499);
		assertEquals(0, player.bandLevels[16]);
		player.update(500);
		assertEquals(80, player.bandLevels[16]);
		assertTrue(player.bandLevels[10] < 100);
	}

	@Test
	public void systemExclusiveAndLongMetaEventsAreSkipped() {
		// A reset message (F0, 5 bytes), a text event of 130 bytes (length 0x81 0x02), then note 60.
		int[] head = { 0, 0xf0, 5, 0x7e, 0x7f, 0x09, 0x01, 0xf7, 0, 0xff, 0x01, 0x81, 0x02 };
		int[] note = { 0, 0x91, 60, 100 };
		// 0x81 0x02 decodes to (1 << 7) + 2 = 130, so 130 filler bytes form the text's body.
		int[] track = new int[head.length + 130 + note.length];
		System.arraycopy(head, 0, track, 0, head.length);
		java.util.Arrays.fill(track, head.length, head.length + 130, 'a');
		System.arraycopy(note, 0, track, head.length + 130, note.length);
		MidiPlayer player = new MidiPlayer();
		assertEquals(0, player.load(midi(track)));
		player.update(0);
		assertEquals(100, player.bandLevels[10]);
	}

	@Test
	public void loadRejectsMalformedFiles() {
		byte[] good = midi(0, 0x91, 60, 100);
		byte[] badMagic = good.clone();
		badMagic[0] = 'X';
		assertEquals(1, new MidiPlayer().load(badMagic));
		// Dropping two bytes cuts the end-of-track event short of the declared track length.
		byte[] shortTrack = new byte[good.length - 2];
		System.arraycopy(good, 0, shortTrack, 0, shortTrack.length);
		assertEquals(2, new MidiPlayer().load(shortTrack));
		// One stray byte after the track.
		byte[] trailing = new byte[good.length + 1];
		System.arraycopy(good, 0, trailing, 0, good.length);
		assertEquals(3, new MidiPlayer().load(trailing));
		// Ten zero bytes fail the header check, the same code as a wrong first byte.
		assertEquals(1, new MidiPlayer().load(new byte[10]));
	}
}
