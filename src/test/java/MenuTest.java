/*
 * Drives the real game through Phone and checks the screens outside play. Each test starts with
 * the record stores deleted and reaches the menu by answering the sound question. It then presses
 * keys or taps, and checks the white text on the screen and the bytes in the Save, Setting and
 * UHighscores stores. openFromMenu assumes the cursor is on the first menu item, and bestTimes
 * builds a UHighscores record in the layout the game writes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The screens around the game: start, menu, settings, texts, exit and saves. */
public class MenuTest {

	@Test
	public void startShowsBothSplashesThenAsksForSound() throws Exception {
		Phone.firstStart();
		int x = Phone.width() / 2;
		int y = Phone.height() / 2;
		long start = System.currentTimeMillis();
		// The centre pixel is read as soon as Main shows its canvas, so it must still have the
		// first splash's colour; the busy loop then waits for the first change of screen.
		assertEquals(0x2266aa, Phone.pixel(x, y));
		while (Phone.pixel(x, y) == 0x2266aa) { }
		// start is taken after the canvas is shown and stateChangeTime is set before that, so the
		// measured time is a little under Main's 1500 ms; 1300 leaves room for this.
		assertTrue(System.currentTimeMillis() - start > 1300);
		assertEquals(0xaa6622, Phone.pixel(x, y));

		Phone.waitFor("Включить звук?", 2000);
		assertTrue(Phone.shows("Да") && Phone.shows("Нет"));
		// The right soft key answers "Нет", which is why the settings screen then reads "Звук
		// Выкл".
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("Продолжить", 1000);
		openFromMenu(4);
		assertTrue(Phone.shows("Звук Выкл"));
	}

	@Test
	public void menuMovesWrapsAndOpens() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		// Only the chosen row is drawn in white, so shows() tells which item the cursor is on: one
		// DOWN from the first item lands on the second.
		Phone.press(Phone.DOWN);
		assertTrue(Phone.shows("Новая игра"));
		Phone.press(Phone.UP);
		// Two UPs from the second item pass the first and wrap to the last item; the DOWN after
		// that wraps back to the first.
		Phone.press(Phone.UP);
		assertTrue(Phone.shows("Выход"));
		Phone.press(Phone.DOWN);
		assertTrue(Phone.shows("Продолжить"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.shows("1 уровень"));
		assertTrue(Phone.shows("Гл. Меню"));
	}

