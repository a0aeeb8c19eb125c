/*
 * Scans HTML payloads for script and external references, pulls the HTML parts out of MIME
 * packages, and counts the bytes of every ZIP entry. html() uses the jsoup parser when it is
 * present and falls back to a hand tag scanner if jsoup fails with a runtime or linkage error.
 * Both scanners pass each attribute through attribute(), which fills one Scan. mhtHtml() splits
 * headers from body, recurses through multipart boundaries up to a depth cap, and decodes base64
 * or quoted-printable bodies with the header charset or with HtmlChunks.decode. zip() streams
 * entry bodies into the payload counter without keeping them.
 */
package org.docx4j.model.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Small format-specific parsers for payloads that can contain Word XML. */
final class InspectPayloads {
    private InspectPayloads() {}

    /** External or script references found in an HTML surface. */
    static final class Scan {
        /**
         * Set by a script element, by any attribute named "on" plus at least one more character,
         * or by a javascript: URL; refs keeps trimmed external values in scan order, duplicates
         * included.
         */
        boolean script;
        final List<String> refs = new ArrayList<>();
    }

    static boolean jsoup() { return JsoupHtml.present(); }

    static Scan html(String html) {
        if (jsoup()) {
            // Catching LinkageError means a jsoup class that is missing or mismatched at run time
            // also falls back to the hand scan instead of failing the inspection.
            try { return JsoupScan.scan(html); } catch (RuntimeException | LinkageError broken) { /* drop to the hand scan */ }
        }
        return scanTags(html);
    }

