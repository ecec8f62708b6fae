/*
 * Stand-in for the app's backend, for local runs and tests: the "igapi2" REST API
 * (https://api.tones.example/igapi2/, its http:// form for the carrier login) and the content hosts
 * (content.tones.example, content.example: covers, previews). The real servers cannot be reached
 * from here; the app's OkHttp client sends these hosts to http://127.0.0.1:<port>/ with the same
 * path, so everything here is served by path alone.
 *
 * Content and accounts come from stubs/data/backend.json (system property stubs.backend.data
 * names another file); all changes (sessions, setups, groups, services, owned content) live in
 * memory. Sign-in checks the accounts of the data file. Billing (purchase, gift, subscribe, pause,
 * unsubscribe) answers unpaid unless a test calls setPaid(true). The carrier-network login names
 * its caller from setApnCaller / the system property stubs.backend.apnCaller and refuses when it
 * is empty. SMS are not sent: lastSms(msisdn) shows what would have been.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStub {
    public static final String DATA_PROPERTY = "stubs.backend.data";
    public static final String APN_PROPERTY = "stubs.backend.apnCaller";
    public static final String SESSION_TTL_PROPERTY = "stubs.backend.sessionTtlSeconds";
    public static final String DEFAULT_DATA = "stubs/data/backend.json";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> SERVICES = Arrays.asList("zg", "pg");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dir;
    private final JsonObject data;
    private final Map<Integer, JsonObject> tones = new HashMap<>();
    private final Map<Integer, JsonObject> catalogues = new HashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();
    private final Map<Integer, JsonObject> channels = new HashMap<>();
    private final Map<Integer, JsonObject> boxes = new HashMap<>();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Long> sessionExpiry = new HashMap<>();
    private final Map<String, String> captchaKeys = new HashMap<>();
    private final Map<String, String> smsOutbox = new HashMap<>();
    private final List<String> gifts = new ArrayList<>();
    private final long sessionTtlMillis = Long.getLong(SESSION_TTL_PROPERTY, 1800) * 1000;
    private final Random random = new Random();
    private volatile boolean paid;
    private volatile String apnCaller = System.getProperty(APN_PROPERTY, "");
    private volatile String lastBranch;
    private volatile long answerDelay;
    private int captchaIndex;
    private int nextOrder = 10000;
    private int nextSetupId = 1000;
    private int nextGroup = 1;

    private BackendStub(int port, File dataFile) throws IOException {
        dir = dataFile.getAbsoluteFile().getParentFile();
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        index(tones, data.getAsJsonArray("tones"));
        index(channels, data.getAsJsonArray("channels"));
        index(boxes, data.getAsJsonArray("boxes"));
        for (JsonElement c : data.getAsJsonArray("catalogues")) {
            catalogues.put(c.getAsJsonObject().get("reference").getAsInt(), c.getAsJsonObject());
            index(catalogues, c.getAsJsonObject().getAsJsonArray("children"));
        }
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            accounts.put(a.getAsJsonObject().get("msisdn").getAsString(), a.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stub on the given port (0 = any free port) with the default data file. */
    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port, new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)));
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("BackendStub listening on http://127.0.0.1:" + stub.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // region test hooks

    /** Billing stand-in: only a test's own call makes purchases, gifts and service changes paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Phone number the carrier-network login reports as the caller; empty or null refuses it. */
    public void setApnCaller(String msisdn) {
        apnCaller = msisdn == null ? "" : msisdn;
    }

    /** Text of the last SMS "sent" to the number (password on registration and recovery), or null. */
    public synchronized String lastSms(String msisdn) {
        return smsOutbox.get(msisdn);
    }

    /** Answer of an issued captcha key, or null. */
    public synchronized String captchaAnswer(String key) {
        return captchaKeys.get(key);
    }

    /** Makes every issued session expired, as after a long pause. */
    public synchronized void expireSessions() {
        for (String id : sessionExpiry.keySet()) {
            sessionExpiry.put(id, 0L);
        }
    }

    /** The x-branch-id header of the last request that carried one. */
    public String lastBranch() {
        return lastBranch;
    }

    /** How many requests the api path (e.g. "showcase/catalogues") has had. */
    public synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    /** Holds every answer back this long (a server too slow for the app's time-out); 0 answers at once. */
    public void setAnswerDelay(long millis) {
        answerDelay = millis;
    }

    // endregion

    private static final class Req {
        String method;
        List<String> segs = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        HttpExchange ex;
        String body;

        boolean is(String m, String... pattern) {
            if (!method.equals(m) || segs.size() != pattern.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(segs.get(i))) {
                    return false;
                }
            }
            return true;
        }

        String seg(int i) {
            return segs.get(i);
        }

        JsonObject json() {
            JsonElement e = body.isEmpty() ? null : new JsonParser().parse(body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req q = new Req();
            q.ex = ex;
            q.method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getPath().split("/")) {
                if (!s.isEmpty()) {
                    q.segs.add(s);
                }
            }
            if (!q.segs.isEmpty() && (q.segs.get(0).equals("igapi2") || q.segs.get(0).equals("api2"))) {
                q.segs.remove(0);
            }
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    q.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            q.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (ex.getRequestHeaders().getFirst("x-branch-id") != null) {
                lastBranch = ex.getRequestHeaders().getFirst("x-branch-id");
            }
            synchronized (this) {
                requests.merge(String.join("/", q.segs), 1, Integer::sum);
                reply = route(q);
            }
        } catch (RuntimeException e) {
            reply = error(400, 100007, "igapi.request.invalid");
        }
        try {
            Thread.sleep(answerDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // each connection ends with its answer: the server drops idle ones that the app would reuse
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private Reply route(Req q) throws IOException {
        List<String> s = q.segs;
        String first = s.isEmpty() ? "" : s.get(0);
        if (q.is("GET", "static", "thumbs", "*", "*", "*")) {
            return image(s.get(2), s.get(3));
        }
        if (q.is("GET", "static", "thumbs", "nopicture")) {
            return file(data.get("noPicture").getAsString(), "image/png");
        }
        if (q.is("GET", "listen", "*", "*", "mp3")) {
            JsonObject tone = toneByRemoteId(s.get(2));
            return tone == null || !inBranch(tone, s.get(1).toUpperCase(Locale.ROOT))
                    ? notFound("tone") : file(tone.get("preview").getAsString(), "audio/mpeg");
        }
        if (q.is("POST", "session", "login")) {
            return login(q);
        }
        if (q.is("POST", "session", "apn", "login")) {
            return apnLogin();
        }
        if (q.is("GET", "session", "*")) {
            String msisdn = sessionAccount(s.get(1));
            return msisdn == null ? sessionExpired() : session(s.get(1), msisdn);
        }
        if (first.equals("showcase") || q.is("POST", "search", "tones", "text")) {
            String branch = branch(q);
            return branch == null ? error(400, 300001, "igapi.branch.invalid") : showcase(q, branch);
        }
        if (first.equals("captcha") || q.is("POST", "services", "*", "subscribe", "captcha", "*")
                || q.is("POST", "user", "restorepass")) {
            return captcha(q);
        }
        if (q.is("GET", "user", "check", "service", "*")) {
            String msisdn = q.query.get("msisdn");
            if (!SERVICES.contains(s.get(3)) || !validMsisdn(msisdn)) {
                return error(400, 200002, "igapi.msisdn.invalid");
            }
            JsonObject account = accounts.get(msisdn);
            String state = account == null ? "off" : serviceState(account, s.get(3));
            return json(200, obj("service", obj("state", state.toUpperCase(Locale.ROOT))));
        }
        if (!Arrays.asList("services", "store", "user", "phonebook").contains(first)) {
            return unknown();
        }
        String msisdn = sessionAccount(q.ex.getRequestHeaders().getFirst("x-session-id"));
        if (msisdn == null) {
            return sessionExpired();
        }
        JsonObject account = accounts.get(msisdn);
        return first.equals("services") ? services(q, account) : first.equals("store") ? store(q, account)
                : first.equals("user") ? user(q, account) : phonebook(q, account);
    }

    // region sign-in

    private Reply login(Req q) {
        JsonObject credentials = q.json().getAsJsonObject("credentials");
        String msisdn = credentials == null ? null : str(credentials.getAsJsonObject("msisdn"), "value");
        if (!validMsisdn(msisdn)) {
            return error(400, 200002, "igapi.msisdn.invalid");
        }
        JsonObject account = accounts.get(msisdn);
        if (account == null) {
            return error(404, 301001, "igapi.service.not.connected");
        }
        // carrier-login accounts have no password
        String password = account.get("password").getAsString();
        if (password.isEmpty() || !password.equals(str(credentials, "password"))) {
            return error(400, 301003, "igapi.password.invalid");
        }
        return newSession(msisdn);
    }

    private Reply apnLogin() {
        String msisdn = apnCaller;
        if (msisdn == null || msisdn.isEmpty()) {
            return error(403, 301092, "igapi.apn.subscriber.unknown");
        }
        if (!accounts.containsKey(msisdn)) {
            accounts.put(msisdn, newAccount(msisdn, ""));
        }
        return newSession(msisdn);
    }

    private Reply newSession(String msisdn) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, msisdn);
        sessionExpiry.put(id, System.currentTimeMillis() + sessionTtlMillis);
        return session(id, msisdn);
    }

    private Reply session(String id, String msisdn) {
        JsonObject user = obj("branch", obj("code", accounts.get(msisdn).get("branch").getAsString()));
        user.add("msisdn", obj("value", msisdn));
        JsonObject session = obj("id", id);
        session.add("user", user);
        return json(200, obj("session", session));
    }

    /** Account of a live session (its lifetime renewed), or null when unknown or expired. */
    private String sessionAccount(String id) {
        Long expiry = id == null ? null : sessionExpiry.get(id);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        sessionExpiry.put(id, System.currentTimeMillis() + sessionTtlMillis);
        return sessions.get(id);
    }

    private Reply captcha(Req q) throws IOException {
        if (q.is("GET", "captcha", "random")) {
            JsonArray list = data.getAsJsonArray("captchas");
            JsonObject c = list.get(captchaIndex++ % list.size()).getAsJsonObject();
            String key = UUID.randomUUID().toString();
            captchaKeys.put(key, c.get("answer").getAsString());
            return file(c.get("image").getAsString(), "image/png").header("X-Captcha-Key", key);
        }
        JsonObject body = q.json();
        JsonObject captcha = q.is("POST", "services", "*", "subscribe", "captcha", "*") ? body
                : body.has("restorepass") ? body.getAsJsonObject("restorepass").getAsJsonObject("captcha")
                : body.getAsJsonObject("captcha");
        String key = str(captcha, "key");
        if (key == null || captchaKeys.get(key) == null || !captchaKeys.get(key).equals(str(captcha, "answer"))) {
            return error(400, 302040, "igapi.captcha.soulution.invalid");
        }
        if (q.is("POST", "captcha", "validate")) {
            return ok();
        }
        String msisdn = body.has("restorepass")
                ? str(body.getAsJsonObject("restorepass").getAsJsonObject("msisdn"), "value") : q.seg(4);
        if (q.is("POST", "user", "restorepass")) {
            if (!validMsisdn(msisdn)) {
                return error(400, 200002, "igapi.msisdn.invalid");
            }
            if (!accounts.containsKey(msisdn)) {
                return notFound("subscriber");
            }
            captchaKeys.remove(key);
            smsOutbox.put(msisdn, "Пароль: " + accounts.get(msisdn).get("password").getAsString());
            return ok();
        }
        // registration: subscribing the service; billing stays pending ("wait") unless paid
        String service = q.seg(1);
        if (!SERVICES.contains(service) || !validMsisdn(msisdn)) {
            return error(400, 200002, "igapi.msisdn.invalid");
        }
        JsonObject account = accounts.get(msisdn);
        if (account != null && !serviceState(account, service).equals("off")) {
            return error(403, 301009, "igapi.already.registered");
        }
        if (account == null) {
            // the login form takes passwords of 6 characters or more
            account = newAccount(msisdn, String.format("%06d", random.nextInt(1000000)));
            accounts.put(msisdn, account);
        }
        captchaKeys.remove(key);
        account.getAsJsonObject("services").addProperty(service, paid ? "on" : "wait");
        smsOutbox.put(msisdn, "Пароль: " + account.get("password").getAsString());
        return ok();
    }

    private JsonObject newAccount(String msisdn, String password) {
        JsonObject a = obj("msisdn", msisdn);
        a.addProperty("password", password);
        a.addProperty("branch", data.get("defaultBranch").getAsString());
        JsonObject services = obj("zg", "off");
        services.addProperty("pg", "off");
        a.add("services", services);
        for (String list : new String[]{"tones", "boxes", "setups", "groups"}) {
            a.add(list, new JsonArray());
        }
        return a;
    }

    // endregion

    // region showcase and content

    private Reply showcase(Req q, String branch) {
        List<String> s = q.segs;
        if (q.is("GET", "showcase", "branches")) {
            return json(200, data.getAsJsonArray("branches"));
        }
        if (q.is("GET", "showcase", "bundles")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("bundles")) {
                if (inBranch(e.getAsJsonObject(), branch)) {
                    list.add(pick(e.getAsJsonObject(), "name", "order", "reference"));
                }
            }
            return json(200, obj("bundles", list));
        }
        if (q.is("GET", "showcase", "catalogues")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("catalogues")) {
                list.add(pick(e.getAsJsonObject(), "name", "code", "reference", "remoteId"));
            }
            return json(200, obj("catalogues", list));
        }
        if (q.is("GET", "showcase", "catalogue", "*", "children")) {
            JsonObject c = catalogues.get(toInt(s.get(2)));
            if (c == null || !c.has("children")) {
                return notFound("catalogue");
            }
            JsonArray list = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("children")) {
                if (inBranch(e.getAsJsonObject(), branch)) {
                    list.add(pick(e.getAsJsonObject(), "name", "reference"));
                }
            }
            return json(200, obj("catalogues", list));
        }
        if (q.is("GET", "showcase", "bundle", "*", "tones")) {
            JsonObject bundle = null;
            for (JsonElement e : data.getAsJsonArray("bundles")) {
                if (e.getAsJsonObject().get("reference").getAsString().equals(s.get(2)) && inBranch(e.getAsJsonObject(), branch)) {
                    bundle = e.getAsJsonObject();
                }
            }
            return bundle == null ? notFound("bundle") : page(q, "tones", tonesOf(bundle, branch), null, null);
        }
        if (q.is("GET", "showcase", "catalogue", "*", "tones")) {
            JsonObject c = catalogues.get(toInt(s.get(2)));
            if (c == null || !inBranch(c, branch)) {
                return notFound("catalogue");
            }
            List<JsonElement> list = tonesOf(c, branch);
            for (JsonElement child : c.has("children") ? c.getAsJsonArray("children") : new JsonArray()) {
                if (inBranch(child.getAsJsonObject(), branch)) {
                    list.addAll(tonesOf(child.getAsJsonObject(), branch));
                }
            }
            return page(q, "tones", list, null, null);
        }
        if (q.is("GET", "showcase", "channel", "all") || q.is("GET", "showcase", "box", "all")) {
            List<JsonElement> list = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray(s.get(1).equals("box") ? "boxes" : "channels")) {
                if (inBranch(e.getAsJsonObject(), branch)) {
                    list.add(box(e.getAsJsonObject(), branch));
                }
            }
            return page(q, "boxes", list, null, null);
        }
        if (q.is("GET", "showcase", "tone", "*")) {
            JsonObject tone = tones.get(toInt(s.get(2)));
            return tone == null || !inBranch(tone, branch) ? notFound("tone") : json(200, song(tone));
        }
        if (q.is("GET", "showcase", "channel", "*")) {
            JsonObject channel = channels.get(toInt(s.get(2)));
            return channel == null || !inBranch(channel, branch) ? notFound("channel") : json(200, box(channel, branch));
        }
        if (q.is("POST", "search", "tones", "text")) {
            return search(q, branch);
        }
        return unknown();
    }

    private Reply search(Req q, String branch) {
        JsonObject body = q.json();
        String query = str(body, "query") == null ? "" : str(body, "query");
        boolean ignoreCase = body.has("ignorecase") && body.get("ignorecase").getAsBoolean();
        String like = str(body, "like") == null ? "anywhere" : str(body, "like");
        List<String> fields = new ArrayList<>();
        for (JsonElement f : body.has("fields") ? body.getAsJsonArray("fields") : new JsonArray()) {
            fields.add(f.getAsString());
        }
        if (fields.isEmpty()) {
            fields.addAll(Arrays.asList("name", "artist"));
        }
        if (ignoreCase) {
            query = query.toLowerCase(Locale.ROOT);
        }
        List<JsonElement> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("tones")) {
            JsonObject tone = e.getAsJsonObject();
            if (!inBranch(tone, branch)) {
                continue;
            }
            for (String field : fields) {
                String value = str(tone, field) == null ? "" : str(tone, field);
                value = ignoreCase ? value.toLowerCase(Locale.ROOT) : value;
                if (like.equals("anywhere") ? value.contains(query)
                        : like.equals("start") ? value.startsWith(query) : value.equals(query)) {
                    found.add(song(tone));
                    break;
                }
            }
        }
        if (found.isEmpty()) {
            return notFound("tones");
        }
        JsonObject paginator = body.getAsJsonObject("paginator");
        return page(q, "tones", found, str(paginator, "page"), str(paginator, "size"));
    }

    /** One page of the list under the key; page and size from the query unless given. */
    private Reply page(Req q, String key, List<JsonElement> items, String page, String size) {
        int p = toInt(page != null ? page : q.query.get("page"));
        int n = toInt(size != null ? size : q.query.get("size"));
        if (p < 0 || n < 1) {
            return error(400, 100007, "igapi.pagination.parameters.invalid");
        }
        JsonArray list = new JsonArray();
        for (int i = (int) Math.min((long) p * n, items.size()); i < Math.min((long) (p + 1) * n, items.size()); i++) {
            list.add(items.get(i));
        }
        return json(200, obj(key, list));
    }

    private List<JsonElement> tonesOf(JsonObject item, String branch) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement ref : item.has("tones") ? item.getAsJsonArray("tones") : new JsonArray()) {
            JsonObject tone = tones.get(ref.getAsInt());
            if (branch == null || inBranch(tone, branch)) {
                list.add(song(tone));
            }
        }
        return list;
    }

    private JsonObject song(JsonObject tone) {
        JsonObject o = pick(tone, "name", "artist", "price", "period", "reference");
        // read as a string by ParseUtil and as an int by Gson; a string suits both
        o.addProperty("remoteId", tone.get("remoteId").getAsString());
        return o;
    }

    private JsonObject box(JsonObject box, String branch) {
        JsonObject o = pick(box, "name", "price", "reference");
        JsonArray list = new JsonArray();
        for (JsonElement t : tonesOf(box, branch)) {
            list.add(t);
        }
        o.add("tones", list);
        return o;
    }

    private JsonObject toneByRemoteId(String remoteId) {
        for (JsonObject tone : tones.values()) {
            if (tone.get("remoteId").getAsString().equals(remoteId)) {
                return tone;
            }
        }
        return null;
    }

    /** Covers: a picture for names the data knows, else a redirect (the app reads 3xx as "no picture"). */
    private Reply image(String kind, String name) throws IOException {
        boolean known = name.equals("Каталог") || name.equals("Кабинет");
        for (String list : new String[]{"tones", "bundles", "catalogues", "channels", "boxes"}) {
            for (JsonElement e : data.getAsJsonArray(list)) {
                JsonObject o = e.getAsJsonObject();
                known |= name.equals(str(o, kind.equals("singers") ? "artist" : "name"));
                for (JsonElement c : o.has("children") ? o.getAsJsonArray("children") : new JsonArray()) {
                    known |= name.equals(str(c.getAsJsonObject(), "name"));
                }
            }
        }
        return known ? file(data.get("cover").getAsString(), "image/png")
                : new Reply(302, "text/plain", new byte[0]).header("Location", "/static/thumbs/nopicture");
    }

    private String branch(Req q) {
        String code = q.ex.getRequestHeaders().getFirst("x-branch-id");
        code = code == null ? data.get("defaultBranch").getAsString() : code;
        for (JsonElement b : data.getAsJsonArray("branches")) {
            if (b.getAsJsonObject().get("code").getAsString().equals(code)) {
                return code;
            }
        }
        return null;
    }

    private static boolean inBranch(JsonObject item, String branch) {
        return !item.has("branches") || item.getAsJsonArray("branches").contains(new JsonPrimitive(branch));
    }

    // endregion

    // region billing and services

    private Reply services(Req q, JsonObject account) {
        JsonObject states = account.getAsJsonObject("services");
        if (q.is("GET", "services", "all", "state")) {
            return json(200, pick(states, "pg", "zg"));
        }
        String service = q.segs.size() > 1 ? q.seg(1) : "";
        if (!SERVICES.contains(service)) {
            return unknown();
        }
        String state = states.get(service).getAsString();
        String next;
        if (q.is("POST", "services", "*", "subscribe")) {
            next = "on";
        } else if (q.is("DELETE", "services", "*")) {
            next = "off";
        } else if (q.is("POST", "services", "*", "activate") || q.is("POST", "services", "*", "pause")) {
            if (state.equals("off") || state.equals("wait")) {
                return error(403, 301015, "igapi.service.not.connected");
            }
            next = q.seg(2).equals("pause") ? "paused" : "on";
        } else {
            return unknown();
        }
        if (!paid) {
            return unpaid();
        }
        states.addProperty(service, next);
        return ok();
    }

    private Reply store(Req q, JsonObject account) {
        List<String> s = q.segs;
        if (q.is("POST", "store", "purchase", "tone", "*") || q.is("POST", "store", "purchase", "box", "*")) {
            int ref = toInt(s.get(3));
            boolean tone = s.get(2).equals("tone");
            JsonObject item = tone ? tones.get(ref) : channels.containsKey(ref) ? channels.get(ref) : boxes.get(ref);
            if (item == null) {
                return notFound(s.get(2));
            }
            if (owned(account, tone ? "tones" : "boxes", ref, null) != null) {
                return error(400, 302011, "igapi.content.already.bought");
            }
            String service = serviceState(account, "zg").equals("on") ? "zg"
                    : serviceState(account, "pg").equals("on") ? "pg" : null;
            if (service == null) {
                return error(403, 301015, "igapi.service.not.connected");
            }
            if (!paid) {
                return unpaid();
            }
            if (tone || channels.containsKey(ref)) {
                addOwned(account, tone ? "tones" : "boxes", ref, service);
            } else {
                // a music box is bought as its tones
                for (JsonElement t : item.getAsJsonArray("tones")) {
                    if (owned(account, "tones", t.getAsInt(), null) == null) {
                        addOwned(account, "tones", t.getAsInt(), service);
                    }
                }
            }
            return ok();
        }
        if (q.is("POST", "store", "present", "*", "*")) {
            int ref = toInt(s.get(2));
            String phone = digits(s.get(3));
            if (!tones.containsKey(ref)) {
                return notFound("tone");
            }
            if (!validMsisdn(phone)) {
                return error(400, 200002, "igapi.msisdn.invalid");
            }
            if (!paid) {
                return unpaid();
            }
            if (gifts.contains(ref + "/" + phone)) {
                return json(200, response(308023, "igapi.present.already.sent"));
            }
            gifts.add(ref + "/" + phone);
            JsonObject friend = accounts.get(phone);
            if (friend != null && owned(friend, "tones", ref, null) == null) {
                addOwned(friend, "tones", ref, "zg");
            }
            return ok();
        }
        if (q.is("DELETE", "store", "refuse", "*")) {
            int order = toInt(s.get(2));
            for (String list : new String[]{"tones", "boxes"}) {
                JsonArray items = account.getAsJsonArray(list);
                for (int i = 0; i < items.size(); i++) {
                    JsonObject o = items.get(i).getAsJsonObject();
                    if (o.get("order").getAsInt() == order) {
                        items.remove(i);
                        removeSetups(account, list.equals("tones") ? "tone" : "box", o.get("reference").getAsInt(), o.get("service").getAsString());
                        return ok();
                    }
                }
            }
            return notFound("order");
        }
        return unknown();
    }

    private void addOwned(JsonObject account, String list, int ref, String service) {
        JsonObject o = obj("reference", ref);
        o.addProperty("service", service);
        o.addProperty("order", nextOrder++);
        account.getAsJsonArray(list).add(o);
    }

    private static JsonObject owned(JsonObject account, String list, int ref, String service) {
        for (JsonElement e : account.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("reference").getAsInt() == ref && (service == null || o.get("service").getAsString().equals(service))) {
                return o;
            }
        }
        return null;
    }

    private static String serviceState(JsonObject account, String service) {
        return account.getAsJsonObject("services").get(service).getAsString();
    }

    // endregion

    // region account content and setups

    private Reply user(Req q, JsonObject account) {
        List<String> s = q.segs;
        if (q.is("GET", "user", "list", "*", "other", "*")) {
            JsonObject other = accounts.get(digits(s.get(4)));
            if (!validMsisdn(digits(s.get(4)))) {
                return error(400, 200002, "igapi.msisdn.invalid");
            }
            if (other == null) {
                return notFound("subscriber");
            }
            boolean tone = s.get(2).equals("tone");
            JsonArray list = new JsonArray();
            for (JsonElement e : other.getAsJsonArray(tone ? "tones" : "boxes")) {
                int ref = e.getAsJsonObject().get("reference").getAsInt();
                list.add(tone ? song(tones.get(ref)) : box(channels.containsKey(ref) ? channels.get(ref) : boxes.get(ref), null));
            }
            return json(200, list);
        }
        if (q.is("GET", "user", "list", "*") || q.is("GET", "user", "list", "*", "*")) {
            String service = s.size() > 3 ? s.get(3) : null;
            boolean tone = s.get(2).equals("tone");
            if (service != null && !SERVICES.contains(service)) {
                return unknown();
            }
            JsonArray list = new JsonArray();
            for (JsonElement e : account.getAsJsonArray(tone ? "tones" : "boxes")) {
                JsonObject o = e.getAsJsonObject();
                String itemService = o.get("service").getAsString();
                if (service != null && !service.equals(itemService)) {
                    continue;
                }
                int ref = o.get("reference").getAsInt();
                JsonObject item = tone ? song(tones.get(ref)) : box(channels.containsKey(ref) ? channels.get(ref) : boxes.get(ref), null);
                item.add("order", o.get("order"));
                JsonArray setups = new JsonArray();
                for (JsonElement setup : account.getAsJsonArray("setups")) {
                    if (setupOf(setup.getAsJsonObject(), tone ? "tone" : "box", ref, itemService)) {
                        setups.add(setupJson(setup.getAsJsonObject()));
                    }
                }
                item.add("setups", setups);
                list.add(item);
            }
            return json(200, list);
        }
        boolean change = q.is("PUT", "user", "setup", "*", "*", "*") || q.is("POST", "user", "setup", "*", "*", "*");
        if (change || q.is("DELETE", "user", "setup", "*", "*")) {
            String service = change ? s.get(2) : null;
            String kind = s.get(change ? 3 : 2);
            int ref = toInt(s.get(change ? 4 : 3));
            if (!kind.equals("tone") && !kind.equals("box") || service != null && !SERVICES.contains(service)) {
                return unknown();
            }
            JsonObject body = q.json();
            if (q.method.equals("PUT")) {
                if (owned(account, kind + (kind.equals("tone") ? "s" : "es"), ref, service) == null) {
                    return notFound("content");
                }
                JsonObject setup = obj("id", nextSetupId++);
                setup.addProperty(kind, ref);
                JsonObject group = obj("type", kind.equals("tone") ? "USER_KIT" : "CP_BOX");
                group.addProperty("id", String.valueOf(ref));
                setup.add("group", group);
                setup.add("params", obj("service", service));
                return applyParams(account, setup, body) ? json(200, setupJson(setup)) : badSetup();
            }
            JsonObject setup = null;
            for (JsonElement e : account.getAsJsonArray("setups")) {
                JsonObject o = e.getAsJsonObject();
                if (body.has("id") && o.get("id").getAsInt() == body.get("id").getAsInt() && setupOf(o, kind, ref, service)) {
                    setup = o;
                }
            }
            if (setup == null) {
                return notFound("setup");
            }
            if (q.method.equals("DELETE")) {
                account.getAsJsonArray("setups").remove(setup);
                return ok();
            }
            JsonObject params = body.getAsJsonObject("params");
            return applyParams(account, setup, params == null ? new JsonObject() : params) ? json(200, setupJson(setup)) : badSetup();
        }
        return unknown();
    }

    /** Sets target and time of the setup from the request; false (nothing stored) when they are not valid. */
    private boolean applyParams(JsonObject account, JsonObject setup, JsonObject params) {
        JsonObject target = params.getAsJsonObject("target");
        JsonObject time = params.getAsJsonObject("time");
        if (target == null || time == null
                || !Arrays.asList("full", "day", "week", "month", "year", "interval").contains(str(time, "type"))) {
            return false;
        }
        String type = str(target, "type");
        String code = str(target, "code") == null ? "" : str(target, "code");
        code = "contact".equals(type) ? digits(code) : code;
        JsonObject stored = obj("type", type);
        stored.addProperty("code", code);
        if ("group".equals(type)) {
            JsonObject group = group(account, code);
            if (group == null) {
                return false;
            }
            stored.add("name", group.get("name"));
        } else if ("contact".equals(type)) {
            if (!validMsisdn(code)) {
                return false;
            }
            stored.addProperty("name", str(target, "name") == null ? "" : str(target, "name"));
        } else if (!"default".equals(type) && !"system".equals(type)) {
            return false;
        }
        setup.getAsJsonObject("params").add("target", stored);
        setup.getAsJsonObject("params").add("time", pick(time, "type", "start", "end"));
        if (!account.getAsJsonArray("setups").contains(setup)) {
            account.getAsJsonArray("setups").add(setup);
        }
        return true;
    }

    private static boolean setupOf(JsonObject setup, String kind, int ref, String service) {
        return setup.has(kind) && setup.get(kind).getAsInt() == ref
                && (service == null || setup.getAsJsonObject("params").get("service").getAsString().equals(service));
    }

    private static JsonObject setupJson(JsonObject setup) {
        return pick(setup, "id", "group", "params");
    }

    private static void removeSetups(JsonObject account, String kind, int ref, String service) {
        JsonArray setups = account.getAsJsonArray("setups");
        for (int i = setups.size() - 1; i >= 0; i--) {
            if (setupOf(setups.get(i).getAsJsonObject(), kind, ref, service)) {
                setups.remove(i);
            }
        }
    }

    private Reply phonebook(Req q, JsonObject account) {
        List<String> s = q.segs;
        JsonArray groups = account.getAsJsonArray("groups");
        if (q.is("GET", "phonebook", "groups")) {
            JsonArray list = new JsonArray();
            for (JsonElement g : groups) {
                list.add(pick(g.getAsJsonObject(), "code", "name"));
            }
            return json(200, list);
        }
        String name = q.query.get("name");
        if (q.is("PUT", "phonebook", "groups")) {
            if (name == null || name.trim().isEmpty()) {
                return error(400, 303001, "igapi.group.name.invalid");
            }
            JsonObject group = obj("code", "n" + nextGroup++);
            group.addProperty("name", name);
            group.add("contacts", new JsonArray());
            groups.add(group);
            return json(200, pick(group, "code", "name"));
        }
        JsonObject group = s.size() > 2 && s.get(1).equals("groups") ? group(account, s.get(2)) : null;
        if (group == null) {
            return s.size() > 2 ? notFound("group") : unknown();
        }
        JsonArray contacts = group.getAsJsonArray("contacts");
        if (q.is("GET", "phonebook", "groups", "*")) {
            return json(200, pick(group, "code", "name"));
        }
        if (q.is("POST", "phonebook", "groups", "*")) {
            if (name == null || name.trim().isEmpty()) {
                return error(400, 303001, "igapi.group.name.invalid");
            }
            group.addProperty("name", name);
            return ok();
        }
        if (q.is("DELETE", "phonebook", "groups", "*")) {
            groups.remove(group);
            return ok();
        }
        if (q.is("GET", "phonebook", "groups", "*", "contacts")) {
            return json(200, contacts);
        }
        String phone = digits(q.is("DELETE", "phonebook", "groups", "*", "contacts", "*") ? s.get(4) : String.valueOf(q.query.get("msisdn")));
        JsonObject existing = null;
        for (JsonElement c : contacts) {
            if (c.getAsJsonObject().getAsJsonObject("msisdn").get("value").getAsString().equals(phone)) {
                existing = c.getAsJsonObject();
            }
        }
        if (q.is("PUT", "phonebook", "groups", "*", "contacts")) {
            if (!validMsisdn(phone)) {
                return error(400, 200002, "igapi.msisdn.invalid");
            }
            if (existing == null) {
                existing = obj("name", "");
                existing.add("msisdn", obj("value", phone));
                contacts.add(existing);
            }
            existing.addProperty("name", name == null ? "" : name);
            return ok();
        }
        if (q.is("DELETE", "phonebook", "groups", "*", "contacts", "*")) {
            if (existing == null) {
                return notFound("contact");
            }
            contacts.remove(existing);
            return ok();
        }
        return unknown();
    }

    private static JsonObject group(JsonObject account, String code) {
        for (JsonElement g : account.getAsJsonArray("groups")) {
            if (g.getAsJsonObject().get("code").getAsString().equals(code)) {
                return g.getAsJsonObject();
            }
        }
        return null;
    }

    // endregion

    // region replies and helpers

    /** The error JSON IgapiException reads: {"response":{"code","message","info"}}. */
    private static JsonObject response(int code, String message) {
        JsonObject r = obj("code", code);
        r.addProperty("message", message);
        r.addProperty("info", "");
        return obj("response", r);
    }

    private static Reply error(int status, int code, String message) {
        return json(status, response(code, message));
    }

    private static Reply ok() {
        return json(200, response(0, "igapi.ok"));
    }

    private static Reply notFound(String kind) {
        return error(404, 302003, "igapi." + kind + ".not.found");
    }

    private static Reply unpaid() {
        return error(402, 302024, "igapi.billing.unpaid");
    }

    private static Reply sessionExpired() {
        return error(401, 301013, "igapi.session.expired");
    }

    private static Reply badSetup() {
        return error(400, 303001, "igapi.setup.parameters.invalid");
    }

    private static Reply unknown() {
        return error(400, 100007, "igapi.request.unknown");
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply file(String path, String type) throws IOException {
        return new Reply(200, type, Files.readAllBytes(new File(dir, path).toPath()));
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value
                : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(String.valueOf(value)));
        return o;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                o.add(key, from.get(key));
            }
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || !o.get(key).isJsonPrimitive() ? null : o.get(key).getAsString();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A number as the app's phone fields give it ("+7 916 123-45-67"): its digits. */
    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    /** Phone numbers are 11 digits starting with 7 (the app's login form). */
    private static boolean validMsisdn(String msisdn) {
        return msisdn != null && msisdn.matches("7\\d{10}");
    }

    private static void index(Map<Integer, JsonObject> map, JsonArray items) {
        for (JsonElement e : items) {
            map.put(e.getAsJsonObject().get("reference").getAsInt(), e.getAsJsonObject());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // endregion
}
