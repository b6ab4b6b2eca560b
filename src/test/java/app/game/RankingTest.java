package app.game;

import static app.game.Emulator.FIRE;
import static app.game.Emulator.SOFT_LEFT;
import static app.game.Emulator.SOFT_RIGHT;
import static app.game.Emulator.tap;
import static app.game.Emulator.typeDigits;
import static app.game.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ranking.RankingServer;

/** The online ranking against the stand-in server (stubs/ranking) run in this JVM. */
public class RankingTest {
	private static int port;

	@BeforeClass
	public static void startServer() throws IOException {
		port = RankingServer.start(0);
	}

	@AfterClass
	public static void stopAll() {
		Emulator.stop();
		RankingServer.stop();
	}

	@Before
	public void startGame() {
		RankingServer.reset();
		Emulator.toMainMenu("Ranking-URL", "http://localhost:" + port + "/ranking");
	}

	/** Main menu, Online ranking, then item 0 (command 22, daily test) or 1 (command 21, overall). */
	private static void openRanking(int item) {
		// Only from the main menu is Online ranking (row 3) opened first; otherwise menu 6 is
		// already shown.
		if (GameCanvas.menuId == 0) {
			select(3);
			waitFor(() -> GameCanvas.menuId == 6 && Emulator.canvas().selectedIndex == 0, 5000);
		}
		select(item);
	}

	/** Moves down to the row, one key at a time (the game thread takes the keys), and selects it. */
	private static void select(final int row) {
		final GameCanvas c = Emulator.canvas();
		while (c.selectedIndex < row) {
			final int next = c.selectedIndex + 1;
			// After each tap, the loop waits for the selection to move, so no key is queued before
			// the previous one is taken.
			tap('8');
			waitFor(() -> c.selectedIndex == next, 5000);
		}
		tap(FIRE);
	}

	/** Waits for a dialog of the mode (0 message, 1 question, 2 waiting, 3 text entry) whose text starts so. */
	private static ListScreen await(final int mode, final String text) {
		waitFor(() -> {
			ListScreen d = Emulator.dialog();
			return d != null && d.mode == mode && d.text != null && new String(d.text).startsWith(text);
		}, 20000);
		return Emulator.dialog();
	}

	private static ListScreen awaitList() {
		waitFor(() -> Emulator.dialog() != null && Emulator.dialog().screenType == 8, 20000);
		return Emulator.dialog();
	}

	private static String net(int line) {
		return GameCanvas.netTexts[line];
	}

	private static String typed() {
		return GameCanvas.keyMap.textBuffer.toString();
	}

	private static byte[] reply(int status, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(status);
		out.writeUTF(text);
		return bytes.toByteArray();
	}

	private static byte[] record(String name) throws IOException {
		DataInputStream in = Mid.loadRecord(name);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// Reads until read gives 0 or -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static String savedCode() throws IOException {
		DataInputStream in = Mid.loadRecord("settings");
		// The settings record holds the language byte and then the registered code as a UTF
		// string.
		in.readByte();
		return in.readUTF();
	}

