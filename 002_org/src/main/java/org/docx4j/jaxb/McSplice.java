/*
 * Resolves mc:AlternateContent markers in a bound WordprocessingML tree by splicing the items of a
 * chosen branch into the marker's parent content list, in place. apply sorts the markers by
 * ancestor depth and skips any that sit under a marker already decided. For each remaining marker
 * it asks a Rule for a branch, binds promoted DOM elements against the receiving container, and
 * records every change as a ResolvedAlternateContent. contentOf and the container predicates
 * decide which live list is changed; address and elementName build diagnostic locations from
 * parent links, field reflection and JAXB annotations. Afterwards ignorablePrefixes gathers the
 * Requires prefixes of kept Choices, and addIgnorable adds them to the root's mc:Ignorable.
 */
package org.docx4j.jaxb;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchema;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
import org.docx4j.mce.AlternateContent;
import org.docx4j.vml.CTTextbox;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTCustomXmlBlock;
import org.docx4j.wml.CTCustomXmlCell;
import org.docx4j.wml.CTCustomXmlRow;
import org.docx4j.wml.CTDocPart;
import org.docx4j.wml.CTEndnotes;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTSdtContentCell;
import org.docx4j.wml.CTSdtContentRow;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Writing a content selection back into the tree.
 *
 * Each mc:AlternateContent marker is replaced, in its parent's content
 * list, by the content of the branch a {@link Rule} selects, or removed
 * when the rule selects nothing.
 */
public final class McSplice {

    private static final Logger log = LoggerFactory.getLogger(McSplice.class);

    /**
     * Static members only; the class is never instantiated.
     */
    private McSplice() {}

    /**
     * Used to recognise promoted w:customXml DOM elements and to name the JAXBElement wrapper
     * built for them in bind.
     */
    private static final String W_NS =
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /** Chooses the branch of a marker to keep. */
    public interface Rule {
        /**
         * apply reads the result three ways: a Choice or Fallback of element is spliced in,
         * NOTHING removes the marker, and null leaves it in place. Any other non-null value that
         * is not a Choice is cast as a Fallback.
         */
        Object select(AlternateContent element);
    }

    /** Returned by a {@link Rule} when the marker is to be removed without replacement. */
    public static final Object NOTHING = new Object();

    /** What selection for text extraction chooses. */
    public static final Rule WORD_READS = new Rule() {
        @Override
        public Object select(AlternateContent element) {
            // McSelection yields null when no branch applies for the TEXT purpose. This rule turns
            // that into NOTHING, so it never returns null and every marker it sees is either
            // replaced or removed.
            Object branch = McSelection.selectedBranch(McPurpose.TEXT, element);
            return branch == null ? NOTHING : branch;
        }
    };

    /* ====================== scope and containers ====================== */

    /** {@code true} if {@code parent} is a block-content container. */
    public static boolean isBlockContainer(Object parent) {
        // Unwrapping means a container held as a JAXBElement is tested by its value, so wrapped
        // and bare forms give the same answer.
        Object p = XmlUtils.unwrap(parent);
        return p instanceof Body
            || p instanceof Hdr
            || p instanceof Ftr
            || p instanceof Tc
            || p instanceof CTFtnEdn        // footnote / endnote
            || p instanceof Comments.Comment // comment
            || p instanceof CTTxbxContent   // textbox content
            || p instanceof SdtContentBlock  // block-level structured document tag content
            || p instanceof CTCustomXmlBlock; // block-level customXml
    }

    /** {@code true} if {@code parent} holds table rows. */
    public static boolean isRowContainer(Object parent) {
        Object p = XmlUtils.unwrap(parent);
        return p instanceof Tbl
            || p instanceof CTSdtContentRow      // row-level structured document tag content
            || p instanceof CTCustomXmlRow;      // row-level customXml
    }

