package app.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.jar.Manifest;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs the MIDlet in MicroEmulator's headless mode inside the test JVM, set up as
 * org.microemu.app.Headless does (default device, in-memory RMS), but with the system class loader,
 * so that tests read the game's static fields (GameCanvas.gameState, ...) directly.
 * Keys go in through the device's input method, as the emulator's keypad sends them, and reach
 * Canvas.keyPressed/keyReleased on the emulator's event thread.
 * One emulator per JVM; surefire forks a fresh JVM per test class.
 */
public final class Emulator {

	/** Key codes of MicroEmulator's default device; the keypad sends '0'-'9', '*' and '#'. */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** The MIDlet's attributes, as in its manifest and JAD. */
	public static final String ATTRIBUTES = "src/main/midlet/MANIFEST.MF";

	/**
	 * Polled every 10 ms by waitFor until it holds, so it runs many times and should have no side
	 * effects.
	 */
	public interface Condition {
		boolean ok();
	}

	/** URLs the MIDlet passed to platformRequest since the last start. */
	public static final Vector<String> platformRequests = new Vector<String>();

	/**
	 * Keeps insertion order, so the JAD lists the manifest's attributes in their order, and an
	 * override replaces a value in place rather than adding a second line.
	 */
	private static final Map<String, String> properties = new LinkedHashMap<String, String>();
	private static Common common;
	private static File jad;
	private static String midletClass;
	private static NoUiDisplayComponent screen;
	private static J2SEInputMethod input;
	/**
	 * Threads that appeared while initMIDlet ran; stop() waits for these and no others.
	 */
	private static List<Thread> midletThreads = new ArrayList<Thread>();
	/**
	 * The uncaught-exception handler, the message listener and the timer thread write this, and
	 * the test thread reads it. It is volatile so the test thread sees the first failure without
	 * locking.
	 */
	private static volatile AssertionError failure;

	private Emulator() {
	}

	/** Starts the MIDlet with empty storage. Pairs of name, value override the MIDlet's properties. */
	public static MIDlet start(String... nameValue) {
		// Checked before stop(), so a bad call leaves a running MIDlet untouched.
		if (nameValue.length % 2 != 0) {
			throw new IllegalArgumentException("name, value pairs expected");
		}
		stop();
		setUp();
		// Rebuilt from the manifest on every start, so overrides from an earlier start do not
		// carry over; restart() keeps them.
		properties.clear();
		properties.putAll(readAttributes());
		for (int i = 0; i < nameValue.length; i += 2) {
			properties.put(nameValue[i], nameValue[i + 1]);
		}
		((MemoryRecordStoreManager) common.getRecordStoreManager()).deleteStores();
		return launch();
	}

	/** Ends the MIDlet and starts it again, as a player does: storage and properties are kept. */
	public static MIDlet restart() {
		stop();
		return launch();
	}

	/** Ends the MIDlet (destroyApp) if it runs, and waits for the threads that its startApp started. */
	@SuppressWarnings("deprecation")
	public static void stop() {
		if (common == null) {
			return;
		}
		// A MIDlet that already called notifyDestroyed is not destroyed a second time.
		if (running()) {
			try {
				MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
			} catch (Exception e) {
				throw new AssertionError("destroyApp failed", e);
			}
		}
		// Copied and cleared first, so the list is empty for the next launch even when a join
		// below throws.
		List<Thread> threads = new ArrayList<Thread>(midletThreads);
		midletThreads.clear();
		for (Iterator<Thread> it = threads.iterator(); it.hasNext();) {
			Thread t = it.next();
			// Each thread gets 250 ms to end by itself, then 2 s after an interrupt, then it is
			// stopped. The handler set in setUp ignores the ThreadDeath this raises.
			join(t, 250);
			if (t.isAlive()) {
				t.interrupt(); // e.g. waiting in serviceRepaints when the event thread stopped
				join(t, 2000);
			}
			if (t.isAlive()) {
				// a dialog's loop (ListScreen) waits for a key and outlives destroyApp; a phone ends the VM
				t.stop();
				join(t, 2000);
			}
		}
	}

