package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.ContentAccessor;

/**
 * Reads an altChunk's HTML for the text it hides.
 */
final class InspectChunks {

	private InspectChunks() {
	}

	/**
	 * The text of one hidden element of the chunk.
	 *
	 * @param block the paragraph holding its first non-blank text, or that content itself when it is
	 *              not a run; null when none was found
	 */
	static final class Hidden {

		final String path;
		final String text;
		final Object block;

		Hidden(String path, String text, Object block) {
			this.path = path;
			this.text = text;
			this.block = block;
		}
	}

	/**
	 * @param parsed     true once the chunk's HTML was parsed
	 * @param hidden     the text found hidden in the chunk
	 * @param skipped    why the chunk was not read: not_decoded, unreadable, or limit.elements; null when
	 *                   it was read
	 * @param scratch    the package the chunk was imported into
	 */
	static final class Read {

		List<Hidden> hidden = Collections.emptyList();
		boolean parsed;
		String skipped;
		WordprocessingMLPackage scratch;
	}

	/**
	 * Parses a chunk and collects its hidden text.
	 *
	 * @param bytes    the decoded chunk
	 * @param mht      whether the chunk is MHT rather than plain HTML
	 * @param host     the package holding the chunk
	 * @param source   the altChunk part, named in messages
	 * @param budget   counts the chunk's elements
	 * @return         what parsing the chunk came to; skipped rather than an exception when the
	 *                 HTML reader is absent
	 */
	static Read read(byte[] bytes, boolean mht, OpcPackage host, String source, InspectRun budget) {

		// The result starts as not parsed, not skipped and with an empty hidden list, so every
		// early return reports only its skip reason.
		Read result = new Read();
		if (!HtmlChunkImport.readerPresent()) {
			// Without an HTML reader the chunk cannot be decoded.
			result.skipped = "not_decoded";
			return result;
		}

		String part = "the altChunk " + source;
		java.util.Map<org.w3c.dom.Element, String> paths = new java.util.IdentityHashMap<>();
		org.w3c.dom.Document dom = HtmlChunkImport.parsed(bytes, mht, part, paths);
		if (dom == null) {
			result.skipped = "unreadable";
			return result;
		}
		result.parsed = true;

		// Elements are counted against the budget before the limit check, so a chunk that is then
		// skipped for size still adds to the running total.
		budget.elements(HtmlChunks.count(dom));
		if (HtmlChunkImport.over(dom, part)) {
			result.skipped = "limit.elements";
			return result;
		}

		// The DOM is rewritten against the host package before inspection; when that fails the
		// chunk is reported unreadable rather than read half-converted.
		if (!HtmlChunkImport.rewritten(dom, host, part)) {
			result.skipped = "unreadable";
			return result;
		}
		HtmlChunkImport.Inspected r = HtmlChunkImport.inspected(dom, part);
		if (r == null) {
			result.skipped = "unreadable";
			return result;
		}
		// A null hidden map means the import ran but yielded no content to inspect, which is
		// reported as not decoded rather than as an empty result.
		if (r.hidden == null) {
			result.skipped = "not_decoded";
			return result;
		}

		result.scratch = r.scratch;
		result.hidden = hidden(r, paths);
		return result;
	}

	/**
	 * Joins the text of each hidden element's content, a line per paragraph, and pairs it with the
	 * element's path.
	 */
	private static List<Hidden> hidden(HtmlChunkImport.Inspected r,
			java.util.Map<org.w3c.dom.Element, String> paths) {

		// Identity maps are used because content objects are matched by instance; two equal runs
		// in different paragraphs must keep different owners.
		java.util.Map<Object, org.docx4j.wml.P> owners = new java.util.IdentityHashMap<>();
		// Owners are gathered from the whole scratch body first, so every hidden run can look up
		// its paragraph whatever order the hidden map yields.
		for (Object o : r.scratch.getMainDocumentPart().getContent()) {
			paragraphs(o, null, owners);
		}
		List<Hidden> out = new ArrayList<>();
		for (java.util.Map.Entry<org.w3c.dom.Element, List<Object>> e : r.hidden.entrySet()) {
			StringBuilder text = new StringBuilder();
			Object block = null;
			Object last = null;
			for (Object content : e.getValue()) {
				Object run = XmlUtils.unwrap(content);
				// Runs of one paragraph join without a line break between them.
				Object owner = run instanceof org.docx4j.wml.R ? owners.get(run) : run;
				String share = text(run);
				// A break goes in only between shares, never before the first; for runs "ab" and
				// "cd" of one paragraph followed by a table, the text is "abcd\n" plus the table's
				// text.
				if (text.length() > 0 && (owner == null || owner != last)) {
					text.append('\n');
				}
				text.append(share);
				// The block is the first owner whose share has non-blank text, so leading
				// whitespace-only runs do not decide which paragraph is reported.
				if (block == null && !share.strip().isEmpty()) {
					block = owner;
				}
				last = owner;
			}
			if (text.toString().strip().isEmpty()) {
				// Nothing but whitespace.
				continue;
			}
			String path = paths.get(e.getKey());
			// An element with no recorded path gets an empty path rather than null, so callers can
			// use the path without a null check.
			out.add(new Hidden(path == null ? "" : path, text.toString(), block));
		}
		return out;
	}

	/**
	 * Records the paragraph directly holding each run in the content.
	 */
	private static void paragraphs(Object content, org.docx4j.wml.P enclosing,
			java.util.Map<Object, org.docx4j.wml.P> owners) {

		// Content wrapped in a JAXBElement is unwrapped first, otherwise the instanceof checks
		// would miss it.
		Object o = XmlUtils.unwrap(content);
		if (o instanceof org.docx4j.wml.P) {
			enclosing = (org.docx4j.wml.P) o;
		} else if (o instanceof org.docx4j.wml.R) {
			// A run outside any paragraph is left unmapped, which later gives it a null owner.
			if (enclosing != null) {
				owners.put(o, enclosing);
			}
			return;
		}
		if (o instanceof ContentAccessor) {
			for (Object child : ((ContentAccessor) o).getContent()) {
				paragraphs(child, enclosing, owners);
			}
		}
	}

	/**
	 * The text of a subtree: paragraphs joined by a line feed and their runs concatenated bare.
	 */
	private static String text(Object content) {

		List<String> paragraphs = new ArrayList<>();
		StringBuilder loose = new StringBuilder();
		text(content, loose, paragraphs);
		// Bare text with no paragraph, such as a single run, comes back as is; once any paragraph
		// is seen, text outside paragraphs is dropped.
		if (paragraphs.isEmpty()) {
			return loose.toString();
		}
		return String.join("\n", paragraphs);
	}

	private static void text(Object content, StringBuilder run, List<String> paragraphs) {

		Object o = XmlUtils.unwrap(content);
		if (o instanceof org.docx4j.wml.Text) {
			// A Text node with a null value adds nothing, so a run with no value still yields an
			// empty string rather than "null".
			run.append(((org.docx4j.wml.Text) o).getValue() == null ? ""
					: ((org.docx4j.wml.Text) o).getValue());
		} else if (o instanceof org.docx4j.wml.P) {
			// Each paragraph collects into its own line, so a paragraph nested in another, as in a
			// table cell, becomes a separate entry rather than running on.
			StringBuilder line = new StringBuilder();
			for (Object c : ((org.docx4j.wml.P) o).getContent()) {
				text(c, line, paragraphs);
			}
			paragraphs.add(line.toString());
		} else if (o instanceof ContentAccessor) {
			for (Object c : ((ContentAccessor) o).getContent()) {
				text(c, run, paragraphs);
			}
		}
	}
}
