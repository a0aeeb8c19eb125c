package org.docx4j.model.revisions;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.docx4j.jaxb.McPurpose;
import org.docx4j.jaxb.McSelection;
import org.docx4j.jaxb.McSplice;
import org.docx4j.math.CTCtrlPr;
import org.docx4j.math.CTOMath;
import org.docx4j.math.CTOMathPara;
import org.docx4j.math.CTR;
import org.docx4j.mce.AlternateContent;
import org.docx4j.wml.Body;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTCustomXmlBlock;
import org.docx4j.wml.CTCustomXmlCell;
import org.docx4j.wml.CTCustomXmlRow;
import org.docx4j.wml.CTCustomXmlRun;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTMathRunTrackChange;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSdtRow;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTSmartTagRun;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.Comments;
import org.docx4j.wml.DelText;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.RunTrackChange;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

/**
 * Generic traversal over the JAXB object graph of an OOXML document, without
 * knowing which part type we are looking at. It follows every declared field of
 * JAXB objects, recurses into those and reports the {@code r:id} values in use.
 * It also knows the WML content model: content controls, the selected
 * {@code alternateContent} branch and revisions.
 */
final class Trees {

	static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	static final String R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	private Trees() {
	}

	/** A JAXB element and its value are the same node. */
	static Object unwrap(Object o) {
		return o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
	}

	/** Local name of every item as the schema calls it ("ins", "del", "r", ...). */
	private static final Map<Class<?>, String> ROOT_NAMES = new ConcurrentHashMap<>();

	static String name(Object o) {
		if (o instanceof JAXBElement<?>) {
			return ((JAXBElement<?>) o).getName().getLocalPart();
		}
		if (o == null) {
			return "";
		}
		// The root name is cached per class; a class without @XmlRootElement maps to "" and so
		// needs its JAXBElement wrapper to be named.
		return ROOT_NAMES.computeIfAbsent(o.getClass(), c -> {
			XmlRootElement root = c.getAnnotation(XmlRootElement.class);
			return root == null ? "" : root.name();
		});
	}

	/** Index by identity. */
	static int indexOf(List<Object> list, Object node) {
		if (list == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			// Compares by identity, so an equal but distinct item is not found.
			if (list.get(i) == node) {
				return i;
			}
		}
		return -1;
	}

	/** Sets the parent of an item, unwrapping a JAXB element first. */
	static void setParent(Object o, Object parent) {
		Object v = unwrap(o);
		if (v instanceof org.jvnet.jaxb2_commons.ppp.Child) {
			((org.jvnet.jaxb2_commons.ppp.Child) v).setParent(parent);
		}
	}

	static void setParents(Collection<Object> items, Object parent) {
		for (Object o : items) {
			setParent(o, parent);
		}
	}

	static Object parentOf(Object o) {
		Object v = unwrap(o);
		return v instanceof org.jvnet.jaxb2_commons.ppp.Child ? ((org.jvnet.jaxb2_commons.ppp.Child) v).getParent() : null;
	}

	/** Kind of revision. */
	enum Revision {
		INS, DEL, MOVE_FROM, MOVE_TO
	}

	// -- content model -----------------------------------------------------------

	/** Revision an item belongs to; null if it is not one. */
	static Revision revisionOf(Object o) {
		Object v = unwrap(o);
		if (v instanceof RunIns) {
			return Revision.INS;
		}
		if (v instanceof RunDel) {
			return Revision.DEL;
		}
		if (v instanceof RunTrackChange) {
			// moveFrom and moveTo share one class, so the element name decides which; a
			// RunTrackChange with any other name is not a revision.
			String n = name(o);
			if ("moveFrom".equals(n)) {
				return Revision.MOVE_FROM;
			}
			if ("moveTo".equals(n)) {
				return Revision.MOVE_TO;
			}
		}
		return null;
	}

