/*
 * Works out which xmlns declarations are needed for the prefixes named by mc:Ignorable and by each
 * mc:Choice, then marshals a model so those declarations can be written. plan() resolves each
 * prefix from McSourceBindings' recorded bindings, falling back to NamespacePrefixMappings. It
 * fills a Plan with root declarations, per-Choice declarations keyed by instance, and prefixes
 * that resolved nowhere. Choices are found by a TraversalUtil walk that also enters worksheet
 * controls and glossary doc part bodies. The marshal overloads pass the
 * Plan to a McPlanListener. installRootPairs and restoreRootPairs share root pairs
 * through a thread-local and must be called as a pair around work that reads currentRootPairs.
 */
package org.docx4j.jaxb;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchema;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.mce.AlternateContent;
import org.docx4j.utils.XMLStreamWriterWrapper;
import org.docx4j.utils.XMLStreamWriterWrapperIndenting;
import org.docx4j.wml.CTDocPart;
import org.docx4j.wml.CTDocParts;
import org.docx4j.wml.GlossaryDocument;
import org.docx4j.wml.Numbering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xlsx4j.sml.CTControls;
import org.xlsx4j.sml.Worksheet;

/**
 * Plans the namespace declarations needed for prefixes named by mc:Ignorable and by mc:Choice,
 * and marshals a model with those declarations.
 *
 * <p>A prefix resolves first from the bindings recorded for the source, then from the prefix
 * table. Prefixes go on the document element where possible; a Choice whose prefix is bound
 * differently from the root gets its own declaration.</p>
 */
public final class McDeclarations {

    private static final Logger log = LoggerFactory.getLogger(McDeclarations.class);

    /**
     * Holds only static helpers and is never instantiated.
     */
    private McDeclarations() {}

    /**
     * The declarations planned for one save: those on the document element, those on
     * individual Choices, and the prefixes that could not be resolved.
     */
    public static final class Plan {

        /** Declarations for the document element, in insertion order. */
        private final Map<String, String> root = new LinkedHashMap<String, String>();
        /** Root prefixes whose namespace came from the prefix table rather than the source's recorded bindings. */
        private final Set<String> fromTable = new LinkedHashSet<String>();
        /** Each Choice's declarations beyond the root's; keyed by instance. */
        private final IdentityHashMap<AlternateContent.Choice, Map<String, String>> onChoice = new IdentityHashMap<AlternateContent.Choice, Map<String, String>>();
        /** Prefixes with neither a recorded binding nor a table mapping. */
        private final Set<String> undeclared = new TreeSet<String>();

        /**
         * Only plan() fills a Plan, writing its private fields directly from the enclosing class.
         */
        Plan() {}
        
        /** Whether any Choice carries its own declarations. */
        public boolean declaresOnChoices() {
            return !onChoice.isEmpty();
        }

        /** Declarations for the given Choice, or null if it has none. */
        public Map<String, String> onChoice(AlternateContent.Choice choice) {
            // Lookup is by identity, so an equal but distinct Choice instance gets null.
            return onChoice.get(choice);
        }

        /** Declarations for the document element. Unmodifiable, never null. */
        public Map<String, String> onRoot() {
            // A read-only view over the live map, so callers cannot add or remove root
            // declarations.
            return Collections.unmodifiableMap(root);
        }

        /** The root prefixes resolved from the table, space separated; null when there are none. */
        public String tablePrefixes() {
            if (fromTable.isEmpty()) {
                return null;
            }
            final StringBuilder sb = new StringBuilder();
            for (final String p : fromTable) {
                // A separator goes only between items; for example, fromTable {w14, wp14} gives
                // "w14 wp14".
                sb.append(sb.length() == 0 ? "" : " ").append(p);
            }
            return sb.toString();
        }
        
        /** The root prefix to uri pairs that did not come from the table. */
        public Map<String, String> rootPairs() {
            // Builds a fresh, modifiable copy on each call, in root insertion order. For example,
            // root {w14→A from table, x→B from source} gives {x→B}. Prefixes declared only on
            // Choices never appear here.
            Map<String,String> pairs = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> e: root.entrySet()) {
                if (!this.fromTable.contains(e.getKey())) {  
                    pairs.put(e.getKey(), e.getValue());
                }
            }
            return pairs;
        }

