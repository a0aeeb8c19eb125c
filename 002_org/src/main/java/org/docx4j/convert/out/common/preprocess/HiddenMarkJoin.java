/*
 * Joins each paragraph whose mark is hidden, and which shows something not hidden, with the
 * paragraphs that follow it, so that output which leaves out hidden text keeps no empty line
 * there. process builds one instance per package, and all walks the body and then every header,
 * footer, footnote and endnote related to the main part. For each story, flatten turns the blocks
 * into Items in reading order, with BARRIER entries for tables and foreign content; cells and text
 * boxes are walked as stories of their own. join moves content, restyles the moved runs, sets
 * space after and hides the emptied marks. The marks cache, the joins count and
 * sectionBreaksJoined are shared by every story of the package, and mergeSections runs once, after
 * the body story is joined.
 */
package org.docx4j.convert.out.common.preprocess;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTWordprocessingShape;
import org.docx4j.convert.out.common.HiddenText;
import org.docx4j.dml.GraphicData;
import org.docx4j.jaxb.McMode;
import org.docx4j.jaxb.McTraversal;
import org.docx4j.math.CTOMath;
import org.docx4j.math.CTOMathPara;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.styles.PropertyCatalogue;
import org.docx4j.model.table.CellContext;
import org.docx4j.model.table.TableContext;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTTextbox;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTCustomXmlBlock;
import org.docx4j.wml.CTCustomXmlCell;
import org.docx4j.wml.CTCustomXmlElement;
import org.docx4j.wml.CTCustomXmlRow;
import org.docx4j.wml.CTEm;
import org.docx4j.wml.CTFramePr;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSdtRow;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTSignedHpsMeasure;
import org.docx4j.wml.CTSignedTwipsMeasure;
import org.docx4j.wml.CTTblStylePr;
import org.docx4j.wml.CTTextEffect;
import org.docx4j.wml.CTTextScale;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.CTVerticalAlignRun;
import org.docx4j.wml.Color;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.DocDefaults;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.Highlight;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.Pict;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STEm;
import org.docx4j.wml.STShd;
import org.docx4j.wml.STTextEffect;
import org.docx4j.wml.STVerticalAlignRun;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins a paragraph whose mark is hidden with the paragraph after it, so that a converter
 * which does not print hidden text leaves no blank line where the hidden mark was.
 * <p>
 * Nothing is done when {@link HiddenText#isPrinted()} is true.
 * </p>
 * A paragraph is joined when:
 * <ul>
 * <li>its paragraph mark is hidden (directly or through the styles)</li>
 * <li>it shows something that is not hidden</li>
 * <li>the next paragraph sits in the same frame and has no page break before it</li>
 * </ul>
 * The content of the next paragraph moves into the joined one; the emptied paragraph
 * gets a hidden mark.
 */
public class HiddenMarkJoin {

	private static final Logger log = LoggerFactory.getLogger(HiddenMarkJoin.class);
	
	/**
	 * Null when the main part could not supply a resolver; every path that resolves through styles
	 * checks this field or stylesHide, which is false whenever this is null.
	 */
	private final PropertyResolver resolver;
	
	/**
	 * whether the document defaults or any style set w:vanish; only then are marks and
	 * runs resolved through the styles
	 */
	private final boolean stylesHide;
	/**
	 * the style id assumed for a paragraph that names none: the default paragraph style,
	 * else "Normal"
	 */
	private final String defaultParagraphStyle;
	
	// constructors

	private HiddenMarkJoin(WordprocessingMLPackage wmlPackage) {
		PropertyResolver r = null;
		try {
			// A failure here is logged and not rethrown, so the joins still run, using direct
			// formatting only.
			r = wmlPackage.getMainDocumentPart().getPropertyResolver();
		} catch (Exception ex) {
			log.warn("No property resolver; direct formatting only: " + ex.getMessage());
		}
		this.resolver = r;
		StyleDefinitionsPart sdp = wmlPackage.getMainDocumentPart().getStyleDefinitionsPart(false);
		// stylesHide needs a resolver, so later calls on resolver that are guarded only by
		// stylesHide never see null.
		this.stylesHide = resolver != null && sdp != null && stylesHide(sdp.getJaxbElement());
		Style dps = null;
		try {
			// Any runtime failure while looking up the default style is caught; the id then falls
			// back to "Normal".
			dps = sdp == null ? null : sdp.getDefaultParagraphStyle();
		} catch (RuntimeException ex) {
			log.debug("No default paragraph style: " + ex.getMessage());
		}
		this.defaultParagraphStyle = dps == null ? "Normal" : dps.getStyleId();
	}

	
	// static methods

	/**
	 * Join the paragraphs at the hidden paragraph marks of this package.
	 *
	 * @return
	 * 		the number of paragraphs that were joined. 
	 */
	public static int process(WordprocessingMLPackage wmlPackage) {
		// When hidden text is printed, a hidden mark leaves no gap, so the package is left
		// untouched and 0 is returned.
		if (HiddenText.isPrinted() || wmlPackage == null) {
			return 0;
		}
		HiddenMarkJoin join = new HiddenMarkJoin(wmlPackage);
		// There is no rollback: if a runtime exception stops the walk, the joins already made
		// stay, and the count returned includes them.
		try {
			join.all(wmlPackage.getMainDocumentPart());
		} catch (RuntimeException ex) {
			log.warn("Paragraphs not joined at hidden marks: " + ex.getMessage(), ex);
		}
		if (join.joins > 0 && log.isDebugEnabled()) {
			log.debug("Joined " + join.joins + " paragraphs at hidden marks");
		}
		return join.joins;
	}

	/**
	 * Only a vanish that isOn counts, wherever it is: the document defaults, any style's run
	 * properties or any table-style conditional run properties. Example: one character style with
	 * vanish makes every later mark and run without a direct vanish go through the resolver.
	 */
	private static boolean stylesHide(Styles styles) {
		if (styles == null) {
			return false;
		}
		DocDefaults dd = styles.getDocDefaults();
		if (dd != null && dd.getRPrDefault() != null && hides(dd.getRPrDefault().getRPr())) {
			return true;
		}
		for (Style s : styles.getStyle()) {
			if (hides(s.getRPr())) {
				return true;
			}
			for (CTTblStylePr t : s.getTblStylePr()) {
				if (hides(t.getRPr())) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean hides(RPr rPr) {
		return rPr != null && isOn(rPr.getVanish());
	}

	private static boolean isOn(BooleanDefaultTrue b) {
		return b != null && b.isVal();
	}

	// resolved hiddenness of paragraph marks, by paragraph style, mark run style and cell
	private final Map<List<Object>, Boolean> marks = new HashMap<>();

	// count of paragraphs merged
	private int joins;

	/**
	 * The body is joined and its section properties are merged before the headers, footers and
	 * notes are walked, so sectionBreaksJoined holds only body paragraphs when mergeSections reads
	 * it.
	 */
	private void all(MainDocumentPart main) {

		// the body

		if (main.getJaxbElement() != null && main.getJaxbElement().getBody() != null) {
			// A null cell marks the top level, so no body paragraph is treated as the last block
			// of a cell.
			story(main.getJaxbElement().getBody().getContent(), null);
			// section properties of joined paragraphs move on to the next section carrier
			mergeSections(main);
		}

		// headers, footers and notes have joins of their own, and are independent of the body

		RelationshipsPart rels = main.getRelationshipsPart(false);
		if (rels == null) {
			return;
		}
		for (Relationship rel : rels.getRelationships().getRelationship()) {
			// Parts of other kinds are skipped; only the four story-holding part types are
			// handled.
			Object part = rels.getPart(rel);
			if (part instanceof HeaderPart && ((HeaderPart) part).getJaxbElement() != null) {
				story(((HeaderPart) part).getJaxbElement().getContent(), null);
			} else if (part instanceof FooterPart && ((FooterPart) part).getJaxbElement() != null) {
				story(((FooterPart) part).getJaxbElement().getContent(), null);
			} else if (part instanceof FootnotesPart && ((FootnotesPart) part).getJaxbElement() != null) {
				for (CTFtnEdn note : ((FootnotesPart) part).getJaxbElement().getFootnote()) {
					story(note.getContent(), null);
				}
			} else if (part instanceof EndnotesPart && ((EndnotesPart) part).getJaxbElement() != null) {
				for (CTFtnEdn note : ((EndnotesPart) part).getJaxbElement().getEndnote()) {
					story(note.getContent(), null);
				}
			}
		}
	}

	// a table, its context resolved only when needed
	private final class Table {
		/**
		 * The table whose paragraphs are being resolved; shared by every Cell of that table.
		 */
		final Tbl tbl;
		private TableContext context;

		Table(Tbl tbl) {
			this.tbl = tbl;
		}

		TableContext context() {
			// Computed on the first call and kept, so a table whose paragraphs never need style
			// resolution never builds a context, and a table needing one builds it only once.
			if (context == null) {
				context = TableContext.of(resolver, tbl);
			}
			return context;
		}
	}

	private final class Cell {
		final Table table;
		final Tr tr;
		final Tc tc;

		Cell(Table table, Tr tr, Tc tc) {
			this.table = table;
			this.tr = tr;
			this.tc = tc;
		}

		/**
		 * The context depends on the row, the cell and the paragraph's own properties; it is both
		 * an input to resolution and part of the marks cache key.
		 */
		CellContext of(P p) {
			return table.context().forParagraph(tr, tc, p.getPPr());
		}
	}

	/** One paragraph in reading order: the list holding it, and its cell when it lies in one. */
	private static final class Item {
		final P p;
		final List<Object> list;
		/** non-null for a paragraph inside a table */
		final Cell cell;
		/** this paragraph is the last block of its cell */
		final boolean endsCell;

		/**
		 * list must be the live content list that holds p, because dispose removes from it or
		 * inserts into it.
		 */
		Item(P p, List<Object> list, Cell cell, boolean endsCell) {
			this.p = p;
			this.list = list;
			this.cell = cell;
			this.endsCell = endsCell;
		}
	}

	/** A block that no paragraph can be joined across */
	private static final Item BARRIER = new Item(null, null, null, false);

	/** the paragraphs whose section properties were joined away, in order */
	private final List<P> sectionBreaksJoined = new ArrayList<>();

	/**
	 * Written into every script that has neither a font nor a theme font when a moved run's fonts
	 * are pinned by restyleFonts.
	 */
	private static final String UNNAMED_FONT = "Times New Roman";

	/**
	 * One story (the body, a header, a footer, a note, a cell, a text box): its paragraphs
	 * directly and in content controls, in reading order. A table of the story is a barrier:
	 * its cells are visited as stories of their own.
	 */
	private void story(List<Object> blocks, Cell cell) {
		// Items are collected for the whole story first, and text boxes found along the way are
		// joined during flatten, before this story's own joins.
		List<Item> items = new ArrayList<>();
		flatten(blocks, cell, items, cell != null);
		join(items);
	}

	/**
	 * endsCell is true only when this list is a cell's content, or lies inside its last
	 * block-level content control.
	 */
	private void flatten(List<Object> blocks, Cell cell, List<Item> items, boolean endsCell) {
		// only the cell's last block knows it is its last; the paragraphs inside SDTs are
		// the last when the SDT is the last
		int last = -1;
		// last is the index of the last P, Tbl, SdtBlock or custom XML block; other blocks after
		// it, such as bookmarks, do not stop that block from counting as the cell's last. Example:
		// [P, P, bookmarkEnd] gives last = 1.
		for (int i = 0; i < blocks.size(); i++) {
			Object u = XmlUtils.unwrap(blocks.get(i));
			if (u instanceof P || u instanceof Tbl || u instanceof SdtBlock || u instanceof CTCustomXmlBlock) {
				last = i;
			}
		}
		for (int i = 0; i < blocks.size(); i++) {
			Object u = XmlUtils.unwrap(blocks.get(i));
			if (u instanceof P) {
				// The item keeps the list it was found in, which for a paragraph in a content
				// control is that control's content list.
				items.add(new Item((P) u, blocks, cell, endsCell && i == last));
				textBoxes((P) u);
			} else if (u instanceof Tbl) {
				// The barrier stops joins across the table, and each of its cells is then joined
				// at once as its own story.
				items.add(BARRIER);
				// its paragraphs are joined within their cells, not with those outside
				rows(new Table((Tbl) u), ((Tbl) u).getContent());
			} else if (u instanceof SdtBlock || u instanceof CTCustomXmlBlock) {
				// Content controls and custom XML add no barrier: their paragraphs join with the
				// paragraphs around them.
				flatten(contentOf(u), cell, items, endsCell && i == last);
			} else if (u instanceof CTAltChunk || u instanceof org.docx4j.mce.AlternateContent) {
				// content of another kind: nothing is joined across it
				items.add(BARRIER);
			}
		}
	}

	/**
	 * Row-level content controls and custom XML are unwrapped down to their rows; any other child
	 * of the table is ignored.
	 */
	private void rows(Table table, List<Object> content) {
		for (Object o: content) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof Tr) {
				cells(table, (Tr) u, ((Tr) u).getContent());
			} else if (u instanceof CTSdtRow || u instanceof CTCustomXmlRow) {
				rows(table, contentOf(u));
			}
		}
	}

	/**
	 * Every Tc becomes a story with its own Cell, and all cells of the table share one Table, so
	 * they share its context.
	 */
	private void cells(Table table, Tr tr, List<Object> content) {
		for (Object o: content) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof Tc) {
				story(((Tc) u).getContent(), new Cell(table, tr, (Tc) u));
			} else if (u instanceof CTSdtCell || u instanceof CTCustomXmlCell) {
				cells(table, tr, contentOf(u));
			}
		}
	}

	/**
	 * Returns the live content list where there is one; an empty fresh list otherwise, so callers
	 * can loop without null checks.
	 */
	private static List<Object> contentOf(Object u) {
		if (u instanceof SdtElement) {
			SdtContent c = ((SdtElement) u).getSdtContent();
			return c == null ? new ArrayList<>() : c.getContent();
		} else if (u instanceof CTCustomXmlElement) {
			return ((CTCustomXmlElement) u).getContent();
		}
		return new ArrayList<>();
	}

	/**
	 * The content of an element inside a paragraph (a field, a hyperlink, a content control,
	 * an insertion or deletion, ...); null for a {@link R} and for elements without content.
	 */
	@SuppressWarnings("unchecked")
	private static List<Object> inlineContent(Object u) {
		// A run is checked first, so it is never descended into as a wrapper: callers handle runs
		// themselves.
		if (u instanceof R) {
			return null;
		} else if (u instanceof ContentAccessor) {
			return ((ContentAccessor) u).getContent();
		} else if (u instanceof SdtElement || u instanceof CTCustomXmlElement) {
			return contentOf(u);
		} else if (u instanceof RunIns) {
			return ((RunIns) u).getCustomXmlOrSmartTagOrSdt();
		} else if (u instanceof RunDel) {
			return ((RunDel) u).getCustomXmlOrSmartTagOrSdt();
		}
		return null;
	}

	/** The text boxes in a paragraph are stories of their own. */
	private void textBoxes(P p) {
		inline(p.getContent(), 0);
	}

	@SuppressWarnings("unchecked")
	private void inline(List<Object> content, int depth) {
		// Nesting deeper than 32 wrappers is silently skipped, so text boxes below that depth are
		// not joined.
		if (depth > 32) {
			return;
		}
		for (Object o: content) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof R) {
				for (Object c: ((R) u).getContent()) {
					Object v = XmlUtils.unwrap(c);
					// Only these run children can hold shapes, and so text boxes.
					if (v instanceof Drawing || v instanceof Pict || v instanceof CTObject || v instanceof AlternateContent) {
						shapes(v, 0);
					}
				}
			} else {
				List<Object> children = inlineContent(u);
				if (children != null) {
					inline(children, depth + 1);
				}
			}
		}
	}

	/** The stories inside a shape: text boxes, and groups and AlternateContents around them. */
	private void shapes(Object o, int depth) {
		if (depth > 64 || o == null) {
			// guards against deep shape trees
			return;
		}
		o = XmlUtils.unwrap(o);
		// A found text box is joined as a story and not descended into further; its nested text
		// boxes are reached through flatten of that story.
		CTTxbxContent box = textBoxOf(o);
		if (box != null) {
			story(box.getContent(), null);
		} else if (o instanceof org.docx4j.wml.Text || o instanceof P) {
			// no descent into text or paragraphs
		} else {
			// Any other element is searched through its children, one level deeper each time.
			List<Object> children = McTraversal.getChildrenImpl(o, McMode.ALL);
			if (children != null) {
				for (Object c: children) {
					shapes(c, depth + 1);
				}
			}
		}
	}

	/** The text box of the shape types that are of interest, else null. */
	private static CTTxbxContent textBoxOf(Object u) {
		// A VML text box holds its content directly; a WordprocessingML shape holds it in txbx,
		// either directly or under graphicData.
		if (u instanceof CTTextbox) {
			return ((CTTextbox) u).getTxbxContent();
		}
		CTWordprocessingShape wsp = null;
		if (u instanceof CTWordprocessingShape) {
			wsp = (CTWordprocessingShape) u;
		} else if (u instanceof GraphicData) {
			wsp = ((GraphicData) u).getWordprocessingShape();
		}
		return wsp == null || wsp.getTxbx() == null ? null : wsp.getTxbx().getTxbxContent();
	}

	// the actual joins

	/**
	 * Join the paragraphs of one story: a paragraph with a hidden mark takes in the content of
	 * the paragraphs that follow, up to and including the first one whose mark is not hidden.
	 * Each emptied paragraph gets a hidden mark.
	 */
	private void join(List<Item> items) {
		for (int i = 0; i < items.size(); i++) {
			Item first = items.get(i);
			// A barrier can never start a join.
			if (first.p == null) {
				continue;
			}
			if (!markHidden(first) || !showsSomething(first)) {
				// a visible mark, or nothing shown: left as it is
				continue;
			}
			// The frame of the first paragraph is what every following paragraph must match to be
			// joined into it.
			CTFramePr frame = effectivePPr(first).getFramePr();
			int j = i + 1;
			Item tail = first;
			PPr tailPPr = null;
			// Set when a barrier or a different frame stops the join, as opposed to a page break,
			// a visible mark or the end of the story.
			boolean blocked = false;
			while (j < items.size()) {
				Item next = items.get(j);
				if (next.p == null) {
					// a table or something else there: nothing can be joined across it
					blocked = true;
					break;
				}
				PPr nextPPr = effectivePPr(next);
				// Without blocked being set, a page break right after first leaves tailPPr null,
				// so first's spacing is left untouched.
				if (isOn(nextPPr.getPageBreakBefore())) {
					// the page break stays between the paragraphs
					break;
				} else if (framesAlike(frame, nextPPr.getFramePr())) {
					// tail is the paragraph whose mark disappears with this join, first itself on
					// the first step; only paragraphs outside tables are recorded, since
					// mergeSections searches body-level carriers only.
					if (tail.p.getPPr() != null && tail.p.getPPr().getSectPr() != null && tail.cell == null) {
						sectionBreaksJoined.add(tail.p);
					}
					// a hidden mark on the next paragraph continues the join
					boolean chain = markHidden(next);
					// move runs before dispose, which may remove next.p from its list; move only
					// needs the paragraph object and its properties.
					move(first, next);
					dispose(next, nextPPr);
					tail = next;
					tailPPr = nextPPr;
					// Counts absorbed paragraphs, so one hidden mark that takes in three
					// paragraphs adds three.
					joins++;
					j++;
					if (!chain) {
						break;
					}
				} else {
					blocked = true;
					break;
				}
			}
			// Blocked even after some joins: first still gets no space after. If the story simply
			// ended while the chain went on, blocked stays false and the last joined paragraph's
			// spacing applies.
			if (blocked) {
				// nothing more can be joined: no space is left after the hidden mark
				noSpaceAfter(first);
			} else if (tailPPr != null) {
				// the first paragraph now ends where the last one joined did, so the space below
				// it takes that paragraph's space after
				spaceAfter(first, tailPPr);
			}
			// The loop's increment resumes at j, the paragraph that stopped the join, which may
			// start a join of its own. Example: first at 0 absorbs items 1 and 2, so j = 3 and the
			// next round examines item 3.
			i = j - 1;
		}
	}

	/**
	 * A direct vanish on the mark wins either way, val false included; styles are consulted only
	 * when that is absent and some style hides.
	 */
	private boolean markHidden(Item item) {
		PPr pPr = item.p.getPPr();
		ParaRPr mark = pPr == null ? null : pPr.getRPr();
		if (mark != null && mark.getVanish() != null) {
			return mark.getVanish().isVal();
		} else if (!stylesHide) {
			return false;
		}
		// the resolved result is cached per paragraph style, mark run style and cell
		CellContext cell = cellContext(item);
		// Example: two paragraphs in Normal with no mark run style outside any table share the key
		// [Normal, null, null], so the mark is resolved once for both.
		List<Object> key = Arrays.asList(paragraphStyle(item.p), mark == null || mark.getRStyle() == null ? null : mark.getRStyle().getVal(), cell == null ? null : cell.getKey());
		Boolean hidden = marks.get(key);
		if (hidden == null) {
			try {
				// A failure is cached as not hidden, so it is not retried for the same key.
				hidden = HiddenText.isHidden(TableContext.effectiveParagraphMarkRPr(resolver, pPr, cell));
			} catch (Exception ex) {
				log.warn("Couldn't resolve a paragraph mark's w:vanish: " + ex.getMessage());
				hidden = Boolean.FALSE;
			}
			marks.put(key, hidden);
		}
		return hidden;
	}

	private String paragraphStyle(P p) {
		PPr pPr = p.getPPr();
		String id = pPr == null || pPr.getPStyle() == null ? null : pPr.getPStyle().getVal();
		// An empty or absent style id means the default paragraph style, so a paragraph naming
		// that style and one naming none share a cache key.
		return id == null || id.isEmpty() ? defaultParagraphStyle : id;
	}

	private CellContext cellContext(Item item) {
		// Outside tables, without a resolver, or when the context cannot be built, null is
		// returned and callers resolve as if outside a table.
		if (item.cell == null || resolver == null) {
			return null;
		}
		try {
			return item.cell.of(item.p);
		} catch (RuntimeException ex) {
			log.debug("No cell context: " + ex.getMessage());
			return null;
		}
	}

	private PPr effectivePPr(Item item) {
		if (resolver != null) {
			try {
				PPr pPr = TableContext.effectivePPr(resolver, item.p.getPPr(), cellContext(item));
				if (pPr != null) {
					return pPr;
				}
			} catch (Exception ex) {
				log.warn("Couldn't resolve paragraph properties: " + ex.getMessage());
			}
		}
		// The fallback is the direct PPr or a fresh empty one, never null, so callers can read
		// frame and page break without checks; the fresh PPr is not attached to the paragraph.
		return item.p.getPPr() == null ? new PPr() : item.p.getPPr();
	}

	private boolean runHidden(R run, Item item) {
		RPr rPr = run.getRPr();
		if (rPr != null && rPr.getVanish() != null) {	// the run's own, no resolution needed
			return rPr.getVanish().isVal();
		} else if (!stylesHide) {        				// nothing in the styles to resolve
			return false;
		}

		// Reached only when stylesHide is true, which guarantees a resolver.
		return HiddenText.isHiddenRun(resolver, item.p.getPPr(), rPr, cellContext(item)); 
	}

	/** Does the paragraph show anything that is not hidden? */
	private boolean showsSomething(Item item) {
		// Starts at depth 0, the paragraph's own content.
		return showsSomething(item.p.getContent(), item, 0);
	}

	/**
	 * Runs count when they have marks and are not hidden; wrappers are searched through
	 * their content.
	 */
	private boolean showsSomething(List<Object> content, Item item, int depth) {
		// Content below 32 wrappers counts as not shown.
		if (depth > 32) {
			return false;
		}
		for (Object o: content) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof R) {
				// A run without marks, such as one holding only empty text or a bookmark, never
				// counts, even when it is visible.
				if (hasMarks((R) u)) {
					if (!runHidden((R) u, item)) {
						return true;
					}
				}
			} else if (u instanceof CTOMath || u instanceof CTOMathPara) {
				// an equation counts as shown
				return true;
			} else {
				// Wrappers such as hyperlinks, fields and tracked changes are searched through
				// their content.
				List<Object> children = inlineContent(u);
				if (children != null && showsSomething(children, item, depth + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Are there any marks at all - the tab and the line break draw just as text does. */
	@SuppressWarnings("unchecked")
	private static boolean hasMarks(R run) {
		for (Object c: run.getContent()) {
			Object u = XmlUtils.unwrap(c);
			if (u instanceof org.docx4j.wml.Text) {
				// The Text class also carries other elements, such as instrText; only t and
				// delText count, so field instructions alone are not marks. A bare Text with no
				// wrapper is taken as t.
				String name = c instanceof JAXBElement ? ((JAXBElement<?>) c).getName().getLocalPart() : "t";
				String v = ((org.docx4j.wml.Text) u).getValue();
				// An empty or null value draws nothing.
				if (("t".equals(name) || "delText".equals(name)) && v != null && !v.isEmpty()) {
					return true;
				}
			} else if (u instanceof R.Tab || u instanceof R.Ptab || u instanceof Br || u instanceof R.Cr
					|| u instanceof R.Sym || u instanceof R.NoBreakHyphen || u instanceof Drawing
					|| u instanceof Pict || u instanceof CTObject || u instanceof CTFtnEdnRef
					|| u instanceof R.FootnoteRef || u instanceof R.EndnoteRef || u instanceof R.PgNum
					|| u instanceof AlternateContent) {
				return true;
			}
		}
		return false;
	}

	/** Do two paragraphs sit in the same frame? */
	private static boolean framesAlike(CTFramePr a, CTFramePr b) {
		// Both null means neither paragraph has a frame, which counts as alike; exactly one null
		// differs.
		if (a == null || b == null) {
			return a == b;
		}
		// compare only the frame properties
		return XmlUtils.marshaltoString(frameOnly(a), true, false).equals(
				XmlUtils.marshaltoString(frameOnly(b), true, false));
	}

	private static PPr frameOnly(CTFramePr frame) {
		PPr pPr = new PPr();
		pPr.setFramePr(frame);
		return pPr;
	}

	/**
	 * A paragraph carrying section properties ends its section. When such a paragraph was
	 * joined, its section properties move to the next paragraph carrying section properties,
	 * or - when none follows - to the body.
	 */
	private void mergeSections(MainDocumentPart main) {
		// Nothing to move when no body paragraph with section properties was joined.
		if (sectionBreaksJoined.isEmpty()) {
			return;
		}
		Body body = main.getJaxbElement().getBody();
		// the carriers, matched by identity
		List<P> carriers = new ArrayList<>();
		// Carriers are collected after all joins, in document order, at the body level and inside
		// content controls.
		sectionCarriers(body.getContent(), carriers, 0);
		for (int k = 0; k < carriers.size(); k++) {
			P p = carriers.get(k);
			if (sectionBreaksJoined.contains(p)) {
				// The joined paragraph gives up its section properties, since its mark no longer
				// ends a section.
				SectPr sectPr = p.getPPr().getSectPr();
				p.getPPr().setSectPr(null);
				// The moved properties replace those the next carrier had; if that carrier was
				// joined as well, it passes them on in turn at the next step.
				if (k + 1 < carriers.size()) {
					PPr into = carriers.get(k + 1).getPPr();
					sectPr.setParent(into);
					into.setSectPr(sectPr);
				} else {
					// With no later carrier, the body's own section properties are replaced.
					sectPr.setParent(body);
					body.setSectPr(sectPr);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void sectionCarriers(List<Object> blocks, List<P> out, int depth) {
		if (depth > 32) {
			return;
		}
		for (Object o: blocks) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof P) {
				if (((P) u).getPPr() != null && ((P) u).getPPr().getSectPr() != null) {
					out.add((P) u);
				}
			} else if (u instanceof SdtBlock || u instanceof CTCustomXmlBlock) {
				// paragraphs in content controls and custom XML count too
				sectionCarriers(contentOf(u), out, depth + 1);
			} 
		}
	}

	private void move(Item first, Item next) {
		// A copy is taken so that next's list can be cleared before its content is handed over.
		List<Object> moved = new ArrayList<>(next.p.getContent());
		next.p.getContent().clear();
		// the runs join another paragraph: formatting that the other paragraph style does not
		// reproduce is written onto the runs themselves, so that they keep their formatting
		if (resolver != null && !paragraphStyle(first.p).equals(paragraphStyle(next.p))) {
			// The context of next is used for both resolutions, since both paragraphs lie in the
			// same story.
			restyle(moved, first, next, cellContext(next), 0);
		}
		for (Object o: moved) {
			Object u = XmlUtils.unwrap(o);
			// Wrapped objects are reparented through their unwrapped value, so each moved object
			// now names the first paragraph as its parent.
			if (u instanceof Child) {
				((Child) u).setParent(first.p);
			}
		}
		// The moved content follows first's own content, after its hidden mark's position.
		first.p.getContent().addAll(moved);
	}

	/**
	 * The moved runs, also inside wrappers: each is given the direct formatting it needs to
	 * look in the first paragraph as it did in its own.
	 */
	private void restyle(List<Object> content, Item first, Item next, CellContext cell, int depth) {
		// Wrappers below 32 levels keep their runs unrestyled.
		if (depth > 32) {
			return;
		}
		for (Object o: content) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof R) {
				// into is first's direct PPr and from is next's, so each run is resolved against
				// the style of each paragraph.
				restyle((R) u, first.p.getPPr(), next.p.getPPr(), cell);
			} else {
				List<Object> children = inlineContent(u);
				if (children != null) {
					restyle(children, first, next, cell, depth + 1);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void restyle(R run, PPr into, PPr from, CellContext cell) {
		RPr was, is;
		try {
			// was is how the run looked in its own paragraph, is how it would look after the move;
			// if either fails, the run is left unchanged.
			was = TableContext.effectiveRPr(resolver, run.getRPr(), from, cell);
			is = TableContext.effectiveRPr(resolver, run.getRPr(), into, cell);
		} catch (Exception ex) {
			log.warn("A moved run's formatting not resolved: " + ex.getMessage());
			return;
		}
		// An existing rPr is edited in place; a new one is attached only if some property was
		// written.
		RPr direct = run.getRPr() == null ? new RPr() : run.getRPr();
		boolean changed = false;
		for (PropertyCatalogue.Property<Object, ?> property: PropertyCatalogue.RUN) {
			// Non-formatting properties are not carried over.
			if (!property.isFormatting()) {
				// only formatting properties are carried over
				continue;
			}
			// Fonts are compared as a whole, since their four scripts and theme fonts interact;
			// every other property goes through the generic restyle.
			changed |= "rFonts".equals(property.name())
					? restyleFonts(was, is, direct)
					: restyle(property, was, is, direct);
		}
		if (changed && run.getRPr() == null) {
			direct.setParent(run);
			run.setRPr(direct);
		}
	}

	/**
	 * Returns whether it wrote into direct. Example: bold from the old style and none in the new
	 * writes b directly; none in the old and bold in the new writes b with val false.
	 */
	private static <V> boolean restyle(PropertyCatalogue.Property<Object, V> property, RPr was, RPr is, RPr direct) {
		V before = property.get(was);
		V after = property.get(is);
		boolean none = property.isEmpty(before);
		if (none && property.isEmpty(after)) {
			// neither named: nothing changes for the run
			return false;
		} else if (!none) {
			// the value it had is written directly, unless the new paragraph gives the same
			if (!property.isEmpty(after) && same(property, before, after)) {
				return false;
			} else {
				// A deep copy is written, so direct does not share the resolved object with any
				// style.
				property.set(direct, XmlUtils.deepCopy(before));
				return true;
			}
		}
		// the run had no value but the new paragraph gives one: a neutral value undoes it
		Object neutral = neutral(property.name(), property.type());
		// A neutral value whose class does not match the property's type is not written.
		if (neutral != null && property.type().isInstance(neutral)) {
			property.set(direct, property.type().cast(neutral));
			return true;
		}
		// no neutral value known: the new paragraph style's value applies
		if (log.isDebugEnabled()) {
			log.debug("A moved run takes the new paragraph style's " + property.name());
		}
		return false;
	}

	private static boolean restyleFonts(RPr was, RPr is, RPr direct) {
		RFonts before = was.getRFonts();
		RFonts after = is.getRFonts();
		// Fonts named on neither side: nothing to pin.
		if (before == null && after == null) {
			return false;
		} else if (before != null && after != null
				&& XmlUtils.marshaltoString(fontsOnly(before), true, false).equals(
				XmlUtils.marshaltoString(fontsOnly(after), true, false))) {
			return false;
		}
		// Starts from the old fonts, or from none when the old paragraph named none.
		RFonts fonts = before == null ? new RFonts() : XmlUtils.deepCopy(before);
		// each script without a font or theme font gets one, so that the new paragraph
		// style's fonts don't apply
		if (fonts.getAscii() == null && fonts.getAsciiTheme() == null) {
			fonts.setAscii(UNNAMED_FONT);
		}
		if (fonts.getHAnsi() == null && fonts.getHAnsiTheme() == null) {
			fonts.setHAnsi(UNNAMED_FONT);
		}
		if (fonts.getCs() == null && fonts.getCstheme() == null) {
			fonts.setCs(UNNAMED_FONT);
		}
		if (fonts.getEastAsia() == null && fonts.getEastAsiaTheme() == null) {
			fonts.setEastAsia(UNNAMED_FONT);
		}
		fonts.setParent(direct);
		direct.setRFonts(fonts);
		return true;
	}

	private static RPr fontsOnly(RFonts fonts) {
		RPr rPr = new RPr();
		rPr.setRFonts(fonts);
		return rPr;
	}

	/** Do two values marshal to the same XML? */
	private static <V> boolean same(PropertyCatalogue.Property<Object, V> property, V a, V b) {
		// Both values are set into fresh RPr objects and marshalled, so equality is of serialized
		// XML.
		RPr x = new RPr();
		RPr y = new RPr();
		property.set(x, a);
		property.set(y, b);
		return XmlUtils.marshaltoString(x, true, false).equals(XmlUtils.marshaltoString(y, true, false));
	}

	@SuppressWarnings("unchecked")
	private static Object neutral(String name, Class<?> type) {
		// On/off properties are undone with val false, except snapToGrid.
		if (type == BooleanDefaultTrue.class) {
			// snapToGrid is left to the paragraph style
			if ("snapToGrid".equals(name)) {
				return null;
			}
			BooleanDefaultTrue off = new BooleanDefaultTrue();
			off.setVal(false);
			return off;
		}
		switch (name) {
			case "color":
				Color color = new Color();
				color.setVal("auto");
				return color;
			// Half-points, so 20 is 10 pt.
			case "sz":
			case "szCs":
				HpsMeasure sz = new HpsMeasure();
				sz.setVal(BigInteger.valueOf(20));
				return sz;
			case "kern":
				HpsMeasure kern = new HpsMeasure();
				kern.setVal(BigInteger.ZERO);
				return kern;
			case "position":
				CTSignedHpsMeasure position = new CTSignedHpsMeasure();
				position.setVal(BigInteger.ZERO);
				return position;
			case "spacing":
				CTSignedTwipsMeasure spacing = new CTSignedTwipsMeasure();
				spacing.setVal(BigInteger.ZERO);
				return spacing;
			// A percentage, so 100 is unscaled.
			case "w":
				CTTextScale w = new CTTextScale();
				w.setVal(100);
				return w;
			case "u":
				U u = new U();
				u.setVal(UnderlineEnumeration.NONE);
				return u;
			case "highlight":
				Highlight highlight = new Highlight();
				highlight.setVal("none");
				return highlight;
			case "vertAlign":
				CTVerticalAlignRun vertAlign = new CTVerticalAlignRun();
				vertAlign.setVal(STVerticalAlignRun.BASELINE);
				return vertAlign;
			case "shd":
				CTShd shd = new CTShd();
				shd.setVal(STShd.CLEAR);
				shd.setColor("auto");
				shd.setFill("auto");
				return shd;
			case "effect":
				CTTextEffect effect = new CTTextEffect();
				effect.setVal(STTextEffect.NONE);
				return effect;
			case "em":
				CTEm em = new CTEm();
				em.setVal(STEm.NONE);
				return em;
			case "bdr":
				CTBorder bdr = new CTBorder();
				bdr.setVal(STBorder.NONE);
				return bdr;
			default:
				// no neutral value for the other properties
				return null;
		}
	}

	/** The joined paragraph takes the space after of the last paragraph joined into it. */
	private static void spaceAfter(Item first, PPr lastEffective) {
		// Example: the last paragraph joined has after 200, so first gets after 200; when that
		// paragraph names none, first gets 0. afterLines is copied the same way, 0 when that
		// paragraph names none.
		PPrBase.Spacing from = lastEffective.getSpacing();
		PPrBase.Spacing spacing = directSpacing(first);
		spacing.setAfter(from == null || from.getAfter() == null ? BigInteger.ZERO : from.getAfter());
		spacing.setAfterLines(from == null || from.getAfterLines() == null ? BigInteger.ZERO : from.getAfterLines());
		// Autospacing is on only when the last paragraph's effective spacing turns it on.
		spacing.setAfterAutospacing(from != null && Boolean.TRUE.equals(from.isAfterAutospacing()));
	}

	private static void noSpaceAfter(Item first) {
		// All three after values are zeroed in first's direct spacing, so nothing in the styles
		// adds space below it.
		PPrBase.Spacing spacing = directSpacing(first);
		spacing.setAfter(BigInteger.ZERO);
		spacing.setAfterLines(BigInteger.ZERO);
		spacing.setAfterAutospacing(false);
	}

	private static PPrBase.Spacing directSpacing(Item first) {
		// Missing PPr and spacing are created and attached, so the spacing written always ends up
		// in the document.
		PPr pPr = first.p.getPPr();
		if (pPr == null) {
			pPr = new PPr();
			pPr.setParent(first.p);
			first.p.setPPr(pPr);
		}
		PPrBase.Spacing spacing = pPr.getSpacing();
		if (spacing == null) {
			spacing = new PPrBase.Spacing();
			spacing.setParent(pPr);
			pPr.setSpacing(spacing);
		}
		return spacing;
	}

	/**
	 * The emptied paragraph stays where it was, its mark hidden. At the end of a cell an
	 * unnumbered one is removed instead, and a numbered one is followed by an empty content
	 * control.
	 */
	private static void dispose(Item next, PPr effective) {
		// Only at the end of a cell may the emptied paragraph be removed or followed by a
		// sentinel; anywhere else it just gets a hidden mark.
		if (next.endsCell) {
			int at = -1;
			for (int k = 0; k < next.list.size(); k++) {
				// The paragraph is found by identity of the unwrapped block, since the list may
				// hold it wrapped.
				if (XmlUtils.unwrap(next.list.get(k)) == next.p) {
					at = k;
					break;
				}
			}
			// An unnumbered paragraph is removed, and the cell keeps its earlier blocks.
			if (at >= 0 && !numbered(effective)) {
				next.list.remove(at);
				return;
			}
			if (at >= 0) {
				// Inserted right after the numbered paragraph, so that paragraph is no longer the
				// cell's last block.
				SdtBlock sentinel = new SdtBlock();
				sentinel.setSdtPr(new SdtPr());
				sentinel.setSdtContent(new SdtContentBlock());
				Object parent = next.p.getParent();
				if (parent != null) {
					sentinel.setParent(parent);
				}
				next.list.add(at + 1, sentinel);
			}
		}
		PPr pPr = next.p.getPPr();
		if (pPr == null) {
			pPr = new PPr();
			pPr.setParent(next.p);
			next.p.setPPr(pPr);
		}
		ParaRPr mark = pPr.getRPr();
		if (mark == null) {
			mark = new ParaRPr();
			mark.setParent(pPr);
			pPr.setRPr(mark);
		}
		// A new BooleanDefaultTrue reads as on, so markHidden now reports the mark as hidden.
		mark.setVanish(new BooleanDefaultTrue());
	}

	/** Does the paragraph have a list number (a non-zero numId)? */
	private static boolean numbered(PPr effective) {
		// In WordprocessingML a numId of 0 means no numbering, so a paragraph with numId 0 counts
		// as unnumbered.
		PPrBase.NumPr numPr = effective == null ? null : effective.getNumPr();
		return numPr != null && numPr.getNumId() != null && numPr.getNumId().getVal() != null
				&& numPr.getNumId().getVal().signum() != 0;
	}
}
