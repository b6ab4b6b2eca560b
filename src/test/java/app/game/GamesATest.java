package app.game;

import static app.game.Emulator.*;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Practice games 0-3, each started from the main menu as a player starts it, then one
 * right and one wrong answer keyed in, worked out from what the game shows.
 * The MIDlet starts once (the game keeps its state in statics); each test begins at the main menu.
 */
public class GamesATest {

	/**
	 * One MIDlet serves the whole class, and state left by one test reaches the next, so home()
	 * puts it back before each.
	 */
	@BeforeClass
	public static void boot() {
		toMainMenu();
	}

	@AfterClass
	public static void shutDown() {
		stop();
	}

	/** Back to the main menu as a player goes: a game through its pause menu (Exit), menus with Back. */
	@Before
	public void home() {
		if (GameCanvas.gameState == 2) {
			waitFor(() -> GameCanvas.subState >= 4 && GameCanvas.subState != 14, 30000);
			tap(SOFT_RIGHT);
			select(3); // pause menu: continue, sound, restart, exit
		}
		// Back is tapped until the menu stack is empty; a dialog stops the loop.
		while (GameCanvas.gameState == 1 && dialog() == null && canvas().stackTop >= 0) {
			tap(SOFT_RIGHT);
		}
		waitForMainMenu();
	}

	/**
	 * Main menu: Play, Practice, the game's category, the game, the difficulty; the instructions
	 * dialog answered; then waits through the transition grid and the ready animation for the first
	 * question (state 2, sub-state 9).
	 */
	private static void play(final int game, int difficulty) {
		GameCanvas.unlocked[game * 3 + difficulty] = true; // a fresh save unlocks games 0, 2, 4 and 6 only
		tap(FIRE); // Play
		tap(DOWN);
		tap(FIRE); // Practice
		// Two games per category: game 3 is category 1, second row.
		select(game >> 1); // category
		select(game & 1); // game
		select(difficulty);
		answer(FIRE); // instructions
		waitForQuestion(game);
		assertEquals(0, GameCanvas.correctAnswers);
		assertEquals(0, GameCanvas.mistakes);
	}

	private static void select(int row) {
		for (int i = 0; i < row; i++) {
			tap(DOWN);
		}
		tap(FIRE);
	}

