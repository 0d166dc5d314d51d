/*
 * A stand-in, for tests and local runs, for the servers the app talks to:
 * the app's own server (urlmain: /cgi/...), the hotspot's gateway and captive
 * portal (urlstring2: /gw/...) and the captive-portal probe (/probe), the
 * landing-image store (s3url: /s3/...) and Facebook's Graph "me" (/me).
 * Hotspots, client and profile come from a JSON data file (stubs/data.json);
 * images from the s3/ folder next to it. All state lives in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
	public static final int PORT = 8765;
	public static final String BASE = "http://localhost:" + PORT;

	private record Resp(int code, String type, byte[] body, String location) {}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File dir;
	private final Map<String, Object> client, profile;
	private final List<Object> hotspots;
	private final SecureRandom random = new SecureRandom();
	// state, guarded by this
	private final Set<String> users = new HashSet<>(), letIn = new HashSet<>();
	private final Map<String, String[]> sessions = new HashMap<>(); // sessionid -> {challenge, nasid}
	private final List<String> answers = new ArrayList<>();
	private boolean loggedOn;
	private long logonTime, bytesIn, bytesOut;

	private StubServer(String dataFile) throws IOException {
		File f = new File(dataFile).getAbsoluteFile();
		dir = f.getParentFile();
		Map<String, Object> data = map(new Parser(Files.readString(f.toPath())).parse());
		client = map(data.get("client"));
		profile = map(data.get("profile"));
		hotspots = list(data.get("hotspots"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public static StubServer start(String dataFile) throws IOException {
		StubServer s = new StubServer(dataFile);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/data.json");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI u = ex.getRequestURI();
			Resp r;
			try {
				r = serve(ex.getRequestMethod(), u.getPath(), form(u.getRawQuery()), ex.getRequestBody().readAllBytes());
			} catch (RuntimeException e) {
				r = text(500, e.toString());
			}
			ex.getResponseHeaders().set("Content-Type", r.type);
			if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
			ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
			if (r.body.length > 0) ex.getResponseBody().write(r.body);
		} finally {
			ex.close();
		}
	}

	private synchronized Resp serve(String method, String path, Map<String, String> q, byte[] body) throws IOException {
		if (loggedOn) bytesOut += body.length;
		Resp r = route(method, path, q, new String(body, UTF_8));
		if (loggedOn) bytesIn += r.body.length;
		return r;
	}

	private Resp route(String method, String path, Map<String, String> q, String body) throws IOException {
		if (method.equals("GET") && path.startsWith("/s3/")) {
			String name = path.substring(4);
			File f = new File(dir, "s3/" + name);
			if (name.contains("..") || !f.isFile()) return text(404, "not found");
			return new Resp(200, "image/png", Files.readAllBytes(f.toPath()), null);
		}
		switch (method + " " + path) {
		case "GET /cgi/android/version/" -> {
			List<Object> aps = new ArrayList<>();
			for (Object o : hotspots) {
				Map<String, Object> ap = new LinkedHashMap<>();
				for (String k : new String[] {"nasid", "name", "description", "mac", "lat", "long", "has_coord"}) ap.put(k, map(o).get(k));
				aps.add(ap);
			}
			return json(obj("access_points", obj("aps", aps)));
		}
		case "POST /cgi/verify/" -> {
			Object v;
			try {
				v = new Parser(body).parse();
			} catch (RuntimeException e) {
				v = null;
			}
			if (v instanceof Map<?, ?> p && !str(p.get("id")).isEmpty() && !str(p.get("accesstoken")).isEmpty()) {
				String user = str(p.get("username"));
				users.add(user.isEmpty() ? "fbuser" + str(p.get("id")) : user);
				return json(obj("response", "ok"));
			}
			return json(obj("response", "error"));
		}
		case "GET /probe" -> {
			if (loggedOn) return text(200, "ok");
			String id = hex(8), nasid = str(client.get("nasid"));
			sessions.put(id, new String[] {hex(16), nasid});
			return redirect(BASE + "/gw/login?sessionid=" + id + "&nasid=" + nasid + "&mac=" + URLEncoder.encode(str(client.get("mac")), UTF_8));
		}
		case "GET /gw/login" -> {
			return new Resp(200, "text/html; charset=utf-8", "<html><body>Log in with the app.</body></html>".getBytes(UTF_8), null);
		}
		case "GET /cgi/get_survey/" -> {
			String[] s = sessions.get(q.get("sessionid"));
			Map<String, Object> h = hotspot(q.get("nasid"));
			if (s == null || h == null) return json(obj("status", -1));
			Map<String, Object> sv = map(h.get("survey"));
			boolean auth = !str(h.get("passkey")).isEmpty();
			if (sv == null) return json(obj("status", 0, "ap_name", h.get("name"), "requireauth", auth, "challenge", s[0], "like_page", "", "page_name", ""));
			return json(obj("status", 1, "ap_name", h.get("name"), "survey", sv.get("id"), "requireauth", auth, "challenge", s[0],
					"like_page", str(sv.get("like_page")), "page_name", str(sv.get("page_name")), "landing", sv.get("landing"),
					"choices", obj("choices", sv.get("choices")), "question", sv.get("question")));
		}
		case "POST /cgi/auth_mobile/" -> {
			Map<String, String> f = form(body);
			String user = f.get("username");
			String[] s = sessions.get(f.get("sessionid"));
			Map<String, Object> h = s == null ? null : hotspot(s[1]);
			if (h == null || !s[0].equals(f.get("challenge")) || !users.contains(user)) return status("ERROR");
			String passkey = str(h.get("passkey"));
			if (!passkey.isEmpty() && !passkey.equalsIgnoreCase(f.get("passkey"))) return status("WRONG_PASSKEY");
			Map<String, Object> sv = map(h.get("survey"));
			if (sv != null) {
				String answer = f.get("answer");
				boolean known = false;
				for (Object c : list(sv.get("choices"))) known |= str(map(c).get("name")).equals(answer);
				if (!known || !str(sv.get("id")).equals(f.get("survey"))) return status("ERROR");
				answers.add(s[1] + " " + str(sv.get("id")) + " " + user + " " + answer);
			}
			letIn.add(user);
			sessions.remove(f.get("sessionid"));
			return status("OK");
		}
		case "GET /gw/logon" -> {
			if (letIn.remove(q.get("username"))) {
				loggedOn = true;
				logonTime = System.currentTimeMillis();
				bytesIn = bytesOut = 0;
			}
			return redirect(BASE + "/gw/json/status");
		}
		case "GET /gw/json/status" -> {
			if (!loggedOn) return json(obj("clientState", 0));
			int secs = (int) ((System.currentTimeMillis() - logonTime) / 1000);
			return json(obj("clientState", 1, "accounting", obj("sessionTime", secs, "inputOctets", bytesIn, "outputOctets", bytesOut),
					"redir", obj("logoutURL", BASE + "/gw/logoff")));
		}
		case "GET /gw/logoff" -> {
			loggedOn = false;
			return text(200, "ok");
		}
		case "GET /me" -> {
			if (str(q.get("access_token")).isEmpty()) return json(400, obj("error", "no token"));
			return json(profile);
		}
		default -> {
			return text(404, "not found");
		}
		}
	}

	private Map<String, Object> hotspot(String nasid) {
		for (Object h : hotspots) if (str(map(h).get("nasid")).equals(nasid)) return map(h);
		return null;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	// ---- small helpers ----

	private static Resp text(int code, String s) {
		return new Resp(code, "text/plain; charset=utf-8", s.getBytes(UTF_8), null);
	}

	private static Resp redirect(String location) {
		return new Resp(302, "text/plain", new byte[0], location);
	}

	private static Resp status(String s) {
		return json(obj("status", s));
	}

	private static Resp json(Object o) {
		return json(200, o);
	}

	private static Resp json(int code, Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return new Resp(code, "application/json", b.toString().getBytes(UTF_8), null);
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o == null ? List.of() : (List<Object>) o;
	}

	/** Text of a value; whole numbers without ".0"; "" for null. */
	private static String str(Object o) {
		if (o instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
		return o == null ? "" : o.toString();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null) for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return m;
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map<?, ?> m) {
			String sep = "{";
			for (Map.Entry<?, ?> e : m.entrySet()) {
				b.append(sep);
				sep = ",";
				quote(b, e.getKey().toString());
				b.append(':');
				write(b, e.getValue());
			}
			b.append(m.isEmpty() ? "{}" : "}");
		} else if (o instanceof List<?> l) {
			b.append('[');
			for (int i = 0; i < l.size(); i++) {
				if (i > 0) b.append(',');
				write(b, l.get(i));
			}
			b.append(']');
		} else if (o instanceof String s) {
			quote(b, s);
		} else {
			b.append(o instanceof Number || o instanceof Boolean ? str(o) : "null");
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}

	/** Minimal JSON reader: objects, arrays, strings, numbers (Double), true/false/null. */
	private static final class Parser {
		private final String s;
		private int i;

		Parser(String s) {
			this.s = s;
		}

		Object parse() {
			Object v = value();
			ws();
			if (i < s.length()) throw error();
			return v;
		}

		private RuntimeException error() {
			return new IllegalArgumentException("bad JSON at " + i);
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private char next() {
			if (i >= s.length()) throw error();
			return s.charAt(i++);
		}

		private Object value() {
			ws();
			char c = next();
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				ws();
				if (s.startsWith("}", i)) {
					i++;
					return m;
				}
				do {
					ws();
					if (next() != '"') throw error();
					String k = string();
					ws();
					if (next() != ':') throw error();
					m.put(k, value());
					ws();
				} while ((c = next()) == ',');
				if (c != '}') throw error();
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				ws();
				if (s.startsWith("]", i)) {
					i++;
					return l;
				}
				do {
					l.add(value());
					ws();
				} while ((c = next()) == ',');
				if (c != ']') throw error();
				return l;
			}
			if (c == '"') return string();
			for (String w : new String[] {"true", "false", "null"}) {
				if (s.startsWith(w, i - 1)) {
					i += w.length() - 1;
					return w.equals("null") ? null : w.equals("true");
				}
			}
			if (c != '-' && !Character.isDigit(c)) throw error();
			int start = i - 1;
			while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
			return Double.parseDouble(s.substring(start, i));
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			for (char c; (c = next()) != '"';) {
				if (c != '\\') {
					b.append(c);
					continue;
				}
				switch (c = next()) {
				case 'n' -> b.append('\n');
				case 't' -> b.append('\t');
				case 'r' -> b.append('\r');
				case 'b' -> b.append('\b');
				case 'f' -> b.append('\f');
				case 'u' -> {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				}
				default -> b.append(c);
				}
			}
			return b.toString();
		}
	}
}
