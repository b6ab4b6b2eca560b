package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {

	public List activeList = null;
	public static byte state = 0;
	public static byte subState = 0;
	public static byte gameVariant = 0;
	public static byte prevSubState = 0;
	public static byte gameType = 0;
	public static int statusValue;
	public static int sizeValue;
	public static String[] textsAll;
	public static BitmapFont fontBold;
	public static BitmapFont fontSmallOrange;
	public static BitmapFont fontSmallBlue;
	public static KeyMap keyHandler = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	public static Image[] images;
	public static Sprite pauseMenu;
	public static Sprite[] grids;
	public static int[] gridArrowPositions = { -1, -1, -1, -1, -1, -1, -1 };
	public static byte menuMode = 0;
	public static boolean[] unlocked;
	public static short[] levelScores;
	public static short lastDay;
	public static short lastMonth;
	public static short lastYear;
	public static short dailyCount;
	public static short dailyNotice;
	public short[] currentMenuItems;
	public int scrollOffset = 0;
	public int scrollEnd = 0;
	public int selectedIndex = 0;
	public int selectedEntry = -1;
	public static int elapsedTime = 0;
	public static int selectedLevel = -1;
	public static int difficulty = -1;
	public static short challengeType = -1;
	public static int timerValue;
	public static long stateTime = 0L;
	public static short[] bonusScores;
	public static short[] groupSeeds;
	public static byte dailyState = 1;
	public int tickCount;
	// number of menu rows shown at once
	public static int visibleRows = 4;
	public int enterCodeCounter = 0;
	public boolean cheatsAreEnabled = false;
	// key sequence that toggles the cheat mode
	public char[] enterCode = { '9', '7', '1', '0', '3' };
	public static boolean gameRunning = false;
	public static boolean needsRedraw = false;
	public static long totalTime = 0L;
	public static long previousTime;
	public static int timeAccumulator;
	public static int sessionId = 0;
	private static int[] crcTable;
	public static String[] netTexts;
	public static byte infoType;
	public static List.Item[] priceList;
	public static int priceListVersion;

	private void handleMenuKey(char key) {
		switch (key) {
		case '\0':
		case '\u0002':
		case '5':
			executeCommand(currentMenuItems[selectedIndex]);
			break;
		case '\u0001':
			if (selectedEntry >= 0) {
				closeDetails();
				return;
			}
			break;
		case '\u0003':
		case '4':
			if (cheatsAreEnabled) {
				for (int i = 0; i < 24; i++) {
					unlocked[i] = true;
				}
				return;
			}
			break;
		case '\u0004':
		case '6':
			if (cheatsAreEnabled) {
				for (int i = 0; i < 24; i += 3) {
					unlocked[i] = true;
				}
				return;
			}
			break;
		case '\u0005':
		case '2':
			selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
			if (selectedIndex <= scrollOffset) {
				scrollOffset = scrollOffset - 1 >= 0 ? scrollOffset - 1 : 0;
				updateScroll();
				return;
			}
			break;
		case '\u0006':
		case '8':
			selectedIndex = selectedIndex + 1 < currentMenuItems.length ? selectedIndex + 1 : currentMenuItems.length - 1;
			if (selectedIndex >= scrollEnd && currentMenuItems.length > scrollEnd + 1) {
				scrollOffset = scrollOffset + 1 < currentMenuItems.length - visibleRows ? scrollOffset + 1
						: currentMenuItems.length - visibleRows;
				updateScroll();
				return;
			}
			break;
		default:
			break;
		}
	}

	private void startDailyChallenge() {
		int half = selectedLevel >> 1;
		int group = half < 0 ? 0 : half + 1;
		selectedLevel = unlocked[group * 6 + 3] ? (group << 1) + randomInt(0, 1) : group << 1;
		// the hardest unlocked difficulty of the chosen level
		for (int i = 2; i >= 0; i--) {
			if (unlocked[selectedLevel * 3 + i]) {
				difficulty = 0 + i;
				break;
			}
		}
		groupSeeds[group] = (short) generateSeed(true);
		initLevel(true);
		state = 3;
		gameType = 2;
		gameVariant = 1;
	}

	private void executeCommand(int command) {
		if (menuMode == 3) {
			selectItem(selectedIndex);
			if (selectedEntry < 0) {
				List.runPage(0, 3, String.valueOf(textsAll[89]).toCharArray(), textsAll[107].toCharArray(),
						fontSmallOrange, this, 1);
				saveProgress();
				state = 7;
				subState = 0;
				stateTime = 0L;
				return;
			}
			closeDetails();
			return;
		}
		switch (command) {
		case 1:
			openMenu((byte) 1, (byte) 5);
			return;
		case 2:
			openMenu((byte) 2, (byte) 5);
			return;
		case 3:
			openMenu((byte) 3, (byte) 5);
			return;
		case 4:
			saveProgress();
			return;
		case 5:
			openMenu((byte) 5, (byte) 5);
			return;
		case 6:
			openMenu((byte) 6, (byte) 5);
			for (int i = 0; i < bonusScores.length; i++) {
				bonusScores[i] = 0;
			}
			return;
		case 7:
			challengeType = 1;
			openMenu((byte) 7, (byte) 5);
			return;
		case 8:
		case 9:
		case 10:
		case 11:
			openMenu((byte) (8 + selectedIndex), (byte) 5);
			return;
		case 13:
			openMenu((byte) 13, (byte) 5);
			return;
		case 14:
			try {
				if (List.runPage(1, 3, String.valueOf(textsAll[30]).toCharArray(), textsAll[0].toCharArray(),
						fontSmallOrange, this, 5) == 1) {
					openPurchasePage();
					break;
				}
				openMenu((byte) 0, (byte) 1);
				return;
			} catch (Exception e) {
				openMenu((byte) 0, (byte) 1);
				return;
			}
		case 15:
			List.runPage(0, 3, new StringBuffer().append(String.valueOf(textsAll[88])).append("V.")
					.append(Mid.version).append(String.valueOf(textsAll[25])).toString().toCharArray(),
					textsAll[15].toCharArray(), fontSmallOrange, this, 4);
			return;
		case 16:
			if (subState == 1) {
				int answer = 1;
				if (challengeType == 0 && dailyState == 2 && (answer = List.runPage(1, 9,
						String.valueOf(textsAll[78]).toCharArray(), "".toCharArray(), fontSmallOrange, this, 48)) == 1) {
					dailyState = 1;
				}
				if (answer == 1) {
					resetGame();
					clearBoard();
					Session.stop(sessionId, 0, 0, 0, -1);
					selectedLevel = -1;
					state = 1;
					subState = 0;
					selectedEntry = -1;
					openMenu((byte) 0, (byte) 1);
				}
				return;
			}
			Session.stop(sessionId, 0, 0, 0, -1);
			gameRunning = false;
			Mid.running = false;
			ScreenManager.getInstance();
			ScreenManager.getInstance();
			ScreenManager.show(ScreenManager.current());
			ScreenManager.getInstance().activate();
			break;
		case 17:
			if (1 == List.runPage(1, 3, String.valueOf(textsAll[62]).toCharArray(), textsAll[17].toCharArray(),
					fontSmallOrange, this, 5)) {
				Session.stop(sessionId, 0, 0, 0, -1);
				for (int i = 0; i < bonusScores.length; i++) {
					bonusScores[i] = 0;
				}
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int year = calendar.get(Calendar.YEAR);
				selectedEntry = -1;
				// the daily challenge of today was already started
				if (lastDay == day && lastYear == year && lastMonth == month) {
					challengeType = 0;
					startDailyChallenge();
					dailyState = 1;
					return;
				}
				if (dailyCount == 0 && dailyNotice == 1) {
					List.runPage(0, 3, String.valueOf(textsAll[47]).toCharArray(), null, fontSmallOrange, this, 1);
				}
				lastDay = (short) day;
				lastYear = (short) year;
				lastMonth = (short) month;
				challengeType = 0;
				dailyState = 2;
				storeDate();
				startDailyChallenge();
				return;
			}
			closeDetails();
			return;
		case 21:
			state = 8;
			subState = 0;
			infoType = 3;
			return;
		case 22:
			state = 8;
			subState = 0;
			infoType = 1;
			return;
		case 23:
			List.runPage(0, 1, textsAll[24].toCharArray(), textsAll[23].toCharArray(), fontBold, this, 4);
			return;
		case 26:
			subState = prevSubState;
			state = 2;
			return;
		case 31:
		case 32:
		case 33:
			if (!unlocked[selectedLevel * 3 + selectedIndex]) {
				List.runPage(0, 1, String.valueOf(textsAll[45]).toCharArray(), null, fontSmallOrange, this, 4);
				return;
			}
			difficulty = command - 31;
			initLevel(true);
			Session.stop(sessionId, 0, 0, 0, -1);
			state = 3;
			gameType = 2;
			gameVariant = 1;
			selectedEntry = -1;
			return;
		case 34:
			state = 3;
			initLevel(true);
			gameType = 6;
			gameVariant = 0;
			return;
		case 35:
			state = 3;
			initLevel(true);
			gameType = 5;
			gameVariant = 0;
			return;
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
			selectedLevel = command - 63;
			if (unlocked[selectedLevel * 3]) {
				openMenu((byte) 12, (byte) 5);
				return;
			}
			selectedLevel = -1;
			List.runPage(0, 1, String.valueOf(textsAll[46]).toCharArray(), null, fontSmallOrange, this, 4);
			return;
		case 80:
			state = 3;
			initLevel(true);
			gameType = 5;
			gameVariant = 1;
			return;
		case 87:
			initLevel(true);
			state = 3;
			gameType = 2;
			gameVariant = 0;
			return;
		default:
			break;
		}
	}

	/**
	 * Packs the 24 unlock flags into 4 bytes of 6 bits each.
	 */
	private static byte[] packUnlocked() {
		byte[] packed = new byte[4];
		int index = 0;
		for (int i = 0; i < 4; i++) {
			packed[i] = (byte) (((unlocked[index] ? 1 : 0) << 5) + ((unlocked[index + 1] ? 1 : 0) << 4)
					+ ((unlocked[index + 2] ? 1 : 0) << 3) + ((unlocked[index + 3] ? 1 : 0) << 2)
					+ ((unlocked[index + 4] ? 1 : 0) << 1) + (unlocked[index + 5] ? 1 : 0));
			index += 6;
		}
		return packed;
	}

	private void checkCheatCode(char key) {
		if (key == enterCode[enterCodeCounter]) {
			enterCodeCounter++;
			if (enterCodeCounter != enterCode.length) {
				return;
			}
			cheatsAreEnabled = !cheatsAreEnabled;
		}
		enterCodeCounter = 0;
	}

	public final void gameLoop() {
		keyHandler.reset();
		previousTime = System.currentTimeMillis();
		timeAccumulator = 0;
		gameRunning = true;
		while (gameRunning) {
			needsRedraw = false;
			int accumulated = (int) (timeAccumulator + frameDelta());
			// one update per 40 ms of elapsed time
			while (true) {
				timeAccumulator = accumulated;
				if (timeAccumulator <= 40 || !gameRunning) {
					break;
				}
				needsRedraw = true;
				update();
				accumulated = timeAccumulator - 40;
			}
			if (needsRedraw) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		keyHandler.reset();
		Session.stop(sessionId, 0, 0, 0, -1);
		sessionId = 0;
	}

	public static long frameDelta() {
		long now = System.currentTimeMillis();
		long delta = now - previousTime;
		previousTime = now;
		totalTime += delta;
		if (delta > 2000L) {
			Mid.onLongPause();
		}
		if (delta < 80L) {
			return delta;
		}
		return 80L;
	}

	/**
	 * Replaces palette entries in the PLTE chunk of PNG data and updates the chunk CRC.
	 * Each color row holds the palette index and its red, green and blue values.
	 */
	public static boolean recolorPng(byte[] png, short[][] colors) {
		int offset = 8;
		while (true) {
			if (offset >= png.length) {
				return false;
			}
			int length = (png[offset] << 24) + (png[offset + 1] << 16) + (png[offset + 2] << 8) + (png[offset + 3] & 0xff);
			if (png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69) {
				int palette = offset + 8;
				for (int i = 0; i < colors.length; i++) {
					int pos = palette + colors[i][0] * 3;
					png[pos] = (byte) (colors[i][1] & 0xff);
					png[pos + 1] = (byte) (colors[i][2] & 0xff);
					png[pos + 2] = (byte) (colors[i][3] & 0xff);
				}
				long crc = crc32(png, offset + 4, length + 4);
				int crcPos = offset + 8 + length;
				png[crcPos] = (byte) (int) ((crc & ~0xffffffL) >> 24);
				png[crcPos + 1] = (byte) (int) ((crc & 0xff0000L) >> 16);
				png[crcPos + 2] = (byte) (int) ((crc & 0xff00L) >> 8);
				png[crcPos + 3] = (byte) (int) (crc & 0xffL);
				return true;
			}
			offset = offset + 8 + length + 4;
		}
	}

	private static long crc32(byte[] data, int start, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int value = n;
				int bit = 8;
				while (--bit >= 0) {
					if ((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
						continue;
					}
					value >>>= 1;
				}
				crcTable[n] = value;
			}
		}
		int crc = -1;
		while (--length >= 0) {
			crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >>> 8;
		}
		return ~crc & 0xffffffffL;
	}

	/**
	 * Splits the text at the separator; empty parts become null.
	 */
	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int index = text.indexOf(separator);
		while (index >= 0) {
			String part = text.substring(start, index);
			if (part.equals("")) {
				part = null;
			}
			parts.addElement(part);
			start = index + 1;
			index = text.indexOf(separator, start);
		}
		String part = text.substring(start, text.length());
		if (part.equals("")) {
			part = null;
		}
		parts.addElement(part);
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) parts.elementAt(i);
		}
		return result;
	}

	private void writeRequest(byte type, DataOutputStream stream) throws IOException {
		stream.writeByte(type);
		Session.prepare();
		Session.writeHeader(stream);
		stream.writeByte(5);
		stream.write(Mid.encodeString(Mid.clientId));
		stream.write(Mid.encodeString(Mid.version));
		short bonus = 0;
		for (int i = 0; i < 4; i++) {
			bonus += bonusScores[i];
		}
		stream.writeShort(bonus);
		for (int i = 0; i < 8; i++) {
			stream.writeShort(levelScores[i]);
		}
		stream.write(packUnlocked());
	}

	private boolean readPriceList(ByteArrayInputStream stream) throws IOException {
		DataInputStream input = new DataInputStream(stream);
		byte count = input.readByte();
		if (count == 0) {
			priceList = new List.Item[0];
		}
		if (count != 0) {
			priceListVersion = input.readInt();
			priceList = new List.Item[count];
			for (int i = 0; i < priceList.length; i++) {
				priceList[i] = new List.Item();
				priceList[i].id = input.readInt();
				priceList[i].title = Mid.readString(stream);
				byte[] code = new byte[3];
				input.read(code);
				priceList[i].code = new String(code);
				priceList[i].value = input.readInt();
			}
		}
		return true;
	}

	private int showQuestion(String text) {
		return List.runPage(1, 3, text.toCharArray(), textsAll[6].toCharArray(), fontSmallOrange, this, 5);
	}

	private void waitFor(String text, Thread thread) throws Exception {
		List.runAndWait(text.toCharArray(), textsAll[6].toCharArray(), fontSmallOrange, thread, this);
	}

	private void showMessage(String text) {
		List.runPage(0, 3, text.toCharArray(), textsAll[6].toCharArray(), fontSmallOrange, this, 1);
	}

	private String inputText(String text) {
		return List.runInput(text.toCharArray(), textsAll[6].toCharArray(), fontSmallOrange, this, 3, 8);
	}

	private static void closeSession(Session session) {
		if (session != null && session.input != null) {
			try {
				session.input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (session != null && session.connection != null) {
			try {
				((Connection) session.connection).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.gc();
	}

	private boolean register() {
		if (!Mid.registeredCode.equals("")) {
			return true;
		}
		if (showQuestion(netTexts[2]) == 2) {
			return false;
		}
		Session session = null;
		attempts: {
			try {
				boolean done = false;
				do {
					if (done) {
						break attempts;
					}
					session = new Session(3, new ByteArrayOutputStream());
					Thread thread = new Thread(session);
					thread.start();
					waitFor(netTexts[8], thread);
					if (session.status == 0) {
						closeSession(session);
						return askCode();
					}
					done = handleError(session);
					closeSession(session);
				} while (Mid.registeredCode.equals(""));
				Mid.saveSettings();
				return true;
			} catch (Exception e) {
				showMessage(new StringBuffer().append("-1: ").append(netTexts[7]).toString());
				closeSession(session);
				return false;
			}
		}
		closeSession(session);
		return false;
	}

	private boolean askCode() {
		Mid.enteredCode = inputText(netTexts[5]);
		if (!Mid.enteredCode.equals("")) {
			return sendCode();
		}
		return false;
	}

	private boolean sendCode() {
		Session session = null;
		try {
			boolean done = false;
			while (!done) {
				session = new Session(2, new ByteArrayOutputStream());
				Thread thread = new Thread(session);
				session.output.write(Mid.enteredCode.getBytes());
				thread.start();
				waitFor(netTexts[6], thread);
				if (session.status == 0) {
					Mid.registeredCode = Mid.enteredCode;
					Mid.saveSettings();
					closeSession(session);
					return true;
				}
				done = handleError(session);
				closeSession(session);
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-2: ").append(netTexts[7]).toString());
			closeSession(session);
			return false;
		}
		closeSession(session);
		return false;
	}

	private boolean sendRequest(byte type) {
		Session session = null;
		try {
			boolean done = false;
			while (!done) {
				session = new Session(0, new ByteArrayOutputStream());
				Thread thread = new Thread(session);
				DataOutputStream stream = new DataOutputStream(session.output);
				writeRequest(type, stream);
				thread.start();
				waitFor(netTexts[6], thread);
				stream.close();
				if (session.status == 0) {
					boolean result = readPriceList(session.input);
					closeSession(session);
					return result;
				}
				done = handleError(session);
				closeSession(session);
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-3: ").append(netTexts[7]).toString());
			closeSession(session);
			return false;
		}
		closeSession(session);
		return false;
	}

	/**
	 * Reacts to a failed request; returns true when no retry should follow.
	 */
	private boolean handleError(Session session) throws Exception {
		switch (session.status) {
		case 1:
			showMessage(netTexts[9]);
			return true;
		case 2:
			showMessage(netTexts[10]);
			askCode();
			return true;
		case 3:
			Mid.enteredCode = Mid.readString(session.input).toUpperCase();
			if (showQuestion(new StringBuffer().append(netTexts[11]).append(" ").append(Mid.enteredCode).toString()) == 2) {
				askCode();
				return true;
			}
			break;
		case 4:
			Mid.registeredCode = Mid.readString(session.input).toUpperCase();
			Mid.saveSettings();
			showMessage(new StringBuffer().append(netTexts[13]).append(" ").append(Mid.registeredCode).toString());
			return true;
		case 5:
			showMessage(netTexts[12]);
			Mid.enteredCode = "";
			return true;
		case 6:
			if (showQuestion(new StringBuffer().append(String.valueOf((byte) session.input.read())).append(": ")
					.append(netTexts[7]).append(". ").append(netTexts[14]).toString()) == 2) {
				return true;
			}
			break;
		default:
			if (showQuestion(new StringBuffer().append(netTexts[7]).append(". ").append(netTexts[14]).toString()) == 2) {
				return true;
			}
			break;
		}
		return false;
	}

	private static void openPurchasePage() throws Exception {
		try {
			int product = Integer.parseInt(Mid.productCode.substring(0, 3));
			byte[] data = hexToBytes(Mid.productCode.substring(3));
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			stream.writeShort(product);
			stream.write(data);
			stream.write(78);
			stream.write(1);
			stream.writeInt(1001);
			String encoded = Mid.encode(Mid.scramble(buffer.toByteArray()), false);
			((MIDlet) Mid.instance).platformRequest(new StringBuffer().append(Mid.purchaseUrl).append("?dat=")
					.append(encoded).toString());
			gameRunning = false;
			Mid.running = false;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int pos = i * 2;
			bytes[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
		}
		return bytes;
	}
}