	/** Another player's overall scores, submitted to the stand-in as the game does (type 0, kind 3). */
	private static void submit(String name, int score) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeByte(3);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeShort(0);
		out.writeByte(5);
		out.writeUTF("id");
		out.writeUTF("1.0.0");
		out.writeShort(0);
		for (int i = 0; i < 8; i++) {
			out.writeShort(i == 0 ? score : 0);
		}
		out.write(new byte[4]);
		assertEquals(0, RankingServer.answer(bytes.toByteArray())[0]);
	}

	@Test
	public void registersByMultiTapAndShowsTheRankingList() throws IOException {
		for (int i = 0; i < 9; i++) {
			// PAQ to PIQ score 100 down to 92. ANA submits 0, so it ranks tenth, and the ten-row
			// list holds all ten players.
			submit("P" + (char) ('A' + i) + "Q", 100 - i);
		}
		openRanking(1);
		// from the menu no connect question: the registration question comes first
		await(1, net(2));
		tap(SOFT_LEFT);
		final ListScreen entry = await(3, net(5));
		waitFor(() -> entry.softKeyState == 4, 2000); // Back only
		typeDigits("266"); // 6 twice in time: N
		assertEquals("AN", typed());
		Emulator.sleep(300); // a few 40 ms frames
		assertEquals(8, entry.softKeyState); // Delete, no OK under 3 letters
		typeDigits("2"); // another key starts a letter
		waitFor(() -> entry.softKeyState == 9, 2000); // OK offered from 3 letters
		typeDigits("7");
		assertEquals("ANAP", typed());
		tap(SOFT_RIGHT); // clear deletes a letter
		assertEquals("ANA", typed());
		synchronized (RankingServer.class) { // the stand-in answers after the waiting screen was seen
			tap(SOFT_LEFT);
			await(2, net(6));
		}
		ListScreen list = awaitList();
		assertEquals("ANA", Mid.registeredCode);
		assertEquals("ANA", savedCode());
		assertEquals(10, GameCanvas.rankEntries.length);
		assertEquals(10, GameCanvas.playerRank);
		ListScreen.Entry mine = GameCanvas.rankEntries[9];
		assertEquals("ANA", mine.name);
		assertEquals(GameCanvas.playerRank, mine.rank);
		assertEquals("PAQ", GameCanvas.rankEntries[0].name);
		assertEquals(100, GameCanvas.rankEntries[0].score);
		Emulator.saveScreen("ranking-list");
		assertTrue(list.scrollable);
		tap('8');
		waitFor(() -> list.scrollOffset > 0, 2000);
		final int down = list.scrollOffset;
		tap('2');
		waitFor(() -> list.scrollOffset < down, 2000);
		tap(SOFT_RIGHT);
		waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuId == 6 && Emulator.dialog() == null, 5000);
	}

	@Test
	public void invalidNameIsAskedAgainAndAProposedNameIsTaken() throws IOException {
		openRanking(0);
		await(1, net(2));
		tap(SOFT_LEFT);
		await(3, net(5));
		typeDigits("2662");
		RankingServer.answerNext(new byte[] {2});
		tap(SOFT_LEFT);
		await(0, net(10));
		tap(SOFT_LEFT);
		await(3, net(5));
		// After an invalid name, the entry starts empty again.
		assertEquals("", typed());
		typeDigits("2266622"); // BOB
		// Status 3 offers a free name; the question shows it upper-cased.
		RankingServer.answerNext(reply(3, "boba"));
		tap(SOFT_LEFT);
		await(1, net(11) + " BOBA");
		tap(SOFT_LEFT); // the proposed name is sent and the stand-in accepts it
		waitFor(() -> "BOBA".equals(Mid.registeredCode), 10000);
		assertEquals("BOBA", savedCode());
	}

	@Test
	public void serverMessageCancelWrongCodeAndAssignedCode() throws IOException {
		// 1: a message, and back to the menu unregistered
		openRanking(0);
		await(1, net(2));
		// Status 1 answers the registration request itself, before any name is entered.
		RankingServer.answerNext(new byte[] {1});
		tap(SOFT_LEFT);
		await(0, net(9));
		tap(SOFT_LEFT);
		Emulator.waitForMainMenu();
		// clear on an empty entry cancels
		openRanking(0);
		await(1, net(2));
		tap(SOFT_LEFT);
		await(3, net(5));
		tap(SOFT_RIGHT);
		Emulator.waitForMainMenu();
		// 5: wrong code
		openRanking(0);
		await(1, net(2));
		tap(SOFT_LEFT);
		await(3, net(5));
		typeDigits("2662");
		RankingServer.answerNext(new byte[] {5});
		tap(SOFT_LEFT);
		await(0, net(12));
		tap(SOFT_LEFT);
		Emulator.waitForMainMenu();
		assertEquals("", Mid.registeredCode);
		assertEquals("", savedCode());
		// 4: the server assigns a code, and the ranking follows
		openRanking(0);
		await(1, net(2));
		RankingServer.answerNext(reply(4, "zed"));
		tap(SOFT_LEFT);
		await(0, net(13) + " ZED");
		tap(SOFT_LEFT);
		awaitList();
		assertEquals("ZED", savedCode());
		assertEquals(1, GameCanvas.rankEntries.length);
		assertEquals("ZED", GameCanvas.rankEntries[0].name);
		assertEquals(1, GameCanvas.playerRank);
	}

	@Test
	public void serverDownAsksToRetryAndLosesNothing() throws IOException {
		openRanking(0);
		await(1, net(2));
		RankingServer.answerNext(reply(4, "zed"));
		tap(SOFT_LEFT);
		await(0, net(13));
		tap(SOFT_LEFT);
		awaitList();
		tap(SOFT_RIGHT);
		waitFor(() -> GameCanvas.gameState == 1 && Emulator.dialog() == null, 5000);
		byte[] settings = record("settings");
		byte[] progress = record("mou");
		short[] best = GameCanvas.bestScores.clone();
		boolean[] unlocked = GameCanvas.unlocked.clone();
		RankingServer.stop();
		try {
			openRanking(0);
			String retry = net(7) + ". " + net(14);
			ListScreen first = await(1, retry);
			tap(SOFT_LEFT); // try again: refused again
			// Waits for a new dialog object, so the next await does not match the first question
			// again.
			waitFor(() -> Emulator.dialog() != first, 5000);
			await(1, retry);
			tap(SOFT_RIGHT);
			Emulator.waitForMainMenu();
		} finally {
			// Restarted on the same port, because later starts still use the URL with this port.
			RankingServer.start(port);
		}
		assertEquals("ZED", Mid.registeredCode);
		assertArrayEquals(settings, record("settings"));
		assertArrayEquals(progress, record("mou"));
		assertArrayEquals(best, GameCanvas.bestScores);
		assertTrue(java.util.Arrays.equals(unlocked, GameCanvas.unlocked));
	}
}
