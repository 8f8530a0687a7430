/*
 * Plays levels through Phone and checks the result pixel by pixel. Shipped levels are read from
 * the same /N.map resources that the canvas loads, and mapVertices shifts them to where the canvas
 * centres them, so tests know where each dot should be. Levels are solved with
 * Phone.stackVertices, and wins are checked against the Save and UHighscores stores. Music, which
 * no screen shows, is read from the canvas's private player by reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.sound.midi.Sequencer;

import org.junit.Test;

/** Playing: random and shipped levels, keys and touch, winning, pause and music. */
public class PlayTest {

	static final int CROSSING = 0xcccccc;
	static final int EDGE = 0x333346;
	static final int CURSOR = 0xff0000;

	@Test
	public void randomLevelHasNoTimerAndIsSolvedWithoutARecord() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		byte[] times = Phone.record("UHighscores");
		MenuTest.openFromMenu(3);
		Phone.waitFrames(3);
		// the box around the dots (each 3 px left and 2 px right of its vertex) sits in the middle
		int[] box = bounds(Phone.VERTEX);
		assertEquals(Phone.width(), box[0] + box[2] + 1, 1);
		assertEquals(Phone.height(), box[1] + box[3] + 1, 1);
		// After 1.1 s a level with a timer would show 00:01, so neither time being on the screen
		// means the random level has no timer.
		Thread.sleep(1100);
		assertFalse(Phone.shows("00:00") || Phone.shows("00:01"));

		Phone.stackVertices();
		assertTrue(Phone.shows("Уровень пройден"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.shows("Случайный уровень"));
		// A random win leaves both the best times and the level progress as they were.
		assertArrayEquals(times, Phone.record("UHighscores"));
		assertArrayEquals(new byte[] { 0 }, Phone.record("Save"));
	}

