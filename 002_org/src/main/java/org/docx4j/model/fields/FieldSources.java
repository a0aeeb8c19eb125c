package org.docx4j.model.fields;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTSmartTagRun;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.jvnet.jaxb2_commons.ppp.Child;

/**
 * Walks the main document body. One recursive traversal feeds the value
 * providers (bookmarks, bookmark content, note numbers, story statistics).
 */
final class FieldSources {

	private FieldSources() {}

	/** {words, characters} of the visible story text. */
	static int[] storyCounts(WordprocessingMLPackage pkg) {
		int[] counts = new int[2];
		if (pkg == null || pkg.getMainDocumentPart() == null
				|| pkg.getMainDocumentPart().getJaxbElement() == null) return counts;
		final StringBuilder story = new StringBuilder();
		// The visitor supplies story text, a space per break or tab, and a newline per paragraph
		// end, so words split across paragraphs stay separate.
		walk(pkg.getMainDocumentPart().getJaxbElement().getBody(), new Visitor() {
			public void bookmarkStart(CTBookmark b) {}
			public void bookmarkEnd(CTMarkupRange e) {}
			public void noteReference(String kind, CTFtnEdnRef ref) {}
			public void text(String t) { if (t != null) story.append(t); }
			public void run(org.docx4j.wml.R r) {
				for (Object c : r.getContent()) {
					Object u = c instanceof JAXBElement ? ((JAXBElement<?>) c).getValue() : c;
					// Breaks and tabs carry no text, so without this space the words on either
					// side would count as one.
					if (u instanceof Br || u instanceof org.docx4j.wml.R.Tab) story.append(' ');
				}
			}
			public void paragraphEnd() { story.append('\n'); }
		});
		for (int i = 0; i < story.length(); i++) {
			// Characters exclude all whitespace, including the spaces and newlines added here; "ab
			// cd" counts 4.
			if (!Character.isWhitespace(story.charAt(i))) counts[1]++;
		}
		// Trimming first keeps a leading separator from yielding an empty first token; an empty
		// story splits to one empty token, which the isEmpty check drops, giving 0 words.
		for (String w : story.toString().trim().split("\\s+")) {
			if (!w.isEmpty()) counts[0]++;
		}
		return counts;
	}

	/** Plain text of each named bookmark's content, keyed lowercase. */
	static Map<String, String> bookmarkTexts(WordprocessingMLPackage pkg) {
		final Map<String, String> out = new HashMap<String, String>();
		if (pkg == null || pkg.getMainDocumentPart() == null
				|| pkg.getMainDocumentPart().getJaxbElement() == null) return out;
		// Active bookmarks by id: names start before their content and end after.
		final Map<BigInteger, String> open = new HashMap<BigInteger, String>();
		final Map<String, StringBuilder> texts = new HashMap<String, StringBuilder>();
		walk(pkg.getMainDocumentPart().getJaxbElement().getBody(), new Visitor() {
			public void bookmarkStart(CTBookmark b) {
				String name = b.getName() == null ? null : b.getName().toLowerCase(Locale.ROOT);
				if (name == null) return;
				// Entries are keyed by id because bookmarkEnd carries only the id, not the name.
				open.put(b.getId(), name);
				// A name repeated under another id appends to the same builder instead of
				// restarting it.
				if (!texts.containsKey(name)) texts.put(name, new StringBuilder());
			}
			public void bookmarkEnd(CTMarkupRange e) { open.remove(e.getId()); }
			public void text(String t) {
				// Text goes to every open bookmark, so nested or overlapping bookmarks each get
				// the shared text.
				for (String name : open.values()) texts.get(name).append(t);
			}
			public void noteReference(String kind, CTFtnEdnRef ref) {}
		});
		for (Map.Entry<String, StringBuilder> e : texts.entrySet()) {
			out.put(e.getKey(), e.getValue().toString());
		}
		return out;
	}