    /** {@code true} if {@code parent} holds table cells. */
    public static boolean isCellContainer(Object parent) {
        Object p = XmlUtils.unwrap(parent);
        return p instanceof Tr
            || p instanceof CTSdtContentCell     // cell-level structured document tag content
            || p instanceof CTCustomXmlCell;
    }

    /**
     * {@code true} if {@code parent} is a block, row or cell container.
     */
    public static boolean inScope(Object parent) {
        // Union of the three container kinds: any list that can hold block, row or cell content.
        return isBlockContainer(parent)
                || isRowContainer(parent)
                || isCellContainer(parent);
    }

    /** The first ancestor of {@code o} that is not an mc:AlternateContent, mc:Choice or mc:Fallback. */
    public static Object effectiveContainer(Object o) {
        // The walk starts at o's parent, so o itself is never returned, and a non-Child o gives
        // null at once. For a paragraph inside Choice inside AlternateContent inside Body, the
        // Choice and AlternateContent are passed over and Body is returned. At most 256 wrappers
        // are climbed before the ancestor reached is returned.
        Object p = o instanceof Child ? ((Child) o).getParent() : null;
        for (int i = 0; i < 256 && p != null; i++) {
            if (p instanceof AlternateContent.Choice
                    || p instanceof AlternateContent.Fallback
                    || p instanceof AlternateContent) {
                p = p instanceof Child ? ((Child) p).getParent() : null;
                continue;
            }
            return p;
        }
        return p;
    }

    /**
     * {@code true} if {@code element} is among the ancestors of {@code o}.
     */
    public static boolean under(Object o, AlternateContent element) {
        // Comparison is by identity, and o itself is not counted, so under(element, element) is
        // false unless element is its own ancestor.
        Object p = o instanceof Child ? ((Child) o).getParent() : null;
        for (int i = 0; i < 256 && p != null; i++) {
            if (p == element) {
                return true;
            }
            p = p instanceof Child ? ((Child) p).getParent() : null;
        }
        return false;
    }

    /**
     * The content of a Choice or Fallback branch; an empty list for
     * anything else.
     */
    public static List<Object> branchContent(Object branch) {
        // For a branch this is the branch's live list, so changes to it change the branch. The
        // empty list returned for anything else, including NOTHING, is immutable.
        if (branch instanceof AlternateContent.Choice) {
            return ((AlternateContent.Choice) branch).getAny();
        }
        if (branch instanceof AlternateContent.Fallback) {
            return ((AlternateContent.Fallback) branch).getAny();
        }
        return Collections.emptyList();
    }

    /**
     * A {@link ResolvedAlternateContent} naming {@code element}'s
     * resolved branch with no location of its own.
     *
     * @param branch {@link #NOTHING} is recorded as {@code null}
     */
    public static ResolvedAlternateContent rootRecord(AlternateContent element, Object branch) {
        // The location fields are fixed: container "root", no parent path and index 0. The count
        // is the branch's content size, which is 0 for NOTHING because branchContent returns an
        // empty list for it.
        return new ResolvedAlternateContent(element,
                branch == NOTHING ? null : branch,
                "root", null, 0, branchContent(branch).size());
    }

    /**
     * {@code true} if {@code o} sits at any depth under an
     * mc:AlternateContent.
     */
    public static boolean insideAlternateContent(Object o) {
        // Matches any AlternateContent ancestor, not one given marker. An item inside a Choice or
        // Fallback therefore counts, since the walk passes up through the branch to its marker.
        Object p = o instanceof Child ? ((Child) o).getParent() : null;
        for (int i = 0; i < 256 && p != null; i++) {
            if (p instanceof AlternateContent) {
                return true;
            }
            p = p instanceof Child ? ((Child) p).getParent() : null;
        }
        return false;
    }

    /* ====================== application ====================== */

