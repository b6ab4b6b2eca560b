package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. Shows the GameCanvas, runs its loop on a thread of its own and keeps the
 * settings (language, registration code, client id) in the record store "settings".
 */
public final class Mid extends MIDlet implements Runnable {

	/** Record store of the settings */
	private static final String SETTINGS = "settings";

	public static Mid instance;
	/** Cleared when the player quits; the MIDlet ends when the loop stops */
	public static volatile boolean running = false;

	// === From the MIDlet properties (manifest and JAD) ===
	public static String version = "";
	public static String productCode = "";
	public static String purchaseUrl = "";
	public static boolean hasZedLogo;
	/** Intro step 1 draws the zed image; set from Zed-Logo */
	public static boolean ready;
	public static boolean skipIntro;
	public static boolean showEnding;

	// === Settings ===
	/** Chosen language, -1 until chosen */
	public static int languageIndex = -1;
	/** Off until the sound question, which every start asks; no track is chosen during the intro */
	public static boolean soundOn = false;
	public static String registeredCode = "";
	public static String enteredCode = "";
	/** Random id made on the first start, sent with each ranking request */
	public static String clientId = "";

	// === Languages ===
	public static String[] languageCodes = {"en", "es"};
	/** Rows of the language menu */
	public static String[] entries = {"English", "Espa\u00f1ol"};
	/** Title of the language menu, in each language */
	public static String[] titles = {"Language", "Idioma"};
	/** Items of menu 3, one per language; read by GameCanvas's static initialiser */
	public static short[] menuEntries = {0, 1};

	private GameCanvas canvas;
	private volatile boolean pauseRequested;
	private boolean ended;

