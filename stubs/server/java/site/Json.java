// Site stand-in: JSON text from maps, lists and plain values, and back.
package site;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json {
	public static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		write(o, sb);
		return sb.toString();
	}

	/** A map from key/value pairs: obj("a", 1, "b", "x"). */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static void write(Object o, StringBuilder sb) {
		if (o == null)
			sb.append("null");
		else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (o instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object v : (Iterable<?>) o) {
				if (!first)
					sb.append(',');
				first = false;
				write(v, sb);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean)
			sb.append(o);
		else
			quote(o.toString(), sb);
	}

	private static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Parses JSON into LinkedHashMap, ArrayList, String, Double/Long, Boolean or null. */
	public static Object parse(String s) {
		int[] at = { 0 };
		Object v = value(s, at);
		skip(s, at);
		if (at[0] != s.length())
			throw new IllegalArgumentException("trailing text at " + at[0]);
		return v;
	}

	private static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0])))
			at[0]++;
	}

	private static Object value(String s, int[] at) {
		skip(s, at);
		char c = s.charAt(at[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == '}') {
				at[0]++;
				return m;
			}
			while (true) {
				skip(s, at);
				String k = (String) value(s, at);
				skip(s, at);
				expect(s, at, ':');
				m.put(k, value(s, at));
				skip(s, at);
				if (s.charAt(at[0]++) == '}')
					return m;
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == ']') {
				at[0]++;
				return l;
			}
			while (true) {
				l.add(value(s, at));
				skip(s, at);
				if (s.charAt(at[0]++) == ']')
					return l;
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			at[0]++;
			while ((c = s.charAt(at[0]++)) != '"') {
				if (c == '\\') {
					c = s.charAt(at[0]++);
					if (c == 'u') {
						sb.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
						at[0] += 4;
					} else
						sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
				} else
					sb.append(c);
			}
			return sb.toString();
		}
		int start = at[0];
		while (at[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at[0])) < 0)
			at[0]++;
		String w = s.substring(start, at[0]);
		switch (w) {
		case "true": return Boolean.TRUE;
		case "false": return Boolean.FALSE;
		case "null": return null;
		}
		if (w.matches("-?\\d+"))
			return Long.parseLong(w);
		return Double.parseDouble(w);
	}

	private static void expect(String s, int[] at, char c) {
		if (s.charAt(at[0]++) != c)
			throw new IllegalArgumentException("expected " + c + " at " + (at[0] - 1));
	}
}
