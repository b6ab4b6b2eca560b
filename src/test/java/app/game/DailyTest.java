package app.game;

import static app.game.Emulator.*;
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The daily test, the progress chart, the medal and best-score tables. */
public class DailyTest {

	/**
	 * Every wait fails the test after 60 s.
	 */
	private static void until(Condition c) {
		waitFor(c, 60000);
	}

	private static String line(int i) {
		return GameCanvas.textLines[i];
	}

	private static String shown() {
		until(() -> dialog() != null);
		return new String(dialog().text);
	}

	/**
	 * While a dialog is up, the screen has not settled in that state.
	 */
	private static boolean at(int state, int sub) {
		return GameCanvas.gameState == state && GameCanvas.subState == sub && dialog() == null;
	}

	/** Cheat mode, typed in a menu: in a round, 2 then ends it with 30 right answers. */
	private static void cheat() {
		// The digits must be typed while a menu is shown.
		typeDigits("97103");
		until(() -> canvas().cheatActive);
	}

	/** Main menu, Play, Daily test, Yes to the start question. */
	private static void startDaily() {
		tap(FIRE);
		until(() -> GameCanvas.menuId == 1);
		tap(FIRE);
		assertEquals(line(62), shown());
		answer(SOFT_LEFT);
	}

	/** Reads the game's instructions and waits until the round takes answers. */
	private static void startRound() {
		until(() -> dialog() != null && GameCanvas.gameState == 2);
		answer(FIRE);
		until(() -> at(2, 9));
	}

	private static int resultScore;

	/** Ends the round (cheat key 2), leaves its results and gives the messages shown after them. */
	private static List<String> endRound() {
		tap('2');
		until(() -> at(4, 2));
		// Read before FIRE leaves the results screen.
		resultScore = GameCanvas.lastScore;
		tap(FIRE);
		List<String> messages = new ArrayList<String>();
		while (true) {
			// Each FIRE can bring another message; the list ends when state 4 is left.
			until(() -> dialog() != null || GameCanvas.gameState != 4);
			if (dialog() == null) {
				return messages;
			}
			messages.add(shown());
			answer(FIRE);
		}
	}

	/** Plays the four rounds of a daily test; returns the messages after the last one. */
	private static List<String> playDaily() {
		List<String> last = null;
		for (int g = 0; g < 4; g++) {
			startRound();
			// level >> 1 is the category, so the four rounds come in category order.
			assertEquals("one game of each category in turn", g, GameCanvas.level >> 1);
			last = endRound();
			assertTrue(resultScore > 0);
			assertEquals("round scored", resultScore, GameCanvas.scores[g]);
		}
		return last;
	}

	private static short[] entry(int slot) {
		short[] e = new short[4];
		// Four shorts per day, so slot s starts at s * 4; 120 shorts hold 30 days.
		System.arraycopy(GameCanvas.history, slot << 2, e, 0, 4);
		return e;
	}