	/** The MIDlet last started. */
	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** True while the MIDlet runs: it has not ended itself (notifyDestroyed) nor been stopped. */
	public static boolean running() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// Once the MIDlet has ended, the current MIDlet is the emulator's launcher, so the class
		// name from MIDlet-1 tells the two apart.
		return m != null && m.getClass().getName().equals(midletClass);
	}

	/** The game's canvas, on display. */
	public static GameCanvas canvas() {
		Displayable shown = Display.getDisplay(midlet()).getCurrent();
		return shown instanceof GameCanvas ? (GameCanvas) shown : null; // the launcher once the MIDlet ended
	}

	/** The dialog or list (ListScreen) the game shows and waits in, or null. */
	public static ListScreen dialog() {
		GameCanvas canvas = canvas();
		return canvas == null ? null : canvas.activeScreen;
	}

	/** Waits for a dialog to show, then answers it with the key. */
	public static void answer(int keyCode) {
		waitFor(new Condition() {
			public boolean ok() {
				return dialog() != null;
			}
		}, 20000);
		final ListScreen shown = dialog();
		tap(keyCode);
		waitFor(new Condition() {
			public boolean ok() {
				// Compared by identity, so a second dialog that follows at once counts as the
				// first one answered.
				return dialog() != shown;
			}
		}, 5000);
	}

	/** Waits until the main menu shows with no dialog over it. */
	public static void waitForMainMenu() {
		waitFor(new Condition() {
			public boolean ok() {
				return GameCanvas.gameState == 1 && GameCanvas.subState == 0 && GameCanvas.menuId == 0
						&& dialog() == null;
			}
		}, 20000);
	}

	/**
	 * Starts with empty storage and goes to the main menu as a player does on the first start:
	 * the intro, English from the language list, the welcome message, sound off, the title screen.
	 */
	public static void toMainMenu(String... nameValue) {
		start(nameValue);
		waitFor(new Condition() {
			public boolean ok() {
				return GameCanvas.gameState == 1 && GameCanvas.menuId == 3 && dialog() == null;
			}
		}, 20000);
		tap(FIRE);
		answer(FIRE);
		answer(SOFT_RIGHT);
		waitFor(new Condition() {
			public boolean ok() {
				return GameCanvas.gameState == 7 && GameCanvas.subState == 1;
			}
		}, 5000);
		tap(FIRE);
		waitForMainMenu();
	}

	/** Waits until the condition holds; fails after timeoutMs, or at once when the game thread or event thread died. */
	public static void waitFor(Condition condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Checked before the condition, so a dead thread reports its own cause rather than a
			// timeout.
			checkFailure();
			if (condition.ok()) {
				return;
			}
			// The condition has already been tested in this round, so even a timeout of 0 tests it
			// once.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + timeoutMs + " ms");
			}
			sleep(10);
		}
	}

	/** Key down, as the device's keypad sends it. */
	public static void press(int keyCode) {
		// The button is found by key code; no character goes with it.
		input.buttonPressed(button(keyCode), '\0');
	}

	/** Key up; the default device delivers it 50 ms later (its key repeat detection). */
	public static void release(int keyCode) {
		input.buttonReleased(button(keyCode), '\0');
	}

	/** Press and release; returns once the canvas has had both keyPressed and keyReleased. */
	public static void tap(int keyCode) {
		press(keyCode);
		release(keyCode);
		settle();
	}

	/** Taps each key of the string: digits, '*' and '#'. */
	public static void typeDigits(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			// The char widens to its own code, which is the keypad's key code for '0'-'9', '*' and
			// '#'. Any other character has no button and throws.
			tap(keys.charAt(i));
		}
	}

	/** Waits until the key releases pending on the input method's timer and the events queued so far ran. */
	public static void settle() {
		final Object done = new Object();
		// A one-element array, so the anonymous classes can set the flag that the waiting loop
		// reads under the same lock.
		final boolean[] ran = new boolean[1];
		TimerTask marker = new TimerTask() {
			public void run() {
				// runs after any release task (those wait 50 ms); then queue behind it on the event thread
				try {
					Display.getDisplay(midlet()).callSerially(new Runnable() {
						public void run() {
							synchronized (done) {
								ran[0] = true;
								done.notifyAll();
							}
						}
					});
				} catch (RuntimeException e) {
					// Recorded instead of thrown, because this runs on the timer's thread, where
					// an exception would not reach the test.
					fail("no display to send keys to", e);
				}
			}
		};
		// 60 ms is past the 50 ms release delay. The timer runs its tasks on one thread in time
		// order, so the marker follows every release already scheduled.
		releaseTimer().schedule(marker, 60);
		long end = System.currentTimeMillis() + 5000;
		synchronized (done) {
			while (!ran[0] && System.currentTimeMillis() < end) {
				checkFailure();
				try {
					// Waits in 50 ms steps, so failures are checked while waiting and an early
					// wake-up only costs one step.
					done.wait(50);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		checkFailure();
		if (!ran[0]) {
			throw new AssertionError("the event thread did not take the keys within 5 s");
		}
	}

	/** A copy of the screen as last painted (176x220 on the default device in full screen mode). */
	public static BufferedImage screen() {
		// Settles first, so keys already sent have been handled before the image is read.
		settle();
		J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
		if (image == null) {
			throw new AssertionError("nothing painted yet");
		}
		BufferedImage shown = (BufferedImage) image.getImage();
		// The display image is drawn on as the game paints; the copy keeps what it shows now.
		// TYPE_INT_RGB drops any alpha.
		BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(shown, 0, 0, null);
		return copy;
	}

	/** Saves the screen as target/screens/name.png, for people checking by eye. */
	public static File saveScreen(String name) {
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try {
			ImageIO.write(screen(), "png", file);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}

	private static MIDlet launch() {
		failure = null;
		platformRequests.clear();
		// a phone starts the MIDlet with fresh classes; here the statics the intro reads are put back
		GameCanvas.gameState = 0;
		GameCanvas.subState = 0;
		GameCanvas.introStep = 0;
		GameCanvas.level = -1;
		// Rewritten on every launch, so overrides passed to start() apply and restart() reads the
		// same values again.
		writeJad();
		// Threads alive before the launch; any new one found after initMIDlet returns is taken as
		// the MIDlet's. Threads it starts later are not tracked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		common.initMIDlet(true);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) {
				midletThreads.add(t);
			}
		}
		checkFailure();
		// False when startApp failed or the MIDlet ended itself during it.
		if (!running()) {
			throw new AssertionError(midletClass + " did not start");
		}
		return midlet();
	}

	private static void setUp() {
		// Runs once per JVM; later starts reuse the context, screen and input method.
		if (common != null) {
			return;
		}
		// Must be set before any AWT class builds its graphics environment, which reads it only
		// once.
		System.setProperty("java.awt.headless", "true");
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable cause) {
				// Only errors fail the test; warnings and information pass.
				if (level == ERROR) {
					fail(title + ": " + text, cause);
				}
			}
		});
		// Catches what the game, event and timer threads throw, none of which could otherwise fail
		// the test.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				if (e instanceof ThreadDeath) {
					return; // stopped by stop()
				}
				e.printStackTrace();
				fail("uncaught in thread " + t.getName(), e);
			}
		});
		screen = new NoUiDisplayComponent();
		input = new J2SEInputMethod();
		EmulatorContext context = new EmulatorContext() {
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return screen;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequests.addElement(url);
				// The URL is only recorded; false tells the MIDlet it need not exit for the
				// request.
				return false;
			}
		};
		properties.putAll(readAttributes());
		String midlet1 = properties.get("MIDlet-1");
		// MIDlet-1 is "name, icon, class", and the class follows the last comma: "Name, /i.png,
		// a.b.C" gives "a.b.C". A manifest without MIDlet-1 ends here with a NullPointerException.
		midletClass = midlet1.substring(midlet1.lastIndexOf(',') + 1).trim();
		try {
			jad = File.createTempFile("midlet", ".jad");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		jad.deleteOnExit();
		// Written before initParams, which reads it through --propertiesjad.
		writeJad();
		List<String> args = new ArrayList<String>();
		args.add("--usesystemclassloader");
		args.add("--rms");
		args.add("memory");
		args.add("--propertiesjad");
		args.add(jad.getPath());
		args.add(midletClass);
		common = new Common(context);
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		checkFailure();
	}

	private static Map<String, String> readAttributes() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			InputStream in = new FileInputStream(ATTRIBUTES);
			try {
				Manifest m = new Manifest(in);
				for (Map.Entry<Object, Object> e : m.getMainAttributes().entrySet()) {
					// Main attribute values are Strings; the key's toString is the attribute name.
					map.put(e.getKey().toString(), (String) e.getValue());
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new AssertionError("cannot read " + ATTRIBUTES, e);
		}
		return map;
	}

	private static void writeJad() {
		try {
			// Rewrites the whole file each time, one "name: value" line per property.
			FileWriter out = new FileWriter(jad);
			for (Map.Entry<String, String> e : properties.entrySet()) {
				out.write(e.getKey() + ": " + e.getValue() + "\n");
			}
			out.close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static J2SEButton button(int keyCode) {
		for (Iterator<?> it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
			J2SEButton b = (J2SEButton) it.next();
			if (b.getKeyCode() == keyCode) {
				return b;
			}
		}
		// For example a letter, or a code the default device lacks.
		throw new IllegalArgumentException("the default device has no key " + keyCode);
	}

	private static Timer releaseTimer() {
		try {
			Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
			f.setAccessible(true);
			// A private field of the input method. If the library renames it, getDeclaredField
			// fails, and every settle() fails with it.
			return (Timer) f.get(input);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void fail(String message, Throwable cause) {
		// Only the first failure is kept, so the earliest cause is the one reported.
		if (failure == null) {
			failure = new AssertionError(message, cause);
		}
	}

	private static void checkFailure() {
		// Read once, so the check and the throw see the same value.
		AssertionError e = failure;
		if (e != null) {
			throw e;
		}
	}

	private static void join(Thread t, long ms) {
		try {
			t.join(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Thread.sleep for the tests' few fixed waits. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
