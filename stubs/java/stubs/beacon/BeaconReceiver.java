// Stand-in for the media-analytics server (not served here): it serves the analytics config that
// com.akamai.playback.AnalyticsSession loads from its config URL, and records every beacon POSTed
// to /beacon. Run: java stubs.beacon.BeaconReceiver <port>  (prints each beacon as it arrives)
package stubs.beacon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts an HTTP server on the loopback address when constructed. /config returns a text config
 * whose beacon URL points back at this same port. /beacon parses the query and the body together
 * as one form-encoded list into a map. Each map is added to the list under its lock, which wakes
 * any caller waiting in awaitBeacons.
 */
public class BeaconReceiver {
	private final HttpServer server;
	private final List<Map<String, String>> beacons = new ArrayList<Map<String, String>>();

	/** Listens on 127.0.0.1:port (0 = any free port). */
	public BeaconReceiver(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/config", this::config);
		server.createContext("/beacon", this::beacon);
		server.start();
	}

	/** The config URL to give a player view (setMediaAnalyticsConfigUrl). */
	public String configUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
	}

	private void config(HttpExchange ex) throws IOException {
		String text = "# media analytics config\nbeaconUrl=http://127.0.0.1:" + server.getAddress().getPort()
				+ "/beacon?player=#{player.mode}\nbucketSize=30\n";
		reply(ex, 200, text.getBytes(StandardCharsets.UTF_8));
	}

	private void beacon(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			reply(ex, 405, new byte[0]);
			return;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query != null ? query + "&" : "") + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		synchronized (beacons) {
			beacons.add(values);
			beacons.notifyAll();
		}
		System.out.println("beacon " + values);
		reply(ex, 204, null);
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}

	/** Waits up to timeoutMs until count beacons arrived; returns those received. */
	public List<Map<String, String>> awaitBeacons(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (beacons) {
			while (beacons.size() < count && System.currentTimeMillis() < end) {
				beacons.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return new ArrayList<Map<String, String>>(beacons);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		BeaconReceiver r = new BeaconReceiver(Integer.parseInt(args[0]));
		System.out.println("config URL: " + r.configUrl());
	}
}
