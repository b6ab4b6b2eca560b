/*
 * Decodes a packed sprite-sheet blob into frames, sequences and animations, and draws them. The
 * constructor reads the frame sizes and rebuilds each frame, plus optional mirrored copies, as a
 * PNG from shared header, middle and footer pieces. It then reads sequences as triples of frame, x
 * offset and y offset, and animations as triples of sequence, delay and transform, and sums each
 * animation's delays. Drawing flows from drawAnimationFrame through findAnimationFrame, which
 * picks an entry by time, to drawSequence, which places each frame, and then to drawFrame.
 * drawFrame uses the decoded Images when useImages is set; otherwise it expands palette cells into
 * pixelBuffer and draws them through Nokia DirectGraphics. The constructor does not fill
 * pixelBuffer, pixelData, the cellIndex arrays or cacheOffsets, so that path needs them assigned
 * first.
 */
package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet 
{
	/**
	 * CRC-32 lookup table shared by all instances and built by crc32 on first use.
	 */
	private static int[] crcTable;
	
	public int frameCount;
	/**
	 * Two bytes per frame, width then height, each read as unsigned so sizes run from 0 to 255.
	 */
	public byte[] frameDimensions;
	/**
	 * Holds 2 * frameCount entries: slot i is frame i and slot i + frameCount is its horizontally
	 * flipped image, which is null when the data holds none.
	 */
	public Image[] images;
	public short[] pixelBuffer = null;
	
	/**
	 * Chooses the block of cell pixels and of cache slots in use; cacheOffsets is indexed by
	 * frameCount * currentSet + frame.
	 */
	public byte currentSet = 0;
	public int cellSize;
	public int paletteCount;
	public int[] cellIndexStarts;
	/**
	 * Each byte packs a palette cell index in the bits under cellIndexMask and a run length minus
	 * one in the bits above cellIndexShift.
	 */
	public byte[] cellIndexData;
	public byte cellIndexShift;
	public int cellIndexMask;
	public short[] pixelData;
	public int cacheSize;
	public boolean useImages = true;
	private short[] activePixels;
	/**
	 * Start of each frame's pixels in pixelBuffer, or -1 when that frame is not cached.
	 */
	public int[] cacheOffsets;
	public int cacheUsed;
	/**
	 * Triples of frame index, signed x offset and signed y offset; sequence s spans byte offsets
	 * sequenceStarts[s] to sequenceStarts[s + 1].
	 */
	public byte[] sequenceData;
	
	public short[] sequenceStarts;
	/**
	 * Triples of sequence index, unsigned delay and transform flag, laid out like sequenceData and
	 * bounded by animationStarts.
	 */
	public byte[] animationData;
	public short[] animationStarts;
	public int[] animationLengths;
	public short animationCount;
	public boolean animationEnded;
	public int lastFrameIndex;
	
	// pixel cell sprite methods
	
	private void resetCache() 
	{
		// Marks every frame as uncached so that filling restarts at offset 0.
		int tot = cacheOffsets.length;
		for (int i = 0; i < tot; i++)
			cacheOffsets[i] = -1;
		
		cacheUsed = 0;
	}
	
	private void drawPixelCell(Graphics g, int frameIndex, int x, int y, byte transform)
	{
		int frameWidth = frameDimensions[(frameIndex << 1)] & 0xFF;
		int frameHeight = frameDimensions[(frameIndex << 1) + 1] & 0xFF;
		
		int cacheOffset = 0;
		
		if ((cacheOffset = cacheOffsets[frameCount * currentSet + frameIndex]) == -1)
		{
			int pos = cacheUsed;
			// When the frame's frameWidth*frameHeight pixels no longer fit, the whole cache is
			// dropped and refilled from zero rather than evicting single frames, so offsets of
			// earlier frames become invalid.
			if (cacheSize - (pos + frameWidth * frameHeight) < 0)
			{
				resetCache();
				pos = 0;
			}
			
			cacheOffsets[frameCount * currentSet + frameIndex] = pos;
			
			cacheOffset = pos;
			// With cellIndexShift 5 and mask 31, byte 98 gives index 98 & 31 = 2 and length (98
			// >>> 5) + 1 = 4, so four pixels are copied from the start of cell 2.
			for (int j = cellIndexStarts[frameIndex]; j < cellIndexStarts[frameIndex + 1]; j++)
			{
				int index = cellIndexData[j] & cellIndexMask;
				int len = ((cellIndexData[j] & 0xFF) >>> cellIndexShift) + 1;
				System.arraycopy(pixelData, currentSet * cellSize * paletteCount + index * cellSize, pixelBuffer, pos, len);
				pos += len;
			}
			
			cacheUsed = pos;
		}
		
		activePixels = pixelBuffer;
		int dx = 0;
		int dy = 0;
		// A negative x or y is handled by moving the origin there and drawing at 0,0, then undoing
		// the move; both coordinates move even when only one is negative.
		boolean negative = x < 0 || y < 0;
		
		if (negative)
		{
			dx = x;
			dy = y;
			x = 0;
			y = 0;
			g.translate(dx, dy);
		}

		int flipMode = 0;
		
		// Only transform 1 mirrors the frame; any other value draws it as stored.
		if (transform == 1)
		{
			flipMode = DirectGraphics.FLIP_HORIZONTAL;
		} 
		
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		// Pixels are 16-bit ARGB 4444 with frameWidth as scan length, so a frame is read as one
		// contiguous run starting at its cache offset.
		directGraphics.drawPixels(activePixels, true, cacheOffset, frameWidth, x, y, frameWidth, frameHeight, flipMode, DirectGraphics.TYPE_USHORT_4444_ARGB);
		if (negative)
			g.translate(-dx, -dy);		
	}

	
	
	private void drawCellAligned(Graphics g, int frameIndex, int x, int y, byte transform, int anchor)
	{
		int frameWidth = frameDimensions[(frameIndex << 1)] & 0xFF;
		int frameHeight = frameDimensions[(frameIndex << 1) + 1] & 0xFF;
		
		// Anchor bits are the Graphics constants; without HCENTER or RIGHT, VCENTER or BOTTOM the
		// top-left is kept.
		if ((anchor & Graphics.HCENTER) != 0)
		{
			// For example, a frame 15 wide with HCENTER moves x left by 7.
			x -= frameWidth >> 1;
		} 
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= frameWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= frameHeight >> 1;
		} 
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= frameHeight;
		}
		drawPixelCell(g, frameIndex, x, y, transform);
	}
	
	public SpriteSheet(byte[] packed)
	{	
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(packed);
			DataInputStream dis = new DataInputStream(bis);
			
			int blockSize = dis.readByte();

			frameCount = dis.readShort();
			frameDimensions = new byte[frameCount << 1];
			for (int i = 0; i < frameCount; i++) 
			{
				frameDimensions[(i << 1)] = dis.readByte();
				frameDimensions[(i << 1) + 1] = dis.readByte();
			}

			images = new Image[frameCount << 1];
			
			// shared PNG pieces that every frame image is built from
			byte[] header = new byte[dis.readInt()];
			dis.read(header);
			byte[] midsection = new byte[dis.readInt()];
			dis.read(midsection);
			byte[] footer = new byte[dis.readInt()];
			dis.read(footer);
			
			// One buffer holds the shared pieces plus a body length read from the stream and is
			// reused for every frame; the header and middle are copied once, and each readImage
			// overwrites only the body and footer.
			byte[] buf = new byte[header.length + midsection.length + footer.length + dis.readInt()];
			System.arraycopy(header, 0, buf, 0, header.length);
			System.arraycopy(midsection, 0, buf, header.length, midsection.length);
			
			for (int i = 0; i < frameCount; i++)
			{
				images[i] = readImage(dis, buf, header, midsection, footer, 0xFF & frameDimensions[(i << 1)], 0xFF & frameDimensions[(i << 1) + 1]);
			}
			
			// A count byte, then for each entry a frame index and its image data, stored at index
			// + frameCount.
			int flipFrames = 0xFF & dis.readByte();
			for (int i = 0; i < flipFrames; i++)
			{
				int index = 0xFF & dis.readByte();
				
				images[index + frameCount] = readImage(dis, buf, header, midsection, footer, getFrameWidth(index), getFrameHeight(index));
			}

			int lengthSequenceArray = dis.readShort();
			sequenceStarts = new short[lengthSequenceArray + 1];
			sequenceStarts[0] = 0;
			int i;
			
			for (i = 0; i < lengthSequenceArray; i++) 
			{
				// Stored values are cumulative entry counts, and multiplying by 3 turns them into
				// byte offsets: counts 2 and 5 give starts 0, 6 and 15.
				sequenceStarts[i + 1] = (short)(dis.readShort() * 3);
			}
			
			sequenceData = new byte[sequenceStarts[i]];
			dis.read(sequenceData);
			
			animationCount = dis.readShort();
			
			animationStarts = new short[animationCount + 1];
			animationStarts[0] = 0;
			for (i = 0; i < animationCount; i++) {
				animationStarts[i + 1] = (short)(dis.readShort() * 3);
			}
			
			animationData = new byte[animationStarts[i]];
			dis.read(animationData);
			
			animationLengths = new int[animationStarts.length - 1];
			for (i = 0; i < animationLengths.length; i++)
			{
				animationLengths[i] = 0;
				// Number of triples in animation i.
				int len = (animationStarts[i + 1] - animationStarts[i]) / 3;
				for (int j = 0; j < len; j++)
				{
					//animationlengths are based on the delay of every frame, not the amount of frames
					animationLengths[i] += 0xFF & animationData[animationStarts[i] + j * 3 + 1];  // <--- delay
				}
			}
			
			currentSet = 0;
			System.gc();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private static Image readImage(DataInputStream dis, byte[] buf, byte[] header, byte[] midsection, byte[] footer, int frameWidth, int frameHeight) throws IOException
	{
		// The body goes after the header and middle, and the footer after the body; then bytes 16
		// to 23 get the big-endian width and height, and bytes 29 to 32 get the CRC of the 17
		// bytes of IHDR type and data that start at 12.
		int offset = header.length + midsection.length;
		int len = dis.readInt();
		dis.read(buf, offset, len);
		System.arraycopy(footer, 0, buf, offset + len, footer.length);
		
		// writing width, height and the header CRC for constructing the png
		writeInt(frameWidth, buf, 16);
		writeInt(frameHeight, buf, 20);
		writeInt((int) crc32(buf, 12, 17), buf, 29);
		
		// The length covers only this frame's bytes, so leftovers from a longer earlier frame are
		// ignored.
		return Image.createImage(buf, 0, offset + len + footer.length);
	}
	
	private void drawImageFrame(Graphics g, int frameIndex, int x, int y, byte transform)
	{	
		// The flipped copy is used when present; otherwise the plain image is drawn without
		// mirroring.
		if (transform == 1 && images[frameIndex + frameCount] != null)
		{
			frameIndex += frameCount;
		}
		g.drawImage(images[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawImageAligned(Graphics g, int frameIndex, int x, int y, byte transform, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
		{
			// Alignment uses the plain frame's size even when the flipped copy is drawn.
			x -= images[frameIndex].getWidth() >> 1;
		} 
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= images[frameIndex].getWidth();
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= images[frameIndex].getHeight() >> 1;
		} 
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= images[frameIndex].getHeight();
		}
		
		drawImageFrame(g, frameIndex, x, y, transform);
	}
	
	/** Computes a CRC32 over the given range using a lazily built lookup table. */
	
	private static long crc32(byte[] array, int offset, int length)
	{
		// lazy check that may not be 100% thread-safe...
		
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int i=0; i<256; i++)
			{
				// Standard reflected CRC-32 table built with polynomial 0xEDB88320.
				int c = i;
				for (int k=8; --k>=0; ) 
				{ // for each bit in the eight-bit byte
					if ((c & 1) != 0)
						c = 0xedb88320 ^ (c >>> 1);
					else
						c = c >>> 1;
				}
				crcTable[i] = c;
			}
		}
	
		// The register starts all ones and is inverted at the end; the mask returns the result as
		// an unsigned value in a long.
		int crc = 0xffffffff;
		while (--length >= 0) 
		{
			crc = crcTable[(crc ^ array[offset++]) & 0xff] ^ (crc >>> 8);
		}
		return (crc ^ 0xffffffff) & 0xffffffffL;
	}
	
	private static void writeInt(int value, byte[] array, int offset)
	{
		// Writes big-endian, as PNG stores integers: 300 becomes 0, 0, 1, 44.
		array[offset]     = (byte) ((value & 0xFF000000) >> 24);
		array[offset + 1] = (byte) ((value & 0x00FF0000) >> 16);
		array[offset + 2] = (byte) ((value & 0x0000FF00) >>  8);
		array[offset + 3] = (byte) ( value & 0x000000FF);
	}
			

	public final int getFrameWidth(int frameIndex) 
	{
		return frameDimensions[(frameIndex << 1)] & 0xFF;
	}
	
	public final int getFrameHeight(int frameIndex)
	{
		return frameDimensions[(frameIndex << 1) + 1] & 0xFF;
	}
	
	public final int getSequenceWidth(int sequenceIndex) 
	{
		// Returns the bounding width: frames at x -4 with width 10 and at x 3 with width 5 give
		// min -4 and max 8, so the width is 12.
		int maxX = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;
		for (int j = sequenceStarts[sequenceIndex]; j < sequenceStarts[sequenceIndex + 1]; j += 3)
		{
			int x = sequenceData[j + 1];
			int w = getFrameWidth(0xFF & sequenceData[j]);
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x + w);
		}
		return maxX - minX;
	}
	
	public final int getSequenceHeight(int sequenceIndex) 
	{
		int maxY = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		for (int j = sequenceStarts[sequenceIndex]; j < sequenceStarts[sequenceIndex + 1]; j += 3)
		{
			int y = sequenceData[j + 2];
			int h = getFrameHeight(0xFF & sequenceData[j]);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y + h);
		}
		return maxY - minY;
	}
	
	/** Width of the sequence shown first by an animation. */
	public final int animationWidth(int animationIndex)
	{
		// findAnimationFrame also overwrites animationEnded and lastFrameIndex here.
		return getSequenceWidth(animationData[findAnimationFrame(animationIndex, 0L, false)] & 0xFF);
	}
	
	public final void drawFrame(Graphics g, int frameIndex, int x, int y, byte transform)
	{
		// Both checks read the same flag, so exactly one path draws.
		if (useImages)
		{
			drawImageFrame(g, frameIndex, x, y, transform);
		}
		if (!useImages)
		{
			drawPixelCell(g, frameIndex, x, y, transform);
		}
	}
	
	public final void drawFrameAligned(Graphics g, int frameIndex, int x, int y, byte transform, int anchor)
	{
		if (useImages)
		{
			drawImageAligned(g, frameIndex, x, y, transform, anchor);
		}
		if (!useImages)
		{
			drawCellAligned(g, frameIndex, x, y, transform, anchor);
		}
	}
	
	public final void drawSequence(Graphics g, int sequenceIndex, int x, int y, byte transform)
	{
		for (int i = sequenceStarts[sequenceIndex]; i < sequenceStarts[sequenceIndex + 1]; i += 3)
		{
			int index = sequenceData[i] & 0xFF;
			// When mirrored, the x offset is negated and the width subtracted: offset 4, width 10
			// at x 100 draws from 86 to 96 instead of from 104.
			if (transform == 1)
			{
				drawFrame(g, index, x - sequenceData[i + 1] - getFrameWidth(index), y + sequenceData[i + 2], transform);
			} 
			else
			{
				drawFrame(g, index, x + sequenceData[i + 1], y + sequenceData[i + 2], transform);
			}
		}
	}
	
	public final void drawSequenceParts(Graphics g, int sequenceIndex, int x, int y, int[] leftParts, int[] rightParts, byte transform)
	{
		int entry = 0;
		int currentFrame = 0;
		// The second entry of the sequence anchors the left parts and the third the right parts;
		// other entries draw only their own frame.
		for (int i = sequenceStarts[sequenceIndex]; i < sequenceStarts[sequenceIndex + 1]; i += 3)
		{
			currentFrame = sequenceData[i] & 0xFF;
			drawFrame(g, currentFrame, x + sequenceData[i + 1], y + sequenceData[i + 2], transform);
			if (entry == 1)
			{
				// A -1 second part centres part 0 on the anchor frame's middle; otherwise part 0
				// starts at that middle and part 1 ends there.
				if (leftParts[1] == -1)
				{
					drawSequence(g, leftParts[0], x + sequenceData[i + 1] + (getFrameWidth(currentFrame) >> 1) - (getSequenceWidth(leftParts[0]) >> 1), y + sequenceData[i + 2], transform);
				}
				else 
				{
					drawSequence(g, leftParts[0], x + sequenceData[i + 1] + (getFrameWidth(currentFrame) >> 1), y + sequenceData[i + 2], transform);
					drawSequence(g, leftParts[1], x + sequenceData[i + 1] + (getFrameWidth(currentFrame) >> 1) - getSequenceWidth(leftParts[1]), y + sequenceData[i + 2], transform);
				}
			} 
			else if (entry == 2)
			{
				// The right parts are placed the same way around the third entry's frame.
				if (rightParts[1] == -1)
				{
					drawSequence(g, rightParts[0], x + sequenceData[i + 1] + (getFrameWidth(currentFrame) >> 1) - (getSequenceWidth(rightParts[0]) >> 1), y + sequenceData[i + 2], transform);
				}
				else
				{
					drawSequence(g, rightParts[0], x + sequenceData[i + 1] + (getFrameWidth(currentFrame) >> 1), y + sequenceData[i + 2], transform);
					drawSequence(g, rightParts[1], x + sequenceData[i + 1] + (getFrameWidth(currentFrame) >> 1) - getSequenceWidth(rightParts[1]), y + sequenceData[i + 2], transform);
				}
			}
			entry++;
		}
	}
	
	public final int drawAnimationFrame(Graphics g, int animationIndex, long time, int x, int y, byte transform, boolean looping)
	{
		int index = findAnimationFrame(animationIndex, time, looping);
		
		// The entry's transform and the caller's are XORed, so a mirrored entry drawn mirrored
		// comes out unflipped.
		drawSequence(g, animationData[index] & 0xFF, x, y, (byte)(animationData[index + 2] ^ transform));
		// Returns -1 once a non-looping animation is past its end, otherwise the entry's position
		// within the animation.
		return animationEnded ? -1 : lastFrameIndex;
	}
	
	public final void drawAnimation(Graphics g, int index, long time, int x, int y, byte transform)
	{
		drawAnimationFrame(g, index, time, x, y, transform, true);
	}
	
	public final void drawAnimationLooped(Graphics g, int index, long time, int x, int y, boolean looping)
	{
		drawAnimationFrame(g, index, time, x, y, (byte)0, looping);
	}
	
	public final int findAnimationFrame(int animationIndex, long time, boolean looping)
	{
		animationEnded = false;
		
		// Delays count in units of time / 10, so time 230 is 23 units.
		time /= 10L;
		
		// Looping wraps by the total length: with length 10, time 230 gives 23 % 10 = 3.
		if (looping)
			time %= animationLengths[animationIndex];
		else 
			if (time >= animationLengths[animationIndex])
			{
				animationEnded = true;
				// the last unit, which the last frame shows
				time = animationLengths[animationIndex] - 1;
			}
		
		int total = 0;
		int j = 0;
		// Walks delays until their sum passes time; a frame ends once its delay has run, so with
		// delays 5 and 5 time 4 selects frame 0 and time 5 frame 1.
		while (total <= time)
		{
			total += 0xFF & animationData[animationStarts[animationIndex] + j * 3 + 1];
			if (total <= time)
			{
				j++;
			}
		}
		lastFrameIndex = j; 

		// Byte offset of the chosen triple; callers read +0 for the sequence and +2 for the
		// transform.
		return animationStarts[animationIndex] + j * 3;
	}
}
