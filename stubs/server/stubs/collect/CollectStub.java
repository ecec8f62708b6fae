/*
 * Stand-in for the collection server of the com.bralatro.mcc.api SDK (base_url / he_base_url, which cannot be
 * reached from here), run on this machine with the JDK's HttpServer. It answers the calls the SDK makes
 * (MccServiceSettings URL builders, tools.HttpTools, http/, registration/, remotesettings/, quest/,
 * reportedproblems/, speedtest/) in the formats the SDK's builders write and its parsers read:
 *   /HeaderCheck/Get.ashx                 GET   text "MSISDN=..;IMSI=.." (data file)
 *   /MCCCollect/RegistrationHandler.ashx  POST  <register> XML -> new id; GET ?registrationid= -> same id or 0
 *   /MCCCollect/MccSettings.ashx          POST  gzip <keys><key>..</key></keys> -> <settings><setting key value/>
 *                                             (multi-line or markup values as CDATA text), stored keys only
 *   /MCCCollect/JsonCollectionHandler.ashx POST gzip JSON array of events
 *   /MCCCollect/Report.ashx, DriveTestCollectionHandler.ashx  POST gzip XML (data usage, drive tests)
 *   /MCCCollect/BMessage.ashx             POST gzip <messages> / GET -> <messages> newer than lastmessageid
 *   /MCCCollect/ReferenceTime.ashx?time=  GET   server time - time, in ms
 *   /MCCCollect/CheckUpdate.ashx          GET   <updatecheck>: current version, its link, the prompt's texts (data file)
 *   /Tele2Quest/QuestApi/Quest, /Tele2Quest/QuestApi/BadgeNotification   GET JSON (data file)
 *   /MCCCollect/AppSettings/speedtest_setup.android.<op>.txt   speed-test setup text ({base} = this server)
 *   /MCCCollect/random3000x3000.jpg[?size=n]  download file; dataspeed.ashx upload sink; latency.txt ping
 * The Dev prefixes (MCCCollectDev, Tele2QuestDev) and MccCollect reach the same routes. What it receives is
 * kept in memory per kind (received(kind), events(), toString()). Data: stubs/data/collect/collect.json
 * (system property collect.data overrides). Routes are added with route(name, kind, answer).
 */
