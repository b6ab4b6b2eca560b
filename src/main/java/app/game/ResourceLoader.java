package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads the game's files from the root of the jar.
 */
public final class ResourceLoader {

	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	/** The bytes of the file, or null when it is missing or unreadable. */
	public byte[] loadBytes(String name) {
		// Names are taken from the jar root, so the "/" is added here and the name has none.
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			System.out.println("missing resource: " + name);
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// Reads to the end of the stream, so a file of any size is read whole.
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** The image, or null when it is missing or not an image. */
	public static Image loadImage(String name) {
		try {
			// A missing file and data that is not an image both give null.
			return Image.createImage("/" + name);
		} catch (IOException e) {
			System.out.println("missing image: " + name);
			return null;
		}
	}
}
