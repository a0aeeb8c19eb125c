/*
 * Converts the bytes of an embedded object into text blocks for an Extractor. pkg reuses a package
 * found in the extractor's packages map for the part, or else loads one from the bytes, then sends
 * it on by type. Word documents go back through the extractor's nested walk. Workbooks become a
 * sheet-name paragraph plus a grid table for each readable sheet. Presentations become
 * slide-by-slide shape paragraphs and tables. OLE 1.0 payloads are read through ole10Native and
 * ole10Names, with decode choosing the text encoding, and every address extends the caller's
 * prefix while cells and shapes are passed to the extractor's record.
 */
package org.docx4j.model.text;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.docx4j.dml.CTTable;
import org.docx4j.dml.CTTableCell;
import org.docx4j.dml.CTTableRow;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.jaxb.McPurpose;
import org.docx4j.jaxb.McSelection;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.Ole10Native;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.GroupShape;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.org.apache.poi.ss.usermodel.BuiltinFormats;
import org.xlsx4j.org.apache.poi.ss.usermodel.DataFormatter;
import org.xlsx4j.sml.CTNumFmt;
import org.xlsx4j.sml.CTRElt;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTStylesheet;
import org.xlsx4j.sml.CTXf;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;
import org.xlsx4j.sml.STSheetState;
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.Workbook;
import org.xlsx4j.sml.Worksheet;

/**
 * Turns embedded packages - documents, workbooks, presentations - and
 * OLE 1.0 payloads into text blocks.
 */
final class Embedded {

    private static final Logger log = LoggerFactory.getLogger(Embedded.class);

    private Embedded() {
    }

    /**
     * A package held in x.packages for this part is used as is, and only otherwise are the bytes
     * parsed; a package of any other type gives an empty list, while a load failure propagates to
     * the caller.
     */
    static List<TextBlock> pkg(Extractor x, Part part, byte[] bytes, String prefix) throws Exception {
        OpcPackage opc = x.packages != null && x.packages.containsKey(part) ? x.packages.get(part)
                : OpcPackage.load(new ByteArrayInputStream(bytes));
        if (opc instanceof WordprocessingMLPackage) {
            // Word packages recurse through the extractor itself, tagged as the EMBEDDED story and
            // with the containing part passed along.
            return x.nested((WordprocessingMLPackage) opc, prefix, TextBlock.Story.EMBEDDED, part);
        }
        if (opc instanceof SpreadsheetMLPackage) {
            return workbook(x, (SpreadsheetMLPackage) opc, prefix);
        }
        if (opc instanceof PresentationMLPackage) {
            return presentation(x, (PresentationMLPackage) opc, prefix);
        }
        return new ArrayList<>();
    }

    /**
     * Builds a paragraph block with at most one plain text run; null or empty text gives a block
     * with no runs, which is how blank grid cells still get an addressable paragraph.
     */
    static TextBlock paragraph(TextBlock.Story story, String address, String text) {
        TextBlock b = new TextBlock(TextBlock.Kind.PARAGRAPH, story, address);
        if (text != null && !text.isEmpty()) {
            b.runs.add(new TextRun(TextRun.Kind.TEXT, text, null));
        }
        return b;
    }

