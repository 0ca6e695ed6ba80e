// Site stand-in: the cloud disk API at https://netdisk.example/api (token header, uploads by hash and by 512 KB blocks).
package site;

import static site.Json.obj;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class Disk {
	static final int BLOCK = 524288;

	/** A folder (data == null) or a file of one user's disk. */
	static class Node {
		byte[] data, hash;
		long modified = System.currentTimeMillis() / 1000;
		String rev = Long.toHexString(System.nanoTime());
	}

	private final SiteServer s;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, Map<String, Node>> disks = new ConcurrentHashMap<>();
	/** Uploaded blocks by hex block id, and block ids by hex SHA-1 of their bytes. */
	private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();
	private final Map<String, String> blockIds = new ConcurrentHashMap<>();
	/** The byte count of each blockuploads body received, for tests. */
	public static final List<Integer> received = java.util.Collections.synchronizedList(new ArrayList<>());

	Disk(SiteServer s) {
		this.s = s;
		s.on("/api/authorize", this::authorize);
		s.on("/api/userinfo", r -> withUser(r, (u, d) -> {
			long used = 0;
			for (Node n : d.values())
				used += n.data == null ? 0 : n.data.length;
			return obj("uid", u, "usage", used, "quota", Long.parseLong(s.row("users", "loginName", u).get("diskQuota")));
		}));
		s.on("/api/metadata", r -> withUser(r, (u, d) -> metadata(d, clean(r.p("path")))));
		s.on("/api/fileops/create_folder", r -> withUser(r, (u, d) -> {
			String p = clean(r.p("path"));
			if (p.isEmpty() || d.containsKey(p))
				return SiteServer.status(403, "exists");
			mkdirs(d, p);
			return metadata(d, p);
		}));
		s.on("/api/download", this::download);
		s.on("/api/uploadwithhash", this::uploadWithHash);
		s.on("/api/queryblocks", this::queryBlocks);
		s.on("/api/blockuploads", this::blockUploads);
		s.on("/api/uploadwithblocks", this::uploadWithBlocks);
	}

	interface UserOp {
		Object run(String user, Map<String, Node> disk) throws Exception;
	}

	private Object withUser(Req r, UserOp op) throws Exception {
		String user = tokens.get(r.header("token"));
		return user == null ? SiteServer.status(401, "bad token") : op.run(user, disk(user));
	}

	/** A user's disk, seeded from data/netdisk/<login name>/. */
	private Map<String, Node> disk(String user) {
		return disks.computeIfAbsent(user, u -> {
			Map<String, Node> d = new ConcurrentHashMap<>();
			Path root = s.data.resolve("netdisk").resolve(u);
			if (Files.isDirectory(root))
				try (Stream<Path> all = Files.walk(root)) {
					for (Path p : (Iterable<Path>) all::iterator) {
						if (p.equals(root))
							continue;
						Node n = new Node();
						if (Files.isRegularFile(p)) {
							n.data = Files.readAllBytes(p);
							n.hash = fileHash(n.data);
						}
						d.put(root.relativize(p).toString().replace('\\', '/'), n);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			return d;
		});
	}

	static String clean(String p) {
		return p.replaceAll("^/+|/+$", "");
	}

	private static void mkdirs(Map<String, Node> d, String p) {
		for (int i = p.indexOf('/'); i > 0; i = p.indexOf('/', i + 1))
			d.putIfAbsent(p.substring(0, i), new Node());
		d.putIfAbsent(p, new Node());
	}

	private static Map<String, Object> node(String path, Node n) {
		Map<String, Object> m = obj("path", path, "nodetype", n.data == null ? "DIR" : "FILE", "is_dir",
				n.data == null ? "True" : "False", "modified", n.modified, "rev", n.rev);
		if (n.data != null)
			m.put("size", (long) n.data.length);
		return m;
	}

	private Object metadata(Map<String, Node> d, String path) {
		Node n = path.isEmpty() ? new Node() : d.get(path);
		if (n == null)
			return SiteServer.status(404, "no such path");
		Map<String, Object> m = node(path, n);
		if (n.data == null) {
			List<Object> contents = new ArrayList<>();
			for (Map.Entry<String, Node> e : new TreeMap<>(d).entrySet()) {
				String k = e.getKey();
				if (k.startsWith(path.isEmpty() ? "" : path + "/") && k.indexOf('/', path.isEmpty() ? 0 : path.length() + 1) < 0)
					contents.add(node(k, e.getValue()));
			}
			m.put("contents", contents);
		}
		return m;
	}

	Object authorize(Req r) {
		Map<String, String> u = s.row("users", "loginName", r.p("uid"));
		if (u == null || !u.get("passwd").equalsIgnoreCase(r.p("md5passwd")))
			return SiteServer.status(401, "unauthorized");
		String token = SiteServer.md5("disk" + u.get("loginName") + System.nanoTime());
		tokens.put(token, u.get("loginName"));
		return obj("token", token, "uid", u.get("loginName"));
	}

	/** The file's bytes from the Range header's first byte on. */
	Object download(Req r) throws Exception {
		return withUser(r, (u, d) -> {
			Node n = d.get(clean(r.p("path")));
			if (n == null || n.data == null)
				return SiteServer.status(404, "no such file");
			int from = 0;
			String range = r.header("Range");
			if (range.startsWith("bytes="))
				from = Math.min(n.data.length, Integer.parseInt(range.substring(6).split("-")[0]));
			SiteServer.Reply reply = new SiteServer.Reply("application/octet-stream", Arrays.copyOfRange(n.data, from, n.data.length));
			if (from > 0) {
				reply.code = 206;
				reply.headers.put("Content-Range", "bytes " + from + "-" + (n.data.length - 1) + "/" + n.data.length);
			}
			return reply;
		});
	}

	static byte[] sha1(byte[] b, int from, int to) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(b, from, to - from);
			return md.digest();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** SHA-1 over the SHA-1s of the file's 512 KB blocks, as UploadTask computes it. */
	static byte[] fileHash(byte[] data) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int off = 0; off < data.length || off == 0 && data.length == 0; off += BLOCK) {
			all.writeBytes(sha1(data, off, Math.min(data.length, off + BLOCK)));
			if (data.length == 0)
				break;
		}
		return sha1(all.toByteArray(), 0, all.size());
	}

	private void put(Map<String, Node> d, String path, byte[] data) {
		int slash = path.lastIndexOf('/');
		if (slash > 0)
			mkdirs(d, path.substring(0, slash));
		Node n = new Node();
		n.data = data;
		n.hash = fileHash(data);
		d.put(path, n);
	}

	/** 200 when some stored file has this hash (the copy is made at path), else 404. */
	Object uploadWithHash(Req r) throws Exception {
		return withUser(r, (u, d) -> {
			byte[] hash = Base64.getMimeDecoder().decode(r.p("hash"));
			for (Map<String, Node> disk : disks.values())
				for (Node n : disk.values())
					if (n.data != null && Arrays.equals(n.hash, hash)) {
						put(d, clean(r.p("path")), n.data);
						return obj("success", true);
					}
			return SiteServer.status(404, "unknown hash");
		});
	}

	/** A 40-byte record: hash (20), block id (16), block size (4, big-endian). */
	private static void record(ByteArrayOutputStream out, byte[] hash, byte[] id, int size) {
		out.writeBytes(hash);
		out.writeBytes(id);
		out.writeBytes(ByteBuffer.allocate(4).putInt(size).array());
	}

	private static byte[] unhex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String hex(byte[] b, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(String.format("%02x", b[i]));
		return sb.toString();
	}

	/** The body is 20-byte block hashes; answers a record for each block the site already has. */
	Object queryBlocks(Req r) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; off + 20 <= r.body.length; off += 20) {
			String id = blockIds.get(hex(r.body, off, off + 20));
			if (id != null)
				record(out, Arrays.copyOfRange(r.body, off, off + 20), unhex(id), blocks.get(id).length);
		}
		return new SiteServer.Reply("application/octet-stream", out.toByteArray());
	}

	/** The body is the missing blocks back to back (512 KB each, the file's last one shorter); stores each. */
	Object blockUploads(Req r) {
		received.add(r.body.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; off < r.body.length; off += BLOCK) {
			int end = Math.min(r.body.length, off + BLOCK);
			byte[] hash = sha1(r.body, off, end);
			String id = blockIds.computeIfAbsent(hex(hash, 0, 20), h -> SiteServer.md5(h + System.nanoTime()));
			blocks.putIfAbsent(id, Arrays.copyOfRange(r.body, off, end));
			record(out, hash, unhex(id), end - off);
		}
		return new SiteServer.Reply("application/octet-stream", out.toByteArray());
	}

	/** The body is hash (20) + block id (16) per block in file order; 404 with the unknown ones' records. */
	Object uploadWithBlocks(Req r) throws Exception {
		return withUser(r, (u, d) -> {
			ByteArrayOutputStream file = new ByteArrayOutputStream(), missing = new ByteArrayOutputStream();
			for (int off = 0; off + 36 <= r.body.length; off += 36) {
				byte[] data = blocks.get(hex(r.body, off + 20, off + 36));
				if (data == null)
					record(missing, Arrays.copyOfRange(r.body, off, off + 20), Arrays.copyOfRange(r.body, off + 20, off + 36), 0);
				else
					file.writeBytes(data);
			}
			if (missing.size() > 0 || file.size() != Long.parseLong(r.p("size"))) {
				SiteServer.Reply reply = new SiteServer.Reply("application/octet-stream", missing.toByteArray());
				reply.code = 404;
				return reply;
			}
			put(d, clean(r.p("path")), file.toByteArray());
			return obj("success", true);
		});
	}
}
