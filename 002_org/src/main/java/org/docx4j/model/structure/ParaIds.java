/*
 * Before a part is saved, gives w14:paraId values to paragraphs and table rows that have none or
 * repeat an earlier one. beforeSave skips parts that are not unmarshalled JAXB parts of a
 * supported kind, and does nothing when the docx4j.save.paraIds property is false; otherwise it
 * calls assign. assign first gathers every id in the part and returns early unless ids appear
 * there or in the main document. It then walks paragraphs and rows in order and writes fresh
 * random ids. content picks the traversal root for each part type, and id reads the id from a P or
 * Tr.
 */
package org.docx4j.model.structure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.docx4j.Docx4jProperties;
import org.docx4j.TraversalUtil;
import org.docx4j.jaxb.McMode;
import org.docx4j.jaxb.McTraversal;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.P;
import org.docx4j.wml.Tr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives a unique w14:paraId to paragraphs and table rows that lack one (or
 * share one) before a part is saved, when the part or the main document
 * already uses them.
 */
public final class ParaIds {

	private static final Logger log = LoggerFactory.getLogger(ParaIds.class);

	public static final String PROPERTY = "docx4j.save.paraIds";

	private ParaIds() {}

	public static void beforeSave(Part part) {
		if (!(part instanceof JaxbXmlPart) || content(part) == null)
			return;
		JaxbXmlPart<?> jaxbPart = (JaxbXmlPart<?>) part;
		// The property defaults to true, so ids are assigned unless it is explicitly set to false.
		if (!jaxbPart.isUnmarshalled()
				|| !Docx4jProperties.getProperty(PROPERTY, true))
			return;
		int given = assign(jaxbPart);
		if (given > 0)
			log.debug("{}: {} w14:paraId given", part.getPartName(), given);
	}

	public static int assign(JaxbXmlPart<?> part) {
		Object content = content(part);
		if (content == null)
			return 0;

		// Pass 1: ids already present in this part, upper-cased so that
		// comparison ignores case.
		Set<String> inUse = new HashSet<>();
		McTraversal.traverse(content, new TraversalUtil.CallbackImpl() {
			public List<Object> apply(Object o) {
				String id = id(o);
				if (id != null && !id.isEmpty())
					inUse.add(id.toUpperCase(Locale.ROOT));
				return null;
			}
		}, McMode.ALL);

		// Only assign ids where this part or the main document already uses them.
		if (inUse.isEmpty() && !mainDocumentUsesThem(part))
			return 0;

		// Pass 2: collect paragraphs and table rows in document order.
		List<Object> read = new ArrayList<>();
		McTraversal.traverse(content, new TraversalUtil.CallbackImpl() {
			public List<Object> apply(Object o) {
				// P and Tr go into one list, so their ids share one space: a row whose id matches
				// an earlier paragraph's counts as a repeat.
				if (o instanceof P || o instanceof Tr)
					read.add(o);
				return null;
			}
		}, McMode.READ);

		// Pass 3: the first occurrence of an id is kept as-is; missing or
		// repeated ids get a new one.
		int given = 0;
		Set<String> seen = new HashSet<>();
		for (Object o : read) {
			String id = id(o);
			// seen.add returns false for a repeat, so a second element with 1a2b3c4d after one
			// with 1A2B3C4D falls through and is renumbered.
			if (id != null && !id.isEmpty() && seen.add(id.toUpperCase(Locale.ROOT)))
				continue;
			// Loops until inUse.add succeeds, so a new id never matches one already in the part or
			// one given earlier in this call; for example, 255 formats to 000000FF.
			do {
				// Uppercase 8-digit hex, never 0 and below 0x7FFFFFFF.
				id = String.format("%08X", ThreadLocalRandom.current()
						.nextInt(1, Integer.MAX_VALUE));
			} while (!inUse.add(id));
			// Recording the new id in seen makes any later element that already carries the same
			// id count as a repeat and be renumbered.
			seen.add(id);
			if (o instanceof P)
				((P) o).setParaId(id);
			else
				((Tr) o).setParaId(id);
			given++;
		}
		// beforeSave uses this count only to decide whether to log.
		return given;
	}

	private static boolean mainDocumentUsesThem(JaxbXmlPart<?> part) {
		if (part instanceof MainDocumentPart)
			return false; // assign() already scanned the main document
		if (!(part.getPackage() instanceof WordprocessingMLPackage))
			return false;
		MainDocumentPart main = ((WordprocessingMLPackage) part.getPackage())
				.getMainDocumentPart();
		if (main == null || !main.isUnmarshalled())
			return false;
		// A one-element array lets the anonymous callback set a flag that is read after the
		// traversal.
		final boolean[] found = new boolean[1];
		McTraversal.traverse(main.getContent(), new TraversalUtil.CallbackImpl() {
			public List<Object> apply(Object o) {
				String id = id(o);
				if (id != null && !id.isEmpty())
					found[0] = true;
				return null;
			}

			// Stops descending into children once any id has been found, cutting the scan short.
			public boolean shouldTraverse(Object o) {
				return !found[0];
			}
		}, McMode.ALL);
		return found[0];
	}

	/**
	 * Returns null for anything other than P or Tr, and every caller treats null as having no id.
	 */
	private static String id(Object o) {
		return o instanceof P
				? ((P) o).getParaId()
				: o instanceof Tr ? ((Tr) o).getParaId() : null;
	}

	/**
	 * For footnotes, endnotes and comments, the root is the list of notes or comments. Any other
	 * part type yields null, which makes beforeSave and assign do nothing.
	 */
	private static Object content(Part part) {
		if (!(part instanceof JaxbXmlPart) || !((JaxbXmlPart<?>) part).isUnmarshalled())
			return null;
		if (part instanceof MainDocumentPart)
			return ((MainDocumentPart) part).getContent();
		if (part instanceof HeaderPart)
			return ((HeaderPart) part).getContent();
		if (part instanceof FooterPart)
			return ((FooterPart) part).getContent();
		if (part instanceof FootnotesPart)
			return ((FootnotesPart) part).getJaxbElement().getFootnote();
		if (part instanceof EndnotesPart)
			return ((EndnotesPart) part).getJaxbElement().getEndnote();
		if (part instanceof CommentsPart)
			return ((CommentsPart) part).getJaxbElement().getComment();
		return null;
	}

}
