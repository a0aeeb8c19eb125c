/*
 * Keeps xsi:nil attributes out of the way of code reading XML, in two forms. hide wraps a StAX
 * reader in Hider, which filters each element's attributes through an index map computed once per
 * event. strip walks a DOM subtree, removes those attributes and returns a record of each one;
 * restore takes that list and re-attaches the same nodes to their elements.
 */
package org.docx4j.jaxb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Handling of the {@code xsi:nil} attribute.
 *
 * {@link #hide} hides such attributes while reading; {@link #strip} removes
 * them from a DOM tree and {@link #restore} puts them back.
 */
public final class XsiNil {

	/** The {@code http://www.w3.org/2001/XMLSchema-instance} namespace. */
	public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private XsiNil() {
	}

	/**
	 * The match is by namespace and local name, so any prefix bound to the XSI namespace counts,
	 * while an unqualified nil attribute is kept.
	 */
	private static boolean isNil(String namespace, String localName) {
		return "nil".equals(localName) && XSI_NS.equals(namespace);
	}

	/**
	 * Return a reader that has the {@code xsi:nil} attributes removed from
	 * what it reports. The input reader is left untouched. Wrapping an
	 * already-hidden reader returns it as-is.
	 */
	public static XMLStreamReader hide(XMLStreamReader reader) {
		// The instanceof test stops a Hider from being wrapped in another Hider.
		return reader instanceof Hider ? reader : new Hider(reader);
	}

	/**
	 * Wraps a reader and drops {@code xsi:nil} from the attributes it reports.
	 */
	private static final class Hider extends StreamReaderDelegate {

		/** The indices to report, or null when unfiltered. */
		private int[] shown;
		/**
		 * Tells whether shown is current for this event. It is needed because null is also a
		 * computed result, meaning there is nothing to hide.
		 */
		private boolean known;

		Hider(XMLStreamReader reader) {
			super(reader);
		}

		@Override
		public int next() throws XMLStreamException {
			// Attribute positions belong to the current event, so every advance discards the map.
			known = false;
			shown = null;
			return super.next();
		}

		@Override
		public int nextTag() throws XMLStreamException {
			known = false;
			shown = null;
			return super.nextTag();
		}

		private int index(int i) {
			compute();
			return shown == null ? i : shown[i];
		}

		private void compute() {
			if (known) {
				return;
			}
			XMLStreamReader source = getParent();
			int n = source.getAttributeCount();
			int[] idx = null;
			int k = 0;
			// For attributes [a, nil, b], the array is created at j = 1 with idx[0] = 0, then b
			// adds idx[1] = 2. This gives shown [0, 2], so the count is 2 and index 1 reads source
			// attribute 2.
			for (int j = 0; j < n; j++) {
				if (isNil(source.getAttributeNamespace(j), source.getAttributeLocalName(j))) {
					if (idx == null) {
						idx = new int[n];
						for (int m = 0; m < j; m++) {
							idx[m] = m;
						}
						k = j;
					}
				} else if (idx != null) {
					idx[k++] = j;
				}
			}
			// With no nil attribute nothing is allocated, and every call passes straight through.
			shown = idx == null ? null : Arrays.copyOf(idx, k);
			known = true;
		}

		@Override
		public int getAttributeCount() {
			compute();
			return shown == null ? super.getAttributeCount() : shown.length;
		}

		@Override
		public QName getAttributeName(int i) {
			return super.getAttributeName(index(i));
		}

		@Override
		public String getAttributeNamespace(int i) {
			return super.getAttributeNamespace(index(i));
		}

		@Override
		public String getAttributeLocalName(int i) {
			return super.getAttributeLocalName(index(i));
		}

		@Override
		public String getAttributePrefix(int i) {
			return super.getAttributePrefix(index(i));
		}

		@Override
		public String getAttributeType(int i) {
			return super.getAttributeType(index(i));
		}

		@Override
		public String getAttributeValue(int i) {
			return super.getAttributeValue(index(i));
		}

		@Override
		public boolean isAttributeSpecified(int i) {
			return super.isAttributeSpecified(index(i));
		}

		@Override
		public String getAttributeValue(String namespaceURI, String localName) {
			// A lookup of xsi:nil by name answers null, just as for an absent attribute.
			if (namespaceURI == null) {
				// A null namespace matches any namespace, so only the reported attributes are searched.
				for (int i = 0, n = getAttributeCount(); i < n; i++) {
					if (getAttributeLocalName(i).equals(localName)) {
						return getAttributeValue(i);
					}
				}
				return null;
			}
			return isNil(namespaceURI, localName) ? null : super.getAttributeValue(namespaceURI, localName);
		}
	}

	/** Remove the {@code xsi:nil} attributes from a node and its descendants. */
	public static List<Removed> strip(Node node) {
		List<Removed> removed = new ArrayList<>();
		if (node == null) return removed;
		Node n = node;
		while(n!=null) {
			if (n.getNodeType()==Node.ELEMENT_NODE) {
				Element element = (Element)n;
				NamedNodeMap attrs = element.getAttributes();
				// The loop runs backwards because the DOM attribute map is live: removing an entry
				// shifts later ones down, and a forward loop would skip one.
				for (int i = attrs.getLength() - 1; i >= 0; i--) {
					Attr attr = (Attr)attrs.item(i);
					if (isNil(attr.getNamespaceURI(), attr.getLocalName())) {
						element.removeAttributeNode(attr);
						removed.add(new Removed(element, attr));
					}
				}
			}
			if (n.getFirstChild() != null) {
				n = n.getFirstChild();
				continue;
			}
			// Climb to the nearest ancestor that has a next sibling, stopping at the start node so
			// that node's own siblings are never visited.
			while (n != null && n != node && n.getNextSibling() == null) {
				n = n.getParentNode();
			}
			// Reaching the start node again ends the walk; for a node with no children this
			// happens on the first pass.
			n = (n == null || n == node) ? null : n.getNextSibling();
		}
		return removed;
	}

	public static final class Removed {
		final Element owner;
		final Attr attr;
		Removed(Element owner, Attr attr) {
			this.owner = owner;
			this.attr = attr;
		}
	}

	/** Put back the attributes removed by {@link #strip}. */
	public static void restore(List<Removed> removed) {
		if (removed == null) return;
		for (Removed r : removed) {
			// Re-attaches the same Attr node by namespace. An attribute with the same namespace
			// and local name added to the element since then is replaced.
			r.owner.setAttributeNodeNS(r.attr);
		}
	}
}