	@Test
	public void dailyTestRunsToTheChartOnceADay() {
		toMainMenu();
		cheat();
		startDaily();
		assertEquals("first day", line(47), shown());
		answer(FIRE);
		until(() -> GameCanvas.gameState != 1);
		assertEquals(2, GameCanvas.dailyState);
		List<String> after = playDaily();
		for (int i = 82; i <= 86; i++) {
			assertFalse("no earlier days to compare with", after.contains(line(i)));
		}
		until(() -> at(9, 1));
		// the summary bar of Operators (game 2, difficulty 0) is scaled to its top threshold 600
		assertEquals(600, GameCanvas.topThresholds[1]);
		for (int i = 0; i < 4; i++) {
			assertTrue("summary bar " + i, GameCanvas.layout[5 + i] > 0);
		}
		// Copied because scores changes in later rounds.
		short[] today = GameCanvas.scores.clone();
		assertEquals(1, GameCanvas.historyHead);
		assertEquals(2, GameCanvas.historyCount);
		assertArrayEquals(today, entry(1));

		tap('5');
		until(() -> at(6, 6));
		assertEquals("two days plotted", 8, GameCanvas.layout[13]);
		assertFalse(GameCanvas.unlocked[3]);
		tap('5');
		assertEquals(line(59) + line(64), shown());
		answer(FIRE);
		assertTrue("Balance awarded", GameCanvas.unlocked[3]);
		assertEquals("online ranking offered", GameCanvas.netTexts[0], shown());
		answer(SOFT_RIGHT);
		waitForMainMenu();

		// saved: end, forget it here, start again and read it back
		stop();
		// Cleared here so the checks after restart show the values were read back from the record
		// store.
		GameCanvas.historyHead = GameCanvas.historyCount = GameCanvas.lastDay = 0;
		GameCanvas.history = new short[120];
		GameCanvas.unlocked[3] = false;
		restart();
		answer(FIRE);
		answer(SOFT_RIGHT);
		until(() -> at(7, 1));
		tap(FIRE);
		waitForMainMenu();
		assertEquals(1, GameCanvas.historyHead);
		assertEquals(2, GameCanvas.historyCount);
		assertArrayEquals(today, entry(1));
		assertTrue(GameCanvas.unlocked[3]);
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), GameCanvas.lastDay);

		// the same day again: a replay, no notice, no new entry, back to the menu
		cheat();
		startDaily();
		until(() -> GameCanvas.gameState == 2);
		assertEquals(1, GameCanvas.dailyState);
		playDaily();
		waitForMainMenu();
		assertEquals(1, GameCanvas.historyHead);
		assertEquals(2, GameCanvas.historyCount);
		assertArrayEquals(today, entry(1));
		// A replay writes no entry, so the slot after today stays zero.
		assertArrayEquals(new short[4], entry(2));
	}

	@Test
	public void comparisonReadsTheNewestEntryAndTheRingWrapsAt30() {
		toMainMenu();
		// thirty earlier days (a full ring), the newest at slot 29 averaging 400, the others 1000
		Arrays.fill(GameCanvas.history, (short) 1000);
		// Slot 29 is shorts 116 to 119.
		Arrays.fill(GameCanvas.history, 116, 120, (short) 400);
		GameCanvas.historyHead = 29;
		GameCanvas.historyCount = 30;
		cheat();
		startDaily();
		startRound();
		// quitting from the pause menu asks first; No goes on with the test
		tap(SOFT_RIGHT);
		until(() -> GameCanvas.gameState == 1 && GameCanvas.menuId == 15);
		typeDigits("88");
		tap(FIRE);
		assertEquals(line(78), shown());
		answer(SOFT_RIGHT);
		// No keeps the daily test running.
		assertEquals(2, GameCanvas.dailyState);
		typeDigits("22");
		tap(FIRE);
		until(() -> at(2, 9));
		endRound();
		for (int g = 1; g < 4; g++) {
			startRound();
			List<String> after = endRound();
			if (g == 3) {
				// today's average (about 600) against the newest entry (400), not a mix of slots
				assertTrue(after.toString(), after.contains(line(82)));
			}
		}
		until(() -> at(9, 1));
		// the head wraps to slot 0 after 30 entries
		assertEquals(0, GameCanvas.historyHead);
		assertEquals(30, GameCanvas.historyCount);
		// The new day went to slot 0, the slot after 29.
		assertArrayEquals(GameCanvas.scores, entry(0));
		// the chart reads the ring oldest first across its end: 1000s, then 400, then today
		tap('5');
		until(() -> at(6, 6));
		// One value per plotted day, 30 in all.
		short[] mean = Arrays.copyOfRange(GameCanvas.layout, 134, 164);
		for (int i = 1; i < 28; i++) {
			assertEquals("the means of a full ring stay apart from the plotted values", mean[0], mean[i]);
		}
		assertTrue(Arrays.toString(mean), mean[27] < mean[29] && mean[29] < mean[28]);
	}

	/** The box around the pixels that differ, or null. */
	private static Rectangle changed(BufferedImage a, BufferedImage b) {
		Rectangle box = null;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					// Grows the box to each differing pixel; both images must be the same size.
					box = box == null ? new Rectangle(x, y, 1, 1) : box.union(new Rectangle(x, y, 1, 1));
				}
			}
		}
		return box;
	}

	/** Centre of the box around the pixels that differ. */
	private static Point changedAt(BufferedImage before) throws InterruptedException {
		// Gives the game time to draw the new frame before the screenshot.
		Thread.sleep(200);
		Rectangle box = changed(before, screen());
		assertNotNull("nothing changed on screen", box);
		return new Point((int) box.getCenterX(), (int) box.getCenterY());
	}

	private static void key(char k, int sub) throws InterruptedException {
		tap(k);
		until(() -> GameCanvas.subState == sub);
		// Lets the new view be drawn before the next screenshot.
		Thread.sleep(200);
	}

	@Test
	public void myResultsShowTheChartMedalsAndBestScores() throws Exception {
		toMainMenu();
		tap('8');
		tap(FIRE);
		until(() -> GameCanvas.menuId == 13);
		tap('8');
		tap(FIRE);
		until(() -> at(5, 3));
		// Taken before any medal or best score exists, so the later difference shows only the new
		// one.
		BufferedImage medals0 = screen();
		tap(SOFT_RIGHT);
		tap('8');
		tap(FIRE);
		until(() -> at(5, 4));
		BufferedImage best0 = screen();
		tap(SOFT_RIGHT);
		tap(SOFT_RIGHT);
		waitForMainMenu();

		// practice: Ladder at difficulty 0, 30 right answers: a gold medal and a new best score
		cheat();
		tap('2');
		tap(FIRE);
		tap('8');
		tap(FIRE);
		until(() -> GameCanvas.menuId == 7);
		tap(FIRE);
		tap(FIRE);
		until(() -> GameCanvas.menuId == 12);
		tap(FIRE);
		startRound();
		assertTrue(endRound().contains(line(44)));
		waitForMainMenu();
		assertEquals(1, GameCanvas.rankCounts[0]);
		assertEquals(resultScore, GameCanvas.bestScores[0]);

		// Progress: 6 and 4 step through the four categories, all of them and the average
		tap('8');
		tap(FIRE);
		tap(FIRE);
		until(() -> at(6, 6));
		Thread.sleep(200);
		Set<Integer> views = new HashSet<Integer>();
		for (int sub : new int[] { 7, 2, 3, 4, 5, 6 }) {
			BufferedImage view = screen();
			// A hash of all pixels, so two views count as one only when they look the same.
			views.add(Arrays.hashCode(view.getRGB(0, 0, view.getWidth(), view.getHeight(), null, 0, view.getWidth())));
			key('6', sub);
		}
		assertEquals("six different views", 6, views.size());
		key('4', 5);
		tap(SOFT_RIGHT);
		until(() -> GameCanvas.gameState == 1 && GameCanvas.menuId == 13);

		// Medals: the gold of Ladder is counted in its line and column (176x208 layout)
		tap('8');
		tap(FIRE);
		until(() -> at(5, 3));
		Point medal = changedAt(medals0);
		// The centre may be up to 4 pixels off.
		assertEquals(103, medal.x, 4);
		assertEquals(53, medal.y, 4);
		// the table is taller than the panel: 8 held scrolls to its end, 2 held back to the top
		assertTrue(GameCanvas.layout[1] > 0);
		press('8');
		// layout[1] is how far the table can scroll; at its end slideOffset is that distance,
		// negated.
		waitFor(() -> GameCanvas.slideOffset == -GameCanvas.layout[1], 5000);
		release('8');
		settle();
		press('2');
		waitFor(() -> GameCanvas.slideOffset == 0, 5000);
		release('2');
		settle();
		tap(SOFT_RIGHT);

		// Best scores: Ladder's new best in its line
		tap('8');
		tap(FIRE);
		until(() -> at(5, 4));
		Point best = changedAt(best0);
		assertEquals(131, best.x, 4);
		assertEquals(57, best.y, 4);
	}
}
