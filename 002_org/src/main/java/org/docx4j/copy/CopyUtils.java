/*
 * Deep copies of JAXB content, telling a registered listener about every source/copy pair so that
 * side records kept outside the objects (such as McSourceBindings) can follow the copy.
 */
package org.docx4j.copy;

import java.util.function.BiConsumer;

import org.docx4j.XmlUtils;

public final class CopyUtils {

	private static volatile BiConsumer<Object, Object> listener;

	private CopyUtils() {
	}

	/** The listener told of each (source, copy) pair made by {@link #copy(Object)}. */
	public static void setCopyListener(BiConsumer<Object, Object> copyListener) {
		listener = copyListener;
	}

	/** A deep copy of o: its own copy when it is Copyable, else a JAXB round trip. */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T o) {
		if (o == null) {
			return null;
		}
		T c = o instanceof Copyable ? (T) ((Copyable) o).copy() : XmlUtils.deepCopy(o);
		BiConsumer<Object, Object> l = listener;
		if (l != null) {
			l.accept(o, c);
		}
		return c;
	}
}
