import static org.junit.Assert.*;

import org.junit.Test;

/** Playing: random and shipped levels, keys and touch, winning, pause and music. */
public class PlayTest {

	@Test
	public void randomLevelHasNoTimerAndIsSolvedWithoutARecord() throws Exception {
		Phone.firstStart();
		Phone.toMenu(false);
		byte[] times = Phone.record("UHighscores");
		MenuTest.openFromMenu(3);
		Phone.waitFrames(3);
		assertTrue(Phone.count(Phone.VERTEX) > 0);
		Thread.sleep(1100);
		assertFalse(Phone.shows("00:00") || Phone.shows("00:01"));

		Phone.stackVertices();
		assertTrue(Phone.shows("Уровень пройден"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.shows("Случайный уровень"));
		assertArrayEquals(times, Phone.record("UHighscores"));
		assertArrayEquals(new byte[] { 0 }, Phone.record("Save"));
	}
}
