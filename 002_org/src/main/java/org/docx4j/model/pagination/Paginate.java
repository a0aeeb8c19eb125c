/*
 * A plain page model of the main document body: it does not lay text out, it follows the page
 * breaks the document itself holds; a paragraph is on the page of its first text. A page starts at each explicit page break (w:br type="page"),
 * each paragraph with pageBreakBefore, each section break whose next section is not continuous,
 * and each w:lastRenderedPageBreak (where Word's last layout broke a page), except one that
 * directly follows an explicit break. A section whose pgNumType has a start restarts the count.
 */
package org.docx4j.model.pagination;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.xml.bind.JAXBElement;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.toc.TocHelper;
import org.docx4j.wml.Br;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;

public final class Paginate {

	private Paginate() {
	}

	/** The body's paragraphs in document order, table cells included. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<P> bodyParagraphs(MainDocumentPart main) {
		Document doc = main.getJaxbElement();
		if (doc == null || doc.getBody() == null) {
			return new ArrayList<P>();
		}
		return (List<P>) (List) TocHelper.getAllElementsFromObject(doc.getBody(), P.class);
	}

	/** A key per paragraph, by position. */
	public static List<String> keys(List<P> paragraphs) {
		List<String> keys = new ArrayList<String>(paragraphs.size());
		for (int i = 0; i < paragraphs.size(); i++) {
			keys.add("p" + i);
		}
		return keys;
	}

	/** The page each body paragraph starts on. */
	public static PaginationMap compute(WordprocessingMLPackage pkg, PaginateSettings settings) throws Docx4JException {
		MainDocumentPart main = pkg.getMainDocumentPart();
		List<P> paragraphs = bodyParagraphs(main);
		List<String> keys = keys(paragraphs);
		SectPr bodySectPr = main.getJaxbElement().getBody().getSectPr();

		// the sectPr that opens each section: the first section's is the first one found
		List<SectPr> sections = new ArrayList<SectPr>();
		for (P p : paragraphs) {
			if (p.getPPr() != null && p.getPPr().getSectPr() != null) {
				sections.add(p.getPPr().getSectPr());
			}
		}
		sections.add(bodySectPr);

		Map<String, Integer> pages = new HashMap<String, Integer>();
		final int[] page = { start(sections.get(0), 1) };
		final boolean[] afterBreak = { false };
		int section = 0;
		boolean breakBefore = false;
		for (int i = 0; i < paragraphs.size(); i++) {
			P p = paragraphs.get(i);
			if (i > 0 && (breakBefore || (p.getPPr() != null && p.getPPr().getPageBreakBefore() != null
					&& p.getPPr().getPageBreakBefore().isVal()))) {
				if (!afterBreak[0]) {
					page[0]++;
				}
				afterBreak[0] = true;
			}
			breakBefore = false;
			// a break before the paragraph's first text puts the paragraph on the next page
			boolean[] started = { false };
			boolean[] broke = { false };
			int[] startPage = { page[0] };
			new TraversalUtil(p.getContent(), new TraversalUtil.CallbackImpl() {
				@Override
				public List<Object> apply(Object o) {
					if (o instanceof Br && ((Br) o).getType() == STBrType.PAGE) {
						page[0]++;
						afterBreak[0] = true;
						broke[0] = true;
						if (!started[0]) {
							startPage[0] = page[0];
						}
					} else if (o instanceof R.LastRenderedPageBreak) {
						if (!afterBreak[0]) {
							page[0]++;
						}
						afterBreak[0] = false;
						if (!started[0]) {
							startPage[0] = page[0];
						}
					} else if (o instanceof Text || (o instanceof JAXBElement && XmlUtils.unwrap(o) instanceof Text)) {
						afterBreak[0] = false;
						started[0] = true;
					}
					return null;
				}
			});
			// a paragraph with no explicit break of its own sits on the page, so a later break is real
			if (!broke[0]) {
				afterBreak[0] = false;
			}
			pages.put(keys.get(i), startPage[0]);
			if (p.getPPr() != null && p.getPPr().getSectPr() != null) {
				section++;
				SectPr next = section < sections.size() ? sections.get(section) : null;
				boolean continuous = next != null && next.getType() != null && "continuous".equals(next.getType().getVal());
				if (!continuous) {
					breakBefore = true;
				}
				if (next != null) {
					int restart = start(next, -1);
					if (restart > 0) {
						// the increment for the break brings the count to the start
						page[0] = continuous ? restart : restart - 1;
						afterBreak[0] = false;
					}
				}
			}
		}
		return new PaginationMap(pages);
	}

	private static int start(SectPr sectPr, int otherwise) {
		if (sectPr == null || sectPr.getPgNumType() == null) {
			return otherwise;
		}
		BigInteger s = sectPr.getPgNumType().getStart();
		return s == null ? otherwise : s.intValue();
	}
}
