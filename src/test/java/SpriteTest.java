/*
 * Checks Sprite against a hand-built sheet: the counts and frames it parses, the step timing
 * SoundEngine derives at 40 ms per tick, loading at an offset, failing on cut data, and text
 * measuring and wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

	@BeforeClass
	public static void phone() throws Exception {
		// Font measuring and loading need the phone API up before any test runs.
		Phone.device();
	}

	/** Two 8x4 modules; frame 0 = module 0, frame 1 = modules 1 and 0; animation 0 = frames 0,1 for 3 and 5 ticks. */
	static byte[] sheet() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Rows are the module count and sizes, two frames (frame 1 lists modules 1 and 0), one
		// animation of frames 0 and 1 lasting 3 and 5 ticks, and a final palette count of 3.
		int[] bytes = { 2, 0, 8, 4, 8, 4,
				2, 0, 1, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 8, 0,
				1, 0, 2, 0, 0, 3, 1, 0, 5,
				3 };
		for (int b : bytes)
			out.write(b);
		return out.toByteArray();
	}

	@Test
	public void animationFramesAndTimesAsSoundEngineReadsThem() {
		Sprite sprite = new Sprite();
		sprite.load(sheet(), 0);
		assertEquals(3, sprite.paletteCount);
		assertEquals(1, sprite.frameModule(1));
		assertEquals(8, sprite.moduleWidth(1));
		// SoundEngine plays animation 0 once: frame step 0 for 3 ticks of 40 ms, then step 1 for 5
		SoundEngine animation = new SoundEngine(sprite, 0, 0);
		animation.play(0, 1);
		assertEquals(1, animation.getSequenceCount());
		// 3 ticks × 40 ms = 120 ms, so 119 ms stay on step 0 and 1 more ms moves to step 1.
		animation.advance(3 * 40 - 1);
		assertEquals(0, animation.getPosition());
		animation.advance(1);
		assertEquals(1, animation.getPosition());
		// Step 1 lasts 200 ms. After 199 ms the animation is still running, and the last
		// millisecond ends it on step 1.
		animation.advance(5 * 40 - 1);
		assertFalse(animation.isFinished());
		animation.advance(1);
		assertTrue(animation.isFinished());
		assertEquals(1, animation.getPosition());
	}

	@Test
	public void loadsFromAnOffsetInsideBiggerDataAndRejectsTruncatedData() {
		byte[] sheet = sheet();
		// 5 bytes before the sheet and 7 after: load must start at the offset and ignore the bytes
		// that follow.
		byte[] record = new byte[sheet.length + 7];
		System.arraycopy(sheet, 0, record, 5, sheet.length);
		Sprite sprite = new Sprite();
		sprite.load(record, 5);
		assertArrayEquals(new int[] { 0, 1, 0 }, sprite.frames);
		// Without the final palette byte, load reads past the end and throws.
		byte[] truncated = new byte[sheet.length - 1];
		System.arraycopy(sheet, 0, truncated, 0, truncated.length);
		try {
			new Sprite().load(truncated, 0);
			fail("a truncated sheet loaded");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void textIsMeasuredAndWrappedToAWidth() {
		Sprite font = new Sprite();
		font.measure("WWW\nW");
		// lastWidth reports the most recent measure; a multi-line text measures as its widest
		// line.
		int wide = Sprite.lastWidth();
		font.measure("W");
		int narrow = Sprite.lastWidth();
		assertTrue(narrow > 0);
		assertEquals(3 * narrow, wide);

		String text = "one two three four five six seven";
		font.measure("one two three");
		int width = Sprite.lastWidth();
		String wrapped = font.wrap(text, width);
		assertEquals("one two three\nfour five six\nseven", wrapped);
		short[] breaks = font.lineBreaks(text, width);
		// Line start offsets, then the length: "one two three " is 14 characters, so the next
		// lines start at 14 and 28, and the text ends at 33.
		assertArrayEquals(new short[] { 0, 14, 28, (short) text.length() }, breaks);
		// An explicit newline breaks the line even when the width is ample.
		assertEquals("a\nb", font.wrap("a\nb", 1000));
	}
}