    /** Sheet names plus their grids; every grid cell a paragraph. */
    private static List<TextBlock> workbook(Extractor x, SpreadsheetMLPackage xl, String prefix) {
        List<TextBlock> out = new ArrayList<>();
        WorkbookPart wb = xl.getWorkbookPart();
        Workbook w = wb.getJaxbElement();
        if (w.getSheets() == null) {
            return out;
        }
        // The 1904 date system flag goes to the formatter so date serial numbers are counted from
        // the right base date.
        boolean date1904 = w.getWorkbookPr() != null && w.getWorkbookPr().isDate1904();
        // Without a shared-strings part the list is empty, so every shared-string index falls out
        // of range and display returns null for such cells.
        List<CTRst> strings = wb.getSharedStrings() == null ? new ArrayList<>()
                : wb.getSharedStrings().getJaxbElement().getSi();
        CTStylesheet styles = wb.getStylesPart() == null ? null : wb.getStylesPart().getJaxbElement();
        // A fixed Locale.US keeps decimal and grouping symbols independent of the JVM's default
        // locale.
        DataFormatter df = new DataFormatter(Locale.US);
        List<Sheet> sheets = w.getSheets().getSheet();
        for (int i = 0; i < sheets.size(); i++) {
            Sheet s = sheets.get(i);
            // Any state other than VISIBLE skips the sheet unless the hidden option is set; a
            // sheet with no state counts as visible.
            if (s.getState() != null && s.getState() != STSheetState.VISIBLE && !x.options.isHidden()) {
                continue;
            }
            // Sheets without a relationship id, or whose target is not a worksheet part,
            // contribute nothing, not even their name.
            Part part = s.getId() == null ? null : wb.getRelationshipsPart().getPart(s.getId());
            if (part instanceof WorksheetPart) {
                Worksheet ws = ((WorksheetPart) part).getJaxbElement();
                // The address uses the sheet's position in the workbook list, not its name, so
                // skipped sheets leave gaps: with only sheets 0 and 2 readable, the addresses are
                // prefix/sheet:0 and prefix/sheet:2.
                String address = prefix + "/sheet:" + i;
                out.add(paragraph(TextBlock.Story.EMBEDDED, address, s.getName()));
                TextBlock table = sheet(x, ws, strings, styles, df, date1904, address + "/table");
                if (table != null) {
                    out.add(table);
                }
            }
        }
        return out;
    }

