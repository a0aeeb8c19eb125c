/*
 * Resolves an mc:AlternateContent found in run properties by taking the branch that McSelection
 * picks for text and copying that branch's content into the owning properties. RPr and ParaRPr
 * hold the AlternateContent as a field, and the branch's values are written through reflective
 * setters. The tracked-change forms hold it inside a list, where it is replaced in place by the
 * items read from the branch. Branch values come straight from the children when each child maps
 * to exactly one property type; otherwise the children are marshalled into a w:rPr wrapper and
 * unmarshalled as the target class. Reflection lookups are cached per class in concurrent maps.
 */
package org.docx4j.jaxb;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.docx4j.mce.AlternateContent;
import org.docx4j.wml.CTParaRPrOriginal;
import org.docx4j.wml.CTRPrChange;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Resolves an mc:AlternateContent held in run properties, applying the
 * properties of the branch selected for text and removing the
 * AlternateContent afterwards.
 */
public final class McRunProperties {

	private static final Logger log = LoggerFactory.getLogger(McRunProperties.class);

	private McRunProperties() {}


	/** Is this object a run properties element which can hold an mc:AlternateContent and be resolved here? */
	public static boolean isRunProperties(Object o) {
		// The first two classes hold the AlternateContent as a property, and the last two hold it
		// inside their list.
		return o instanceof RPr
				|| o instanceof ParaRPr
				|| o instanceof CTRPrChange.RPr
				|| o instanceof CTParaRPrOriginal;
	}

	/**
	 * Resolves the mc:AlternateContent directly under the run properties, then
	 * removes it.
	 */
	public static void resolve(Object runProperties) {

		// The list forms are resolved by splicing the list rather than by setting properties; any
		// other type gets a null list and is left unchanged.
		if (!(runProperties instanceof RPr || runProperties instanceof ParaRPr)) {
			replaceInList(runProperties, false);
			return;
		}

		AlternateContent ac = element(runProperties);
		if (ac == null) {
			return;
		}

		// Names are compared lower-cased, so a getter getRFonts yields "rfonts" and matches a
		// propOrder entry "rFonts".
		Set<String> before = writtenBefore(runProperties.getClass());

		// Passing false means the read path skips the repeated-children handling that
		// unmarshalling applies.
		for (Map.Entry<RepeatedChildren.Accessor, Object> p : values(selectedChildren(ac), runProperties.getClass(), false).entrySet()) {

			RepeatedChildren.Accessor property = p.getKey();
			Object value = p.getValue();

			try {
				Object existing = property.getter.invoke(runProperties);

				// An unset property, or one the schema writes before the
				// AlternateContent, takes the branch's value.
				if (existing == null || before.contains(property(property))) {
					set(runProperties, property, value);
				} else if (value instanceof RFonts && runProperties instanceof RPr) {
					// otherwise the existing value stays; only fonts are merged into it
					RepeatedChildren.merge(value, existing);
				}
			} catch (ReflectiveOperationException e) {
				log.warn("Couldn't apply " + property.getter.getName()
						+ " from an mc:AlternateContent in a " + runProperties.getClass().getSimpleName()
						+ ": " + e);
			}
		}

		// This runs even when some properties failed to apply, so the AlternateContent never stays
		// once a value was found.
		removeElement(runProperties);
	}

	/**
	 * Handles an object just unmarshalled.
	 * 
	 * @param o the unmarshalled object
	 * @param parent the unmarshalled parent, or null if none was given
	 * @param defaultFonts whether repeated children are handled as well
	 */
	static void afterUnmarshal(Object o, Object parent, boolean defaultFonts) {

		if (o instanceof AlternateContent) {
			// The listener's parent is preferred, and the AlternateContent's own parent is used
			// only when no parent was passed.
			Object container = parent != null ? parent : ((AlternateContent) o).getParent();
			if (container instanceof RPr || container instanceof ParaRPr) {
				apply((AlternateContent) o, container, defaultFonts);
			}
		} else if (o instanceof RPr || o instanceof ParaRPr) {
			// JAXB finishes a child before its parent, so by now the AlternateContent has already
			// been applied and only its removal remains.
			removeElement(o);
		} else if (isRunProperties(o)) {
			replaceInList(o, defaultFonts);
		}
	}


	private static AlternateContent element(Object runProperties) {
		// docx4j's RPr and ParaRPr bind no mc:AlternateContent (its loader resolves one there to
		// the Fallback), so there is none to read.
		return null;
	}

	private static void removeElement(Object runProperties) {
		// docx4j's RPr and ParaRPr hold no mc:AlternateContent, so there is nothing to remove.
	}

	// The accessors of a class, other than the AlternateContent one, found once and cached.
	private static List<RepeatedChildren.Accessor> properties(Class<?> type) {

		// Two threads may both build the list; the later put just replaces an equal one.
		List<RepeatedChildren.Accessor> found = PROPERTIES.get(type);
		if (found != null) {
			return found;
		}

		found = new ArrayList<>();
		for (RepeatedChildren.Accessor property : RepeatedChildren.accessors(type)) {
			// The AlternateContent accessor is left out so that a branch can never set a nested
			// AlternateContent back onto the target.
			if (!AlternateContent.class.equals(property.getter.getReturnType())) {
				found.add(property);
			}
		}
		PROPERTIES.put(type, found);
		return found;
	}