	private static void waitForQuestion(final int game) {
		waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.subState == 9 && GameCanvas.level == game
				&& dialog() == null, 30000);
	}

	/** Waits until the answers are counted, then for the next question. */
	private static void judged(int game, int right, int wrong) {
		waitFor(() -> GameCanvas.correctAnswers == right && GameCanvas.mistakes == wrong, 10000);
		sleep(100); // the frame that counted goes on to leave sub-state 9
		waitForQuestion(game);
		assertEquals(right, GameCanvas.correctAnswers);
		assertEquals(wrong, GameCanvas.mistakes);
	}

	/** Game 0: the walker goes down its line and crosses every rung it meets; key the line it ends on. */
	private static int ladderEnd() {
		short[] l = GameCanvas.layout;
		int column = l[44];
		for (int i = 6; i < 42 && l[i] != 0; i += 3) {
			if (l[i + 1] == column) {
				column = l[i + 2];
			} else if (l[i + 2] == column) {
				column = l[i + 1];
			}
		}
		return column;
	}

	@Test
	public void ladderJudgesTheLineTheWalkerEndsOn() {
		play(0, 0);
		tap('1' + ladderEnd());
		judged(0, 1, 0);
		int lines = 0; // of the new ladder
		while (lines < 6 && GameCanvas.layout[lines] != 0) {
			lines++;
		}
		tap('1' + (ladderEnd() + 1) % lines);
		judged(0, 1, 1);
	}

	/** Game 1 at difficulty 0: one balance; the heavier colour is on the lower side (flag 1 lowers the right). */
	private static int heavyColour(boolean heavy) {
		short[] l = GameCanvas.layout;
		boolean rightLower = l[4] == 1;
		return heavy == rightLower ? l[2] : l[0];
	}

	@Test
	public void balanceJudgesTheHeaviestColour() {
		play(1, 0);
		// Colours 0-3 take keys '2', '4', '6' and '8', so colour 1 is '4'.
		tap('2' + 2 * heavyColour(true));
		judged(1, 1, 0);
		tap('2' + 2 * heavyColour(false));
		judged(1, 1, 1);
	}

	/** Game 2: the bold row, labels "a" and "b=c"; the keys of x + - and their tests. */
	private static final char[] SIGN_KEYS = { '2', '4', '6' };

	private static boolean holds(int sign, int a, int b, int c) {
		// Sign 3 is division, tested as a == b * c so that no quotient is rounded.
		return sign == 0 ? a * b == c : sign == 1 ? a + b == c : sign == 2 ? a - b == c : a == b * c;
	}

	private static char signKey(boolean right) {
		// A layout[20] of 3 gives row 1, which holds labels 3 and 4.
		int row = (GameCanvas.layout[20] + 2) % 4;
		int a = Integer.parseInt(GameCanvas.labels[row * 3]);
		String[] bc = GameCanvas.labels[row * 3 + 1].split("=");
		int b = Integer.parseInt(bc[0]);
		int c = Integer.parseInt(bc[1]);
		for (int sign = 0; sign < 4; sign++) {
			// a wrong sign from x + - only: one of them always fails
			if (right ? holds(sign, a, b, c) : sign < 3 && !holds(sign, a, b, c)) {
				return sign < 3 ? SIGN_KEYS[sign] : '8';
			}
		}
		throw new AssertionError("no sign for " + a + " ? " + b + " = " + c);
	}

	@Test
	public void operatorJudgesTheMissingSign() {
		play(2, 0);
		tap(signKey(true));
		judged(2, 1, 0);
		tap(signKey(false));
		judged(2, 1, 1);
	}

	/** Game 3: the bold row's sum, "a op b=", as the player reads it. */
	private static int sum() {
		int row = (GameCanvas.layout[8] + 2) % 4;
		String s = GameCanvas.labels[row * 2];
		// Drops the trailing "=". The scan starts at 1, so a leading minus belongs to a. For
		// example, "12x3=" gives a = 12, b = 3 and the answer 36.
		s = s.substring(0, s.length() - 1);
		int at = 1;
		while (Character.isDigit(s.charAt(at))) {
			at++;
		}
		int a = Integer.parseInt(s.substring(0, at));
		int b = Integer.parseInt(s.substring(at + 1));
		switch (s.charAt(at)) {
		case '+':
			return a + b;
		case '-':
			return a - b;
		case 'x':
			return a * b;
		default:
			// Division is expected to be exact.
			assertEquals(0, a % b);
			return a / b;
		}
	}

	@Test
	public void arithmeticJudgesTheTypedAnswerAfterOneSecond() {
		play(3, 0);
		String right = String.valueOf(sum());
		typeDigits(right);
		sleep(400); // the answer stands as typed, not yet judged
		int row = (GameCanvas.layout[8] + 2) % 4;
		assertEquals(right, GameCanvas.labels[row * 2 + 1]);
		assertEquals(9, GameCanvas.subState);
		assertEquals(0, GameCanvas.correctAnswers + GameCanvas.mistakes);
		judged(3, 1, 0);
		// One more than the sum, so never right.
		typeDigits(String.valueOf(sum() + 1));
		judged(3, 1, 1);
	}

	@Test
	public void lockedDifficultyShowsItsMessageAndDoesNotStart() {
		tap(FIRE); // Play
		tap(DOWN);
		tap(FIRE); // Practice
		select(0); // category 1
		select(0); // ladder, unlocked
		// -1 is never a difficulty, so finding it unchanged shows the locked row set none.
		GameCanvas.difficulty = -1;
		tap(DOWN);
		tap(FIRE); // the second difficulty, locked on a fresh save
		waitFor(() -> dialog() != null, 10000);
		assertEquals(GameCanvas.textLines[45], new String(dialog().text));
		answer(SOFT_RIGHT); // the message's Back
		waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuId == 12 && dialog() == null, 5000);
		assertEquals(-1, GameCanvas.difficulty);
	}
}