package stubs.collect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class CollectStub {

	/** Answers one request: returns the body to send, or null when it has sent the response itself. */
	public interface Route {
		String answer(Request q) throws IOException;
	}

	public static final class Request {
		public final HttpExchange exchange;
		public final Map<String, String> query = new HashMap<String, String>();
		private String text;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
		}

		public boolean isPost() {
			return "POST".equals(exchange.getRequestMethod());
		}

		/** The body, gunzipped when sent with Content-Encoding: gzip, as UTF-8. */
		public synchronized String text() throws IOException {
			if (text == null) {
				InputStream in = exchange.getRequestBody();
				if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
					in = new GZIPInputStream(in);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; ) {
					out.write(buf, 0, n);
				}
				text = new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
			return text;
		}
	}

	static final long DOWNLOAD_SIZE = 4 * 1024 * 1024;
	private static final Pattern PREFIX = Pattern.compile("(?i)^/(mcccollect|tele2quest)(dev)?/");
	private static final Pattern KEY = Pattern.compile("<key>\\s*([^<]*?)\\s*</key>");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, String> kinds = new HashMap<String, String>();
	private final Map<String, List<String>> received = new LinkedHashMap<String, List<String>>();
	private final Map<String, String> registrations = new HashMap<String, String>();
	private final JsonObject data;
	private final List<JsonObject> messages = new ArrayList<JsonObject>();
	volatile java.io.PrintStream log;

	private CollectStub(int port) throws IOException {
		String file = System.getProperty("collect.data", "stubs/data/collect/collect.json");
		data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement m : data.getAsJsonArray("messages")) {
			messages.add(m.getAsJsonObject());
		}
		route("HeaderCheck/Get.ashx", "headercheck", q -> data.get("header_check").getAsString());
		route("RegistrationHandler.ashx", "registration", this::register);
		route("MccSettings.ashx", "settings", this::settings);
		route("JsonCollectionHandler.ashx", "events", q -> "OK");
		route("Report.ashx", "reports", q -> "OK");
		route("DriveTestCollectionHandler.ashx", "drivetests", q -> "OK");
		route("BMessage.ashx", "messages", this::messages);
		route("ReferenceTime.ashx", "time", q -> String.valueOf(System.currentTimeMillis() - Long.parseLong(q.query.get("time").trim())));
		route("CheckUpdate.ashx", "updatecheck", q -> element("updatecheck", data.getAsJsonObject("update_check")));
		route("QuestApi/Quest", "quests", q -> data.get("quests").toString());
		route("QuestApi/BadgeNotification", "badges", q -> data.get("badges").toString());
		route("AppSettings/", null, q -> String.join("\n", strings(data.getAsJsonArray("speedtest_setup")))
				.replace("{base}", "http://" + host(q) + "/MCCCollect"));
		route("random3000x3000.jpg", null, this::download);
		route("dataspeed.ashx", null, this::upload);
		route("latency.txt", null, q -> "test=test");

		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in on the given port (0 = any free port). */
	public static CollectStub start(int port) throws IOException {
		return new CollectStub(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Adds a route: name is the path after the collect/quest prefix ("Report.ashx"), or a folder ending in "/";
	 * kind (or null) names the list that keeps each request's body (POST) or query (GET).
	 */
	public synchronized void route(String name, String kind, Route answer) {
		routes.put(name, answer);
		kinds.put(name, kind);
	}

	/** What was received of one kind, oldest first: POST bodies (unzipped) or GET queries. */
	public synchronized List<String> received(String kind) {
		List<String> list = received.get(kind);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** Every event object of every upload, in order. */
	public List<JsonObject> events() {
		List<JsonObject> events = new ArrayList<JsonObject>();
		for (String body : received("events")) {
			for (JsonElement e : new JsonParser().parse(body).getAsJsonArray()) {
				events.add(e.getAsJsonObject());
			}
		}
		return events;
	}

	/** Sets a value in the settings store (key as the SDK asks it, e.g. "MccApi/TestScript"), as the operator would. */
	public synchronized void setting(String key, String value) {
		data.getAsJsonObject("settings").addProperty(key.toLowerCase(), value);
	}

	/** Queues a message for the next BMessage call, as the support desk answering a reported problem. */
	public synchronized void addMessage(String eventUid, String text) {
		long id = 0;
		for (JsonObject m : messages) {
			id = Math.max(id, m.get("id").getAsLong());
		}
		JsonObject m = new JsonObject();
		m.addProperty("id", id + 1);
		m.addProperty("eventuid", eventUid);
		m.addProperty("utcdate", System.currentTimeMillis());
		m.addProperty("source", "Support");
		m.addProperty("type", "reply");
		m.addProperty("text", text);
		messages.add(m);
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("CollectStub on port " + port() + "\n");
		for (Map.Entry<String, List<String>> e : received.entrySet()) {
			sb.append(e.getKey()).append(" (").append(e.getValue().size()).append(")\n");
			for (String s : e.getValue()) {
				sb.append("  ").append(s).append('\n');
			}
		}
		return sb.toString();
	}

	private synchronized void keep(String kind, String what) {
		List<String> list = received.get(kind);
		if (list == null) {
			received.put(kind, list = new ArrayList<String>());
		}
		list.add(what);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		try {
			String name = PREFIX.matcher(ex.getRequestURI().getPath()).replaceFirst("/").substring(1);
			Route route;
			String kind;
			synchronized (this) {
				if (!routes.containsKey(name)) {
					name = name.substring(0, name.lastIndexOf('/') + 1);
				}
				route = routes.get(name);
				kind = kinds.get(name);
			}
			if (route == null) {
				status = 404;
				send(ex, 404, "Not found");
				return;
			}
			Request q = new Request(ex);
			if (kind != null) {
				keep(kind, q.isPost() ? q.text() : String.valueOf(ex.getRequestURI().getRawQuery()));
			}
			String body = route.answer(q);
			if (body != null) {
				send(ex, 200, body);
			}
		} catch (Exception e) {
			status = 500;
			try {
				send(ex, 500, String.valueOf(e));
			} catch (IOException sent) {
				// the response had begun, or the client is gone
			}
		} finally {
			if (log != null) {
				log.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
			}
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String type = body.startsWith("<") ? "text/xml" : body.startsWith("{") ? "application/json" : "text/plain";
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** POST: a new id per installation (the same id again for a known one); GET: the id if known, else 0. */
	private synchronized String register(Request q) throws IOException {
		String id;
		if (q.isPost()) {
			Matcher m = Pattern.compile("<installation_id>([^<]*)</installation_id>").matcher(q.text());
			String installation = m.find() ? m.group(1) : q.text();
			id = registrations.get(installation);
			if (id == null) {
				registrations.put(installation, id = String.valueOf(1001 + registrations.size()));
			}
		} else {
			id = q.query.get("registrationid");
			if (!registrations.containsValue(id)) {
				id = "0";
			}
		}
		return "<registration><registration_id>" + id + "</registration_id><registration_message>"
				+ xml(data.get("registration_message").getAsString()) + "</registration_message></registration>";
	}

	/** The asked-for keys found in the settings store, under the key as asked. */
	private String settings(Request q) throws IOException {
		JsonObject store = data.getAsJsonObject("settings");
		StringBuilder sb = new StringBuilder("<settings>");
		Matcher m = KEY.matcher(q.text());
		while (m.find()) {
			JsonElement value = store.get(m.group(1).toLowerCase());
			String v = value == null ? null : value.getAsString();
			if (v != null && (v.contains("<") || v.contains("\n"))) {
				// long values (scripts, JSON) go as CDATA text, which keeps their line breaks
				sb.append("<setting key=\"").append(xml(m.group(1))).append("\"><![CDATA[").append(v).append("]]></setting>");
			} else if (v != null) {
				sb.append("<setting key=\"").append(xml(m.group(1))).append("\" value=\"").append(xml(v)).append("\"/>");
			}
		}
		return sb.append("</settings>").toString();
	}

	private synchronized String messages(Request q) {
		String last = q.query.get("lastmessageid");
		long lastId = last == null || last.isEmpty() ? 0 : Long.parseLong(last);
		StringBuilder sb = new StringBuilder("<messages>");
		for (JsonObject m : messages) {
			if (m.get("id").getAsLong() > lastId) {
				sb.append("<message");
				for (Map.Entry<String, JsonElement> e : m.entrySet()) {
					if (!e.getKey().equals("text")) {
						sb.append(' ').append(e.getKey()).append("=\"").append(xml(e.getValue().getAsString())).append('"');
					}
				}
				sb.append('>').append(xml(m.get("text").getAsString())).append("</message>");
			}
		}
		return sb.append("</messages>").toString();
	}

	/** An element with one child element per field of the object: {"version": "2.10.0"} -> <name><version>2.10.0</version></name>. */
	private static String element(String name, JsonObject fields) {
		StringBuilder sb = new StringBuilder("<" + name + ">");
		for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
			sb.append('<').append(e.getKey()).append('>').append(xml(e.getValue().getAsString())).append("</").append(e.getKey()).append('>');
		}
		return sb.append("</").append(name).append('>').toString();
	}

	private String download(Request q) throws IOException {
		String size = q.query.get("size");
		long left = size == null ? DOWNLOAD_SIZE : Long.parseLong(size);
		q.exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		q.exchange.sendResponseHeaders(200, left);
		byte[] chunk = new byte[16384];
		new java.util.Random(1).nextBytes(chunk);
		OutputStream out = q.exchange.getResponseBody();
		for (; left > 0; left -= chunk.length) {
			out.write(chunk, 0, (int) Math.min(chunk.length, left));
		}
		return null;
	}

	/** Reads and drops the body; keeps its size under "upload". The client may stop early. */
	private String upload(Request q) {
		long total = 0;
		try {
			InputStream in = q.exchange.getRequestBody();
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) != -1; ) {
				total += n;
			}
		} catch (IOException e) {
			// the speed test closes the socket when its time is up
		}
		keep("upload", String.valueOf(total));
		return "OK";
	}

	private static String host(Request q) {
		String host = q.exchange.getRequestHeaders().getFirst("Host");
		return host != null ? host : "localhost:" + q.exchange.getLocalAddress().getPort();
	}

	private static List<String> strings(JsonArray array) {
		List<String> list = new ArrayList<String>();
		for (JsonElement e : array) {
			list.add(e.getAsString());
		}
		return list;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Start command: CollectStub [port] (default 8090); logs each request, prints what it kept on exit. */
	public static void main(String[] args) throws IOException {
		final CollectStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		stub.log = System.out;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.print(stub)));
		System.out.println("Collect stand-in on port " + stub.port() + ": MccService meta-data base_url=localhost:" + stub.port()
				+ " he_base_url=localhost:" + stub.port() + " use_http_only=true");
	}
}