	private static final Map<Class<?>, List<RepeatedChildren.Accessor>> PROPERTIES = new ConcurrentHashMap<>();

	/**
	 * Run properties of a tracked change, held as a list rather than as
	 * properties, or null if this isn't one of those.
	 */
	private static List<Object> listForm(Object runProperties) {
		if (runProperties instanceof CTRPrChange.RPr) {
			return ((CTRPrChange.RPr) runProperties).getEGRPrBase();
		} else if (runProperties instanceof CTParaRPrOriginal) {
			return ((CTParaRPrOriginal) runProperties).getEGRPrBase();
		}
		return null;
	}

	private static List<Object> selectedChildren(AlternateContent ac) {
		// Anything other than a Choice or a Fallback, such as nothing being selected, gives an
		// empty list.
		Object branch = McSelection.selectedBranch(McPurpose.TEXT, ac);
		if (branch instanceof AlternateContent.Choice) {
			return ((AlternateContent.Choice) branch).getAny();
		} else if (branch instanceof AlternateContent.Fallback) {
			return ((AlternateContent.Fallback) branch).getAny();
		}
		return Collections.<Object>emptyList();
	}

	private static void apply(AlternateContent ac, Object target, boolean defaultFonts) {

		List<Object> children = selectedChildren(ac);
		// An empty branch leaves the container exactly as it was.
		if (children.isEmpty()) {
			return;
		}

		for (Map.Entry<RepeatedChildren.Accessor, Object> p : values(children, target.getClass(), defaultFonts).entrySet()) {

			RepeatedChildren.Accessor property = p.getKey();
			Object value = p.getValue();

			try {
				// The repeated-children step runs only when that property already holds a value;
				// the branch's value then replaces it in either case.
				if (defaultFonts && property.getter.invoke(target) != null) {
					RepeatedChildren.repeated(value, target);
				}
				set(target, property, value);
			} catch (ReflectiveOperationException e) {
				log.warn("Couldn't apply " + property.getter.getName()
						+ " from an mc:AlternateContent in a " + target.getClass().getSimpleName()
						+ ": " + e);
			}
		}
	}

	private static void set(Object target, RepeatedChildren.Accessor property, Object value)
			throws ReflectiveOperationException {
		// The parent is set before the setter runs so that the value points at its new container.
		if (value instanceof Child) {
			((Child) value).setParent(target);
		}
		property.setter.invoke(target, value);
	}

	private static Map<RepeatedChildren.Accessor, Object> values(List<Object> children, Class<?> type, boolean defaultFonts) {

		// The branch's children are mapped directly to the properties whose type
		// they are, where that type is unique; otherwise the branch is read as a
		// whole object of the given class.
		Map<Class<?>, RepeatedChildren.Accessor> byType = uniqueByType(type);
		Map<RepeatedChildren.Accessor, Object> values = new LinkedHashMap<>();

		boolean direct = true;
		for (Object child : children) {
			// DOM elements and JAXBElement wrappers can't be matched by class, so any one of them
			// forces the read path.
			RepeatedChildren.Accessor property = child instanceof Element || child instanceof JAXBElement
					? null : byType.get(child.getClass());
			// If two children share a class, both map to one property; the second finds it taken
			// and forces the read path.
			if (property == null || values.containsKey(property)) {
				direct = false;
				break;
			}
			values.put(property, child);
		}
		if (direct) {
			return values;
		}

		// This drops any partial direct matches before the whole branch is read.
		values.clear();
		Object fresh = read(children, type, defaultFonts);
		if (fresh == null) {
			return values;
		}
		// Only non-null properties are kept, so properties absent from the branch never overwrite
		// the target.
		for (RepeatedChildren.Accessor property : properties(type)) {
			try {
				Object value = property.getter.invoke(fresh);
				if (value != null) {
					values.put(property, value);
				}
			} catch (ReflectiveOperationException e) {
				log.warn("Couldn't read " + property.getter.getName()
						+ " from an mc:AlternateContent's branch: " + e);
			}
		}
		return values;
	}

	private static final Map<Class<?>, Map<Class<?>, RepeatedChildren.Accessor>> UNIQUE = new ConcurrentHashMap<>();

	private static Map<Class<?>, RepeatedChildren.Accessor> uniqueByType(Class<?> type) {

		Map<Class<?>, RepeatedChildren.Accessor> found = UNIQUE.get(type);
		if (found != null) {
			return found;
		}

		Map<Class<?>, RepeatedChildren.Accessor> byType = new java.util.HashMap<>();
		Map<Class<?>, Integer> count = new java.util.HashMap<>();
		for (RepeatedChildren.Accessor property : properties(type)) {
			// For example, if two getters both return type T, T is counted twice and is then
			// dropped, so a child of class T can't be placed directly.
			Class<?> t = property.getter.getReturnType();
			count.merge(t, 1, Integer::sum);
			byType.put(t, property);
		}
		byType.keySet().removeIf(t -> count.get(t) > 1);

		UNIQUE.put(type, byType);
		return byType;
	}

