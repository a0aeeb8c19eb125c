package org.docx4j.model.text;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the text out of an altChunk - that is, a plain text, html, mhtml, or
 * WordprocessingML part inside a WordprocessingMLPackage.
 *
 * A plain-text part is read as one paragraph per line.
 *
 * An html or mhtml part is read through {@link HtmlChunkImport}, or taken from the
 * already converted chunks. RTF is not read, and such a chunk stays a marker.
 *
 */
final class AltChunks {

    private static final Logger log = LoggerFactory.getLogger(AltChunks.class);

    private AltChunks() {}

    /**
     * Is an HTML importer on the class path? Without it there is no reader
     * for an HTML or MHTML altChunk.
     *
     * @return Whether an HTML altChunk can ever be read by this build.
     */
    static boolean importerPresent() {
        return HtmlChunkImport.importerPresent();
    }

    /**
     * The part's content type with its parameters dropped, because
     * "text/plain; charset=utf-8" is still plain text to us and should not slip
     * past the comparisons below.
     *
     * @param chunk The altChunk's part.
     * @return Its content type, bare and trimmed; empty when it has none.
     */
    static String contentType(AlternativeFormatInputPart chunk) {

        // A missing content type becomes empty, so the comparisons in expand fall back to the
        // extension.
        String type = chunk.getContentType() == null ? "" : chunk.getContentType();
        int semi = type.indexOf(';');
        return (semi >= 0 ? type.substring(0, semi) : type).trim();
    }

    /**
     * The blocks behind an altChunk, or null when the part holds nothing we know how
     * to read. The caller then leaves the part exactly as it found it.
     *
     * @param x The extractor, for where the converted chunks came from and what has
     *     already been read.
     * @param chunk The altChunk's part.
     * @param story The story the altChunk sits in.
     * @param prefix The story's XPath prefix, from which this part's own is made.
     * @return The blocks; null when this part must stay a marker.
     */
    static List<TextBlock> expand(Extractor x, AlternativeFormatInputPart chunk,
            TextBlock.Story story, String prefix) {

        byte[] bytes;
        try {
            // An unreadable part is left as a marker rather than failing the whole extraction.
            bytes = chunk.getBytes();
        } catch (RuntimeException e) {
            return null;
        }

        if (bytes == null) {
            return null;
        }

        String type = contentType(chunk).toLowerCase(Locale.ROOT);
        // With no part name the extension is empty, so only the content type or the bytes can
        // decide.
        String ext = chunk.getPartName() == null ? "" : chunk.getPartName().getExtension().toLowerCase(Locale.ROOT);

        // docx is a zip, and docm and dotx are too; a flat OPC document is the
        // same package in one part.
        boolean zip = bytes.length > 3 && bytes[0] == 'P' && bytes[1] == 'K';

        // Plain text is taken by its type, or by a .txt name only when no type is given.
        if (type.equals("text/plain") || (type.isEmpty() && ext.equals("txt"))) {
            return lines(Embedded.decode(bytes), story, prefix);
        }
        // RTF is not read; the chunk stays a marker.
        if (type.equals("application/rtf") || type.equals("text/rtf") || ext.equals("rtf")) {
            return null;
        }

        // HTML and MHTML both go through the HTML reader.
        if (type.equals("text/html") || type.equals("application/xhtml+xml")
                || type.equals("message/rfc822")
                || (type.isEmpty() && (ext.equals("htm") || ext.equals("html") || ext.equals("xhtml")))
                || ext.equals("mht") || ext.equals("mhtml")) {
            return html(x, chunk, story, prefix);
        }

        // Anything not recognised by type or name is opened as a package only when its bytes look
        // like one.
        if (zip || isFlatOpc(bytes)) {
            return document(x, chunk, bytes, story, prefix);
        }

        return null;
    }

