/*
 * Checks TextRenderer's line wrapping, width measurement and text placement by drawing onto 176 x
 * 208 lcdui images and finding where the non-white pixels begin. setUpDevice installs a windowless
 * MicroEmulator device once and builds the shared font from a text description. The wrapping tests
 * turn the index pairs from wrapLines back into strings. The drawing tests compare the ink corner
 * of one call with that of a reference call, so no test depends on the exact glyph shapes.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class TextRendererTest {
	private static TextRenderer font;

	/** lcdui Font and Image need a device: MicroEmulator's default device, without a window. */
	@BeforeClass
	public static void setUpDevice() throws Exception {
		// Runs only when no device is set yet, so a device installed earlier in the same JVM is
		// kept.
		if (DeviceFactory.getDevice() == null) {
			final DisplayComponent display = new NoUiDisplayComponent();
			final InputMethod inputMethod = new J2SEInputMethod();
			final FontManager fontManager = new J2SEFontManager();
			// A one-slot holder is needed here: the context must return the display, but
			// J2SEDeviceDisplay takes the context in its constructor, so the slot is filled after
			// the context exists.
			final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
			EmulatorContext context = new EmulatorContext() {
				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return inputMethod; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
				public FontManager getDeviceFontManager() { return fontManager; }
				public InputStream getResourceAsStream(String name) { return TextRendererTest.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			deviceDisplay[0] = new J2SEDeviceDisplay(context);
			DeviceFactory.setDevice(DeviceImpl.create(context, TextRendererTest.class.getClassLoader(),
					DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		}
		font = TextRenderer.create("plain small 000000 2".getBytes());
	}

	private static TextRenderer load(String name) throws Exception {
		InputStream in = TextRendererTest.class.getResourceAsStream("/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			out.write(b);
		}
		return TextRenderer.create(out.toByteArray());
	}

	private static String[] lines(String text, int width) {
		char[] chars = text.toCharArray();
		// Each entry holds a start and an end index into chars, with the end exclusive, so a
		// newline that ends a line belongs to neither line.
		short[][] lines = font.wrapLines(chars, width);
		String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = new String(chars, lines[i][0], lines[i][1] - lines[i][0]);
		}
		return result;
	}

	private static int width(String s) {
		return font.charsWidth(s.toCharArray());
	}

	/** Top-left corner of the ink drawn on a white image. */
	private static int[] ink(Image image) {
		int[] pixels = new int[176 * 208];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
		int[] corner = { 999, 999 };
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is masked off, so any pixel other than pure white counts as ink; when nothing
			// was drawn, the corner stays at 999, 999.
			if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
				// Column and row minimums are taken separately, so the corner can come from two
				// different pixels.
				corner[0] = Math.min(corner[0], i % 176);
				corner[1] = Math.min(corner[1], i / 176);
			}
		}
		return corner;
	}

	private static Graphics blank(Image image) {
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 176, 208);
		return g;
	}

	/** Ink corner of s drawn with the anchor, relative to s drawn TOP|LEFT at (x, y). */
	private static int[] shift(String s, int x, int y, int anchor) {
		Image image = Image.createImage(176, 208);
		// Anchor 20 is Graphics.TOP | LEFT (16 + 4), which gives the reference position.
		font.drawString(blank(image), s, 20, 20, 20);
		int[] reference = ink(image);
		font.drawString(blank(image), s, x, y, anchor);
		int[] moved = ink(image);
		// Drawing TOP | LEFT at (x, y) would move the ink by (x - 20, y - 20), so subtracting that
		// leaves only the anchor's own offset. For example, anchor 3 (HCENTER | VCENTER) at (88,
		// 104) should give (-w/2, -h/2).
		return new int[] { moved[0] - reference[0] + 20 - x, moved[1] - reference[1] + 20 - y };
	}

	@Test
	public void newlineAlwaysBreaks() {
		assertArrayEquals(new String[] { "ab", "", "c" }, lines("ab\n\nc", 170));
		assertArrayEquals(new String[] { "ab", "" }, lines("ab\n", 170));
	}

	@Test
	public void breaksAtSpacesWithinWidth() {
		// The width of "one two thr" is too narrow for "one two three", so the break falls after
		// "two".
		assertArrayEquals(new String[] { "one two", "three four" },
				lines("one two three four", width("one two thr")));
		String[] wrapped = lines("a bb ccc dddd eeeee ffffff", 40);
		for (int i = 0; i < wrapped.length; i++) {
			assertTrue(wrapped[i], width(wrapped[i]) <= 40);
		}
	}

	@Test
	public void cutsWordLongerThanWidth() {
		String[] wrapped = lines("abcdefghijkl", width("abcd"));
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < wrapped.length; i++) {
			assertTrue(width(wrapped[i]) <= width("abcd"));
			joined.append(wrapped[i]);
		}
		assertTrue(wrapped.length >= 3);
		// Rejoining the pieces gives back every letter, so a cut neither drops nor repeats any.
		assertEquals("abcdefghijkl", joined.toString());
	}

	@Test
	public void anchorsPlaceTheTextBox() {
		int w = width("Wxy");
		int h = font.height;
		// Each anchor is a sum of MIDP flags: 6 is VCENTER | LEFT, 10 is VCENTER | RIGHT, 17 is
		// TOP | HCENTER, 24 is TOP | RIGHT and 40 is BOTTOM | RIGHT.
		assertArrayEquals(new int[] { -(w >> 1), -(h >> 1) }, shift("Wxy", 88, 104, 3));
		assertArrayEquals(new int[] { 0, -(h >> 1) }, shift("Wxy", 1, 100, 6));
		assertArrayEquals(new int[] { -w, -(h >> 1) }, shift("Wxy", 175, 100, 10));
		assertArrayEquals(new int[] { -(w >> 1), 0 }, shift("Wxy", 88, 50, 17));
		assertArrayEquals(new int[] { -w, 0 }, shift("Wxy", 175, 50, 24));
		assertArrayEquals(new int[] { -w, -h }, shift("Wxy", 150, 150, 40));
	}

	@Test
	public void rectAndBoxAlignInside() {
		Image image = Image.createImage(176, 208);
		font.drawString(blank(image), "Wxy", 60, 35, 3);
		int[] centred = ink(image);
		// The rect (10, 20, 100, 30) has its centre at (10 + 50, 20 + 15) = (60, 35), the same
		// point used above.
		font.drawStringInRect(blank(image), "Wxy", 10, 20, 100, 30, 3);
		assertArrayEquals(centred, ink(image));

		// two lines centred in a 100 px high box: the first starts half the free space down
		int block = 2 * font.height + font.lineGap;
		// 88 is the middle of the 176 px width and 17 is TOP | HCENTER; since both lines are
		// alike, the corner of the two-line box is the first line's corner.
		font.drawString(blank(image), "Wxy", 88, 10 + ((100 - block) >> 1), 17);
		int[] first = ink(image);
		font.drawBox(blank(image), "Wxy\nWxy".toCharArray(), 0, 10, 176, 100, 3);
		assertArrayEquals(first, ink(image));
	}

	@Test
	public void shippedFontsFitTheirBands() throws Exception {
		// The shipped fonts load from the classpath root; 13 and 26 are the largest heights this
		// test allows for each.
		assertTrue(load("bf.nfont").height <= 13);
		assertTrue(load("sfn.nfont").height <= 13);
		assertTrue(load("bfn.nfont").height <= 26);
		String[] names = { "sf.nfont", "sfw.nfont", "mnf.nfont" };
		for (int i = 0; i < names.length; i++) {
			TextRenderer f = load(names[i]);
			assertTrue(names[i], f.charWidth > 0 && f.height + f.lineGap > 0);
		}
	}
}
