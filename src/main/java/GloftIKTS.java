/*
 * Creates one GameCanvas on the first start and starts its loop, re-initializes the canvas on
 * every start, requests a pause on pause, and stops the loop on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftIKTS extends MIDlet {

	private static GameCanvas gameCanvas = null;

	protected void startApp() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas(this, Display.getDisplay(this));
			gameCanvas.startLoop();
		}
		gameCanvas.initializeCanvas();
	}

	protected void pauseApp() {
		GameCanvas.requestPause();
	}

	protected void destroyApp(boolean unconditional) {
		if (gameCanvas != null)
			GameCanvas.stopLoop();
	}
}