    /** A sheet's grid spanning its non-empty cells; blank cells stay empty. */
    private static TextBlock sheet(Extractor x, Worksheet ws, List<CTRst> strings, CTStylesheet styles,
            DataFormatter df, boolean date1904, String address) {
        if (ws == null || ws.getSheetData() == null) {
            return null;
        }
        // values holds the shown text and sources the originating Cell, both keyed by row and then
        // column, so the tree maps iterate in sheet order.
        TreeMap<Integer, TreeMap<Integer, String>> values = new TreeMap<>();
        TreeMap<Integer, TreeMap<Integer, Cell>> sources = new TreeMap<>();
        // minCol and maxCol track the widest column span over all rows, so every output row gets
        // the same width.
        int minCol = Integer.MAX_VALUE;
        int maxCol = -1;
        int rowIndex = 0;
        for (Row row : ws.getSheetData().getRow()) {
            // A row without an r attribute takes the number after the previous row; if the first
            // row has none it becomes row 1.
            rowIndex = row.getR() != null ? row.getR().intValue() : rowIndex + 1;
            int colIndex = 0;
            for (Cell c : row.getC()) {
                int[] ref = c.getR() == null ? null : ref(c.getR());
                // A cell without a reference follows the previous cell in its row; a cell's own
                // reference also overrides the row number of its row element.
                colIndex = ref != null ? ref[0] : colIndex + 1;
                int r = ref != null ? ref[1] : rowIndex;
                String v = display(c, strings, styles, df, date1904);
                // Empty or unreadable cells are dropped entirely, so they neither widen the column
                // range nor create a row.
                if (v == null || v.isEmpty()) {
                    continue;
                }
                values.computeIfAbsent(r, k -> new TreeMap<>()).put(colIndex, v);
                sources.computeIfAbsent(r, k -> new TreeMap<>()).put(colIndex, c);
                minCol = Math.min(minCol, colIndex);
                maxCol = Math.max(maxCol, colIndex);
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        TextBlock table = new TextBlock(TextBlock.Kind.TABLE, TextBlock.Story.EMBEDDED, address);
        table.simpleForm = true;
        // Every row number between the first and last non-empty rows is emitted, so gaps become
        // blank rows, and addresses are rebased to zero. Example: values in rows 3 and 5 within
        // columns 3 to 5 give rows /0 to /2, each with cells /0 to /2, and row /1 all blank.
        for (int r = values.firstKey(); r <= values.lastKey(); r++) {
            TextRow row = new TextRow(address + "/" + (r - values.firstKey()));
            TreeMap<Integer, String> cells = values.get(r);
            for (int c = minCol; c <= maxCol; c++) {
                TextCell cell = new TextCell(row.address + "/" + (c - minCol));
                // Each cell holds exactly one paragraph at /0; a cell with no value gets an empty
                // paragraph.
                cell.blocks.add(paragraph(TextBlock.Story.EMBEDDED, cell.address + "/0",
                        cells == null ? null : cells.get(c)));
                if (cells != null && cells.containsKey(c)) {
                    // Only cells that had a value are recorded, mapping the source Cell to its
                    // paragraph's address.
                    x.record(sources.get(r).get(c), cell.address + "/0");
                }
                row.cells.add(cell);
            }
            table.rows.add(row);
        }
        return table;
    }

    /** A1-reference to one-based (column, row), or null. */
    static int[] ref(String r) {
        int col = 0;
        int i = 0;
        // Letters form a bijective base-26 number, A=1 and Z=26, case-insensitively. Example:
        // "AB12" reads A as 1, then B gives 1*26+2=28, then row 12, so {28, 12}.
        while (i < r.length() && Character.isLetter(r.charAt(i))) {
            col = col * 26 + (Character.toUpperCase(r.charAt(i)) - 'A' + 1);
            i++;
        }
        // A reference with no leading letters or with nothing after them gives null; a tail that
        // is not an integer, as in "A1B", fails parseInt and also gives null.
        if (i == 0 || i == r.length()) {
            return null;
        }
        try {
            return new int[] {col, Integer.parseInt(r.substring(i))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The text a cell shows, formatted per its style's number format. */
    static String display(Cell c, List<CTRst> strings, CTStylesheet styles, DataFormatter df, boolean date1904) {
        STCellType t = c.getT();
        // Inline strings carry their text in the cell itself, and the cell's v value is not read.
        if (t == STCellType.INLINE_STR) {
            return text(c.getIs());
        }
        String v = c.getV();
        if (v == null) {
            return null;
        }
        if (t == STCellType.S) {
            try {
                // For a shared string, v is an index into strings; an out-of-range or non-numeric
                // index gives null, which sheet treats as an empty cell.
                int i = Integer.parseInt(v.trim());
                return i >= 0 && i < strings.size() ? text(strings.get(i)) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (t == STCellType.B) {
            // Booleans print as TRUE or FALSE; any value other than 1 or a case-insensitive true,
            // including 0, prints as FALSE.
            return "1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()) ? "TRUE" : "FALSE";
        }
        // Formula strings and error values are shown verbatim.
        if (t == STCellType.STR || t == STCellType.E) {
            return v;
        }
        // Every other cell must parse as a double to be formatted; if it doesn't, its raw text is
        // returned.
        double d;
        try {
            d = Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return v;
        }
        // The number format id stays 0 unless the cell's style index points inside cellXfs and
        // that xf names a format id.
        int id = 0;
        String format = null;
        if (styles != null && styles.getCellXfs() != null && c.getS() >= 0
                && c.getS() < styles.getCellXfs().getXf().size()) {
            CTXf xf = styles.getCellXfs().getXf().get((int) c.getS());
            if (xf.getNumFmtId() != null) {
                id = xf.getNumFmtId().intValue();
            }
        }
        if (styles != null && styles.getNumFmts() != null) {
            // Custom numFmts take priority over built-ins with the same id; the loop keeps
            // scanning, so among duplicate ids the last one wins.
            for (CTNumFmt f : styles.getNumFmts().getNumFmt()) {
                if (f.getNumFmtId() == id) {
                    format = f.getFormatCode();
                }
            }
        }
        // If neither a custom nor a built-in format knows the id, General formatting applies.
        if (format == null) {
            format = BuiltinFormats.getBuiltinFormat(id);
        }
        if (format == null) {
            format = "General";
        }
        try {
            // A formatter failure falls back to the raw stored text, so a bad format code never
            // aborts the sheet.
            return df.formatRawCellContents(d, id, format, date1904);
        } catch (RuntimeException e) {
            return v;
        }
    }

    /**
     * A plain t element takes precedence; otherwise the text of the rich-text runs is joined
     * without formatting, and an item with neither gives an empty string, not null.
     */
    private static String text(CTRst rst) {
        if (rst == null) {
            return null;
        }
        if (rst.getT() != null && rst.getT().getValue() != null) {
            return rst.getT().getValue();
        }
        StringBuilder sb = new StringBuilder();
        for (CTRElt r : rst.getR()) {
            if (r.getT() != null && r.getT().getValue() != null) {
                sb.append(r.getT().getValue());
            }
        }
        return sb.toString();
    }

    /** Slide by slide, the shapes' text: paragraphs, group contents, table cells, plus the alternate's text choice. */
    private static List<TextBlock> presentation(Extractor x, PresentationMLPackage pp, String prefix) {
        List<TextBlock> out = new ArrayList<>();
        MainPresentationPart main = pp.getMainPresentationPart();
        Presentation p = main.getJaxbElement();
        if (p.getSldIdLst() == null) {
            return out;
        }
        List<Presentation.SldIdLst.SldId> ids = p.getSldIdLst().getSldId();
        for (int i = 0; i < ids.size(); i++) {
            // Slides are addressed by their index in the slide id list, so a relationship that
            // isn't a slide is skipped but still uses up an index.
            Part part = main.getRelationshipsPart().getPart(ids.get(i).getRid());
            if (part instanceof SlidePart) {
                Sld sld = ((SlidePart) part).getJaxbElement();
                // Slides marked as not shown are skipped unless the hidden option is set; a slide
                // with no common slide data is always skipped.
                if (sld == null || (!sld.isShow() && !x.options.isHidden()) || sld.getCSld() == null) {
                    continue;
                }
                if (sld.getCSld().getSpTree() != null) {
                    // A fresh one-element counter per slide numbers paragraphs and tables from 0
                    // within that slide and is shared by all nested groups.
                    shapes(x, sld.getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame(), prefix + "/slide:" + i,
                            out, new int[1]);
                }
            }
        }
        return out;
    }

    /** Collects shape text from shapes, groups, tables and alternate content. */
    private static void shapes(Extractor x, List<Object> items, String prefix, List<TextBlock> out, int[] n) {
        for (Object o : items) {
            Object v = Extractor.unwrap(o);
            if (v instanceof Shape) {
                // Each text line of a shape becomes its own paragraph; record runs before n
                // advances, so the shape is mapped to every one of its lines' addresses.
                for (String line : Drawings.lines(((Shape) v).getTxBody())) {
                    x.record(v, prefix + "/" + n[0]);
                    out.add(paragraph(TextBlock.Story.EMBEDDED, prefix + "/" + n[0]++, line));
                }
            } else if (v instanceof GroupShape) {
                // Groups recurse with the same prefix and counter, so their shapes are flattened
                // into the slide's single numbering.
                shapes(x, ((GroupShape) v).getSpOrGrpSpOrGraphicFrame(), prefix, out, n);
            } else if (v instanceof CTGraphicalObjectFrame) {
                CTGraphicalObjectFrame f = (CTGraphicalObjectFrame) v;
                if (f.getGraphic() == null || f.getGraphic().getGraphicData() == null) {
                    continue;
                }
                for (Object g : f.getGraphic().getGraphicData().getAny()) {
                    Object gv = Extractor.unwrap(g);
                    if (gv instanceof CTTable) {
                        // Only tables inside a graphic frame are read, each using one counter
                        // slot; other graphic data gives nothing.
                        out.add(table((CTTable) gv, prefix + "/" + n[0]++));
                    }
                }
            } else if (v instanceof AlternateContent) {
                // For alternate content, McSelection picks the branch chosen for the TEXT purpose,
                // and its items are walked like any others.
                shapes(x, McSelection.select(McPurpose.TEXT, (AlternateContent) v), prefix, out, n);
            }
        }
    }

    /** A DrawingML table; merge regions become the grid's span markers. */
    private static TextBlock table(CTTable tbl, String address) {
        TextBlock table = new TextBlock(TextBlock.Kind.TABLE, TextBlock.Story.EMBEDDED, address);
        for (int r = 0; r < tbl.getTr().size(); r++) {
            CTTableRow tr = tbl.getTr().get(r);
            TextRow row = new TextRow(address + "/" + r);
            for (int c = 0; c < tr.getTc().size(); c++) {
                CTTableCell tc = tr.getTc().get(c);
                // Cells that continue a horizontal merge are dropped, so only merge origins stay
                // in a row; cell addresses keep the original column index and can therefore skip
                // numbers.
                if (tc.isHMerge()) {
                    continue;
                }
                TextCell cell = new TextCell(row.address + "/" + c);
                // A gridSpan below 1 is raised to 1.
                cell.gridSpan = Math.max(1, tc.getGridSpan());
                // The vertical-merge flag marks a continuation of the cell above, and a rowSpan
                // above 1 marks the first cell of a vertical merge.
                cell.mergeContinue = tc.isVMerge();
                cell.mergeRestart = tc.getRowSpan() > 1;
                List<String> lines = new ArrayList<>();
                if (tc.getTxBody() != null) {
                    for (CTTextParagraph p : tc.getTxBody().getP()) {
                        lines.add(Drawings.text(p));
                    }
                }
                // A cell without paragraphs still gets one empty paragraph, so every cell has a
                // block at /0.
                if (lines.isEmpty()) {
                    lines.add("");
                }
                for (int i = 0; i < lines.size(); i++) {
                    cell.blocks.add(paragraph(TextBlock.Story.EMBEDDED, cell.address + "/" + i, lines.get(i)));
                }
                row.cells.add(cell);
            }
            table.rows.add(row);
        }
        return table;
    }

    /** The lines of an OLE 1.0 payload whose native data is a .txt file. */
    static List<TextBlock> ole10Native(byte[] bytes, String prefix) {
        List<TextBlock> out = new ArrayList<>();
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(bytes))) {
            Ole10Native n = Ole10Native.createFromEmbeddedOleObject(fs);
            // The file name is preferred; when it is absent or empty, the label is used instead.
            String name = n.getFileName() != null && !n.getFileName().isEmpty() ? n.getFileName() : n.getLabel();
            // Only a name ending in .txt, in any case, is read; anything else gives an empty list.
            if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".txt")) {
                return out;
            }
            String text = decode(n.getDataBuffer());
            // Splits on CRLF, CR or LF and keeps empty lines because of the -1 limit; the single
            // empty piece after a final line break is then dropped. Example: "a\r\nb\n" splits
            // into [a, b, ""] and gives two paragraphs.
            String[] lines = text.split("\r\n|\r|\n", -1);
            int count = lines.length;
            if (count > 0 && lines[count - 1].isEmpty()) {
                count--;
            }
            for (int i = 0; i < count; i++) {
                out.add(paragraph(TextBlock.Story.EMBEDDED, prefix + "/" + i, lines[i]));
            }
        } catch (Exception e) {
            log.debug("No plain-text OLE 1.0 package at " + prefix + ": " + e.getMessage());
        }
        return out;
    }

    /** An OLE 1.0 package's label, file name and command line, or null. */
    static String[] ole10Names(BinaryPart part) {
        // Each of the three slots is null when its string is absent or empty; the whole array is
        // null only when the bytes can't be read as an OLE 1.0 package.
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(part.getBytes()))) {
            Ole10Native n = Ole10Native.createFromEmbeddedOleObject(fs);
            return new String[] {emptyToNull(n.getLabel()), emptyToNull(n.getFileName()), emptyToNull(n.getCommand())};
        } catch (Exception e) {
            log.debug("No OLE 1.0 package's native data: " + e.getMessage());
            return null;
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** BOM-aware, falling back to strict UTF-8, then Windows-1252. */
    static String decode(byte[] b) {
        // A null buffer decodes to an empty string.
        if (b == null) {
            return "";
        }
        // A leading byte order mark chooses the charset and is stripped; UTF-8 is checked first,
        // then little-endian and big-endian UTF-16.
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        // Without a mark, the bytes are decoded as UTF-8 with errors reported, so a single
        // malformed sequence sends the whole buffer to Windows-1252 rather than yielding
        // replacement characters.
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, Charset.forName("windows-1252"));
        }
    }
}
