import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture sheet of modules assembled into frames, the animations that SoundEngine plays, and
 * the bitmap font that draws and measures text.
 *
 * Data format read by load(data, offset); it delimits itself, all numbers little-endian:
 *   u16 modules,    then per module:    u8 width, u8 height
 *   u16 frames,     then per frame:     u8 count, then count x (u16 module, s8 x, s8 y)
 *   u16 animations, then per animation: u8 count, then count x (u16 frame, u8 time in 40 ms ticks)
 *   u8  palettes
 *
 * The pictures are missing, so a module's picture is a blank (transparent) placeholder: drawing
 * paints nothing. The glyph pictures are missing too, so text is measured, wrapped and drawn
 * with the phone's own font, in the colour of the selected palette.
 */
public class Sprite {

	/** Module widths (writable: the game stretches modules and reads parameters from sizes). */
	public byte[] widths;
	/** Module heights. */
	public byte[] heights;
	/** Module id of each frame entry; frame f's entries run from frameStart[f] to frameStart[f + 1]. */
	public int[] frames;
	/** Per animation: frame id and time of each step, in pairs. */
	public int[][] animations;
	public int paletteCount;

	private int[] frameStart;
	private byte[] entryX;
	private byte[] entryY;
	private int palette;
	private int group;
	private short[] charMap;
	/** Blank module pictures of each built palette. */
	Image[][] images;

	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final int[] textColors = { 0xffffff, 0xffd040, 0x80c0ff, 0xa0a0a0, 0x707070 };
	private static int lastWidth;

	/** Sprites whose pictures are built, per group, and how many each group keeps. */
	private static Vector[] groups;
	private static int[] groupLimits;

	public void load(byte[] data, int offset) {
		int[] at = { offset };
		int moduleCount = readShort(data, at);
		widths = new byte[moduleCount];
		heights = new byte[moduleCount];
		for (int m = 0; m < moduleCount; m++) {
			widths[m] = data[at[0]++];
			heights[m] = data[at[0]++];
		}
		int frameCount = readShort(data, at);
		frameStart = new int[frameCount + 1];
		Vector entries = new Vector();
		for (int f = 0; f < frameCount; f++) {
			frameStart[f] = entries.size();
			for (int n = data[at[0]++] & 0xff; n > 0; n--) {
				entries.addElement(new int[] { readShort(data, at), data[at[0]++], data[at[0]++] });
			}
		}
		frameStart[frameCount] = entries.size();
		frames = new int[entries.size()];
		entryX = new byte[frames.length];
		entryY = new byte[frames.length];
		for (int e = 0; e < frames.length; e++) {
			int[] entry = (int[]) entries.elementAt(e);
			frames[e] = entry[0];
			entryX[e] = (byte) entry[1];
			entryY[e] = (byte) entry[2];
		}
		animations = new int[readShort(data, at)][];
		for (int a = 0; a < animations.length; a++) {
			animations[a] = new int[(data[at[0]++] & 0xff) * 2];
			for (int s = 0; s < animations[a].length; s += 2) {
				animations[a][s] = readShort(data, at);
				animations[a][s + 1] = data[at[0]++] & 0xff;
			}
		}
		paletteCount = data[at[0]] & 0xff;
		images = null;
	}

	private static int readShort(byte[] data, int[] at) {
		int value = (data[at[0]] & 0xff) | (data[at[0] + 1] & 0xff) << 8;
		at[0] += 2;
		return value;
	}

	/** The character map of a font; text itself is drawn with the phone's font. */
	public void setCharMap(short[] map) {
		charMap = map;
	}

	/** Puts this sprite's pictures into cache group 0 or 1. */
	public void setGroup(int group) {
		this.group = group;
	}

	public void setPalette(int palette) {
		this.palette = palette;
	}

	/** Builds the (blank) pictures of modules first..last (-1: the last module) in a palette. */
	public void buildImages(int palette, int first, int last, int unused) {
		if (images == null)
			images = new Image[Math.max(paletteCount, palette + 1)][];
		if (images[palette] == null)
			images[palette] = new Image[widths.length];
		if (last < 0)
			last = widths.length - 1;
		for (int m = first; m <= last; m++) {
			int width = Math.max(1, moduleWidth(m));
			int height = Math.max(1, moduleHeight(m));
			images[palette][m] = Image.createRGBImage(new int[width * height], width, height, true);
		}
	}

	/** Ends a build: the sprite joins its group, whose oldest member drops its pictures when full. */
	public void finishBuild() {
		Vector members = groups[group];
		if (members.contains(this))
			return;
		members.addElement(this);
		if (members.size() > groupLimits[group]) {
			((Sprite) members.elementAt(0)).images = null;
			members.removeElementAt(0);
		}
	}

	public static void initGroups() {
		groups = new Vector[] { new Vector(), new Vector() };
		groupLimits = new int[2];
	}

	/** How many sprites group g keeps built. */
	public static void setGroup(int group, int limit) {
		groupLimits[group] = limit;
	}

	/** Drops the pictures of every sprite of a group. */
	public static void clearGroup(int group) {
		for (int i = 0; i < groups[group].size(); i++)
			((Sprite) groups[group].elementAt(i)).images = null;
		groups[group].removeAllElements();
	}

