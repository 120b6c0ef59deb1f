/*
 * Plays sounds through MMAPI players and, separately, steps and draws frames of a Sprite
 * animation. The static side keeps 15 sound slots (bytes plus a format index) and two channels,
 * each with a Player and a ring of up to seven pending events. The queue methods add events under
 * the class lock, and the worker thread started by startEngine drains the rings every 62 ms,
 * preparing, starting, stopping or releasing each channel's player. Each instance holds an
 * animation id, a frame position and an accumulated tick count: play and seek choose a frame,
 * advance moves through frames by their durations and repeat count, and render paints the current
 * frame at x, y.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundEngine implements Runnable {
	/**
	 * Drawing position passed to paintFrame.
	 */
	int x;
	int y;
	/**
	 * Flip value set by setTransform and passed to paintFrame.
	 */
	private int flags;
	private Sprite sequence;
	private int sequenceId;
	private int position;
	/**
	 * Time spent on the current frame, in the same units as getFrameDuration.
	 */
	private int tickAccumulator;
	/**
	 * One less than the requested repeats: 0 stops after the current pass, a positive value counts
	 * further passes, and a negative value loops forever.
	 */
	private int repeatsLeft;
	private boolean stopped;
	private static int tickMillis = 40;
	private static final int channelCount = 2;
	static int masterVolume;
	private static int slotCount;
	private static boolean enabled;
	private static byte[][] soundData;
	private static int[] soundFormats;
	private static Player[] players;
	private static int[] currentSound;
	/**
	 * Priority of the sound now on each channel; a lower value takes precedence (see
	 * preparePlayer).
	 */
	private static int[] channelPriority;
	/**
	 * Per channel: 0 no player, 1 prepared or stopped, 2 started, 3 paused by a type 5 event.
	 */
	private static int[] channelState;
	private static int[] channelVolume;
	private static int[] loopCount;
	private static Thread worker;
	private static SoundEngine workerTask;
	/**
	 * Five ints per event (type, sound, priority, volume, loops), seven events per channel; a type
	 * of 0 marks a cancelled event that run dequeues without acting on it.
	 */
	private static int[] eventQueue;
	/**
	 * Slot of the oldest pending event in each ring; queueSize holds how many follow from there.
	 */
	private static int[] queueHead;
	private static int[] queueSize;

	SoundEngine() {
		resetState();
	}

	SoundEngine(Sprite sequence, int x, int y) {
		resetState();
		this.x = x;
		this.y = y;
		setSequence(sequence);
	}

	private void resetState() {
		x = 0;
		y = 0;
		sequenceId = -1;
		sequence = null;
		position = 0;
		flags = 0;
		tickAccumulator = 0;
		repeatsLeft = 1;
		stopped = true;
	}

	final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	final Sprite getSequence() {
		return sequence;
	}

	final void setSequence(Sprite sequence) {
		this.sequence = sequence;
		// Id -1 means no animation: render draws nothing and seek returns -1 until play is given
		// an id of 0 or more.
		play(-1, -1);
	}

	final void rewind() {
		// Starts animation 6 looping forever, or leaves it untouched when 6 is already running.
		play(6, -1);
	}

	/**
	 * Restarts only when stopped or when the id changes, so calling it again with the running id
	 * keeps the current frame. repeats 1 gives repeatsLeft 0 (one pass); 0 or -1 give a negative
	 * value and loop forever.
	 */
	final void play(int id, int repeats) {
		if (stopped || id != sequenceId) {
			sequenceId = id;
			seek(0);
			repeatsLeft = repeats - 1;
			stopped = false;
		}
	}

	final int getSequenceId() {
		return sequenceId;
	}

	/**
	 * Returns the frame actually chosen; a negative position is kept as it is.
	 */
	final int seek(int position) {
		if (sequenceId < 0)
			return -1;
		int length = -1;
		if (sequenceId >= 0)
			length = sequence.getFrameCount(sequenceId);
		// Positions from the frame count on wrap; with 5 frames, 12 becomes 7 and then 2, and 5
		// becomes 0.
		for (; position >= length; position -= length)
			;
		this.position = position;
		tickAccumulator = 0;
		return position;
	}

	final int getPosition() {
		return position;
	}

	/**
	 * Turns transform codes 0 to 7 into flag values, swapping 1 with 2, 4 with 5 and 6 with 7; any
	 * other code leaves flags unchanged.
	 */
	final void setTransform(int transform) {
		switch (transform) {
		case 0:
			flags = 0;
			return;

		case 1:
			flags = 2;
			return;

		case 2:
			flags = 1;
			return;

		case 3:
			flags = 3;
			return;

		case 4:
			flags = 5;
			return;

		case 5:
			flags = 4;
			return;

		case 6:
			flags = 7;
			return;

		case 7:
			flags = 6;
			return;
		}
	}

	final int getSequenceCount() {
		return sequence.animations.length;
	}

	/**
	 * The sprite's frame time scaled by tickMillis (40); a frame time of 2 gives 80.
	 */
	private int getFrameDuration() {
		if (sequenceId >= 0)
			return sequence.getFrameTime(sequenceId, position) * tickMillis;
		else
			return 0;
	}

	/**
	 * No animation counts as finished, and an endless loop never does.
	 */
	final boolean isFinished() {
		if (sequenceId < 0)
			return true;
		if (repeatsLeft < 0)
			return false;
		else
			return stopped;
	}

	final void render() {
		if (sequenceId < 0)
			return;
		sequence.paintFrame(GameCanvas.graphics, sequenceId, position, x, y,
				flags, 0, 0);
	}

	/**
	 * One call can pass several frames. With an 80-tick frame and 100 ticks, position moves up one
	 * and 20 ticks carry over to the next frame.
	 */
	final void advance(int ticks) {
		if (stopped || sequenceId < 0)
			return;
		tickAccumulator += ticks;
		for (int frameDuration = getFrameDuration(); tickAccumulator >= frameDuration; frameDuration = getFrameDuration()) {
			tickAccumulator -= frameDuration;
			// Below the last frame, step forward. At the last frame, repeatsLeft 0 stops on that
			// frame; otherwise play wraps to frame 0, counting down only positive repeats.
			if (position < sequence.getFrameCount(sequenceId) - 1)
				position++;
			else if (repeatsLeft == 0) {
				stopped = true;
				return;
			} else {
				if (repeatsLeft > 0)
					repeatsLeft--;
				position = 0;
			}
		}

	}

	// each queue is a ring of 7 events
	private static int wrapIndex(int index) {
		// Brings any index into 0 to 6: 9 becomes 2, and -1 becomes 6.
		for (; index >= 7; index -= 7)
			;
		for (; index < 0; index += 7)
			;
		return index;
	}

	// each event takes 5 ints
	private static int computeIndex(int queue, int slot) {
		// Queue 1, slot 2 starts at 35 + 10 = 45.
		return queue * 7 * 5 + slot * 5;
	}

	/**
	 * Reads one field of the oldest pending event.
	 */
	private static int readEvent(int queue, int offset) {
		return eventQueue[computeIndex(queue, queueHead[queue]) + offset];
	}

	// The game thread queues and the worker dequeues: both hold the class lock for it.
	private static synchronized void enqueueEvent(int queue, int type, int sound, int priority, int volume,
			int loops) {
		if (!enabled)
			return;
		int head = queueHead[queue];
		int size = queueSize[queue];
		// A full ring takes no more events until the worker has dequeued one.
		if (size >= 7)
			return;
		// First free slot after the pending events: head 5 and size 3 give 8, which wraps to 1.
		int tail = wrapIndex(head + size);
		// cancel pending events of the same type that this one supersedes
		for (int i = 0; i < size; i++) {
			// i = 0 is the newest pending event (tail - 1); larger i walks back toward the head.
			int index = computeIndex(queue, wrapIndex((tail - i) - 1));
			// For types 1 and 3, a pending event survives only if its priority is below the new priority. Any
			// other type cancels every pending event of the same type.
			if (eventQueue[index] != type
					|| (type == 3 || type == 1)
					&& eventQueue[index + 2] < priority)
				continue;
			// Type 0 cancels the event in place, since the ring is only shortened from its head.
			eventQueue[index] = 0;
		}

		int index = computeIndex(queue, tail);
		eventQueue[index] = type;
		eventQueue[index + 1] = sound;
		eventQueue[index + 2] = priority;
		eventQueue[index + 3] = volume;
		eventQueue[index + 4] = loops;
		queueSize[queue]++;
	}

	/**
	 * Allocates two channels and 15 sound slots, then starts the single worker thread that drains
	 * both rings.
	 */
	static void startEngine(int slots) {
		players = new Player[channelCount];
		currentSound = new int[channelCount];
		channelPriority = new int[channelCount];
		channelState = new int[channelCount];
		channelVolume = new int[channelCount];
		loopCount = new int[channelCount];
		// 2 channels × 7 events × 5 ints = 70 ints.
		eventQueue = new int[channelCount * 7 * 5];
		queueHead = new int[channelCount];
		queueSize = new int[channelCount];
		for (int i = 0; i < channelCount; i++) {
			currentSound[i] = -1;
			queueHead[i] = 0;
			queueSize[i] = 0;
		}

		slotCount = 15;
		soundData = new byte[slotCount][];
		soundFormats = new int[slotCount];
		masterVolume = 100;
		enabled = true;
		workerTask = new SoundEngine();
		worker = new Thread(workerTask);
		worker.start();
	}

	/**
	 * Stop events are only queued, but the players are then released here directly. Setting worker
	 * to null ends the worker's loop on its next check.
	 */
	static synchronized void shutdown() throws MediaException {
		stopAllChannels();
		for (int i = 0; i < channelCount; i++)
			releaseChannel(i);

		players = null;
		enabled = false;
		for (int i = 0; i < slotCount; i++)
			soundData[i] = null;

		soundData = null;
		soundFormats = null;
		currentSound = null;
		channelPriority = null;
		channelState = null;
		channelVolume = null;
		loopCount = null;
		worker = null;
		eventQueue = null;
		queueHead = null;
		queueSize = null;
		GameCanvas.runGc();
	}

	/**
	 * The entry number doubles as the sound slot, and the entry's flag becomes the format index
	 * that is later turned into a content type.
	 */
	static void loadNamedSound(String resourceName, int soundId) {
		if (!enabled || soundId < 0)
			return;
		GameCanvas.openResource(resourceName);
		byte data[] = GameCanvas.readEntry(soundId);
		storeSound(data, GameCanvas.entryFlag, soundId);
	}

	/**
	 * Raw bytes are stored with format index 1.
	 */
	static void loadSound(byte[] data, int slot) {
		storeSound(data, 1, slot);
	}

	private static void storeSound(byte[] data, int format, int slot) {
		if (!enabled)
			return;
		soundData[slot] = data;
		soundFormats[slot] = format;
	}

	static void releaseSound(int soundId) {
		if (!enabled)
			return;
		if (soundId < 0)
			return;
		// Only the stored bytes are dropped; any player already built from them stays on its
		// channel.
		soundData[soundId] = null;
		GameCanvas.runGc();
	}

	/**
	 * Release, prepare and play requests all go to channel 0.
	 */
	static final void queueRelease() {
		enqueueEvent(0, 2, -1, -1, -1, -1);
	}

	static void queuePrepare(int soundId, int priority) {
		if (soundId < 0)
			return;
		enqueueEvent(0, 1, soundId, priority, -1, -1);
	}

	static void queueLoop(int sound, int loops, int volume, int priority) {
		if (sound < 0 || volume == 0)
			return;
		// Event layout is sound, priority, volume, loops. A volume of 0 is dropped before queuing.
		enqueueEvent(0, 3, sound, priority, volume, loops);
	}

	/**
	 * A new stop on a queue cancels any stop still pending on that queue.
	 */
	static final void queueStop(int queue) {
		enqueueEvent(queue, 4, -1, -1, -1, -1);
	}

	/**
	 * Reads the sound and priority from the event at the head and builds a realized, prefetched
	 * player, leaving the channel in state 1. If createPlayer or prefetch throws, the channel
	 * stays released (state 0) and run drops the event.
	 */
	private static void preparePlayer(int channel) throws IOException, MediaException {
		int sound = readEvent(channel, 1);
		int priority = readEvent(channel, 2);
		// A playing sound is replaced only by a request whose priority is not above its own.
		if (channelState[channel] == 2 && channelPriority[channel] < priority)
			return;
		// The same sound with a player already in place is kept rather than rebuilt.
		if (currentSound[channel] == sound && channelState[channel] != 0)
			return;
		releaseChannel(channel);
		ByteArrayInputStream input = new ByteArrayInputStream(soundData[sound]);
		String contentType = GameCanvas.getString(soundFormats[sound]);
		players[channel] = Manager.createPlayer(input, contentType);
		if (players[channel] == null)
			return;
		players[channel].realize();
		players[channel].prefetch();
		channelState[channel] = 1;
		currentSound[channel] = sound;
	}

	/**
	 * The level is channel volume × master volume / 100; channel 80 with master 50 gives 40.
	 * Errors from any player are ignored.
	 */
	static void setMasterVolume(int volume) {
		if (!enabled)
			return;
		masterVolume = volume;
		try {
			for (int i = 0; i < channelCount; i++) {
				if (players[i] == null)
					continue;
				VolumeControl vc = (VolumeControl) players[i]
				.getControl("VolumeControl");
				vc.setLevel((channelVolume[i] * masterVolume * 100) / 10000);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Starts the worker only when it exists and is not alive.
	 */
	static void resumeWorker() {
		if (worker != null && !worker.isAlive())
			worker.start();
	}

	public final void run() {
		while (worker != null)  {
			if (enabled) {
				for (int channel = 0; channel < channelCount; channel++) {
					// A channel marked as playing whose player has left the STARTED state goes
					// back to 1. This keeps preparePlayer from refusing new requests because of a
					// sound that has already finished.
					if (queueSize[channel] > 0 && channelState[channel] == 2) {
						boolean playing = false;
						try {
							playing = isChannelPlaying(channel);
						} catch (Exception ex) {
						}
						if (!playing)
							channelState[channel] = 1;
					}
					// Drains every pending event. Each one is removed even when handling it
					// throws, so a failing event cannot block the ring.
					while (queueSize[channel] > 0) {
						try {
							int type = readEvent(channel, 0);
							switch (type) {
							case 2:
								releaseChannel(channel);
								break;

							case 1:
								preparePlayer(channel);
								break;

							case 3:
								preparePlayer(channel);
								// Play goes ahead only when preparePlayer left a prepared player.
								// A refused request, where a sound with higher precedence is still
								// playing, is dropped here.
								if (channelState[channel] != 1
										|| players[channel] == null)
									break;
								int sound = readEvent(channel, 1);
								int priority = readEvent(channel, 2);
								int loops = readEvent(channel, 4);
								int volume = readEvent(channel, 3);
								// A loops value of 0 becomes -1, which MMAPI treats as looping
								// forever.
								if (loops == 0)
									players[channel].setLoopCount(-1);
								else
									players[channel].setLoopCount(loops);
								VolumeControl vc = (VolumeControl) players[channel]
								.getControl("VolumeControl");
								vc.setLevel((volume * masterVolume * 100) / 10000);
								// Each play request starts from the beginning, even when the same
								// sound was kept prepared.
								players[channel].setMediaTime(0L);
								players[channel].start();
								channelState[channel] = 2;
								channelVolume[channel] = volume;
								loopCount[channel] = loops;
								channelPriority[channel] = priority;
								currentSound[channel] = sound;
								break;

							case 4:
								if (players[channel] != null) {
									players[channel].stop();
									channelState[channel] = 1;
								}
								break;

							case 5:
								if (channelState[channel] == 2
										&& players[channel] != null) {
									players[channel].stop();
									channelState[channel] = 3;
								}
								break;

							case 6:
								if (channelState[channel] == 3
										&& players[channel] != null) {
									players[channel].start();
									channelState[channel] = 2;
								}
								break;
							}
						} catch (Exception ex) {
						}
						// Takes the same class lock as enqueueEvent, so head and size are never
						// changed by both threads at once.
						synchronized (SoundEngine.class) {
							queueHead[channel] = wrapIndex(queueHead[channel] + 1);
							queueSize[channel]--;
						}
					}

				}

			}
			try {
				// Events wait up to about 62 ms before the worker handles them.
				Thread.sleep(62L);
			} catch (Exception ex) {
			}
		}
	}

	protected static boolean isChannelPlaying(int channel) {
		if (!enabled)
			return false;
		if (players[channel] == null)
			return false;
		if (players[channel].getState() != Player.STARTED)
			return false;
		else
			return true;
	}

	/**
	 * Stops, deallocates and closes the player. Even with no player, the state still becomes 0
	 * while the engine is enabled.
	 */
	private static void releaseChannel(int channel) throws MediaException {
		if (!enabled)
			return;
		if (players[channel] != null) {
			players[channel].stop();
			players[channel].deallocate();
			players[channel].close();
			players[channel] = null;
			GameCanvas.runGc();
		}
		channelState[channel] = 0;
	}

	/**
	 * Only queues the stops; the worker thread carries them out.
	 */
	static void stopAllChannels() {
		for (int i = 0; i < channelCount; i++)
			queueStop(i);
	}

	/**
	 * Reports channel 0 only, or -1 when the engine is off or not started.
	 */
	static int getCurrentSoundId() {
		if (!enabled)
			return -1;
		if (currentSound != null)
			return currentSound[0];
		else
			return -1;
	}

	/**
	 * Returns -1 when disabled or when channel 0 has no usable player.
	 */
	static long getMediaTime() {
		if (!enabled)
			return -1L;
		try {
			return players[0].getMediaTime();
		} catch (Exception ex) {
		}
		return -1L;
	}

	/**
	 * Returns the time the player actually set, or -1 on failure.
	 */
	static long setMediaTime(long time) {
		if (!enabled)
			return -1L;
		try {
			time = players[0].setMediaTime(time);
		} catch (Exception ex) {
			time = -1L;
		}
		return time;
	}
}