	/**
	 * Runs again after every pauseApp. Only the first call reads the properties and settings and
	 * starts the game thread.
	 */
	protected void startApp() {
		if (canvas != null) {
			// back from pauseApp: the loop is still running
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		instance = this;
		version = property("MIDlet-Version");
		productCode = property("Product-Code");
		purchaseUrl = property("Purchase-URL");
		hasZedLogo = "true".equals(property("Zed-Logo"));
		ready = hasZedLogo;
		skipIntro = "true".equals(property("Skip-Intro"));
		showEnding = "true".equals(property("Show-Ending"));
		loadSettings();
		// Set before the thread starts, because run() stops as soon as gameLoop returns with
		// running false.
		running = true;
		canvas = new GameCanvas();
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	protected void pauseApp() {
		onHide();
	}

	/** Ends the loop and saves the settings. */
	protected void destroyApp(boolean unconditional) {
		end();
	}

	/** The game thread: runs the loop until the player quits, then ends the MIDlet. */
	public void run() {
		while (true) {
			canvas.gameLoop();
			// gameLoop returned because the player quit or because onHide stopped it; only the
			// second goes on.
			if (!running || !pauseRequested) {
				break;
			}
			// stopped by onHide: pause while no frame runs, then go on
			pauseRequested = false;
			pauseGame();
		}
		// destroyApp may already have ended the MIDlet; end() then returns false and
		// notifyDestroyed is not called twice.
		if (end()) {
			notifyDestroyed();
		}
	}

	/** True only for the first call. */
	private synchronized boolean end() {
		// The flags are cleared on every call so any caller stops the loop, but the settings are
		// saved only once.
		running = false;
		GameCanvas.gameRunning = false;
		if (ended) {
			return false;
		}
		ended = true;
		saveSettings();
		return true;
	}

	private String property(String name) {
		String value = getAppProperty(name);
		return value == null ? "" : value.trim();
	}

	/**
	 * The app was hidden. During a mini-game the loop stops after its frame, the pause menu is
	 * opened as the right soft key does, and the loop goes on.
	 */
	public static void onHide() {
		// Only a mini-game (state 2, subState 4 or more) is paused; other screens are left as they
		// are.
		if (instance != null && GameCanvas.gameState == 2 && GameCanvas.subState >= 4) {
			instance.pauseRequested = true;
			GameCanvas.gameRunning = false;
		}
	}

	/** No frame ran for over 2 s: the player was away, so pause as onHide does. */
	public static void onLongPause() {
		onHide();
	}

	/** The pause of the right soft key in a game (handleKey, state 2). */
	private void pauseGame() {
		// Checked again because the state may change between onHide and the end of the frame.
		if (GameCanvas.gameState == 2 && GameCanvas.subState >= 4) {
			canvas.openMenu(GameCanvas.challengeType == 0 ? (byte) 15 : (byte) 14, (byte) 1);
			// Saved before subState is overwritten, so leaving the menu can return to the same
			// step.
			GameCanvas.previousState = GameCanvas.subState;
			GameCanvas.gameState = 1;
			GameCanvas.subState = 1;
		}
	}

	/** Keeps the index valid for the file names built from it. */
	public static void applyLanguage() {
		if (languageIndex < 0 || languageIndex >= languageCodes.length) {
			languageIndex = 0;
		}
	}

	// === Settings record: byte language, UTF code, UTF client id ===

	private static void loadSettings() {
		languageIndex = -1;
		registeredCode = "";
		enteredCode = "";
		clientId = "";
		DataInputStream in = loadRecord(SETTINGS);
		if (in != null) {
			try {
				// readByte is signed, so a stored 0xFF reads back as -1, no language chosen.
				languageIndex = in.readByte();
				registeredCode = in.readUTF();
				clientId = in.readUTF();
			} catch (IOException e) {
				// a short record keeps the defaults for the rest
			}
		}
		// An index past the known languages means the language is asked again.
		if (languageIndex >= languageCodes.length) {
			languageIndex = -1;
		}
		if (clientId.equals("")) {
			Random random = new Random();
			// Base-36 time plus a non-negative random int, so the id holds only digits and
			// lower-case letters.
			clientId = Long.toString(System.currentTimeMillis(), 36)
					+ Integer.toString(random.nextInt() & 0x7fffffff, 36);
			// Saved at once so the same id is used on the next start.
			saveSettings();
		}
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Only the low 8 bits are written; -1 is stored as 0xFF.
			out.writeByte(languageIndex);
			out.writeUTF(registeredCode);
			out.writeUTF(clientId);
			saveRecord(SETTINGS, bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// === Record stores: one record (id 1) per store ===

	/** The record of the store, or null when there is none. */
	public static DataInputStream loadRecord(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// Stores written by saveRecord hold their one record as id 1.
			if (store.getNumRecords() == 0) {
				return null;
			}
			byte[] data = store.getRecord(1);
			if (data == null) {
				return null;
			}
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		} finally {
			// The data is a copy in memory, so the returned stream stays readable after the store
			// is closed.
			close(store);
		}
	}

	public static void saveRecord(String name, ByteArrayOutputStream bytes) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			byte[] data = bytes.toByteArray();
			// In an empty store the added record gets id 1; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	// === Strings of the ranking protocol: 2-byte length, then UTF-8 (DataOutputStream.writeUTF) ===

	public static byte[] encodeString(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeUTF throws UTFDataFormatException when the UTF-8 form is longer than 65535 bytes.
		out.writeUTF(text);
		out.close();
		return bytes.toByteArray();
	}

	public static String readString(InputStream in) throws IOException {
		return new DataInputStream(in).readUTF();
	}

	// === The purchase link's data (nothing is hidden by these) ===

	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	/** URL-safe base64 ('-' and '_'); pad adds the '=' padding. */
	public static String encode(byte[] data, boolean pad) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			// Bytes in this group, 1 to 3; only the last group can be short.
			int count = data.length - i < 3 ? data.length - i : 3;
			if (count > 1) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (count > 2) {
				n |= data[i + 2] & 0xff;
			}
			for (int j = 0; j < 4; j++) {
				// count bytes give count + 1 characters, e.g. 1 byte gives 2 characters, then "=="
				// when pad is set.
				if (j <= count) {
					text.append(BASE64.charAt((n >> (18 - 6 * j)) & 63));
				} else if (pad) {
					text.append('=');
				}
			}
		}
		return text.toString();
	}

	/** XOR with a byte sequence; applying it twice gives the data back. */
	public static byte[] scramble(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key byte is 0x5a + 7 * i cut to 8 bits: 0x5a, 0x61, 0x68 for the first three
			// bytes.
			result[i] = (byte) (data[i] ^ (0x5a + 7 * i));
		}
		return result;
	}
}
