import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

	private UntangleCanvas canvas;

	/**
	 * startApp runs again when the MIDlet resumes after pauseApp, so the canvas and its frame
	 * loop start only once. The first splash lasts until 1500 ms after stateChangeTime.
	 */
	protected void startApp() {
		if (canvas != null) return;

		canvas = new UntangleCanvas(this);
		canvas.stateChangeTime = System.currentTimeMillis();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() { }

	/**
	 * Called by the canvas when its loop ends, just before notifyDestroyed.
	 */
	protected void destroyApp(boolean unconditional) { }
}
