// Site stand-in: the back end the app talks to (every *.example host), on 127.0.0.1:80 and :443.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A reply other than JSON: status, content type, body, extra headers. */
	public static class Reply {
		public int code = 200;
		public String type;
		public byte[] body;
		public final Map<String, String> headers = new LinkedHashMap<>();

		public Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	public final Path data;
	/** The site's state: one list of rows per data table, loaded on first use. */
	private final Map<String, List<Map<String, String>>> tables = new ConcurrentHashMap<>();
	/** Files the app uploaded, by the path they are served under. */
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	/** Session cookie -> userID. */
	final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** What the app posted to the loggers: logger, app log, study time. */
	public final List<String> loggerPosts = Collections.synchronizedList(new ArrayList<>());
	public final List<String> appLogPosts = Collections.synchronizedList(new ArrayList<>());
	public final List<String> studyTimePosts = Collections.synchronizedList(new ArrayList<>());
	/** Every request served: "METHOD host/path". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/** The mails received on port 2525 (Mail). */
	public final List<Mail.Message> mails = Collections.synchronizedList(new ArrayList<>());
	private final Mail mail = new Mail(mails);
	private final Map<String, Handler> routes = new HashMap<>();
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 100000 * 10);
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "site-stand-in");
		t.setDaemon(true);
		return t;
	});
	/** While true every request gets 503, as from a site that is down. */
	public volatile boolean down;
	private HttpServer http;
	private HttpsServer https;
	boolean verbose;

	SiteServer(Path data) {
		this.data = data;
		new Start(this);
		new Study(this);
		new Social(this);
		new Learn(this);
		new Portal(this);
		new Services(this);
		new Disk(this);
	}

	public static SiteServer start() throws Exception {
		SiteServer s = new SiteServer(Paths.get(System.getProperty("site.data", "stubs/server/data")));
		s.listen();
		return s;
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		mail.stop();
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		SiteServer s = start();
		s.verbose = true;
		System.out.println("site stand-in listening on 127.0.0.1:80, :443 and :2525 (mail), data " + s.data.toAbsolutePath());
		Thread.currentThread().join();
	}

	private void listen() throws Exception {
		http = HttpServer.create(new InetSocketAddress(System.getProperty("site.bind", "127.0.0.1"), 80), 50);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
		mail.listen(System.getProperty("site.bind", "127.0.0.1"), 2525, pool);
		Path ks = data.getParent().resolve("netdisk.jks");
		if (Files.exists(ks)) {
			KeyStore store = KeyStore.getInstance("JKS");
			char[] pass = "changeit".toCharArray();
			try (FileInputStream in = new FileInputStream(ks.toFile())) {
				store.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(System.getProperty("site.bind", "127.0.0.1"), 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this::serve);
			https.setExecutor(pool);
			https.start();
		}
	}

	void on(String path, Handler h) {
		routes.put(path, h);
	}

	private void serve(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			if (verbose)
				System.out.println(r.method + " " + r.host + r.path + " " + r.params.keySet());
			Handler h = routes.get(r.path);
			requests.add(r.method + " " + r.host + r.path);
			Object out = down ? status(503, "site down") : h != null ? h.handle(r) : file(r);
			Reply reply = out instanceof Reply ? (Reply) out
					: out instanceof String ? text((String) out, "text/plain") : json(out);
			reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
			if (reply.type != null)
				ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply.body);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
			} catch (Exception ignored) {
			}
		}
		ex.close();
	}

	// ---- replies

	static Reply json(Object o) {
		return text(Json.write(o), "application/json");
	}

	static Reply text(String s, String type) {
		return new Reply(type + ";charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static Reply status(int code, String msg) {
		Reply r = text(msg, "text/plain");
		r.code = code;
		return r;
	}

	/** An uploaded file, a course package, else data/www/<host>/<path> (course files only with a session), else 404. */
	Object file(Req r) throws Exception {
		String host = r.host, path = r.path;
		if (path.startsWith("/learning/files/") && !sessions.containsKey(r.cookies.getOrDefault("JSESSIONID", "")))
			return status(403, "log in first");
		byte[] up = uploads.get(path);
		if (up != null)
			return new Reply(mime(path), up);
		if (path.startsWith("/packages/") && path.endsWith(".wat")) {
			Path dir = data.resolve("packages").resolve(path.substring(10, path.length() - 4)).normalize();
			if (dir.startsWith(data.resolve("packages")) && Files.isDirectory(dir))
				return new Reply("application/zip", Study.zip(dir));
		}
		Path p = data.resolve("www").resolve(host).resolve(path.substring(1)).normalize();
		if (!p.startsWith(data.resolve("www")) || !Files.isRegularFile(p))
			return status(404, "not found: " + host + path);
		return new Reply(mime(path), Files.readAllBytes(p));
	}

	static String mime(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".xml") ? "text/xml" : p.endsWith(".htm") || p.endsWith(".html") ? "text/html;charset=UTF-8"
				: p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") ? "image/jpeg" : p.endsWith(".apk")
						? "application/vnd.android.package-archive" : "application/octet-stream";
	}

	// ---- state

	/** The rows of data/<name>.tsv: a header line of column names, then one row a line ("\n" in a cell is a newline). */
	public List<Map<String, String>> table(String name) {
		return tables.computeIfAbsent(name, n -> {
			List<Map<String, String>> rows = Collections.synchronizedList(new ArrayList<>());
			Path p = data.resolve(n + ".tsv");
			if (!Files.exists(p))
				return rows;
			try {
				String[] head = null;
				for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
					if (line.isEmpty() || line.startsWith("#"))
						continue;
					String[] cells = line.split("\t", -1);
					if (head == null) {
						head = cells;
						continue;
					}
					Map<String, String> row = Collections.synchronizedMap(new LinkedHashMap<>());
					for (int i = 0; i < head.length; i++)
						row.put(head[i], i < cells.length ? cells[i].replace("\\n", "\n").replace("\\t", "\t") : "");
					rows.add(row);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return rows;
		});
	}

	/** A snapshot of a table's rows. */
	public List<Map<String, String>> all(String table) {
		synchronized (table(table)) {
			return new ArrayList<>(table(table));
		}
	}

	/** Puts a table back to rows taken with all(). */
	public void restore(String table, List<Map<String, String>> rows) {
		synchronized (table(table)) {
			table(table).clear();
			table(table).addAll(rows);
		}
	}

	/** Rows of a table whose column col equals val. */
	public List<Map<String, String>> rows(String table, String col, String val) {
		List<Map<String, String>> out = new ArrayList<>();
		synchronized (table(table)) {
			for (Map<String, String> r : table(table))
				if (val != null && val.equals(r.get(col)))
					out.add(r);
		}
		return out;
	}

	public Map<String, String> row(String table, String col, String val) {
		List<Map<String, String>> l = rows(table, col, val);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Adds a row (values given as key/value pairs) and returns it. */
	public Map<String, String> add(String table, String... kv) {
		Map<String, String> row = Collections.synchronizedMap(new LinkedHashMap<>());
		for (int i = 0; i + 1 < kv.length; i += 2)
			row.put(kv[i], kv[i + 1]);
		table(table).add(row);
		return row;
	}

	public String newId() {
		return String.valueOf(ids.incrementAndGet());
	}

	/** A user by userID, studentID or login name. */
	public Map<String, String> user(String key) {
		if (key == null || key.isEmpty())
			return null;
		Map<String, String> u = row("users", "userID", key);
		return u != null ? u : row("users", "loginName", key);
	}

	/** The caller: the user named by the first present parameter, else the session's user. */
	public Map<String, String> me(Req r, String... params) {
		Map<String, String> u = user(r.any(params));
		if (u == null && r.cookies.containsKey("JSESSIONID"))
			u = user(sessions.get(r.cookies.get("JSESSIONID")));
		return u;
	}

	// ---- helpers

	static <T> List<T> page(List<T> l, int start, int size) {
		int from = Math.max(0, Math.min(start, l.size()));
		return new ArrayList<>(l.subList(from, Math.max(from, Math.min(l.size(), from + Math.max(0, size)))));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String base(Req r) {
		return "http://" + (r.host.isEmpty() ? "site.example" : r.host);
	}

	/** Decodes a value the app URL-encoded itself before sending it as a form field. */
	static String decoded(String s) {
		try {
			return java.net.URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
