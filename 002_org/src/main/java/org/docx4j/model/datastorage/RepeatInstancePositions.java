/*
 * Works out, for each repeat instance (a w:sdt whose tag has od:rptd and no placeholder key), its
 * 1-based position among the shown instances of its group and how many of them are shown. The
 * StAX, DOM and JAXB walkers each turn the part into paired startElement/endElement calls on one
 * Scanner. The Scanner keeps stacks of open elements and open instances, takes each sdt's tag and
 * id from its sdtPr, and marks an instance shown once real content starts inside it. It groups
 * instances as they close, and result() maps each key to {position, count}. An instance holds one
 * such walk as a Callable, runs it on the first get and keeps its map.
 */
package org.docx4j.model.datastorage;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchema;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.McMode;
import org.docx4j.jaxb.McTraversal;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SdtPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Where each repeat instance sits among the shown instances of its group,
 * for an od:RptPosCon.
 *
 * &lt;p&gt;The part is walked once, as a StAX stream (&lt;tt&gt;scan(XMLStreamReader)&lt;/tt&gt;),
 * as a DOM (&lt;tt&gt;scan(Node)&lt;/tt&gt;) or as a JAXB object graph
 * (&lt;tt&gt;scanJaxb&lt;/tt&gt;()), each handing every element to the same
 * &lt;tt&gt;Scanner&lt;/tt&gt; as a start and an end. The walk only happens when a
 * position is first asked for.
 */
final class RepeatInstancePositions {
	
    private static Logger log = LoggerFactory.getLogger(RepeatInstancePositions.class);
	
	private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	private static final String MC = "http://schemas.openxmlformats.org/markup-compatibility/2006";

	/**
	 * The elements walked through as if they weren't there: w:customXml,
	 * and mc:AlternateContent with its branches. They neither count as
	 * shown content nor are skipped.
	 */
	static boolean isLookedThrough(String ns, String lname) {
		// Namespace and local name must both match, so a customXml or Choice element in any other
		// namespace counts as content.
		if (W.equals(ns))    return "customXml".equals(lname);
		if (MC.equals(ns))   return "AlternateContent".equals(lname) || "Choice".equals(lname) || "Fallback".equals(lname);
		return false;
	}
	
	/**
	 * Checked only for the w: namespace; an element named here sets its whole subtree aside.
	 */
	static final Set<String> MARKS = new HashSet<String>(Arrays.asList(
	        "bookmarkStart", "bookmarkEnd",
	        "commentRangeStart", "commentRangeEnd",
	        "moveFromRangeStart", "moveFromRangeEnd",
	        "moveToRangeStart", "moveToRangeEnd",
	        "customXmlInsRangeStart", "customXmlInsRangeEnd",
	        "customXmlDelRangeStart", "customXmlDelRangeEnd",
	        "customXmlMoveFromRangeStart", "customXmlMoveFromRangeEnd",
	        "customXmlMoveToRangeStart", "customXmlMoveToRangeEnd",
	        "permStart", "permEnd",
	        "proofErr"));

	/**
	 * The matching key for a w:id value: trimmed, and normalized as an
	 * integer where it is one, so leading zeroes don't matter; otherwise
	 * the trimmed text itself. Null for a missing or empty value.
	 */
	static Object idKey(String lexical) {
		if (lexical == null) return null;
		lexical = lexical.trim();
		if (lexical.isEmpty()) return null;
		try {
			// For example "007" and " 7 " both give "7", and "-012" gives "-12"; "a1" fails to
			// parse and stays "a1". The key is always a String or null.
			return new BigInteger(lexical).toString();
		} catch (NumberFormatException e) {
			return lexical;
		}
	}
	
	/**
	 * Sentinel for a key shared by instances at different positions: no
	 * position is given for it.
	 */
	private static final int[] AMBIGUOUS = new int[0];

	/**
	 * Works out, from element starts and ends, which sdts are repeat
	 * instances, which of them hold shown content, and how they group.
	 */
	static final class Scanner {

		/**
		 * The parent is the number of the element that encloses the w:sdt, or -1 at the top; it
		 * becomes part of the group key.
		 */
		private static final class Sdt {
			final int parent;
			String tag;
			Object key;
			boolean classified, instance, placeholder;
			// open: its content is being walked;
			// shown: it holds content that counts as shown
			boolean open, shown;

			Sdt(int parent) {
				this.parent = parent;
			}
		}

		/**
		 * An open element: the sdt that opened at it, if any; otherwise the
		 * sdt whose sdtPr it is, if any; otherwise whether it is set aside.
		 */
		private static final class Element {
			/**
			 * Numbers come from next in start order, so they are unique within one Scanner and
			 * tell sibling groups under different elements apart.
			 */
			final int number;
			Sdt sdt;
			Sdt sdtPrOf;
			boolean skip;