	/**
	 * Deep copies of the text runs inside each bookmark, keyed lowercase.
	 * Copies keep the source run's formatting.
	 */
	static Map<String, java.util.List<org.docx4j.wml.R>> bookmarkRuns(WordprocessingMLPackage pkg) {
		final Map<String, java.util.List<org.docx4j.wml.R>> out
				= new HashMap<String, java.util.List<org.docx4j.wml.R>>();
		if (pkg == null || pkg.getMainDocumentPart() == null
				|| pkg.getMainDocumentPart().getJaxbElement() == null) return out;
		final Map<BigInteger, String> open = new HashMap<BigInteger, String>();
		walk(pkg.getMainDocumentPart().getJaxbElement().getBody(), new Visitor() {
			public void bookmarkStart(CTBookmark b) {
				String name = b.getName() == null ? null : b.getName().toLowerCase(Locale.ROOT);
				if (name == null) return;
				open.put(b.getId(), name);
				if (!out.containsKey(name)) out.put(name, new java.util.ArrayList<org.docx4j.wml.R>());
			}
			public void bookmarkEnd(CTMarkupRange e) { open.remove(e.getId()); }
			public void text(String t) {}
			public void noteReference(String kind, CTFtnEdnRef ref) {}
			public void run(org.docx4j.wml.R r) {
				// Runs outside every bookmark are skipped before any copying.
				if (open.isEmpty()) return;
				// Keep the run's own w:t children only.
				org.docx4j.wml.R copy = null;
				for (Object c : r.getContent()) {
					Object u = c instanceof JAXBElement ? ((JAXBElement<?>) c).getValue() : c;
					String n = c instanceof JAXBElement ? ((JAXBElement<?>) c).getName().getLocalPart() : null;
					// Only w:t text is kept; w:delText and w:instrText share the Text type and are
					// told apart by element name.
					boolean wanted = u instanceof org.docx4j.wml.Text
							&& (n == null || "t".equals(n));
					if (wanted) {
						if (copy == null) {
							copy = new org.docx4j.wml.R();
							// Formatting is copied once, lazily, so runs with no w:t produce no
							// entry.
							if (r.getRPr() != null) {
								copy.setRPr(org.docx4j.XmlUtils.deepCopy(r.getRPr()));
							}
						}
						copy.getContent().add(org.docx4j.XmlUtils.deepCopy(c));
					}
				}
				if (copy == null) return;
				for (String name : open.values()) {
					// Each bookmark gets its own copy so later edits to one list never alter
					// another.
					out.get(name).add(org.docx4j.XmlUtils.deepCopy(copy));
				}
			}
		});
		return out;
	}

	/**
	 * The number of the first note mark inside each bookmark, keyed lowercase:
	 * the position among the document's footnotes or endnotes (separators
	 * excluded; custom-mark notes do not advance the count and give their mark's text).
	 */
	static Map<String, String> noteNumbers(WordprocessingMLPackage pkg) {
		final Map<String, String> out = new HashMap<String, String>();
		if (pkg == null || pkg.getMainDocumentPart() == null
				|| pkg.getMainDocumentPart().getJaxbElement() == null) return out;
		final Map<BigInteger, String> open = new HashMap<BigInteger, String>();
		final int[] counts = new int[2]; // [0] footnotes, [1] endnotes
		// Bookmarks whose first note uses a custom mark wait for that mark's text.
		final java.util.List<String> pending = new java.util.ArrayList<String>();
		walk(pkg.getMainDocumentPart().getJaxbElement().getBody(), new Visitor() {
			public void bookmarkStart(CTBookmark b) {
				if (b.getName() != null) open.put(b.getId(), b.getName().toLowerCase(Locale.ROOT));
			}
			public void bookmarkEnd(CTMarkupRange e) { open.remove(e.getId()); }
			public void text(String t) {
				// A custom mark's text follows its reference and is that note's mark.
				for (String name : pending) out.put(name, t == null ? "" : t);
				pending.clear();
			}
			public void noteReference(String kind, CTFtnEdnRef ref) {
				// Non-positive ids are separators.
				if (ref.getId() != null && ref.getId().signum() <= 0) return;
				// Anything other than a footnote reference counts as an endnote, so the two
				// numberings stay independent.
				int k = "footnoteReference".equals(kind) ? 0 : 1;
				// A custom mark is not a number; it does not advance the count.
				if (!ref.isCustomMarkFollows()) counts[k]++;
				String number = ref.isCustomMarkFollows() ? "" : String.valueOf(counts[k]);
				for (String name : open.values()) {
					// Only the first note inside a bookmark is recorded; later ones leave the
					// value unchanged.
					if (!out.containsKey(name)) {
						out.put(name, number);
						if (ref.isCustomMarkFollows()) pending.add(name);
					}
				}
			}
		});
		return out;
	}