    /**
     * Plain text, one paragraph to the line.
     *
     * A trailing CR or LF must not show up as an empty paragraph, or a chunk that
     * ended with a newline would read as though it ended with a blank line.
     *
     * @param text The chunk's text, already decoded.
     * @param story The story the chunk sits in.
     * @param prefix The XPath prefix of the altChunk's part (…/altChunk[1]).
     * @return One paragraph block per line, in reading order.
     */
    private static List<TextBlock> lines(String text, TextBlock.Story story, String prefix) {

        List<TextBlock> out = new ArrayList<>();
        // The limit of -1 keeps empty strings for blank lines, including the trailing one dropped
        // below. For example "a\n\nb\n" splits to a, empty, b, empty and gives three paragraphs.
        String[] parts = text.split("\r\n|\r|\n", -1);

        int count = parts.length;
        if (count > 0 && parts[count - 1].isEmpty()) {
            count--;
        }

        for (int i = 0; i < count; i++) {
            // Each paragraph's path is the prefix plus its zero-based line index, as in
            // …/altChunk[1]/0.
            out.add(Embedded.paragraph(story, prefix + "/" + i, parts[i]));
        }

        return out;
    }

    /**
     * A flat OPC document announces itself in its package namespace. We decide this
     * from the content, because a part can arrive without saying what it is.
     *
     * Only the start of the part is looked at: the namespace is in the first element.
     *
     * @param bytes The part's bytes.
     * @return Whether they are a flat OPC document.
     */
    private static boolean isFlatOpc(byte[] bytes) {

        // Only the first 2048 bytes are decoded; a part shorter than that is read whole.
        String head = new String(bytes, 0, Math.min(bytes.length, 2048), StandardCharsets.UTF_8);
        return head.contains("http://schemas.microsoft.com/office/2006/xmlPackage");
    }

    private static List<TextBlock> document(Extractor x, AlternativeFormatInputPart chunk,
            byte[] bytes, TextBlock.Story story, String prefix) {

        OpcPackage opc;
        try {
            // Reuse a package already loaded for this part.
            if (x.packages != null && x.packages.containsKey(chunk)) {
                opc = x.packages.get(chunk);
            } else {
                opc = OpcPackage.load(new ByteArrayInputStream(bytes));
            }
        } catch (Exception e) {
            log.warn("Couldn't load the altChunk at " + prefix + ": " + e.getMessage());
            return null;
        }

        // Only a WordprocessingML package is read.
        if (!(opc instanceof WordprocessingMLPackage)) {
            return null;
        }

        return x.nested((WordprocessingMLPackage) opc, prefix, story, chunk);
    }

    /**
     * The HTML behind an altChunk, as its blocks: from the conversion or by making a scratch docx package and letting the HTML reader fill it.
     *
     * A reader that is not on the class path changes nothing, and the chunk stays a
     * marker.
     *
     * @param x The extractor, for the converted chunks, if they were.
     * @param chunk The altChunk's part.
     * @param story The story the altChunk sits in.
     * @param prefix The XPath prefix of the altChunk's part (…/altChunk[1]).
     * @return The HTML's blocks; null when we could not read it.
     * @see #importerPresent()
     */
    private static List<TextBlock> html(Extractor x, AlternativeFormatInputPart chunk,
            TextBlock.Story story, String prefix) {

        // When converted chunks were supplied, they are the only source: a chunk missing from them
        // stays a marker, and the importer is not tried.
        if (x.chunks != null) {
            WordprocessingMLPackage converted = x.chunks.get(chunk);
            return converted == null ? null : x.nested(converted, prefix, story, chunk);
        }

        if (!HtmlChunkImport.readerPresent()) {
            return null;
        }

        WordprocessingMLPackage scratch;
        try {
            scratch = WordprocessingMLPackage.createPackage();
        } catch (Exception e) {
            log.warn("Couldn't make a package to read the altChunk at " + prefix + ": " + e);
            return null;
        }

        List<Object> content = HtmlChunkImport.read(scratch, chunk, "the altChunk at " + prefix);
        if (content == null) {
            return null;
        }

        // The imported blocks go into the scratch package's main part, so they are read like any
        // nested document.
        scratch.getMainDocumentPart().getContent().addAll(content);

        return x.nested(scratch, prefix, story, chunk);
    }
}