			Element(int number) {
				this.number = number;
			}
		}

		/**
		 * Innermost element on top; every startElement must be matched by one endElement for the
		 * pops to line up.
		 */
		private final ArrayDeque<Element> open = new ArrayDeque<Element>();
		/**
		 * Only instances are pushed, so content inside a plain or non-instance sdt counts for the
		 * nearest enclosing instance.
		 */
		private final ArrayDeque<Sdt> openInstances = new ArrayDeque<Sdt>();
		// instances grouped by their parent element and their tag
		private final Map<String, List<Sdt>> groups = new LinkedHashMap<String, List<Sdt>>();
		private int next = 0;

		/**
		 * Branch order matters: a set-aside parent is tested first, so nothing under it is
		 * recorded, not even a nested sdt, which is then never grouped.
		 */
		void startElement(String ns, String lname, String valAttr) {
			Element parent = open.peek();
			Element e = new Element(next++);

			// anything set aside is set aside for good
			if (parent != null && parent.skip) {
				e.skip = true;
				
			// a w:sdt
			} else if (W.equals(ns) && "sdt".equals(lname)) {
				e.sdt = new Sdt(parent == null ? -1 : parent.number);

			// its sdtPr collects its tag and id...
			} else if (parent != null && parent.sdt != null && W.equals(ns) && "sdtPr".equals(lname)) {
				e.sdtPrOf = parent.sdt;

			// ...before its content is reached
			} else if (parent != null && parent.sdt != null && W.equals(ns) && "sdtContent".equals(lname)) {
				Sdt sdt = parent.sdt;
				// By the time w:sdtContent starts, a preceding sdtPr has been walked.
				// Classification is fixed at this first call, so a w:tag seen only after the
				// content is ignored.
				classify(sdt);
				if (sdt.placeholder) {
					// a placeholder's content is never shown
					e.skip = true;
				} else if(sdt.instance) {
					// Guards against a second w:sdtContent pushing the same sdt twice, since
					// endElement pops it only once.
					if (!sdt.open) {
						sdt.open = true;
						openInstances.push(sdt);
					}
				}
				
			// any other w: child of an sdt, such as w:sdtEndPr
			} else if (parent != null && parent.sdt != null && W.equals(ns)) {
				e.skip = true;
				
			// inside w:sdtPr: the first w:tag and w:id values
			} else if (parent != null && parent.sdtPrOf != null) {
				// Only the first tag and id are kept, because the field is no longer null after
				// that; a key already set through sdtKey also blocks w:id.
				if (W.equals(ns) && "tag".equals(lname) && parent.sdtPrOf.tag == null) {
					parent.sdtPrOf.tag = valAttr;
				} else if (W.equals(ns) && "id".equals(lname) && parent.sdtPrOf.key == null) {
					parent.sdtPrOf.key = idKey(valAttr);
				}
				// Every child of sdtPr is set aside, so tag, id and other properties never count
				// as shown content.
				e.skip = true;

			// w:customXmlPr holds properties, not content
			} else if (W.equals(ns) && "customXmlPr".equals(lname)) {
				e.skip = true;
				
			// anything not looked through is either a mark or content
			} else if (!isLookedThrough(ns, lname)) {
				if ( W.equals(ns) && MARKS.contains(lname)) {
					// range and proofing marks don't count as shown content
					e.skip = true;
				} else {
	                // Only the innermost open instance is marked here; outer ones learn of it when
	                // the inner one closes. E.g. instance A holds instance B, which holds a w:p:
	                // the w:p start marks B, and B's end marks A.
	                Sdt instance = openInstances.peek();
	                if (instance != null) {
	                        instance.shown = true;
	                }
				}
			}

			open.push(e);
		}

		/**
		 * Must come right after startElement for a w:sdt, while that element is on top; a set-aside
		 * sdt has no Sdt recorded, so its key is dropped.
		 */
		void sdtKey(Object key) {
			Sdt sdt = open.peek().sdt;
			if (sdt != null) sdt.key = key;
		}

		void endElement() {
			Element e = open.pop();
			Sdt sdt = e.sdt;
			if (sdt == null) return;

			// Classifies again for an sdt that had no w:sdtContent and so was never classified.
			classify(sdt);
			if (!sdt.instance)  return;  // not a repeat instance

			// Nested instances have already closed and been popped, so the top of the stack is
			// this sdt.
			if (sdt.open) openInstances.pop();
			if (sdt.shown) {
				Sdt surround = openInstances.peek();
				if (surround != null) surround.shown = true;
			}
			// group by parent element and tag
			String group = sdt.parent + "\0" + sdt.tag;
			List<Sdt> instances = groups.get(group);
			if(instances == null) {
				instances = new ArrayList<Sdt>();
				groups.put(group, instances);
			}
			instances.add(sdt);
		}

