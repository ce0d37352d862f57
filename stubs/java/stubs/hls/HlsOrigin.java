/*
 * Stand-in for an HLS origin/CDN (not app code): serves the files under stubs/hls over HTTP for the com.akamai
 * HLS client. GET with Range (206), a 302 redirect for every path under <prefix>/r/, a session cookie on
 * master playlists, 404 for missing files, and a live sliding window for each directory that holds a pool.m3u8:
 * <dir>/live.m3u8 lists WINDOW segments live-<n>.ts that advance one per target duration since the origin was
 * made, each served from pool entry n % size. Run alone: java -cp target/classes stubs.hls.HlsOrigin PORT [DIR]
 */
package stubs.hls;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles every request under the registered prefix. A path outside the prefix, or one containing
 * "..", gets 404. A path under r/ is redirected to the same path and query without the r/. Any
 * other path is resolved against dir. When the file's folder holds a pool.m3u8, live.m3u8 is built
 * from it by livePlaylist, and live-n.ts is served from pool entry n modulo the number of URIs;
 * readPool reads the pool again on each such request. A single well-formed Range header gives a
 * 206 slice, and a start past the end gives 416. Any other request gets the whole file with 200.
 * register must run before requests arrive, because it sets the prefix that handle strips.
 */
public class HlsOrigin implements HttpHandler {
    public static final int WINDOW = 4;
    private static final Pattern LIVE_SEGMENT = Pattern.compile("live-(\\d+)\\.ts");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File dir;
    private final long startMillis = System.currentTimeMillis();
    private final AtomicInteger sessions = new AtomicInteger();
    private String prefix = "";

    public HlsOrigin(File dir) {
        this.dir = dir;
    }

    /** Serves the directory at pathPrefix (e.g. "/hls"): http://host:port/hls/vod/master.m3u8. */
    public HttpContext register(HttpServer server, String pathPrefix) {
        prefix = pathPrefix.endsWith("/") ? pathPrefix.substring(0, pathPrefix.length() - 1) : pathPrefix;
        return server.createContext(prefix + "/", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().normalize().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (!path.startsWith(prefix + "/") || path.contains("..")) {
                send(exchange, 404, null, null);
                return;
            }
            String rel = path.substring(prefix.length() + 1);
            if (rel.startsWith("r/")) {
                exchange.getResponseHeaders().set("Location", prefix + "/" + rel.substring(2) + (query == null ? "" : "?" + query));
                send(exchange, 302, null, null);
                return;
            }
            File file = new File(dir, rel);
            File pool = new File(file.getParentFile(), "pool.m3u8");
            byte[] body = null;
            if (pool.isFile() && file.getName().equals("live.m3u8")) {
                body = livePlaylist(pool).getBytes(StandardCharsets.UTF_8);
            } else {
                Matcher m = LIVE_SEGMENT.matcher(file.getName());
                if (pool.isFile() && m.matches()) {
                    List<String> uris = new ArrayList<>();
                    readPool(pool, uris, new StringBuilder(), new float[1]);
                    file = new File(file.getParentFile(), uris.get((int) (Long.parseLong(m.group(1)) % uris.size())));
                }
                if (file.isFile()) body = Files.readAllBytes(file.toPath());
            }
            if (body == null) {
                send(exchange, 404, null, null);
                return;
            }
            if (file.getName().equals("master.m3u8")) {
                exchange.getResponseHeaders().add("Set-Cookie", "hls_session=" + sessions.incrementAndGet() + "; Path=" + prefix + "/");
            }
            String name = file.getName();
            String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".ts") ? "video/MP2T" : "application/octet-stream";
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher r = range == null ? null : RANGE.matcher(range.trim());
            if (r != null && r.matches()) {
                int from = Integer.parseInt(r.group(1));
                int to = r.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r.group(2)), body.length - 1);
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    send(exchange, 416, null, null);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                byte[] part = new byte[to - from + 1];
                System.arraycopy(body, from, part, 0, part.length);
                send(exchange, 206, type, part);
            } else {
                send(exchange, 200, type, body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The window of WINDOW segments that is current now; the media sequence grows by one per target duration. */
    String livePlaylist(File pool) throws IOException {
        List<String> uris = new ArrayList<>();
        StringBuilder header = new StringBuilder();
        float[] duration = new float[1];
        readPool(pool, uris, header, duration);
        long first = (System.currentTimeMillis() - startMillis) / Math.max(1, (long) (duration[0] * 1000));
        StringBuilder text = new StringBuilder("#EXTM3U\n").append(header).append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n < first + WINDOW; n++) {
            text.append("#EXTINF:").append(duration[0]).append(",\nlive-").append(n).append(".ts\n");
        }
        return text.toString();
    }

    // the pool's segment URIs, its header tags (all but #EXTM3U, #EXTINF and #EXT-X-ENDLIST) and its target duration
    private static void readPool(File pool, List<String> uris, StringBuilder header, float[] duration) throws IOException {
        for (String line : Files.readAllLines(pool.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.equals("#EXTM3U") || line.startsWith("#EXTINF") || line.equals("#EXT-X-ENDLIST")) continue;
            if (!line.startsWith("#")) {
                uris.add(line);
                continue;
            }
            if (line.startsWith("#EXT-X-TARGETDURATION:")) duration[0] = Float.parseFloat(line.substring(22));
            header.append(line).append('\n');
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Serves dir under /hls on 127.0.0.1:port (0 picks a free port) and returns the started server. */
    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        new HlsOrigin(dir).register(server, "/hls");
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args.length > 1 ? args[1] : "stubs/hls");
        start(dir, port);
        System.out.println("HLS origin on http://127.0.0.1:" + port + "/hls/ serving " + dir.getAbsolutePath());
        System.out.println("  VOD:  http://127.0.0.1:" + port + "/hls/vod/master.m3u8");
        System.out.println("  live: http://127.0.0.1:" + port + "/hls/live/master.m3u8  (redirect: /hls/r/...)");
    }
}