	public int moduleWidth(int module) {
		return widths[module] & 0xff;
	}

	public int moduleHeight(int module) {
		return heights[module] & 0xff;
	}

	/** The module of a frame's first entry. */
	public int frameModule(int frame) {
		return frames[frameStart[frame]];
	}

	public int getFrameCount(int animation) {
		return animations[animation].length / 2;
	}

	public int getFrameTime(int animation, int step) {
		return animations[animation][step * 2 + 1];
	}

	public void drawModule(Graphics g, int module, int x, int y) {
		if (images != null && palette < images.length && images[palette] != null && images[palette][module] != null)
			g.drawImage(images[palette][module], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(Graphics g, int frame, int x, int y) {
		paint(g, frame, x, y, 0);
	}

	/** Draws step 'step' of an animation; flags 1 and 2 mirror it horizontally and vertically. */
	public void paintFrame(Graphics g, int animation, int step, int x, int y, int flags, int offsetX, int offsetY) {
		paint(g, animations[animation][step * 2], x + offsetX, y + offsetY, flags);
	}

	private void paint(Graphics g, int frame, int x, int y, int flags) {
		if (frame < 0 || frame >= frameStart.length - 1)
			return;
		for (int e = frameStart[frame]; e < frameStart[frame + 1]; e++) {
			int module = frames[e];
			int dx = (flags & 1) != 0 ? -entryX[e] - moduleWidth(module) : entryX[e];
			int dy = (flags & 2) != 0 ? -entryY[e] - moduleHeight(module) : entryY[e];
			drawModule(g, module, x + dx, y + dy);
		}
	}

	/**
	 * Measures a text; lastWidth() then gives the width of its widest line. A null text (callers
	 * draw every line of a split text, the unused ones too) measures and draws as nothing.
	 */
	public void measure(String text) {
		lastWidth = 0;
		for (int start = 0; text != null && start <= text.length(); ) {
			int end = lineEnd(text, start);
			lastWidth = Math.max(lastWidth, font.substringWidth(text, start, end - start));
			start = end + 1;
		}
	}

	/** Width of the text last measured or drawn. */
	public static int lastWidth() {
		return lastWidth;
	}

	private static int lineEnd(String text, int start) {
		int end = text.indexOf('\n', start);
		return end < 0 ? text.length() : end;
	}

	/** Draws a text of one or more lines at an anchor point, each line aligned on its own. */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		measure(text);
		if (text == null)
			return;
		int lines = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
			lines++;
		int height = lines * font.getHeight();
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		else if ((anchor & Graphics.BASELINE) != 0)
			y -= height - font.getHeight() + font.getBaselinePosition();
		int color = g.getColor();
		g.setFont(font);
		g.setColor(textColors[palette % textColors.length]);
		for (int start = 0; start <= text.length(); y += font.getHeight()) {
			int end = lineEnd(text, start);
			String line = text.substring(start, end);
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0)
				left -= font.stringWidth(line) / 2;
			else if ((anchor & Graphics.RIGHT) != 0)
				left -= font.stringWidth(line);
			g.drawString(line, left, y, Graphics.TOP | Graphics.LEFT);
			start = end + 1;
		}
		g.setColor(color);
	}

	/**
	 * Breaks a text into lines no wider than width, at spaces where it can and at its own '\n'.
	 * Returns the start of each line, then the text's length.
	 */
	public short[] lineBreaks(String text, int width) {
		Vector starts = new Vector();
		int start = 0;
		while (true) {
			starts.addElement(new Integer(start));
			int end = lineEnd(text, start);
			int cut = end;
			while (font.substringWidth(text, start, cut - start) > width) {
				int space = text.lastIndexOf(' ', cut - 1);
				cut = space > start ? space : cut - 1;
				if (cut <= start + 1) {
					cut = start + 1;
					break;
				}
			}
			if (cut >= text.length())
				break;
			start = cut < end && text.charAt(cut) != ' ' ? cut : cut + 1;
		}
		short[] breaks = new short[starts.size() + 1];
		for (int i = 0; i < starts.size(); i++)
			breaks[i] = (short) ((Integer) starts.elementAt(i)).intValue();
		breaks[starts.size()] = (short) text.length();
		return breaks;
	}

	/** The text with '\n' where it must break to fit width. */
	public String wrap(String text, int width) {
		short[] breaks = lineBreaks(text, width);
		StringBuffer wrapped = new StringBuffer();
		for (int i = 0; i < breaks.length - 1; i++) {
			if (i > 0)
				wrapped.append('\n');
			wrapped.append(line(text, breaks, i));
		}
		return wrapped.toString();
	}

	private static String line(String text, short[] breaks, int i) {
		int end = breaks[i + 1];
		while (end > breaks[i] && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\n'))
			end--;
		return text.substring(breaks[i], end);
	}

	/** Draws up to count lines of a text broken by lineBreaks, from line first, as one block. */
	public void drawWrapped(Graphics g, String text, short[] breaks, int x, int y, int first, int count, int anchor) {
		StringBuffer block = new StringBuffer();
		for (int i = first; i < Math.min(breaks.length - 1, first + count); i++) {
			if (i > first)
				block.append('\n');
			block.append(line(text, breaks, i));
		}
		drawString(g, block.toString(), x, y, anchor);
	}
}
