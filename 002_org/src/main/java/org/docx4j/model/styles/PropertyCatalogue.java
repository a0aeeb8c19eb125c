/*
 * A typed catalogue of the properties a JAXB properties class holds, read from its fields: each
 * property has its element name, its type, and reads and writes the value through the class's
 * getter and setter. RUN is the catalogue of w:rPr; of its properties, the style reference and the
 * change record are not formatting.
 */
package org.docx4j.model.styles;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.docx4j.wml.RPr;

public final class PropertyCatalogue {

	/** One property of a properties class. */
	public interface Property<C, V> {

		/** Whether the property changes how text looks (false for references and records). */
		boolean isFormatting();

		/** The element name, e.g. "rFonts". */
		String name();

		/** The value in c (null for a null c or an unset property). */
		V get(C c);

		boolean isEmpty(V v);

		void set(C c, V v);

		Class<V> type();
	}

	/** The properties of w:rPr, in schema order. */
	public static final Iterable<Property<Object, ?>> RUN = of(RPr.class, "rStyle", "rPrChange");

	private PropertyCatalogue() {
	}

	static List<Property<Object, ?>> of(Class<?> type, String... notFormatting) {
		List<Property<Object, ?>> out = new ArrayList<>();
		List<String> plain = Arrays.asList(notFormatting);
		List<Field> fields = new ArrayList<>();
		// superclass fields first (RPrAbstract's before RPr's), as in the schema
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			fields.addAll(0, Arrays.asList(c.getDeclaredFields()));
		}
		for (Field f : fields) {
			if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(XmlTransient.class)
					|| List.class.isAssignableFrom(f.getType()) || f.getName().equals("parent")) {
				continue;
			}
			String cap = Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
			try {
				Method getter = type.getMethod("get" + cap);
				Method setter = type.getMethod("set" + cap, f.getType());
				XmlElement e = f.getAnnotation(XmlElement.class);
				String name = e != null && !"##default".equals(e.name()) ? e.name() : f.getName();
				out.add(property(name, f.getType(), getter, setter, !plain.contains(name)));
			} catch (NoSuchMethodException e) {
				// not a bean property
			}
		}
		return Collections.unmodifiableList(out);
	}

	@SuppressWarnings("unchecked")
	private static <V> Property<Object, V> property(final String name, final Class<?> type, final Method getter,
			final Method setter, final boolean formatting) {
		return new Property<Object, V>() {
			public boolean isFormatting() {
				return formatting;
			}

			public String name() {
				return name;
			}

			public V get(Object c) {
				try {
					return c == null ? null : (V) getter.invoke(c);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(name + ": " + e, e);
				}
			}

			public boolean isEmpty(V v) {
				return v == null;
			}

			public void set(Object c, V v) {
				try {
					setter.invoke(c, v);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(name + ": " + e, e);
				}
			}

			public Class<V> type() {
				return (Class<V>) type;
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}
}
