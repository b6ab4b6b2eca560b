/*
 * Stand-in for the game's ranking server, not the real thing: a small plain HTTP server for
 * this machine that answers the requests app.game.Session sends, in the byte form the game
 * reads. It keeps everything in memory. It is not part of the MIDlet.
 */
package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ranking server stand-in.
 *
 * <p>Every request is an HTTP POST to /ranking whose body is the request type byte and the
 * request's bytes. The reply body is a status byte and the status's data. Strings are
 * DataOutputStream.writeUTF strings (2-byte length, then UTF-8), numbers are big-endian.
 *
 * <ul>
 * <li>type 3, register: no data. Reply 0: the player may choose a name.</li>
 * <li>type 2, a name: the name's bytes. Reply 0 accepted, 2 not 3-8 letters, or 3 and a free
 * name (string) when the name is taken.</li>
 * <li>type 0, scores: kind byte (1 daily-test ranking, 3 overall ranking), header (name string,
 * int ms played, short games started), byte 5, client id string, version string, short daily
 * score, 8 shorts best score per game, 4 bytes of unlock flags. Reply 0, count byte, and when
 * count is not 0 the player's rank int and count rows of rank int, name string, 3-byte label
 * (games unlocked, e.g. "4/8") and score int.</li>
 * <li>anything else, or a short request: 6 and an error byte (1 bad request, 2 unknown kind,
 * 3 unknown type, 4 no name).</li>
 * </ul>
 */
public final class RankingServer {

	public static final int DEFAULT_PORT = 8765;

	private static HttpServer server;
	/** Players by upper-case name, in the order they came */
	private static final Map<String, Player> players = new LinkedHashMap<String, Player>();
	/** Replies given instead of the computed ones, for trying the client's answers */
	private static final LinkedList<byte[]> forcedReplies = new LinkedList<byte[]>();

	private static final class Player {
		final String name;
		boolean submitted;
		String clientId = "";
		String version = "";
		int dailyScore;
		final int[] bestScores = new int[8];
		int unlockedGames;
		long playTime;
		int gamesStarted;

		Player(String name) {
			this.name = name;
		}

		int score(int kind) {
			if (kind == 1) {
				return dailyScore;
			}
			int sum = 0;
			for (int score : bestScores) {
				sum += score;
			}
			return sum;
		}
	}

	private RankingServer() {
	}

