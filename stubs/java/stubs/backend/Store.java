// Stand-in for the TV service's REST backend (not app code): the state the stand-in keeps while it
// runs (accounts, sessions, play tokens, favourites, VOD positions, free seconds) and the catalogue
// it is seeded with from the JSON files under stubs/backend/. BackendServer turns HTTP calls into
// calls of this class; every answer is computed here from the request and this state.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps accounts, sessions and the catalogue in memory behind synchronized methods, seeded once
 * from the data directory's JSON files and never written back. Failures are thrown as Refusal,
 * which BackendServer turns into a status and a plain-text body. A Session ties a token to an
 * Account and holds at most one play token. route counts play tokens per account against
 * Seed.streamLimit, so ending a session frees its stream slot.
 */
public class Store {

    /** A refusal: the HTTP status and the plain-text body that the app's ApiErrorHandler reads. */
    public static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    static class Card {
        String cardNumber, cardName, expiryDate, address, city, state, zipCode;
    }

    static class Account {
        String email, password, telephone, firstName, lastName, state, city, zipCode;
        String type = "free";                // free, comp or paid
        String status = "active";            // active, unverified or suspended
        String merchant, social, cancelOn, loginAction, pin, resetCode;
        String language = "en";
        boolean emailSmsSubscription = true, newUser, inAppSubscription;
        int freeSeconds;
        long createdAt = System.currentTimeMillis();
        long modified = System.currentTimeMillis();
        Card card;
        List<String> favourites = new ArrayList<>();
        Map<String, VodPosition> vodPositions = new LinkedHashMap<>();
    }

    static class VodPosition {
        String id, position, _id;
    }

    static class Session {
        String token, sessionId, playToken;
        Account account;
    }

    static class Tag {
        int id;
        String name;
    }

    static class Category {
        String id, name;
        List<Tag> tags = new ArrayList<>();
    }

    static class Channel {
        String id, title, chtype = "TV", subscriptionPlan = "premium", status = "1", logo, stream;
        List<Integer> tags = new ArrayList<>();
    }

    static class Programme {
        String title, genres, description, ratings, image;
        int minutes;
    }

    static class Derivative {
        String bitrate, file;
    }

    static class Vod {
        String id, title, summary, poster, runtime, genre, rating, licensestart, licenseend, mediaId, stream;
        List<Derivative> derivatives = new ArrayList<>();
    }

    static class Seed {
        int trialSeconds, streamLimit = 1;
        List<Account> accounts = new ArrayList<>();
    }

    static class Catalogue {
        List<Category> categories = new ArrayList<>();
        List<Channel> channels = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Seed seed;
    private final Catalogue catalogue;
    private final Map<String, List<Programme>> epg;
    private final List<Vod> vods;
    private final JsonObject promos;
    private final List<Map<String, String>> countries, states, plans;
    /** No card processor is here: payments that would make an account paid are declined unless a test's own call arms this. */
    private boolean testCardPayments;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<JsonObject> analytics = new ArrayList<>();
    private final List<JsonObject> contactMessages = new ArrayList<>();
    /** The programme guide starts at the hour before the stand-in started and repeats each channel's list. */
    private final long epgStart;
    private long catalogueModified = System.currentTimeMillis();
    private int nextPositionId = 1;

    public Store(File dataDir) throws IOException {
        seed = read(dataDir, "accounts.json", Seed.class);
        catalogue = read(dataDir, "channels.json", Catalogue.class);
        epg = read(dataDir, "epg.json", new TypeToken<Map<String, List<Programme>>>() {}.getType());
        vods = read(dataDir, "vods.json", new TypeToken<List<Vod>>() {}.getType());
        promos = read(dataDir, "promos.json", JsonObject.class);
        final Type pairs = new TypeToken<List<Map<String, String>>>() {}.getType();
        countries = read(dataDir, "countries.json", pairs);
        states = read(dataDir, "states.json", pairs);
        plans = read(dataDir, "plans.json", pairs);
        accounts.addAll(seed.accounts);
        // Floors to whole hours and steps back one: a start at 10:25 UTC gives 09:00, so the guide
        // begins with a programme already running.
        epgStart = (System.currentTimeMillis() / 3600000L - 1) * 3600000L;
    }