	/**
	 * The 1-based section the node falls into: sections end at body children
	 * whose paragraph carries sectPr (the declaring paragraph is the section's
	 * last). Null when the containing body cannot be found.
	 */
	static Integer sectionOf(Part part, Object node) {
		if (!(part instanceof MainDocumentPart) || node == null) return null;
		MainDocumentPart main = (MainDocumentPart) part;
		if (main.getJaxbElement() == null || main.getJaxbElement().getBody() == null) return null;
		Body body = main.getJaxbElement().getBody();
		Object top = node;
		Object parent = parentOf(top);
		// Climb to the body's direct child that holds the node; a detached node ends with a null
		// parent.
		while (parent != null && parent != body) {
			top = parent;
			parent = parentOf(top);
		}
		if (parent != body) return null;
		int section = 1;
		for (Object o : body.getContent()) {
			Object u = org.docx4j.XmlUtils.unwrap(o);
			if (u == top) return section;
			// The check follows the identity test, so the paragraph carrying sectPr still belongs
			// to the section it closes.
			if (u instanceof P && ((P) u).getPPr() != null
					&& ((P) u).getPPr().getSectPr() != null) {
				section++;
			}
		}
		// Reached only if the top-level ancestor is missing from the body content list.
		return null;
	}

	private static Object parentOf(Object o) {
		return o instanceof Child ? ((Child) o).getParent() : null;
	}

	/**
	 * The table context of a field node: its position and a resolver for other
	 * cells, queried on demand.
	 */
	static FieldContext.Cells cellsOf(Object node) {
		return cellsOf(node, Formula.Symbols.DEFAULT);
	}

	/**
	 * As {@link #cellsOf(Object)}, reading cell numbers with the given symbols.
	 */
	static FieldContext.Cells cellsOf(Object node, final Formula.Symbols symbols) {
		// Climb to the nearest enclosing table cell, row, and table.
		Object tc = null, tr = null, tbl = null;
		Object o = node;
		while (o != null) {
			// Only the innermost cell, then its row, then its table are taken; an enclosing outer
			// table is ignored.
			if (o instanceof Tc && tc == null) tc = o;
			else if (o instanceof Tr && tc != null && tr == null) tr = o;
			else if (o instanceof Tbl && tr != null) {
				tbl = o;
				break;
			}
			o = parentOf(o);
		}
		if (tbl == null) return null;
		// One pass indexes the cells and locates the field's own cell.
		final java.util.List<java.util.List<Tc>> rows = new java.util.ArrayList<java.util.List<Tc>>();
		final int[] own = {-1, -1};
		for (Object r : ((Tbl) tbl).getContent()) {
			Object ur = org.docx4j.XmlUtils.unwrap(r);
			if (!(ur instanceof Tr)) continue;
			java.util.List<Tc> cells = new java.util.ArrayList<Tc>();
			for (Object c : ((Tr) ur).getContent()) {
				Object uc = org.docx4j.XmlUtils.unwrap(c);
				if (uc instanceof Tc) {
					// Identity comparison locates the field's own cell; column indices count only
					// Tc children, ignoring spanning.
					if (uc == tc) {
						own[0] = rows.size();
						own[1] = cells.size();
					}
					cells.add((Tc) uc);
				}
			}
			rows.add(cells);
		}
		// The found cell was not a direct row child of this table.
		if (own[0] < 0) return null;
		final int ownRow = own[0];
		final int ownCol = own[1];
		return new FieldContext.Cells() {
			public Double value(int row, int col) {
				if (row < 0 || row >= rows.size()) return null;
				if (col < 0 || col >= rows.get(row).size()) return null;
				final StringBuilder sb = new StringBuilder();
				// Cell text is gathered on each call, so edits made after cellsOf are seen.
				walk(rows.get(row).get(col), new Visitor() {
					public void bookmarkStart(CTBookmark b) {}
					public void bookmarkEnd(CTMarkupRange e) {}
					public void text(String t) { sb.append(t); }
					public void noteReference(String kind, CTFtnEdnRef ref) {}
				});
				// Non-numeric text yields whatever Formula.number returns for it.
				return Formula.number(sb.toString(), symbols);
			}
			public int rowCount() { return rows.size(); }
			public int colCount(int row) {
				return row >= 0 && row < rows.size() ? rows.get(row).size() : 0;
			}
			public int row() { return ownRow; }
			public int col() { return ownCol; }
		};
	}

	/** The next free bookmark id: one past the highest declared. */
	static BigInteger nextBookmarkId(WordprocessingMLPackage pkg) {
		// Starting at -1 makes an empty or missing document yield id 0.
		final BigInteger[] max = {BigInteger.valueOf(-1)};
		if (pkg == null || pkg.getMainDocumentPart() == null
				|| pkg.getMainDocumentPart().getJaxbElement() == null) {
			return max[0].add(BigInteger.ONE);
		}
		walk(pkg.getMainDocumentPart().getJaxbElement().getBody(), new Visitor() {
			public void bookmarkStart(CTBookmark b) {
				// Only bookmark starts count; a null id is ignored.
				if (b.getId() != null && b.getId().compareTo(max[0]) > 0) max[0] = b.getId();
			}
			public void bookmarkEnd(CTMarkupRange e) {}
			public void text(String t) {}
			public void noteReference(String kind, CTFtnEdnRef ref) {}
		});
		return max[0].add(BigInteger.ONE);
	}

