// Stand-in for the native embedded web server + BitTorrent engine: an HTTP file server on 127.0.0.1 over <root>/html, and course packages fetched over plain HTTP and unzipped instead of a swarm.
package com.jalnorio;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 种子名即下载地址的最后一段(如 abc.wat)；addurl 的 path 是课件包解压后的目录，目录存在即已下载完。
 * 本地地址 /WHATYP2PDATA/wats/abc/x 指向种子 abc.wat 的目录下的 x，其它地址指向 <root>/html 下的文件。
 * 种子列表存于 <root>/torrents.txt，startServer 时读回(停止状态)。
 */
public class WebServerManager {
	private static final String TAG = "WebServerManager";
	private static final String P2P = "/WHATYP2PDATA/wats/";
	private static ServerSocket server;
	private static File root;
	private static final Map<String, Task> tasks = Collections.synchronizedMap(new LinkedHashMap<String, Task>());
	private static final boolean[] limitOn = new boolean[2];
	private static final int[] limitBps = new int[2];

	private static class Task {
		final String name, url, path;
		volatile int activity;
		volatile long done, total;
		volatile float speed;
		volatile boolean finished;
		Thread worker;

		Task(String name, String url, String path) {
			this.name = name;
			this.url = url;
			this.path = path;
			finished = new File(path).isDirectory();
			if (finished)
				done = total = size(new File(path));
		}
	}

	/** 原引擎读 HOME 等环境变量；这里用 startServer 给的目录，不读环境变量 */
	public static void setenv(String name, String value) {
	}

