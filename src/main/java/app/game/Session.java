package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the ranking server (the Ranking-URL property), run on a thread of its own.
 * It posts the type byte and the bytes written to output. The reply's first byte is the status,
 * and input holds the rest of the reply.
 */
public final class Session implements Runnable {

	// === Play-time report, sent in the header of the next request ===
	private static int playTime = 0;
	private static int gamesStarted = 0;
	private static int currentGame = -1;
	private static int startTime = 0;
	private static int reportTime = 0;
	private static int reportGames = 0;

	private int type;
	public ByteArrayOutputStream output;
	/** Status of the reply; -1 while none has come or when the request failed */
	public int status = -1;
	/** The reply after the status byte */
	public ByteArrayInputStream input;
	public HttpConnection connection;

	public Session(int type, ByteArrayOutputStream output) {
		this.type = type;
		this.output = output;
	}

	public void run() {
		try {
			byte[] body = output.toByteArray();
			connection = (HttpConnection) Connector.open(Mid.instance.getAppProperty("Ranking-URL"),
					Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = connection.openOutputStream();
			out.write(type);
			out.write(body);
			out.close();
			// Any HTTP status other than 200 leaves status at -1, the same as a failed request.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return;
			}
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int count;
			while ((count = in.read(buffer)) != -1) {
				reply.write(buffer, 0, count);
			}
			in.close();
			byte[] data = reply.toByteArray();
			// An empty reply also leaves status at -1 and input null.
			if (data.length > 0) {
				input = new ByteArrayInputStream(data, 1, data.length - 1);
				// The byte is signed: a status of 0x80 or more reads as negative, and 0xFF reads
				// as -1, like a failure.
				status = data[0];
				// Only an answered type-0 request clears the report; other types and failures keep
				// it for the next header.
				if (type == 0) {
					// delivered
					reportTime = 0;
					reportGames = 0;
				}
			}
		} catch (Exception e) {
			// refused or broken: status stays -1, which asks to retry
			System.out.println("ranking request failed: " + e);
		}
	}

	/**
	 * A game starts (game >= 0) or is left (game -1). time is the game's running ms counter.
	 * The time played is added up here and reported with the next request.
	 */
	public static void switchGame(int time, int a, int b, int c, int game) {
		// A counter that did not move forward adds nothing, so a reset counter never takes time
		// away.
		if (currentGame != -1 && time > startTime) {
			playTime += time - startTime;
		}
		currentGame = game;
		startTime = time;
		if (game != -1) {
			// Every start counts, also one made straight from another game.
			gamesStarted++;
		}
	}

	/** Adds the time played since to the report for the header; it is kept until a ranking request is answered. */
	public static void prepare() {
		// Calls made before a report is answered add up, so no time is lost when a request fails.
		reportTime += playTime;
		reportGames += gamesStarted;
		playTime = 0;
		gamesStarted = 0;
	}

	/** Header: the player's registered name, ms played and games started since the last report. */
	public static void writeHeader(DataOutputStream stream) throws IOException {
		stream.write(Mid.encodeString(Mid.registeredCode));
		stream.writeInt(reportTime);
		// Only the low 16 bits of the game count are written.
		stream.writeShort(reportGames);
	}
}
