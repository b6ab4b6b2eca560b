package app.game;

/**
 * Key events from the canvas (UI thread) queued for the game thread, and multi-tap text entry.
 *
 * Chars from nextKey(): '0'-'9', '*', '#'; '\0' left soft key, '\u0001' right soft key,
 * '\u0002' fire, '\u0003' left, '\u0004' right, '\u0005' up, '\u0006' down, '\t' clear.
 */
public final class KeyMap {
	/** max time between two presses of one key that cycle its letters */
	static final int TAP_TIME = 1000;
	private static final int QUEUE_SIZE = 16;

	/** type of the event nextKey() gave: 0 press, 1 release, -100 none */
	public int eventType = -100;
	public volatile boolean hasEvents;
	/** multi-tap text, in text mode */
	public StringBuffer textBuffer = new StringBuffer();

	// letters of keys 0..9, *, #
	private char[][] groups = new char[12][];
	private char[] keys = new char[QUEUE_SIZE];
	private int[] types = new int[QUEUE_SIZE];
	private int head;
	private int count;

	private boolean textMode;
	private int maxLength;
	private int lastGroup = -1;
	private int tapIndex;
	private long lastTap;
	private int lastLength;

	public KeyMap(String groups) {
		int start = 0;
		for (int i = 0; i < 12; i++) {
			int end = groups.indexOf('^', start);
			if (end < 0) {
				end = groups.length();
			}
			this.groups[i] = groups.substring(start, end).toCharArray();
			start = end + 1;
			if (start > groups.length()) {
				start = groups.length();
			}
		}
	}

	// raw key codes of MicroEmulator's default device
	private static char toChar(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
			return (char) keyCode;
		}
		switch (keyCode) {
			case -6:
				return '\0';
			case -7:
				return '\u0001';
			case -5:
				return '\u0002';
			case -3:
				return '\u0003';
			case -4:
				return '\u0004';
			case -1:
				return '\u0005';
			case -2:
				return '\u0006';
			case -8:
				return '\t';
		}
		return '\uffff';
	}

	private static int groupOf(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c == '*') {
			return 10;
		}
		if (c == '#') {
			return 11;
		}
		return -1;
	}

	public synchronized void pressed(int keyCode) {
		char c = toChar(keyCode);
		if (c == '\uffff') {
			return;
		}
		if (textMode) {
			int group = groupOf(c);
			if (group >= 0) {
				// keypad keys type letters and give no event
				type(group);
				return;
			}
			lastGroup = -1;
		}
		add(c, 0);
	}

	public synchronized void released(int keyCode) {
		char c = toChar(keyCode);
		if (c == '\uffff' || textMode && groupOf(c) >= 0) {
			return;
		}
		add(c, 1);
	}

	/** Next queued key; eventType is 0 (press), 1 (release) or -100 when the queue is empty. */
	public synchronized char nextKey() {
		if (count == 0) {
			eventType = -100;
			return '\uffff';
		}
		char c = keys[head];
		eventType = types[head];
		head = (head + 1) % QUEUE_SIZE;
		count--;
		hasEvents = count > 0;
		return c;
	}

	/** Drops queued events and ends the current letter; textBuffer is kept. */
	public synchronized void reset() {
		head = 0;
		count = 0;
		hasEvents = false;
		eventType = -100;
		lastGroup = -1;
	}

	public synchronized void setTextMode(boolean on, int maxLength) {
		textMode = on;
		this.maxLength = maxLength;
		lastGroup = -1;
	}

	private void add(char c, int type) {
		if (count == QUEUE_SIZE) {
			return;
		}
		int tail = (head + count) % QUEUE_SIZE;
		keys[tail] = c;
		types[tail] = type;
		count++;
		hasEvents = true;
	}

	// the same key again in time cycles the last letter, else a new letter starts
	private void type(int group) {
		char[] letters = groups[group];
		if (letters.length == 0) {
			return;
		}
		long now = System.currentTimeMillis();
		synchronized (textBuffer) {
			int length = textBuffer.length();
			if (group == lastGroup && now - lastTap < TAP_TIME && length == lastLength && length > 0) {
				tapIndex = (tapIndex + 1) % letters.length;
				textBuffer.setCharAt(length - 1, letters[tapIndex]);
			} else if (length < maxLength) {
				tapIndex = 0;
				textBuffer.append(letters[0]);
			} else {
				lastGroup = -1;
				return;
			}
			lastGroup = group;
			lastTap = now;
			lastLength = textBuffer.length();
		}
	}
}
