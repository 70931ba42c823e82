// A stand-in for the ZenreTecAds ad server, for development and tests; not the real server.
// It answers the SDK's requests on the loopback address from a JSON data file and records them.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {

	private final HttpServer server;
	private final JSONObject data;
	private final Path dir;
	private final String baseUrl;
	private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
	private int nextAd = 0;

	private AdServer(File dataFile, int port) throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		dir = dataFile.getAbsoluteFile().toPath().getParent().normalize();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		String host = loopback.getHostAddress();
		if (host.contains(":")) {
			host = "[" + host + "]";
		}
		baseUrl = "http://" + host + ":" + server.getAddress().getPort();
		server.createContext("/", this::handle);
	}

	public static AdServer start(File dataFile, int port) throws IOException {
		AdServer s = new AdServer(dataFile, port);
		s.server.start();
		return s;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public List<Map<String, String>> received(String path) {
		synchronized (requests) {
			List<Map<String, String>> list = requests.get(path);
			return list == null ? new ArrayList<>() : new ArrayList<>(list);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			StringBuilder line = new StringBuilder("adserver: " + path);
			for (Map.Entry<String, String> e : params.entrySet()) {
				line.append(' ').append(e.getKey()).append('=').append(e.getValue());
			}
			System.out.println(line);
			synchronized (requests) {
				requests.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
			}
			switch (path) {
			case "/api/init":
				sendJson(ex, 200, data.optJSONObject("init"));
				break;
			case "/api/ads.json":
				sendAd(ex, params.get("request_id"));
				break;
			case "/api/landing":
				JSONObject landings = data.optJSONObject("landing");
				String network = params.get("ad_network");
				JSONObject landing = landings == null || network == null ? null : landings.optJSONObject(network);
				if (landing == null) {
					send(ex, 404, null, null);
				} else {
					sendJson(ex, 200, new JSONObject().put("page", landing.toString()));
				}
				break;
			case "/api/events":
			case "/api/install":
			case "/api/stats":
				sendJson(ex, 200, new JSONObject());
				break;
			default:
				sendFile(ex, path);
			}
		} catch (JSONException | RuntimeException e) {
			System.out.println("adserver: error: " + e);
			send(ex, 500, null, null);
		} finally {
			ex.close();
		}
	}

	private void sendAd(HttpExchange ex, String requestId) throws IOException, JSONException {
		JSONArray ads = data.optJSONArray("ads");
		if (ads == null || ads.length() == 0) {
			send(ex, 204, null, null);
			return;
		}
		JSONObject ad;
		synchronized (this) {
			ad = new JSONObject(ads.getJSONObject(nextAd).toString());
			nextAd = (nextAd + 1) % ads.length();
		}
		for (String key : new String[] {"image_url", "click_url"}) {
			String value = ad.optString(key, "");
			if (value.startsWith("/")) {
				ad.put(key, baseUrl + value);
			}
		}
		ad.put("request_id", requestId == null ? JSONObject.NULL : requestId);
		sendJson(ex, 200, ad);
	}

	private void sendFile(HttpExchange ex, String path) throws IOException {
		Path file = dir.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(dir) || file.equals(dir) || !Files.isRegularFile(file)) {
			send(ex, 404, null, null);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
		if (type == null) {
			type = Files.probeContentType(file);
		}
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
	}

	private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
		String text = json == null ? "{}" : json.toString();
		send(ex, status, "application/json", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) {
			return Collections.unmodifiableMap(params);
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(key), decode(value));
		}
		return Collections.unmodifiableMap(params);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: adserver.AdServer <data file> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		AdServer s = start(new File(args[0]), port);
		System.out.println("adserver: listening on " + s.getBaseUrl());
	}
}
