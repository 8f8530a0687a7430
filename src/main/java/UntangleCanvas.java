/*
 * Runs an untangle puzzle on a MIDP canvas: a graph of vertices and edges is read from a bundled
 * map or generated at random, and the player moves vertices with keys or the pointer until no two
 * edges cross. The run loop repaints continuously, and all game logic lives in paint, which
 * switches on screenState to draw the current screen and act on pending input flags. keyPressed,
 * keyReleased and the pointer callbacks only set or clear those flags, and paint clears a flag
 * once it has handled the press. Unlocked progress, settings and best times are kept in three
 * record stores, each holding a single record with id 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class UntangleCanvas extends Canvas implements Runnable {

	private final Main midlet;

	/**
	 * Rows the menu and level list can show below canvasHeight/4. It is computed once, from the
	 * canvas height, in the first splash frame.
	 */
	private int visibleLineCount;

	private String rightSoftLabel;
	private String leftSoftLabel;

	/**
	 * Start time for drawSplash's transitionDuration. State changes and soft or fire presses
	 * outside the splash screens restamp it.
	 */
	long stateChangeTime;

	private String[] menuItems;
	private String[] levelFiles;
	private String[] levelNames;
	private String[] bestTimes;

	/**
	 * Each edge is a pair of indices into vertexPositions.
	 */
	private short[][] edges;
	/**
	 * One entry per edge: 1 when the edge crosses no other edge, 2 when it crosses at least one.
	 * markCrossings rebuilds it on every play frame.
	 */
	private byte[] edgeCrossing;
	private int edgeCount;

	/**
	 * One entry per vertex, used as the frame index into dotImage: 1 for the grabbed vertex and
	 * its neighbours, 0 for the rest.
	 */
	private byte[] vertexHighlighted;
	private int vertexCount;
	/**
	 * Screen position of each vertex, with x at [i][0] and y at [i][1].
	 */
	private short[][] vertexPositions;

	/**
	 * settings[0] switches music on. Both entries are written to and read from the "Setting"
	 * store.
	 */
	private boolean[] settings;

	private boolean running;

	private short cursorX;
	private short cursorY;

	private boolean canScrollDown;
	private boolean canScrollUp;

	/**
	 * textLines and textLineCount are filled by wrapText. scrollOffset is added to the text's top,
	 * so it is negative while the page is scrolled down.
	 */
	private int textLineCount;
	private String[] textLines;
	private int scrollOffset;

	private int canvasWidth;
	private int canvasHeight;

	/**
	 * Screen y of the first list row. Scrolling changes it by whole rows of plainFont height plus
	 * 2.
	 */
	private int listY;
	/**
	 * One-based index of the highlighted entry in the main menu or the level list.
	 */
	private int selectedItem;

	/**
	 * One-based number of the map level being played. It is 0 until a level starts.
	 */
	private byte currentLevel;

	private int highlightColor;
	private int dimColor;
	private int normalEdgeColor;
	private int crossingEdgeColor;

	private Image logoImage;
	private Image bannerImage;
	private Image logo1Image;
	private Image dotImage;
	private Image cursorImage;

	private Font boldFont;
	private Font plainFont;

	private String timeText;
	private int gameMinutes;
	private int gameSeconds;
	private long gameClockStart;
	/**
	 * Time at which play was paused. Resuming copies it back into gameClockStart.
	 */
	private long pausedClockTime;

	/**
	 * Input flags. Menu handlers clear them once used, so one press moves one entry. Play leaves
	 * the arrow flags set, so a held key moves the cursor every frame until keyReleased clears it.
	 */
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean firePressed;
	private boolean softLeftPressed;
	private boolean softRightPressed;

	/**
	 * Milliseconds each splash screen stays up.
	 */
	private int transitionDuration;
	/**
	 * 1 and 6 are splash screens, 7 the sound prompt, 10 the main menu, 8 settings, 16 the level
	 * list, 17, 13 and 15 are confirmations, 9 is play, 14 pause, 5 level complete, and 12, 18 and
	 * 19 are scrolling text pages.
	 */
	private int screenState;
	/**
	 * A static screen is drawn only while screenDirty is set, and drawing clears it; a state
	 * change sets it to force one redraw. softKeysDirty makes the end of paint draw the two labels
	 * once.
	 */
	private boolean screenDirty;
	private boolean softKeysDirty;

	/**
	 * Milliseconds the run loop sleeps between repaints.
	 */
	private int frameDelay;

	private boolean isRandomLevel;
	private boolean allUncrossed;

	/**
	 * Index of the vertex that follows the cursor, or -1 when none is grabbed.
	 */
	private int draggedVertex;
	/**
	 * Half the side of the square clip used to draw one vertex dot.
	 */
	private byte dotRadius;

	private DataInputStream mapReader;

	/**
	 * Zero-based index of the furthest level the player may choose. It is saved as one byte in the
	 * "Save" store.
	 */
	private byte maxUnlockedLevel;

	private Random random;

	private Player midiPlayer;

	private boolean useGradientBackground;
	/**
	 * pointerHeld is set only by a press during play, so pointerDragged moves nothing after a
	 * press on another screen.
	 */
	private boolean pointerHeld;
	/**
	 * Tells a text page to run wrapText on its first redraw after being opened.
	 */
	private boolean needsTextLayout;


	/**
	 * Sets defaults, loads images and fonts, then loads each store and creates it when the load
	 * fails.
	 */
	public UntangleCanvas(Main midlet) {
		this.midlet = midlet;

		draggedVertex = -1;
		dotRadius = 3;
		cursorX = 0;
		cursorY = 0;

		random = new Random();

		menuItems = new String[] { "Продолжить", "Новая игра", "Случайный уровень", "Настройки", "Рекорды", "Помощь", "Об игре", "Выход" };

		levelFiles = new String[] {
			"1.map", "2.map", "3.map", "4.map", "5.map",
			"6.map", "7.map", "8.map", "9.map", "10.map",
			"11.map", "12.map", "13.map", "14.map", "15.map"
		};

		levelNames = new String[] {
			"1 уровень", "2 уровень", "3 уровень", "4 уровень", "5 уровень",
			"6 уровень", "7 уровень", "8 уровень", "9 уровень", "10 уровень",
			"11 уровень", "12 уровень", "13 уровень", "14 уровень", "15 уровень"
		};

		bestTimes = new String[] { "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-" };
		currentLevel = 0;
		maxUnlockedLevel = 0;
		allUncrossed = false;

		highlightColor = 0xffffff;
		dimColor = 0x333366;
		screenDirty = true;
		softKeysDirty = true;
		isRandomLevel = false;

		normalEdgeColor = 0x333346;
		crossingEdgeColor = 0xcccccc;

		timeText = "00:00";
		gameMinutes = 0;
		gameSeconds = 0;

		leftSoftLabel = "";
		rightSoftLabel = "";

		settings = new boolean[2];

		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		softLeftPressed = false;
		softRightPressed = false;

		screenState = 1;
		selectedItem = 1;
		useGradientBackground = true;
		setFullScreenMode(true);
		frameDelay = 1;
		transitionDuration = 1500;
		running = true;

		// One shared try block: if an image fails to load, that image and every later one in the
		// list stay null.
		try {
			logoImage = Image.createImage("/logo.png");
			bannerImage = Image.createImage("/unt.png");
			logo1Image = Image.createImage("/logo1.png");
			dotImage = Image.createImage("/dot.png");
			cursorImage = Image.createImage("/cur.png");
		} catch (Exception e) { }

		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

		// These defaults are set before the loads, so a settings store created on first start
		// saves them.
		settings[0] = false; // звук
		settings[1] = true;

		// Each load opens its store with createIfNecessary true, so on first start it creates an
		// empty store and then fails on getRecord(1). The matching create method then finds the
		// store already there, passes its open-without-create check and adds record 1, which every
		// later setRecord(1, ...) needs.
		if (!loadProgress()) createProgressStore();
		if (!loadSettings()) createSettingsStore();
		if (!loadHighscores()) createHighscoreStore();

		midiPlayer = null;
		pointerHeld = false;
	}

	/**
	 * Takes the absolute value of a random int, reduced modulo bound.
	 */
	private int randomInt(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Resets every edge to 1, then tests each pair once, with j starting at i, and marks both
	 * edges 2 when they cross. Edges that share an endpoint give a zero product, which is not
	 * below 0. An edge paired with itself also gives zero. So touching edges never count as
	 * crossing. The work grows with the square of edgeCount.
	 */
	private void markCrossings() {
		for (int i = 0; i < edgeCount; i++) {
			edgeCrossing[i] = 1;
		}

		for (int i = 0; i < edgeCount; i++) {
			for (int j = i; j < edgeCount; j++) {
				short a1 = vertexPositions[edges[j][0]][0];
				short a2 = vertexPositions[edges[j][0]][1];
				short b1 = vertexPositions[edges[j][1]][0];
				short b2 = vertexPositions[edges[j][1]][1];
				short c1 = vertexPositions[edges[i][0]][0];
				short c2 = vertexPositions[edges[i][0]][1];
				short d1 = vertexPositions[edges[i][1]][0];
				short d2 = vertexPositions[edges[i][1]][1];

				// each segment's endpoints lie on opposite sides of the other segment; the products
				// are long, since two cross products of a large screen overflow an int
				boolean crossing =
					((long) ((d1 - c1) * (a2 - c2) - (d2 - c2) * (a1 - c1)) *
					 ((d1 - c1) * (b2 - c2) - (d2 - c2) * (b1 - c1)) < 0) &
					((long) ((b1 - a1) * (c2 - a2) - (b2 - a2) * (c1 - a1)) *
					 ((b1 - a1) * (d2 - a2) - (b2 - a2) * (d1 - a1)) < 0);

				if (crossing) {
					edgeCrossing[j] = 2;
					edgeCrossing[i] = 2;
				}
			}
		}
	}

	/**
	 * Keeps the smaller of the stored time and the new time for each level, and saves the store
	 * only on a change. Random levels are never recorded.
	 */
	private void recordBestTime(String time, int level) {
		if (isRandomLevel) return;

		// "-" marks a level with no record yet, so the first finish is stored without comparison.
		if (bestTimes[level].equals("-")) {
			bestTimes[level] = time;
			saveHighscores();

			return;
		}

		// Converts "mm:ss" to seconds through fixed substrings. For example, "01:30" becomes
		// 1*60+30 = 90. This relies on the two-digit format that the play timer builds.
		int oldTime = Integer.parseInt(bestTimes[level].substring(0, 2)) * 60
			+ Integer.parseInt(bestTimes[level].substring(3, 5));
		int newTime = Integer.parseInt(time.substring(0, 2)) * 60
			+ Integer.parseInt(time.substring(3, 5));

		if (newTime < oldTime) {
			bestTimes[level] = time;
			saveHighscores();
		}
	}

	private void drawBackground(Graphics g) {
		if (useGradientBackground) {
			// Over the 50 strips the colour rises from black at the top to (16,17,81) at the
			// bottom. Strip 25 is at 50 percent and gets (8,8,40).
			int stripCount = 50;

			for (int i = 0; i <= stripCount; i++) {
				int percent = i * 100 / stripCount;

				int r = (percent * 16) / 100;
				int gr = (percent * 17) / 100;
				int b = (percent * 81) / 100;

				g.setColor(r, gr, b);

				// Every strip except the last is one pixel taller than the step, so integer
				// rounding leaves no gaps, and the last strip fills what remains. At height 320
				// the step is 6, strips are 7 pixels tall, and the last one starts at 300 and is
				// 20 pixels tall.
				if (i != stripCount) {
					g.fillRect(0, i * (canvasHeight / stripCount), canvasWidth,
						(canvasHeight / stripCount) + 1);
				} else {
					g.fillRect(0, i * (canvasHeight / stripCount), canvasWidth,
						canvasHeight - i * (canvasHeight / stripCount));
				}
			}
		} else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
		}

		// Leaves a full-canvas clip for the drawing that follows.
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Four black copies offset by one pixel, then a white copy on top, keep the text readable on
	 * any background.
	 */
	private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(boldFont);

		g.setColor(0x000000);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);

		g.setColor(0xffffff);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Drives the whole game: each pass asks for a repaint, and paint performs both the logic and
	 * the drawing. Once running turns false, which happens after the exit is confirmed, the midlet
	 * is destroyed and reports that it has ended.
	 */
	public final void run() {
		while (running) {
			repaint();

			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) { }
		}

		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Shows the image centred, drawing it only once while screenDirty is set. After
	 * transitionDuration ms it switches to nextState and restarts the timer, so the next splash
	 * gets its full time.
	 */
	private void drawSplash(Graphics g, Image image, int nextState) {
		if (System.currentTimeMillis() - stateChangeTime < transitionDuration) {
			if (screenDirty) {
				g.setClip(canvasWidth / 2 - image.getWidth() / 2,
					canvasHeight / 2 - image.getHeight() / 2,
					image.getWidth(), image.getHeight());

				g.drawImage(image, canvasWidth / 2 - image.getWidth() / 2,
					canvasHeight / 2 - image.getHeight() / 2, Graphics.LEFT | Graphics.TOP);

				g.setClip(0, 0, canvasWidth, canvasHeight);
				screenDirty = false;
			}
		} else {
			screenDirty = true;
			screenState = nextState;

			// Before the sound prompt, Да goes to the left key and Нет to the right key, and state
			// 7 reads the keys in that sense.
			if (nextState == 7) {
				rightSoftLabel = "Нет";
				leftSoftLabel = "Да";
			}

			stateChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * Shifts every vertex by the same offset, so that the bounding box sits in the middle: half the
	 * canvas minus half the extent, minus the smallest coordinate. Example: width 240, x from 10 to
	 * 140 give an x-shift of 45. Relative positions and crossings do not change. At least one
	 * vertex is required.
	 */
	private void centerGraph() {
		short maxX = vertexPositions[0][0];
		short minX = vertexPositions[0][0];
		short maxY = vertexPositions[0][1];
		short minY = vertexPositions[0][1];

		for (int i = 1; i < vertexCount; i++) {
			if (vertexPositions[i][0] > maxX) maxX = vertexPositions[i][0];
			if (vertexPositions[i][0] < minX) minX = vertexPositions[i][0];
			if (vertexPositions[i][1] > maxY) maxY = vertexPositions[i][1];
			if (vertexPositions[i][1] < minY) minY = vertexPositions[i][1];
		}

		int dx = maxX - minX;
		int dy = maxY - minY;

		for (int i = 0; i < vertexCount; i++) {
			vertexPositions[i][0] = (short)(canvasWidth / 2 - dx / 2 - minX + vertexPositions[i][0]);
			vertexPositions[i][1] = (short)(canvasHeight / 2 - dy / 2 - minY + vertexPositions[i][1]);
		}
	}

	/**
	 * Each case draws its screen when needed, handles the pending flags, and may move to another
	 * state. The soft-key labels are drawn at the end only when softKeysDirty is set.
	 */
	public final void paint(Graphics g) {
		switch (screenState) {
		case 1:
			if (screenDirty) {
				// In full-screen mode the first paint's clip covers the whole canvas, and every
				// later layout uses the size taken here. For example, height 320 with a 14-pixel
				// font gives listY 80 and visibleLineCount (320-80-14-2)/16 = 14.
				canvasWidth = g.getClipWidth();
				canvasHeight = g.getClipHeight();
				listY = canvasHeight / 4;
				visibleLineCount = (canvasHeight - listY - plainFont.getHeight() - 2)
					/ (plainFont.getHeight() + 2);

				drawBackground(g);
			}
			drawSplash(g, logo1Image, 6);
			break;

		case 5:
			if (screenDirty) {
				drawBackground(g);
				drawOutlinedText(g, "Уровень пройден", canvasWidth / 2,
					canvasHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				screenDirty = false;
				softKeysDirty = true;
			}

			if (softRightPressed) {
				screenDirty = true;

				if (isRandomLevel) {
					rightSoftLabel = "Выбор";
					leftSoftLabel = "Выход";
					screenState = 10;
					isRandomLevel = false;
					softRightPressed = false;
				} else {
					// Finishing the furthest unlocked level unlocks the next one. For level 3,
					// currentLevel is 3 and maxUnlockedLevel is 2, so it rises to 3 and level 4
					// becomes selectable. The clamp stops it at 14, the last index.
					if (currentLevel - 1 == maxUnlockedLevel) maxUnlockedLevel++;
					if (maxUnlockedLevel > levelFiles.length - 1) maxUnlockedLevel = (byte)(levelFiles.length - 1);

					saveProgress();

					// Highlights the level after the one just finished, capped at the last entry.
					selectedItem = currentLevel + 1;
					if (selectedItem > levelFiles.length) selectedItem = levelFiles.length;

					rightSoftLabel = "Выбор";
					leftSoftLabel = "Гл. Меню";
					screenState = 16;
					softRightPressed = false;
				}
			}
			break;

		case 7:
			if (screenDirty) {
				drawBackground(g);
				drawOutlinedText(g, "Включить звук?", canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				softKeysDirty = true;
				screenDirty = false;
			}

			if (softRightPressed || softLeftPressed) {
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Выход";
				screenState = 10;
				listY = canvasHeight / 4;
				// The left key shows Да, so only a left-key answer turns the sound on.
				settings[0] = !softRightPressed;
				softLeftPressed = false;
				softRightPressed = false;
			}
			break;

		case 6:
			if (screenDirty) {
				drawBackground(g);
			}
			drawSplash(g, logoImage, 7);
			break;

		case 8:
			if (screenDirty) {
				drawBackground(g);
				g.drawImage(bannerImage, canvasWidth / 2 - bannerImage.getWidth() / 2,
					3, Graphics.LEFT | Graphics.TOP);

				g.setFont(plainFont);
				g.setColor(highlightColor);

				g.drawString("Звук " + (settings[0] ? "Вкл" : "Выкл"), 10, canvasHeight / 4, Graphics.LEFT | Graphics.TOP);

				screenDirty = false;
				softKeysDirty = true;
			}

			// Settings has a single entry, so arrow presses are simply discarded.
			if (downPressed) downPressed = false;
			if (upPressed) upPressed = false;

			if ((firePressed && selectedItem == 1) || (softRightPressed && selectedItem == 1)) {
				screenDirty = true;
				settings[0] = !settings[0];
				firePressed = false;
				softRightPressed = false;
			}

			if (softLeftPressed) {
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Выход";
				screenState = 10;
				selectedItem = 1;
				listY = canvasHeight / 4;
				softLeftPressed = false;
				saveSettings();
			}
			break;

		case 9:
			// The play screen is redrawn in full every frame, so it ignores screenDirty and never
			// sets softKeysDirty; the labels therefore never stay over the board.
			drawBackground(g);
			markCrossings();

			// игровой таймер
			if (!isRandomLevel) {
				// Adds one second whenever more than 1000 ms have passed since the last tick. It
				// formats the time with leading zeros, so 5 minutes 7 seconds gives "05:07".
				// Minutes stop at 99 to keep the two digits that recordBestTime expects.
				if (System.currentTimeMillis() - gameClockStart > 1000) {
					gameClockStart = System.currentTimeMillis();
					gameSeconds++;

					if (gameSeconds == 60) {
						gameSeconds = 0;
						gameMinutes++;

						if (gameMinutes == 100) gameMinutes = 99;
					}

					timeText = (gameMinutes >= 10 ? "" : "0") + gameMinutes
						+ (gameSeconds >= 10 ? ":" : ":0") + gameSeconds;
				}

				drawOutlinedText(g, timeText, canvasWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
			}

			// Edges that cross nothing are drawn first, and crossing edges are drawn afterwards in
			// crossingEdgeColor so they lie on top.
			for (int i = 0; i < edgeCount; i++) {
				if (edgeCrossing[i] == 1) {
					g.setColor(normalEdgeColor);
					g.drawLine(vertexPositions[edges[i][0]][0], vertexPositions[edges[i][0]][1],
						vertexPositions[edges[i][1]][0], vertexPositions[edges[i][1]][1]);
				}
			}

			for (int i = 0; i < edgeCount; i++) {
				if (edgeCrossing[i] == 2) {
					g.setColor(crossingEdgeColor);
					g.drawLine(vertexPositions[edges[i][0]][0], vertexPositions[edges[i][0]][1],
						vertexPositions[edges[i][1]][0], vertexPositions[edges[i][1]][1]);
				}
			}

			// dotImage is a strip of 6-pixel frames, and vertexHighlighted picks the frame. The
			// 6x6 clip (dotRadius << 1) shows just that frame. Example: a vertex at (50,40) with
			// frame 1 gets clip (47,37,6,6) and the image drawn at x=41, so the second frame lands
			// in the clip.
			for (int i = 0; i < vertexCount; i++) {
				int x = vertexPositions[i][0];
				int y = vertexPositions[i][1];
				int frame = vertexHighlighted[i];

				g.setClip(x - dotRadius, y - dotRadius, dotRadius << 1, dotRadius << 1);
				g.drawImage(dotImage, x - frame * 6 - dotRadius, y - dotRadius, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, canvasWidth, canvasHeight);
			}

			g.drawImage(cursorImage, cursorX, cursorY, Graphics.LEFT | Graphics.TOP);

			// Keeps the cursor between 1 and the width or height minus 3. A grabbed vertex moves
			// with the cursor one pixel per frame for as long as an arrow is held.
			if (downPressed && !(cursorY == canvasHeight - 3)) {
				if (draggedVertex != -1) vertexPositions[draggedVertex][1]++;
				cursorY++;
			}

			if (upPressed && !(cursorY == 1)) {
				if (draggedVertex != -1) vertexPositions[draggedVertex][1]--;
				cursorY--;
			}

			if (leftPressed && !(cursorX == 1)) {
				if (draggedVertex != -1) vertexPositions[draggedVertex][0]--;
				cursorX--;
			}

			if (rightPressed && !(cursorX == canvasWidth - 3)) {
				if (draggedVertex != -1) vertexPositions[draggedVertex][0]++;
				cursorX++;
			}

			if (firePressed) {
				if (draggedVertex != -1) {
					for (int i = 0; i < vertexCount; i++) {
						vertexHighlighted[i] = 0;
					}
					draggedVertex = -1;

					// The crossing flags come from the markCrossings call at the top of this
					// frame. If no edge is still 2, the level is complete: a map level records its
					// time and resets the clock counters.
					allUncrossed = true;
					for (int i = 0; i < edgeCount; i++) {
						if (edgeCrossing[i] == 2) {
							allUncrossed = false;
							break;
						}
					}

					if (allUncrossed) {
						screenDirty = true;
						rightSoftLabel = "Продолжить";
						leftSoftLabel = "";
						screenState = 5;

						System.gc();

						if (settings[0]) stopMusic();

						if (!isRandomLevel) {
							recordBestTime(timeText, currentLevel - 1);
							gameMinutes = 0;
							gameSeconds = 0;
						}
					}
				} else {
					// Grabs a vertex whose distance from the cursor is below 4. The loop does not
					// stop at the first match, so among several nearby vertices the highest index
					// becomes draggedVertex, while every match and its neighbours are highlighted.
					for (int i = 0; i < vertexCount; i++) {
						double dist = Math.sqrt(
							(vertexPositions[i][0] - cursorX) * (vertexPositions[i][0] - cursorX)
							+ (vertexPositions[i][1] - cursorY) * (vertexPositions[i][1] - cursorY)
						);

						if (dist < 4) {
							draggedVertex = i;
							vertexHighlighted[i] = 1;

							// Finds the neighbours by scanning every edge for either endpoint.
							for (int j = 0; j < edgeCount; j++) {
								if (edges[j][0] == i) vertexHighlighted[edges[j][1]] = 1;
								if (edges[j][1] == i) vertexHighlighted[edges[j][0]] = 1;
							}
						}
					}
				}

				System.gc();
				firePressed = false;
			}

			// Either soft key pauses the game: the clock time is saved, the music stops and any
			// grabbed vertex is released.
			if (softLeftPressed || softRightPressed) {
				screenDirty = true;
				rightSoftLabel = "Продолжить";
				leftSoftLabel = "Выход";
				screenState = 14;

				if (!isRandomLevel) pausedClockTime = System.currentTimeMillis();
				if (settings[0]) stopMusic();

				draggedVertex = -1;
				softLeftPressed = false;
				softRightPressed = false;
			}
			break;

		case 10:
			if (screenDirty) {
				drawBackground(g);
				g.drawImage(bannerImage, canvasWidth / 2 - bannerImage.getWidth() / 2,
					3, Graphics.LEFT | Graphics.TOP);

				g.setFont(plainFont);
				// The clip keeps the list clear of the label strip at the bottom.
				g.setClip(0, 0, canvasWidth, canvasHeight - (boldFont.getHeight() + 7));
				g.setColor(dimColor);

				// An entry is drawn only while its row lies between canvasHeight/4 and the last
				// visible row, and the loop stops at the first row past that bound. The selected
				// entry is then drawn again in highlightColor.
				for (int i = 0; i < 8; i++) {
					if (listY + i * (plainFont.getHeight() + 2) >= canvasHeight / 4
						+ (visibleLineCount - 1) * (plainFont.getHeight() + 2)) {
						break;
					}
					if (listY + i * (plainFont.getHeight() + 2) >= canvasHeight / 4) {
						g.drawString(menuItems[i], 10, listY + i * (plainFont.getHeight() + 2),
							Graphics.LEFT | Graphics.TOP);
					}
				}

				for (int i = 0; i < 8; i++) {
					if (selectedItem == i + 1) {
						g.setColor(highlightColor);
						g.drawString(menuItems[i], 10, listY + i * (plainFont.getHeight() + 2),
							Graphics.LEFT | Graphics.TOP);
						break;
					}
				}

				screenDirty = false;
				softKeysDirty = true;
			}

			// Down wraps from 8 to 1 and resets the scroll. When the new row reaches the bottom
			// bound, listY moves up one row. For example, height 128 with a 12-pixel font gives
			// rows of 14, listY 32, visibleLineCount 5 and a bound of 32+4*14 = 88. Selecting
			// entry 5 puts its row at 88, so listY becomes 18 and entry 1 at 18 is hidden.
			if (downPressed) {
				screenDirty = true;
				selectedItem++;

				if (selectedItem == 9) {
					selectedItem = 1;
					listY = canvasHeight / 4;
				}

				if (listY + (selectedItem - 1) * (plainFont.getHeight() + 2) >= canvasHeight / 4
					+ (visibleLineCount - 1) * (plainFont.getHeight() + 2)) {
					listY -= plainFont.getHeight() + 2;
				}

				downPressed = false;
			}

			// Up wraps from 1 to 8 and scrolls until row 8 is above the bound. Otherwise it
			// scrolls back one row when the selection rises above canvasHeight/4.
			if (upPressed) {
				screenDirty = true;
				selectedItem--;

				if (selectedItem == 0) {
					selectedItem = 8;

					while (listY + (selectedItem - 1) * (plainFont.getHeight() + 2) >= canvasHeight / 4
						+ (visibleLineCount - 1) * (plainFont.getHeight() + 2)) {
						listY -= plainFont.getHeight() + 2;
					}
				}

				if (listY + (selectedItem - 1) * (plainFont.getHeight() + 2) < canvasHeight / 4) {
					listY += plainFont.getHeight() + 2;
				}

				upPressed = false;
			}

			// The handlers run in order, and each one clears both press flags, so at most one
			// entry acts per frame.
			if ((firePressed && selectedItem == 1) || (softRightPressed && selectedItem == 1)) {
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Гл. Меню";
				screenState = 16;
				firePressed = false;
				softRightPressed = false;
				selectedItem = 1;
				System.gc();
				isRandomLevel = false;
			}

			if ((firePressed && selectedItem == 2) || (softRightPressed && selectedItem == 2)) {
				screenDirty = true;
				rightSoftLabel = "Нет";
				leftSoftLabel = "Да";
				screenState = 17;
				firePressed = false;
				softRightPressed = false;
				selectedItem = 1;
				isRandomLevel = false;
			}

			// A random level skips the level list. Its clock is started but is neither shown nor
			// counted, because play checks isRandomLevel.
			if ((firePressed && selectedItem == 3) || (softRightPressed && selectedItem == 3)) {
				generateLevel();
				centerGraph();
				cursorX = (short)(canvasWidth / 2);
				cursorY = (short)(canvasHeight / 2);
				screenState = 9;
				gameClockStart = System.currentTimeMillis();
				if (settings[0]) playMusic("1.mid");
				firePressed = false;
				softRightPressed = false;
				isRandomLevel = true;
			}

			if ((firePressed && selectedItem == 4) || (softRightPressed && selectedItem == 4)) {
				screenDirty = true;
				rightSoftLabel = "Изменить";
				leftSoftLabel = "Назад";
				screenState = 8;
				firePressed = false;
				softRightPressed = false;
				selectedItem = 1;
			}

			if ((firePressed && selectedItem == 5) || (softRightPressed && selectedItem == 5)) {
				rightSoftLabel = "";
				leftSoftLabel = "Назад";
				screenDirty = true;
				screenState = 18;
				needsTextLayout = true;
				firePressed = false;
				softRightPressed = false;
				selectedItem = 1;
			}

			if ((firePressed && selectedItem == 6) || (softRightPressed && selectedItem == 6)) {
				rightSoftLabel = "";
				leftSoftLabel = "Назад";
				screenDirty = true;
				screenState = 19;
				needsTextLayout = true;
				firePressed = false;
				softRightPressed = false;
				selectedItem = 1;
			}

			if ((firePressed && selectedItem == 7) || (softRightPressed && selectedItem == 7)) {
				rightSoftLabel = "";
				leftSoftLabel = "Назад";
				screenDirty = true;
				screenState = 12;
				needsTextLayout = true;
				firePressed = false;
				softRightPressed = false;
				selectedItem = 1;
			}

			if ((firePressed && selectedItem == 8) || (softRightPressed && selectedItem == 8)) {
				rightSoftLabel = "Нет";
				leftSoftLabel = "Да";
				screenDirty = true;
				screenState = 13;
				firePressed = false;
				softRightPressed = false;
			}

			// The left soft key opens the same exit prompt as entry 8.
			if (softLeftPressed) {
				rightSoftLabel = "Нет";
				leftSoftLabel = "Да";
				screenDirty = true;
				screenState = 13;
				softLeftPressed = false;
			}
			break;

		case 12:
			if (screenDirty) {
				drawBackground(g);

				if (needsTextLayout) {
					// Wraps the page once per visit, to the canvas width less 20.
					wrapText("Untangle\nАвтор: RiverFox\nВерсия: 1.0", canvasWidth - 20, boldFont);
					needsTextLayout = false;
				}

				// Up stays allowed while scrollOffset is at most 0, so from 0 one press still
				// reaches 2 before it stops. Down stays allowed until the offset falls below
				// -(textLineCount-1) rows. The arrow flags are not cleared here, so a held key
				// scrolls 2 pixels per frame.
				canScrollDown = true;
				canScrollUp = true;

				if (scrollOffset > 0) canScrollUp = false;
				if (scrollOffset < -(textLineCount - 1) * (boldFont.getHeight() + 2)) canScrollDown = false;

				if (canScrollUp) g.setColor(highlightColor);
				else g.setColor(dimColor);

				// Each triangle shows in highlightColor while its direction can still scroll, and
				// in dimColor once it cannot.
				g.fillTriangle(canvasWidth / 2 - 3, 7, canvasWidth / 2 + 3, 7, canvasWidth / 2, 2);

				if (canScrollDown) g.setColor(highlightColor);
				else g.setColor(dimColor);

				g.fillTriangle(canvasWidth / 2 - 3, canvasHeight - 2 * (boldFont.getHeight() + 2) + 10,
					canvasWidth / 2 + 3, canvasHeight - 2 * (boldFont.getHeight() + 2) + 10,
					canvasWidth / 2, canvasHeight - 2 * (boldFont.getHeight() + 2) + 15);

				// The clip starts 8 pixels in from the edges and ends two text rows above the
				// bottom, keeping the text off the label strip.
				g.setClip(8, 8, canvasWidth - 16, canvasHeight - 2 * (boldFont.getHeight() + 2));
				drawTextLines(g, 12, 12 + scrollOffset, highlightColor, boldFont);

				screenDirty = false;
				softKeysDirty = true;
			}

			if (softLeftPressed) {
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Выход";
				System.gc();
				listY = canvasHeight / 4;
				screenState = 10;
				softLeftPressed = false;
				// Resets the scroll so the next page opens at its top.
				scrollOffset = 0;
			}

			if (downPressed && canScrollDown) {
				screenDirty = true;
				scrollOffset -= 2;
			}

			if (upPressed && canScrollUp) {
				screenDirty = true;
				scrollOffset += 2;
			}
			break;

		case 13:
			if (screenDirty) {
				drawBackground(g);
				drawOutlinedText(g, "Вы уверены?", canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				screenDirty = false;
				softKeysDirty = true;
			}

			if (softRightPressed) {
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Выход";
				softRightPressed = false;
				screenState = 10;
				listY = canvasHeight / 4;
				selectedItem = 1;
			}

			if (softLeftPressed) {
				// Stopping the loop lets run destroy the midlet.
				running = false;
				softLeftPressed = false;
			}
			break;

		case 14:
			if (screenDirty) {
				drawBackground(g);
				drawOutlinedText(g, "Пауза", canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				screenDirty = false;
				softKeysDirty = true;
			}

			if (softRightPressed) {
				screenState = 9;
				// The clock restarts from the pause time. If the pause lasted more than a second,
				// the first frame adds one second and restarts the count, so paused time adds at
				// most one second.
				if (!isRandomLevel) gameClockStart = pausedClockTime;
				if (settings[0]) playMusic("1.mid");
				softRightPressed = false;
			}

			if (softLeftPressed) {
				rightSoftLabel = "Нет";
				leftSoftLabel = "Да";
				screenDirty = true;
				screenState = 15;
				softLeftPressed = false;
			}
			break;

		case 15:
			if (screenDirty) {
				drawBackground(g);
				drawOutlinedText(g, "Вы уверены?", canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				screenDirty = false;
				softKeysDirty = true;
			}

			if (softRightPressed) {
				screenDirty = true;
				rightSoftLabel = "Продолжить";
				leftSoftLabel = "Выход";
				screenState = 14;
				softRightPressed = false;
			}

			if (softLeftPressed) {
				// Leaving a level clears the counters. timeText keeps its value until the next map
				// level sets it to "00:00".
				gameMinutes = 0;
				gameSeconds = 0;
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Выход";
				screenState = 10;
				listY = canvasHeight / 4;
				selectedItem = 1;
				softLeftPressed = false;
			}
			break;

		case 16:
			if (screenDirty) {
				drawBackground(g);
				g.drawImage(bannerImage, canvasWidth / 2 - bannerImage.getWidth() / 2,
					3, Graphics.LEFT | Graphics.TOP);

				g.setFont(plainFont);
				g.setClip(0, 0, canvasWidth, canvasHeight - (boldFont.getHeight() + 7));
				g.setColor(dimColor);

				for (int i = 0; i < levelFiles.length; i++) {
					if (listY + i * (plainFont.getHeight() + 2) >= canvasHeight / 4
						+ (visibleLineCount - 1) * (plainFont.getHeight() + 2)) {
						break;
					}
					if (listY + i * (plainFont.getHeight() + 2) >= canvasHeight / 4) {
						g.drawString(levelNames[i], 10, listY + i * (plainFont.getHeight() + 2),
							Graphics.LEFT | Graphics.TOP);
					}
				}

				for (int i = 0; i < levelFiles.length; i++) {
					if (selectedItem == i + 1) {
						g.setColor(highlightColor);
						g.drawString(levelNames[i], 10, listY + i * (plainFont.getHeight() + 2),
							Graphics.LEFT | Graphics.TOP);
						break;
					}
				}

				screenDirty = false;
				softKeysDirty = true;
			}

			if (downPressed) {
				screenDirty = true;
				selectedItem++;

				// Down wraps to the first entry after the furthest unlocked level, or after the
				// fifteenth.
				if (selectedItem == levelFiles.length + 1 || selectedItem > maxUnlockedLevel + 1) {
					selectedItem = 1;
					listY = canvasHeight / 4;
				}

				if (listY + (selectedItem - 1) * (plainFont.getHeight() + 2) >= canvasHeight / 4
					+ (visibleLineCount - 1) * (plainFont.getHeight() + 2)) {
					listY -= plainFont.getHeight() + 2;
				}

				downPressed = false;
			}

			if (upPressed) {
				screenDirty = true;
				selectedItem--;

				if (selectedItem == 0) {
					// Up from the first entry jumps to the furthest unlocked level.
					selectedItem = maxUnlockedLevel + 1;

					while (listY + (selectedItem - 1) * (plainFont.getHeight() + 2) >= canvasHeight / 4
						+ (visibleLineCount - 1) * (plainFont.getHeight() + 2)) {
						listY -= plainFont.getHeight() + 2;
					}
				}

				if (listY + (selectedItem - 1) * (plainFont.getHeight() + 2) < canvasHeight / 4) {
					listY += plainFont.getHeight() + 2;
				}

				upPressed = false;
			}

			if (firePressed || softRightPressed) {
				// Setting selectedItem to 1 inside the loop cannot start a second level, because
				// every later index is compared with 2 or more.
				for (byte i = 0; i < levelFiles.length; i++) {
					if (selectedItem == i + 1) {
						currentLevel = (byte)(i + 1);
						loadLevel(levelFiles[i]);
						centerGraph();
						cursorX = (short)(canvasWidth / 2);
						cursorY = (short)(canvasHeight / 2);
						screenState = 9;
						isRandomLevel = false;
						gameClockStart = System.currentTimeMillis();
						if (settings[0]) playMusic("1.mid");
						firePressed = false;
						softRightPressed = false;
						selectedItem = 1;
						timeText = "00:00";
					}
				}
			}

			if (softLeftPressed) {
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Выход";
				screenState = 10;
				listY = canvasHeight / 4;
				selectedItem = 1;
				softLeftPressed = false;
			}
			break;

		case 17:
			if (screenDirty) {
				drawBackground(g);
				drawOutlinedText(g, "Вы уверены?", canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				screenDirty = false;
				softKeysDirty = true;
			}

			if (softRightPressed) {
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Выход";
				screenState = 10;
				softRightPressed = false;
				listY = canvasHeight / 4;
			}

			// Starts a new game at level 1, with progress reset to it and saved in record 1.
			if (softLeftPressed) {
				currentLevel = 1;
				maxUnlockedLevel = 0;
				saveProgress();
				loadLevel(levelFiles[0]);
				centerGraph();
				cursorX = (short)(canvasWidth / 2);
				cursorY = (short)(canvasHeight / 2);
				screenState = 9;
				isRandomLevel = false;
				gameClockStart = System.currentTimeMillis();
				timeText = "00:00";
				if (settings[0]) playMusic("1.mid");
				softLeftPressed = false;
				selectedItem = 1;
			}
			break;

		case 18:
			if (screenDirty) {
				drawBackground(g);

				if (needsTextLayout) {
					// Each level adds a newline, a "name  time" line and another newline, so
					// wrapText yields an empty line and an entry line in turn, starting with an
					// empty one.
					String highscoreText = "";
					for (int i = 0; i < levelFiles.length; i++) {
						highscoreText += "\n" + levelNames[i] + "  " + bestTimes[i] + "\n";
					}
					wrapText(highscoreText, canvasWidth - 20, boldFont);
					needsTextLayout = false;
				}

				canScrollDown = true;
				canScrollUp = true;

				if (scrollOffset > 0) canScrollUp = false;
				if (scrollOffset < -(textLineCount - 1) * (boldFont.getHeight() + 2)) canScrollDown = false;

				if (canScrollUp) g.setColor(highlightColor);
				else g.setColor(dimColor);

				g.fillTriangle(canvasWidth / 2 - 3, 7, canvasWidth / 2 + 3, 7, canvasWidth / 2, 2);

				if (canScrollDown) g.setColor(highlightColor);
				else g.setColor(dimColor);

				g.fillTriangle(canvasWidth / 2 - 3, canvasHeight - 2 * (boldFont.getHeight() + 2) + 10,
					canvasWidth / 2 + 3, canvasHeight - 2 * (boldFont.getHeight() + 2) + 10,
					canvasWidth / 2, canvasHeight - 2 * (boldFont.getHeight() + 2) + 15);

				g.setClip(8, 8, canvasWidth - 16, canvasHeight - 2 * (boldFont.getHeight() + 2));
				drawTextLines(g, 12, 12 + scrollOffset, highlightColor, boldFont);

				screenDirty = false;
				softKeysDirty = true;
			}

			if (softLeftPressed) {
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Выход";
				screenState = 10;
				listY = canvasHeight / 4;
				System.gc();
				softLeftPressed = false;
				scrollOffset = 0;
			}

			if (downPressed && canScrollDown) {
				screenDirty = true;
				scrollOffset -= 2;
			}

			if (upPressed && canScrollUp) {
				screenDirty = true;
				scrollOffset += 2;
			}
			break;

		case 19:
			if (screenDirty) {
				drawBackground(g);

				if (needsTextLayout) {
					wrapText("Помощь\n\nЦель игры - распутать фигуру, чтобы линии не пересекались.",
						canvasWidth - 20, boldFont);
					needsTextLayout = false;
				}

				canScrollDown = true;
				canScrollUp = true;

				if (scrollOffset > 0) canScrollUp = false;
				if (scrollOffset < -(textLineCount - 1) * (boldFont.getHeight() + 2)) canScrollDown = false;

				if (canScrollUp) g.setColor(highlightColor);
				else g.setColor(dimColor);

				g.fillTriangle(canvasWidth / 2 - 3, 7, canvasWidth / 2 + 3, 7, canvasWidth / 2, 2);

				if (canScrollDown) g.setColor(highlightColor);
				else g.setColor(dimColor);

				g.fillTriangle(canvasWidth / 2 - 3, canvasHeight - 2 * (boldFont.getHeight() + 2) + 10,
					canvasWidth / 2 + 3, canvasHeight - 2 * (boldFont.getHeight() + 2) + 10,
					canvasWidth / 2, canvasHeight - 2 * (boldFont.getHeight() + 2) + 15);

				g.setClip(8, 8, canvasWidth - 16, canvasHeight - 2 * (boldFont.getHeight() + 2));
				drawTextLines(g, 12, 12 + scrollOffset, highlightColor, boldFont);

				screenDirty = false;
				softKeysDirty = true;
			}

			if (softLeftPressed) {
				screenDirty = true;
				rightSoftLabel = "Выбор";
				leftSoftLabel = "Выход";
				listY = canvasHeight / 4;
				screenState = 10;
				System.gc();
				softLeftPressed = false;
				scrollOffset = 0;
			}

			if (downPressed && canScrollDown) {
				screenDirty = true;
				scrollOffset -= 2;
			}

			if (upPressed && canScrollUp) {
				screenDirty = true;
				scrollOffset += 2;
			}
			break;
		}

		if (softKeysDirty) {
			// The full clip is restored so the labels are not cut off by a page's narrower clip.
			g.setClip(0, 0, canvasWidth, canvasHeight);
			drawOutlinedText(g, rightSoftLabel, canvasWidth - 2,
				canvasHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
			drawOutlinedText(g, leftSoftLabel, 2, canvasHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			softKeysDirty = false;
		}
	}

	/**
	 * Splits text at each newline and wherever a line would grow wider than maxWidth, and stores
	 * the result in textLines and textLineCount for drawTextLines.
	 */
	private void wrapText(String text, int maxWidth, Font font) {
		Vector lines = new Vector();
		String remaining = text;

		while (remaining.length() > 0) {
			int breakIndex = 0;

			while (breakIndex < remaining.length()) {
				// When the next character would overflow, the break moves back to just after the
				// last space, which stays at the end of the line. If no space is found at index 1
				// or later, the line breaks at the overflow point. For example, if "ab cd"
				// overflows at index 4, the scan finds the space at 2, giving the line "ab " and
				// leaving "cd".
				if (font.stringWidth(remaining.substring(0, breakIndex + 1)) > maxWidth) {
					int spaceIndex = breakIndex;

					while (spaceIndex > 1 && remaining.charAt(spaceIndex - 1) != ' ') {
						spaceIndex--;
					}

					if (spaceIndex > 1) {
						breakIndex = spaceIndex;
					}
					break;
				}
				// A newline ends the line and is dropped below, so it does not start the next
				// line. Two newlines in a row give an empty line.
				if (remaining.charAt(breakIndex) == '\n') break;
				breakIndex++;
			}

			String line = remaining.substring(0, breakIndex);
			remaining = remaining.substring(breakIndex);

			if (remaining.length() > 0 && remaining.charAt(0) == '\n') {
				remaining = remaining.substring(1);
			}

			lines.addElement(line);
		}

		textLines = new String[lines.size()];
		textLineCount = lines.size();
		lines.copyInto(textLines);
	}

	/**
	 * Ends a pointer drag during play and checks the crossing flags left by the last paint. A
	 * level with none left completes exactly as it does after a fire drop.
	 */
	public final void pointerReleased(int x, int y) {
		if (screenState != 9) return;

		pointerHeld = false;

		for (int i = 0; i < vertexCount; i++) {
			vertexHighlighted[i] = 0;
		}
		draggedVertex = -1;

		allUncrossed = true;
		for (int i = 0; i < edgeCount; i++) {
			if (edgeCrossing[i] == 2) {
				allUncrossed = false;
				break;
			}
		}

		if (allUncrossed) {
			if (!isRandomLevel) {
				recordBestTime(timeText, currentLevel - 1);
				gameMinutes = 0;
				gameSeconds = 0;
			}

			screenDirty = true;
			rightSoftLabel = "Продолжить";
			leftSoftLabel = "";
			screenState = 5;

			System.gc();

			if (settings[0]) {
				stopMusic();
			}
		}
	}

	/**
	 * Puts the cursor and the grabbed vertex exactly under the pointer, with no offset kept from
	 * the grab point.
	 */
	public final void pointerDragged(int x, int y) {
		if (screenState != 9 || !pointerHeld) return;

		cursorX = (short) x;
		cursorY = (short) y;

		if (draggedVertex != -1) {
			vertexPositions[draggedVertex][1] = (short) y;
			vertexPositions[draggedVertex][0] = (short) x;
		}
	}

	/**
	 * During play, a press grabs vertices by the same distance-below-4 rule as the fire key. On
	 * every other screen, a tap in the bottom strip, boldFont height plus 2 high, acts as a soft
	 * key: the left half is left and the right half is right.
	 */
	public final void pointerPressed(int x, int y) {
		if (screenState == 9) {
			pointerHeld = true;
			cursorX = (short) x;
			cursorY = (short) y;

			for (int i = 0; i < vertexCount; i++) {
				double dist = Math.sqrt(
					(vertexPositions[i][0] - x) * (vertexPositions[i][0] - x)
					+ (vertexPositions[i][1] - y) * (vertexPositions[i][1] - y)
				);

				if (dist < 4) {
					draggedVertex = i;
					vertexHighlighted[i] = 1;

					for (int j = 0; j < edgeCount; j++) {
						if (edges[j][0] == i) vertexHighlighted[edges[j][1]] = 1;
						if (edges[j][1] == i) vertexHighlighted[edges[j][0]] = 1;
					}
				}
			}

			return;
		}

		if (x >= 0 && x < canvasWidth / 2 && y <= canvasHeight
			&& y > canvasHeight - 2 - boldFont.getHeight()) {
			softLeftPressed = true;
		}

		if (x <= canvasWidth && x >= canvasWidth / 2 && y <= canvasHeight
			&& y > canvasHeight - 2 - boldFont.getHeight()) {
			softRightPressed = true;
		}
	}

	/**
	 * Only lines whose top lies between 0 and the canvas height are drawn.
	 */
	private void drawTextLines(Graphics g, int x, int y, int color, Font font) {
		g.setColor(color);
		g.setFont(font);

		for (int i = 0; i < textLineCount; i++) {
			if (y + i * (font.getHeight() + 2) < getHeight()
				&& y + i * (font.getHeight() + 2) > 0) {
				g.drawString(textLines[i], x, y + i * (font.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * The device keys and the keypad share the same flags: # and * act as the soft keys, 2, 4, 6
	 * and 8 as arrows, and 5 as fire. Soft and fire presses do not restamp stateChangeTime on the
	 * two splash screens, so a press cannot lengthen a splash.
	 */
	public final void keyPressed(int keyCode) {
		// negative codes are the device's soft keys, fire and arrow keys
		switch (keyCode) {
		case -7:
			softRightPressed = true;
			if (screenState != 1 && screenState != 6) stateChangeTime = System.currentTimeMillis();
			return;
		case -6:
			softLeftPressed = true;
			if (screenState != 1 && screenState != 6) stateChangeTime = System.currentTimeMillis();
			return;
		case -5:
			firePressed = true;
			if (screenState != 1 && screenState != 6) stateChangeTime = System.currentTimeMillis();
			return;
		case -4:
			rightPressed = true;
			return;
		case -3:
			leftPressed = true;
			return;
		case -2:
			downPressed = true;
			return;
		case -1:
			upPressed = true;
			return;
		case KEY_POUND:
			softRightPressed = true;
			if (screenState != 1 && screenState != 6) stateChangeTime = System.currentTimeMillis();
			return;
		case KEY_STAR:
			softLeftPressed = true;
			if (screenState != 1 && screenState != 6) stateChangeTime = System.currentTimeMillis();
			return;
		case KEY_NUM2:
			upPressed = true;
			return;
		case KEY_NUM4:
			leftPressed = true;
			return;
		case KEY_NUM5:
			firePressed = true;
			if (screenState != 1 && screenState != 6) stateChangeTime = System.currentTimeMillis();
			return;
		case KEY_NUM6:
			rightPressed = true;
			return;
		case KEY_NUM8:
			downPressed = true;
			return;
		}
	}

	/**
	 * Clears the flag that keyPressed set for the same key.
	 */
	public final void keyReleased(int keyCode) {
		switch (keyCode) {
		case -7:
			softRightPressed = false;
			return;
		case -6:
			softLeftPressed = false;
			return;
		case -5:
			firePressed = false;
			return;
		case -4:
			rightPressed = false;
			return;
		case -3:
			leftPressed = false;
			return;
		case -2:
			downPressed = false;
			return;
		case -1:
			upPressed = false;
			return;
		case KEY_POUND:
			softRightPressed = false;
			return;
		case KEY_STAR:
			softLeftPressed = false;
			return;
		case KEY_NUM2:
			upPressed = false;
			return;
		case KEY_NUM4:
			leftPressed = false;
			return;
		case KEY_NUM5:
			firePressed = false;
			return;
		case KEY_NUM6:
			rightPressed = false;
			return;
		case KEY_NUM8:
			downPressed = false;
			return;
		}
	}

	/**
	 * Opening without create throws when the store is missing, and the method then returns false.
	 * In the constructor, loadHighscores has already created the store empty, so this adds record
	 * 1 with one UTF "-" for each level.
	 */
	private boolean createHighscoreStore() {
		try {
			RecordStore.openRecordStore("UHighscores", false).closeRecordStore();
		} catch (Exception e) {
			return false;
		}

		System.out.print("create");

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i < levelFiles.length; i++) {
				dos.writeUTF(bestTimes[i]);
			}

			byte[] bytes = bos.toByteArray();
			dos.close();

			RecordStore store = RecordStore.openRecordStore("UHighscores", true);
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Rewrites record 1 with every level's time as a UTF string, in the order loadHighscores reads
	 * them. Callers ignore the returned false on failure.
	 */
	private boolean saveHighscores() {
		byte[] bytes = null;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i < levelFiles.length; i++) {
				dos.writeUTF(bestTimes[i]);
			}

			bytes = bos.toByteArray();
			dos.close();
		} catch (Exception e) {
			return false;
		}

		if (bytes == null) return false;

		try {
			RecordStore store = RecordStore.openRecordStore("UHighscores", true);
			store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads one UTF string per level from record 1. A missing record or short data throws, and the
	 * method returns false.
	 */
	private boolean loadHighscores() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("UHighscores", true);
			byte[] data = store.getRecord(1);

			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);

			for (int i = 0; i < levelFiles.length; i++) {
				bestTimes[i] = dis.readUTF();
			}

			store.closeRecordStore();
			System.out.print("load");

			return true;
		} catch (Exception e) {
			// The first start finds the store empty: it is closed here, as it is after a load.
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception closeFailed) { }

			return false;
		}
	}

	/**
	 * Uses the same existence check as createHighscoreStore, then stores a single 0 byte and
	 * resets maxUnlockedLevel to match.
	 */
	private boolean createProgressStore() {
		try {
			RecordStore.openRecordStore("Save", false).closeRecordStore();
		} catch (Exception e) {
			return false;
		}

		System.out.print("create");

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeByte(0);

			byte[] bytes = bos.toByteArray();
			dos.close();

			RecordStore store = RecordStore.openRecordStore("Save", true);
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();

			maxUnlockedLevel = 0;

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean saveProgress() {
		byte[] bytes = null;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// One byte is enough, because the clamp in the level-complete screen keeps the value
			// at 14 or below.
			dos.writeByte(maxUnlockedLevel);

			bytes = bos.toByteArray();
			dos.close();
		} catch (Exception e) {
			return false;
		}

		if (bytes == null) return false;

		try {
			RecordStore store = RecordStore.openRecordStore("Save", true);
			store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the single progress byte from record 1 into maxUnlockedLevel.
	 */
	private boolean loadProgress() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("Save", true);
			byte[] data = store.getRecord(1);

			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);

			maxUnlockedLevel = dis.readByte();

			store.closeRecordStore();
			System.out.print("load");

			return true;
		} catch (Exception e) {
			// The first start finds the store empty: it is closed here, as it is after a load.
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception closeFailed) { }

			return false;
		}
	}

	/**
	 * Saves the current two flags, which on first start are the constructor's defaults, as the new
	 * record 1.
	 */
	private boolean createSettingsStore() {
		try {
			RecordStore.openRecordStore("Setting", false).closeRecordStore();
		} catch (Exception e) {
			return false;
		}

		System.out.print("create");

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeBoolean(settings[0]);
			dos.writeBoolean(settings[1]);

			byte[] bytes = bos.toByteArray();
			dos.close();

			RecordStore store = RecordStore.openRecordStore("Setting", true);
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the two flags in the same order that loadSettings reads them back.
	 */
	private boolean saveSettings() {
		byte[] bytes = null;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeBoolean(settings[0]);
			dos.writeBoolean(settings[1]);

			bytes = bos.toByteArray();
			dos.close();
		} catch (Exception e) {
			return false;
		}

		if (bytes == null) return false;

		try {
			RecordStore store = RecordStore.openRecordStore("Setting", true);
			store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Restores both flags from record 1. On failure the defaults set before this call remain.
	 */
	private boolean loadSettings() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("Setting", true);
			byte[] data = store.getRecord(1);

			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);

			settings[0] = dis.readBoolean();
			settings[1] = dis.readBoolean();

			store.closeRecordStore();
			System.out.print("load");

			return true;
		} catch (Exception e) {
			// The first start finds the store empty: it is closed here, as it is after a load.
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception closeFailed) { }

			return false;
		}
	}

	/**
	 * The map is read with DataInputStream, so the values are big-endian: a short vertex count, an
	 * x and a y short per vertex, a short edge count, then two vertex-index shorts per edge.
	 * Highlights are cleared and crossing flags reset to 1, and centerGraph later moves the shape
	 * to the middle of the screen.
	 */
	private void loadLevel(String fileName) {
		try {
			mapReader = new DataInputStream(this.getClass().getResourceAsStream("/" + fileName));

			vertexCount = mapReader.readShort();
			vertexPositions = new short[vertexCount][];
			vertexHighlighted = new byte[vertexCount];

			for (int i = 0; i < vertexCount; i++) {
				vertexPositions[i] = new short[2];
				vertexPositions[i][0] = mapReader.readShort();
				vertexPositions[i][1] = mapReader.readShort();
				vertexHighlighted[i] = 0;
			}

			edgeCount = mapReader.readShort();
			edges = new short[edgeCount][];
			edgeCrossing = new byte[edgeCount];

			for (int i = 0; i < edgeCount; i++) {
				edges[i] = new short[2];
				edges[i][0] = mapReader.readShort();
				edges[i][1] = mapReader.readShort();
				edgeCrossing[i] = 1;
			}

			mapReader.close();

			System.out.print("Карта загрузилась");
		} catch (Exception e) {
			System.out.print("Карта не загрузилась");
		}
	}

	/**
	 * Places the vertices in a 130 by 130 square, which centerGraph then moves to the middle. For
	 * example, randomInt(25) returning 7 gives 12 vertices, and randomInt(15) returning 3 then
	 * gives 12+3+5 = 20 edges.
	 */
	private void generateLevel() {
		vertexCount = randomInt(25) + 5;
		vertexPositions = new short[vertexCount][];
		vertexHighlighted = new byte[vertexCount];

		for (int i = 0; i < vertexCount; i++) {
			vertexPositions[i] = new short[2];
			vertexPositions[i][0] = (short) randomInt(130);
			vertexPositions[i][1] = (short) randomInt(130);
			vertexHighlighted[i] = 0;
		}

		edgeCount = vertexCount + randomInt(15) + 5;
		edges = new short[edgeCount][];
		edgeCrossing = new byte[edgeCount];

		// The first vertexCount edges start at vertex i in turn, so each vertex has at least one
		// edge. The remaining edges join two vertices chosen with randomInt(vertexCount - 1).
		for (int i = 0; i < vertexCount; i++) {
			edges[i] = new short[2];
			edges[i][0] = (short) i;
			edges[i][1] = (short) randomInt(vertexCount - 1);
			edgeCrossing[i] = 1;
		}

		for (int i = vertexCount; i < edgeCount; i++) {
			edges[i] = new short[2];
			edges[i][0] = (short) randomInt(vertexCount - 1);
			edges[i][1] = (short) randomInt(vertexCount - 1);
			edgeCrossing[i] = 1;
		}
	}

	/**
	 * Stops any current player first, so only one plays at a time. A loop count of -1 repeats the
	 * music without end, and the player is realized before VolumeControl is looked up, setting
	 * level 75 on the 0 to 100 scale. Any failure leaves the game silent.
	 */
	private final void playMusic(String fileName) {
		stopMusic();

		try {
			midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), "audio/midi");
			midiPlayer.setLoopCount(-1);
			midiPlayer.realize();

			try {
				VolumeControl vol = (VolumeControl) midiPlayer.getControl("VolumeControl");
				if (vol != null) vol.setLevel(75);
			} catch (Exception e) { }

			midiPlayer.prefetch();
			midiPlayer.start();
		} catch (Exception e) { }
	}

	/**
	 * Releases the player and sets the field to null, so a second call does nothing.
	 */
	private final void stopMusic() {
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
				midiPlayer.deallocate();
				midiPlayer.close();
			} catch (Exception e) { }

			midiPlayer = null;
		}
	}
}