		/**
		 * A null tag leaves the sdt as neither placeholder nor instance, for good, since
		 * classified is already set.
		 */
		private static void classify(Sdt sdt) {
			if (sdt.classified) return;
			sdt.classified = true;

			if (sdt.tag == null) return;
			// the tag is a query string
			HashMap<String, String> map = QueryString.parseQueryString(sdt.tag, true);

			sdt.placeholder = (map.containsKey("od:resultConditionFalse")
					|| map.containsKey("od:resultRepeatZero"));
			sdt.instance = !sdt.placeholder && map.containsKey("od:rptd");
		}

		/**
		 * Example: a group whose instances are shown, hidden, shown gives {1,2}, {0,2}, {2,2}. A
		 * group with none shown gives {0,0} to each.
		 */
		Map<Object, int[]> result() {
	        // within each group, number the shown instances and count them;
	        // an instance not shown gets position 0
	        Map<Object, int[]> result = new HashMap<Object, int[]>();
	        int unkeyed = 0, ambiguous = 0;
	        for (List<Sdt> instances : groups.values()) {
	            int last = 0;
	            for (Sdt sdt : instances) {
	                if(sdt.shown) last++;
	            }

	            int position = 0;
	            for (Sdt sdt : instances) {
	                int[] value = {sdt.shown ?(++position):0, last};
	                if (sdt.key == null) {
	                	// nothing to key the position on
	                	unkeyed++;
						continue;
	                }
					// The result map is shared by all groups, so keys are compared across groups
					// too. Equal arrays under one key are kept. A differing one turns the key
					// AMBIGUOUS, and since AMBIGUOUS never equals a real value, each later clash
					// keeps it so and adds to the count.
					int[] existing = result.put(sdt.key, value);
					if (existing != null && !Arrays.equals(existing, value)) {
						// a key shared by instances at different positions
						result.put(sdt.key, AMBIGUOUS);
						ambiguous++;
					}
	            }
	        }
	        if (unkeyed > 0 || ambiguous > 0) {
        		log.warn(unkeyed + " repeat instance(s) with no w:id, and " + ambiguous
        				+ " sharing a w:id with another: an od:RptPosCon in one of them is kept"
        				+ " whatever its position");
	        }
			return result;
		}
	}

