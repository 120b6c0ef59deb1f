/*
 * IktsServer: a small stand-in for the game's online server, for local testing only. It answers on
 * 127.0.0.1 with three services: the player service (/player: login, rename, scores, lists,
 * rating), the download service (/download: pack list, one expansion pack, songs) and the buy page
 * (/buy...). State (players, scores, ratings) is kept in memory while it runs and is lost when
 * it stops; the computer players, the expansion pack and the songs are generated at start.
 * Protocol: ../shared/joining/jobs.md part B (from the repository's root).
 * Uses only the JDK (com.sun.net.httpserver).
 * Run: java stubs/server/IktsServer.java [port]    (port 8080 by default)
 * Game properties: XPlayerURL=http://127.0.0.1:PORT/player XPlayDWURL=http://127.0.0.1:PORT/download
 *                  XPlayBuyURL=http://127.0.0.1:PORT/buy?
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IktsServer implements HttpHandler {
	static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";
	/** Pack code 'm': buildClipName keeps "[a-z]" and adds "_Mm" for it; its table is the pack's index. */
	static final char PACK_CODE = 'm';
	static final int PACK_TABLE = 11;
	static final String PACK_FILE = "epack_1_Remix_" + PACK_CODE + "_" + PACK_TABLE + "_bonus.bin";
	/** A second pack, whose code the game does not own: asking for it opens the buy prompt. */
	static final String PAID_PACK_FILE = "epack_2_Gold_n_12_paid.bin";
	static final int[] CHAR_IDS = {0, 1, 2, 3, 4, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79};

	static class Player {
		String uuid, name, code;
		Map<Integer, int[]> scores = new HashMap<Integer, int[]>(); // table -> [score, param 1..10]
		Player(String u, String n, String c) { uuid = u; name = n; code = c; }
	}

	static class Row {
		TreeMap<Integer, String> filters = new TreeMap<Integer, String>();
		int of, len;
		boolean data;
	}

	private final HttpServer server;
	private final List<Player> players = new ArrayList<Player>();
	private final Map<String, Integer> ratings = new HashMap<String, Integer>();
	private final List<String> songNames = new ArrayList<String>();
	private final List<String[]> songKeys = new ArrayList<String[]>(); // category, year, level
	private final List<byte[]> songData = new ArrayList<byte[]>();
	private final byte[] pack;
	private String status = "";

	public IktsServer(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			makeSongs(new Random(7L));
			pack = makePack(new Random(11L));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", this);
		Random r = new Random(20240601L);
		for (int i = 1; i <= 8; i++) {
			Player p = new Player("cpu-" + i, "CPU" + i, String.valueOf(1000000000L + (r.nextInt() & 0x3fffffff)));
			for (int t = 0; t <= PACK_TABLE; t++) {
				int n = detailCount(t);
				int[] v = new int[11];
				for (int k = 0; k < n; k++) v[k] = 150 + r.nextInt(750);
				v[n] = packValues(r.nextInt(1000), r.nextInt(1000), r.nextInt(1000), CHAR_IDS[r.nextInt(CHAR_IDS.length)]);
				p.scores.put(t, v);
			}
			players.add(p);
		}
	}

	public void start() { server.start(); }
	public void stop() { server.stop(0); }
	public int port() { return server.getAddress().getPort(); }

	public static void main(String[] args) {
		IktsServer s = new IktsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println("IktsServer on http://127.0.0.1:" + s.port() + "/ (player, download, buy)");
	}

	// ---------------------------------------------------------------- HTTP
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] reply;
		String type = "text/plain";
		int code = 200;
		try {
			if (path.equals("/player") || path.equals("/download")) {
				String msg = decode(formField(new String(readAll(ex.getRequestBody()), "ISO-8859-1"), "b"));
				String[] f = msg.split("\\|", -1);
				List<String[]> kv = new ArrayList<String[]>();
				for (int i = 2; i + 1 < f.length; i += 2) kv.add(new String[] {f[i], f[i + 1]});
				int cmd = Integer.parseInt(f.length > 1 ? f[1] : "-1");
				if (path.equals("/player")) {
					String s = player(cmd, kv);
					status = s.length() > 60 ? s.substring(0, 60) + "..." : s;
					reply = s.getBytes("ISO-8859-1");
				} else {
					reply = download(cmd, kv);
					type = "application/octet-stream";
				}
				log(path + " " + cmd + " -> " + status);
			} else if (path.startsWith("/buy")) {
				String q = ex.getRequestURI().getRawQuery();
				reply = ("<html><body><h1>Pack " + (q == null ? "" : q.replaceAll("[^A-Za-z0-9]", ""))
						+ "</h1><p>This pack is not paid for. Purchase is not available on this test server.</p>"
						+ "</body></html>").getBytes("ISO-8859-1");
				type = "text/html";
				log(path + " " + ex.getRequestMethod() + " -> unpaid");
			} else {
				code = 404;
				reply = "not found".getBytes("ISO-8859-1");
				log(path + " -> 404");
			}
		} catch (Exception e) {
			code = 400;
			reply = ("bad request: " + e).getBytes("ISO-8859-1");
			log(path + " -> 400 " + e);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, reply.length);
		OutputStream o = ex.getResponseBody();
		o.write(reply);
		o.close();
	}

	static void log(String s) { System.out.println(s); }

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
		return o.toByteArray();
	}

	static String formField(String body, String name) throws IOException {
		for (String part : body.split("&"))
			if (part.startsWith(name + "=")) return URLDecoder.decode(part.substring(name.length() + 1), "UTF-8");
		return "";
	}

	/** jobs.md B2: 6-bit groups, least significant bits first. */
	static String decode(String s) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int acc = 0, n = 0;
		for (int i = 0; i < s.length(); i++) {
			int v = ALPHABET.indexOf(s.charAt(i));
			if (v < 0) continue;
			acc |= v << n;
			for (n += 6; n >= 8; n -= 8) { o.write(acc & 255); acc >>= 8; }
		}
		return new String(o.toByteArray(), "ISO-8859-1");
	}

	static String get(List<String[]> kv, String key) {
		for (String[] p : kv) if (p[0].equals(key)) return p[1];
		return null;
	}

	static int num(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
	}

	// ---------------------------------------------------------------- player service
	String player(int cmd, List<String[]> kv) {
		String h = "f|" + cmd + "|x|", u = get(kv, "u") == null ? "" : get(kv, "u");
		Player me = null;
		for (Player p : players) if (p.uuid.equals(u)) me = p;
		if (cmd == 11 || cmd == 14) {
			String n = get(kv, "n") == null ? "" : get(kv, "n").trim(), c = get(kv, "p") == null ? "" : get(kv, "p");
			if (cmd == 11 && me != null) return h + "s|1|" + me.name + "|";
			if (me == null && (cmd == 14 || n.length() == 0)) return h + "e|2|"; // no player: offer an account
			if (n.length() < 4 || n.length() > 15 || (me == null && !c.matches("[0-9]{10}"))) return h + "e|25|";
			Player other = byName(n);
			if (other != null && other != me) return h + "e|5|n|" + suggest(n) + "|";
			if (me == null) players.add(me = new Player(u, n, c));
			me.name = n;
			if (c.matches("[0-9]{10}")) me.code = c;
			return h + "s|1|" + me.name + "|";
		}
		if (cmd == 8 || cmd == 9) {
			if (cmd == 8) ratings.put(u, num(get(kv, "s"), 0));
			return h + "s|";
		}
		if (cmd != 0 && cmd != 12 && cmd != 13) return h + "e|3|";
		if (me == null) return h + "e|2|";
		if (cmd == 0) {
			int t = -1, sl = -1;
			Set<Integer> sent = new LinkedHashSet<Integer>();
			for (String[] p : kv) {
				if (p[0].equals("l")) t = num(p[1], -1);
				else if (p[0].equals("sl")) sl = num(p[1], -1);
				else if (p[0].equals("s") && t >= 0 && sl >= 0 && sl <= 10) {
					if (sent.add(t)) me.scores.put(t, new int[11]); // a new batch replaces the old values
					me.scores.get(t)[sl] = num(p[1], 0);
				}
			}
			StringBuilder sb = new StringBuilder(h + "s|");
			for (Integer tab : sent)
				if (tab < 30) sb.append("l|").append(tab).append("|r|").append(ranked(tab).indexOf(me) + 1).append('|');
			return sb.toString();
		}
		int t = num(get(kv, "l"), 10), max = Math.max(1, num(get(kv, "p"), cmd == 12 ? 20 : 10));
		List<Player> l = ranked(t);
		int own = l.indexOf(me), from = 0, to = Math.min(l.size(), max);
		StringBuilder sb = new StringBuilder(h + "s|");
		if (cmd == 12) {
			sb.append(own >= 0 ? "y|" + row(own + 1, me, t) : "n|");
		} else if (own >= 0) {
			from = Math.max(0, Math.min(own - max / 2, l.size() - max));
			to = Math.min(l.size(), from + max);
		} else { // not ranked: at most 4 rows (the bottom), so the client's opponent pick stays in range
			from = Math.max(0, l.size() - 4);
			to = l.size();
		}
		for (int i = from; i < to; i++) sb.append(row(i + 1, l.get(i), t));
		return sb.toString();
	}

	Player byName(String n) {
		for (Player p : players) if (p.name.equalsIgnoreCase(n)) return p;
		return null;
	}

	String suggest(String n) {
		String base = n.length() > 12 ? n.substring(0, 12) : n;
		for (int i = 1; ; i++) if (byName(base + i) == null) return base + i;
	}

	List<Player> ranked(final int t) {
		List<Player> l = new ArrayList<Player>();
		for (Player p : players) if (p.scores.containsKey(t)) l.add(p);
		Collections.sort(l, new Comparator<Player>() {
			public int compare(Player a, Player b) {
				int d = b.scores.get(t)[0] - a.scores.get(t)[0];
				return d != 0 ? d : a.name.compareToIgnoreCase(b.name);
			}
		});
		return l;
	}

	static String row(int rank, Player p, int t) {
		int[] v = p.scores.get(t);
		StringBuilder sb = new StringBuilder().append(rank).append('|').append(p.name).append('|').append(v[0]).append('|');
		for (int k = 1; k <= detailCount(t); k++) sb.append(v[k]).append('|');
		return sb.toString();
	}

	/** ScreenController.detailCount: 6 for decades, 10 for 'a' and overall, 5 for genres; a pack: 6 if its code is a digit. */
	static int detailCount(int t) {
		if (t <= 3) return 6;
		if (t == 4 || t == 10) return 10;
		if (t == PACK_TABLE) return Character.isDigit(PACK_CODE) ? 6 : 5;
		return 5;
	}

	static int packValues(int a, int b, int c, int low) {
		return (a >> 2 & 0xff) << 23 | (b >> 2 & 0xff) << 15 | (c >> 2 & 0xff) << 7 | low & 0x7f;
	}

	// ---------------------------------------------------------------- download service
	byte[] download(int cmd, List<String[]> kv) throws IOException {
		if (cmd == 15) {
			String prefix = get(kv, "p") == null ? "" : get(kv, "p");
			int of = num(get(kv, "of"), 0), len = num(get(kv, "len"), 100);
			boolean listed = PACK_FILE.startsWith(prefix) && of == 0 && len > 0;
			status = listed ? "2 packs" : "none";
			return (listed ? "d|3|2|" + PACK_FILE + "|100|0|" + pack.length + "|" + PAID_PACK_FILE + "|101|0|" + pack.length + "|"
					: "d|1|").getBytes("ISO-8859-1");
		}
		if (cmd == 5) {
			boolean ok = PACK_FILE.equals(get(kv, "p")) || PAID_PACK_FILE.equals(get(kv, "p"));
			status = ok ? "pack " + pack.length + " bytes" : "unknown item";
			return ok ? pack : "d|1|".getBytes("ISO-8859-1");
		}
		if (cmd != 37) {
			status = "unknown command";
			return "d|2|".getBytes("ISO-8859-1");
		}
		TreeMap<Integer, Row> rows = new TreeMap<Integer, Row>();
		Pattern key = Pattern.compile("(p|of|len|d)(\\d+)(?:x(\\d+))?");
		for (String[] p : kv) {
			Matcher m = key.matcher(p[0]);
			if (!m.matches() || (m.group(1).equals("p") != (m.group(3) != null))) continue;
			int i = Integer.parseInt(m.group(2));
			Row r = rows.get(i);
			if (r == null) rows.put(i, r = new Row());
			if (m.group(1).equals("p")) r.filters.put(Integer.parseInt(m.group(3)), p[1]);
			else if (m.group(1).equals("of")) r.of = num(p[1], 0);
			else if (m.group(1).equals("len")) r.len = num(p[1], 0);
			else r.data = p[1].trim().equals("1");
		}
		List<Integer> all = new ArrayList<Integer>();
		int k = 0;
		for (int pass = 0; pass < 2; pass++) { // rows with data first, then name rows without repeats
			for (Row r : rows.values()) {
				if (r.data != (pass == 0)) continue;
				List<Integer> m = match(r);
				if (pass == 1) m.removeAll(all);
				// the start offset wraps, so any offset the game picks brings songs
				for (int i = 0; i < m.size() && i < r.len; i++) all.add(m.get((Math.max(0, r.of) + i) % m.size()));
			}
			if (pass == 0) k = all.size();
		}
		int n = Math.min(100, all.size());
		k = Math.min(n, k);
		status = n + " items, " + k + " with data";
		if (n == 0) return "d|1|".getBytes("ISO-8859-1");
		StringBuilder sb = new StringBuilder("d|3|" + n + "|" + k + "|");
		for (int i = 0; i < n; i++) {
			int s = all.get(i);
			sb.append(songNames.get(s)).append('|').append(s + 1).append("|0|").append(i < k ? songData.get(s).length : 0).append('|');
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(sb.toString().getBytes("US-ASCII"));
		for (int i = 0; i < k; i++) o.write(songData.get(all.get(i)));
		return o.toByteArray();
	}

	/**
	 * Reads the row's filters by slot, as the game's recordFields lays a query out: 1 category,
	 * 2 year ('y' 19xx, '!' 20xx), 3 pack code (its "M" token), 10 level. Order: songs matching all
	 * filters, then with the level relaxed; if none, with the year and then the category relaxed.
	 * Name-only rows (wrong answers) take every song, best matches first, so answers never run short.
	 */
	List<Integer> match(Row r) {
		String cat = r.filters.get(1), year = r.filters.get(2), packCat = r.filters.get(3), level = r.filters.get(10);
		List<Integer> out = new ArrayList<Integer>();
		for (int pass = 0; pass < 4 && (pass < 2 || !r.data || out.isEmpty()); pass++) {
			for (int i = 0; i < songNames.size(); i++) {
				String[] s = songKeys.get(i);
				if (out.contains(i)) continue;
				boolean isPack = s[0].charAt(0) == PACK_CODE;
				boolean catOk = packCat != null ? s[0].equals(packCat) : !isPack && (cat == null || rx(cat, s[0]));
				if (pass == 3 || (catOk && (pass >= 2 || year == null || rx(year, s[1])) && (pass >= 1 || level == null || rx(level, s[2]))))
					out.add(i);
			}
		}
		return out;
	}

	static boolean rx(String pattern, String s) {
		try { return Pattern.matches(pattern, s); } catch (Exception e) { return true; }
	}

	// ---------------------------------------------------------------- generated content
	void makeSongs(Random r) throws IOException {
		String[] adj = {"Blue", "Neon", "Silent", "Golden", "Wild", "Electric"};
		String[] noun = {"Night", "River", "Heart", "Dream", "Road", "Summer"};
		String[] artist = {"The Pixels", "Mona Vox", "Kid Tempo", "Echo Park", "Lola Jet", "Radio Ghost", "Sam Static"};
		char[] cats = {'p', 'k', 'e', 'r', 'd'};
		int[] years = {75, 85, 95, 5};
		for (int i = 0; i < 40; i++) {
			String cat = String.valueOf(i < 36 ? cats[i % 5] : PACK_CODE);
			String year = (years[i % 4] < 10 ? "!0" : "y") + years[i % 4];
			String level = String.valueOf(1 + i % 3);
			songNames.add("song_" + adj[i % 6] + " " + noun[(i + i / 6) % 6] + "_" + cat + "_" + year + "_"
					+ "mfb".charAt(r.nextInt(3)) + "_" + "gs".charAt(r.nextInt(2)) + "_" + "af".charAt(r.nextInt(2)) + "_"
					+ "op".charAt(r.nextInt(2)) + "_" + "rm".charAt(r.nextInt(2)) + "_" + level + "_" + artist[i % 7] + "_.zm");
			songKeys.add(new String[] {cat, year, level});
			songData.add(frame(midi(r)));
		}
	}

	/** Strict SMF format 0: tempo, program change and 8 notes on channel 1, then end of track. */
	static byte[] midi(Random r) {
		int[] scale = {60, 62, 64, 65, 67, 69, 71, 72};
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		bytes(t, 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC1, r.nextInt(40));
		for (int k = 0; k < 8; k++) {
			int note = scale[r.nextInt(scale.length)];
			bytes(t, 0, 0x91, note, 100, 96, 0x81, note, 0);
		}
		bytes(t, 0, 0xFF, 0x2F, 0);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		bytes(o, 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k');
		int n = t.size();
		bytes(o, n >>> 24, n >>> 16 & 255, n >>> 8 & 255, n & 255);
		o.write(t.toByteArray(), 0, n);
		return o.toByteArray();
	}

	/** The game's unpack framing: flag byte 0 (stored), then the payload as is. */
	static byte[] frame(byte[] payload) {
		byte[] b = new byte[payload.length + 1];
		System.arraycopy(payload, 0, b, 1, payload.length);
		return b;
	}

	/** A sprite in the format Sprite.load reads: modules, one frame per module, animations, palettes. */
	static byte[] sprite(int modules, int w, int h, int anims) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		bytes(o, modules, 0);
		for (int m = 0; m < modules; m++) bytes(o, w, h);
		bytes(o, modules, 0);
		for (int m = 0; m < modules; m++) bytes(o, 1, m, 0, 0, 0);
		bytes(o, anims, 0);
		for (int a = 0; a < anims; a++) bytes(o, 1, a % modules, 0, 4);
		bytes(o, 3);
		return o.toByteArray();
	}

	/**
	 * Pack file (jobs.md B6.1): header, then glIKTSepr and glIKTSepc, each framed for unpack.
	 * glIKTSepr: 13 offsets; sprite spans 0-6 empty (the game's own venue), span 7 (slot 33, the
	 * board animation that loadScreenData plays before its fallback) a small sprite, font and
	 * sounds empty, then the venue message. glIKTSepc: offsets {16, names end, rows end, sprite
	 * end}, the names, 2 bytes, stride 15, one row of 14 stats and id 90, the character's sprite.
	 */
	static byte[] makePack(Random r) throws IOException {
		byte[] board = sprite(4, 32, 32, 8), msg = "Remix stage: hits from every decade, mixed!".getBytes("ISO-8859-1");
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		for (int i = 0; i < 13; i++) le32(res, i < 8 ? 52 : i < 12 ? 52 + board.length : 52 + board.length + msg.length);
		res.write(board);
		res.write(msg);
		byte[] names = "DJ Max".getBytes("ISO-8859-1"), look = sprite(8, 16, 24, 32);
		int namesEnd = 16 + names.length, rowsEnd = namesEnd + 3 + 15;
		ByteArrayOutputStream con = new ByteArrayOutputStream();
		le32(con, 16);
		le32(con, namesEnd);
		le32(con, rowsEnd);
		le32(con, rowsEnd + look.length);
		con.write(names);
		bytes(con, 0, 16, 15);
		for (int k = 0; k < 14; k++) con.write(40 + r.nextInt(45));
		con.write(90);
		con.write(look);
		byte[] a = frame(res.toByteArray()), b = frame(con.toByteArray());
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le32(o, 0x91827364);
		le32(o, 16);
		le32(o, 16 + a.length);
		le32(o, 16 + a.length + b.length);
		o.write(a);
		o.write(b);
		return o.toByteArray();
	}

	static void bytes(ByteArrayOutputStream o, int... b) {
		for (int x : b) o.write(x);
	}

	static void le32(ByteArrayOutputStream o, int v) {
		bytes(o, v & 255, v >>> 8 & 255, v >>> 16 & 255, v >>> 24);
	}
}
