package org.docx4j.jaxb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamReader;

import org.docx4j.XmlUtils;
import org.docx4j.copy.CopyUtils;
import org.docx4j.mce.AlternateContent;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Transient (non-marshalled) record of the namespace-prefix bindings in scope
 * for the prefixes named by a markup-compatibility {@code Choice}, and for the
 * {@code mc:Ignorable} prefixes of a part root object.
 *
 * <p>Keyed on object identity and held in a {@code synchronized WeakHashMap}:
 * entries vanish with the object, and no field is added to any generated
 * class.</p>
 *
 * <p>Maps go from prefix to namespace in the order the prefixes were named;
 * a {@code null} namespace means the prefix had no binding in scope.</p>
 */
public final class McSourceBindings {

	private McSourceBindings() {}

	public static final String MCE_NS = "http://schemas.openxmlformats.org/markup-compatibility/2006";

	private static final Map<Object, Map<String, String>> RECORDS = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * An empty body is enough here: calling any static method first runs the static block below,
	 * so this registers the copy listener.
	 */
	static void install() {
	}
	static {
		// carry the record across every copy
		CopyUtils.setCopyListener(McSourceBindings::carry);
	}

	/**
	 * Record from a parsed {@code Choice}: the prefixes the Choice itself
	 * names (Requires/Ignorable/MustUnderstand), resolved against the given
	 * namespace context.
	 */
	public static void record(AlternateContent.Choice choice, NamespaceContext namespaceContext) {
		if (choice == null || namespaceContext == null) {
			return;
		}

		List<String> prefixes = prefixesNamedBy(choice);
		// A Choice naming no prefixes is not recorded, so of() returns null for it.
		if (prefixes.isEmpty()) {
			return;
		}
		RECORDS.put(choice, resolve(prefixes, namespaceContext));
	}

	/**
	 * Record from the stream while an unmarshalled object is current. A
	 * {@code Choice} is recorded at its END_ELEMENT; a root object (no parent)
	 * is recorded against the root namespaces, or the reader's context at an
	 * END_ELEMENT.
	 *
	 * @return {@code false} when reader or object is null, or a Choice is not
	 *         at its END_ELEMENT; otherwise {@code true}.
	 */
	public static boolean record(Object object, Object parent, XMLStreamReader reader) {
		if (reader == null || object == null) {
			return false;
		}
		if (object instanceof AlternateContent.Choice) {
			// Choices are recorded only at their own end tag, where the reader's context is the
			// Choice's scope. At any other event the prefixes could resolve against the wrong
			// scope.
			if (reader.isEndElement() && "Choice".equals(reader.getLocalName()) && MCE_NS.equals(reader.getNamespaceURI())) {
				record((AlternateContent.Choice) object, reader.getNamespaceContext());
				return true;
			}
			return false;
		} else {
			if (parent == null) {
				// Root namespaces take precedence. The reader's context is used only when they are
				// null and the reader sits at an END_ELEMENT; otherwise nothing is recorded, yet
				// true is still returned.
				Map<String, String> namespaces = McBranchSdt.rootNamespaces(reader);
				if (namespaces != null) {
					recordRoot(object, new MapNamespaceContext(namespaces));
				} else if (reader.isEndElement()) {
					recordRoot(object, reader.getNamespaceContext());
				}
			}
			return true;
		}
	}

	private static final class MapNamespaceContext implements NamespaceContext {
		private final Map<String, String> declared;

		MapNamespaceContext(Map<String, String> declared) {
			this.declared = declared;
		}

		@Override
		public String getNamespaceURI(String prefix) {
			// A null prefix is looked up under the default-namespace key "".
			String uri = declared.get(prefix == null ? "" : prefix);
			// An unbound prefix yields an empty string, never null; resolve turns that into a null
			// binding.
			return uri == null ? "" : uri;
		}

