package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Used only when the player exits: shows the current screen and ends the MIDlet.
 */
public final class ScreenManager {

	private static ScreenManager instance;

	public static ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public static Displayable current() {
		return Display.getDisplay(Mid.instance).getCurrent();
	}

	public static void show(Displayable screen) {
		Display.getDisplay(Mid.instance).setCurrent(screen);
	}

	/** Ends the MIDlet. */
	public void activate() {
		// destroyApp saves the settings first, since notifyDestroyed does not call it; a later
		// end() on the game thread does nothing.
		Mid.instance.destroyApp(true);
		Mid.instance.notifyDestroyed();
	}
}
