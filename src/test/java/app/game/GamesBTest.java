package app.game;

import static app.game.Emulator.DOWN;
import static app.game.Emulator.FIRE;
import static app.game.Emulator.SOFT_RIGHT;
import static app.game.Emulator.answer;
import static app.game.Emulator.dialog;
import static app.game.Emulator.tap;
import static app.game.Emulator.toMainMenu;
import static app.game.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Games 4-7 started from the practice menu and played with keys, the results screen after time
 * over, and the pause menu. The game thread runs its own key handling and update.
 */
public class GamesBTest {
	/** The key for arrow (or colour) 0..3 in games 4 and 5: 2 up, 6 right, 8 down, 4 left. */
	private static final char[] ARROW_KEYS = { '2', '6', '8', '4' };

	/**
	 * A fresh MIDlet with empty storage for each test, so unlocks and scores never carry over.
	 */
	@Before
	public void toTheMainMenu() {
		toMainMenu();
	}

	/** Taps a key and waits until the game has taken it (its queue holds only 16 events). */
	private static void key(int keyCode) {
		tap(keyCode);
		// Waiting for the queue to drain keeps quick runs of keys from overflowing it.
		waitFor(() -> !GameCanvas.keyMap.hasEvents, 5000);
	}

	private static void waitForMenu(final int id) {
		waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuId == id && dialog() == null, 20000);
	}

	private static void waitForAnswer() {
		waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.subState == 9, 30000);
	}

	private static void select(int downs) {
		for (int i = 0; i < downs; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	private static void typeCode(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i));
		}
	}

	/** In the main menu: the cheat code, 4 (unlock everything), the cheat code again (cheat off). */
	private static void unlockAll() {
		typeCode("97103");
		key('4');
		typeCode("97103");
		// Index 23 is game 7 at difficulty 2, the last value of game * 3 + difficulty.
		assertTrue(GameCanvas.unlocked[23]);
		assertFalse(Emulator.canvas().cheatActive);
	}

	/**
	 * From the main menu: Play, Practice, the game's category, the game, the difficulty; the
	 * instructions answered; then the transition grid and the ready animation, up to the first answer.
	 */
	private static void startGame(int game, int difficulty) {
		select(0);
		waitForMenu(1);
		select(1);
		waitForMenu(7);
		select(game >> 1);
		waitForMenu(8 + (game >> 1));
		select(game & 1);
		waitForMenu(12);
		select(difficulty);
		answer(FIRE);
		waitForAnswer();
		assertEquals(game, GameCanvas.level);
		assertEquals(difficulty, GameCanvas.difficulty);
		assertEquals(0, GameCanvas.correctAnswers + GameCanvas.mistakes);
	}

	private static void waitForCounts(final int right, final int wrong) {
		waitFor(() -> GameCanvas.correctAnswers == right && GameCanvas.mistakes == wrong, 10000);
	}

	@Test
	public void arrowSequenceJudgesTheKeyedSequenceAndTheWindowSlides() {
		unlockAll();
		startGame(4, 2);
		// the arrows shown, keyed back in order: at difficulty 2 the first round has four
		short[] l = GameCanvas.layout;
		assertEquals(4, l[22]);
		for (int i = 0; i < 4; i++) {
			// Arrow i's direction is at index i * 2.
			key(ARROW_KEYS[l[i * 2]]);
		}
		waitForCounts(1, 0);
		waitForAnswer();
		// a right round makes the next one longer: five arrows, more than the window of four
		l = GameCanvas.layout;
		assertEquals(5, l[22]);
		for (int i = 0; i < 4; i++) {
			key(ARROW_KEYS[l[i * 2]]);
		}
		// Four of five arrows keyed: the window slides on and nothing is counted yet.
		waitFor(() -> GameCanvas.layout[20] == 1, 5000);
		assertEquals(1, GameCanvas.correctAnswers);
		assertEquals(0, GameCanvas.mistakes);
		// The fifth arrow is at index 8. The next direction round is wrong, so arrow 3 is answered
		// with '2'.
		key(ARROW_KEYS[(l[8] + 1) % 4]);
		waitForCounts(1, 1);
	}

	@Test
	public void colourGridAsksTheHiddenCellsColour() {
		unlockAll();
		startGame(5, 0);
		short[] l = GameCanvas.layout;
		// layout[25] holds the index in layout of the hidden cell's colour.
		key(ARROW_KEYS[l[l[25]]]);
		waitForCounts(1, 0);
		waitForAnswer();
		l = GameCanvas.layout;
		key(ARROW_KEYS[(l[l[25]] + 1) % 4]);
		waitForCounts(1, 1);
	}

	/** The number of shapes that the question asks about: field 121 of each shape equal to 122. */
	private static int shapesAskedFor(short[] l) {
		int count = 0;
		// Shapes are six shorts each, at most twenty, and a -1 first short ends them. layout[121]
		// picks the field and layout[122] the value asked for.
		for (int i = 0; i < 120 && l[i] != -1; i += 6) {
			if (l[i + l[121]] == l[122]) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void movingShapesTakesTheCount() {
		startGame(6, 0);
		int count = shapesAskedFor(GameCanvas.layout);
		key((char) ('0' + count));
		waitForCounts(1, 0);
		waitForAnswer();
		count = shapesAskedFor(GameCanvas.layout);
		// count % 9 + 1 is a single digit 1-9 that always differs from count: 0 gives 1, 8 gives
		// 9, 9 gives 1.
		key((char) ('0' + count % 9 + 1));
		waitForCounts(1, 1);
	}

	/** Cells filled once the numbered blocks in gone are taken out and the rest have fallen. */
	private static boolean[] fallen(short[] l, List<Integer> gone) {
		int width = l[38];
		int cells = width * l[39];
		int[] owner = new int[cells];
		for (int i = 0; i < cells; i++) {
			// Empty cells (-3) and taken blocks become 0; block numbers start at 1.
			owner[i] = l[i] == -3 || gone.contains((int) l[25 + i]) ? 0 : l[25 + i];
		}
		// A block falls one row at a time, and only while every cell of it has an empty cell or
		// itself below; the last row never falls. This repeats until no block moves.
		for (boolean moved = true; moved;) {
			moved = false;
			for (int b = 1; b <= cells; b++) {
				boolean found = false;
				boolean free = true;
				for (int i = 0; i < cells; i++) {
					if (owner[i] == b) {
						found = true;
						int below = i + width;
						free &= below < cells && (owner[below] == 0 || owner[below] == b);
					}
				}
				if (found && free) {
					// Bottom-up, so a block's lower cells move before its upper cells are written
					// over them.
					for (int i = cells - 1; i >= 0; i--) {
						if (owner[i] == b) {
							owner[i + width] = b;
							owner[i] = 0;
						}
					}
					moved = true;
				}
			}
		}
		boolean[] filled = new boolean[cells];
		for (int i = 0; i < cells; i++) {
			filled[i] = owner[i] != 0;
		}
		return filled;
	}

	private static boolean[] target(short[] l) {
		// The target shape starts at index 13; a cell is filled unless it holds -3.
		boolean[] filled = new boolean[l[38] * l[39]];
		for (int i = 0; i < filled.length; i++) {
			filled[i] = l[13 + i] != -3;
		}
		return filled;
	}

	/**
	 * Block numbers to take out, as many as the round allows: with right, the first choice whose
	 * board falls into the target's shape; otherwise one that never does.
	 */
	private static List<Integer> blocksToTake(short[] l, boolean right, List<Integer> taken) {
		// Depth-first over blocks 1-9, where layout[50] is how many may still be taken. A match
		// stops a branch early, so the wrong search only returns full-size sets that never matched
		// on the way.
		boolean matches = Arrays.equals(fallen(l, taken), target(l));
		if (matches || taken.size() == l[50]) {
			// For a right answer a match is wanted; for a wrong one, the full count taken with no
			// match.
			return matches == right ? taken : null;
		}
		for (int b = 1; b <= 9; b++) {
			if (!taken.contains(b)) {
				List<Integer> next = new ArrayList<Integer>(taken);
				next.add(b);
				List<Integer> found = blocksToTake(l, right, next);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void takeBlocks(boolean right) {
		short[] l = GameCanvas.layout;
		List<Integer> blocks = blocksToTake(l, right, new ArrayList<Integer>());
		assertNotNull(blocks);
		for (int i = 0; i < blocks.size(); i++) {
			if (i > 0) {
				waitForAnswer();
			}
			// each block taken counts down the removals the round allows
			final int left = l[50] - 1;
			key((char) ('0' + blocks.get(i)));
			// layout[50] counting down shows that the game took the block.
			waitFor(() -> GameCanvas.layout[50] == left, 5000);
		}
	}

	@Test
	public void blocksAreJudgedOnceTheyHaveFallen() {
		unlockAll();
		startGame(7, 0);
		takeBlocks(true);
		waitForCounts(1, 0);
		waitForAnswer();
		takeBlocks(false);
		waitForCounts(1, 1);
	}

	private static void waitForResults() {
		waitFor(() -> GameCanvas.gameState == 4 && GameCanvas.subState == 2, 90000);
	}

	/** Waits for a dialog over the game, checks its text and closes it. */
	private static void expectDialog(String text) {
		waitFor(() -> dialog() != null, 20000);
		assertEquals(text, new String(dialog().text));
		answer(FIRE);
	}

	@Test
	public void timeOverScoresAndRanksByTheThresholds() {
		startGame(6, 0);
		// 2 wrong, then 22 right: 22 * 20 - 2 * 15 = 410, the lowest medal threshold of game 6 here
		int rearranged = 0;
		for (int i = 0; i < 24; i++) {
			// at difficulty 0, three rounds in each four ask about the rearranged field
			rearranged += GameCanvas.layout[121];
			if (i % 4 == 3) {
				// After round 3 there are three rearranged rounds, after round 7 six.
				assertEquals("round " + i, (i + 1) / 4 * 3, rearranged);
			}
			boolean right = i >= 2;
			int count = shapesAskedFor(GameCanvas.layout);
			key((char) ('0' + (right ? count : count % 9 + 1)));
			// Wrong rounds 0 and 1 give (0, 1) and (0, 2). Right round i then gives i - 1 right,
			// so round 2 gives 1.
			waitForCounts(right ? i - 1 : 0, right ? 2 : i + 1);
			waitForAnswer();
		}
		// the time bar runs down; time over shows the results
		waitForResults();
		assertTrue(GameCanvas.timeUsed > GameCanvas.timeLimit);
		assertEquals(410, GameCanvas.lastScore);
		assertEquals(2, GameCanvas.rank);
		assertArrayEquals(new short[] { 0, 0, 1 }, Arrays.copyOfRange(GameCanvas.rankCounts, 18, 21));
		key(FIRE);
		expectDialog(GameCanvas.textLines[44]);
		// rank 2 unlocks nothing: straight back to the menu
		Emulator.waitForMainMenu();
		assertEquals(410, GameCanvas.bestScores[6]);
		assertFalse(GameCanvas.unlocked[19]);
	}

	@Test
	public void topRankUnlocksTheNextDifficultyAndALowScoreGetsNothing() {
		typeCode("97103");
		assertTrue(Emulator.canvas().cheatActive);
		startGame(6, 0);
		// the cheat's 2 ends the round with 30 right answers (2 is taken as a count too)
		key('2');
		waitForResults();
		// The same formula as above: 20 per right answer, minus 15 per wrong one.
		int score = 20 * GameCanvas.correctAnswers - 15 * GameCanvas.mistakes;
		assertTrue(score >= 585);
		assertEquals(0, GameCanvas.rank);
		assertArrayEquals(new short[] { 1, 0, 0 }, Arrays.copyOfRange(GameCanvas.rankCounts, 18, 21));
		key(FIRE);
		expectDialog(GameCanvas.textLines[44]);
		expectDialog(GameCanvas.textLines[61] + GameCanvas.textLines[69]);
		Emulator.waitForMainMenu();
		assertTrue(GameCanvas.unlocked[19]);
		assertEquals(score, GameCanvas.bestScores[6]);
		// the difficulty just unlocked starts; the cheat's 4 ends it with 5 right answers
		startGame(6, 1);
		key('4');
		waitForResults();
		assertEquals(3, GameCanvas.rank);
		assertArrayEquals(new short[] { 1, 0, 0 }, Arrays.copyOfRange(GameCanvas.rankCounts, 18, 21));
		key(FIRE);
		// no new best, no medal, nothing unlocked: no dialog on the way to the menu
		Emulator.waitForMainMenu();
		assertEquals(score, GameCanvas.bestScores[6]);
		assertFalse(GameCanvas.unlocked[20]);
	}

	@Test
	public void pauseMenuContinuesAsksSoundRestartsAndExits() throws InterruptedException {
		startGame(6, 0);
		key((char) ('0' + shapesAskedFor(GameCanvas.layout)));
		waitForCounts(1, 0);
		waitForAnswer();
		key(SOFT_RIGHT);
		waitForMenu(14);
		assertArrayEquals(new short[] { 26, 4, 87, 16 }, Emulator.canvas().currentMenu);
		int used = GameCanvas.timeUsed;
		// The time bar stands still while the pause menu shows.
		Thread.sleep(500);
		assertEquals(used, GameCanvas.timeUsed);
		// continue: the same round goes on
		select(0);
		waitForAnswer();
		assertEquals(1, GameCanvas.correctAnswers);
		key(SOFT_RIGHT);
		waitForMenu(14);
		// sound: the question, answered yes
		select(1);
		expectDialog(GameCanvas.textLines[58]);
		assertTrue(Mid.soundOn);
		waitForMenu(14);
		// restart, the row below sound: a new game, no instructions, nothing counted
		select(1);
		waitForAnswer();
		assertEquals(0, GameCanvas.correctAnswers);
		assertTrue(GameCanvas.timeUsed < used);
		key(SOFT_RIGHT);
		waitForMenu(14);
		// exit to the main menu
		select(3);
		Emulator.waitForMainMenu();
		assertEquals(-1, GameCanvas.level);
	}
}
