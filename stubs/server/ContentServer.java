// Stand-in for the app's content server (ContentService), Twitter's OAuth and REST API (twitter4j 3.0.6)
// and the KML directions service: a JDK-only HTTP server on 127.0.0.1 serving a content folder.
// Run: java stubs/server/ContentServer.java [port=18080] [contentDir=stubs/server/content]
// "$BASE" in served plist/json files becomes http://127.0.0.1:PORT. GET /_recorded lists what was recorded.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ContentServer {
	static Path dir;
	static String base;
	static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());
	static final List<String> shortUrls = Collections.synchronizedList(new ArrayList<String>());
	static final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	static final AtomicInteger ids = new AtomicInteger();
	static final Pattern HEADER = Pattern.compile("<dict>((?:(?!</?dict>).)*<key>CID</key>(?:(?!</?dict>).)*)</dict>", Pattern.DOTALL);
	static final String EMPTY_LIST = "<plist><dict><key>ContentCategories</key><array></array></dict></plist>";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		dir = Paths.get(args.length > 1 ? args[1] : "stubs/server/content");
		base = "http://127.0.0.1:" + port;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", x -> {
			try {
				route(x);
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, "text/plain", e.toString());
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("ContentServer on " + base + "/ContentService/ serving " + dir.toAbsolutePath());
	}

	static void route(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery();
		Map<String, String> qs = params(q);
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (p.startsWith("/ContentService/")) {
			content(x, p.substring(16), q, qs, body);
		} else if (p.startsWith("/twitter/")) {
			twitter(x, p.substring(9), qs, body);
		} else if (p.startsWith("/files/") && Files.isRegularFile(dir.resolve(p.substring(1)))) {
			file(x, dir.resolve(p.substring(1)));
		} else if (p.startsWith("/s/")) {
			x.getResponseHeaders().set("Location", shortUrls.get(Integer.parseInt(p.substring(3)) - 1));
			send(x, 302, "text/plain", "");
		} else if (p.equals("/_recorded")) {
			send(x, 200, "text/plain", String.join("\n", recorded));
		} else {
			send(x, 404, "text/plain", "not found");
		}
	}

	static void content(HttpExchange x, String p, String q, Map<String, String> qs, String body) throws Exception {
		if (p.equals("App/Instance") || p.equals("App/Session")) {
			xml(x, 200, "<plist><string>" + (p.endsWith("Instance") ? "inst-" : "sess-") + ids.incrementAndGet() + "</string></plist>");
		} else if (p.contains("/AddRating/") || p.equals("Content/AddAction") || p.startsWith("Push/")) {
			record(p + "?" + q);
			xml(x, 200, "<plist><string>OK</string></plist>");
		} else if (p.equals("Short/Url")) {
			shortUrls.add(body.trim());
			xml(x, 200, "<plist><string>" + base + "/s/" + shortUrls.size() + "</string></plist>");
		} else if (p.equals("Search/Content")) {
			xml(x, 200, search(qs.getOrDefault("search", "").toLowerCase(), pks(q)));
		} else if (p.equals("Directions")) {
			send(x, 200, "application/vnd.google-earth.kml+xml", kml(qs.get("saddr"), qs.get("daddr"), qs.get("mode")));
		} else {
			Path f = dir.resolve(p + ".plist");
			if (Files.isRegularFile(f)) {
				String t = Files.readString(f);
				xml(x, 200, allowed(t, pks(q)) ? t : EMPTY_LIST);
			} else {
				xml(x, 404, "<plist><dict><key>ErrorCode</key><string>404</string><key>Description</key><string>No content for " + p + "</string></dict></plist>");
			}
		}
	}

	static boolean allowed(String t, Set<String> pks) {
		Matcher m = Pattern.compile("<key>RequiredPasskey</key>\\s*<string>([^<]*)</string>").matcher(t);
		return !m.find() || pks.contains(m.group(1));
	}

	static Set<String> pks(String q) {
		Set<String> res = new HashSet<String>();
		for (String kv : (q == null ? "" : q).split("&")) {
			if (kv.startsWith("pk=")) {
				res.addAll(Arrays.asList(URLDecoder.decode(kv.substring(3), StandardCharsets.UTF_8).split(",")));
			}
		}
		return res;
	}

	static String search(String s, Set<String> pks) throws IOException {
		StringBuilder sb = new StringBuilder();
		Set<String> seen = new HashSet<String>();
		try (Stream<Path> files = Files.list(dir.resolve("ContentList"))) {
			for (Path f : (Iterable<Path>) files.sorted()::iterator) {
				String t = Files.readString(f);
				if (!allowed(t, pks)) continue;
				Matcher m = HEADER.matcher(t);
				while (m.find()) {
					String h = m.group(1);
					if ((value(h, "Title") + " " + value(h, "Summary")).toLowerCase().contains(s) && seen.add(value(h, "CID"))) {
						sb.append("<dict>").append(h).append("</dict>");
					}
				}
			}
		}
		return "<plist><dict><key>ContentCategories</key><array>" + (sb.length() == 0 ? "" :
			"<dict><key>Name</key><string>Search results</string><key>Type</key><string>List</string>"
			+ "<key>ViewType</key><string>Collection:List</string><key>HeaderImgHeight</key><string>0</string>"
			+ "<key>ContentHeaders</key><array>" + sb + "</array></dict>") + "</array></dict></plist>";
	}

	static String value(String dict, String key) {
		Matcher m = Pattern.compile("<key>" + key + "</key>\\s*<string>([^<]*)</string>").matcher(dict);
		return m.find() ? m.group(1) : "";
	}

	static String kml(String saddr, String daddr, String mode) {
		double[] a = point(saddr), b = point(daddr);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml><Document><name>Directions</name>");
		if (a != null && b != null && !Arrays.equals(a, b) && !(a[0] == 0 && a[1] == 0) && !(b[0] == 0 && b[1] == 0)) {
			double r1 = Math.toRadians(a[0]), r2 = Math.toRadians(b[0]), dl = Math.toRadians(b[0] - a[0]), dn = Math.toRadians(b[1] - a[1]);
			double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(r1) * Math.cos(r2) * Math.sin(dn / 2) * Math.sin(dn / 2);
			double km = 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
			String half = String.format(Locale.ROOT, "Go %.1f km", km / 2);
			String[] names = {"Head towards the destination", "Continue straight ahead", "Arrive at the destination"};
			String[] descs = {half, half, ""};
			StringBuilder line = new StringBuilder();
			for (int i = 0; i <= 4; i++) {
				String c = String.format(Locale.ROOT, "%.6f,%.6f,0", a[1] + (b[1] - a[1]) * i / 4, a[0] + (b[0] - a[0]) * i / 4);
				line.append(i > 0 ? " " : "").append(c);
				if (i % 2 == 0) {
					sb.append("<Placemark><name>").append(names[i / 2]).append("</name><description>").append(descs[i / 2])
						.append("</description><Point><coordinates>").append(c).append("</coordinates></Point></Placemark>");
				}
			}
			long mins = Math.round(km / ("walking".equals(mode) ? 5 : 50) * 60);
			sb.append(String.format(Locale.ROOT, "<Placemark><name>Route</name><description>Distance: %.1f km (about %d mins)</description>", km, mins))
				.append("<LineString><coordinates>").append(line).append("</coordinates></LineString></Placemark>");
		}
		return sb.append("</Document></kml>").toString();
	}

	static double[] point(String s) {
		try {
			String[] p = s.split(",");
			return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
		} catch (Exception e) {
			return null;
		}
	}

	static void twitter(HttpExchange x, String p, Map<String, String> qs, String body) throws IOException {
		int n = ids.incrementAndGet();
		// Any request gets a token here, with no check of the OAuth signature or consumer key,
		// unlike Twitter, which answers a badly signed request with 401; the callback is kept per
		// token for the redirect.
		if (p.equals("oauth/request_token")) {
			String auth = x.getRequestHeaders().getFirst("Authorization");
			Matcher m = Pattern.compile("oauth_callback=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
			callbacks.put("rt" + n, params(body).getOrDefault("oauth_callback", m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "oob"));
			send(x, 200, "text/plain", "oauth_token=rt" + n + "&oauth_token_secret=rs" + n + "&oauth_callback_confirmed=true");
		} else if (p.equals("oauth/authorize") || p.equals("oauth/authenticate")) {
			String t = qs.get("oauth_token"), cb = callbacks.getOrDefault(t, "oob");
			x.getResponseHeaders().set("Location", cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + t + "&oauth_verifier=v" + n);
			send(x, 302, "text/plain", "");
		} else if (p.equals("oauth/access_token")) {
			send(x, 200, "text/plain", "oauth_token=1-at" + n + "&oauth_token_secret=as" + n + "&user_id=1&screen_name=tester");
		} else if (p.equals("1.1/statuses/update.json")) {
			// Accepts any status without the length and duplicate-status checks that Twitter
			// makes.
			String status = params(body).getOrDefault("status", "");
			record("tweet " + status);
			String date = "\"created_at\":\"Mon Dec 14 12:00:00 +0000 2026\"";
			send(x, 200, "application/json", "{\"id\":" + n + ",\"id_str\":\"" + n + "\",\"text\":\"" + json(status) + "\"," + date
				+ ",\"source\":\"web\",\"truncated\":false,\"favorited\":false,\"retweeted\":false,\"retweet_count\":0,\"user\":{\"id\":1,\"id_str\":\"1\","
				+ "\"name\":\"Tester\",\"screen_name\":\"tester\"," + date + ",\"profile_image_url\":\"" + base + "/files/icon-visit.png\","
				+ "\"followers_count\":0,\"friends_count\":0,\"statuses_count\":1,\"favourites_count\":0,\"protected\":false,\"verified\":false}}");
		} else if (p.equals("1.1/statuses/user_timeline.json")) {
			// Serves the same file whatever screen_name, count or since_id is asked for, unlike
			// Twitter, which filters the timeline by them.
			file(x, dir.resolve("files/tweets.json"));
		} else {
			send(x, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
		}
	}

	static String json(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	static void file(HttpExchange x, Path f) throws IOException {
		String n = f.getFileName().toString();
		String ext = n.substring(n.lastIndexOf('.') + 1);
		String type = Map.of("png", "image/png", "pdf", "application/pdf", "mp4", "video/mp4", "html", "text/html; charset=utf-8",
			"json", "application/json").getOrDefault(ext, "application/octet-stream");
		byte[] b = Files.readAllBytes(f);
		if (ext.equals("json") || ext.equals("html")) b = new String(b, StandardCharsets.UTF_8).replace("$BASE", base).getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.getResponseHeaders().set("ETag", "\"" + b.length + "-" + Files.getLastModifiedTime(f).toMillis() + "\"");
		// videos go chunked (no Content-Length), everything else with a length
		x.sendResponseHeaders(200, ext.equals("mp4") ? 0 : b.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(b);
		}
	}

	static void xml(HttpExchange x, int code, String t) throws IOException {
		send(x, code, "text/xml; charset=utf-8", t.replace("$BASE", base));
	}

	static void send(HttpExchange x, int code, String type, String t) throws IOException {
		byte[] b = t.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(b);
		}
	}

	static void record(String line) {
		recorded.add(line);
		System.out.println("RECORDED " + line);
	}

	static Map<String, String> params(String q) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : (q == null ? "" : q).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