    /**
     * Applies {@code term} to each of {@code elements}, mutating the
     * tree in place, and returns a record for each marker replaced or
     * removed.
     *
     * Elements are visited shallowest first; a marker nested under one
     * already decided is skipped. A marker whose parent holds no content
     * list, or which is no longer in that list, is left as it is and
     * logged. A marker with neither Choice nor Fallback, or for which the
     * rule returns {@link #NOTHING}, is removed. When the rule returns
     * {@code null} the marker is left in place.
     */
    public static List<ResolvedAlternateContent> apply(Collection<AlternateContent> elements, Rule term) {
        // Records come in processing order (shallowest first), not document order. An empty or
        // null input returns an empty, mutable list.
        List<ResolvedAlternateContent> records = new ArrayList<>();
        if (elements == null || elements.isEmpty()) {
            return records;
        }
        // The copy keeps the caller's collection from being reordered. Collections.sort is stable,
        // so markers of equal depth keep their input order.
        List<AlternateContent> ordered = new ArrayList<>(elements);
        // depth() is a parent-chain walk; computed once up front
        // instead of at every comparison.
        final Map<AlternateContent, Integer> depths = new IdentityHashMap<>();
        // The map is keyed by identity, so markers that are equal by equals() but distinct still
        // get their own depths. A duplicate entry for the same marker shares one key.
        for (AlternateContent ac : ordered) {
            depths.put(ac, depth(ac));
        }
        Collections.sort(ordered, new Comparator<AlternateContent>() {
            @Override
            public int compare(AlternateContent a, AlternateContent b) {
                return depths.get(a).compareTo(depths.get(b)); // shallowest first
            }
        });
        // Holds every marker already handled, including those left in place. insideDecided uses it
        // to skip any marker whose ancestor chain reaches one of them.
        Map<Object, Boolean> decided = new IdentityHashMap<>(); // markers already resolved
        for (AlternateContent ac : ordered) {
            if (insideDecided(ac, decided)) {
                continue;
            }
            Object parent = ac.getParent();
            // This is the parent's live list, so the removal and insertion below change the tree
            // itself, not a copy.
            List<Object> holder = contentOf(parent);
            if (holder == null) {
                log.warn("mc:AlternateContent in " + (parent == null ? "null" : parent.getClass().getName())
                        + ", which holds no content list; left whole");
                continue;
            }
            // indexIn also matches a JAXBElement whose value is the marker, so a wrapped marker is
            // found and its wrapper is what gets removed. A marker listed twice in elements is
            // found the first time only; the second time it is already gone, gets -1 and is
            // skipped here.
            int i = indexIn(holder, ac);
            if (i < 0) {
                log.debug("mc:AlternateContent no longer in its parent's list; skipped");
                continue;
            }
            // Describe the location before anything is mutated.
            String container = elementName(parent, parent instanceof Child ? ((Child) parent).getParent() : null);
            // address walks upward from the parent through the positions of its ancestors, giving
            // the path of the list being edited.
            String parentPath = address(parent);
            // A marker with no branches at all has nothing to keep and is removed.
            Object chosen = ac.getChoice().isEmpty() && ac.getFallback() == null
                    ? NOTHING
                    : term.select(ac);
            // Removal leaves a record with a null branch and a count of 0. Items after the marker
            // shift down by one.
            if (chosen == NOTHING) {
                holder.remove(i);
                records.add(new ResolvedAlternateContent(ac, null, container, parentPath, i, 0));
            } else if (chosen == null) {
                // Marking the marker decided without changing anything also keeps every marker
                // nested inside its branches untouched. No record is added.
                decided.put(ac, Boolean.TRUE); // left in place
                continue;
            } else {
                // Anything that is not a Choice is treated as a Fallback here.
                List<Object> branch = chosen instanceof AlternateContent.Choice
                        ? ((AlternateContent.Choice) chosen).getAny()
                        : ((AlternateContent.Fallback) chosen).getAny();
                // Each item is bound against parent, the container that will hold it, not against
                // the branch it came from.
                List<Object> live = new ArrayList<>(branch.size());
                for (Object o : branch) {
                    live.add(bind(o, parent));
                }
                holder.remove(i);
                // Removing and then inserting at the same index keeps the branch order at the
                // marker's position. For example, a marker at index 2 whose Choice holds two
                // paragraphs leaves those paragraphs at 2 and 3, and the record shows index 2,
                // count 2. An empty branch acts like a removal but still records the chosen
                // branch.
                holder.addAll(i, live);
                records.add(new ResolvedAlternateContent(ac, chosen, container, parentPath, i, live.size()));
            }
            // Set after a splice or removal, so markers deeper in this subtree are skipped later.
            decided.put(ac, Boolean.TRUE);
        }
        return records;
    }

