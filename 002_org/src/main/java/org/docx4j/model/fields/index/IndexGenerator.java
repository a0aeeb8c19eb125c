package org.docx4j.model.fields.index;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.fields.FieldInstruction;
import org.docx4j.model.pagination.Paginate;
import org.docx4j.model.pagination.PaginateSettings;
import org.docx4j.model.pagination.PaginationMap;
import org.docx4j.model.structure.PageDimensions;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.toc.TocHelper;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTColumns;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTTabStop;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.STTabJc;
import org.docx4j.wml.STTabTlc;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tabs;
import org.docx4j.wml.Text;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the index at an INDEX field.
 * <p>
 * {@link #update()} builds a collated tree of terms from the {@code XE}
 * (index entry) fields elsewhere in the document, and replaces each
 * {@code INDEX} field's cached display with the generated entries.
 * <p>
 * Page numbers need each entry's paragraph placed on a page, so they are only
 * available under the FO PDF engine, via a {@link Pager} passed to the
 * constructor; otherwise entries carry no page numbers, only
 * cross-references ({@code \t} on an XE field).
 * <p>
 * Supported common switches: {@code \e} (number/title separator), {@code \l}
 * (separator between page numbers), {@code \k} (separator before a
 * cross-reference), {@code \g} (string linking a from-to page range, used
 * with {@code \r}), {@code \f} (only XE fields of this type), {@code \h} (put
 * a heading for each initial letter), {@code \p} (only index entries of these
 * letters), {@code \c} (number of columns).
 * <p>
 * {@code \r} (run-in) collapses an entry and all its subentries onto a single
 * line; subentries follow the topic after ": ", or after "; " when the topic
 * has page references or cross-references of its own.
 * <p>
 * With {@code \h}, an accented initial is headed under its unaccented base
 * letter, so {@code \u00e9} appears with {@code E}.
 */
public final class IndexGenerator {

	private static final Logger log = LoggerFactory.getLogger(IndexGenerator.class);

	private static final ObjectFactory factory = Context.getWmlObjectFactory();

	private static final Collator COLLATOR = Collator.getInstance(Locale.ENGLISH);

	/** The default {@code \g} string linking a from-to page range (en dash). */
	static final String EN_DASH = "\u2013";

	private final WordprocessingMLPackage pkg;

	/**
	 * Optional page-number source (see {@link #paginating}); null when
	 * paginating is not available.
	 */
	private final Pager pager;

	/** Which page a paragraph is on, for placing index entries. */
	public interface Pager {
		Integer pageOf(P paragraph);
	}

	public IndexGenerator(WordprocessingMLPackage pkg, Pager pager) {
		this.pkg = pkg;
		this.pager = pager;
	}

	/**
	 * Resolve page numbers by running the pagination model over the document.
	 * Requires the FO PDF engine ({@link Docx4J#pdfViaFO()}).
	 *
	 * @return a pager, or null when the engine is not available
	 */
	public static Pager paginating(WordprocessingMLPackage pkg) throws Docx4JException {
		// Without the FO engine no pagination is done, and index entries get no page numbers.
		if (!Docx4J.pdfViaFO()) {
			return null;
		}
		PaginationMap map = Paginate.compute(pkg,
				new PaginateSettings());
		List<P> paragraphs = Paginate
				.bodyParagraphs(pkg.getMainDocumentPart());
		List<String> keys = Paginate.keys(paragraphs);
		final Map<P, Integer> pages = new IdentityHashMap<P, Integer>();
		for (int i = 0; i < paragraphs.size(); i++) {
			// The pages map is keyed on object identity, since two paragraphs with equal content
			// must still get their own pages.
			pages.put(paragraphs.get(i), map.getPage(keys.get(i)));
		}
		return new Pager() {
			@Override
			public Integer pageOf(P p) {
				return pages.get(p);
			}
		};
	}

	/** One XE field found in the document. */
	static final class Mark {
		String[] path; // the ':'-separated hierarchy
		Integer page; // the page it is on, or null when not paginated
		Integer rangeEnd; // the page a from-to range (\r) ends on, if any
		boolean bold, italic; // \b \i apply to the entry's page number
		String xref; // the \t cross-reference text, or null
		String type; // the \f index identifier, or null
	}

	/**
	 * Walk the main document body collecting every XE field.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	List<Mark> marks() {
		MainDocumentPart mdp = pkg.getMainDocumentPart();
		List<P> paragraphs = (List<P>) (List) TocHelper.getAllElementsFromObject(mdp.getJaxbElement().getBody(), P.class);

		// Where each bookmark spans, so that \r can be answered with page
		// numbers.
		Map<String, P[]> bookmarks = new HashMap<String, P[]>();
		Map<BigInteger, String> open = new HashMap<BigInteger, String>();
		for (P p : paragraphs) {
			for (Object o : p.getContent()) {
				Object u = XmlUtils.unwrap(o);
				if (u instanceof CTBookmark) {
					CTBookmark b = (CTBookmark) u;
					if (b.getName() == null) {
						continue;
					}
					// A later bookmark with the same name replaces an earlier one's span.
					String name = b.getName().toLowerCase(Locale.ROOT);
					open.put(b.getId(), name);
					bookmarks.put(name, new P[] {p, p});
				} else if (u instanceof CTMarkupRange && !(u instanceof CTBookmark)) {
					String name = open.get(((CTMarkupRange) u).getId());
					if (name != null && bookmarks.containsKey(name)) {
						bookmarks.get(name)[1] = p;
					}
				}
			}
		}

		List<Mark> out = new ArrayList<Mark>();
		for (P p : paragraphs) {
			for (String instr : instructions(p)) {
				FieldInstruction fi = FieldInstruction.parse(instr);
				if (!"XE".equals(fi.getName()) || fi.getArgument() == null) {
					continue;
				}
				Mark m = new Mark();
				// "Fruit:Apple" becomes the path [Fruit, Apple], each part trimmed; a subentry
				// nests under its topic node.
				m.path = fi.getArgument().split(":");
				for (int i = 0; i < m.path.length; i++) {
					m.path[i] = m.path[i].trim();
				}
				m.bold = fi.hasSwitch("\\b");
				m.italic = fi.hasSwitch("\\i");
				m.xref = fi.getSwitchValue("\\t");
				m.type = fi.getSwitchValue("\\f");

				String range = fi.getSwitchValue("\\r");
				// Bookmark names are matched case-insensitively. A \r naming an unknown bookmark
				// falls through to the checks below, so it is treated as a plain page entry.
				if (range != null && bookmarks.containsKey(range.toLowerCase(Locale.ROOT))) {
					P[] b = bookmarks.get(range.toLowerCase(Locale.ROOT));
					m.page = pager == null ? null : pager.pageOf(b[0]);
					m.rangeEnd = pager == null ? null : pager.pageOf(b[1]);
					// A range that starts and ends on the same page is shown as a single page.
					if (m.rangeEnd != null && m.page != null && m.rangeEnd.equals(m.page)) {
						m.rangeEnd = null;
					}
				} else if (m.xref == null) {
					m.page = pager == null ? null : pager.pageOf(p);
				}
				out.add(m);
			}
		}
		return out;
	}

	/** A paragraph's field instructions, assembled across their runs. */
	static List<String> instructions(P p) {
		List<String> out = new ArrayList<String>();
		int depth = 0;
		StringBuilder sb = null;
		for (Object o : p.getContent()) {
			Object u = XmlUtils.unwrap(o);
			if (!(u instanceof R)) {
				continue;
			}
			for (Object c : ((R) u).getContent()) {
				Object v = XmlUtils.unwrap(c);
				if (v instanceof FldChar) {
					STFldCharType t = ((FldChar) v).getFldCharType();
					if (t == STFldCharType.BEGIN) {
						// Only top-level fields are collected; the instruction text of nested
						// fields, at depth 2 or more, is not appended.
						if (++depth == 1) {
							sb = new StringBuilder();
						}
					} else if (t == STFldCharType.SEPARATE) {
						// The instruction ends at the separate char, or at the end char when the
						// field has none; sb is cleared so the second of the two does not add it
						// again.
						if (depth == 1 && sb != null) {
							out.add(sb.toString());
							sb = null;
						}
					} else if (t == STFldCharType.END) {
						if (depth == 1 && sb != null) {
							out.add(sb.toString());
							sb = null;
						}
						depth--;
					}
				} else if (v instanceof Text && depth == 1 && sb != null
						&& c instanceof JAXBElement
						&& "instrText".equals(((JAXBElement<?>) c).getName().getLocalPart())) {
					sb.append(((Text) v).getValue());
				}
			}
		}
		return out;
	}

	/** A tree node. */
	static final class Node {
		final String text;
		final Map<String, Node> children = new HashMap<String, Node>();
		final TreeMap<Integer, boolean[]> pages = new TreeMap<Integer, boolean[]>(); // page
																						// ->
																						// bold,
																						// italic
		final TreeMap<Integer, int[]> ranges = new TreeMap<Integer, int[]>(); // from
																				// page
																				// ->
																				// to,
																				// bold,
																				// italic
		final List<String> xrefs = new ArrayList<String>();
		boolean unpaged;

		Node(String text) {
			this.text = text;
		}

		Node child(String part) {
			Node n = children.get(part);
			if (n == null) {
				children.put(part, n = new Node(part));
			}
			return n;
		}

		/** Children in collated order. */
		List<Node> sortedChildren() {
			List<Node> out = new ArrayList<Node>(children.values());
			Collections.sort(out, ORDER);
			return out;
		}

		boolean hasPagesOrXref() {
			return !pages.isEmpty() || !ranges.isEmpty() || !xrefs.isEmpty();
		}
	}

	static final Comparator<Node> ORDER = new Comparator<Node>() {
		@Override
		public int compare(Node a, Node b) {
			return COLLATOR.compare(a.text, b.text);
		}
	};

	/** The WordprocessingML namespace declaration. */
	static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	/**
	 * Build the tree of terms for one index field, applying its {@code \f}
	 * index identifier.
	 */
	Node tree(FieldInstruction index, List<Mark> marks) {
		Node root = new Node("");
		String type = index.getSwitchValue("\\f");
		for (Mark m : marks) {
			// No \f selects the default (entries carrying no identifier); \f
			// selects one identifier's entries.
			if (type == null ? m.type != null : !type.equalsIgnoreCase(m.type)) {
				continue;
			}
			Node n = root;
			for (String part : m.path) {
				n = n.child(part);
			}
			if (m.xref != null) {
				// The same cross-reference from several XE fields is listed once.
				if (!n.xrefs.contains(m.xref)) {
					n.xrefs.add(m.xref);
				}
			} else if (m.page == null) {
				// Without page numbers the entry is only marked as present; no number is shown.
				n.unpaged = true; // no page number available
			} else if (m.rangeEnd != null) {
				// A second range starting on the same page replaces the first.
				n.ranges.put(m.page, new int[] {m.rangeEnd, m.bold ? 1 : 0, m.italic ? 1 : 0});
			} else {
				boolean[] f = n.pages.get(m.page);
				if (f == null) {
					n.pages.put(m.page, new boolean[] {m.bold, m.italic});
				} else {
					// Several marks on one page share one number, bold or italic if any of them
					// is.
					f[0] |= m.bold;
					f[1] |= m.italic;
				}
			}
		}
		return root;
	}

	/**
	 * Build the field's replacement content: the index paragraphs, one per
	 * entry and subentry, or one per top-level entry with {@code \r}.
	 *
	 * @param index the index field (switches)
	 * @param enclosing the section properties in effect where the field is;
	 *          {@code \c} puts the index in a continuous section of its own with
	 *          that many columns, and is ignored when this is null
	 * @return paragraphs (plus the section break paragraphs with {@code \c}) to
	 *         insert, replacing the field's cached content
	 */
	public List<Object> generate(FieldInstruction index, SectPr enclosing) {
		Node root = tree(index, marks());
		String e = value(index, "\\e", ", ");
		String l = value(index, "\\l", ", ");
		String g = value(index, "\\g", EN_DASH);
		String k = index.getSwitchValue("\\k");
		if (k == null) {
			// a cross-reference is preceded by ". ", or by \e when that is given
			k = (index.getSwitchValue("\\e") == null) ? ". " : e;
		}
		String h = index.getSwitchValue("\\h");
		String p = index.getSwitchValue("\\p"); // which initial letters to include
		boolean runIn = index.hasSwitch("\\r");

		int tabPos = tabPosition(enclosing);
		ensureStyles();
		List<Object> out = new ArrayList<Object>();
		String heading = null;
		for (Node top : root.sortedChildren()) {
			// An XE field with an empty topic builds an empty node, which is not listed.
			if (top.text.isEmpty()) {
				continue;
			}
			char first = top.text.charAt(0);
			if (p != null && !inLetterRange(first, p)) {
				continue;
			}
			if (h != null) {
				String hd = headingLetter(first);
				if (!hd.equals(heading)) {
					heading = hd;
					// A one-letter \h such as "A" is replaced by the heading letter of each group;
					// any other \h text is used as it stands for every heading.
					out.add(paragraph("IndexHeading", true, tabPos, Collections.singletonList(
							new Seg(h.trim().length() == 1 && Character.isLetter(h.trim().charAt(0)) ? hd : h, false, false))));
				}
			}
			if (runIn) {
				// one line: the entry, then its subentries
				List<Seg> segs = new ArrayList<Seg>(line(top, e, l, g, k));
				List<Node> flat = new ArrayList<Node>();
				flatten(top, flat);
				if (!flat.isEmpty()) {
					// A topic with its own pages or cross-references is followed by "; " before
					// its subentries, otherwise by ": "; for example "Fruit 3; apple 5; pear 7"
					// but "Fruit: apple 5; pear 7".
					segs.add(new Seg(top.hasPagesOrXref() ? "; " : ": ", false, false));
					for (int i = 0; i < flat.size(); i++) {
						if (i > 0) {
							segs.add(new Seg("; ", false, false));
						}
						segs.addAll(line(flat.get(i), e, l, g, k));
					}
				}
				out.add(paragraph("Index1", false, tabPos, segs));
			} else {
				render(top, 1, e, l, g, k, tabPos, out);
			}
		}
		// \c: end the preceding content's section before the index, then
		// close the index in a continuous section carrying the columns; the
		// enclosing section, made continuous, follows it
		String c = index.getSwitchValue("\\c");
		if (c != null && enclosing != null) {
			int columns = 1;
			try {
				columns = Integer.parseInt(c.trim());
			} catch (NumberFormatException ex) {
				// leave as 1
			}
			// Inserted first, a copy of the enclosing section properties ends the content before
			// the index as its own section; the index section that closes the output is another
			// copy, made continuous, with the columns. The enclosing section properties are then
			// changed in place to continuous, so the text after the index goes on without a page
			// break.
			out.add(0, sectionParagraph(XmlUtils.deepCopy(enclosing), null));
			SectPr indexSect = XmlUtils.deepCopy(enclosing);
			setContinuous(indexSect);
			CTColumns cols = factory.createCTColumns();
			// One column, or a \c value that is not a number, leaves the count unset and only sets
			// the spacing; for example "\c 2" gives 2 columns 720 twips apart.
			if (columns > 1) {
				cols.setNum(BigInteger.valueOf(columns));
			}
			cols.setSpace(BigInteger.valueOf(720)); // 0.5" between columns
			indexSect.setCols(cols);
			out.add(sectionParagraph(indexSect, null));
			setContinuous(enclosing);
		}
		return out;
	}

	private static void setContinuous(SectPr sectPr) {
		SectPr.Type t = factory.createSectPrType();
		t.setVal("continuous");
		sectPr.setType(t);
	}

	/** A paragraph that ends a section. */
	private static P sectionParagraph(SectPr sectPr, Object unused) {
		P p = factory.createP();
		PPr pPr = factory.createPPr();
		pPr.setSectPr(sectPr);
		p.setPPr(pPr);
		return p;
	}

	/** An entry paragraph at a level, then its subentries below. */
	private void render(Node n, int level, String e, String l, String g, String k, int tabPos,
			List<Object> out) {
		// Styles Index4 to Index9 are used but only Index1 to Index3 are added, and levels past 9
		// stay at Index9.
		out.add(paragraph("Index" + Math.min(level, 9), false, tabPos, line(n, e, l, g, k)));
		for (Node child : n.sortedChildren()) {
			render(child, level + 1, e, l, g, k, tabPos, out);
		}
	}

	/** The whole subtree of a node, depth-first, in collated order. */
	private static void flatten(Node n, List<Node> out) {
		for (Node child : n.sortedChildren()) {
			out.add(child);
			flatten(child, out);
		}
	}

	/** One paragraph's display segments for an entry. */
	static List<Seg> line(Node n, String e, String l, String g, String k) {
		List<Seg> segs = new ArrayList<Seg>();
		segs.add(new Seg(n.text, false, false));
		// single pages and from-to ranges together, in page order
		List<Seg> pages = new ArrayList<Seg>();
		// Pages and ranges merge into one map by their starting page; a range and a single page on
		// the same start page keep only the range.
		java.util.TreeMap<Integer, Object> ordered = new java.util.TreeMap<Integer, Object>();
		for (java.util.Map.Entry<Integer, boolean[]> p : n.pages.entrySet()) {
			ordered.put(p.getKey(), p.getValue());
		}
		for (java.util.Map.Entry<Integer, int[]> r : n.ranges.entrySet()) {
			ordered.put(r.getKey(), r.getValue());
		}
		for (java.util.Map.Entry<Integer, Object> p : ordered.entrySet()) {
			if (!pages.isEmpty()) {
				pages.add(new Seg(l, false, false));
			}
			// \b/\i format the entry's page number
			if (p.getValue() instanceof boolean[]) {
				boolean[] f = (boolean[]) p.getValue();
				pages.add(new Seg(String.valueOf(p.getKey()), f[0], f[1]));
			} else {
				int[] r = (int[]) p.getValue();
				pages.add(new Seg(String.valueOf(p.getKey()) + g + r[0], r[1] == 1, r[2] == 1));
			}
		}
		// \e only precedes page numbers
		if (!pages.isEmpty()) {
			segs.add(new Seg(e, false, false));
			segs.addAll(pages);
		}
		for (String x : n.xrefs) {
			// a cross-reference follows the numbers with \l, or the topic with \k
			segs.add(new Seg(pages.isEmpty() ? k : l, false, false));
			segs.add(new Seg(x, false, false));
		}
		return merge(segs);
	}

	/**
	 * Merge adjacent segments of the same formatting, dropping empty ones, so
	 * the line comes out in a minimal number of runs.
	 */
	private static List<Seg> merge(List<Seg> segs) {
		List<Seg> out = new ArrayList<Seg>();
		for (Seg s : segs) {
			// Empty segments, such as an empty \l, are dropped so no empty runs are made.
			if (s.text.isEmpty()) {
				continue;
			}
			Seg last = out.isEmpty() ? null : out.get(out.size() - 1);
			if (last != null && last.bold == s.bold && last.italic == s.italic) {
				// A new Seg replaces the last one rather than changing it, because Seg fields are
				// final.
				out.set(out.size() - 1, new Seg(last.text + s.text, s.bold, s.italic));
			} else {
				out.add(s);
			}
		}
		return out;
	}

	/**
	 * The heading letter for an initial character: an accented letter is
	 * headed by its unaccented base letter, so e-acute is headed by E.
	 * Non-letters (symbols and so on) are headed by themselves.
	 */
	static String headingLetter(char first) {
		if (!Character.isLetter(first)) {
			return String.valueOf(first);
		}
		String plain = Normalizer.normalize(String.valueOf(first), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", ""); // drop the combining accents
		// A letter whose decomposition leaves nothing keeps its own character.
		return (plain.isEmpty() ? String.valueOf(first) : plain).toUpperCase(Locale.ENGLISH);
	}

	/** Does the initial character fall in a letter range such as {@code "c-f"}? */
	static boolean inLetterRange(char first, String range) {
		String r = range.trim().toLowerCase(Locale.ROOT);
		if (!Character.isLetter(first)) {
			return false;
		}
		char c = Character.toLowerCase(first);
		int dash = r.indexOf('-');
		if (dash < 0) {
			// A range with no dash matches just its first letter, so "c" matches only c.
			return r.length() > 0 && c == r.charAt(0);
		}
		// Only the first and last characters are used, so "c-f" matches c through f; non-letters
		// never match.
		char from = r.charAt(0);
		char to = r.charAt(r.length() - 1);
		return c >= from && c <= to;
	}

	private static String value(FieldInstruction index, String sw, String dflt) {
		String v = index.getSwitchValue(sw);
		return v == null ? dflt : v;
	}

	/** Tab position: the enclosing section's writable width, twips. */
	static int tabPosition(SectPr enclosing) {
		if (enclosing == null) {
			// The 9350 twips is taken as the usual 1-inch-margin body width when no section
			// properties are known.
			return 9350; // the usual 1-inch-margin body width
		}
		try {
			// page size less margins, based on the enclosing section
			return new PageDimensions(enclosing).getWritableWidthTwips();
		} catch (RuntimeException e) {
			return 9350; // the usual 1-inch-margin body width
		}
	}

	/** One formatted piece of a paragraph. */
	static final class Seg {
		final String text;
		final boolean bold;
		final boolean italic;

		Seg(String text, boolean bold, boolean italic) {
			this.text = text;
			this.bold = bold;
			this.italic = italic;
		}
	}

	/** A paragraph with a right-aligned dot-leader tab stop. */
	static P paragraph(String style, boolean keepNext, int tabPos, List<Seg> segs) {
		P p = factory.createP();
		PPr pPr = factory.createPPr();
		PPrBase.PStyle ps = factory.createPPrBasePStyle();
		ps.setVal(style);
		pPr.setPStyle(ps);
		if (keepNext) {
			pPr.setKeepNext(new BooleanDefaultTrue()); // a letter heading stays with its entry
		}
		Tabs tabs = factory.createTabs();
		CTTabStop tab = factory.createCTTabStop();
		tab.setVal(STTabJc.RIGHT);
		tab.setLeader(STTabTlc.DOT);
		tab.setPos(BigInteger.valueOf(tabPos));
		tabs.getTab().add(tab);
		pPr.setTabs(tabs);
		p.setPPr(pPr);
		for (Seg s : segs) {
			R r = factory.createR();
			RPr rPr = factory.createRPr();
			if (s.bold) { // complex-script bold/italic too
				rPr.setB(new BooleanDefaultTrue());
				rPr.setBCs(new BooleanDefaultTrue());
			}
			if (s.italic) {
				rPr.setI(new BooleanDefaultTrue());
				rPr.setICs(new BooleanDefaultTrue());
			}
			rPr.setNoProof(new BooleanDefaultTrue()); // index text is not checked
			r.setRPr(rPr);
			Text t = factory.createText();
			t.setValue(s.text);
			// Segments with a leading or trailing space, such as ", ", need xml:space="preserve"
			// or the space would be lost.
			if (s.text.startsWith(" ") || s.text.endsWith(" ")) {
				t.setSpace("preserve");
			}
			r.getContent().add(t);
			p.getContent().add(r);
		}
		return p;
	}

	/**
	 * The index styles, added to a document that lacks them.
	 */
	static final String[][] STYLES = {
		{"Index1", "<w:style xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:type=\"paragraph\" w:styleId=\"Index1\"><w:name w:val=\"index 1\"/><w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/><w:autoRedefine/><w:uiPriority w:val=\"99\"/><w:semiHidden/><w:unhideWhenUsed/><w:pPr><w:spacing w:after=\"0\" w:line=\"240\" w:lineRule=\"auto\"/><w:ind w:left=\"220\" w:hanging=\"220\"/></w:pPr></w:style>"},
		{"Index2", "<w:style xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:type=\"paragraph\" w:styleId=\"Index2\"><w:name w:val=\"index 2\"/><w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/><w:autoRedefine/><w:uiPriority w:val=\"99\"/><w:semiHidden/><w:unhideWhenUsed/><w:pPr><w:spacing w:after=\"0\" w:line=\"240\" w:lineRule=\"auto\"/><w:ind w:left=\"440\" w:hanging=\"220\"/></w:pPr></w:style>"},
		{"Index3", "<w:style xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:type=\"paragraph\" w:styleId=\"Index3\"><w:name w:val=\"index 3\"/><w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/><w:autoRedefine/><w:uiPriority w:val=\"99\"/><w:semiHidden/><w:unhideWhenUsed/><w:pPr><w:spacing w:after=\"0\" w:line=\"240\" w:lineRule=\"auto\"/><w:ind w:left=\"660\" w:hanging=\"220\"/></w:pPr></w:style>"},
		{"IndexHeading", "<w:style xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:type=\"paragraph\" w:styleId=\"IndexHeading\"><w:name w:val=\"index heading\"/><w:basedOn w:val=\"Normal\"/><w:next w:val=\"Index1\"/><w:uiPriority w:val=\"99\"/><w:semiHidden/><w:unhideWhenUsed/><w:rPr><w:rFonts w:asciiTheme=\"majorHAnsi\" w:eastAsiaTheme=\"majorEastAsia\" w:hAnsiTheme=\"majorHAnsi\" w:cstheme=\"majorBidi\"/><w:b/><w:bCs/></w:rPr></w:style>"}
	};

	void ensureStyles() {
		StyleDefinitionsPart sdp =
				pkg.getMainDocumentPart().getStyleDefinitionsPart();
		// Without a styles part the paragraphs keep their style ids, but no style definitions are
		// added.
		if (sdp == null || sdp.getJaxbElement() == null) {
			return; // no styles part to add to
		}
		for (String[] s : STYLES) {
			// Existing styles of the same id are kept; only missing ones are added, and a failure
			// is logged, not thrown.
			if (sdp.getStyleById(s[0]) == null) {
				try {
					sdp.getJaxbElement().getStyle().add(
							(Style) XmlUtils.unmarshalString(s[1]));
				} catch (Exception e) {
					log.warn("Could not add style " + s[0] + ": " + e.getMessage());
				}
			}
		}
	}

	/** A field's location: begin paragraph, and the run indexes of its parts. */
	static final class Field {
		P begin;
		int beginRun;
		int separateRun = -1; // -1 when the field has no separate char
		int endRun = -1; // -1 when the end char is not in the begin paragraph
		String instr;
	}

	/**
	 * Replace each {@code INDEX} field's cached display with the generated
	 * entries.
	 *
	 * @return the number of INDEX fields updated
	 */
	public int update() throws Docx4JException {
		MainDocumentPart mdp = pkg.getMainDocumentPart();
		List<Object> body = mdp.getContent();
		int count = 0;
		// body.size() is read each pass because the loop inserts and removes body paragraphs as it
		// goes.
		for (int i = 0; i < body.size(); i++) {
			Object u = XmlUtils.unwrap(body.get(i));
			if (!(u instanceof P)) {
				continue;
			}
			P p = (P) u;
			Field f = indexField(p);
			if (f == null) {
				continue;
			}
			FieldInstruction instr = FieldInstruction.parse(f.instr);
			// Read before any change to the body, from the first paragraph at or after the field
			// that ends a section.
			SectPr enclosing = enclosingSectPr(body, i, mdp);
			List<Object> content = p.getContent();
			// the old result, from here on in p, goes
			int from = f.separateRun >= 0 ? f.separateRun + 1 : f.beginRun + 1;
			if (f.separateRun < 0) {
				// no separate char: keep the instruction, up to the next field char
				for (; from < content.size(); from++) {
					if (XmlUtils.unwrap(content.get(from)) instanceof R
							&& isFldChar((R) XmlUtils.unwrap(content.get(from)), null)) {
						break;
					}
				}
			}
			if (f.endRun >= 0) {
				// the end char is in p: drop the old result, and move the end
				// run and what follows it to a paragraph of its own after p
				R end = (R) XmlUtils.unwrap(content.get(f.endRun));
				List<Object> tail = new ArrayList<Object>(content.subList(f.endRun, content.size()));
				// Removes from the last content back to the first old-result run, highest index
				// first so earlier indexes stay valid; the end run and whatever follows it are
				// taken out of p here and re-added in a new paragraph right after p, so the
				// generated entries land between the field's separate and end chars.
				for (int j = content.size() - 1; j >= from; j--) {
					content.remove(j);
				}
				P endP = factory.createP();
				endP.getContent().addAll(tail);
				for (Object t : tail) {
					if (t instanceof Child) {
						((Child) t).setParent(endP);
					}
				}
				end.setParent(endP);
				body.add(i + 1, endP);
			} else {
				// the field ends in a later paragraph: drop the old result up to
				// its end char
				int endAt = -1;
				int depth = 1;
				// Depth starts at 1 for the INDEX field itself; nested BEGIN/END pairs in later
				// paragraphs are counted so only the INDEX field's own end char stops the search.
				for (int j = i + 1; j < body.size() && endAt < 0; j++) {
					Object v = XmlUtils.unwrap(body.get(j));
					if (!(v instanceof P)) {
						continue;
					}
					List<Object> c = ((P) v).getContent();
					for (int r = 0; r < c.size(); r++) {
						Object w = XmlUtils.unwrap(c.get(r));
						if (!(w instanceof R)) {
							continue;
						}
						if (isFldChar((R) w, STFldCharType.BEGIN)) {
							depth++;
						} else if (isFldChar((R) w, STFldCharType.END) && --depth == 0) {
							// Drops every run before the matching end char in the paragraph
							// holding it, so that paragraph keeps the end char and whatever
							// follows it; that paragraph then sits at i + 1 once the paragraphs in
							// between are removed.
							for (int q = r - 1; q >= 0; q--) {
								c.remove(q);
							}
							endAt = j;
							break;
						}
					}
				}
				if (endAt < 0) {
					log.warn("INDEX field has no end; left as it is");
					// Leaves p untouched and skips this field when its end char is never found,
					// since nothing has been removed from p or the body yet.
					continue;
				}
				for (int j = content.size() - 1; j >= from; j--) {
					content.remove(j);
				}
				// Removes the whole paragraphs strictly between the field's start and its end
				// paragraph, backwards so the indexes stay valid.
				for (int j = endAt - 1; j > i; j--) {
					body.remove(j);
				}
				P endP = (P) XmlUtils.unwrap(body.get(i + 1));
			}
			if (f.separateRun < 0) {
				// Without a separate char, one is added after the kept instruction so the
				// generated paragraphs become the field's displayed result.
				content.add(fldChar(STFldCharType.SEPARATE));
			}
			List<Object> generated = generate(instr, enclosing);
			// attach the generated paragraphs to the body
			for (Object g : generated) {
				if (g instanceof Child) {
					((Child) g).setParent(mdp.getJaxbElement().getBody());
				}
			}
			body.addAll(i + 1, generated);
			// Skips the generated paragraphs and the end paragraph that follows them, so the loop
			// resumes after this field's output and never re-parses its own entries.
			i += generated.size() + 1;
			count++;
		}
		return count;
	}

	/** The section properties in effect at the given position (the field's section). */
	static SectPr enclosingSectPr(List<Object> body, int index, MainDocumentPart mdp) {
		for (int j = index; j < body.size(); j++) {
			Object u = XmlUtils.unwrap(body.get(j));
			if (u instanceof P && ((P) u).getPPr() != null && ((P) u).getPPr().getSectPr() != null) {
				return ((P) u).getPPr().getSectPr();
			}
		}
		return mdp.getJaxbElement().getBody().getSectPr();
	}

	/**
	 * Find the INDEX field beginning in this paragraph, tracking nesting;
	 * null when there is none or its instruction runs on past the paragraph.
	 */
	static Field indexField(P p) {
		List<Object> content = p.getContent();
		int depth = 0;
		Field f = null;
		StringBuilder sb = null;
		for (int i = 0; i < content.size(); i++) {
			Object u = XmlUtils.unwrap(content.get(i));
			if (!(u instanceof R)) {
				continue;
			}
			R r = (R) u;
			if (isFldChar(r, STFldCharType.BEGIN)) {
				if (++depth == 1 && f == null) {
					sb = new StringBuilder();
					f = new Field();
					f.begin = p;
					f.beginRun = i;
				}
			} else if (isFldChar(r, STFldCharType.SEPARATE)) {
				// A field that turns out not to be INDEX is dropped here, and a later top-level
				// field in the same paragraph can still match.
				if (depth == 1 && f != null && f.instr == null) {
					f.instr = sb.toString();
					f.separateRun = i;
					if (!isIndex(f)) {
						f = null; // not our field; keep looking
					}
				}
			} else if (isFldChar(r, STFldCharType.END)) {
				// Returns at the INDEX field's end char; if the paragraph ends first, endRun stays
				// -1 and update looks for the end in later paragraphs.
				if (depth == 1 && f != null) {
					if (f.instr == null) {
						f.instr = sb.toString();
						if (!isIndex(f)) {
							f = null;
							depth--;
							continue;
						}
					}
					f.endRun = i;
					return f;
				}
				depth--;
			} else if (depth == 1 && f != null && f.instr == null) {
				for (Object c : r.getContent()) {
					if (c instanceof JAXBElement
							&& "instrText".equals(((JAXBElement<?>) c).getName().getLocalPart())) {
						sb.append(((Text) ((JAXBElement<?>) c).getValue()).getValue());
					}
				}
			}
		}
		// the instruction continues past this paragraph
		return f != null && f.instr == null ? null : f;
	}

	private static boolean isIndex(Field f) {
		return "INDEX".equals(FieldInstruction.parse(f.instr).getName());
	}

	static boolean isFldChar(R r, STFldCharType type) {
		for (Object c : r.getContent()) {
			Object u = XmlUtils.unwrap(c);
			// A null type matches a field char of any kind.
			if (u instanceof FldChar && (type == null || ((FldChar) u).getFldCharType() == type)) {
				return true;
			}
		}
		return false;
	}

	static R fldChar(STFldCharType type) {
		R r = factory.createR();
		FldChar fc = factory.createFldChar();
		fc.setFldCharType(type);
		r.getContent().add(fc);
		return r;
	}

}
