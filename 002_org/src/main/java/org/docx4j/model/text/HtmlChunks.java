/*
 * The parts of reading an HTML altChunk that do not need the importer. decode turns the bytes into
 * text: AltChunkHtml first cuts a leading XML declaration (keeping a byte-order mark), then a BOM, a
 * <meta> charset in the first 1024 bytes, valid UTF-8, or else windows-1252 decides. charset maps
 * an encoding label, windows-1252 aliases included. paths and count walk the parsed tree. The host
 * package's default run formatting (font, size, colour of its default paragraph style) is written
 * as a body rule ahead of the chunk's own CSS, so the chunk reads in the document's text as Word
 * shows it, while its own rules still win.
 */
package org.docx4j.model.text;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkHtml;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decoding, paths, counting and host styles for HTML altChunks.
 */
final class HtmlChunks {

	/** How far into the bytes a meta charset is looked for. */
	private static final int PRESCAN = 1024;

	private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern CHARSET = Pattern.compile(
			"charset\\s*=\\s*[\"']?([^\\s;\"'/>]+)", Pattern.CASE_INSENSITIVE);

	private HtmlChunks() {
	}

	/** The chunk's bytes as text. */
	static String decode(byte[] bytes) {
		byte[] b = AltChunkHtml.withoutXmlDeclaration(bytes);
		if (b.length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
			return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
		}
		if (b.length >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
			return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
		}
		if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
			return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
		}
		String head = new String(b, 0, Math.min(b.length, PRESCAN), StandardCharsets.ISO_8859_1);
		Matcher meta = META.matcher(head);
		while (meta.find()) {
			Matcher cs = CHARSET.matcher(meta.group());
			Charset c = cs.find() ? charset(cs.group(1)) : null;
			if (c != null) {
				// A page cannot declare a UTF-16 charset in ASCII bytes; such a meta means UTF-8.
				if (c.name().startsWith("UTF-16")) {
					c = StandardCharsets.UTF_8;
				}
				return new String(b, c);
			}
		}
		String utf8 = strict(b);
		return utf8 != null ? utf8 : new String(b, Charset.forName("windows-1252"));
	}

	private static String strict(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	/** The charset an encoding label names, or null when it names none. */
	static Charset charset(String label) {
		if (label == null) {
			return null;
		}
		String l = label.trim().toLowerCase(Locale.ROOT);
		if (AltChunkHtml.WINDOWS_1252.contains(l)) {
			return Charset.forName("windows-1252");
		}
		if (l.equals("utf8") || l.equals("unicode-1-1-utf-8")) {
			return StandardCharsets.UTF_8;
		}
		try {
			return Charset.forName(l);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Each element's path, such as {@code /html[1]/body[1]/p[2]}. */
	static void paths(Document dom, Map<Element, String> out) {
		InspectXml.Dom d = InspectXml.of(dom);
		for (Element e : InspectXml.iter(d.root())) {
			out.put(e, d.paths.of(e));
		}
	}

	/** The number of elements in the document. */
	static int count(Document dom) {
		return InspectXml.iter(dom == null ? null : dom.getDocumentElement()).size();
	}

	/**
	 * The host's default run formatting as a CSS body rule; null when the host is not a
	 * word-processing package or has no styles.
	 */
	static String hostStyles(OpcPackage host) {
		if (!(host instanceof WordprocessingMLPackage)
				|| ((WordprocessingMLPackage) host).getMainDocumentPart() == null) {
			return null;
		}
		WordprocessingMLPackage pkg = (WordprocessingMLPackage) host;
		StyleDefinitionsPart sdp = pkg.getMainDocumentPart().getStyleDefinitionsPart();
		Style normal = sdp == null ? null : sdp.getDefaultParagraphStyle();
		RPr rPr = normal == null ? null
				: pkg.getMainDocumentPart().getPropertyResolver().getEffectiveRPr(normal.getStyleId());
		if (rPr == null) {
			return null;
		}
		StringBuilder css = new StringBuilder();
		if (rPr.getRFonts() != null && rPr.getRFonts().getAscii() != null) {
			css.append("font-family: '").append(rPr.getRFonts().getAscii().replace("'", "")).append("'; ");
		}
		if (rPr.getSz() != null && rPr.getSz().getVal() != null) {
			css.append("font-size: ").append(rPr.getSz().getVal().intValue() / 2.0).append("pt; ");
		}
		if (rPr.getColor() != null && rPr.getColor().getVal() != null
				&& rPr.getColor().getVal().matches("[0-9A-Fa-f]{6}")) {
			css.append("color: #").append(rPr.getColor().getVal()).append("; ");
		}
		return css.length() == 0 ? null : "body { " + css.toString().trim() + " }";
	}

	/** Puts the host's rule first in the head, so the chunk's own CSS overrides it. */
	static void rewrite(Document dom, String hostStyles) {
		Element html = dom.getDocumentElement();
		if (hostStyles == null || html == null) {
			return;
		}
		String ns = html.getNamespaceURI();
		Element head = null;
		for (Node c = html.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && "head".equalsIgnoreCase(c.getLocalName() != null ? c.getLocalName() : c.getNodeName())) {
				head = (Element) c;
				break;
			}
		}
		if (head == null) {
			head = dom.createElementNS(ns, "head");
			html.insertBefore(head, html.getFirstChild());
		}
		Element style = dom.createElementNS(ns, "style");
		style.setAttribute("type", "text/css");
		style.setTextContent(hostStyles);
		head.insertBefore(style, head.getFirstChild());
	}
}
