/**
 * Parses a Standard MIDI File and steps through its first track in real time, turning note
 * velocities into 22 decaying level bars instead of sound. load checks the MThd header and each
 * MTrk chunk, copies the track bodies and rewinds to track 0. Each update call takes a millisecond
 * timestamp, lowers every band by the time elapsed, then handles each event whose delta time has
 * come due, keeping running status and tempo changes. Note events on channels that share a bit
 * with channelMask raise or clamp the band picked from the note number.
 */
public final class MidiPlayer {

	public MidiPlayer() {
		// With mask 15, (channel & 15) is non-zero for channels 1 to 15, so notes on channel 0
		// never reach the bands.
		channelMask = 15;
		// Microseconds per quarter note, the MIDI default, which is 120 beats a minute until a
		// tempo event changes it.
		tempo = 500000;
		currentTime = 0L;
		eventTime = 0L;
		runningStatus = 0;
		metaType = 0;
		bandLevels = new int[22];
		bandCount = 22;
		maxLevel = 300;
	}

	private int readByte() {
		return data[position++] & 0xff;
	}

	private int readShort() {
		int value = ((data[position] & 0xff) << 8 |
				data[position + 1] & 0xff);
		position += 2;
		return value;
	}

	/** A variable-length quantity: 7 bits a byte, high bit set on all but the last. */
	private int readLength() {
		int value = 0;
		byte byteValue;
		do {
			byteValue = data[position++];
			value = (value << 7) + (byteValue & 0x7f);
		} while ((byteValue & 0x80) == 128);
		return value;
	}

	private int readInt() {
		int value = ((data[position] & 0xff) << 24 |
				(data[position + 1] & 0xff) << 16 |
				(data[position + 2] & 0xff) << 8 |
				data[position + 3] & 0xff);
		position += 4;
		return value;
	}

	/**
	 * Returns 0 on success, 1 for a bad header, 2 for a bad or truncated track chunk, and 3 when
	 * bytes follow the last track.
	 */
	public final int load(byte[] bytes) {
		position = 0;
		data = bytes;
		if (position + 16 > bytes.length)
			return 1;
		for (int i = 0; i < headerMagic.length; i++)
			if (headerMagic[i] != readByte())
				return 1;

		// The header chunk length must be exactly 6: format, track count and division, two bytes
		// each.
		if (readInt() != 6)
			return 1;
		// The format word is read only to move past it.
		readShort();

		trackCount = readShort();
		division = readShort();
		tracks = new byte[trackCount][];
		for (int i = 0; i < trackCount; i++) {
			if (position + 8 > bytes.length)
				return 2;
			for (int k = 0; k < trackMagic.length; k++)
				if (trackMagic[k] != readByte())
					return 2;

			int length = readInt();
			if (position + length > bytes.length)
				return 2;
			tracks[i] = new byte[length];
			System.arraycopy(bytes, position, tracks[i], 0, length);
			position += length;
		}

		if (position < bytes.length)
			return 3;
		// Only track 0 is played; rewind points data at it.
		data = null;
		rewind();
		return 0;
	}

	public final void rewind() {
		position = 0;
		data = tracks[0];
		currentTime = 0L;
		eventTime = 0L;
	}

	public final int update(long timestamp) {
		// Every band drops one unit per elapsed millisecond, so a full band at 300 is empty after
		// 300 ms without new notes.
		long elapsed = timestamp - currentTime;
		currentTime = timestamp;
		for (int i = 0; i < bandLevels.length; i++) {
			bandLevels[i] -= elapsed;
			if (bandLevels[i] < 0)
				bandLevels[i] = 0;
		}

		if (position >= data.length)
			return 0;
		do {
			int eventStart = position;
			// variable-length delta time
			int ticks = 0;
			byte byteValue;
			do {
				byteValue = data[position++];
				ticks = (ticks << 7) + (byteValue & 0x7f);
			} while ((byteValue & 0x80) == 128);
			// Milliseconds for the delta: 60000 × ticks / (beats per minute × division). With
			// tempo 500000, beats per minute is 60000000 / 500000 = 120; with division 480 and 480
			// ticks this gives 28800000 / 57600 = 500 ms.
			long delay = ((long) ticks * 1000L * 60L) / ((60000000L / (long) tempo) * (long) division);
			// Not due yet: position goes back to the start of the event, so its delta time is read
			// again on the next update; eventTime holds the time of the last handled event.
			if (currentTime < eventTime + delay) {
				position = eventStart;
				return 0;
			}
			eventTime += delay;
			// A byte with the high bit set is a new status; otherwise the previous status is
			// reused and this byte is already the first data byte.
			if ((data[position] & 0xff & 0x80) == 128)
				runningStatus = readByte() & 0xff;
			int channel = runningStatus & 0xf;
			switch (runningStatus & 0xf0) {
			case 128:
			{
				int noteNum = readByte();
				readByte();
				if ((channel & channelMask) != 0)
				{
					// Maps notes 0 to 127 onto bands 0 to 21: note 60 gives 22 × 60 / 128 = 10,
					// and note 127 gives 21.
					int index = bandCount * noteNum / 128;
					// Note-off does not lower the band; it only clamps a negative level to 0 and
					// leaves the level to decay in later updates.
					if (bandLevels[index] < 0)
						bandLevels[index] = 0;
				}
				break;
			}

			case 144:
			{
				int noteNum = readByte();
				int velocity = readByte();
				// A note-on with velocity 0 is treated like a note-off.
				if (velocity == 0 && (channel & channelMask) != 0)
				{
					int index = bandCount * noteNum / 128;
					if (bandLevels[index] < 0)
						bandLevels[index] = 0;
				}
				if ((channel & channelMask) != 0)
				{
					int index = bandCount * noteNum / 128;
					// Velocities add up per band, capped at maxLevel (300).
					bandLevels[index] += velocity;
					if (bandLevels[index] > maxLevel)
						bandLevels[index] = maxLevel;
				}
				break;
			}

			case 160:
				readByte();
				readByte();
				break;

			case 176:
				readByte();
				readByte();
				break;

			case 192:
				readByte();
				break;

			case 208:
				readByte();
				break;

			case 224:
				readByte();
				readByte();
				break;

			case 240:
				switch (runningStatus) {
				case 255:
				{
					metaType = readByte();
					int length = readLength();
					switch (metaType) {
					case 81:
					{
						// Tempo meta event (0x51): three big-endian bytes of microseconds per
						// quarter note; its length field is not used to skip here.
						int tempoValue = (data[position] & 0xff) << 16 | (data[position + 1] & 0xff) << 8 | data[position + 2] & 0xff;
						position += 3;
						tempo = tempoValue;
						break;
					}

					default:
						// Other meta events are skipped by their declared length.
						position += length;
						break;
					}
					break;
				}

				// System exclusive: a length, then that many bytes.
				case 240:
				case 247:
				{
					int length = readLength();
					position += length;
					break;
				}

				// Other system messages read no data bytes.
				default:
					break;
				}
				break;

			default:
				System.out.println("\t!!! ERROR - Unsupported m_event");
				break;
			}
		} while (position < data.length);
		return 0;
	}

	private static final byte headerMagic[] = "MThd".getBytes();
	private static final byte trackMagic[] = "MTrk".getBytes();
	private byte tracks[][];
	private byte data[];
	private int position;
	private int trackCount;
	private int division;
	private int tempo;
	public long currentTime;
	private long eventTime;
	private int runningStatus;
	private int metaType;
	private int channelMask;
	private int bandCount;
	public int bandLevels[];
	private int maxLevel;
}
