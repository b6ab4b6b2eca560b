package app.game;

import static app.game.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

/** The MIDlet starts to the main menu, keeps settings and progress, pauses and exits. */
public class StartTest {

	@After
	public void tearDown() {
		stop();
	}

	private static String dialogText() {
		waitFor(() -> dialog() != null, 20000);
		return new String(dialog().text);
	}

	/** The title screen (state 7) waits for a key, then the main menu shows. */
	private static void titleToMainMenu() {
		waitFor(() -> GameCanvas.gameState == 7 && GameCanvas.subState == 1, 10000);
		tap(FIRE);
		waitForMainMenu();
	}

	@Test
	public void firstStartAsksTheLanguageLaterStartsUseTheSavedOne() {
		start();
		// Without a saved language, the first start opens the language list (menu 3) instead of
		// the welcome.
		waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuId == 3 && dialog() == null, 20000);
		tap(DOWN);
		waitFor(() -> canvas().selectedIndex == 1, 2000);
		tap(FIRE); // Espanol
		assertTrue(dialogText().startsWith("\u00a1Bienvenido"));
		answer(FIRE);
		assertEquals("\u00bfActivar el sonido?", dialogText());
		answer(SOFT_LEFT);
		waitFor(() -> Mid.soundOn, 2000);
		titleToMainMenu();
		Mid.registeredCode = "R2D2";
		Mid.saveSettings(); // as a successful registration does

		stop(); // before the values in memory are cleared, so that only the record brings them back
		Mid.languageIndex = -1;
		Mid.registeredCode = "";
		restart();
		// the welcome comes straight from the intro (state 0): no language list
		String welcome = dialogText();
		assertEquals(0, GameCanvas.gameState);
		// Index 1, Espanol, comes from the settings record, because it was set to -1 before the
		// restart.
		assertEquals(1, Mid.languageIndex);
		assertTrue(welcome.startsWith("\u00a1Bienvenido"));
		answer(FIRE);
		// the sound question is asked at every start
		assertEquals("\u00bfActivar el sonido?", dialogText());
		answer(SOFT_RIGHT);
		waitFor(() -> !Mid.soundOn, 2000);
		titleToMainMenu();
		assertEquals("R2D2", Mid.registeredCode);
	}

	@Test
	public void progressIsReadBackAfterARestart() {
		toMainMenu();
		// progress left by play; starting the daily test writes the record with today's date
		GameCanvas.unlocked[4] = true;
		GameCanvas.rankCounts[7] = 3;
		GameCanvas.bestScores[2] = 777;
		GameCanvas.history[9] = 55;
		GameCanvas.historyHead = 2;
		GameCanvas.historyCount = 3;
		tap(FIRE); // Play
		waitFor(() -> GameCanvas.menuId == 1, 2000);
		tap(FIRE); // Daily test
		answer(SOFT_LEFT);
		// Leaving state 1 means the daily test began, and the progress record was written by then.
		waitFor(() -> GameCanvas.gameState != 1, 5000);
		Calendar today = Calendar.getInstance();

		stop();
		GameCanvas.unlocked = new boolean[24];
		GameCanvas.rankCounts = new short[24];
		GameCanvas.bestScores = new short[8];
		GameCanvas.history = new short[120];
		GameCanvas.historyHead = GameCanvas.historyCount = 0;
		// Zeroed, so the date checks below can only pass if it is read back from the record.
		GameCanvas.lastDay = GameCanvas.lastMonth = GameCanvas.lastYear = 0;
		GameCanvas.dailyState = 0;
		restart();
		// Welcome first, then the sound question, answered no.
		answer(FIRE);
		answer(SOFT_RIGHT);
		titleToMainMenu();
		assertTrue(GameCanvas.unlocked[4]);
		assertTrue(GameCanvas.unlocked[6]); // a fresh save's unlock
		// Index 5 was never set, so it must stay locked after the read-back.
		assertFalse(GameCanvas.unlocked[5]);
		assertEquals(3, GameCanvas.rankCounts[7]);
		assertEquals(777, GameCanvas.bestScores[2]);
		assertEquals(55, GameCanvas.history[9]);
		assertEquals(2, GameCanvas.historyHead);
		assertEquals(3, GameCanvas.historyCount);
		// Calendar.MONTH counts from 0, so lastMonth is compared in the same 0-based form.
		assertEquals(today.get(Calendar.DAY_OF_MONTH), GameCanvas.lastDay);
		assertEquals(today.get(Calendar.MONTH), GameCanvas.lastMonth);
		assertEquals(today.get(Calendar.YEAR), GameCanvas.lastYear);
		assertEquals(1, GameCanvas.dailyState); // saved today
	}

	@Test
	public void exitFromTheMainMenuEndsTheMidlet() {
		toMainMenu();
		// Six DOWN keys from row 0 reach Exit at row 6.
		for (int i = 0; i < 6; i++) {
			tap(DOWN);
		}
		waitFor(() -> canvas().selectedIndex == 6, 3000); // Exit
		tap(FIRE);
		waitFor(() -> !running(), 5000);
		assertFalse(Mid.running);
		assertFalse(GameCanvas.gameRunning);
	}

	@Test
	public void hidingDuringAMiniGamePausesItAndContinueGoesOn() {
		toMainMenu();
		tap(FIRE); // Play
		waitFor(() -> GameCanvas.menuId == 1, 2000);
		tap(DOWN);
		tap(FIRE); // Practice
		waitFor(() -> GameCanvas.menuId == 7, 2000);
		tap(FIRE); // first category
		waitFor(() -> GameCanvas.menuId == 8, 2000);
		tap(FIRE); // first game
		waitFor(() -> GameCanvas.menuId == 12, 2000);
		tap(FIRE); // first difficulty
		answer(FIRE); // how to play
		waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.subState == 9, 20000);

		canvas().hideNotify(); // as the platform does
		waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuId == 14, 5000);
		// subState 1 is the pause menu shown after hideNotify.
		assertEquals(1, GameCanvas.subState);
		tap(FIRE); // Continue
		waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.subState == 9, 5000);
		// timeUsed only grows while the mini-game runs, so a rise shows the pause ended.
		int used = GameCanvas.timeUsed;
		waitFor(() -> GameCanvas.timeUsed > used, 5000); // the game's clock runs again
	}
}