    /**
     * Counts ancestors through getParent, capped at 1024. A marker with no parent has depth 0; one
     * whose parent is a Body that itself has a parent has depth 2.
     */
    private static int depth(Object o) {
        int n = 0;
        Object p = o instanceof Child ? ((Child) o).getParent() : null;
        while (p != null && n < 1024) {
            n++;
            p = p instanceof Child ? ((Child) p).getParent() : null;
        }
        return n;
    }

    /**
     * The walk starts at the parent, so ac's own presence in decided is not tested; only a decided
     * ancestor causes a skip.
     */
    private static boolean insideDecided(AlternateContent ac, Map<Object, Boolean> decided) {
        Object p = ac.getParent();
        for (int i = 0; i < 1024 && p != null; i++) {
            if (decided.containsKey(p)) {
                return true;
            }
            p = p instanceof Child ? ((Child) p).getParent() : null;
        }
        return false;
    }

    /**
     * Binds an item promoted from a branch into {@code parent}: a w:sdt
     * DOM element is bound via {@link McBranchSdt}, a w:customXml DOM
     * element is bound as the customXml class fitting the container, and
     * any other DOM element is kept as it is with a warning. Anything not
     * a DOM element is returned unchanged.
     */
    private static Object bind(Object o, Object parent) {
        // Items that are already bound objects, or JAXBElements, pass through unchanged; only raw
        // DOM elements need binding.
        if (!(o instanceof Element)) {
            return o;
        }
        Element el = (Element) o;
        if (McBranchSdt.isBranchSdt(el)) {
            try {
                // A fresh unmarshaller is made for each sdt. Its listener must be the
                // McBranchSdt.Collector that rebindAll is given below.
                Unmarshaller u = McBranchSdt.unmarshaller(Context.jc);
                // Binding, then rebindAll over what the listener collected, then wrapFor for the
                // parent: this is the order the three McBranchSdt calls are made in.
                Object bound = McBranchSdt.bind(el, parent, u);
                McBranchSdt.rebindAll((McBranchSdt.Collector) u.getListener(), u);
                return McBranchSdt.wrapFor(bound, parent);
            } catch (Exception e) {
                log.warn("w:sdt promoted from an mc:AlternateContent branch could not be bound; left as a DOM element: "
                        + e.getMessage());
                // On any failure, McBranchSdt.restore supplies the DOM element that goes into the
                // list instead.
                return McBranchSdt.restore(el);
            }
        }
        if (W_NS.equals(el.getNamespaceURI()) && "customXml".equals(el.getLocalName())) {
            // The bound class follows the receiving container: row containers get CTCustomXmlRow,
            // cell containers CTCustomXmlCell, and every other parent CTCustomXmlBlock.
            Class<?> type = isRowContainer(parent) ? CTCustomXmlRow.class
                    : isCellContainer(parent) ? CTCustomXmlCell.class
                    : CTCustomXmlBlock.class;
            try {
                // Unmarshalling to a declared type yields a JAXBElement; only its value is kept
                // here and then rewrapped under the w:customXml name below.
                Object value = Context.jc.createUnmarshaller().unmarshal(el, type).getValue();
                // Wrapped as w:customXml so the element name survives in the content list.
                return new JAXBElement<Object>(
                        new QName(W_NS, "customXml"),
                        (Class<Object>) type,
                        value);
            } catch (Exception e) {
                log.warn("w:customXml promoted from an mc:AlternateContent branch could not be bound as "
                        + type.getSimpleName() + "; left as a DOM element: " + e.getMessage());
                // The original DOM element is returned, so the content still appears in the list,
                // unbound.
                return o;
            }
        }
        // Any other DOM element is spliced in as it came from the branch.
        log.warn("DOM element " + el.getNodeName()
                + " promoted from an mc:AlternateContent branch, as it is");
        return o;
    }

