/*
 * The namespace-aware DOM toolkit of an inspection. marshal turns a part's JAXB tree into a DOM
 * through a JAXB Binder, so each element keeps the JAXB object it came from; of wraps a DOM docx4j
 * already holds and parse reads raw XML bytes with DOCTYPEs and external entities refused. Every
 * Dom counts its elements for the run's budget and gives each element a path of qualified names
 * with 1-based sibling positions. The static helpers read attributes, children, descendants and
 * ancestors, and take a null element as absent.
 */
package org.docx4j.model.text;

import jakarta.xml.bind.Binder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.McSplice;
import org.docx4j.jaxb.NamespacePrefixMapperUtils;
import org.docx4j.jaxb.ResolvedAlternateContent;
import org.docx4j.mce.AlternateContent;
import org.docx4j.wml.ContentAccessor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for the inspection walk.
 */
final class InspectXml {

	static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	/** One decoded part: its root, the JAXB object behind each element, and its element count. */
	static final class Dom {

		private final Element root;
		/** Element to the JAXB object it was marshalled from; empty for a DOM read as XML. */
		final Map<Element, Object> jaxb = new IdentityHashMap<>();
		long elements;
		final Paths paths = new Paths();

		Dom(Element root) {
			this.root = root;
			if (root != null) {
				elements = iter(root).size();
			}
		}

		Element root() {
			return root;
		}
	}

	/** Paths of elements, such as {@code /w:document[1]/w:body[1]/w:p[2]}. */
	static final class Paths {

		/** Each element's position among its same-named siblings, filled one parent at a time. */
		private final Map<Element, Integer> positions = new IdentityHashMap<>();

