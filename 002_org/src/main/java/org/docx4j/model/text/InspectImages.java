package org.docx4j.model.text;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.fonts.FontCharset;
import org.apache.poi.hemf.record.emf.HemfRecord;
import org.apache.poi.hemf.record.emf.HemfText;
import org.apache.poi.hemf.usermodel.HemfPicture;
import org.apache.poi.hwmf.record.HwmfDraw;
import org.apache.poi.hwmf.record.HwmfMisc;
import org.apache.poi.hwmf.record.HwmfRecord;
import org.apache.poi.hwmf.record.HwmfRecordType;
import org.apache.poi.hwmf.record.HwmfText;
import org.apache.poi.hwmf.usermodel.HwmfPicture;
import org.w3c.dom.Element;

/** Pure helpers for image handling: content-type checks, vector-metafile text
 *  extraction (EMF/WMF via POI) and SVG &lt;text&gt; extraction. No per-run state. */
final class InspectImages {

    static final String SVG = "http://www.w3.org/2000/svg";

    private InspectImages() {
    }

    //  Whether the content type is an EMF or WMF metafile.
    static boolean isMetafile(String contentType) {
        if (contentType == null) return false;
        String t = contentType.toLowerCase();
        return t.equals("image/x-emf") || t.equals("image/x-wmf")
                || t.equals("image/emf") || t.equals("image/wmf");
    }

    //  Whether the content type is SVG.
    static boolean isSvg(String contentType) {
        return contentType != null && contentType.toLowerCase().equals("image/svg+xml");
    }

    //  All non-empty &lt;text&gt; element contents in an SVG document.
    static List<String> svgText(Element root) {
        List<String> out = new ArrayList<>();
        if (root == null) return out;
        for (Element t : InspectXml.iter(root, SVG, "text")) {
            String s = collapse(t.getTextContent());
            // Elements whose text collapses to nothing are dropped, so the list can be shorter
            // than the number of text elements.
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    //  Collapse a string to single-spaced text, dropping leading/trailing whitespace.
    static String collapse(String s) {
        StringBuilder b = new StringBuilder();
        boolean space = false;
        // Only space, tab, LF and CR count as whitespace, so "  a \n b " becomes "a b". Any other
        // character, such as a non-breaking space, is kept.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                space = true;
            } else {
                // A pending space is emitted only between non-space characters, so leading and
                // trailing runs leave nothing.
                if (space && b.length() > 0) b.append(' ');
                space = false;
                b.append(c);
            }
        }
        return b.toString();
    }

    //  ---------- vector-metafile text extraction from POI's EMF/WMF records

    //  Unicode text of EMF wide-character records, and the default ANSI code page.
    private static final Charset UTF_16LE = Charset.forName("UTF-16LE");
    private static final Charset ANSI = Charset.forName("windows-1252");

    //  WMF records that occupy a slot in the object table.
    private static final EnumSet<HwmfRecordType> WMF_OBJECT_RECORDS = EnumSet.of(
            HwmfRecordType.createBrushIndirect, HwmfRecordType.createFontIndirect,
            HwmfRecordType.createPalette, HwmfRecordType.createPatternBrush,
            HwmfRecordType.createPenIndirect, HwmfRecordType.createRegion,
            HwmfRecordType.dibCreatePatternBrush);

    //  EMF stock-object ids of the stock fonts.
    private static final int[] STOCK_FONTS = {10, 11, 12, 13, 14, 16, 17};

    //  Font charset id -> Java charset.
    private static final Map<Integer, Charset> CHARSETS = new HashMap<>();
    static {
        String[][] t = {
                {"0", "windows-1252"}, {"1", "windows-1252"}, {"255", "windows-1252"},
                {"77", "x-MacRoman"}, {"128", "windows-31j"}, {"129", "x-windows-949"},
                {"130", "x-Johab"}, {"134", "GBK"}, {"136", "x-windows-950"},
                {"161", "windows-1253"}, {"162", "windows-1254"}, {"163", "windows-1258"},
                {"177", "windows-1255"}, {"178", "windows-1256"}, {"186", "windows-1257"},
                {"204", "windows-1251"}, {"222", "x-windows-874"}, {"238", "windows-1250"},
        };
        for (String[] e : t) CHARSETS.put(Integer.valueOf(e[0]), Charset.forName(e[1]));
    }

    // Missing or unknown charset -> ANSI.
    private static Charset codePage(FontCharset fc) {
        // Lookup is by the font's native charset id. For example, 204 maps to windows-1251, and an
        // unlisted id falls back to windows-1252.
        return fc == null ? ANSI : CHARSETS.getOrDefault(Integer.valueOf(fc.getNativeId()), ANSI);
    }

    //  Extract the text of a vector metafile (EMF or legacy WMF), dispatching on the header.
    static List<String> metafileText(byte[] data) throws Exception {
        // Anything not recognised as WMF is parsed as EMF, and parse failures propagate to the
        // caller.
        return isWmf(data) ? wmfText(data) : emfText(data);
    }

    //  WMF files start with the placeable magic 0x9AC6CDD7 or a 9-word METAHEADER.
    static boolean isWmf(byte[] d) {
        // Input shorter than 4 bytes is never taken as WMF, so it goes to the EMF parser.
        if (d.length < 4) return false;
        // The placeable magic is stored little-endian, so its bytes appear in reverse order.
        if ((d[0] & 0xff) == 0xd7 && (d[1] & 0xff) == 0xcd
                && (d[2] & 0xff) == 0xc6 && (d[3] & 0xff) == 0x9a) return true;
        // A METAHEADER starts with type 1 or 2, then a header size of 9 words, both as
        // little-endian 16-bit values.
        return (d[0] == 1 || d[0] == 2) && d[1] == 0 && d[2] == 9 && d[3] == 0;
    }