    /**
     * The <b>live</b> content list of a container: {@code null} when
     * the object holds no list of its own.
     */
    public static List<Object> contentOf(Object container) {
        // The order of checks matters: anything implementing ContentAccessor is answered by
        // getContent first. An sdt is answered by its sdtContent list and a textbox by its
        // txbxContent list, and either gives null when that inner part is null. Footnotes,
        // endnotes and comments give their note lists, so address can index a note within its
        // part.
        Object c = XmlUtils.unwrap(container);
        if (c instanceof ContentAccessor) {
            return ((ContentAccessor) c).getContent();
        }
        if (c instanceof List) {
            return (List<Object>) c;
        }
        if (c instanceof AlternateContent.Choice) {
            return ((AlternateContent.Choice) c).getAny();
        }
        if (c instanceof AlternateContent.Fallback) {
            return ((AlternateContent.Fallback) c).getAny();
        }
        if (c instanceof CTFtnEdn) {
            return ((CTFtnEdn) c).getContent();
        }
        if (c instanceof Comments.Comment) {
            return ((Comments.Comment) c).getContent();
        }
        if (c instanceof CTCustomXmlBlock) return ((CTCustomXmlBlock) c).getContent();
        if (c instanceof CTCustomXmlRow) return ((CTCustomXmlRow) c).getContent();
        if (c instanceof CTCustomXmlCell) return ((CTCustomXmlCell) c).getContent();
        if (c instanceof SdtElement) {
            return ((SdtElement) c).getSdtContent() == null ? null
                    : ((SdtElement) c).getSdtContent().getContent();
        }
        if (c instanceof SdtContent) {
            return ((SdtContent) c).getContent();
        }
        if (c instanceof CTTextbox) {
            return ((CTTextbox) c).getTxbxContent() == null ? null
                    : ((CTTextbox) c).getTxbxContent().getContent();
        }
        if (c instanceof CTFootnotes) return (List<Object>) (List<?>) ((CTFootnotes) c).getFootnote();
        if (c instanceof CTEndnotes) return (List<Object>) (List<?>) ((CTEndnotes) c).getEndnote();
        if (c instanceof Comments) return (List<Object>) (List<?>) ((Comments) c).getComment();
        return null;
    }