	/** Walks the part as a StAX stream, element by element. */
	static Map<Object, int[]> scan(XMLStreamReader xmlr) throws XMLStreamException {
		Scanner scanner = new Scanner();
		// next() is called before anything is read, so the reader's current event is not fed; only
		// start and end events reach the scanner.
		while(xmlr.hasNext()) {
			int event = xmlr.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				String lname = xmlr.getLocalName();
				// The val attribute is read only for elements named tag or id; the scanner checks
				// their namespace.
				scanner.startElement(xmlr.getNamespaceURI(), lname,
						("tag".equals(lname) || "id".equals(lname)) ? xmlr.getAttributeValue(W, "val") : null);
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				scanner.endElement();
			}
		}
		return scanner.result();		
	}

	/** Walks the part as a DOM, element by element. */
	static Map<Object, int[]> scan(Node root) {
		Scanner scanner = new Scanner();
		feed(scanner, root);
		return scanner.result();
	}

	/**
	 * A non-element root such as a Document feeds only its children. Text and other nodes are
	 * never fed, so an instance counts as shown only when it holds an element that counts as
	 * content.
	 */
	private static void feed(Scanner scanner, Node node) {
		boolean element = node.getNodeType() == Node.ELEMENT_NODE;
		if (element) {
			String lname = node.getLocalName();
			String valAttr = null;
			if ("tag".equals(lname) || "id".equals(lname)) {
				Attr attr = ((org.w3c.dom.Element) node).getAttributeNodeNS(W, "val");
				valAttr = (attr == null) ? null : attr.getValue();
			}
			scanner.startElement(node.getNamespaceURI(), lname, valAttr);
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// only element children count
			short type = child.getNodeType();
			if ((type == Node.ELEMENT_NODE)) {
				feed(scanner, child);
			}
		}
		if (element) scanner.endElement();
	}

	/** Walks the part as its JAXB object graph, in place. */
	static Map<Object, int[]> scanJaxb(Object root) {
		Scanner scanner = new Scanner();
		feedJaxb(scanner, root);
		return scanner.result();
	}

	private static void feedJaxb(Scanner scanner, Object wrapped) {
		// The name is later taken from the wrapper, so a JAXBElement's QName survives the
		// unwrapping.
		Object o = XmlUtils.unwrap(wrapped);
		if (o == null) return;

		// Only the tag is fed, never w:id, and the key is the SdtElement object itself, so get has
		// to be called with that same object.
		if (o instanceof SdtElement) {
			// fed as w:sdt, w:sdtPr with its w:tag, and w:sdtContent;
			// the sdt object itself is its key
			SdtElement sdt = (SdtElement)o;
			scanner.startElement(W, "sdt", null);
			scanner.sdtKey(sdt);
			SdtPr sdtPr = sdt.getSdtPr();
			if (sdtPr != null) {
				scanner.startElement(W, "sdtPr", null);
				if (sdtPr.getTag() != null) {
					scanner.startElement(W, "tag", sdtPr.getTag().getVal());
					scanner.endElement();
				}
				scanner.endElement();
			}
			if (sdt.getSdtContent() != null) {
				scanner.startElement(W, "sdtContent", null);
				for(Object child : sdt.getSdtContent().getContent()) {
					feedJaxb(scanner, child);
				}
				scanner.endElement();
			}
			scanner.endElement();
			return;
		}

		if (o instanceof Node) {
			// a DOM node within the graph is walked as a DOM
			feed(scanner, (Node)o);
			return;
		}

		// Any object whose name is neither a w: nor an mc: one counts as content, including
		// objects named only by their class.
		String[] name = nameOf(wrapped, o);
		scanner.startElement(name[0], name[1], null);
		
		// the children as TraversalUtil sees them, in McMode.ALL
		List<Object> children = McTraversal.getChildrenImpl(o, McMode.ALL);
		// A null list is treated as a leaf, and its start and end are still fed.
		if (children!=null) {

			for (Object child : children) {
				feedJaxb(scanner, child);
			}

		}
		
		scanner.endElement();
	}

	/**
	 * Only names from the annotation path are cached; JAXBElement names and Choice/Fallback are
	 * built on each call.
	 */
	private static final ConcurrentHashMap<Class<?>, String[]> NAMES = new ConcurrentHashMap<Class<?>, String[]>();

	private static String[] nameOf(Object wrapped, Object o) {
		// a JAXBElement names its element
		if (wrapped instanceof JAXBElement<?>) {
			QName name = ((JAXBElement<?>)wrapped).getName();
			return new String[] {name.getNamespaceURI(), name.getLocalPart()};
		}
		// mc:Choice / mc:Fallback
		if (o instanceof AlternateContent.Choice) return new String[] {MC, "Choice"};
		if (o instanceof AlternateContent.Fallback) return new String[] {MC, "Fallback"};

		// otherwise the class's @XmlRootElement, cached per class
		Class<?> clazz = o.getClass();
		String[] name = NAMES.get(clazz);
		if (name == null) {
			XmlRootElement root = clazz.getAnnotation(XmlRootElement.class);
			if (root == null) {
				// With no @XmlRootElement the name is the class name in the empty namespace, which
				// never matches W, so the object counts as content.
				name = new String[] {"", clazz.getName()};
			} else {
				String ns = root.namespace();
				// "##default" takes the namespace from the package's @XmlSchema; with no package
				// or annotation it is the empty namespace.
				if ("##default".equals(ns)) {
					XmlSchema schema = clazz.getPackage() == null ? null : clazz.getPackage().getAnnotation(XmlSchema.class);
					ns = (schema == null) ? "" : schema.namespace();
				}
				name = new String[] {ns, root.name()};
			}
			NAMES.put(clazz, name);
		} 
		return name;
	}
	
	final Map<String,BitSet> conditionCache = new HashMap<String, BitSet>();
	/**
	 * Run at most once, by the first get, then dropped.
	 */
	private Callable<Map<Object, int[]>> scan;
	private Map<Object, int[]> positions;

	RepeatInstancePositions(Callable<Map<Object, int[]>> scan) {
		this.scan = scan;
	}

	/**
	 * Returns {position, count}, or null for a null key, an unknown key or an ambiguous one.
	 */
	int[] get(Object key) {
		if (positions == null) {
			try {
				positions = scan.call();
			} catch (Exception e) {
				// no position is known, so no od:RptPosCon is dropped
				log.error("Couldn't work out the repeat instances' positions; each od:RptPosCon is kept", e);
				// After a failure every get returns null, and the walk is not retried because scan
				// is cleared just below.
				positions = new HashMap<Object, int[]>();
			}
			scan = null;
		}
		if (key == null) return null;
		int[] result = positions.get(key);
		// AMBIGUOUS is matched by identity, so only the sentinel itself is hidden.
		return (result == AMBIGUOUS) ? null : result;
	}
}