    /** A value counts as external unless it is empty, a same-document fragment, or a data:, cid:, mailto: or javascript: URL. */
    static boolean external(String value) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty() || v.startsWith("#")) return false;
        String lower = v.toLowerCase(java.util.Locale.ROOT);
        return !(lower.startsWith("data:") || lower.startsWith("cid:") || lower.startsWith("mailto:") || lower.startsWith("javascript:"));
    }

    private static void attribute(Scan s, String name, String value) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        // The length test keeps a bare attribute named "on" from counting as an event handler,
        // while "onclick" or "ONLOAD" sets the flag.
        if (n.length() > 2 && n.startsWith("on")) {
            s.script = true;
        } else if (n.equals("src") || n.equals("href") || n.equals("background")) {
            // The javascript test runs first, so a javascript: URL only sets the flag and never
            // reaches refs.
            if (javascript(value)) s.script = true;
            else if (external(value)) s.refs.add(value.trim());
        }
    }

    /** URL schemes are case-insensitive and a browser ignores leading C0 controls and tabs/newlines, so strip those first. */
    static boolean javascript(String value) {
        if (value == null) return false;
        StringBuilder sb = new StringBuilder();
        // Stops after 11 kept characters, the length of "javascript:", so long values cost nothing
        // extra.
        for (int i = 0; i < value.length() && sb.length() < 11; i++) {
            char c = value.charAt(i);
            // Tab, CR and LF are dropped anywhere in the prefix, but spaces and other chars up to
            // 0x20 are dropped only before the first kept char. Example: " \tjava\nscript:x" keeps
            // "javascript:" and returns true.
            if (c != '\t' && c != '\n' && c != '\r' && (c > 0x20 || sb.length() != 0)) sb.append(c);
        }
        return sb.toString().toLowerCase(java.util.Locale.ROOT).equals("javascript:");
    }

    static String decode(byte[] data) { return HtmlChunks.decode(data); }

    private static final class JsoupScan {
        static Scan scan(String html) {
            Scan s = new Scan();
            org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(html);
            for (org.jsoup.nodes.Element e : doc.getAllElements()) {
                // normalName is the lower-cased tag name, so <SCRIPT> matches too.
                if (e.normalName().equals("script")) s.script = true;
                for (org.jsoup.nodes.Attribute a : e.attributes()) attribute(s, a.getKey(), a.getValue());
            }
            return s;
        }
    }

    static Scan scanTags(String html) {
        Scan s = new Scan();
        int n = html.length();
        int i = 0;
        // Each pass starts at the next '<'; i always moves forward, so the loop ends.
        while ((i = html.indexOf('<', i)) >= 0) {
            // A comment is skipped whole, and an unterminated one ends the scan, so attributes
            // inside comments are never reported.
            if (html.startsWith("<!--", i)) { int end = html.indexOf("-->", i + 4); i = end < 0 ? n : end + 3; continue; }
            int j = i + 1;
            // A '<' not followed by a letter, such as in "</p>" or "a < b", is stepped over by one
            // char, so closing tags are never read for attributes.
            if (j >= n || !Character.isLetter(html.charAt(j))) { i = j; continue; }
            while (j < n && (Character.isLetterOrDigit(html.charAt(j)) || html.charAt(j) == ':' || html.charAt(j) == '-')) j++;
            String tag = html.substring(i + 1, j).toLowerCase(java.util.Locale.ROOT);
            // attributes, ended at > with quote state; a quoted value protects > consistent with HTML parsing
            while (j < n && html.charAt(j) != '>') {
                char c = html.charAt(j);
                if (Character.isWhitespace(c) || c == '/') { j++; continue; }
                int a = j;
                while (j < n && !Character.isWhitespace(html.charAt(j)) && "/>=".indexOf(html.charAt(j)) < 0) j++;
                String name = html.substring(a, j);
                while (j < n && Character.isWhitespace(html.charAt(j))) j++;
                String value = "";
                if (j < n && html.charAt(j) == '=') {
                    j++;
                    while (j < n && Character.isWhitespace(html.charAt(j))) j++;
                    // A quoted value runs to the matching quote and may contain '>'; an
                    // unterminated quote takes the rest of the input.
                    if (j < n && (html.charAt(j) == '"' || html.charAt(j) == '\'')) {
                        char q = html.charAt(j);
                        int end = html.indexOf(q, j + 1);
                        value = html.substring(j + 1, end < 0 ? n : end);
                        j = end < 0 ? n : end + 1;
                    } else {
                        // An unquoted value ends at whitespace or '>'.
                        int v = j;
                        while (j < n && !Character.isWhitespace(html.charAt(j)) && html.charAt(j) != '>') j++;
                        value = html.substring(v, j);
                    }
                }
                // A stray "=value" with no name before it yields an empty name and is skipped.
                if (!name.isEmpty()) attribute(s, name, value);
            }
            i = j;
            // Script text is skipped up to "</script" in any case, so markup-like strings inside
            // it are not read as tags.
            if (tag.equals("script")) {
                s.script = true;
                int end = indexOfIgnoreCase(html, "</script", i);
                i = end < 0 ? n : end;
            }
        }
        return s;
    }

    private static int indexOfIgnoreCase(String s, String what, int from) {
        // Only positions holding '<' are compared, which works because the searched text starts
        // with '<'.
        for (int i = s.indexOf('<', Math.max(from, 0)); i >= 0; i = s.indexOf('<', i + 1))
            if (s.regionMatches(true, i, what, 0, what.length())) return i;
        return -1;
    }

    /**
     * text/html parts of a MIME package. Bodies decode under Content-Transfer-Encoding, charsets come from the
     * headers, and nested multiparts recurse with a depth cap.
     */
    static List<String> mhtHtml(byte[] data) {
        List<String> out = new ArrayList<>();
        mime(data, out, 0);
        return out;
    }

    private static final java.util.regex.Pattern PARAM = java.util.regex.Pattern.compile("[;]\\s*([A-Za-z0-9_-]+)\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)");

    private static void mime(byte[] data, List<String> out, int depth) {
        // Depths 0 through 8 are processed, so nine nested levels at most are read.
        if (depth > 8) return;
        int split = headerEnd(data);
        // ISO-8859-1 maps each byte to one char, so header bytes survive unchanged; with no blank
        // line the whole input is headers and the body is empty.
        java.util.Map<String, String> headers = headers(new String(data, 0, split < 0 ? data.length : split, java.nio.charset.StandardCharsets.ISO_8859_1));
        byte[] body = split < 0 ? new byte[0] : java.util.Arrays.copyOfRange(data, bodyStart(data, split), data.length);
        // A part without Content-Type defaults to text/plain and is therefore dropped by the type
        // test below.
        String ctype = headers.getOrDefault("content-type", "text/plain");
        String type = ctype.split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT);
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        java.util.regex.Matcher m = PARAM.matcher(ctype);
        while (m.find()) params.put(m.group(1).toLowerCase(java.util.Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(2));
        // A multipart type with no boundary falls through to the type test and yields nothing.
        if (type.startsWith("multipart/") && params.containsKey("boundary")) {
            for (byte[] part : parts(body, params.get("boundary"))) mime(part, out, depth + 1);
            return;
        }
        if (!type.equals("text/html") && !type.equals("application/xhtml+xml")) return;
        String encoding = headers.getOrDefault("content-transfer-encoding", "").trim().toLowerCase(java.util.Locale.ROOT);
        byte[] decoded = body;
        // Malformed base64 yields an empty string for that part instead of an exception.
        if (encoding.equals("base64")) try { decoded = java.util.Base64.getMimeDecoder().decode(body); } catch (IllegalArgumentException malformed) { decoded = new byte[0]; }
        else if (encoding.equals("quoted-printable")) decoded = quotedPrintable(body);
        // When HtmlChunks.charset gives null, the body is decoded by HtmlChunks.decode instead.
        java.nio.charset.Charset cs = HtmlChunks.charset(params.get("charset"));
        out.add(cs != null ? new String(decoded, cs) : decode(decoded));
    }

    private static int headerEnd(byte[] d) {
        // Returns the index of the first LF of a blank line, for both LF LF and LF CR LF. Example:
        // "A: b\r\n\r\nbody" returns 5, and bodyStart then skips CR and LF to index 8.
        for (int i = 0; i + 1 < d.length; i++) {
            if (d[i] == '\n' && d[i + 1] == '\n') return i;
            if (d[i] == '\n' && d[i + 1] == '\r' && i + 2 < d.length && d[i + 2] == '\n') return i;
        }
        return -1;
    }

    private static int bodyStart(byte[] d, int end) {
        int i = end + 1;
        if (i < d.length && d[i] == '\r') i++;
        if (i < d.length && d[i] == '\n') i++;
        return i;
    }

    private static java.util.Map<String, String> headers(String block) {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        String last = null;
        for (String line : block.split("\r?\n")) {
            // Lines that start with a space or tab continue the previous header and join it with
            // one space; for repeated headers, putIfAbsent keeps the first value.
            if (!line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) out.put(last, out.get(last) + " " + line.trim());
            else { int colon = line.indexOf(':'); if (colon > 0) { last = line.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT); out.putIfAbsent(last, line.substring(colon + 1).trim()); } }
        }
        return out;
    }

    private static List<byte[]> parts(byte[] body, String boundary) {
        List<byte[]> out = new ArrayList<>();
        String delimiter = "--" + boundary;
        StringBuilder part = null;
        // The ISO-8859-1 round trip keeps part bytes intact, and the -1 limit keeps a trailing
        // empty line.
        for (String line : new String(body, java.nio.charset.StandardCharsets.ISO_8859_1).split("\n", -1)) {
            // CR is removed only for the delimiter comparison; appended lines keep it.
            String bare = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            if (bare.equals(delimiter) || bare.equals(delimiter + "--")) {
                // Text before the first delimiter has no open part and is ignored as preamble.
                if (part != null) {
                    int len = part.length();
                    // The line break in front of a delimiter belongs to the delimiter, so one
                    // trailing LF and then one CR are removed from the part.
                    if (len > 0 && part.charAt(len - 1) == '\n') part.setLength(--len);
                    if (len > 0 && part.charAt(len - 1) == '\r') part.setLength(--len);
                    out.add(part.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                }
                // The closing delimiter ends the scan, so any epilogue after it is ignored.
                if (bare.equals(delimiter + "--")) return out;
                part = new StringBuilder();
            } else if (part != null) part.append(line).append('\n');
        }
        // Without a closing delimiter the last open part still counts.
        if (part != null) out.add(part.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        return out;
    }

    private static byte[] quotedPrintable(byte[] b) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            if (b[i] != '=') { out.write(b[i]); continue; }
            // "=" followed by CR or LF is a soft line break and is removed, taking the LF of a
            // CRLF too.
            if (i + 1 < b.length && (b[i + 1] == '\n' || b[i + 1] == '\r')) {
                i++; if (b[i] == '\r' && i + 1 < b.length && b[i + 1] == '\n') i++;
            } else if (i + 2 < b.length) {
                // Example: "=41" gives 4*16+1 = 65; bad hex digits, or an "=" in the last two
                // bytes, are copied as a literal "=".
                int h = Character.digit(b[i + 1], 16), l = Character.digit(b[i + 2], 16);
                if (h >= 0 && l >= 0) { out.write(h * 16 + l); i += 2; } else out.write(b[i]);
            } else out.write(b[i]);
        }
        return out.toByteArray();
    }

    /**
     * Drain every entry of a ZIP through the payload counter. Entry bodies are read and discarded, so memory use
     * stays constant.
     */
    static void zip(byte[] data, InspectRun.Payload payload) throws IOException, InspectRun.PayloadLimit {
        // One buffer is reused for every entry.
        byte[] buffer = new byte[8192];
        int entries = 0;
        try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(data))) {
            java.util.zip.ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // More than 100000 entries stops the drain with an IOException.
                if (++entries > MAX_ENTRIES) throw new IOException("more than " + MAX_ENTRIES + " entries");
                int n;
                while ((n = zin.read(buffer)) > 0) payload.add(n);
            }
        }
        // Input that is not a ZIP yields no entries and is reported here as an IOException.
        if (entries == 0) throw new IOException("no zip entries");
    }

    private static final int MAX_ENTRIES = 100000;
}