	/** Parse an OOXML core-property date (W3CDTF) to a Java date; null when unparsable. */
	static Date parseW3CDTF(String s) {
		if (s == null) return null;
		String t = s.trim();
		if (t.isEmpty()) return null;
		try {
			// Tried in order, from most to least specific: full offset stamp, local date-time,
			// bare date, then the XML Schema parser for other lexical forms.
			return Date.from(java.time.OffsetDateTime.parse(t).toInstant());
		} catch (Exception ignore) { }
		try {
			// A wall-clock stamp without an offset is taken as UTC.
			return Date.from(java.time.LocalDateTime.parse(t).toInstant(java.time.ZoneOffset.UTC));
		} catch (Exception ignore) { }
		try {
			return Date.from(java.time.LocalDate.parse(t).atStartOfDay(java.time.ZoneOffset.UTC).toInstant());
		} catch (Exception ignore) { }
		try {
			javax.xml.datatype.XMLGregorianCalendar c = javax.xml.datatype.DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(t);
			// A stamp without a timezone is fixed to UTC, matching the earlier fallbacks.
			if (c.getTimezone() == javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED) c.setTimezone(0);
			return c.toGregorianCalendar().getTime();
		} catch (Exception ignore) { }
		return null;
	}

	interface Visitor {
		void bookmarkStart(CTBookmark b);
		void bookmarkEnd(CTMarkupRange e);
		void text(String t);
		void noteReference(String kind, CTFtnEdnRef ref);
		default void run(org.docx4j.wml.R r) {}
		default void paragraphEnd() {}
	}

	/** Depth-first walk descending into content accessors, structured document tags, insertions and smart tags. */
	private static void walk(Object node, Visitor v) {
		if (node == null) return;
		String name = null;
		Object u = node;
		if (node instanceof JAXBElement) {
			name = ((JAXBElement<?>) node).getName().getLocalPart();
			u = ((JAXBElement<?>) node).getValue();
		}
		if (u instanceof CTBookmark) {
			v.bookmarkStart((CTBookmark) u);
			return;
		}
		if (u instanceof CTMarkupRange) {
			// Element name picks the flavour (bookmarkEnd here; other elements
			// share the type).
			if (name == null || "bookmarkEnd".equals(name)) v.bookmarkEnd((CTMarkupRange) u);
			return;
		}
		if (u instanceof CTFtnEdnRef) {
			// Element name picks the flavour (footnoteReference / endnoteReference).
			v.noteReference(name == null ? "footnoteReference" : name, (CTFtnEdnRef) u);
			return;
		}
		if (u instanceof org.docx4j.wml.Text) {
			// Only w:t is story text; w:delText and w:instrText are excluded.
			if (name == null || "t".equals(name)) v.text(((org.docx4j.wml.Text) u).getValue());
			return;
		}
		if (u instanceof ContentAccessor) {
			// The run callback fires before its children are walked, so run and text callbacks
			// keep document order.
			if (u instanceof org.docx4j.wml.R) v.run((org.docx4j.wml.R) u);
			// Children are walked from a snapshot so a visitor can change the live list without
			// breaking iteration.
			java.util.List<Object> content = new java.util.ArrayList<Object>(((ContentAccessor) u).getContent());
			for (Object c : content) walk(c, v);
			// Fires after all paragraph content, including nested runs and tags.
			if (u instanceof P) v.paragraphEnd();
			return;
		}
		if (u instanceof SdtElement) { // w:sdt is not a ContentAccessor
			SdtContent sc = ((SdtElement) u).getSdtContent();
			if (sc != null) for (Object c : new java.util.ArrayList<Object>(sc.getContent())) walk(c, v);
			return;
		}
		if (u instanceof RunIns) { // CT_RunTrackChange is not a ContentAccessor
			for (Object c : new java.util.ArrayList<Object>(((RunIns) u).getCustomXmlOrSmartTagOrSdt())) walk(c, v);
			return;
		}
		if (u instanceof CTSmartTagRun) {
			for (Object c : new java.util.ArrayList<Object>(((CTSmartTagRun) u).getContent())) walk(c, v);
		}
	}
}