	/** Starts the server on localhost; port 0 takes a free port. Returns the port. */
	public static synchronized int start(int port) throws IOException {
		if (server != null) {
			throw new IllegalStateException("already running");
		}
		HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		created.createContext("/ranking", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveRanking(exchange);
			}
		});
		created.createContext("/shop", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveShop(exchange);
			}
		});
		created.start();
		server = created;
		return created.getAddress().getPort();
	}

	/** Stops the server; the kept scores stay until reset. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Forgets every player and forced reply. */
	public static synchronized void reset() {
		players.clear();
		forcedReplies.clear();
	}

	/** The next request is answered with exactly these bytes (status byte first). */
	public static synchronized void answerNext(byte[] reply) {
		forcedReplies.add(reply.clone());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		port = start(port);
		System.out.println("Ranking server stand-in on http://localhost:" + port + "/ranking (Ctrl+C ends it)");
	}

	private static void serveRanking(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		byte[] reply = answer(readAll(exchange.getRequestBody()));
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static void serveShop(HttpExchange exchange) throws IOException {
		byte[] page = ("Shop of the ranking server stand-in: nothing is sold here.\n"
				+ "Request: " + exchange.getRequestURI() + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, page.length);
		OutputStream out = exchange.getResponseBody();
		out.write(page);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** The reply to one request body (type byte first). */
	public static synchronized byte[] answer(byte[] request) {
		byte[] reply;
		if (!forcedReplies.isEmpty()) {
			reply = forcedReplies.removeFirst();
		} else {
			reply = compute(request);
		}
		System.out.println("ranking: type " + (request.length > 0 ? request[0] : -1) + ", "
				+ request.length + " bytes -> status " + (reply.length > 0 ? reply[0] : -1));
		return reply;
	}

	private static byte[] compute(byte[] request) {
		if (request.length == 0) {
			return error(1);
		}
		try {
			switch (request[0]) {
			case 3:
				return new byte[] {0};
			case 2:
				return register(decodeName(request, 1, request.length - 1));
			case 0:
				return ranking(new DataInputStream(new ByteArrayInputStream(request, 1, request.length - 1)));
			default:
				return error(3);
			}
		} catch (IOException e) {
			return error(1);
		}
	}

	private static byte[] error(int code) {
		return new byte[] {6, (byte) code};
	}

	/** The client sends the name with String.getBytes(): UTF-8, or else Latin-1. */
	private static String decodeName(byte[] data, int offset, int length) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data, offset, length)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, offset, length, StandardCharsets.ISO_8859_1);
		}
	}

	private static boolean validName(String name) {
		if (name.length() < 3 || name.length() > 8) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (!Character.isLetter(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static byte[] register(String name) throws IOException {
		if (!validName(name)) {
			return new byte[] {2};
		}
		String key = name.toUpperCase(Locale.ROOT);
		if (players.containsKey(key)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(3);
			out.writeUTF(freeName(key));
			return bytes.toByteArray();
		}
		players.put(key, new Player(key));
		return new byte[] {0};
	}

	/** The name with letters put at its end (at most 8 in all) that nobody has. */
	private static String freeName(String name) {
		for (int n = 0;; n++) {
			// n as letters: A..Z, AA..ZZ, ...
			StringBuilder suffix = new StringBuilder();
			int rest = n;
			do {
				suffix.insert(0, (char) ('A' + rest % 26));
				rest = rest / 26 - 1;
			} while (rest >= 0);
			String candidate = name.substring(0, Math.min(name.length(), 8 - suffix.length())) + suffix;
			if (!players.containsKey(candidate)) {
				return candidate;
			}
		}
	}

	private static byte[] ranking(DataInputStream in) throws IOException {
		int kind = in.readByte();
		String name = in.readUTF().toUpperCase(Locale.ROOT);
		int playTime = in.readInt();
		int gamesStarted = in.readShort();
		in.readByte(); // always 5
		String clientId = in.readUTF();
		String version = in.readUTF();
		int dailyScore = in.readShort();
		int[] scores = new int[8];
		for (int i = 0; i < 8; i++) {
			scores[i] = in.readShort();
		}
		byte[] unlocked = new byte[4];
		in.readFully(unlocked);
		if (kind != 1 && kind != 3) {
			return error(2);
		}
		if (name.length() == 0) {
			return error(4);
		}

		// keep the submission; a name the server does not know (e.g. after a restart) is added
		Player player = players.get(name);
		if (player == null) {
			player = new Player(name);
			players.put(name, player);
		}
		player.submitted = true;
		player.clientId = clientId;
		player.version = version;
		player.dailyScore = Math.max(player.dailyScore, dailyScore);
		for (int i = 0; i < 8; i++) {
			player.bestScores[i] = Math.max(player.bestScores[i], scores[i]);
		}
		player.unlockedGames = countUnlockedGames(unlocked);
		player.playTime += playTime;
		player.gamesStarted += gamesStarted;

		// rank everybody who submitted: higher score first, earlier player first on a tie
		List<Player> order = new ArrayList<Player>();
		for (Player p : players.values()) {
			if (p.submitted) {
				order.add(p);
			}
		}
		final int byKind = kind;
		Collections.sort(order, new Comparator<Player>() {
			public int compare(Player a, Player b) {
				return b.score(byKind) - a.score(byKind);
			}
		});
		int index = order.indexOf(player);

		// kind 1: the first five and the player; kind 3: ten rows around the player
		List<Integer> rows = new ArrayList<Integer>();
		if (kind == 1) {
			for (int i = 0; i < order.size() && i < 5; i++) {
				rows.add(i);
			}
			if (index >= 5) {
				rows.add(index);
			}
		} else {
			int first = Math.max(0, Math.min(index - 4, order.size() - 10));
			for (int i = first; i < order.size() && i < first + 10; i++) {
				rows.add(i);
			}
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeByte(rows.size());
		out.writeInt(index + 1);
		for (int i : rows) {
			Player p = order.get(i);
			out.writeInt(i + 1);
			out.writeUTF(p.name);
			out.write(("" + p.unlockedGames + "/8").getBytes(StandardCharsets.US_ASCII));
			out.writeInt(p.score(kind));
		}
		return bytes.toByteArray();
	}

	/** Games whose first level is unlocked: flag game * 3 of the 24, packed 6 to a byte from bit 5. */
	private static int countUnlockedGames(byte[] packed) {
		int count = 0;
		for (int game = 0; game < 8; game++) {
			int flag = game * 3;
			if ((packed[flag / 6] >> (5 - flag % 6) & 1) != 0) {
				count++;
			}
		}
		return count;
	}
}