	@Test
	public void continueOffersOnlyUnlockedLevelsAndStartsTheChosenMap() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.shows("1 уровень"));
		// With progress 0 only level 1 is in the list, so DOWN wraps back onto it.
		Phone.press(Phone.DOWN);
		assertTrue(Phone.shows("1 уровень"));
		assertFalse(Phone.shows("2 уровень"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Продолжить"));

		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFrames(3);
		assertShowsLevel(1);
		assertTrue(Phone.shows("00:00"));
	}

	@Test
	public void newGameAsksThenResetsProgressAndStartsLevelOne() throws Exception {
		Phone.firstStart();
		// Progress 3 unlocks levels 1 to 4, so UP from level 1 wraps to level 4; progress 14 in
		// the last test opens all 15.
		Phone.setRecord("Save", new byte[] { 3 });
		Phone.start();
		Phone.toMenu(false);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		assertTrue(Phone.shows("4 уровень"));
		Phone.press(Phone.LEFT_SOFT);

		MenuTest.openFromMenu(2);
		assertTrue(Phone.shows("Вы уверены?"));
		// The right soft key cancels the new-game question and the left soft key confirms it,
		// which resets the progress to 0.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.shows("Продолжить"));
		MenuTest.openFromMenu(2);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFrames(3);
		assertShowsLevel(1);
		assertTrue(Phone.shows("00:00"));
		assertArrayEquals(new byte[] { 0 }, Phone.record("Save"));

		leaveLevel();
		Phone.press(Phone.FIRE);
		// After the reset only level 1 is left, so UP wraps back onto it.
		Phone.press(Phone.UP);
		assertTrue(Phone.shows("1 уровень"));
	}

	@Test
	public void keysMoveTheCursorGrabCarryAndDropAVertex() throws Exception {
		startLevelOne();
		// Waiting for 00:01 makes sure the level has been running and is fully drawn before the
		// pixels are counted.
		Phone.waitFor("00:01", 2000);
		assertTrue(Phone.count(CROSSING) > 0 && Phone.count(EDGE) > 0);

		int[] vertex = find(Phone.VERTEX);
		// A tap on an empty point moves the cursor there, and FIRE there grabs nothing.
		Phone.tap(10, 10);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.count(Phone.GRABBED));

		Phone.tap(vertex[0] + 3, vertex[1] + 3);
		Phone.press(Canvas.KEY_NUM5);
		// A dot is 6 by 6, so more than 36 grabbed pixels means that both the grabbed vertex and
		// at least one neighbour changed frame.
		assertTrue(Phone.count(Phone.GRABBED) > 36);
		Phone.hold(Phone.RIGHT, 20);
		Phone.hold(Canvas.KEY_NUM2, 20);
		int[] cursor = find(CURSOR);
		// RIGHT and KEY_NUM2 move the cursor right and up while the vertex is carried, so the dot
		// ends up beside the cursor.
		assertTrue(cursor[0] > vertex[0] + 15 && cursor[1] < vertex[1] - 15);
		assertEquals(Phone.GRABBED, Phone.pixel(cursor[0] - 1, cursor[1]));

		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.count(Phone.GRABBED));
		assertEquals(Phone.VERTEX, Phone.pixel(cursor[0] - 1, cursor[1]));
	}

	@Test
	public void touchGrabsDragsAndDropsAVertex() throws Exception {
		startLevelOne();
		int[] vertex = find(Phone.VERTEX);
		Phone.drag(10, 10, 40, 40);
		assertEquals(Phone.VERTEX, Phone.pixel(vertex[0], vertex[1]));
		// A dot centred on (40, 40) would start at (37, 37); nothing is there, so a drag from an
		// empty point carries nothing.
		assertNotEquals(Phone.VERTEX, Phone.pixel(37, 37));

		Phone.canvas.pointerPressed(vertex[0] + 3, vertex[1] + 3);
		Phone.waitFrames(3);
		assertTrue(Phone.count(Phone.GRABBED) > 36);
		Phone.canvas.pointerDragged(20, 30);
		Phone.waitFrames(3);
		assertEquals(Phone.GRABBED, Phone.pixel(17, 27));
		Phone.canvas.pointerReleased(20, 30);
		Phone.waitFrames(3);
		assertEquals(0, Phone.count(Phone.GRABBED));
		assertEquals(Phone.VERTEX, Phone.pixel(17, 27));
	}

	@Test
	public void winningRecordsTheTimeUnlocksTheNextLevelAndSaves() throws Exception {
		startLevelOne();
		Phone.stackVertices();
		assertTrue(Phone.shows("Уровень пройден"));
		String time = bestTime();
		// The best time is stored as zero-padded mm:ss text.
		assertTrue(time.matches("\\d\\d:\\d\\d"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.shows("2 уровень"));
		// A win on level 1 raises the progress to 1, and the right soft key then shows the list on
		// level 2.
		assertArrayEquals(new byte[] { 1 }, Phone.record("Save"));

		Phone.start();
		Phone.toMenu(false);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		assertTrue(Phone.shows("2 уровень"));
		Phone.press(Phone.LEFT_SOFT);
		MenuTest.openFromMenu(5);
		assertTrue(Phone.shows("1 уровень  " + time));
	}

	/**
	 * Dragged out to the screen's edges, two long edges of level 1 cross as an X and no others do:
	 * the product of their cross products passes an int, and the level stays unsolved. In this
	 * order every drop before the last leaves another crossing.
	 */
	@Test
	public void longEdgesThatCrossKeepTheLevelUnsolved() throws Exception {
		startLevelOne();
		// The drags start where the canvas centres each map vertex; the targets are screen points
		// on the 240x320 display.
		int[][] from = mapVertices(1);
		int[][] to = { { 190, 130 }, { 30, 280 }, { 220, 30 }, { 200, 280 }, { 10, 40 } };
		int[] order = { 1, 2, 0, 3, 4 };
		for (int i = 0; i < order.length; i++) {
			Phone.drag(from[order[i]][0], from[order[i]][1], to[order[i]][0], to[order[i]][1]);
		}
		assertFalse(Phone.shows("Уровень пройден"));
		assertTrue(Phone.count(CROSSING) > 0);
	}

	@Test
	public void onlyAFasterWinReplacesTheBestTime() throws Exception {
		Phone.firstStart();
		Phone.setRecord("UHighscores", MenuTest.bestTimes("00:30"));
		Phone.start();
		Phone.toMenu(false);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.stackVertices();
		String best = bestTime();
		// Zero-padded mm:ss strings compare in time order, so compareTo tells which time is
		// faster.
		assertTrue(best.compareTo("00:30") < 0);

		Phone.press(Phone.RIGHT_SOFT);
		// The list opens on level 2 after the win, so UP goes back to level 1 for the second
		// solve.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// The wait makes the second solve slower than the first, so the stored best time must stay
		// as it is.
		Thread.sleep(2200);
		Phone.stackVertices();
		assertTrue(Phone.shows("Уровень пройден"));
		assertEquals(best, bestTime());
	}

	@Test
	public void pauseResumesOrLeavesTheLevelAfterConfirming() throws Exception {
		startLevelOne();
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Пауза"));
		Phone.press(Phone.RIGHT_SOFT);
		assertShowsLevel(1);

		// The right soft key also pauses a running level.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.shows("Пауза"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Вы уверены?"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.shows("Пауза"));
		// The first left soft key asks about leaving and the second confirms it.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Продолжить"));
	}

	@Test
	public void musicPlaysInALevelWithSoundOnStopsOnPauseAndWinAndPlaysAgainOnResume() throws Exception {
		Phone.firstStart();
		Phone.toMenu(true);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(musicPlaying());
		Phone.stackVertices();
		assertTrue(Phone.shows("Уровень пройден"));
		assertFalse(musicPlaying());

		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		assertTrue(musicPlaying());
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Пауза"));
		assertFalse(musicPlaying());
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(musicPlaying());

		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		MenuTest.openFromMenu(4);
		// FIRE in the settings turns the sound off and the left soft key saves it, so level 1 then
		// starts without music.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertShowsLevel(1);
		assertFalse(musicPlaying());
	}

	@Test
	public void everyLevelLoadsFromItsMapWithACrossing() throws Exception {
		Phone.firstStart();
		Phone.setRecord("Save", new byte[] { 14 });
		Phone.start();
		Phone.toMenu(false);
		for (int level = 1; level <= 15; level++) {
			Phone.press(Phone.FIRE);
			// The list opens on level 1 each time, so level n needs n - 1 DOWN presses.
			for (int i = 1; i < level; i++) Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			Phone.waitFrames(3);
			assertShowsLevel(level);
			assertTrue(Phone.count(CROSSING) > 0);
			leaveLevel();
		}
	}

	private static void startLevelOne() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// Waiting a few frames lets the level be drawn before a test reads the screen.
		Phone.waitFrames(3);
	}

	/** Pause, leave, and confirm: back to the menu. */
	private static void leaveLevel() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
	}

	private static String bestTime() throws Exception {
		// The record's first string is level 1's time, since the record holds one string per level
		// in order.
		return new DataInputStream(new ByteArrayInputStream(Phone.record("UHighscores"))).readUTF();
	}

	/** The first pixel of the colour in reading order: for a dot, its top-left corner. */
	private static int[] find(int color) throws Exception {
		int[] rgb = Phone.screen();
		for (int i = 0; i < rgb.length; i++) {
			// The index is split into a column and a row: with a width of 240, index 481 is (1,
			// 2).
			if (rgb[i] == color) return new int[] { i % Phone.width(), i / Phone.width() };
		}
		throw new AssertionError("no pixel of " + Integer.toHexString(color));
	}

	/** The box around every pixel of the colour: left, top, right and bottom. */
	private static int[] bounds(int color) throws Exception {
		int[] rgb = Phone.screen();
		int w = Phone.width();
		// The box starts inverted so that the first matching pixel sets all four sides; with no
		// match it stays as it started.
		int[] box = { w, rgb.length, -1, -1 };
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] == color) {
				box[0] = Math.min(box[0], i % w);
				box[1] = Math.min(box[1], i / w);
				box[2] = Math.max(box[2], i % w);
				box[3] = Math.max(box[3], i / w);
			}
		}
		return box;
	}

	/** Every vertex of the level's map is drawn where the canvas centres it. */
	private static void assertShowsLevel(int level) throws Exception {
		int[][] vertices = mapVertices(level);
		int[] rgb = Phone.screen();
		int w = Phone.width();
		for (int i = 0; i < vertices.length; i++) {
			int x = vertices[i][0];
			int y = vertices[i][1];
			// the cursor can hide one corner of a dot, never both
			assertTrue(rgb[(y - 3) * w + x - 3] == Phone.VERTEX || rgb[(y + 2) * w + x + 2] == Phone.VERTEX);
		}
	}

	/**
	 * Where the canvas centres the vertices of the level's map. Maps start at 0, so the largest
	 * coordinates are the graph's extent.
	 */
	private static int[][] mapVertices(int level) throws Exception {
		DataInputStream map = new DataInputStream(PlayTest.class.getResourceAsStream("/" + level + ".map"));
		// A map is a short count followed by that many x, y pairs of shorts.
		int[][] vertices = new int[map.readShort()][2];
		int width = 0;
		int height = 0;
		for (int i = 0; i < vertices.length; i++) {
			vertices[i][0] = map.readShort();
			vertices[i][1] = map.readShort();
			width = Math.max(width, vertices[i][0]);
			height = Math.max(height, vertices[i][1]);
		}

		for (int i = 0; i < vertices.length; i++) {
			// Each vertex is shifted by half the screen minus half the graph's extent: on a 240 px
			// width with an extent of 100, the offset is 70, so x = 0 is drawn at 70 and x = 100
			// at 170.
			vertices[i][0] += Phone.width() / 2 - width / 2;
			vertices[i][1] += Phone.height() / 2 - height / 2;
		}
		return vertices;
	}

	/** Whether the level's MIDI sequencer runs: the music is heard, which no screen shows. */
	private static boolean musicPlaying() throws Exception {
		Object player = Phone.field("midiPlayer");
		if (player == null) return false;
		// The player has no public state for the test to read, so its sequencer field is read
		// directly; a missing sequencer counts as no music.
		Field sequencer = player.getClass().getDeclaredField("sequencer");
		sequencer.setAccessible(true);
		return sequencer.get(player) != null && ((Sequencer) sequencer.get(player)).isRunning();
	}
}