		@Override
		public String getPrefix(String namespaceURI) {
			for (Map.Entry<String, String> e : declared.entrySet()) {
				if (namespaceURI.equals(e.getValue())) {
					return e.getKey();
				}
			}
			return null;
		}

		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			List<String> out = new ArrayList<>();
			for (Map.Entry<String, String> e : declared.entrySet()) {
				if (namespaceURI.equals(e.getValue())) {
					out.add(e.getKey());
				}
			}
			return out.iterator();
		}
	}

	/**
	 * Record a part-root object against the given namespace context, for the
	 * prefixes of that root's {@code mc:Ignorable}. Unwraps
	 * {@code JAXBElement} first.
	 */
	public static void recordRoot(Object root, NamespaceContext namespaceContext) {
		root = XmlUtils.unwrap(root);
		if (root == null || namespaceContext == null) {
			return;
		}
		// Only the root's own mc:Ignorable prefixes are resolved. A root with none gets no record,
		// and any earlier record for it is left as is.
		List<String> prefixes = prefixes(McSplice.ignorableOf(root));
		if (prefixes.isEmpty()) {
			return;
		}
		RECORDS.put(root, resolve(prefixes, namespaceContext));
	}

	/**
	 * Record the root and the given Choices against the namespace
	 * declarations of a DOM tree. Choices are paired by position with the
	 * Choice elements in end-tag order; nothing is recorded for them when the
	 * counts or their Requires values disagree.
	 */
	public static void recordFromDom(Object root, Element element, List<AlternateContent.Choice> choices) {
		if (element == null) {
			return;
		}
		recordRoot(root, new DomNamespaceContext(element));
		if (choices == null || choices.isEmpty()) {
			return;
		}
		// Choice elements in end-tag order
		List<Element> elements = new ArrayList<>();
		choiceElementsInEndOrder(element, elements);
		if (elements.size() != choices.size()) {
			return; // counts differ -- don't guess
		}
		// pairing guard: Requires must match position by position
		for (int i = 0; i < choices.size(); i++) {
			String requires = choices.get(i).getRequires();
			// getAttribute returns an empty string for an absent attribute, so absence is mapped
			// to null to compare equal with a null getRequires().
			String domRequires = elements.get(i).hasAttribute("Requires") ? elements.get(i).getAttribute("Requires") : null;
			// One mismatch abandons all Choice records but keeps the root record made above, since
			// pairing by position cannot be trusted after a shift.
			if (requires == null ? domRequires != null : !requires.equals(domRequires)) {
				return; // unstable pairing -- don't guess
			}
		}
		for (int i = 0; i < choices.size(); i++) {
			record(choices.get(i), new DomNamespaceContext(elements.get(i)));
		}
	}

	/**
	 * Postorder (end-tag document order) collection of {@code mc:Choice}
	 * elements. Does not descend into the private {@code mc-branch-sdt}
	 * wrappers.
	 */
	private static void choiceElementsInEndOrder(Element el, List<Element> out) {
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Whole mc-branch-sdt subtrees are skipped, so Choice elements nested inside them are
			// never collected or paired.
			if (n instanceof Element && !"urn:docx4j:mc-branch-sdt".equals(n.getNamespaceURI())) {
				// The recursion runs before the add, so a nested Choice comes before its enclosing
				// Choice. This matches the END_ELEMENT order in which streamed Choices are
				// recorded.
				choiceElementsInEndOrder((Element) n, out);
				if (MCE_NS.equals(n.getNamespaceURI()) && "Choice".equals(n.getLocalName())) {
					out.add((Element) n);
				}
			}
		}
	}
	public static void set(Object element, Map<String, String> bindings) {
		if (element == null) {
			return;
		}
		// A null or empty map clears the record instead of storing an empty one.
		if (bindings == null || bindings.isEmpty()) {
			RECORDS.remove(element);
		} else {
			// The map is copied, so later changes by the caller do not reach the record; insertion
			// order is kept.
			RECORDS.put(element, Collections.unmodifiableMap(new LinkedHashMap<>(bindings)));
		}
	}

	public static Map<String, String> of(Object element) {
		return element == null ? null : RECORDS.get(element);
	}

	public static List<String> prefixesNamedBy(AlternateContent.Choice choice) {
		// The set keeps the first occurrence across Requires, Ignorable and MustUnderstand, so a
		// prefix named in several of them appears once.
		LinkedHashSet<String> all = new LinkedHashSet<>();
		all.addAll(prefixes(choice.getRequires()));
		all.addAll(prefixes(choice.getIgnorable()));
		all.addAll(prefixes(choice.getMustUnderstand()));
		return new ArrayList<>(all);
	}

	public static List<String> prefixes(String attributeValue) {
		if (attributeValue == null || attributeValue.trim().isEmpty()) {
			return Collections.emptyList();
		}
		List<String> out = new ArrayList<>();
		// Whitespace-separated tokens are deduplicated in order, for example " w14  w15 w14" gives
		// [w14, w15].
		for (String p : attributeValue.trim().split("\\s+")) {
			if (!p.isEmpty() && !out.contains(p)) {
				out.add(p);
			}
		}
		return out;
	}

	/**
	 * Copy records from a source to its copy: for an {@code AlternateContent}
	 * pairwise over their Choices, for a {@code Choice} directly.
	 */
	public static void carry(Object source, Object copy) {
		if (source instanceof AlternateContent) {
			// A self-copy or a copy of a different type carries nothing.
			if (!(copy instanceof AlternateContent) || source == copy) {
				return;
			}
			List<AlternateContent.Choice> from = ((AlternateContent) source).getChoice();
			List<AlternateContent.Choice> to = ((AlternateContent) copy).getChoice();
			// Choices are paired by index. When the lists differ in length, the extra Choices on
			// the longer side get no record.
			int n = Math.min(from.size(), to.size());
			for (int i = 0; i < n; i++) {
				carryRecord(from.get(i), to.get(i));
			}
		} else if (source instanceof AlternateContent.Choice && copy != null && source != copy) {
			carryRecord(source, copy);
		}
	}
	public static void carryTopLevel(Object source, Object copy) {
		if (source == null || copy == null || source == copy) {
			return;
		}
		if (source instanceof AlternateContent || source instanceof AlternateContent.Choice) {
			carry(source, copy);
		} else {
			// Other objects, such as part roots, carry their Ignorable record directly.
			carryRecord(source, copy);
		}
	}

	private static void carryRecord(Object source, Object copy) {
		Map<String, String> record = RECORDS.get(source);
		if (record != null) {
			// The record map is unmodifiable, so source and copy share the same instance.
			RECORDS.put(copy, record);
		}
	}

	private static Map<String, String> resolve(List<String> prefixes, NamespaceContext namespaceContext) {
		LinkedHashMap<String, String> bindings = new LinkedHashMap<>();
		for (String prefix : prefixes) {
			String uri = namespaceContext.getNamespaceURI(prefix);
			// An empty or null URI is stored as null, so a null value always means "unbound", for
			// example {w14=null} when w14 is undeclared.
			bindings.put(prefix, uri == null || uri.isEmpty() ? null : uri);
		}
		return Collections.unmodifiableMap(bindings);
	}

	/**
	 * {@link NamespaceContext} resolving prefixes against the in-scope
	 * declarations of a DOM node ({@link Node#lookupNamespaceURI}).
	 */
	public static final class DomNamespaceContext implements NamespaceContext {
		private final Node node;

		public DomNamespaceContext(Node node) {
			this.node = node;
		}

		@Override
		public String getNamespaceURI(String prefix) {
			// DOM lookup uses null, not an empty string, for the default namespace.
			String uri = node.lookupNamespaceURI(prefix == null || prefix.isEmpty() ? null : prefix);
			return uri == null ? "" : uri;
		}

		@Override
		public String getPrefix(String namespaceURI) {
			return node.lookupPrefix(namespaceURI);
		}

		@Override
		public java.util.Iterator<String> getPrefixes(String namespaceURI) {
			String prefix = node.lookupPrefix(namespaceURI);
			return (prefix == null ? Collections.<String>emptyList() : Collections.singletonList(prefix)).iterator();
		}
	}
}