        /** Every planned prefix, the root's first then each Choice's, space separated; null when there are none. */
        public String allPrefixes() {
            // The set keeps first occurrences, so a prefix on both the root and a Choice is listed
            // once, in its root position.
            final LinkedHashSet<String> all = new LinkedHashSet<String>(root.keySet());
            // IdentityHashMap has no defined iteration order, so the order of the Choice prefixes
            // after the root's may vary between runs.
            for (final Map<String, String> m : onChoice.values()) {
                all.addAll(m.keySet());
            }
            if (all.isEmpty()) {
                return null;
            }
            final StringBuilder sb = new StringBuilder();
            for (final String p : all) {
                sb.append(sb.length() == 0 ? "" : " ").append(p);
            }
            return sb.toString();
        }

        /** Prefixes left unresolved. Unmodifiable. */
        public Set<String> undeclared() {
            return Collections.unmodifiableSet(undeclared);
        }

        /** Writes the root declarations as xmlns attributes on the given element. */
        public void declareOnRoot(final Element rootElement) {
            for (final Map.Entry<String, String> e : root.entrySet()) {
                // Placed in the xmlns namespace so a DOM serializer treats each one as a
                // declaration. An xmlns attribute already on the element for the same prefix takes
                // the planned URI.
                rootElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + e.getKey(), e.getValue());
            }
        }

        /** First binding wins; a later, different binding for the same prefix is kept off and reported. */
        private boolean putRoot(final String prefix, final String uri, final boolean fromTable) {
            // The result reports a conflict, but plan() ignores it. The fromTable mark is recorded
            // only with the first binding: putRoot("w14", A, false) followed by putRoot("w14", A,
            // true) returns true and leaves w14 out of fromTable.
            final String have = root.get(prefix);
            if (have != null) {
                if (!have.equals(uri)) {
                    log.warn("Prefix '" + prefix + "' is bound to " + have + " on the root; not also to " + uri);
                    return false;
                }
                return true;
            }
            root.put(prefix, uri);
            if (fromTable) {
                this.fromTable.add(prefix);
            }
            return true;
        }

        @Override
        public String toString() {
            return "root " + root
                    + ", on " + onChoice.size() + " Choice(s) " + new ArrayList<Map<String, String>>(onChoice.values())
                    + (undeclared.isEmpty() ? "" : ", undeclared " + undeclared);
        }
    }

    /**
     * Plans the declarations needed to save {@code root}. Prefixes named by the root's
     * mc:Ignorable and by {@code ignorablePrefixes} go on the root; prefixes named by each
     * Choice go on the root when the table supplies them, otherwise on the Choice where they
     * differ from the root. Prefixes that resolve nowhere are logged and reported as undeclared.
     */
    public static Plan plan(final Object root, final String ignorablePrefixes) {
        final Plan plan = new Plan();
        // Works on the unwrapped value; when that is null the Plan stays empty.
        final Object r = XmlUtils.unwrap(root);
        if (r == null) {
            return plan;
        }
        final Map<String, String> rootRecord = McSourceBindings.of(r); // may be null
        final Set<String> unresolved = new LinkedHashSet<String>();
        final LinkedHashSet<String> rootPrefixes = new LinkedHashSet<String>();
        // The root's own mc:Ignorable comes first, then the caller's list. The LinkedHashSet keeps
        // first-seen order and drops duplicates.
        rootPrefixes.addAll(McSourceBindings.prefixes(McSplice.ignorableOf(r)));
        rootPrefixes.addAll(McSourceBindings.prefixes(ignorablePrefixes));
        for (final String p : rootPrefixes) {
            final String src = rootRecord == null ? null : rootRecord.get(p);
            final String tbl = table(p);
            // A recorded binding beats the table; a source binding of p→X with a table entry of
            // p→Y gives X.
            final String uri = src != null ? src : tbl;
            if (uri == null) {
                unresolved.add(p); // no recorded binding and no table mapping
                continue;
            }
            // The table flag is true whenever the chosen URI equals the table's, even if it came
            // from the source record, so such prefixes are left out of rootPairs().
            plan.putRoot(p, uri, uri.equals(tbl));
        }
        // Runs after every root prefix is placed, so the onRoot lookups below see the full root
        // set plus any table bindings hoisted by earlier Choices.
        for (final AlternateContent.Choice choice : choices(r)) {
            final Map<String, String> record = McSourceBindings.of(choice);
            for (final String p : McSourceBindings.prefixesNamedBy(choice)) {
                final String src = record == null ? null : record.get(p);
                final String tbl = table(p);
                final String uri = src != null ? src : tbl;
                if (uri == null) {
                    unresolved.add(p);
                    continue;
                }
                // There are three cases. If the prefix is already on the root with the same URI,
                // nothing is added. If it is not on the root and the URI is the table's, it is
                // hoisted to the root. Otherwise the URI differs from the root's, or it is a
                // recorded binding the table lacks, and it becomes a candidate for the Choice
                // itself.
                final String onRoot = plan.root.get(p);
                if (onRoot != null) {
                    if (onRoot.equals(uri)) {
                        continue; // inherited from the root
                    }
                } else if (uri.equals(tbl)) {
                    plan.putRoot(p, uri, true); // table binding: declare once on the root
                    continue;
                }
                // Don't rebind a prefix whose in-scope namespace the Choice's content uses
                String clash = null;
                // Skips declaring p on the Choice when that would shadow a namespace the Choice's
                // content still uses under p. For example, if the table maps p to T, the Choice's
                // record says U, and an element inside the content is in T, nothing is added. The
                // second branch needs onRoot to differ from tbl, because when they are equal the
                // first branch already tested that namespace.
                if (tbl != null && !tbl.equals(uri) && usesNamespace(choice, tbl)) {
                    clash = tbl;
                } else if (onRoot != null && !onRoot.equals(tbl) && usesNamespace(choice, onRoot)) {
                    clash = onRoot;
                }
                if (clash != null) {
                    log.warn("mc:Choice Requires='" + choice.getRequires() + "': its source bound '" + p +
                            "' to " + uri + ", but its content uses " + clash +
                            " (the prefix's namespace in scope); the content's binding stands");
                    continue;
                }
                // Created lazily, so declaresOnChoices() stays false when no Choice needs its own
                // declarations.
                Map<String, String> decls = plan.onChoice.get(choice);
                if (decls == null) {
                    decls = new LinkedHashMap<String, String>();
                    plan.onChoice.put(choice, decls);
                }
                decls.put(p, uri);
            }
        }
        // A prefix unresolved at one place may have resolved elsewhere, for example from another
        // Choice's record. Only prefixes declared nowhere in the plan are reported.
        for (final String p : unresolved) {
            if (plan.root.containsKey(p)) {
                continue;
            }
            boolean declared = false;
            for (final Map<String, String> m : plan.onChoice.values()) {
                if (m.containsKey(p)) {
                    declared = true;
                    break;
                }
            }
            if (!declared) {
                plan.undeclared.add(p);
                log.warn("No mapping for prefix '" + p + "'");
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("mc declarations: " + plan);
        }
        return plan;
    }

    /** The namespace the prefix table maps {@code prefix} to, or null if none. */
    static String table(final String prefix) {
        final String uri = NamespacePrefixMappings.getNamespaceURIStatic(prefix);
        // Normalises an empty mapping to null, so callers test a single case.
        return uri == null || uri.isEmpty() ? null : uri;
    }

    /** Every Choice reachable from {@code root}, including {@code root} itself if it is one. */
    private static List<AlternateContent.Choice> choices(final Object root) {
        final List<AlternateContent.Choice> out = new ArrayList<AlternateContent.Choice>();
        // A Choice passed as the root is listed ahead of any the walk finds.
        if (root instanceof AlternateContent.Choice) {
            out.add((AlternateContent.Choice) root);
        }
        for (final Object start : walkFrom(root)) {
            McTraversal.traverse(start, new TraversalUtil.CallbackImpl() {
                @Override
                public List<Object> apply(final Object o) {
                    if (o instanceof AlternateContent.Choice) {
                        out.add((AlternateContent.Choice) o);
                    }
                    return null;
                }

                @Override
                public List<Object> getChildren(final Object o) {
                    // Widens the default child list so Choices under worksheet controls and their
                    // alternate content are reached.
                    return withAlternateContent(o, super.getChildren(o));
                }
            }, McMode.ALL);
        }
        return out;
    }

    /** Adds a worksheet's controls to the children the walk visits. */
    private static List<Object> withAlternateContent(final Object o, final List<Object> children) {
        final List<Object> more = new ArrayList<Object>();
        if (o instanceof Worksheet) {
            final Worksheet ws = (Worksheet) o;
            if (ws.getControls() != null) {
                more.add(ws.getControls());
            }
            // docx4j's Worksheet and CTControls bind no mc:AlternateContent, so none is added.
        }
        // Returns the original list untouched when nothing is added. Otherwise the default
        // children come first, then controls, then alternate content. A null default list becomes
        // just the extra items.
        if (more.isEmpty()) {
            return children;
        }
        if (children != null) {
            more.addAll(0, children);
        }
        return more;
    }

    /** Where the walk starts: a glossary's doc part bodies, nothing for a numbering, otherwise the root itself. */
    private static List<Object> walkFrom(final Object root) {
        final Object o = XmlUtils.unwrap(root);
        final List<Object> starts = new ArrayList<Object>();
        // For a glossary or a numbering, only the listed parts are walked, so Choices elsewhere in
        // those roots are not collected.
        if (o instanceof GlossaryDocument) {
            final CTDocParts parts = ((GlossaryDocument) o).getDocParts();
            if (parts != null) {
                for (final CTDocPart part : parts.getDocPart()) {
                    if (part.getDocPartBody() != null) {
                        starts.add(part.getDocPartBody());
                    }
                }
            }
        } else if (o instanceof Numbering) {
            for (final Numbering.NumPicBullet bullet : ((Numbering) o).getNumPicBullet()) {
                // docx4j's NumPicBullet binds no mc:AlternateContent (only w:pict and w:drawing),
                // so a picture bullet adds no start.
            }
        } else {
            // Adds the argument as given, not its unwrapped form.
            starts.add(root);
        }
        return starts;
    }

    /** Cache of class to namespace. */
    private static final ConcurrentHashMap<Class<?>, String> ELEMENT_NAMESPACES = new ConcurrentHashMap<Class<?>, String>();

    /** Whether the Choice's content uses the namespace {@code uri} for an element or attribute. */
    static boolean usesNamespace(final AlternateContent.Choice choice, final String uri) {
        // Stops at the first item that uses uri; an empty any list gives false.
        for (final Object o : choice.getAny()) {
            if (usesNamespace(o, uri)) {
                return true;
            }
        }
        return false;
    }

    private static boolean usesNamespace(Object o, final String uri) {
        if (o == null) {
            return false;
        }
        // A JAXBElement matches on its element name first; otherwise its value is checked in its
        // place.
        if (o instanceof JAXBElement) {
            if (uri.equals(((JAXBElement<?>) o).getName().getNamespaceURI())) {
                return true;
            }
            if ((o = ((JAXBElement<?>) o).getValue()) == null) {
                return false;
            }
        }
        // Content held as DOM nodes is searched node by node instead of through TraversalUtil.
        if (o instanceof Node) {
            return domUsesNamespace((Node) o, uri);
        }
        // For a bound object, its class's annotated namespace stands for its element name. After
        // that, only the children returned by getChildrenImpl are searched.
        if (uri.equals(elementNamespace(o.getClass()))) {
            return true;
        }
        final List<Object> children = McTraversal.getChildrenImpl(o, McMode.ALL);
        if (children != null) {
            for (final Object child : children) {
                if (usesNamespace(child, uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the DOM subtree uses {@code uri} as an element or attribute namespace. */
    private static boolean domUsesNamespace(final Node n, final String uri) {
        // Attribute namespaces count too, so an element whose own namespace differs still matches
        // if one of its attributes is in uri.
        if (n instanceof Element) {
            if (uri.equals(n.getNamespaceURI())) {
                return true;
            }
            final NamedNodeMap atts = n.getAttributes();
            for (int i = 0; atts != null && i < atts.getLength(); i++) {
                if (uri.equals(atts.item(i).getNamespaceURI())) {
                    return true;
                }
            }
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (domUsesNamespace(c, uri)) {
                return true;
            }
        }
        return false;
    }

    /** A class's namespace from its XmlRootElement, else its XmlType, else its package's XmlSchema; empty if none. */
    static String elementNamespace(final Class<?> c) {
        // A concurrent map lets several threads call this at once. The empty result is cached as
        // well, so classes without a namespace are not inspected again.
        String ns = ELEMENT_NAMESPACES.get(c);
        if (ns != null) {
            return ns;
        }
        ns = "";
        final XmlRootElement re = c.getAnnotation(XmlRootElement.class);
        final XmlType t = c.getAnnotation(XmlType.class);
        // "##default" is JAXB's marker for an unset value, so the lookup falls through to the next
        // source. For example, an @XmlRootElement without a namespace plus @XmlType(namespace="N")
        // yields N.
        if (re != null && !"##default".equals(re.namespace())) {
            ns = re.namespace();
        } else if (t != null && !"##default".equals(t.namespace())) {
            ns = t.namespace();
        } else if (c.getPackage() != null) {
            final XmlSchema s = c.getPackage().getAnnotation(XmlSchema.class);
            if (s != null) {
                ns = s.namespace();
            }
        }
        ELEMENT_NAMESPACES.put(c, ns);
        return ns;
    }

    // ---- root pairs for the current thread ----

    private static final ThreadLocal<Map<String, String>> ROOT_PAIRS = new ThreadLocal<Map<String, String>>();

    /**
     * Installs the root's namespace pairs for this thread, or removes them when {@code pairs}
     * is null or empty. Returns the previous value, for {@link #restoreRootPairs}.
     */
    public static Map<String, String> installRootPairs(final Map<String, String> pairs) {
        // Returns the prior value so nested installs can unwind. For example, the outer call
        // installs A, the inner call installs B and gets A, and restoreRootPairs(A) puts A back.
        // Call restoreRootPairs in a finally block.
        final Map<String, String> previous = ROOT_PAIRS.get();
        if (pairs == null || pairs.isEmpty()) {
            ROOT_PAIRS.remove();
        } else {
            // The map is stored by reference, so later changes to the caller's map are seen by
            // currentRootPairs.
            ROOT_PAIRS.set(pairs);
        }
        return previous;
    }
    
    /** Restores the value returned by {@link #installRootPairs}. */
    public static void restoreRootPairs(final Map<String, String> previous) {
        if (previous == null) {
            ROOT_PAIRS.remove();
        } else {
            ROOT_PAIRS.set(previous);
        }
    }

    /** This thread's root pairs; empty if none are installed. */
    static Map<String, String> currentRootPairs() {
        final Map<String, String> pairs = ROOT_PAIRS.get();
        // The empty map returned here is immutable, so callers must not add to it.
        return pairs == null ? Collections.<String, String>emptyMap() : pairs;
    }

    // ---- writers and marshalling ----

    private static final XMLOutputFactory OUTPUT_FACTORY = XMLOutputFactory.newFactory();

    /**
     * Written by hand because declareFirst() switches the marshaller to fragment mode, in which
     * JAXB writes no declaration of its own.
     */
    private static final String XML_DECLARATION =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    public static XMLStreamWriter writer(final OutputStream os) throws XMLStreamException {
        // The encoding matches the UTF-8 declaration written before the writer is created.
        return OUTPUT_FACTORY.createXMLStreamWriter(os, "UTF-8");
    }

    public static XMLStreamWriter writer(final Writer w) throws XMLStreamException {
        // No encoding is given here, so the bytes depend on the Writer, while the declaration
        // written by marshal names UTF-8.
        return OUTPUT_FACTORY.createXMLStreamWriter(w);
    }

    public static XMLStreamWriter writer(final Node node) throws XMLStreamException {
        // Events build nodes under the given DOM node; no XML declaration is written for this
        // target.
        return OUTPUT_FACTORY.createXMLStreamWriter(new DOMResult(node));
    }

    /**
     * Writes the XML declaration unless the marshaller is already in fragment mode, then
     * marshals {@code o} with the planned declarations.
     */
    public static void marshal(final Marshaller m, final Object o, final Plan plan, final OutputStream os,
                               final boolean indent, final boolean versionComment, final boolean isNewPkg)
            throws JAXBException, XMLStreamException, IOException {
        // The declaration goes straight to the stream before the StAX writer exists, so it
        // precedes everything that writer emits.
        final boolean declared = declareFirst(m);
        if (declared) {
            os.write(XML_DECLARATION.getBytes(StandardCharsets.UTF_8));
        }
        final XMLStreamWriter xsw = writer(os);
        try {
            marshal(m, o, plan, xsw, indent, versionComment, isNewPkg);
        } finally {
            if (declared) {
                m.setProperty(Marshaller.JAXB_FRAGMENT, false);
            }
        }
        // Closing an XMLStreamWriter does not close os; the flush then pushes any buffered bytes
        // out.
        xsw.close();
        os.flush();
    }

    public static void marshal(final Marshaller m, final Object o, final Plan plan, final Writer w,
                               final boolean indent, final boolean versionComment, final boolean isNewPkg)
            throws JAXBException, XMLStreamException, IOException {
        final boolean declared = declareFirst(m);
        if (declared) {
            w.write(XML_DECLARATION);
        }
        final XMLStreamWriter xsw = writer(w);
        try {
            marshal(m, o, plan, xsw, indent, versionComment, isNewPkg);
        } finally {
            if (declared) {
                m.setProperty(Marshaller.JAXB_FRAGMENT, false);
            }
        }
        xsw.close();
        w.flush();
    }

    public static void marshal(final Marshaller m, final Object o, final Plan plan, final Node node,
                               final boolean indent, final boolean versionComment, final boolean isNewPkg)
            throws JAXBException, XMLStreamException {
        final XMLStreamWriter xsw = writer(node);
        marshal(m, o, plan, xsw, indent, versionComment, isNewPkg);
        xsw.close();
    }

    /**
     * Puts the marshaller in fragment mode so the XML declaration is written here instead;
     * false if it already was in fragment mode.
     */
    private static boolean declareFirst(final Marshaller m) throws JAXBException {
        // Fragment mode stops JAXB from emitting document-level events, including its own
        // declaration. The calling overload clears the property again once marshalling ends.
        final Object fragment = m.getProperty(Marshaller.JAXB_FRAGMENT);
        if (Boolean.TRUE.equals(fragment)) {
            return false;
        }
        m.setProperty(Marshaller.JAXB_FRAGMENT, true);
        return true;
    }

    /**
     * Marshals through a (possibly indenting) writer wrapper, with a McPlanListener
     * combined with any listener already set on the marshaller.
     */
    public static void marshal(final Marshaller m, final Object o, final Plan plan, final XMLStreamWriter underlying,
                               final boolean indent, final boolean versionComment, final boolean isNewPkg)
            throws JAXBException, XMLStreamException {
        // flushQueue() runs after marshal and before underlying.flush(), so the wrapper's output
        // reaches underlying first.
        final XMLStreamWriterWrapper xsww = indent
                ? new XMLStreamWriterWrapperIndenting(null, McPlanListener.declaring(underlying, plan))
                : new XMLStreamWriterWrapper(null, McPlanListener.declaring(underlying, plan));
        final Marshaller.Listener callers = m.getListener();
        final Marshaller.Listener own = new McPlanListener(xsww, isNewPkg, versionComment, plan);
        // The caller's listener runs before the own listener on the way in and after it on the way
        // out, so the own listener nests inside it. The caller's listener is put back on m once
        // marshalling ends.
        m.setListener(callers == null ? own : new Marshaller.Listener() {
            @Override
            public void beforeMarshal(final Object source) {
                callers.beforeMarshal(source);
                own.beforeMarshal(source);
            }

            @Override
            public void afterMarshal(final Object source) {
                own.afterMarshal(source);
                callers.afterMarshal(source);
            }
        });
        // Marshals to the wrapper rather than to underlying, so every event passes through the
        // writer the listener was given.
        try {
            m.marshal(o, xsww);
        } finally {
            m.setListener(callers);
        }
        McPlanListener.flushQueue(xsww);
        underlying.flush();
    }
}