    /** Index of {@code o} in {@code list} by identity, either as the item itself or as the value of a JAXBElement item; -1 if absent. */
    private static int indexIn(List<Object> list, Object o) {
        // Identity, not equals, so a distinct but equal object is never taken for o. The first
        // match wins.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == o) {
                return i;
            }
            if (list.get(i) instanceof JAXBElement
                    && ((JAXBElement<?>) list.get(i)).getValue() == o) {
                return i;
            }
        }
        return -1;
    }

    /* ====================== naming and addresses ====================== */

    /**
     * A {@code /}-joined XPath-like address of {@code o}, root
     * first, each step named by {@link #elementName} and indexed by its
     * position in the parent's content list where it has one.
     * Diagnostic only.
     */
    public static String address(Object o) {
        // Segments are prepended, so the root comes first. The walk is capped at 1024 steps.
        List<String> segments = new ArrayList<>();
        Object x = o;
        for (int i = 0; x != null && i < 1024; i++) {
            Object parent = x instanceof Child ? ((Child) x).getParent() : null;
            // When the parent is a JAXBElement wrapping x, the wrapper is passed over so the step
            // is named and indexed in the real container's list. indexIn and elementName then find
            // x through the wrapper, giving a step such as name[3].
            if (parent instanceof JAXBElement
                    && ((JAXBElement<?>) parent).getValue() == x) {
                parent = parent instanceof Child ? ((Child) parent).getParent() : null;
            }
            String name = elementName(x, parent);
            List<Object> sib = parent == null ? null : contentOf(parent);
            int idx = sib == null ? -1 : indexIn(sib, x);
            // A step whose parent has no content list, or does not list it, gets no index.
            segments.add(0, idx >= 0 ? name + "[" + idx + "]" : name);
            x = parent;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : segments) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * The XML element name of {@code o} relative to {@code parent}: the
     * name of a JAXBElement in the parent's content holding {@code o}, the
     * name of {@code o} itself if it is a JAXBElement, the name declared
     * on the parent's field holding it, a fixed name for known WML
     * classes, the class's {@code @XmlRootElement}, or else the simple
     * class name.
     */
    static String elementName(Object o, Object parent) {
        // Looking for a wrapper in the parent's list first gives the element name actually used
        // there, which tells apart elements sharing one class.
        List<Object> sib = parent == null ? null : contentOf(parent);
        if (sib != null) {
            for (Object s : sib) {
                if (s instanceof JAXBElement
                        && ((JAXBElement<?>) s).getValue() == o) {
                    return prefixed(((JAXBElement<?>) s).getName());
                }
            }
        }
        if (o instanceof JAXBElement) {
            return prefixed(((JAXBElement<?>) o).getName());
        }
        // Falls back to reflection over the parent's fields, so a child held in a plain field,
        // such as a property object, still gets its declared name.
        QName declared = parent == null ? null : declaredName(parent, o);
        if (declared != null) {
            return prefixed(declared);
        }
        // An endnote is named only under CTEndnotes; every other parent gives the footnote name.
        if (o instanceof CTFtnEdn) {
            if (parent instanceof CTEndnotes){
                return "w:endnote";
            } else if (parent instanceof CTFootnotes){
                return "w:footnote";
            } else {
                return "w:footnote";
            }
        }
        if (o instanceof Comments.Comment) {
            return "w:comment";
        }
        if (o instanceof Tc) {
            return "w:tc";
        }
        if (o instanceof Tr) {
            return "w:tr";
        }
        if (o instanceof Tbl) {
            return "w:tbl";
        }
        if (o instanceof Body) {
            // The same Body class is named w:docPartBody under a CTDocPart.
            return parent instanceof CTDocPart ? "w:docPartBody" : "w:body";
        }
        if (o instanceof SdtContentBlock
                || o instanceof CTSdtContentRow
                || o instanceof CTSdtContentCell) {
            return "w:sdtContent";
        }
        if (o instanceof CTCustomXmlBlock
                || o instanceof CTCustomXmlRow
                || o instanceof CTCustomXmlCell) {
            return "w:customXml";
        }
        if (o instanceof CTTxbxContent) {
            return "w:txbxContent";
        }
        // A namespace of "##default" is resolved through the package's @XmlSchema, or to ""
        // without one, in which case prefixed returns the local name alone.
        XmlRootElement root = o.getClass().getAnnotation(XmlRootElement.class);
        if (root != null) {
            String ns = root.namespace();
            if ("##default".equals(ns)) {
                XmlSchema sch = o.getClass().getPackage() == null ? null
                        : o.getClass().getPackage().getAnnotation(XmlSchema.class);
                ns = sch == null ? "" : sch.namespace();
            }
            return prefixed(new QName(ns, root.name()));
        }
        // Last resort: the unprefixed simple class name.
        return o.getClass().getSimpleName();
    }

    /**
     * The declared XML name of {@code o} as held by a field of
     * {@code parent}: the name of a JAXBElement in a list field wrapping
     * {@code o}, or the field's {@code @XmlElement}/{@code @XmlElements}
     * name, falling back to the field name. {@code null} if no field
     * holds {@code o} or the field's annotations give no name.
     */
    private static QName declaredName(Object parent, Object o) {
        // Walks the class and its superclasses up to Object, reading instance fields only. A field
        // that cannot be made accessible or read is skipped.
        Object p = XmlUtils.unwrap(parent);
        for (Class<?> c = p.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                boolean held;
                Object v;
                try {
                    f.setAccessible(true);
                    v = f.get(p);
                    held = v == o;
                } catch (Exception e) {
                    continue;
                }
                // In list fields an identity match marks the field as holding o. A JAXBElement
                // wrapping o returns that wrapper's name at once, without reading field
                // annotations.
                if (!held && v instanceof java.util.List) {
                    for (Object item : (java.util.List<?>) v) {
                        if (item == o) {
                            held = true;
                            break;
                        }
                        if (item instanceof JAXBElement && ((JAXBElement<?>) item).getValue() == o) {
                            return ((JAXBElement<?>) item).getName();
                        }
                    }
                }
                if (held) {
                    XmlElement xe = f.getAnnotation(XmlElement.class);
                    XmlElements xes = f.getAnnotation(XmlElements.class);
                    // With @XmlElements, the first entry whose type is the default or matches o's
                    // class is used.
                    if (xe == null && xes != null) {
                        for (XmlElement x : xes.value()) {
                            if (x.type() == XmlElement.DEFAULT.class || x.type().isInstance(o)) {
                                xe = x;
                                break;
                            }
                        }
                    }
                    // These annotations give no element name for the field itself.
                    if (xe == null && (f.getAnnotation(XmlElementRef.class) != null
                            || f.getAnnotation(XmlElementRefs.class) != null
                            || f.getAnnotation(XmlAnyElement.class) != null
                            || f.getAnnotation(XmlAttribute.class) != null
                            || f.getAnnotation(XmlTransient.class) != null)) {
                        return null;
                    }
                    // A missing annotation or a name of "##default" takes the Java field name. The
                    // namespace then comes from the declaring class's package @XmlSchema, or ""
                    // without one.
                    String local = (xe == null || "##default".equals(xe.name())) ? f.getName() : xe.name();
                    String ns = xe == null ? "##default" : xe.namespace();
                    if ("##default".equals(ns)) {
                        XmlSchema sch = c.getPackage() == null ? null
                                : c.getPackage().getAnnotation(XmlSchema.class);
                        ns = sch == null ? "" : sch.namespace();
                    }
                    return new QName(ns, local);
                }
            }
        }
        return null;
    }

    /**
     * {@code prefix:local} using the preferred prefix from
     * {@link NamespacePrefixMappings#getPreferredPrefixStatic}, or the
     * local name alone when there is no namespace or no prefix.
     */
    private static String prefixed(QName q) {
        String ns = q.getNamespaceURI();
        // No namespace means no prefix; the local name stands alone.
        if (ns == null || ns.isEmpty()) {
            return q.getLocalPart();
        }
        // The prefix comes only from NamespacePrefixMappings' preferred prefix for this namespace;
        // an empty or null result falls back to the local name.
        String prefix = NamespacePrefixMappings.getPreferredPrefixStatic(ns, null, true);
        return (prefix == null || prefix.isEmpty())
                ? q.getLocalPart()
                : prefix + ":" + q.getLocalPart();
    }

    /* ====================== mc:Ignorable coverage ====================== */

    /**
     * Every prefix the selected Choices of {@code resolved} require,
     * in order, mapped to the preferred prefix for its namespace where
     * one is known.
     */
    public static Set<String> ignorablePrefixes(List<ResolvedAlternateContent> resolved) {
        // LinkedHashSet keeps first-seen order and drops repeats across records. Only records
        // whose branch is a Choice count, so Fallbacks and removals add nothing.
        Set<String> prefixes = new LinkedHashSet<>();
        for (ResolvedAlternateContent r : resolved) {
            if (!(r.getBranch() instanceof AlternateContent.Choice)) {
                continue;
            }
            AlternateContent.Choice c = (AlternateContent.Choice) r.getBranch();
            String requires = c.getRequires();
            if (requires == null || requires.trim().isEmpty()) {
                continue;
            }
            // Requires lists prefixes separated by whitespace; "a b" gives two names, and
            // surrounding spaces are trimmed first.
            String[] names = requires.trim().split("\\s+");
            // Namespace URIs of the Requires prefixes, positionally; the name
            // itself is used where no URI is known or no preferred prefix exists.
            List<String> uris = McSelection.requiresNamespaces(c);
            for (int i = 0; i < names.length; i++) {
                // Names and URIs are paired by position. When there are fewer URIs than names, the
                // later names have no URI and are added as written.
                String uri = i < uris.size() ? uris.get(i) : null;
                String conventional = uri == null ? null
                        : NamespacePrefixMappings.getPreferredPrefixStatic(uri, names[i], true);
                // A name whose namespace has a different preferred prefix is added under that
                // preferred prefix, so the result matches how the namespace is normally written.
                prefixes.add((conventional == null || conventional.isEmpty()) ? names[i] : conventional);
            }
        }
        return prefixes;
    }

    /**
     * The root element's {@code mc:Ignorable}, read through its {@code getIgnorable()} method
     * if it has one, else null.
     */
    public static String ignorableOf(Object root) {
        root = XmlUtils.unwrap(root);
        if (root == null) {
            return null;
        }
        try {
            Object v = root.getClass().getMethod("getIgnorable").invoke(root);
            return v instanceof String ? (String) v : null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            log.warn("getIgnorable on " + root.getClass().getName() + ": " + e);
            return null;
        }
    }

    /**
     * Adds {@code prefixes} to the root element's {@code mc:Ignorable},
     * through its {@code setIgnorable(String)} method if it has one.
     *
     * @return {@code true} if {@code mc:Ignorable} actually changed
     */
    public static boolean addIgnorable(Object root, Collection<String> prefixes) {
        // Unwrapping lets a JAXBElement root be passed. With nothing to add, false is returned and
        // nothing is read or written.
        root = XmlUtils.unwrap(root);
        if (root == null || prefixes == null || prefixes.isEmpty()) {
            return false;
        }
        // Existing tokens go in first, so their order is kept and new prefixes are appended after
        // them; repeats collapse.
        String current = McSplice.ignorableOf(root);
        Set<String> tokens = new LinkedHashSet<>();
        if (current != null && !current.trim().isEmpty()) {
            tokens.addAll(Arrays.asList(current.trim().split("\\s+")));
        }
        int before = tokens.size();
        tokens.addAll(prefixes);
        // An unchanged size means every prefix was already listed, so there is nothing to write.
        if (tokens.size() == before) {
            return false; // all already listed
        }
        StringBuilder sb = new StringBuilder();
        for (String t : tokens) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(t);
        }
        try {
            // Reflection lets any root type with a public setIgnorable(String) take the
            // space-joined list. For example, current "a" plus {"b","a"} writes "a b".
            java.lang.reflect.Method setter = root.getClass().getMethod("setIgnorable", String.class);
            setter.invoke(root, sb.toString());
            return true;
        } catch (NoSuchMethodException e) {
            log.debug(root.getClass().getName()
                    + " has no setIgnorable(String); mc:Ignorable left as it is");
            return false;
        } catch (Exception e) {
            // Any failure inside the setter is logged and reported as no change.
            log.warn("setIgnorable on " + root.getClass().getName() + ": " + e);
            return false;
        }
    }
}
