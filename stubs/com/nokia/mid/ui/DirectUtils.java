/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), not the real thing: only the members the
 * game calls, drawn through plain MIDP Graphics so the game runs where the Nokia API is missing.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's DirectUtils: getDirectGraphics only.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	/** Converts ARGB 4444 pixels to int ARGB and draws them with Graphics.drawRGB. */
	private static final class Direct implements DirectGraphics {

		private final Graphics g;

		Direct(Graphics g) {
			this.g = g;
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
				int width, int height, int manipulation, int format) {
			// Other formats and manipulations throw here; Nokia's DirectGraphics also takes other
			// pixel types, rotations and flips.
			if (format != TYPE_USHORT_4444_ARGB) {
				throw new IllegalArgumentException("format " + format);
			}
			if (manipulation != 0 && manipulation != FLIP_HORIZONTAL) {
				throw new IllegalArgumentException("manipulation " + manipulation);
			}
			if (width <= 0 || height <= 0) {
				return;
			}
			boolean flip = manipulation == FLIP_HORIZONTAL;
			int[] rgb = new int[width * height];
			for (int row = 0; row < height; row++) {
				int source = offset + row * scanlength;
				int target = row * width;
				for (int column = 0; column < width; column++) {
					int p = pixels[source + column];
					// each 4-bit channel n becomes n * 17 (0x0 -> 0x00, 0xF -> 0xFF)
					int a = transparency ? ((p >> 12) & 0xf) * 17 : 0xff;
					int r = ((p >> 8) & 0xf) * 17;
					int gr = ((p >> 4) & 0xf) * 17;
					int b = (p & 0xf) * 17;
					rgb[target + (flip ? width - 1 - column : column)] = (a << 24) | (r << 16) | (gr << 8) | b;
				}
			}
			g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
		}
	}
}
