// Site stand-in: one parsed request (query, url-encoded or multipart form, uploaded files, cookies).
package site;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Req {
	public static class Part {
		public String name, filename, type;
		public byte[] data;
	}

	public final HttpExchange ex;
	public final String method, host, path;
	public final byte[] body;
	public final Map<String, List<String>> params = new LinkedHashMap<>();
	public final List<Part> files = new ArrayList<>();
	public final Map<String, String> cookies = new LinkedHashMap<>();

	Req(HttpExchange ex) throws Exception {
		this.ex = ex;
		method = ex.getRequestMethod();
		String h = ex.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
		path = URLDecoder.decode(ex.getRequestURI().toString().replaceFirst("^[a-z]+://[^/]*", "").replaceAll("[?#].*", "")
				.replaceAll("/{2,}", "/").replace("+", "%2B"), StandardCharsets.UTF_8);
		body = ex.getRequestBody().readAllBytes();
		String type = header("Content-Type");
		Charset cs = charset(type);
		parseForm(ex.getRequestURI().getRawQuery(), cs);
		if (type.startsWith("application/x-www-form-urlencoded"))
			parseForm(new String(body, StandardCharsets.ISO_8859_1), cs);
		else if (type.startsWith("multipart/form-data"))
			parseMultipart(type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), cs);
		for (String c : header("Cookie").split(";")) {
			int i = c.indexOf('=');
			if (i > 0)
				cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim().replaceAll("^\"(.*)\"$", "$1"));
		}
	}

	public String header(String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

	/** First value of a parameter, "" when absent. */
	public String p(String name) {
		List<String> v = params.get(name);
		return v == null || v.isEmpty() ? "" : v.get(0);
	}

	/** First present one of several parameter names. */
	public String any(String... names) {
		for (String n : names)
			if (params.containsKey(n))
				return p(n);
		return "";
	}

	public List<String> all(String name) {
		List<String> v = params.get(name);
		return v == null ? new ArrayList<>() : v;
	}

	public int num(String name, int def) {
		try {
			return Integer.parseInt(p(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The uploaded files sent under a name. */
	public List<Part> files(String name) {
		List<Part> out = new ArrayList<>();
		for (Part f : files)
			if (f.name.equals(name))
				out.add(f);
		return out;
	}

	public Part file(String name) {
		List<Part> l = files(name);
		return l.isEmpty() ? null : l.get(0);
	}

	public String text() {
		return new String(body, charset(header("Content-Type")));
	}

	private void add(String k, String v) {
		params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
	}

	private static Charset charset(String type) {
		int i = type.toLowerCase().indexOf("charset=");
		if (i < 0)
			return StandardCharsets.UTF_8;
		try {
			return Charset.forName(type.substring(i + 8).replaceAll("[\";].*", "").trim());
		} catch (Exception e) {
			return StandardCharsets.UTF_8;
		}
	}

	private void parseForm(String s, Charset cs) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			add(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
		}
	}

	private void parseMultipart(String boundary, Charset cs) {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			start += 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
			if (headEnd < 0 || next < 0)
				break;
			Part part = new Part();
			for (String line : new String(body, start, headEnd - start, cs).split("\r\n")) {
				String l = line.toLowerCase();
				if (l.startsWith("content-disposition")) {
					part.name = attr(line, "name");
					part.filename = attr(line, "filename");
				} else if (l.startsWith("content-type"))
					part.type = line.substring(line.indexOf(':') + 1).trim();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(body, headEnd + 4, next - headEnd - 4);
			part.data = out.toByteArray();
			if (part.filename != null)
				files.add(part);
			else if (part.name != null)
				add(part.name, new String(part.data, charset(part.type == null ? "" : part.type)));
			pos = next + 2;
		}
	}

	private static String attr(String line, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(line);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		if (from < 0)
			return -1;
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
