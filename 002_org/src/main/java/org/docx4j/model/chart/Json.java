package org.docx4j.model.chart;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A small streaming JSON writer. Values are written in call order; a null name writes an array
 * element or the root. Strings are escaped, numbers and booleans written bare, and null as null.
 */
final class Json {

	private final StringBuilder out = new StringBuilder();
	/** Per open object or array: whether it holds a member yet. */
	private final Deque<boolean[]> levels = new ArrayDeque<>();

	Json() {
	}

	void open(String name) {
		member(name);
		out.append('{');
		levels.push(new boolean[1]);
	}

	void close() {
		levels.pop();
		out.append('}');
	}

	void openArray(String name) {
		member(name);
		out.append('[');
		levels.push(new boolean[1]);
	}

	void closeArray() {
		levels.pop();
		out.append(']');
	}

	/** A String, Boolean or Number (other objects are written as their text); null writes null. */
	void put(String name, Object value) {
		member(name);
		if (value == null) {
			out.append("null");
		} else if (value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
		} else {
			string(value.toString());
		}
	}

	void nul(String name) {
		put(name, null);
	}

	/** The text as it is, unquoted: the caller vouches that it is a number. */
	void rawNumber(String name, String text) {
		member(name);
		out.append(text);
	}

	@Override
	public String toString() {
		return out.toString();
	}

	private void member(String name) {
		boolean[] level = levels.peek();
		if (level != null) {
			if (level[0]) out.append(',');
			level[0] = true;
		}
		if (name != null) {
			string(name);
			out.append(':');
		}
	}

	private void string(String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
				else out.append(c);
			}
		}
		out.append('"');
	}
}