	/** Run items of a branch. */
	@SuppressWarnings("deprecation")
	static List<Object> runItems(Object v) {
		if (v instanceof P) {
			return ((P) v).getContent();
		} else if (v instanceof RunIns) {
			return ((RunIns) v).getCustomXmlOrSmartTagOrSdt();
		} else if (v instanceof RunDel) {
			return ((RunDel) v).getCustomXmlOrSmartTagOrSdt();
		} else if (v instanceof RunTrackChange) {
			return ((RunTrackChange) v).getAccOrBarOrBox();
		} else if (v instanceof P.Hyperlink) {
			return ((P.Hyperlink) v).getContent();
		} else if (v instanceof SdtRun) {
			return sdtItems((SdtElement) v);
		} else if (v instanceof CTSmartTagRun) {
			return ((CTSmartTagRun) v).getContent();
		} else if (v instanceof CTCustomXmlRun) {
			return ((CTCustomXmlRun) v).getContent();
		} else if (v instanceof CTSimpleField) {
			return ((CTSimpleField) v).getContent();
		} else if (v instanceof P.Bdo) {
			return ((P.Bdo) v).getContent();
		} else if (v instanceof P.Dir) {
			return ((P.Dir) v).getContent();
		} else if (v instanceof AlternateContent) {
			return branchItems((AlternateContent) v);
		}
		return null;
	}

	/** Items of the branch currently effective for TEXT. */
	static List<Object> branchItems(AlternateContent ac) {
		Object branch = McSelection.selectedBranch(McPurpose.TEXT, ac);
		// Null when no branch is selected for text, so callers treat the alternateContent as
		// having no items.
		return branch == null ? null : McSplice.contentOf(branch);
	}

	/**
	 * "w14:paraId" of the last paragraph of an item list that has one, looking
	 * into the selected branch of an {@code alternateContent}.
	 */
	static String lastParaId(List<Object> items) {
		String id = null;
		for (Object o : items) {
			Object v = unwrap(o);
			// The last match wins; a branch without a paragraph id leaves the earlier result
			// unchanged.
			if (v instanceof P && ((P) v).getParaId() != null) {
				id = ((P) v).getParaId();
			} else if (v instanceof AlternateContent) {
				List<Object> branch = branchItems((AlternateContent) v);
				String inner = branch == null ? null : lastParaId(branch);
				if (inner != null) {
					id = inner;
				}
			}
		}
		return id;
	}

	/** Block items of a container. */
	static List<Object> blockItems(Object v) {
		if (v instanceof Body) {
			return ((Body) v).getContent();
		} else if (v instanceof Hdr) {
			return ((Hdr) v).getContent();
		} else if (v instanceof Ftr) {
			return ((Ftr) v).getContent();
		} else if (v instanceof CTFtnEdn) {
			return ((CTFtnEdn) v).getContent();
		} else if (v instanceof Comments.Comment) {
			return ((Comments.Comment) v).getContent();
		} else if (v instanceof Tc) {
			return ((Tc) v).getContent();
		} else if (v instanceof Tbl) {
			return ((Tbl) v).getContent();
		} else if (v instanceof Tr) {
			return ((Tr) v).getContent();
		} else if (v instanceof CTTxbxContent) {
			return ((CTTxbxContent) v).getContent();
		} else if (v instanceof SdtBlock || v instanceof CTSdtRow || v instanceof CTSdtCell) {
			return sdtItems((SdtElement) v);
		} else if (v instanceof CTCustomXmlBlock) {
			return ((CTCustomXmlBlock) v).getContent();
		} else if (v instanceof CTCustomXmlRow) {
			return ((CTCustomXmlRow) v).getContent();
		} else if (v instanceof CTCustomXmlCell) {
			return ((CTCustomXmlCell) v).getContent();
		} else if (v instanceof AlternateContent) {
			return branchItems((AlternateContent) v);
		}
		return null;
	}

	/** All children of a container. */
	static List<Object> children(Object v) {
		// Block containers are tried first; a class that is neither kind gives null.
		List<Object> block = blockItems(v);
		return block != null ? block : runItems(v);
	}