		String of(Element e) {
			if (e == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (Element a = e; a != null; a = parent(a)) {
				sb.insert(0, "/" + a.getNodeName() + "[" + position(a) + "]");
			}
			return sb.toString();
		}

		private int position(Element e) {
			Integer n = positions.get(e);
			if (n != null) {
				return n;
			}
			Node parent = e.getParentNode();
			if (parent == null) {
				return 1;
			}
			// All children of the parent are numbered at once, so a long body is counted once.
			Map<String, Integer> seen = new java.util.HashMap<>();
			for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element) {
					String key = c.getNamespaceURI() + " " + c.getLocalName();
					int k = seen.merge(key, 1, Integer::sum);
					positions.put((Element) c, k);
				}
			}
			return positions.get(e);
		}
	}

	private InspectXml() {
	}

	/**
	 * The part's JAXB tree as a DOM, each element mapped to its JAXB object. Without a Binder
	 * the tree is marshalled plainly and the map stays empty.
	 */
	static Dom marshal(Object root, JAXBContext jc, InspectRun run) throws Exception {
		Document doc = XmlUtils.getNewDocumentBuilder().newDocument();
		Binder<Node> binder;
		try {
			binder = jc.createBinder();
			// docx4j's prefixes, so paths read w:p rather than a generated prefix.
			for (String name : new String[] { "org.glassfish.jaxb.namespacePrefixMapper",
					"com.sun.xml.bind.namespacePrefixMapper" }) {
				try {
					binder.setProperty(name, NamespacePrefixMapperUtils.getPrefixMapper());
					break;
				} catch (Exception unknown) {
					// the other implementation's name
				}
			}
			binder.marshal(root, doc);
		} catch (Exception | LinkageError e) {
			binder = null;
			doc = XmlUtils.marshaltoW3CDomDocument(root, jc);
		}
		Dom dom = new Dom(doc.getDocumentElement());
		if (binder != null && dom.root != null) {
			for (Element e : iter(dom.root)) {
				Object o = binder.getJAXBNode(e);
				if (o != null) {
					dom.jaxb.put(e, XmlUtils.unwrap(o));
				}
			}
		}
		if (dom.root != null) {
			dom.jaxb.putIfAbsent(dom.root, XmlUtils.unwrap(root));
			// The Binder leaves out objects marshalled as roots inside content lists (w:p, w:r and
			// the like): each is found in its parent's content by element name, in order.
			for (Element e : iter(dom.root)) {
				Object o = dom.jaxb.get(e);
				List<Object> items = o instanceof ContentAccessor ? ((ContentAccessor) o).getContent() : null;
				if (items == null) {
					continue;
				}
				int next = 0;
				for (Element c : children(e)) {
					Object known = dom.jaxb.get(c);
					for (int i = next; i < items.size(); i++) {
						Object v = XmlUtils.unwrap(items.get(i));
						if (known != null ? v == known : c.getLocalName().equals(localName(items.get(i)))) {
							if (known == null) {
								dom.jaxb.put(c, v);
							}
							next = i + 1;
							break;
						}
					}
				}
			}
		}
		return dom;
	}

	/** The element name a list item is marshalled under, or null when it names none. */
	private static String localName(Object item) {
		if (item instanceof JAXBElement) {
			return ((JAXBElement<?>) item).getName().getLocalPart();
		}
		XmlRootElement r = item == null ? null : item.getClass().getAnnotation(XmlRootElement.class);
		return r == null ? null : r.name();
	}

	/**
	 * Puts back the mc:AlternateContent elements a load resolved: each is marshalled and takes
	 * the place of the items its branch brought, which move into its marshalled branch.
	 */
	static void restore(Dom dom, List<ResolvedAlternateContent> resolved, JAXBContext jc,
			InspectRun run) {
		Map<Object, Element> elementOf = new IdentityHashMap<>();
		for (Map.Entry<Element, Object> e : dom.jaxb.entrySet()) {
			elementOf.putIfAbsent(e.getValue(), e.getKey());
		}
		for (ResolvedAlternateContent r : resolved) {
			if (r.getBranch() == null || r.getCount() == 0) {
				continue;
			}
			List<Object> items = McSplice.branchContent(r.getBranch());
			Element first = items.isEmpty() ? null : elementOf.get(XmlUtils.unwrap(items.get(0)));
			if (first == null || first.getParentNode() == null) {
				continue;
			}
			Element ac;
			try {
				Document d = XmlUtils.marshaltoW3CDomDocument(r.getElement(), jc);
				ac = (Element) dom.root.getOwnerDocument().importNode(d.getDocumentElement(), true);
			} catch (RuntimeException e) {
				continue;
			}
			Node parent = first.getParentNode();
			parent.insertBefore(ac, first);
			List<Element> branches = children(ac, ac.getNamespaceURI(),
					r.getBranch() instanceof AlternateContent.Choice ? "Choice" : "Fallback");
			int k = r.getBranch() instanceof AlternateContent.Choice
					? r.getElement().getChoice().indexOf(r.getBranch()) : 0;
			Element branch = k >= 0 && k < branches.size() ? branches.get(k) : null;
			Node at = first;
			if (branch != null) {
				while (branch.getFirstChild() != null) {
					branch.removeChild(branch.getFirstChild());
				}
			}
			for (int i = 0; i < r.getCount() && at != null; ) {
				Node next = at.getNextSibling();
				if (at instanceof Element) {
					i++;
					if (branch != null) {
						branch.appendChild(at);
					}
				}
				at = next;
			}
			dom.elements += iter(ac).size();
		}
		dom.paths.positions.clear();
	}

	/** A DOM docx4j already holds. */
	static Dom of(Document document) {
		return new Dom(document == null ? null : document.getDocumentElement());
	}

	/** Raw XML bytes, read namespace-aware with DOCTYPEs and external entities refused. */
	static Dom parse(byte[] bytes) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		DocumentBuilder b = f.newDocumentBuilder();
		return of(b.parse(new ByteArrayInputStream(bytes)));
	}

	static boolean is(Node n, String ns, String local) {
		return n instanceof Element && local.equals(n.getLocalName())
				&& (ns == null ? n.getNamespaceURI() == null : ns.equals(n.getNamespaceURI()));
	}

	/** The attribute's value, or null when absent; a null namespace means no namespace. */
	static String attr(Element e, String ns, String local) {
		if (e == null) {
			return null;
		}
		return ns == null ? (e.hasAttributeNS(null, local) ? e.getAttributeNS(null, local)
				: e.hasAttribute(local) ? e.getAttribute(local) : null)
				: e.hasAttributeNS(ns, local) ? e.getAttributeNS(ns, local) : null;
	}

	/** A w: attribute. */
	static String w(Element e, String local) {
		return attr(e, W, local);
	}

	/** The first child element of that name, or null. */
	static Element child(Element e, String ns, String local) {
		if (e == null) {
			return null;
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (is(c, ns, local)) {
				return (Element) c;
			}
		}
		return null;
	}

	static List<Element> children(Element e) {
		List<Element> out = new ArrayList<>();
		if (e != null) {
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element) {
					out.add((Element) c);
				}
			}
		}
		return out;
	}

	static List<Element> children(Element e, String ns, String local) {
		List<Element> out = new ArrayList<>();
		for (Element c : children(e)) {
			if (is(c, ns, local)) {
				out.add(c);
			}
		}
		return out;
	}

	/**
	 * The element and its descendants in document order that match one of the namespace and
	 * local-name pairs; with no pairs, all of them.
	 */
	static List<Element> iter(Element e, String... pairs) {
		if (e == null) {
			return Collections.emptyList();
		}
		List<Element> out = new ArrayList<>();
		Node n = e;
		while (n != null) {
			if (n instanceof Element && matches(n, pairs)) {
				out.add((Element) n);
			}
			// Depth first, without recursion, so deep trees cannot overflow the stack.
			Node next = n.getFirstChild();
			while (next == null && n != e) {
				next = n.getNextSibling();
				if (next == null) {
					n = n.getParentNode();
				}
			}
			n = next;
		}
		return out;
	}

	private static boolean matches(Node n, String... pairs) {
		if (pairs.length == 0) {
			return true;
		}
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (is(n, pairs[i], pairs[i + 1])) {
				return true;
			}
		}
		return false;
	}

	/** The parent element, or null at the root. */
	static Element parent(Element e) {
		Node p = e == null ? null : e.getParentNode();
		return p instanceof Element ? (Element) p : null;
	}

	/** The nearest ancestor, not the element itself, matching one of the pairs. */
	static Element ancestor(Element e, String... pairs) {
		for (Element a = parent(e); a != null; a = parent(a)) {
			if (matches(a, pairs)) {
				return a;
			}
		}
		return null;
	}

	/** The first element in document order, the element itself included, of that name. */
	static Element first(Element e, String ns, String local) {
		List<Element> l = iter(e, ns, local);
		return l.isEmpty() ? null : l.get(0);
	}

	/** An on/off property element's w:val: absent means on; null for no element. */
	static Boolean on(Element e) {
		if (e == null) {
			return null;
		}
		String v = w(e, "val");
		return v == null ? Boolean.TRUE : onOff(v);
	}

	/** An on/off attribute; null when absent or not an on/off value. */
	static Boolean on(Element e, String ns, String local) {
		String v = attr(e, ns, local);
		return v == null ? null : onOff(v);
	}

	private static Boolean onOff(String v) {
		switch (v.trim()) {
			case "1": case "true": case "on":
				return Boolean.TRUE;
			case "0": case "false": case "off":
				return Boolean.FALSE;
			default:
				return null;
		}
	}

	static boolean isOn(Element e) {
		return Boolean.TRUE.equals(on(e));
	}

	/** The text content; empty for no element. */
	static String text(Element e) {
		return e == null ? "" : e.getTextContent();
	}

	/** Every text node below the element, in document order. */
	static List<String> texts(Element e) {
		List<String> out = new ArrayList<>();
		if (e == null) {
			return out;
		}
		Node n = e;
		while (n != null) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				out.add(n.getNodeValue());
			}
			Node next = n.getFirstChild();
			while (next == null && n != e) {
				next = n.getNextSibling();
				if (next == null) {
					n = n.getParentNode();
				}
			}
			n = next;
		}
		return out;
	}
}
