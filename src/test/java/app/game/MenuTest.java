/*
 * Drives the running game through the emulator by tapping keys, then reads the canvas state to
 * check which menu shows, the selected row, the scroll and the depth of the menu stack. Each test
 * starts at the main menu, and tearDown stops the MIDlet, so no test inherits a running game. The
 * game thread takes keys from a queue, so each check first waits with idle or inMenu until that
 * queue is empty. Reading state straight after tap could catch the menu before the key acted.
 */
package app.game;

import static app.game.Emulator.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/** The menu system, options, the information screens and the cheat code. */
public class MenuTest {

	@After
	public void tearDown() {
		stop();
	}

	private static void keys(int key, int times) {
		for (int i = 0; i < times; i++) {
			tap(key);
		}
	}

	/** Waits until the game thread took every queued key, and one more frame ran. */
	private static void idle() {
		// hasEvents turning false shows only that the queue was emptied; the pause lets the frame
		// that handles the last key finish before state is read.
		waitFor(() -> !GameCanvas.keyMap.hasEvents, 3000);
		sleep(120);
	}

	/**
	 * Waits for the menu id and for no dialog before asserting, since a dialog can sit over the
	 * expected menu. stackTop counts depth from -1: the main menu is -1, Options or Play is 0,
	 * Practice is 1 and its category list is 2.
	 */
	private static void inMenu(int menu, int selected, int firstVisible, int stackTop) {
		waitFor(() -> GameCanvas.menuId == menu && dialog() == null, 3000);
		idle();
		GameCanvas c = canvas();
		assertEquals("menu", menu, GameCanvas.menuId);
		assertEquals("selected", selected, c.selectedIndex);
		assertEquals("first visible", firstVisible, c.firstVisible);
		assertEquals("stack top", stackTop, c.stackTop);
	}

	/**
	 * Needs the main menu with row 0 selected, because Options is two rows down.
	 */
	private static void openOptions() {
		keys(DOWN, 2);
		tap(FIRE);
		inMenu(2, 0, 0, 0);
	}

	@Test
	public void menusOpenScrollAndGoBackUpTheStack() {
		toMainMenu();
		keys(DOWN, 4); // five rows show: the bar on the last one scrolls the list
		inMenu(0, 4, 1, -1);
		assertEquals(5, canvas().lastVisible);
		keys(UP, 2);
		inMenu(0, 2, 1, -1);
		tap(FIRE); // Options
		inMenu(2, 0, 0, 0);
		tap(SOFT_RIGHT); // back: the selection and the scroll come back
		inMenu(0, 2, 1, -1);
		keys(UP, 2);
		inMenu(0, 0, 0, -1);
		tap(FIRE); // Play
		inMenu(1, 0, 0, 0);
		tap(DOWN);
		tap(FIRE); // Practice
		inMenu(7, 0, 0, 1);
		tap(DOWN);
		tap(FIRE); // second category
		inMenu(9, 0, 0, 2);
		tap(SOFT_RIGHT);
		inMenu(7, 1, 0, 1);
		tap(SOFT_RIGHT);
		inMenu(1, 1, 0, 0);
		tap(SOFT_RIGHT);
		inMenu(0, 0, 0, -1);
	}

	@Test
	public void languageSwitchReloadsTheTextsAndKeepsTheChoice() throws IOException {
		toMainMenu();
		openOptions();
		tap(DOWN);
		tap(FIRE); // Language
		inMenu(3, 0, 0, 1);
		tap(DOWN);
		tap(FIRE); // Espanol, then back to Options
		inMenu(2, 1, 0, 0);
		assertEquals(1, Mid.languageIndex);
		assertEquals("Opciones", GameCanvas.textLines[2]);
		assertEquals("Ranking", GameCanvas.netTexts[1]);
		assertTrue(GameCanvas.netTexts[2].startsWith("Para participar"));
		DataInputStream settings = Mid.loadRecord("settings");
		assertEquals(1, settings.readByte());
	}