	public static synchronized void startServer(String rootPath) {
		if (server != null)
			return;
		root = new File(rootPath);
		load();
		try {
			final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			server = ss;
			Thread t = new Thread("local-web") {
				public void run() {
					while (!ss.isClosed()) {
						try {
							final Socket s = ss.accept();
							Thread w = new Thread() {
								public void run() {
									serve(s);
								}
							};
							w.setDaemon(true);
							w.start();
						} catch (IOException e) {
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			Log.e(TAG, "start failed", e);
		}
	}

	public static synchronized String stopServer() {
		if (server == null)
			return "not running";
		for (Task t : snapshot())
			stop(t);
		try {
			server.close();
		} catch (IOException e) {
		}
		server = null;
		tasks.clear();
		return "stopped";
	}

	/** 未启动时为 0 */
	public static int getNginxPort() {
		ServerSocket s = server;
		return s == null ? 0 : s.getLocalPort();
	}

	/** 1 暂停全部下载，0 继续全部未完成的下载 */
	public static void setPause(int pause) {
		for (Task t : snapshot()) {
			if (pause == 1)
				stop(t);
			else
				start(t);
		}
	}

	/** direction: 0 上传, 1 下载 */
	public static void LimitSpeed(int direction, boolean on) {
		limitOn[direction] = on;
	}

	public static void SetSpeedLimitBps(int direction, int bytesPerSecond) {
		limitBps[direction] = bytesPerSecond;
	}

	public static void addurl(String torrentUrl, String path) {
		String url = torrentUrl.endsWith(".torrent") ? torrentUrl.substring(0, torrentUrl.length() - 8) : torrentUrl;
		String name = url.substring(url.lastIndexOf('/') + 1);
		Task t;
		synchronized (tasks) {
			if (tasks.containsKey(name))
				return;
			t = new Task(name, url, path);
			tasks.put(name, t);
		}
		save();
		start(t);
	}

	public static void starttor(String name) {
		Task t = tasks.get(name);
		if (t != null)
			start(t);
	}

	public static void stoptor(String name) {
		Task t = tasks.get(name);
		if (t != null)
			stop(t);
	}

	/** 移出列表并删掉未下完的 .part；已下完的课程目录由应用删除 */
	public static void removetor(String name) {
		Task t = tasks.remove(name);
		if (t != null) {
			stop(t);
			new File(t.path + ".part").delete();
			save();
		}
	}

	public static TorStat gettorstat(String name) {
		Task t = tasks.get(name);
		if (t == null)
			return null;
		TorStat s = new TorStat();
		s.activity = t.activity;
		s.speed = t.speed;
		s.sizeWhenDone = Math.max(t.total, 0);
		s.percentDone = t.finished ? 1f : t.total > 0 ? (float) t.done / t.total : 0f;
		return s;
	}

	public static void saveall() {
		save();
	}

	private static ArrayList<Task> snapshot() {
		synchronized (tasks) {
			return new ArrayList<Task>(tasks.values());
		}
	}

	private static void start(final Task t) {
		synchronized (t) {
			if (t.finished || t.worker != null)
				return;
			t.activity = 4;
			t.worker = new Thread("download " + t.name) {
				public void run() {
					fetch(t, this);
				}
			};
			t.worker.start();
		}
	}

	private static void stop(Task t) {
		synchronized (t) {
			t.worker = null;
			t.activity = 0;
			t.speed = 0;
		}
	}

	/** 断点续传到 <path>.part，完成后解压到 <path>.unpack 再改名为 <path> */
	private static void fetch(Task t, Thread self) {
		File part = new File(t.path + ".part");
		try {
			part.getParentFile().mkdirs();
			HttpURLConnection c = (HttpURLConnection) new URL(t.url).openConnection();
			long have = part.length();
			if (have > 0)
				c.setRequestProperty("Range", "bytes=" + have + "-");
			int code = c.getResponseCode();
			if (code >= 300)
				throw new IOException("HTTP " + code + " " + t.url);
			if (code != 206)
				have = 0;
			long len = c.getContentLengthLong();
			t.done = have;
			t.total = len < 0 ? -1 : have + len;
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(part, have > 0);
			try {
				byte[] buf = new byte[16384];
				long windowStart = System.currentTimeMillis(), windowBytes = 0;
				// 限速时按小块读，进度和暂停都不必等一整块
				for (int n; t.worker == self && (n = in.read(buf, 0, limitOn[1] && limitBps[1] > 0
						? Math.max(1, Math.min(buf.length, limitBps[1] / 8)) : buf.length)) > 0;) {
					out.write(buf, 0, n);
					t.done += n;
					windowBytes += n;
					long elapsed = System.currentTimeMillis() - windowStart;
					int limit = limitOn[1] ? limitBps[1] : 0;
					if (limit > 0 && windowBytes * 1000 / limit > elapsed)
						Thread.sleep(windowBytes * 1000 / limit - elapsed);
					elapsed = System.currentTimeMillis() - windowStart;
					if (elapsed >= 1000) {
						t.speed = windowBytes / (float) elapsed;
						windowStart += elapsed;
						windowBytes = 0;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (t.worker != self)
				return;
			File tmp = new File(t.path + ".unpack");
			delete(tmp);
			unzip(part, tmp);
			if (!tmp.renameTo(new File(t.path)))
				throw new IOException("cannot move " + tmp + " to " + t.path);
			part.delete();
			t.total = t.done;
			t.finished = true;
		} catch (Exception e) {
			Log.e(TAG, "download " + t.name + " failed", e);
		} finally {
			synchronized (t) {
				if (t.worker == self)
					stop(t);
			}
		}
	}

	private static void unzip(File zip, File dir) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buf = new byte[16384];
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				File f = new File(dir, e.getName());
				if (!f.getCanonicalPath().startsWith(base))
					continue;
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static long size(File f) {
		long n = f.length();
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				n += size(c);
		return n;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	private static synchronized void save() {
		if (root == null)
			return;
		try {
			FileWriter w = new FileWriter(new File(root, "torrents.txt"));
			for (Task t : snapshot())
				w.write(t.name + "\t" + t.url + "\t" + t.path + "\n");
			w.close();
		} catch (IOException e) {
			Log.e(TAG, "save failed", e);
		}
	}

	private static void load() {
		tasks.clear();
		File f = new File(root, "torrents.txt");
		if (!f.exists())
			return;
		try {
			BufferedReader r = new BufferedReader(new FileReader(f));
			for (String line; (line = r.readLine()) != null;) {
				String[] p = line.split("\t");
				if (p.length == 3)
					tasks.put(p[0], new Task(p[0], p[1], p[2]));
			}
			r.close();
		} catch (IOException e) {
			Log.e(TAG, "load failed", e);
		}
	}

	/** GET/HEAD/POST 都回文件内容，支持单段 Range，回答后关闭连接 */
	private static void serve(Socket s) {
		try {
			s.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			long body = 0;
			String range = null;
			for (String h; (h = readLine(in)).length() > 0;) {
				int colon = h.indexOf(':');
				if (colon < 0)
					continue;
				String name = h.substring(0, colon).trim(), value = h.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Content-Length"))
					body = Long.parseLong(value);
				else if (name.equalsIgnoreCase("Range"))
					range = value;
			}
			while (body > 0 && in.read() >= 0)
				body--;
			OutputStream out = s.getOutputStream();
			File f = request.length > 1 ? resolve(request[1]) : null;
			if (f == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
			} else {
				long length = f.length(), from = 0, to = length - 1;
				String status = "200 OK", extra = "";
				if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
					String[] r = range.substring(6).split("-", 2);
					if (r[0].length() == 0) {
						from = Math.max(0, length - Long.parseLong(r[1]));
					} else {
						from = Long.parseLong(r[0]);
						if (r[1].length() > 0)
							to = Math.min(to, Long.parseLong(r[1]));
					}
					status = "206 Partial Content";
					extra = "Content-Range: bytes " + from + "-" + to + "/" + length + "\r\n";
				}
				String type = URLConnection.guessContentTypeFromName(f.getName());
				out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
						+ "\r\nContent-Length: " + Math.max(0, to - from + 1) + "\r\nAccept-Ranges: bytes\r\n" + extra
						+ "Connection: close\r\n\r\n").getBytes("UTF-8"));
				if (!request[0].equals("HEAD")) {
					RandomAccessFile raf = new RandomAccessFile(f, "r");
					raf.seek(from);
					byte[] buf = new byte[16384];
					for (long left = to - from + 1; left > 0;) {
						int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
						if (n < 0)
							break;
						out.write(buf, 0, n);
						left -= n;
					}
					raf.close();
				}
			}
			out.flush();
		} catch (Exception e) {
			Log.w(TAG, "request failed: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0 && c != '\n';)
			if (c != '\r')
				line.write(c);
		return line.toString("UTF-8");
	}

	/** 地址对应的文件；目录取其中的 index.html；不存在或越出目录时为 null */
	private static File resolve(String target) throws IOException {
		int q = target.indexOf('?');
		String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), "UTF-8");
		File base = new File(root, "html");
		if (path.startsWith(P2P)) {
			String rest = path.substring(P2P.length());
			int slash = rest.indexOf('/');
			Task t = tasks.get((slash < 0 ? rest : rest.substring(0, slash)) + ".wat");
			if (t != null) {
				// 原引擎边下边播：请求正在下载的包时等它下完(以客户端超时为限)
				try {
					for (int i = 0; i < 600 && !t.finished && t.worker != null; i++)
						Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				base = new File(t.path);
				path = slash < 0 ? "" : rest.substring(slash);
			}
		}
		File f = new File(base, path);
		if (f.isDirectory())
			f = new File(f, "index.html");
		String b = base.getCanonicalPath();
		String c = f.getCanonicalPath();
		return f.isFile() && (c.equals(b) || c.startsWith(b + File.separator)) ? f : null;
	}
}
