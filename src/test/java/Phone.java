import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Test harness: runs the real Main in MicroEmulator's headless mode, gives input to the canvas
 * that Main shows, and reads what the phone shows: the drawn screen, the record stores and the
 * current MIDlet.
 */
final class Phone {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int RIGHT = -4;

	/** The colours of dot.png's two frames: a vertex, and a grabbed vertex or its neighbour. */
	static final int VERTEX = 0x33cc33;
	static final int GRABBED = 0xff9900;

	static final String[] STORES = { "Save", "Setting", "UHighscores" };

	static UntangleCanvas canvas;

	private static final Font PLAIN = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font BOLD = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private static final Object lock = new Object();
	private static int[] screen;
	private static boolean wantScreen;
	private static long frames;

	private Phone() { }

	/** A first start: the record stores of earlier starts are deleted. */
	static void firstStart() throws Exception {
		if (MIDletBridge.getMicroEmulator() != null) {
			for (int i = 0; i < STORES.length; i++) {
				try {
					RecordStore.deleteRecordStore(STORES[i]);
				} catch (Exception e) { }
			}
		}
		start();
	}

	/** Starts Main as the phone does, on the saves that earlier starts left. */
	static void start() throws Exception {
		UntangleCanvas old = canvas;

		if (MIDletBridge.getMicroEmulator() == null) {
			System.setProperty("java.awt.headless", "true");
			// a 240x320 screen, large enough for edges whose crossing test passes an int
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "Main" });

			Field context = DeviceFactory.getDevice().getDeviceDisplay().getClass().getDeclaredField("context");
			context.setAccessible(true);
			DisplayComponent display = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
				.getDisplayComponent();
			display.addDisplayRepaintListener(new DisplayRepaintListener() {
				public void repaintInvoked(MutableImage image) {
					synchronized (lock) {
						frames++;
						if (wantScreen) {
							screen = new int[image.getWidth() * image.getHeight()];
							image.getRGB(screen, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
							wantScreen = false;
						}
						lock.notifyAll();
					}
				}
			});
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}

		long end = System.currentTimeMillis() + 5000;
		while (canvas == old) {
			if (System.currentTimeMillis() > end) throw new AssertionError("Main did not show its canvas");
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof Main && Display.getDisplay(midlet).getCurrent() instanceof UntangleCanvas) {
				canvas = (UntangleCanvas) Display.getDisplay(midlet).getCurrent();
			}
			Thread.sleep(10);
		}
	}

	/** From the first frame, through both splashes, answers the sound question. */
	static void toMenu(boolean sound) throws Exception {
		waitFor("Включить звук?", 5000);
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitFor("Продолжить", 1000);
	}

	/** A short press: down for a few frames, then up. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		waitFrames(3);
		canvas.keyReleased(key);
		waitFrames(3);
	}

	/** Holds a key down for the given number of frames. */
	static void hold(int key, int count) throws Exception {
		canvas.keyPressed(key);
		waitFrames(count);
		canvas.keyReleased(key);
		waitFrames(3);
	}

	static void tap(int x, int y) throws Exception {
		canvas.pointerPressed(x, y);
		waitFrames(3);
		canvas.pointerReleased(x, y);
		waitFrames(3);
	}

	/** Presses at (x, y), drags to (toX, toY), waits for the frames that follow, and lifts. */
	static void drag(int x, int y, int toX, int toY) throws Exception {
		canvas.pointerPressed(x, y);
		waitFrames(3);
		canvas.pointerDragged(toX, toY);
		waitFrames(3);
		canvas.pointerReleased(toX, toY);
		waitFrames(3);
	}

	/**
	 * Drags the vertices one by one, each found on the screen, onto one point left of and above
	 * the graph, until the level is solved: edges that only touch do not cross.
	 */
	static void stackVertices() throws Exception {
		int w = width();
		tap(10, 10);
		for (int i = 0; i < 100 && !shows("Уровень пройден"); i++) {
			int[] rgb = screen();
			int at = -1;
			for (int p = 0; p < rgb.length && at < 0; p++) {
				if (rgb[p] == VERTEX && (p % w > 13 || p / w > 13)) at = p;
			}
			if (at < 0) break;
			// the first vertex pixel in reading order is a dot's top-left corner, 3 px from its centre
			drag(at % w + 3, at / w + 3, 10, 10);
		}
	}

	static void waitFrames(int count) throws Exception {
		synchronized (lock) {
			long until = frames + count;
			long end = System.currentTimeMillis() + 5000;
			while (frames < until && System.currentTimeMillis() < end) lock.wait(100);
		}
	}

	/** The last whole frame, as 0xRRGGBB values, row by row. */
	static int[] screen() throws Exception {
		synchronized (lock) {
			wantScreen = true;
			long end = System.currentTimeMillis() + 5000;
			while (wantScreen && System.currentTimeMillis() < end) lock.wait(100);
			int[] rgb = new int[screen.length];
			for (int i = 0; i < rgb.length; i++) rgb[i] = screen[i] & 0xffffff;
			return rgb;
		}
	}

	static int width() {
		return DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
	}

	static int height() {
		return DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
	}

	static int pixel(int x, int y) throws Exception {
		return screen()[y * width() + x];
	}

	static int count(int color) throws Exception {
		int[] rgb = screen();
		int n = 0;
		for (int i = 0; i < rgb.length; i++) if (rgb[i] == color) n++;
		return n;
	}

	/**
	 * Whether the screen shows the text in white, as the canvas draws its texts, titles, soft key
	 * labels and the chosen row of a list; the other rows are dim, and do not count. It looks for the text drawn in
	 * either of the canvas's fonts anywhere on the screen.
	 */
	static boolean shows(String text) throws Exception {
		int[] rgb = screen();
		return find(rgb, text, PLAIN) || find(rgb, text, BOLD);
	}

	static void waitFor(String text, int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!shows(text)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the screen does not show " + text);
		}
	}

	private static boolean find(int[] rgb, String text, Font font) {
		int w = font.stringWidth(text);
		int h = font.getHeight();
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
		int[] ref = new int[w * h];
		image.getRGB(ref, 0, w, 0, 0, w, h);

		int sw = width();
		int sh = height();
		for (int y = 0; y + h <= sh; y++) {
			next:
			for (int x = 0; x + w <= sw; x++) {
				// Text is drawn smoothed, so only pixels that it covers well are compared: these
				// must be light, and pixels that it leaves untouched must not be.
				for (int i = 0; i < ref.length; i++) {
					int ink = ref[i] >> 8 & 0xff;
					int light = rgb[(y + i / w) * sw + x + i % w] >> 8 & 0xff;
					if (ink >= 0xc0 && light < 0xa0 || ink == 0 && light >= 0x60) continue next;
				}
				return true;
			}
		}
		return false;
	}

	/** The record of a store as the game wrote it, or null where the store does not exist. */
	static byte[] record(String name) throws Exception {
		String[] names = RecordStore.listRecordStores();
		boolean found = false;
		for (int i = 0; names != null && i < names.length; i++) found |= names[i].equals(name);
		if (!found) return null;

		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getNumRecords() == 1 ? store.getRecord(1) : null;
		} finally {
			store.closeRecordStore();
		}
	}

	/** Writes a store's record as an earlier start of the game would have left it. */
	static void setRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
	}

	static MIDlet currentMIDlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Private state of the canvas, for what no screen, store or MIDlet shows. */
	static Object field(String name) throws Exception {
		Field f = UntangleCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}
}