	@Test
	public void soundQuestionTurnsTheMusicOnAndOff() {
		toMainMenu();
		openOptions();
		tap(FIRE); // Sound
		answer(SOFT_LEFT);
		waitFor(() -> Mid.soundOn, 3000);
		idle();
		assertEquals(GameCanvas.requestedTrack, GameCanvas.currentTrack); // the menu track was chosen
		tap(FIRE);
		answer(SOFT_RIGHT);
		waitFor(() -> !Mid.soundOn, 3000);
		inMenu(2, 0, 0, 0);
	}

	@Test
	public void cheatCodeTogglesCheatModeWhichUnlocksGames() {
		toMainMenu();
		// Kept so the tap below can be shown to change nothing while the cheat is off.
		boolean[] fresh = GameCanvas.unlocked.clone();
		tap('4');
		idle();
		assertArrayEquals(fresh, GameCanvas.unlocked); // no cheat yet

		typeDigits("97103");
		idle();
		assertTrue(canvas().cheatActive);
		tap('4');
		idle();
		for (int i = 0; i < 24; i++) {
			assertTrue("all unlocked " + i, GameCanvas.unlocked[i]);
		}
		// Cleared so that only what key 6 sets is seen: every third flag, at indices 0, 3, 6 and
		// so on up to 21.
		GameCanvas.unlocked = new boolean[24];
		tap('6');
		idle();
		for (int i = 0; i < 24; i++) {
			assertEquals("first difficulty only " + i, i % 3 == 0, GameCanvas.unlocked[i]);
		}

		// The same digits again turn the cheat off, after which key 4 unlocks nothing.
		typeDigits("97103");
		idle();
		assertFalse(canvas().cheatActive);
		GameCanvas.unlocked = new boolean[24];
		tap('4');
		idle();
		assertArrayEquals(new boolean[24], GameCanvas.unlocked);
	}

	@Test
	public void helpShowsTheHowToPlayTextThatScrolls() {
		toMainMenu();
		openOptions();
		keys(DOWN, 2);
		tap(FIRE); // Help
		inMenu(5, 0, 0, 1);
		tap(FIRE); // How to play
		waitFor(() -> dialog() != null, 5000);
		ListScreen help = dialog();
		assertEquals(GameCanvas.textLines[24], new String(help.text));
		assertTrue(help.scrollable);
		tap(DOWN);
		waitFor(() -> help.scrollOffset > 0, 3000);
		tap(SOFT_RIGHT);
		inMenu(5, 0, 0, 1);
	}

	@Test
	public void aboutShowsTheVersionFromTheMidletProperties() {
		toMainMenu("MIDlet-Version", "2.3.4");
		keys(DOWN, 5);
		tap(FIRE); // About
		waitFor(() -> dialog() != null, 5000);
		assertTrue(new String(dialog().text).contains("V.2.3.4"));
		answer(SOFT_RIGHT);
		// As with row 4 earlier, reaching the last visible row scrolls the list one more row, so
		// with row 5 selected the first visible row is 2.
		inMenu(0, 5, 2, -1);
	}

	@Test
	public void moreGamesOpensThePurchasePageAndEndsTheGame() {
		toMainMenu();
		keys(DOWN, 4);
		tap(FIRE); // More games
		answer(SOFT_RIGHT); // no
		// Declining returns to the main menu with row 0 selected and makes no platform request.
		inMenu(0, 0, 0, -1);
		assertTrue(platformRequests.isEmpty());

		keys(DOWN, 4);
		tap(FIRE);
		waitFor(() -> dialog() != null, 5000);
		tap(SOFT_LEFT); // yes (answer() would look for the canvas after the MIDlet ended)
		waitFor(() -> !running(), 5000);
		assertEquals(1, platformRequests.size());
		String url = platformRequests.get(0);
		String prefix = "http://localhost:8765/shop?dat=";
		assertTrue(url, url.startsWith(prefix));
		// Product-Code 1010A0B0C: product 101, then its bytes, 'N', 1 and the int 1001
		byte[] data = Mid.scramble(Base64.getUrlDecoder().decode(url.substring(prefix.length())));
		// The last four bytes, 0, 0, 3 and 0xE9, are the big-endian int 3 * 256 + 233 = 1001.
		assertArrayEquals(new byte[] {0, 101, 0x0A, 0x0B, 0x0C, 78, 1, 0, 0, 3, (byte) 0xE9}, data);
	}
}