    private <T> T read(File dir, String name, Type type) throws IOException {
        return gson.fromJson(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8), type);
    }

    private String newToken() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }

    private String newPin() {
        return String.format("%04d", random.nextInt(10000));
    }

    static String iso(long millis) {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    // ---------------------------------------------------------------- accounts and sessions

    private Account findAccount(String emailOrPhone) {
        if (empty(emailOrPhone)) return null;
        for (Account a : accounts) {
            if (emailOrPhone.equalsIgnoreCase(a.email) || emailOrPhone.equals(a.telephone)) return a;
        }
        return null;
    }

    private Account knownAccount(String emailOrPhone) {
        final Account a = findAccount(emailOrPhone);
        if (a == null) throw new Refusal(404, "UserNotFound");
        return a;
    }

    private Session newSession(Account account) {
        final Session s = new Session();
        s.token = newToken();
        s.sessionId = newToken();
        s.account = account;
        sessions.put(s.token, s);
        return s;
    }

    /** The session whose token the Authorization header carries ("Bearer " prefix optional); else 401. */
    public synchronized Session session(String authorization) {
        String token = authorization == null ? "" : authorization.trim();
        // The prefix match ignores case, so "bearer abc" and "abc" both look up token abc.
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
        final Session s = sessions.get(token);
        if (s == null) throw new Refusal(401, "InvalidToken");
        return s;
    }

    public synchronized Map<String, Object> signIn(String email, String password) {
        final Account a = findAccount(email);
        if (a == null || a.password == null || !a.password.equals(password)) throw new Refusal(401, "SignInFailed");
        if ("unverified".equals(a.status)) throw new Refusal(409, "UnverifiedAccount");
        if ("suspended".equals(a.status)) throw new Refusal(409, "SuspendedAccount");
        final Session s = newSession(a);
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", s.token);
        m.put("sessionId", s.sessionId);
        return m;
    }

    public synchronized boolean isSignUpAllowed(String email) {
        return !empty(email) && findAccount(email) == null;
    }

    /** @return the new account's status, which the sign-up endpoint sends as plain text */
    public synchronized String signUp(JsonObject b) {
        final String email = Json.str(b, "email"), phone = Json.str(b, "telephone");
        // The checks run in order: e-mail form, phone form, duplicates, then password and type, so
        // the first one that fails decides the refusal.
        if (empty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(500, "EmailNotAccepted");
        if (!empty(phone) && !phone.matches("\\+?[0-9 ()-]{7,20}")) throw new Refusal(500, "MobileNumberNotAccepted");
        if (findAccount(email) != null || (!empty(phone) && findAccount(phone) != null)) throw new Refusal(409, "UserExists");
        final String type = Json.str(b, "type") == null ? "free" : Json.str(b, "type").toLowerCase(Locale.US);
        if (empty(Json.str(b, "password")) || !(type.equals("free") || type.equals("paid"))) throw new Refusal(409, "UserError");
        final Account a = new Account();
        a.email = email;
        a.telephone = empty(phone) ? null : phone;
        a.password = Json.str(b, "password");
        a.firstName = Json.str(b, "firstName");
        a.lastName = Json.str(b, "lastName");
        a.state = Json.str(b, "state");
        a.city = Json.str(b, "city");
        a.zipCode = Json.str(b, "zipCode");
        a.merchant = Json.str(b, "merchant");
        a.type = type;
        // Unless card payments are armed, a paid sign-up fails with FailedAccount before the
        // account is added.
        if (type.equals("paid")) a.card = payment(b);
        final JsonObject prefs = Json.obj(b, "preferences");
        if (prefs != null) {
            if (Json.str(prefs, "defaultLanguage") != null) a.language = Json.str(prefs, "defaultLanguage");
            a.emailSmsSubscription = Json.bool(prefs, "emailSmsSubscription", a.emailSmsSubscription);
        }
        a.status = "unverified";
        a.newUser = true;
        a.freeSeconds = type.equals("free") ? seed.trialSeconds : 0;
        a.loginAction = type.equals("free") ? "show-free-or-upgrade-window" : null;
        a.pin = newPin();
        accounts.add(a);
        final boolean sms = Json.bool(b, "sendSmsVerification", false) && a.telephone != null;
        // The PIN is only written to standard output; no e-mail or SMS is sent.
        log("sign-up verification PIN for " + email + " (" + (sms ? "SMS to " + a.telephone : "e-mail") + "): " + a.pin);
        return "registered";
    }

    public synchronized void verifyAccount(String email, String code) {
        final Account a = knownAccount(email);
        if (!"unverified".equals(a.status)) throw new Refusal(409, "UserAlreadyVerified");
        if (a.pin == null || !a.pin.equals(code)) throw new Refusal(401, "IncorrectPin");
        a.status = "active";
        a.pin = null;
    }

    public synchronized void resendVerification(String email, boolean sms) {
        final Account a = knownAccount(email);
        if (!"unverified".equals(a.status)) throw new Refusal(409, "VerifiedAccount");
        a.pin = newPin();
        log("verification PIN for " + a.email + " (" + (sms && a.telephone != null ? "SMS to " + a.telephone : "e-mail") + "): " + a.pin);
    }

    public synchronized void forgotPassword(String email) {
        final Account a = knownAccount(email);
        if ("suspended".equals(a.status)) throw new Refusal(409, "SuspendedAccount");
        if (a.password == null) throw new Refusal(409, "UserError");  // social sign-in: no password to reset
        a.resetCode = newPin();
        log("password reset code for " + a.email + ": " + a.resetCode);
    }

    public synchronized void resetPassword(String email, String code, String password) {
        final Account a = knownAccount(email);
        if ("suspended".equals(a.status)) throw new Refusal(409, "SuspendedAccount");
        if (a.resetCode == null || !a.resetCode.equals(code)) throw new Refusal(401, "IncorrectPin");
        if (empty(password)) throw new Refusal(409, "UserError");
        a.password = password;
        a.resetCode = null;
    }

    /** Social sign-in: the provider's token names the account (sign-in with the provider is not rebuilt). */
    public synchronized Map<String, Object> sso(String provider, String identity, JsonObject b) {
        final Map<String, Object> m = new LinkedHashMap<>();
        if (empty(identity)) throw new Refusal(401, "SignInFailed");
        // The SDK stand-ins issue tokens "<account name>-<hex>": the account is the name, found again at each sign-in.
        final String key = provider + ":" + identity.replaceFirst("-[0-9a-f]{16,}$", "");
        Account a = null;
        // The last account with that key wins. A new one starts active with no password, so
        // password sign-in, reset and change all refuse it.
        for (Account x : accounts) if (key.equals(x.social)) a = x;
        if (a == null) {
            a = new Account();
            a.social = key;
            a.email = key;
            a.type = Json.str(b, "type") == null ? "free" : Json.str(b, "type").toLowerCase(Locale.US);
            a.merchant = Json.str(b, "merchant");
            a.newUser = true;
            a.freeSeconds = "free".equals(a.type) ? seed.trialSeconds : 0;
            a.loginAction = "free".equals(a.type) ? "show-free-or-upgrade-window" : null;
            final JsonObject prefs = Json.obj(b, "preferences");
            if (prefs != null && Json.str(prefs, "defaultLanguage") != null) a.language = Json.str(prefs, "defaultLanguage");
            accounts.add(a);
            log("new " + provider + " account " + key);
        }
        if ("suspended".equals(a.status)) throw new Refusal(409, "SuspendedAccount");
        m.put("token", newSession(a).token);
        return m;
    }

    public synchronized Map<String, Object> changePassword(Session s, String current, String next) {
        // A plain 401: the app reads it as "current password rejected" (ChangePasswordFragment)
        if (s.account.password == null || !s.account.password.equals(current)) throw new Refusal(401, "Unauthorized");
        if (empty(next)) throw new Refusal(409, "UserError");
        s.account.password = next;
        return newSessionToken(s);
    }

    /** Gives the session a new token; the old one stops working. */
    private Map<String, Object> newSessionToken(Session s) {
        sessions.remove(s.token);
        s.token = newToken();
        sessions.put(s.token, s);
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", s.token);
        return m;
    }

    /** Reset device: every other session of the account ends, with its play token. */
    public synchronized Map<String, Object> clearUserSessions(Session s) {
        // Removing those sessions also drops their play tokens, which frees their stream slots for
        // route.
        sessions.values().removeIf(o -> o.account == s.account && o != s);
        return newSessionToken(s);
    }

    /** Ends the session, and with it the play token it holds. */
    public synchronized void signOut(Session s) {
        sessions.remove(s.token);
    }

    public synchronized Map<String, Object> profile(Session s) {
        final Account a = s.account;
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("cancelOn", a.cancelOn);
        m.put("createdAt", iso(a.createdAt));
        m.put("email", a.email);
        m.put("emailSmsSubscription", a.emailSmsSubscription);
        m.put("firstName", a.firstName);
        m.put("freeViewSecondsRemaining", String.valueOf(a.freeSeconds));
        m.put("inAppSubscription", a.inAppSubscription);
        m.put("lastName", a.lastName);
        m.put("loginAction", a.loginAction);
        m.put("merchant", a.merchant);
        m.put("newUser", a.newUser);
        final List<String> packages = new ArrayList<>();
        if (!"free".equals(a.type)) packages.add("premium");
        m.put("packages", packages);
        m.put("paymentPending", "false");
        m.put("role", "user");
        m.put("status", a.status);
        m.put("telephone", a.telephone);
        m.put("type", a.type);
        return m;
    }

    public synchronized Map<String, Object> preferences(Session s) {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("emailSmsSubscription", s.account.emailSmsSubscription);
        m.put("defaultLanguage", s.account.language);
        return m;
    }

    public synchronized void updatePreferences(Session s, JsonObject b) {
        final String language = Json.str(b, "defaultLanguage");
        if (empty(language)) throw new Refusal(409, "UserError");
        s.account.language = language;
        s.account.emailSmsSubscription = Json.bool(b, "emailSmsSubscription", s.account.emailSmsSubscription);
    }

    public synchronized void updateUserInfo(Session s, String firstName, String lastName) {
        if (empty(firstName) || empty(lastName)) throw new Refusal(409, "UserError");
        s.account.firstName = firstName.trim();
        s.account.lastName = lastName.trim();
    }

    public synchronized void clearLoginAction(Session s) {
        s.account.loginAction = null;
    }

    // ---------------------------------------------------------------- subscriptions

    private Card card(JsonObject b) {
        final Card c = new Card();
        c.cardNumber = Json.str(b, "cardNumber");
        c.cardName = Json.str(b, "cardName");
        c.expiryDate = Json.str(b, "expiryDate");
        c.address = Json.str(b, "address");
        c.city = Json.str(b, "city");
        c.state = Json.str(b, "state");
        c.zipCode = Json.str(b, "zipCode");
        if (empty(c.cardNumber) || empty(c.cardName) || empty(c.expiryDate) || empty(Json.str(b, "cvv"))) {
            throw new Refusal(409, "UserError");
        }
        return c;   // the CVV is not kept
    }

    /** A card payment: declined (409 FailedAccount) unless a test armed the stand-in. */
    private Card payment(JsonObject b) {
        final Card c = card(b);
        if (!testCardPayments) throw new Refusal(409, "FailedAccount");
        return c;
    }

    /** For a test's own call only: accept (or again decline) card payments. */
    public synchronized void setTestCardPayments(boolean accept) {
        testCardPayments = accept;
    }

    public synchronized void changeCreditCard(Session s, JsonObject b) {
        s.account.card = card(b);
        log("card ending " + last4(s.account.card) + " recorded for " + s.account.email);
    }

    public synchronized void upgradeSubscription(Session s, JsonObject b) {
        if ("paid".equals(s.account.type)) throw new Refusal(500, "PremiumAccount");
        s.account.card = payment(b);
        setType(s.account, "paid");
        log(s.account.email + " upgraded to paid, card ending " + last4(s.account.card));
    }

    private static String last4(Card c) {
        final String n = c.cardNumber.replaceAll("\\D", "");
        return n.length() > 4 ? n.substring(n.length() - 4) : n;
    }

    private void setType(Account a, String type) {
        a.type = type;
        a.cancelOn = null;
        a.modified = System.currentTimeMillis();
    }

    public synchronized void cancelSubscription(Session s) {
        if ("free".equals(s.account.type)) throw new Refusal(409, "UserError");
        // The type stays paid. Only cancelOn, set 30 days ahead in UTC, records the cancellation,
        // and setType clears it on a later upgrade.
        s.account.cancelOn = iso(System.currentTimeMillis() + 30L * 86400000L);
    }

    public synchronized List<Map<String, String>> inAppPlans(String merchant) {
        final List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> p : plans) {
            if (merchant == null || merchant.equalsIgnoreCase(p.get("merchant"))) {
                final Map<String, String> copy = new LinkedHashMap<>(p);
                copy.remove("merchant");
                out.add(copy);
            }
        }
        return out;
    }

    public synchronized JsonObject processInAppSubscription(Session s, JsonObject b) {
        final JsonObject receipt = Json.obj(b, "receipt");
        final String data = receipt == null ? null : Json.str(receipt, "data");
        // The signature is not checked: the billing stand-in has no Play key to sign with
        if (empty(data)) throw new Refusal(500, "ValidationError");
        final JsonObject purchase;
        try {
            purchase = JsonParser.parseString(data).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(500, "ValidationError");
        }
        Map<String, String> plan = null;
        for (Map<String, String> p : plans) {
            // The plan must match both the requested planType and the purchase's productId,
            // ignoring case.
            if (p.get("planAppStoreId").equalsIgnoreCase(Json.str(b, "planType"))
                    && p.get("planAppStoreId").equalsIgnoreCase(Json.str(purchase, "productId"))) plan = p;
        }
        if (plan == null || empty(Json.str(purchase, "purchaseToken"))) throw new Refusal(500, "ValidationError");
        // An account already paid by card is refused, while one already paid in-app may subscribe
        // again.
        if ("paid".equals(s.account.type) && !s.account.inAppSubscription) throw new Refusal(500, "PremiumAccount");
        setType(s.account, "paid");
        s.account.inAppSubscription = true;
        log(s.account.email + " subscribed in-app to " + plan.get("planCode"));
        return b;
    }

    // ---------------------------------------------------------------- channels, guide, VOD

    private Channel channel(String id) {
        for (Channel c : catalogue.channels) if (c.id.equals(id)) return c;
        throw new Refusal(404, "NotFound");
    }

    /** null when the client's copy (last_modification, its own clock) is up to date: the server answers 204. */
    public synchronized Map<String, Object> channels(Session s, String lastModification, String base) {
        // Compares the client's stamp with the later of the catalogue and account changes. For
        // example, stamp 1000 against 1500 resends the list with 1500, while a stamp of 1500 or
        // more gives null. An unparsable stamp counts as 0.
        final long changed = Math.max(catalogueModified, s.account.modified);
        long since = 0;
        try {
            if (lastModification != null) since = Long.parseLong(lastModification.trim());
        } catch (NumberFormatException ignore) {
        }
        if (since >= changed) return null;
        final List<Map<String, Object>> list = new ArrayList<>();
        for (Channel c : catalogue.channels) {
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id);
            m.put("status", c.status);
            m.put("title", c.title);
            m.put("subscriptionPlan", c.subscriptionPlan);
            m.put("logoUri", c.logo == null ? null : base + "/static/" + c.logo);
            final List<String> tags = new ArrayList<>();
            for (Integer t : c.tags) tags.add(String.valueOf(t));
            m.put("tags_ids", tags);
            m.put("chtype", c.chtype);
            list.add(m);
        }
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("last_modification", changed);
        m.put("channels_list", list);
        return m;
    }

    /** Takes a channel off the service (as its operator would): the next channel-list request no longer has it. */
    public synchronized void dropChannel(String channelId) {
        catalogue.channels.remove(channel(channelId));
        catalogueModified = System.currentTimeMillis();
    }

    public synchronized Map<String, Object> categories() {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("categories", catalogue.categories);
        return m;
    }

    /** The programmes of the given channels (ids separated by commas) from now for the given hours. */
    public synchronized List<Map<String, Object>> epg(String ids, String hours) {
        final long now = System.currentTimeMillis();
        long until;
        try {
            until = now + Long.parseLong(hours == null ? "24" : hours.trim()) * 3600000L;
        } catch (NumberFormatException e) {
            throw new Refusal(409, "UserError");
        }
        final List<Map<String, Object>> out = new ArrayList<>();
        if (ids == null) return out;
        for (String id : ids.split(",")) {
            id = id.trim();
            final List<Programme> cycle = epg.get(id);
            if (id.isEmpty() || cycle == null || cycle.isEmpty()) continue;
            final List<Map<String, Object>> programs = new ArrayList<>();
            long start = epgStart;
            // Repeats the cycle from epgStart until a programme would start at or after until. For
            // example, a cycle of 30 and 60 minutes from 09:00 gives 09:00, 09:30, 10:30 and so
            // on, and only programmes ending after now are listed.
            for (int i = 0; start < until; i = (i + 1) % cycle.size()) {
                final Programme p = cycle.get(i);
                final long end = start + p.minutes * 60000L;
                if (end > now) {
                    final Map<String, Object> m = new LinkedHashMap<>();
                    m.put("title", p.title);
                    m.put("image", p.image);
                    m.put("genres", p.genres);
                    m.put("startTime", iso(start));
                    m.put("endTime", iso(end));
                    m.put("description", p.description);
                    m.put("ratings", p.ratings);
                    programs.add(m);
                }
                start = end;
            }
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("channel_id", id);
            m.put("chtype", channel(id).chtype);
            m.put("programs", programs);
            out.add(m);
        }
        return out;
    }

    /**
     * The stream for a channel: refused with NoSubscription when a TV channel needs a plan and the
     * account has neither a plan nor free seconds, with SessionLimitExceeded when the account's
     * other sessions already hold as many play tokens as it may stream at once.
     */
    public synchronized Map<String, Object> channelUrl(Session s, String channelId, String playToken, String hlsBase) {
        final Channel c = channel(channelId);
        // Radio and free-plan channels skip the subscription check but still take a play token.
        final boolean free = "Radio".equalsIgnoreCase(c.chtype) || "free".equalsIgnoreCase(c.subscriptionPlan);
        return route(s, playToken, free, hlsBase + c.stream);
    }

    public synchronized Map<String, Object> vodUrl(Session s, String vodId, String mediaFile, String playToken, String hlsBase) {
        Vod vod = null;
        for (Vod v : vods) if (v.id.equals(vodId)) vod = v;
        if (vod == null) throw new Refusal(404, "NotFound");
        String stream = vod.stream;
        // A mediaFile that matches a derivative's file streams that file; otherwise the VOD's main
        // stream is used.
        for (Derivative d : vod.derivatives) if (d.file.equals(mediaFile)) stream = d.file;
        return route(s, playToken, false, hlsBase + stream);
    }

    private Map<String, Object> route(Session s, String playToken, boolean freeContent, String url) {
        // A play token that this session does not hold is refused. A session already holding one
        // reuses it without recounting. For example, with streamLimit 1, a second session of the
        // same account gets SessionLimitExceeded until the first signs out or is cleared.
        if (playToken != null && !playToken.isEmpty() && !playToken.equals(s.playToken)) throw new Refusal(500, "InvalidToken");
        final Account a = s.account;
        if (!freeContent && "free".equals(a.type) && a.freeSeconds <= 0) throw new Refusal(500, "NoSubscription");
        if (s.playToken == null) {
            int streaming = 0;
            for (Session o : sessions.values()) if (o.account == a && o.playToken != null) streaming++;
            if (streaming >= seed.streamLimit) throw new Refusal(500, "SessionLimitExceeded");
            s.playToken = newToken();
        }
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", url);
        m.put("playToken", s.playToken);
        return m;
    }

    /** Counts watched seconds against a free account's trial; answers the seconds left. */
    public synchronized Map<String, Object> consumeFreeSeconds(Session s, String seconds) {
        final int n;
        try {
            n = Integer.parseInt(seconds == null ? "" : seconds.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(409, "UserError");
        }
        if (n < 0) throw new Refusal(409, "UserError");
        // Only free accounts are charged, and the count is floored at 0. For example, 100 left
        // minus 150 gives 0, after which route refuses paid content.
        if ("free".equals(s.account.type)) s.account.freeSeconds = Math.max(0, s.account.freeSeconds - n);
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("seconds", String.valueOf(s.account.freeSeconds));
        return m;
    }

    public synchronized List<Map<String, Object>> vods(String base) {
        final List<Map<String, Object>> out = new ArrayList<>();
        for (Vod v : vods) {
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", v.id);
            m.put("title", v.title);
            m.put("summary", v.summary);
            m.put("poster", v.poster == null ? null : base + "/static/" + v.poster);
            m.put("cdnurl", base + "/hls/");
            m.put("runtime", v.runtime);
            m.put("genre", v.genre);
            m.put("rating", v.rating);
            m.put("licensestart", v.licensestart);
            m.put("licenseend", v.licenseend);
            m.put("manifest", v.stream);
            m.put("mediaId", v.mediaId);
            m.put("derivatives", v.derivatives);
            out.add(m);
        }
        return out;
    }

    public synchronized List<VodPosition> vodPositions(Session s) {
        return new ArrayList<>(s.account.vodPositions.values());
    }

    public synchronized List<VodPosition> saveVodPosition(Session s, String vodId, String position) {
        boolean known = false;
        for (Vod v : vods) known |= v.id.equals(vodId);
        if (!known) throw new Refusal(404, "NotFound");
        try {
            if (Double.parseDouble(position) < 0) throw new NumberFormatException();
        } catch (RuntimeException e) {
            throw new Refusal(409, "UserError");
        }
        VodPosition p = s.account.vodPositions.get(vodId);
        if (p == null) {
            p = new VodPosition();
            p.id = vodId;
            p._id = String.valueOf(nextPositionId++);
            s.account.vodPositions.put(vodId, p);
        }
        p.position = position;
        return vodPositions(s);
    }

    // ---------------------------------------------------------------- favourites and the rest

    public synchronized List<String> favourites(Session s) {
        return new ArrayList<>(s.account.favourites);
    }

    public synchronized void addFavourite(Session s, String channelId) {
        channel(channelId);
        if (!s.account.favourites.contains(channelId)) s.account.favourites.add(channelId);
    }

    public synchronized void removeFavourite(Session s, String channelId) {
        // An id that is not in the list gives 404, whereas add ignores duplicates.
        if (!s.account.favourites.remove(channelId)) throw new Refusal(404, "NotFound");
    }

    public synchronized JsonObject promos() {
        return promos;
    }

    public synchronized List<Map<String, String>> countries() {
        return countries;
    }

    public synchronized List<Map<String, String>> states() {
        return states;
    }

    public synchronized void analytics(JsonObject event) {
        analytics.add(event);
        // Events are only kept in memory and logged; nothing is forwarded.
        log("analytics: " + (event == null ? "(no body: application started)" : event));
    }

    public synchronized void contactUs(JsonObject b) {
        if (empty(Json.str(b, "name")) || empty(Json.str(b, "details"))
                || (empty(Json.str(b, "email")) && empty(Json.str(b, "telephone")))) throw new Refusal(409, "UserError");
        contactMessages.add(b);
        log("contact-us message: " + b);
    }

    /** What send-analytics received so far, in order (null for the body-less "application started"). */
    public synchronized List<JsonObject> analyticsEvents() {
        return new ArrayList<>(analytics);
    }
}