    // WMF text: replays the object table (creators fill the first free slot, deleteObject
    // frees a slot) to track the selected font's charset; text in a symbol font and
    // glyph-index text are skipped.
    static List<String> wmfText(byte[] data) throws Exception {
        List<String> out = new ArrayList<>();
        HwmfPicture wmf = new HwmfPicture(new ByteArrayInputStream(data));
        List<HwmfRecord> table = new ArrayList<>();   // object table, null = free slot
        Charset charset = ANSI;
        boolean symbol = false;                        // text in a symbol font is skipped
        for (HwmfRecord r : wmf.getRecords()) {
            if (WMF_OBJECT_RECORDS.contains(r.getWmfRecordType())) {
                // A creator takes the lowest freed slot before the table grows, so its index
                // matches the one later select and delete records use.
                int slot = table.indexOf(null);
                if (slot < 0) table.add(r); else table.set(slot, r);
            } else if (r instanceof HwmfDraw.WmfSelectObject) {
                int i = ((HwmfDraw.WmfSelectObject) r).getObjectIndex();
                // An out-of-range index, a freed slot or a non-font object leaves the current
                // charset and symbol flag unchanged.
                HwmfRecord e = (i >= 0 && i < table.size()) ? table.get(i) : null;
                if (e instanceof HwmfText.WmfCreateFontIndirect) {
                    FontCharset fc = ((HwmfText.WmfCreateFontIndirect) e).getFont().getCharset();
                    symbol = (fc == FontCharset.SYMBOL);
                    charset = codePage(fc);
                }
            } else if (r instanceof HwmfMisc.WmfDeleteObject) {
                // free the slot
                int i = ((HwmfMisc.WmfDeleteObject) r).getObjectIndex();
                if (i >= 0 && i < table.size()) table.set(i, null);
            } else if (r instanceof HwmfText.WmfExtTextOut) {
                HwmfText.WmfExtTextOut t = (HwmfText.WmfExtTextOut) r;
                if (!symbol && !glyphIndex(t.getOptions())) {
                    line(out, t.getText(charset));
                }
            } else if (r instanceof HwmfText.WmfTextOut && !symbol) {
                line(out, ((HwmfText.WmfTextOut) r).getText(charset));
            }
        }
        return out;
    }

    // EMF text: tracks created fonts by index and the selected font's charset. Wide-character
    // text is decoded as UTF-16LE; ANSI text uses the selected code page and is skipped for
    // symbol fonts. Glyph-index text is skipped.
    static List<String> emfText(byte[] data) throws Exception {
        List<String> out = new ArrayList<>();
        HemfPicture emf = new HemfPicture(new ByteArrayInputStream(data));
        Map<Integer, HemfRecord> table = new HashMap<>();   // idx -> font record
        Charset charset = ANSI;
        boolean symbol = false;
        for (HemfRecord r : emf.getRecords()) {
            if (r instanceof HemfText.EmfExtCreateFontIndirectW) {
                table.put(((HemfText.EmfExtCreateFontIndirectW) r).getFontIdx(), r);
            } else if (r instanceof HwmfDraw.WmfSelectObject) {
                int i = ((HwmfDraw.WmfSelectObject) r).getObjectIndex();
                if (i < 0) {         // stock object
                    // A stock object index has its high bit set, so it reads as negative. Masking
                    // the bit off leaves the stock id to match against STOCK_FONTS. Selecting a
                    // stock font resets to ANSI, non-symbol text, and other stock objects change
                    // nothing.
                    for (int f : STOCK_FONTS) if ((i & 0x7fffffff) == f) {
                        symbol = false; charset = ANSI;
                    }
                } else if (table.get(i) instanceof HemfText.EmfExtCreateFontIndirectW) {
                    FontCharset fc = ((HemfText.EmfExtCreateFontIndirectW) table.get(i))
                            .getFont().getCharset();
                    symbol = (fc == FontCharset.SYMBOL);
                    charset = codePage(fc);
                }
            } else if (r instanceof HwmfMisc.WmfDeleteObject) {
                // Deleting drops the index mapping, and a later create with the same index
                // replaces it.
                table.remove(Integer.valueOf(((HwmfMisc.WmfDeleteObject) r).getObjectIndex()));
            } else if (r instanceof HemfText.EmfExtTextOutW) {
                HemfText.EmfExtTextOutW t = (HemfText.EmfExtTextOutW) r;
                // Wide-character text ignores the selected code page and the symbol flag.
                if (!glyphIndex(t.getOptions())) line(out, t.getText(UTF_16LE));
            } else if (r instanceof HemfText.EmfExtTextOutA) {
                HemfText.EmfExtTextOutA t = (HemfText.EmfExtTextOutA) r;
                if (!symbol && !glyphIndex(t.getOptions())) line(out, t.getText(charset));
            }
        }
        return out;
    }

    // Trim trailing NULs and collect the text only when something non-whitespace survives.
    private static void line(List<String> out, String s) {
        if (s == null) return;
        // Only trailing NULs are trimmed, so "Hi\0\0" becomes "Hi" while leading and inner
        // whitespace is kept. Empty or all-whitespace text is not added.
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == 0) end--;
        s = s.substring(0, end);
        for (int i = 0; i < s.length(); i++) if (!Character.isWhitespace(s.charAt(i))) {
            out.add(s); return;
        }
    }

    // ETO_GLYPH_INDEX (0x0010): POI reads the options' flags but has no test for this one.
    private static boolean glyphIndex(HwmfText.WmfExtTextOutOptions o) {
        try {
            java.lang.reflect.Field f = HwmfText.WmfExtTextOutOptions.class.getDeclaredField("flags");
            f.setAccessible(true);
            return (f.getInt(o) & 0x0010) != 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
