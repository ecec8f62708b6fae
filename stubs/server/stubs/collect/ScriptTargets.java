/*
 * Targets of the SDK's test scripts (the TestScript setting, run by ScriptProcessorManager), beside the collection
 * stand-in (CollectStub) on this machine. The stand-in already serves the download, upload and ping targets:
 *   /MCCCollect/random3000x3000.jpg?size=n   download: n bytes (downloadtest, speedtest url_dl)
 *   /MCCCollect/dataspeed.ashx               upload sink: reads what the upload thread sends, keeps its size under "upload"
 *   /MCCCollect/latency.txt                  ping: a short answer to each GET (pingtest, speedtest url_ping); here
 *                                            each ping is also kept, under "pings"
 * These routes add the rest:
 *   /MCCCollect/video/<name>?size=n          video download: n bytes of video/mp4 (videotest)
 *   /MCCCollect/pages/<name>                 browser pages: a small HTML page per name (browsertest, httptest)
 * The e-mail target is SmtpStub. SMS, calls and Wi-Fi have no server: the host's (Robolectric's) shadows play them.
 */
package stubs.collect;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ScriptTargets {

	static final long VIDEO_SIZE = 64 * 1024;

	private ScriptTargets() {
	}

	/** Adds the video and page routes to a running collection stand-in. */
	public static void addTo(CollectStub stub) {
		stub.route("video/", null, q -> {
			String size = q.query.get("size");
			long left = size == null ? VIDEO_SIZE : Long.parseLong(size);
			q.exchange.getResponseHeaders().set("Content-Type", "video/mp4");
			q.exchange.sendResponseHeaders(200, left);
			byte[] chunk = new byte[8192];
			new java.util.Random(2).nextBytes(chunk);
			OutputStream out = q.exchange.getResponseBody();
			for (; left > 0; left -= chunk.length) {
				out.write(chunk, 0, (int) Math.min(chunk.length, left));
			}
			return null;
		});
		stub.route("latency.txt", "pings", q -> "test=test");
		stub.route("pages/", null, q -> page(q.exchange.getRequestURI().getPath()));
	}

	/** The page served at a path: a title, a heading and a paragraph naming the path. */
	public static String page(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		return "<!DOCTYPE html><html><head><title>" + name + "</title></head><body><h1>" + name
				+ "</h1><p>Test page " + path + " served by the script targets.</p></body></html>";
	}

	/** The size in bytes of the page served at a path. */
	public static int pageSize(String path) {
		return page(path).getBytes(StandardCharsets.UTF_8).length;
	}
}
