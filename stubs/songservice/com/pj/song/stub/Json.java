// A replacement of the app's web service and file server for runs and tests (see SongService):
// its tiny JSON reader and writer. Objects are LinkedHashMaps, arrays Lists, whole numbers Longs.
package com.pj.song.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON into maps, lists, strings, Longs, Doubles, Booleans and null with a cursor i moving
 * forward over s, and writes such values back; parse fails unless only whitespace follows the
 * value.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		if (j.skip() < text.length())
			throw new IllegalArgumentException("JSON ends at " + j.i);
		return v;
	}

	private int skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return i;
	}

	private void expect(char c) {
		if (skip() >= s.length() || s.charAt(i++) != c)
			throw new IllegalArgumentException("'" + c + "' expected at " + (i - 1));
	}

	private Object value() {
		char c = s.charAt(skip());
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			if (s.charAt(skip()) == '}') {
				i++;
				return m;
			}
			do {
				skip();
				String k = string();
				expect(':');
				m.put(k, value());
				skip();
			} while (s.charAt(i++) == ',');
			if (s.charAt(i - 1) != '}')
				throw new IllegalArgumentException("'}' expected at " + (i - 1));
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			if (s.charAt(skip()) == ']') {
				i++;
				return l;
			}
			do {
				l.add(value());
				skip();
			} while (s.charAt(i++) == ',');
			if (s.charAt(i - 1) != ']')
				throw new IllegalArgumentException("']' expected at " + (i - 1));
			return l;
		}
		if (c == '"')
			return string();
		int start = i;
		while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0)
			i++;
		String t = s.substring(start, i);
		switch (t) {
		case "null": return null;
		case "true": return Boolean.TRUE;
		case "false": return Boolean.FALSE;
		default: return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		}
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
				// Any other escaped character, an unknown letter included, is kept as itself,
				// where standard JSON rejects it.
				default: break; // \" \\ \/
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	/** JSON text of maps, collections, strings, numbers, booleans and null; '<', '>' and '&' as \\u escapes. */
	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	private static void write(Object v, StringBuilder b) {
		if (v instanceof Map<?, ?> m) {
			b.append('{');
			for (Map.Entry<?, ?> e : m.entrySet()) {
				if (b.charAt(b.length() - 1) != '{')
					b.append(',');
				write(String.valueOf(e.getKey()), b);
				b.append(':');
				write(e.getValue(), b);
			}
			b.append('}');
		} else if (v instanceof Collection<?> c) {
			b.append('[');
			for (Object o : c) {
				if (b.charAt(b.length() - 1) != '[')
					b.append(',');
				write(o, b);
			}
			b.append(']');
		} else if (v instanceof String t) {
			b.append('"');
			for (char c : t.toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20 || c == '<' || c == '>' || c == '&')
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else {
			b.append(v); // Number, Boolean, null
		}
	}
}