	private static final Map<Class<?>, Set<String>> BEFORE = new ConcurrentHashMap<>();

	/** The lower-cased properties which the schema writes before mc:AlternateContent. */
	private static Set<String> writtenBefore(Class<?> type) {

		Set<String> found = BEFORE.get(type);
		if (found != null) {
			return found;
		}

		found = new java.util.HashSet<>();
		XmlType xmlType = type.getAnnotation(XmlType.class);
		if (xmlType != null) {
			List<String> order = Arrays.asList(xmlType.propOrder());
			// For propOrder {"a", "b", "alternateContent", "c"} the set is {"a", "b"}; if
			// alternateContent is absent, indexOf gives -1 and the set stays empty.
			int at = order.indexOf("alternateContent");
			for (int i = 0; i < at; i++) {
				found.add(order.get(i).toLowerCase(Locale.ROOT));
			}
		}
		BEFORE.put(type, found);
		return found;
	}

	/** The property which a getter reads from, lower-cased. */
	private static String property(RepeatedChildren.Accessor accessor) {
		String name = accessor.getter.getName();
		// A getter named getColor gives "color", and isHidden gives "hidden".
		String property = name.startsWith("get") ? name.substring(3)
				: name.startsWith("is") ? name.substring(2) : name;
		return property.toLowerCase(Locale.ROOT);
	}

	/**
	 * Unmarshals the children of a choice's branch as if they were run
	 * properties of the given class, or null if that fails.
	 */
	private static Object read(List<Object> children, Class<?> type, boolean defaultFonts) {

		try {
			Document doc = org.docx4j.XmlUtils.getNewDocumentBuilder().newDocument();
			// The wrapper is in the WordprocessingML namespace, so the marshalled children and the
			// imported children sit where run properties would.
			Element wrapper = doc.createElementNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:rPr");
			doc.appendChild(wrapper);

			Marshaller marshaller = null;
			for (Object child : children) {
				if (child instanceof org.w3c.dom.Element) {
					// DOM children belong to another document, so they are deep-imported rather
					// than moved.
					wrapper.appendChild(doc.importNode((org.w3c.dom.Element) child, true));
					continue;
				}
				if (marshaller == null) {
					// The marshaller is created only when a child that isn't a DOM element
					// actually needs marshalling.
					marshaller = Context.jc.createMarshaller();
				}
				marshaller.marshal(child, wrapper);
			}

			Unmarshaller unmarshaller = Context.jc.createUnmarshaller();
			// skip what doesn't parse rather than fail
			unmarshaller.setEventHandler(event -> {
				if (log.isDebugEnabled()) {
					log.debug("In an mc:AlternateContent's branch in run properties, skipped: "
							+ event.getMessage());
				}
				// Returning true keeps unmarshalling after an error, so unreadable children are
				// skipped rather than failing the read.
				return true;
			});
			unmarshaller.setListener(new Unmarshaller.Listener() {
				@Override
				public void afterUnmarshal(Object target, Object parent) {
					if (defaultFonts) {
						RepeatedChildren.repeated(target, parent);
					}
					// Nested AlternateContent inside the branch is resolved by the same listener
					// logic as the branch is read.
					McRunProperties.afterUnmarshal(target, parent, defaultFonts);
				}
			});
			// The declared type is given, so the wrapper's element name doesn't decide which class
			// is produced.
			return unmarshaller.unmarshal(wrapper, type).getValue();
		} catch (Exception e) {
			log.warn("Couldn't read an mc:AlternateContent's branch in run properties: " + e.getMessage());
			// Callers treat null as "no values", leaving the target unchanged.
			return null;
		}
	}

	/** Replaces each mc:AlternateContent in the list form by the items of its selected branch. */
	private static void replaceInList(Object runProperties, boolean defaultFonts) {

		List<Object> list = listForm(runProperties);
		if (list == null) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			// List entries may be JAXBElement wrappers, so each entry is unwrapped before its type
			// is checked.
			if (!(org.docx4j.XmlUtils.unwrap(list.get(i)) instanceof AlternateContent)) {
				continue;
			}

			List<Object> children = selectedChildren((AlternateContent) org.docx4j.XmlUtils.unwrap(list.get(i)));
			List<Object> items = Collections.<Object>emptyList();
			if (!children.isEmpty()) {
				// The branch is read as the same class, so its own list supplies items of the
				// right kind.
				Object fresh = read(children, runProperties.getClass(), defaultFonts);
				if (fresh != null) {
					items = new ArrayList<>(listForm(fresh));
				}
			}

			// Removing at i and then inserting at i keeps the branch's items in the
			// AlternateContent's position.
			list.remove(i);
			for (Object item : items) {
				Object unwrapped = org.docx4j.XmlUtils.unwrap(item);
				if (unwrapped instanceof Child) {
					((Child) unwrapped).setParent(runProperties);
				}
			}
			list.addAll(i, items);
			// continue after the inserted items
			i += items.size() - 1;
		}
	}
}