	private static List<Object> sdtItems(SdtElement sdt) {
		// A content control without sdtContent has no item list and yields null rather than an
		// empty list.
		return sdt.getSdtContent() == null ? null : sdt.getSdtContent().getContent();
	}

	/**
	 * List holder for insert/remove: For a content control this is the content.
	 */
	static Object listOwner(Object v) {
		// Items of a content control live in its sdtContent, so insertions and removals go there,
		// not to the control; this is null when that content is missing.
		return v instanceof SdtElement ? ((SdtElement) v).getSdtContent() : v;
	}

	/** Wrapper elements that hold content (content controls, custom XML). */
	static boolean isHolder(Object v) {
		return v instanceof SdtElement
				|| v instanceof CTCustomXmlRun
				|| v instanceof CTCustomXmlBlock
				|| v instanceof CTCustomXmlRow
				|| v instanceof CTCustomXmlCell;
	}

	/** Which state of the text is wanted. */
	enum View {
		ACCEPTED, ORIGINAL
	}

	// -- reading text -------------------------------------------------------------

	/**
	 * Text of a leaf item ({@code null} for non-text). {@code <w:delText>} is text
	 * too, so that the original view stays complete.
	 */
	static String itemText(Object o) {
		Object v = unwrap(o);
		String name = name(o);
		// A Text bound under another element name is not counted as text here, so only "t" and
		// "delText" produce text.
		if (v instanceof Text && ("t".equals(name) || "delText".equals(name))) {
			String s = ((Text) v).getValue();
			return s == null ? "" : s;
		} else if (v instanceof DelText) {
			String s = ((DelText) v).getValue();
			return s == null ? "" : s;
		} else if (v instanceof R.Tab || "tab".equals(name)) {
			return "\t";
		} else if (v instanceof Br || "br".equals(name) || "cr".equals(name)) {
			return "\n";
		} else if ("noBreakHyphen".equals(name)) {
			return "\u2011";
		} else if ("softHyphen".equals(name)) {
			return "\u00AD";
		} else if (v instanceof R.Sym) {
			String code = ((R.Sym) v).getChar();
			// Only a four-digit hex code becomes a character, so "F020" gives U+F020; anything
			// else contributes an empty string while still counting as text.
			return code != null && code.matches("[0-9A-Fa-f]{4}")
					? String.valueOf((char) Integer.parseInt(code, 16))
					: "";
		} else if (v instanceof org.docx4j.math.CTText) {
			String s = ((org.docx4j.math.CTText) v).getValue();
			return s == null ? "" : s;
		}
		return null;
	}

