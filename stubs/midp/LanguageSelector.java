import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the "More games" promo module (an ad service, not rebuilt): it reports itself
 * available, paints a plain page with its title and closes on the back key. It never asks for a
 * link, so pendingRequest stays null.
 */
public final class LanguageSelector {

	static boolean available;
	static String pendingRequest;
	private static String title;

	/** Button id of the back key, as GameCanvas translates it. */
	private static final int BACK = 26;

	static void init(MIDlet midlet) {
		available = true;
	}

	static void open(String pageTitle, int language) {
		title = pageTitle;
	}

	static void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString(title, 120, 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString("More games", 120, 150, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Back", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** Returns true when the page closes. */
	static boolean handleKey(int button) {
		return button == BACK;
	}
}
