/*
 * Keeps w:sdt elements that sit directly inside an mc:Choice or mc:Fallback from being bound by
 * the usual w: bindings, then binds them later according to their container. During parsing, the
 * StAX Delegate or the SAX SaxRenamer tracks a stack of open elements and reports such children in
 * the private namespace, so the unmarshaller leaves them as DOM elements. rename and restore do
 * the same on a DOM tree and undo it. While unmarshalling, the Collector listener gathers every
 * AlternateContent holding such an element. Afterwards rebind unmarshals each one to the
 * SdtElement class that kindFor picks and puts the result back into its branch slot; nested
 * controls revealed by that binding are chased in further rounds.
 */
package org.docx4j.jaxb;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

import org.docx4j.mce.AlternateContent;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSdtRow;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SdtRun;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Handles {@code w:sdt} elements placed directly inside an
 * {@code mc:AlternateContent} branch ({@code mc:Choice} or
 * {@code mc:Fallback}). While parsing, such elements are retagged
 * into a private namespace ({@link #NAMESPACE}), so the standard
 * bindings leave them as DOM; they are then bound to the
 * content-control class matching their container.
 *
 * <p>Only the namespace and prefix are renamed; local name
 * and attributes are untouched. {@code w:sdtContent} is not
 * renamed.
 */
public final class McBranchSdt {

	private McBranchSdt() {
	}

	private static final org.slf4j.Logger log =
			org.slf4j.LoggerFactory.getLogger(McBranchSdt.class);

	/** The private namespace branch controls are retagged into. */
	public static final String NAMESPACE = "urn:docx4j:mc-branch-sdt";
	public static final String PREFIX = "mcsdt";
	static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	static final String MC_NS = "http://schemas.openxmlformats.org/markup-compatibility/2006";

	// --- streaming bind ----------------------------------------------

	/**
	 * A delegate that presents {@code w:sdt} directly inside an
	 * {@code mc:Choice}/{@code mc:Fallback} in the private
	 * branch-control namespace, so the standard {@code w:}
	 * content bindings leave it untouched.
	 *
	 * <p>Only a direct child of a branch is renamed. There is no
	 * depth cap: the branch stack grows as needed.
	 */
	private static final class Delegate extends StreamReaderDelegate {

		/**
		 * One slot per open element, true when that element is an mc:Choice or mc:Fallback; depth
		 * counts the slots in use.
		 */
		private boolean[] branch = new boolean[64];
		private int depth;
		/**
		 * Whether the current event is the start or end of a branch control; the overridden name
		 * getters consult it.
		 */
		private boolean renamed;
		private java.util.Map<String, String> rootNamespaces;

		Delegate(final XMLStreamReader reader) {
			super(reader);
		}

		@Override
		public int next() throws XMLStreamException {
			final int event = super.next();
			track(event);
			return event;
		}

		@Override
		public int nextTag() throws XMLStreamException {
			final int event = super.nextTag();
			track(event);
			return event;
		}

		/**
		 * Called after every advance, so the stack and the renamed flag always describe the event
		 * the caller is looking at.
		 */
		private void track(final int event) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				if (depth == 0 && rootNamespaces == null) {
					// keep the namespace declarations of the first
					// element seen at depth 0.
					final java.util.Map<String, String> m =
							new java.util.LinkedHashMap<>();
					for (int i = 0; i < super.getNamespaceCount(); i++) {
						final String prefix = super.getNamespacePrefix(i);
						m.put(prefix == null ? "" : prefix,
								super.getNamespaceURI(i));
					}
					rootNamespaces = java.util.Collections.unmodifiableMap(m);
				}
				final String ns = super.getNamespaceURI();
				final String local = super.getLocalName();
				// The slot below depth belongs to the parent of this new element, which gives the
				// direct-child rule: a w:sdt two levels below a Choice is not renamed.
				final boolean parentIsBranch = depth > 0 && branch[depth - 1];
				renamed = parentIsBranch && "sdt".equals(local) && W_NS.equals(ns);
				final boolean isBranch = !renamed && MC_NS.equals(ns)
						&& ("Choice".equals(local) || "Fallback".equals(local));
				// The stack doubles when full: 64, 128, 256 and so on.
				if (depth == branch.length) {
					branch = java.util.Arrays.copyOf(branch, depth * 2);
				}
				branch[depth++] = isBranch;
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				// Popping first makes the slot at depth-1 the parent of the closing element, so
				// the end tag of a renamed start tag is renamed too. The clamp keeps an extra end
				// event from driving depth negative.
				depth = Math.max(0, depth - 1);
				renamed = depth > 0 && branch[depth - 1]
						&& "sdt".equals(super.getLocalName())
						&& W_NS.equals(super.getNamespaceURI());
			} else {
				// Text, comments and all other non-element events are never renamed.
				renamed = false;
			}
		}

		@Override
		public String getNamespaceURI() {
			// Only the namespace, prefix and QName change; getLocalName still reports sdt.
			return renamed ? McBranchSdt.NAMESPACE : super.getNamespaceURI();
		}

		@Override
		public String getPrefix() {
			return renamed ? PREFIX : super.getPrefix();
		}

		@Override
		public QName getName() {
			return renamed ? new QName(McBranchSdt.NAMESPACE, "sdt", PREFIX) : super.getName();
		}
	}

	/** Wrap a reader so branch controls are presented as {@link #NAMESPACE}. */
	public static XMLStreamReader wrap(final XMLStreamReader reader) {
		// An existing Delegate is returned as is, so wrapping twice does not stack two trackers.
		return reader instanceof Delegate ? reader : new Delegate(reader);
	}

	/** The {@code xmlns} declarations on the root element seen by the
	 * wrapper, prefix to URI ("" for the default namespace), or
	 * {@code null} if the reader is not a wrapper or has not seen them. */
	public static java.util.Map<String, String> rootNamespaces(
			final XMLStreamReader reader) {
		return reader instanceof Delegate ? ((Delegate) reader).rootNamespaces : null;
	}

	// --- SAX bind ----------------------------------------------------

	/**
	 * The SAX twin of {@link Delegate}, a {@link org.xml.sax.XMLFilter}
	 * renaming the same {@code w:sdt}-in-branch controls on
	 * {@code startElement}/{@code endElement}, with a matching
	 * {@code startPrefixMapping}/{@code endPrefixMapping}. Only a direct
	 * child of a branch is renamed.
	 */
	private static final class SaxRenamer extends org.xml.sax.helpers.XMLFilterImpl {

		private boolean[] branch = new boolean[64];
		private int depth;

		SaxRenamer(final ContentHandler handler) {
			setContentHandler(handler);
		}

		@Override
		public void startElement(final String uri, final String local,
				final String qName, final org.xml.sax.Attributes atts)
				throws org.xml.sax.SAXException {
			// Same direct-child rule as the StAX delegate, decided per startElement from the
			// parent's slot.
			final boolean parentIsBranch = depth > 0 && branch[depth - 1];
			final boolean renamed = parentIsBranch && "sdt".equals(local) && W_NS.equals(uri);
			final boolean isBranch = !renamed && MC_NS.equals(uri)
					&& ("Choice".equals(local) || "Fallback".equals(local));
			if (depth == branch.length) {
				branch = java.util.Arrays.copyOf(branch, depth * 2);
			}
			branch[depth++] = isBranch;
			if (renamed) {
				// declare the private prefix around the renamed element;
				// endElement ends the mapping.
				super.startPrefixMapping(PREFIX, NAMESPACE);
				// The qualified name uses the private prefix declared just above, giving
				// mcsdt:sdt.
				super.startElement(NAMESPACE, local, PREFIX + ":sdt", atts);
			} else {
				super.startElement(uri, local, qName, atts);
			}
		}

		@Override
		public void endElement(final String uri, final String local,
				final String qName) throws org.xml.sax.SAXException {
			// After the pop, the top slot is the closing element's parent, so this repeats the
			// start-time decision for the same element.
			depth = Math.max(0, depth - 1);
			final boolean renamed = depth > 0 && branch[depth - 1]
					&& "sdt".equals(local) && W_NS.equals(uri);
			if (renamed) {
				super.endElement(NAMESPACE, local, PREFIX + ":sdt");
				// The mapping ends after the element, mirroring the SAX order in which
				// startPrefixMapping came before startElement.
				super.endPrefixMapping(PREFIX);
			} else {
				super.endElement(uri, local, qName);
			}
		}
	}

	/** Wrap a SAX handler so branch controls are presented as {@link #NAMESPACE}. */
	public static ContentHandler wrap(final ContentHandler handler) {
		return new SaxRenamer(handler);
	}

	// --- DOM rename/restore ------------------------------------------

	/**
	 * Rename the {@code w:sdt} elements directly inside every
	 * {@code mc:Choice}/{@code mc:Fallback} under the node (and
	 * inside the node itself if it is such a branch), returning
	 * them for {@link #restore}.
	 */
	public static java.util.List<Element> rename(final Node node) {
		final java.util.List<Element> renamed = new java.util.ArrayList<>();
		if (node == null) {
			return renamed;
		}
		// Works from a Document or from any node inside one. A node that is neither a Document nor
		// an Element gives no root and an empty result.
		final Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
		final Element root = node instanceof Document ? ((Document) node).getDocumentElement()
				: node instanceof Element ? (Element) node : null;
		if (doc == null || root == null) {
			return renamed;
		}
		// direct w:sdt children of every branch below the root
		for (final String name : new String[] {"Choice", "Fallback"}) {
			final org.w3c.dom.NodeList branches =
					root.getElementsByTagNameNS(MC_NS, name);
			for (int i = 0; i < branches.getLength(); i++) {
				// Only direct children are examined, matching the parsing rule; a w:sdt deeper
				// inside a branch stays as it is.
				for (Node c = branches.item(i).getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element && W_NS.equals(c.getNamespaceURI())
							&& "sdt".equals(c.getLocalName())) {
						// The element that renameNode returns is the one kept, so restore acts on
						// that node.
						renamed.add((Element) doc.renameNode(c, NAMESPACE, PREFIX + ":sdt"));
					}
				}
			}
		}
		// and of the root itself when it is a branch
		if (isBranch(root)) {
			for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element && W_NS.equals(c.getNamespaceURI())
						&& "sdt".equals(c.getLocalName())) {
					renamed.add((Element) doc.renameNode(c, NAMESPACE, PREFIX + ":sdt"));
				}
			}
		}
		return renamed;
	}

	private static boolean isBranch(final Element e) {
		return MC_NS.equals(e.getNamespaceURI())
				&& ("Choice".equals(e.getLocalName()) || "Fallback".equals(e.getLocalName()));
	}

	/** Restore the nodes renamed by {@link #rename} to {@code w:sdt}. */
	public static void restore(final java.util.Collection<Element> renamed) {
		for (final Element e : renamed) {
			restore(e);
		}
	}

	/**
	 * Restore one node to {@code w:sdt} in place, returning it;
	 * a node outside {@link #NAMESPACE} is returned unchanged.
	 */
	public static Element restore(final Element e) {
		// Null and elements outside the private namespace pass through, so a list that mixes kinds
		// can be restored as a whole.
		if (e == null || !NAMESPACE.equals(e.getNamespaceURI())) {
			return e;
		}
		// The prefix is always w, whatever prefix the source document used.
		return (Element) e.getOwnerDocument().renameNode(e, W_NS, "w:sdt");
	}

	// --- JAXB bind ----------------------------------------------------

	/** Whether the object is a renamed branch control still held as a DOM element. */
	public static boolean isBranchSdt(final Object o) {
		return o instanceof Element
				&& NAMESPACE.equals(((Element) o).getNamespaceURI())
				&& "sdt".equals(((Element) o).getLocalName());
	}

	/** Whether any branch of the element holds a branch control. */
	public static boolean holdsBranchSdt(final AlternateContent ac) {
		// Looks at every branch regardless of selection, and only at the direct content of each.
		for (final Object branch : McSelection.branches(ac, McMode.ALL)) {
			for (final Object o : McSplice.contentOf(branch)) {
				if (isBranchSdt(o)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The binding class for a branch control in the given
	 * container: a table-row container means a table-row content
	 * control, a table-cell container a table-cell one, a block
	 * container a block-level one, anything else a run-level one.
	 */
	public static Class<? extends SdtElement> kindFor(final Object container) {
		// The checks run in this order and the first match wins; a container matching none gets a
		// run-level control.
		if (McSplice.isRowContainer(container)) {
			return CTSdtRow.class;
		}
		if (McSplice.isCellContainer(container)) {
			return CTSdtCell.class;
		}
		if (McSplice.isBlockContainer(container)) {
			return SdtBlock.class;
		}
		return SdtRun.class;
	}

	/**
	 * Bind one branch control to the class {@link #kindFor} gives
	 * for its container and record its DOM on the binding. If it
	 * cannot be bound, it is restored to {@code w:sdt} and
	 * returned as its DOM element.
	 */
	public static Object bind(final Element el, final Object container, final Unmarshaller u) {
		final Class<? extends SdtElement> kind = kindFor(container);
		java.util.List<Element> nested = java.util.Collections.emptyList();
		try {
			// el itself is not a branch, so this renames only the w:sdt directly inside Choice or
			// Fallback elements below it. Those stay DOM during the unmarshal below and are chased
			// later by rebind.
			nested = rename(el);
			// drop Choices collected before this unmarshal, so only
			// its own are passed on below.
			pendingChoices(u.getListener());
			// Unmarshalling with a declared type binds el as kind even though its element name is
			// in the private namespace.
			final JAXBElement<? extends SdtElement> bound = u.unmarshal(el, kind);
			// record the DOM source on the binding, with the Choices
			// this unmarshal collected.
			McSourceBindings.recordFromDom(bound.getValue(), el,
					pendingChoices(u.getListener()));
			return bound.getValue();
		} catch (final Exception e) {
			// keep the control as its DOM element
			log.warn("w:sdt directly in an mc:AlternateContent branch could not be "
					+ "bound as " + kind.getSimpleName()
					+ "; left as a DOM element: " + e.getMessage());
			restore(nested);
			return restore(el); // back to a plain w:sdt for marshalling
		}
	}

	/**
	 * The Choices the unmarshaller's listener collected since
	 * they were last taken, draining them; an empty list for a
	 * listener that collects none.
	 */
	private static java.util.List<AlternateContent.Choice> pendingChoices(
			final Unmarshaller.Listener listener) {
		// The Collector drains its list, so each Choice is handed on at most once.
		if (listener instanceof Collector) {
			return ((Collector) listener).takeChoices();
		}
		// docx4j's own Docx4jUnmarshallerListener collects no Choices, so it gives none.
		return new java.util.ArrayList<>();
	}

	/**
	 * The object to leave in a branch slot for a bound control:
	 * a block-level control or a DOM element as it is, anything
	 * else wrapped as a {@code w:sdt} element.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Object wrapFor(final Object bound, final Object container) {
		// A block-level control goes into the slot bare. Row, cell and run controls are wrapped in
		// a JAXBElement named w:sdt, so that name is used when they are marshalled.
		if (bound instanceof SdtBlock || bound instanceof Element) {
			return bound;
		}
		return new JAXBElement(new QName(W_NS, "sdt"), bound.getClass(), bound);
	}

	/**
	 * Bind the branch controls under each of the given
	 * elements and put them into their branch slots.
	 *
	 * <p>Binding a control may unmarshal nested
	 * {@code mc:AlternateContent} elements holding branch controls
	 * of their own; when the unmarshaller's listener is a
	 * {@link Collector}, those are taken and bound in further
	 * rounds, at most 64.
	 *
	 * @return how many branch controls were bound
	 */
	public static int rebind(final java.util.Collection<AlternateContent> elements,
			final Unmarshaller u) {
		if (elements == null || elements.isEmpty()) {
			return 0;
		}
		int n = 0;
		java.util.List<AlternateContent> pending = new java.util.ArrayList<>(elements);
		// Without a Collector listener, nested controls cannot be found, so only one round runs.
		final Collector collector = u.getListener() instanceof Collector
				? (Collector) u.getListener() : null;
		// Each round handles what the previous round's binds revealed; anything still pending
		// after 64 rounds is left unbound.
		for (int round = 0; !pending.isEmpty() && round < 64; round++) { // cap the chase
			for (final AlternateContent ac : pending) {
				// The container is worked out once per AlternateContent and used for every branch,
				// so all of its controls get the same kind.
				final Object container = McSplice.effectiveContainer(ac);
				for (final Object branch : McSelection.branches(ac, McMode.ALL)) {
					final java.util.List<Object> any = McSplice.contentOf(branch);
					// An indexed loop, because each slot is replaced in place by the bound object.
					for (int i = 0; i < any.size(); i++) {
						if (isBranchSdt(any.get(i))) {
							final Object bound = bind((Element) any.get(i), container, u);
							any.set(i, wrapFor(bound, container));
							// The bound object's parent is set to the branch, not to the
							// AlternateContent.
							if (bound instanceof Child) {
								((Child) bound).setParent(branch);
							}
							// A control that failed to bind comes back as its restored DOM element
							// and is not counted.
							if (!(bound instanceof Element)) {
								n++; // bound (not kept as its source element)
							}
						}
					}
				}
			}
			// the controls just bound may themselves hold nested AC to chase.
			pending = collector == null ? new java.util.ArrayList<>() : collector.take();
		}
		return n;
	}

	// --- bind driver --------------------------------------------------

	/**
	 * An unmarshaller listener that collects every
	 * {@code mc:AlternateContent} holding a branch control, for
	 * {@link #rebind}, and the {@code mc:Choice} objects it sees.
	 * With a streaming reader, each object is also passed to
	 * {@link McSourceBindings#record}.
	 */
	public static class Collector extends Unmarshaller.Listener {
		/**
		 * Filled by afterUnmarshal while unmarshalling and emptied by take; choices is likewise
		 * emptied by takeChoices.
		 */
		private final java.util.List<AlternateContent> found = new java.util.ArrayList<>();
		private final java.util.List<AlternateContent.Choice> choices =
				new java.util.ArrayList<>();
		private final XMLStreamReader reader;

		/** A collector without a streaming source. */
		public Collector() {
			this(null);
		}

		/** @param reader the streaming source, used to record the source of
		 *   the objects this collector sees; {@code null} for none. */
		public Collector(final XMLStreamReader reader) {
			this.reader = reader;
		}

		@Override
		public void afterUnmarshal(final Object target, final Object parent) {
			// Runs after the element's children are bound, so its branches already hold any
			// renamed controls as DOM.
			if (target instanceof AlternateContent
					&& holdsBranchSdt((AlternateContent) target)) {
				found.add((AlternateContent) target);
			}
			// with a streaming reader, let McSourceBindings record the object
			final boolean recorded = reader != null && McSourceBindings.record(target, parent, reader);
			if (!recorded && target instanceof AlternateContent.Choice) {
				// Choices not recorded from the stream are kept for takeChoices()
				choices.add((AlternateContent.Choice) target);
			}
			McRunProperties.afterUnmarshal(target, parent, false);
		}

		/** The Choices kept since the last take, in the order seen. */
		public java.util.List<AlternateContent.Choice> takeChoices() {
			final java.util.List<AlternateContent.Choice> taken =
					new java.util.ArrayList<>(choices);
			choices.clear();
			return taken;
		}

		/**
		 * The collected {@code mc:AlternateContent} elements, in the
		 * order collected, clearing the collection.
		 */
		public List<AlternateContent> take() {
			final List<AlternateContent> taken = new java.util.ArrayList<>(found);
			found.clear();
			return taken;
		}
	}

	/**
	 * An unmarshaller with a {@link JaxbValidationEventHandler} and
	 * a {@link Collector} as its listener.
	 */
	public static Unmarshaller unmarshaller(final JAXBContext jc) throws JAXBException {
		final Unmarshaller u = jc.createUnmarshaller();
		u.setEventHandler(new JaxbValidationEventHandler());
		// The Collector starts without a stream reader, so nothing is recorded from a stream and
		// every Choice is kept for takeChoices.
		u.setListener(new Collector());
		return u;
	}

	/**
	 * Take the collected elements and bind their branch controls.
	 * Call after the unmarshal.
	 *
	 * @return how many branch controls were bound
	 */
	public static int rebindAll(final Collector collector, final Unmarshaller u) {
		// The Collector is filled only during unmarshal, so calling this earlier finds nothing.
		// take empties it, so a second call binds nothing new.
		return rebind(collector.take(), u);
	}

}