	/** Does the run contain actual text? */
	static boolean hasText(R run) {
		for (Object o : run.getContent()) {
			if (itemText(o) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Text under an item in the given view, following revisions, runs and math
	 * (including revisions inside math runs).
	 */
	static String text(Object o, View view) {
		StringBuilder out = new StringBuilder();
		appendText(o, view, out);
		return out.toString();
	}

	static void appendText(Object o, final View view, StringBuilder out) {
		Object v = unwrap(o);
		if (v instanceof R) {
			for (Object item : ((R) v).getContent()) {
				String s = itemText(item);
				if (s != null) {
					out.append(s);
				}
			}
		} else if (v instanceof CTR) {
			for (Object item : ((CTR) v).getContent()) {
				Object iv = unwrap(item);
				if (iv instanceof CTMathRunTrackChange) {
					boolean ins = "ins".equals(name(item));
					// Inside a math run an "ins" is shown only in the accepted view and anything
					// else (a deletion) only in the original view.
					if (ins == (view == View.ACCEPTED)) {
						for (Object inner : ((CTMathRunTrackChange) iv).getRest()) {
							appendText(inner, view, out);
						}
					}
				} else {
					String s = itemText(item);
					if (s != null) {
						out.append(s);
					}
				}
			}
		} else if (v instanceof CTOMath || v instanceof CTOMathPara
						   || (v != null && v.getClass().getPackage() == org.docx4j.math.CTR.class.getPackage())) {
			// math: generic walk; nested math runs append their own text, control properties are skipped
			walk(v, new Visitor() {
				@Override
				boolean enter(Object node, Object item) {
					// The root itself may be a math run; only nested ones are handed back to
					// appendText, which applies the view to their revisions, and the walk does not
					// descend into them a second time.
					if (node != v && node instanceof CTR) {
						appendText(node, view, out);
						return false;
					}
					// Revision wrappers around math content follow the same view rules as in text.
					Revision revision = revisionOf(item);
					if (revision != null && !shownIn(view, revision)) {
						return false;
					}
					// Control properties can hold their own revision marks and run properties,
					// which are not text, so the walk skips them.
					return !(node instanceof CTCtrlPr);
				}
			});
		} else {
			Revision revision = revisionOf(o);
			if (revision != null) {
				// Items that are not revisions are always shown.
				if (!shownIn(view, revision)) {
					return;
				}
			}
			List<Object> items = runItems(v);
			if (items != null) {
				for (Object item : items) {
					appendText(item, view, out);
				}
			}
		}
	}

	/** Accepted shows insertions and move targets; original shows deletions and move sources. */
	private static boolean shownIn(View view, Revision revision) {
		return view == View.ACCEPTED
					   ? (revision == Revision.INS || revision == Revision.MOVE_TO)
					   : (revision == Revision.DEL || revision == Revision.MOVE_FROM);
	}

	static String paragraphText(P p, View view) {
		return text(p, view);
	}

	// -- generic object graph -----------------------------------------------------

	abstract static class Visitor {
		/**
		 * @param value object to be visited
		 * @param item  list item or element it was reached through
		 *
		 * @return false: Do not descend (the visitor handles the node itself)
		 */
		boolean enter(Object value, Object item) {
			return true;
		}

		void relationship(String id) {
		}
	}

	/**
	 * Visits the JAXB object graph under root: every JAXB object is reported to
	 * the visitor, every string attribute in the relationships namespace (also
	 * inside DOM islands) as a relationship id.
	 */
	static void walk(Object root, Visitor visitor) {
		visit(root, root, visitor, 0);
	}

	/**
	 * Recursion stops silently past depth 400, so a deeper or cyclic graph is cut off there
	 * instead of overflowing the stack; the "parent" field is excluded by fieldsOf so
	 * back-references do not loop.
	 */
	private static void visit(Object item, Object value, Visitor visitor, int depth) {
		if (value == null || depth > 400) {
			return;
		}
		if (value instanceof JAXBElement) {
			visit(value, ((JAXBElement<?>) value).getValue(), visitor, depth + 1);
			return;
		}
		if (value instanceof List) {
			// Iterates over a copy so a visitor that inserts into or removes from this list while
			// it is being walked does not cause a ConcurrentModificationException.
			for (Object o : new ArrayList<>((List<?>) value)) {
				visit(o, unwrap(o), visitor, depth + 1);
			}
			return;
		}
		if (value instanceof org.w3c.dom.Node) {
			// DOM islands (wildcard content) can still carry relationship ids
			visitDom((org.w3c.dom.Node) value, visitor);
			return;
		}
		if (!isJaxb(value.getClass())) {
			return;
		}
		if (!visitor.enter(value, item)) {
			return;
		}
		for (Field f : fieldsOf(value.getClass())) {
			Object v;
			try {
				v = f.get(value);
			} catch (IllegalAccessException e) {
				continue;
			}
			if (v == null) {
				continue;
			}
			// Strings are never descended into; only those on an attribute in the relationships
			// namespace are reported, so element text and other attributes are ignored.
			if (v instanceof String) {
				XmlAttribute a = f.getAnnotation(XmlAttribute.class);
				if (a != null && R_NS.equals(a.namespace())) {
					visitor.relationship((String) v);
				}
				continue;
			}
			visit(v, v, visitor, depth + 1);
		}
	}

	private static void visitDom(org.w3c.dom.Node node, Visitor visitor) {
		if (node.getAttributes() != null) {
			for (int i = 0; i < node.getAttributes().getLength(); i++) {
				org.w3c.dom.Node a = node.getAttributes().item(i);
				if (R_NS.equals(a.getNamespaceURI())) {
					visitor.relationship(a.getNodeValue());
				}
			}
		}
		for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				visitDom(c, visitor);
			}
		}
	}

	/** Does recursing into JAXB objects of this class make sense? */
	private static boolean isJaxb(Class<?> c) {
		Package p = c.getPackage();
		// Only classes from these packages are walked; JDK and other library objects are not
		// entered.
		return p != null && (p.getName().startsWith("org.docx4j.")
									 || p.getName().startsWith("org.pptx4j.")
									 || p.getName().startsWith("org.xlsx4j.")
									 || p.getName().startsWith("org.opendope."));
	}

	/** Cached declared fields of a JAXB class without parent and scalars, super before sub. */
	private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();
	private static final Field[] NONE = new Field[0];

	static Field[] fieldsOf(Class<?> c) {
		return FIELDS.computeIfAbsent(c, k -> {
			List<Class<?>> chain = new ArrayList<>();
			// The chain is built from Object downwards so superclass fields come before subclass
			// fields.
			for (Class<?> x = k; x != null && x != Object.class; x = x.getSuperclass()) {
				chain.add(0, x);
			}
			List<Field> out = new ArrayList<>();
			for (Class<?> x : chain) {
				for (Field f : x.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || "parent".equals(f.getName())) {
						continue;
					}
					Class<?> t = f.getType();
					// Scalars cannot hold nested objects or relationship ids, so they are left out
					// of the walk.
					if (t.isPrimitive()
								|| Number.class.isAssignableFrom(t)
								|| t == Boolean.class
								|| t.isEnum()
								|| XMLGregorianCalendar.class.isAssignableFrom(t)
								|| t == QName.class
								|| t == byte[].class) {
						continue;
					}
					try {
						// A field that cannot be made accessible is dropped instead of failing the
						// whole class.
						f.setAccessible(true);
					} catch (RuntimeException e) {
						continue;
					}
					out.add(f);
				}
			}
			// All classes without walkable fields share the single empty array.
			return out.isEmpty() ? NONE : out.toArray(NONE);
		});
	}

