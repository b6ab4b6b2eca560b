package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with the platform Font in one colour.
 *
 * .nfont format: one line of ASCII words separated by spaces,
 * "STYLE SIZE RRGGBB LINEGAP", e.g. "bold small 102050 0".
 * STYLE is plain, bold or italic; SIZE is small, medium or large (lcdui sizes,
 * proportional face); RRGGBB is the colour in hex; LINEGAP is the extra space
 * in pixels between wrapped lines.
 */
public final class TextRenderer {
	/** advance of one digit cell */
	public int charWidth;
	/** line height */
	public int height;
	/** extra space between lines */
	public int lineGap;

	private Font font;
	private int color;

	private TextRenderer(Font font, int color, int lineGap) {
		this.font = font;
		this.color = color;
		this.lineGap = lineGap;
		this.height = font.getHeight();
		// Width of '0', used as the cell of each digit.
		this.charWidth = font.charWidth('0');
	}

	public static TextRenderer create(byte[] data) {
		String[] words = new String[4];
		int n = 0;
		int i = 0;
		while (i < data.length && n < 4) {
			// Bytes up to ' ' separate words; bytes are signed, so bytes 0x80 and up separate
			// words too.
			while (i < data.length && data[i] <= ' ') {
				i++;
			}
			int start = i;
			while (i < data.length && data[i] > ' ') {
				i++;
			}
			if (i > start) {
				words[n++] = new String(data, start, i - start);
			}
		}
		// Fewer than four words is an error; words after the fourth are ignored.
		if (n < 4) {
			throw new IllegalArgumentException("bad .nfont data");
		}
		// An unknown style gives plain and an unknown size gives small, but a bad colour or gap
		// throws NumberFormatException.
		int style = Font.STYLE_PLAIN;
		if (words[0].equals("bold")) {
			style = Font.STYLE_BOLD;
		} else if (words[0].equals("italic")) {
			style = Font.STYLE_ITALIC;
		}
		int size = Font.SIZE_SMALL;
		if (words[1].equals("medium")) {
			size = Font.SIZE_MEDIUM;
		} else if (words[1].equals("large")) {
			size = Font.SIZE_LARGE;
		}
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
		return new TextRenderer(font, Integer.parseInt(words[2], 16), Integer.parseInt(words[3]));
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		// The shift is done here and the text drawn TOP|LEFT, because lcdui does not accept
		// VCENTER as a text anchor.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= font.stringWidth(s) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= font.stringWidth(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		g.setColor(color);
		g.setFont(font);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	/** One line aligned inside the rectangle. */
	public void drawStringInRect(Graphics g, String s, int x, int y, int w, int h, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Moves the point to the rectangle's anchor, then drawString shifts by the text: w 100
			// with HCENTER gives x + 50 minus half the text width.
			x += w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y += h >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h;
		}
		drawString(g, s, x, y, anchor);
	}

	/** The text wrapped to w, the block aligned in the box. */
	public void drawBox(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
		short[][] lines = wrapLines(text, w);
		// No gap after the last line: 3 lines of height 12 with gap 2 give 3 * 14 - 2 = 40.
		int blockHeight = lines.length * (height + lineGap) - lineGap;
		if ((anchor & Graphics.VCENTER) != 0) {
			// A block taller than h starts above y.
			y += (h - blockHeight) >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - blockHeight;
		}
		drawLines(g, text, lines, x, y, w, anchor, 0, lines.length);
	}

	/**
	 * Splits the text into lines no wider than width: {start, end} per line (end exclusive).
	 * '\n' always breaks; lines break at spaces; a word wider than the width is cut.
	 */
	public short[][] wrapLines(char[] text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int i = start;
			int lastSpace = -1;
			while (i < text.length && text[i] != '\n') {
				if (text[i] == ' ') {
					lastSpace = i;
				} else if (font.charsWidth(text, start, i - start + 1) > width) {
					break;
				}
				i++;
			}
			int end;
			int next;
			// next skips the '\n'; at the end of the text next is length + 1, which stops the
			// loop.
			if (i == text.length || text[i] == '\n') {
				end = i;
				next = i + 1;
			} else if (lastSpace >= 0) {
				end = lastSpace;
				next = lastSpace + 1;
			} else {
				// a word longer than the line: cut it, at least one char per line
				end = i > start ? i : start + 1;
				next = end;
			}
			// Spaces at the end of a line are left out of its range.
			while (end > start && text[end - 1] == ' ') {
				end--;
			}
			// Offsets are shorts, so the text must stay within 32767 chars.
			lines.addElement(new short[] { (short) start, (short) end });
			// Text ending in '\n' gives next == length and one more empty line; empty text gives
			// the one line {0, 0}.
			if (next > text.length) {
				break;
			}
			start = next;
		}
		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	/** Draws lines[firstLine .. firstLine+count) from y down, aligned in width. */
	public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int align, int firstLine, int count) {
		int anchor = Graphics.TOP;
		if ((align & Graphics.HCENTER) != 0) {
			x += width >> 1;
			anchor |= Graphics.HCENTER;
		} else if ((align & Graphics.RIGHT) != 0) {
			x += width;
			anchor |= Graphics.RIGHT;
		} else {
			anchor |= Graphics.LEFT;
		}
		// firstLine and count are clamped to the lines there are; a count of 0 or less draws
		// nothing.
		if (firstLine < 0) {
			firstLine = 0;
		}
		int last = firstLine + count;
		if (last > lines.length) {
			last = lines.length;
		}
		for (int i = firstLine; i < last; i++) {
			drawString(g, new String(text, lines[i][0], lines[i][1] - lines[i][0]), x, y, anchor);
			y += height + lineGap;
		}
	}

	public int charsWidth(char[] chars) {
		return font.charsWidth(chars, 0, chars.length);
	}
}
