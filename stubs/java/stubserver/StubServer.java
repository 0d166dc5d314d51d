/*
 * A stand-in, for tests and local runs, for the servers the app talks to:
 * the app's own server (urlmain: /cgi/...), the hotspot's gateway and captive
 * portal (urlstring2: /gw/...) and the captive-portal probe (/probe), the
 * landing-image store (s3url: /s3/...) and Facebook's Graph "me" (/me).
 * Hotspots, client and profile come from a JSON data file (stubs/data.json);
 * images from the s3/ folder next to it. All state lives in memory.
 * It reads and writes JSON with org.json, so it runs with android-all's
 * org.json on the class path.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
	public static final int PORT = 8765;
	public static final String BASE = "http://localhost:" + PORT;

	private record Resp(int code, String type, byte[] body, String location) {}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File dir;
	private final JSONObject client, profile;
	private final JSONArray hotspots;
	private final SecureRandom random = new SecureRandom();
	// state, guarded by this
	private final Map<String, JSONObject> users = new HashMap<>(); // user name -> what POST /cgi/verify/ posted
	private final Set<String> letIn = new HashSet<>();
	private final Map<String, String[]> sessions = new HashMap<>(); // sessionid -> {challenge, nasid}
	private boolean loggedOn;
	private long logonTime, bytesIn, bytesOut;

	private StubServer(String dataFile) throws IOException {
		File f = new File(dataFile).getAbsoluteFile();
		dir = f.getParentFile();
		try {
			JSONObject data = new JSONObject(Files.readString(f.toPath()));
			client = data.getJSONObject("client");
			profile = data.getJSONObject("profile");
			hotspots = data.getJSONArray("hotspots");
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad data file " + f, e);
		}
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

	/** What POST /cgi/verify/ posted for this user, or null when the user isn't registered. */
	public synchronized JSONObject verified(String user) {
		return users.get(user);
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
			JSONArray aps = new JSONArray();
			for (int i = 0; i < hotspots.length(); i++) {
				Map<String, Object> ap = new LinkedHashMap<>();
				for (String k : new String[] {"nasid", "name", "description", "mac", "lat", "long", "has_coord"}) ap.put(k, hotspots.optJSONObject(i).opt(k));
				aps.put(new JSONObject(ap));
			}
			return json(obj("access_points", obj("aps", aps)));
		}
		case "POST /cgi/verify/" -> {
			JSONObject p;
			try {
				p = new JSONObject(body);
			} catch (JSONException e) {
				p = null;
			}
			if (p != null && !str(p.opt("id")).isEmpty() && !str(p.opt("accesstoken")).isEmpty()) {
				String user = str(p.opt("username"));
				users.put(user.isEmpty() ? "fbuser" + str(p.opt("id")) : user, p);
				return json(obj("response", "ok"));
			}
			return json(obj("response", "error"));
		}
		case "GET /probe" -> {
			if (loggedOn) return text(200, "ok");
			String id = hex(8), nasid = str(client.opt("nasid"));
			sessions.put(id, new String[] {hex(16), nasid});
			return redirect(BASE + "/gw/login?sessionid=" + id + "&nasid=" + nasid + "&mac=" + URLEncoder.encode(str(client.opt("mac")), UTF_8));
		}
		case "GET /gw/login" -> {
			return new Resp(200, "text/html; charset=utf-8", "<html><body>Log in with the app.</body></html>".getBytes(UTF_8), null);
		}
		case "GET /cgi/get_survey/" -> {
			String[] s = sessions.get(q.get("sessionid"));
			JSONObject h = hotspot(q.get("nasid"));
			if (s == null || h == null) return json(obj("status", -1));
			JSONObject sv = h.optJSONObject("survey");
			boolean auth = !str(h.opt("passkey")).isEmpty();
			if (sv == null) return json(obj("status", 0, "ap_name", h.opt("name"), "requireauth", auth, "challenge", s[0], "like_page", str(h.opt("like_page")), "page_name", str(h.opt("page_name"))));
			return json(obj("status", 1, "ap_name", h.opt("name"), "survey", sv.opt("id"), "requireauth", auth, "challenge", s[0],
					"like_page", str(h.opt("like_page")), "page_name", str(h.opt("page_name")), "landing", sv.opt("landing"),
					"choices", obj("choices", sv.opt("choices")), "question", sv.opt("question")));
		}
		case "POST /cgi/auth_mobile/" -> {
			Map<String, String> f = form(body);
			String user = f.get("username");
			String[] s = sessions.get(f.get("sessionid"));
			JSONObject h = s == null ? null : hotspot(s[1]);
			if (h == null || !s[0].equals(f.get("challenge")) || !users.containsKey(user)) return status("ERROR");
			String passkey = str(h.opt("passkey"));
			if (!passkey.isEmpty() && !passkey.equalsIgnoreCase(f.get("passkey"))) return status("WRONG_PASSKEY");
			JSONObject sv = h.optJSONObject("survey");
			if (sv != null) {
				String answer = f.get("answer");
				boolean known = false;
				JSONArray cs = sv.optJSONArray("choices");
				for (int i = 0; cs != null && i < cs.length(); i++) known |= str(cs.optJSONObject(i).opt("name")).equals(answer);
				if (!known || !str(sv.opt("id")).equals(f.get("survey"))) return status("ERROR");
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
			// Any non-empty token gets the data file's profile in this stub, whereas Facebook's
			// Graph API rejects a token it did not issue with an error.
			if (str(q.get("access_token")).isEmpty()) return json(400, obj("error", "no token"));
			return json(profile);
		}
		default -> {
			return text(404, "not found");
		}
		}
	}

	private JSONObject hotspot(String nasid) {
		for (int i = 0; i < hotspots.length(); i++) if (str(hotspots.optJSONObject(i).opt("nasid")).equals(nasid)) return hotspots.optJSONObject(i);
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

	private static Resp json(JSONObject o) {
		return json(200, o);
	}

	private static Resp json(int code, JSONObject o) {
		return new Resp(code, "application/json", o.toString().getBytes(UTF_8), null);
	}

	/** A JSON object of keys and values; a null value is written as JSON null. */
	private static JSONObject obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return new JSONObject(m);
	}

	/** Text of a value; whole numbers without ".0"; "" for null and JSON null. */
	private static String str(Object o) {
		if (o instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
		return o == null || o == JSONObject.NULL ? "" : o.toString();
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
}
