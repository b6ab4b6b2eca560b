/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), not the real thing: only the members the
 * game calls, drawn through plain MIDP Graphics so the game runs where the Nokia API is missing.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's DirectGraphics: the drawPixels call of SpriteSheet only.
 */
public interface DirectGraphics {

	/** Mirror the pixels left to right (Nokia's value) */
	int FLIP_HORIZONTAL = 8192;
	/** 16-bit pixels, 4 bits each of alpha, red, green and blue (Nokia's value) */
	int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Draws width x height pixels read from pixels[offset + row * scanlength + column] at (x, y).
	 * With transparency the alpha bits are used, otherwise every pixel is opaque.
	 * manipulation may be 0 or FLIP_HORIZONTAL; format must be TYPE_USHORT_4444_ARGB.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
