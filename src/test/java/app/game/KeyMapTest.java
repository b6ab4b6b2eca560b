package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyMapTest {
	private final KeyMap keys = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

	private void tap(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			keys.pressed(keyCode);
			keys.released(keyCode);
		}
	}

	@Test
	public void mapsTheDefaultDeviceKeys() {
		int[] codes = { -6, -7, -5, -3, -4, -1, -2, -8, '0', '5', '9', '*', '#' };
		String chars = "\0\u0001\u0002\u0003\u0004\u0005\u0006\t059*#";
		for (int i = 0; i < codes.length; i++) {
			keys.pressed(codes[i]);
			assertEquals(chars.charAt(i), keys.nextKey());
			assertEquals(0, keys.eventType);
		}
		keys.pressed(-20);
		assertFalse(keys.hasEvents);
	}

	@Test
	public void pressAndReleaseAreQueuedInOrder() {
		keys.pressed('2');
		keys.released('2');
		assertTrue(keys.hasEvents);
		assertEquals('2', keys.nextKey());
		assertEquals(0, keys.eventType);
		assertEquals('2', keys.nextKey());
		assertEquals(1, keys.eventType);
		assertFalse(keys.hasEvents);
		keys.nextKey();
		assertEquals(-100, keys.eventType);
		keys.pressed(-6);
		keys.reset();
		assertFalse(keys.hasEvents);
	}

	@Test
	public void multiTapCyclesAndNextKeyStartsALetter() {
		keys.setTextMode(true, 8);
		tap('2', 3);
		assertEquals("C", keys.textBuffer.toString());
		tap('6', 4);
		assertEquals("C\u00d1", keys.textBuffer.toString());
		tap('2', 5);
		assertEquals("C\u00d1A", keys.textBuffer.toString());
		// letter keys give no events; clear and the soft keys do
		assertFalse(keys.hasEvents);
		keys.pressed(-8);
		assertEquals('\t', keys.nextKey());
		// after the caller deletes a letter, the same key starts a new one
		keys.textBuffer.deleteCharAt(2);
		tap('2', 1);
		assertEquals("C\u00d1A", keys.textBuffer.toString());
		keys.setTextMode(false, 0);
		keys.reset();
		assertEquals("C\u00d1A", keys.textBuffer.toString());
	}

	@Test
	public void sameKeyAfterTheTapTimeStartsANewLetter() throws Exception {
		keys.setTextMode(true, 8);
		tap('2', 1);
		Thread.sleep(KeyMap.TAP_TIME + 100);
		tap('2', 1);
		assertEquals("AA", keys.textBuffer.toString());
	}

	@Test
	public void textStopsAtMaxLength() {
		keys.setTextMode(true, 3);
		tap('2', 1);
		tap('3', 1);
		tap('4', 1);
		tap('4', 1);
		tap('5', 1);
		assertEquals("ADH", keys.textBuffer.toString());
	}
}