	/** No declared field set and no scalar set. */
	static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		for (Field f : fieldsOf(o.getClass())) {
			Object v;
			try {
				v = f.get(o);
			} catch (IllegalAccessException e) {
				// A field that cannot be read counts as set, so the object is never wrongly
				// reported empty.
				return false;
			}
			// An empty list counts as unset, like null.
			if (v != null && !(v instanceof List && ((List<?>) v).isEmpty())) {
				return false;
			}
		}
		// scalar wrapper fields are left out by fieldsOf, so they are checked here
		for (Class<?> x = o.getClass(); x != null && x != Object.class; x = x.getSuperclass()) {
			for (Field f : x.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || "parent".equals(f.getName())) {
					continue;
				}
				Class<?> t = f.getType();
				// Only scalar wrapper types are checked here; primitives are skipped because they
				// always have a value and cannot show whether they were set.
				if (t.isPrimitive() || !(Number.class.isAssignableFrom(t)
												 || t == Boolean.class
												 || t.isEnum()
												 || XMLGregorianCalendar.class.isAssignableFrom(t)
												 || t == QName.class
												 || t == byte[].class)) {
					continue;
				}
				try {
					f.setAccessible(true);
					if (f.get(o) != null) {
						return false;
					}
				} catch (RuntimeException | IllegalAccessException ignore) {
					// An unreadable scalar also counts as set.
					return false;
				}
			}
		}
		return true;
	}
}
