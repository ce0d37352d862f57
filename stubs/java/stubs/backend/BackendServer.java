// Stand-in for the TV service's REST backend (https://app.tvservice.example), which can't be had
// here (not app code). It serves the endpoints of the app's rest/api/ApiService on 127.0.0.1, in the
// shapes ApiFactory's response interceptor and ApiErrorHandler expect, from the state in Store.
// It also serves the HLS streams it hands out (stubs/hls, through stubs.hls.HlsOrigin) and the logos
// and posters under DATA_DIR/static.
// Start: mvn -q compile exec:java -Dexec.args="PORT [DATA_DIR (default stubs/backend)]"
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.hls.HlsOrigin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers the app's API calls from Store's in-memory state, using the JDK HTTP server on the
 * loopback interface. api routes each "METHOD path" string to Store: first the calls that need no
 * token, then the rest through authorized, which resolves the session from the Authorization
 * header. Replies go out as Gson JSON, and a Store.Refusal goes out as its status with a
 * plain-text body. Nothing is persisted, so all state lasts only as long as the process.
 */
public class BackendServer {

    /** Stream URLs are http://HOST:PORT + HLS_PREFIX + the stream path of the channel or VOD. */
    static final String HLS_PREFIX = "/hls/";

    private final Store store;
    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port) with the data files of dataDir. */
    public static BackendServer start(int port, File dataDir) throws IOException {
        return new BackendServer(port, dataDir);
    }

    private BackendServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/static/", exchange -> serveFile(exchange, new File(dataDir, "static")));
        // The streams that get-channel-url and get-vod-url hand out: helper "hls"'s origin over stubs/hls.
        new HlsOrigin(new File(dataDir.getAbsoluteFile().getParentFile(), "hls")).register(server, "/hls");
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, the value for the app's tvservice.baseUrl setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: BackendServer PORT [DATA_DIR]");
            System.exit(2);
        }
        final BackendServer s = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/backend"));
        System.out.println("[backend] TV service stand-in on " + s.baseUrl()
                + " - point the app at it with -Dtvservice.baseUrl=" + s.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void api(HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getPath().substring("/api/".length());
            final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            final String method = ex.getRequestMethod();
            final JsonObject body = "POST".equals(method) ? body(ex) : null;
            final String base = "http://" + host(ex);
            Object reply;
            switch (method + " " + path) {
                // -- no Authorization
                case "POST sign-in":
                    reply = store.signIn(Json.str(body, "email"), Json.str(body, "password"));
                    break;
                case "POST sign-up":
                    // Plain registered/active: ApiFactory's interceptor wraps it into {"signed":..., "status":...}.
                    send(ex, 200, store.signUp(body), "text/plain");
                    return;
                case "GET is-sign-up-allowed":
                    // Plain true/false: ApiFactory's interceptor wraps it into {"allowed":...}.
                    send(ex, 200, String.valueOf(store.isSignUpAllowed(q.get("email"))), "text/plain");
                    return;
                case "POST verify-account":
                    store.verifyAccount(Json.str(body, "email"), Json.str(body, "code"));
                    reply = null;
                    break;
                case "POST resend-verification":
                    store.resendVerification(Json.str(body, "email"), Json.bool(body, "smsVerify", false));
                    reply = null;
                    break;
                case "POST forgot-password":
                    store.forgotPassword(Json.str(body, "email"));
                    reply = null;
                    break;
                case "POST reset-password":
                    store.resetPassword(Json.str(body, "email"), Json.str(body, "code"), Json.str(body, "password"));
                    reply = null;
                    break;
                case "POST sso-google-mobile":
                    reply = store.sso("google", Json.str(body, "accessToken"), body);
                    break;
                case "POST sso-facebook-mobile":
                    reply = store.sso("facebook", Json.str(Json.obj(body, "accessToken"), "access_token"), body);
                    break;
                case "POST sso-twitter-mobile":
                    reply = store.sso("twitter", Json.str(Json.obj(body, "accessToken"), "oauthToken"), body);
                    break;
                case "POST contact-us":
                    store.contactUs(body);
                    reply = new JsonObject();
                    break;
                case "GET get-countries":
                    reply = store.countries();
                    break;
                case "GET get-states":
                    reply = store.states();
                    break;
                case "POST send-analytics":
                    store.analytics(body);
                    reply = null;
                    break;
                default:
                    reply = authorized(ex, method + " " + path, q, body, base);
            }
            // A null reply goes out as an empty 200, because send passes -1 as the length when
            // there are zero bytes.
            send(ex, 200, reply == null ? "" : gson.toJson(reply), "application/json; charset=utf-8");
        } catch (Store.Refusal r) {
            // The 204 Refusal for an up-to-date channel list gets no body, as HTTP requires for
            // that status.
            if (r.status == 204) {
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else {
                send(ex, r.status, r.getMessage(), "text/plain");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, "BadRequest", "text/plain");
        }
    }

    private Object authorized(HttpExchange ex, String call, Map<String, String> q, JsonObject body, String base) {
        // The token is checked before the call is matched, so an unknown path without a valid
        // token gives 401, not 404.
        final Store.Session s = store.session(ex.getRequestHeaders().getFirst("Authorization"));
        switch (call) {
            case "GET get-user-profile":
                return store.profile(s);
            case "GET get-preferences":
                return store.preferences(s);
            case "POST update-preferences":
                store.updatePreferences(s, body);
                return new JsonObject();
            case "POST update-user-info":
                store.updateUserInfo(s, Json.str(body, "firstName"), Json.str(body, "lastName"));
                return new JsonObject();
            case "POST change-password":
                return store.changePassword(s, Json.str(body, "currentPassword"), Json.str(body, "newPassword"));
            case "POST clear-user-sessions":
                return store.clearUserSessions(s);
            case "POST sign-out":
                store.signOut(s);
                return new JsonObject();
            case "POST clear-login-action":
                store.clearLoginAction(s);
                return null;
            case "POST change-credit-card":
                store.changeCreditCard(s, body);
                return new JsonObject();
            case "POST upgrade-subscription":
                store.upgradeSubscription(s, body);
                return new JsonObject();
            case "POST cancel-subscription":
                store.cancelSubscription(s);
                return new JsonObject();
            case "GET get-in-app-plans":
                return store.inAppPlans(q.get("merchant"));
            case "POST process-in-app-subscription":
                return store.processInAppSubscription(s, body);
            case "GET get-user-channels": {
                final Object channels = store.channels(s, q.get("last_modification"), base);
                if (channels == null) throw new Store.Refusal(204, "");
                return channels;
            }
            case "GET get-channel-categories":
                return store.categories();
            case "GET get-epg":
                return store.epg(q.get("id"), q.get("hours"));
            case "GET get-channel-url":
                return store.channelUrl(s, q.get("channelId"), q.get("playToken"), base + HLS_PREFIX);
            case "GET get-vod-url":
                return store.vodUrl(s, q.get("vodId"), q.get("mediaFile"), q.get("playToken"), base + HLS_PREFIX);
            case "POST update-free-seconds-consumed":
                return store.consumeFreeSeconds(s, Json.str(body, "seconds"));
            case "GET get-vods":
                return store.vods(base);
            case "GET get-vod-positions":
                return store.vodPositions(s);
            case "POST save-vod-position":
                return store.saveVodPosition(s, Json.str(body, "id"), Json.str(body, "position"));
            case "GET get-favorite-channels":
                // A raw JSON array: ApiFactory's interceptor wraps it into {"ids":[...]}.
                return store.favourites(s);
            case "POST add-favorite-channel":
                store.addFavourite(s, Json.str(body, "id"));
                return null;
            case "POST remove-favorite-channel":
                store.removeFavourite(s, Json.str(body, "id"));
                return null;
            case "GET get-promos":
                return store.promos();
            default:
                throw new Store.Refusal(404, "NotFound");
        }
    }

    private static String host(HttpExchange ex) {
        final String host = ex.getRequestHeaders().getFirst("Host");
        // Without a Host header, the stream and file URLs fall back to the loopback address and
        // the server's own port.
        return host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        final String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return null;
        final JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are dropped, and a repeated name keeps its
            // last value.
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void send(HttpExchange ex, int status, String text, String type) throws IOException {
        send(ex, status, text.getBytes(StandardCharsets.UTF_8), type);
    }

    static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    /** Files (logos, posters) under DATA_DIR/static. */
    private static void serveFile(HttpExchange ex, File dir) throws IOException {
        final String name = ex.getRequestURI().getPath().substring("/static/".length());
        final File f = new File(dir, name);
        // Names containing "..", directories and missing files get 404, and only .png files get an
        // image type.
        if (name.isEmpty() || name.contains("..") || !f.isFile()) {
            send(ex, 404, "NotFound", "text/plain");
        } else {
            send(ex, 200, Files.readAllBytes(f.toPath()), name.endsWith(".png") ? "image/png" : "application/octet-stream");
        }
    }
}