	@Test
	public void settingsToggleSoundAndSaveOnReturn() throws Exception {
		Phone.firstStart();
		Phone.toMenu(true);
		openFromMenu(4);
		assertTrue(Phone.shows("Звук Вкл"));
		// FIRE toggles the sound, UP only moves the cursor, and the right soft key toggles it
		// back.
		Phone.press(Phone.FIRE);
		assertTrue(Phone.shows("Звук Выкл"));
		Phone.press(Phone.UP);
		assertTrue(Phone.shows("Звук Выкл"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.shows("Звук Вкл"));
		// The toggles are kept in memory only; the store still holds the first-start bytes until
		// the screen is left.
		assertArrayEquals(new byte[] { 0, 1 }, Phone.record("Setting"));

		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Продолжить"));
		// Leaving with the left soft key writes the settings, and the first byte now holds the
		// sound turned on.
		assertArrayEquals(new byte[] { 1, 1 }, Phone.record("Setting"));
	}

	@Test
	public void highScoresListEveryLevelAndScroll() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		openFromMenu(5);
		assertTrue(Phone.shows("1 уровень  -"));
		// Holding UP on the first row does not scroll above it; 400 frames of DOWN are enough to
		// reach the 15th row and push the first one off the screen.
		Phone.hold(Phone.UP, 30);
		assertTrue(Phone.shows("1 уровень  -"));
		assertFalse(Phone.shows("15 уровень  -"));
		Phone.hold(Phone.DOWN, 400);
		assertTrue(Phone.shows("15 уровень  -"));
		assertFalse(Phone.shows("1 уровень  -"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Продолжить"));
	}

	@Test
	public void helpScrollsAndReturns() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		openFromMenu(6);
		assertTrue(Phone.shows("Помощь"));
		Phone.hold(Phone.DOWN, 20);
		assertFalse(Phone.shows("Помощь"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Продолжить"));
	}

	@Test
	public void aboutNamesTheAuthorAndReturns() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		openFromMenu(7);
		assertTrue(Phone.shows("Автор: RiverFox"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Продолжить"));
	}

	@Test
	public void exitAsksFirstThenDestroysTheMIDlet() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		// On the menu the left soft key asks about exit, and the right soft key cancels back to
		// the menu.
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.shows("Вы уверены?"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.shows("Продолжить") && Phone.shows("Выбор"));

		openFromMenu(8);
		assertTrue(Phone.shows("Вы уверены?"));
		assertTrue(Phone.currentMIDlet() instanceof Main);
		Phone.press(Phone.LEFT_SOFT);
		// The MIDlet is destroyed from the canvas's own thread, so the test polls for up to 3 s
		// instead of checking once.
		long end = System.currentTimeMillis() + 3000;
		while (Phone.currentMIDlet() instanceof Main && System.currentTimeMillis() < end) Thread.sleep(10);
		assertFalse(Phone.currentMIDlet() instanceof Main);
	}

	@Test
	public void savesAreCreatedOnTheFirstStartAndLoadedOnTheNext() throws Exception {
		Phone.firstStart();
		// A first start writes each of the three stores: level progress 0, the settings, and a "-"
		// for each of the 15 levels.
		assertArrayEquals(new byte[] { 0 }, Phone.record("Save"));
		assertArrayEquals(new byte[] { 0, 1 }, Phone.record("Setting"));
		assertArrayEquals(bestTimes("-"), Phone.record("UHighscores"));

		byte[] times = bestTimes("01:05");
		Phone.setRecord("UHighscores", times);

		// start() keeps the stores, so the game must load the record set above and not overwrite
		// it.
		Phone.start();
		Phone.toMenu(false);
		assertArrayEquals(times, Phone.record("UHighscores"));
		assertArrayEquals(new byte[] { 0 }, Phone.record("Save"));
		openFromMenu(5);
		assertTrue(Phone.shows("1 уровень  01:05"));
	}

	@Test
	public void tapsOnTheBottomStripActAsSoftKeys() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		// A tap 3 px above the bottom edge falls in the soft-key strip, while the mid-screen tap
		// does nothing.
		int bottom = Phone.height() - 3;
		Phone.tap(Phone.width() / 4, Phone.height() / 2);
		assertTrue(Phone.shows("Продолжить"));
		Phone.tap(Phone.width() / 4, bottom);
		assertTrue(Phone.shows("Вы уверены?"));
		// The right quarter of the strip first cancels the exit question, then acts as the right
		// soft key on the chosen item and opens the level list.
		Phone.tap(Phone.width() * 3 / 4, bottom);
		assertTrue(Phone.shows("Продолжить"));
		Phone.tap(Phone.width() * 3 / 4, bottom);
		assertTrue(Phone.shows("1 уровень"));
	}

	/** Moves down from the first menu item to the given one and opens it with fire. */
	static void openFromMenu(int item) throws Exception {
		// Starting from item 1, item n needs n - 1 DOWN presses: item 4 takes three.
		for (int i = 1; i < item; i++) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	/** A best-times record as the game writes it: level 1 has the time, the others "-". */
	static byte[] bestTimes(String first) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeUTF writes a 2-byte length and then the bytes, so "-" takes 3 bytes; with the 14 in
		// the loop there are 15 strings, one per level.
		out.writeUTF(first);
		for (int i = 1; i < 15; i++) out.writeUTF("-");
		return bytes.toByteArray();
	}
}
