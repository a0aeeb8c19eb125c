/*
 * Puts chart parts into their hosts by building each frame as an XML string and unmarshalling it
 * into the host's JAXB tree: a two-cell anchor in a worksheet drawing, an inline drawing in a Word
 * run, or a graphic frame in a slide's shape tree. Each placing method first relates the host to
 * the chart, because the relationship id goes into the frame's c:chart element. It then takes a
 * fresh drawing-object id from the ids already in the host's XML. The static helpers fill a
 * worksheet grid, store dates with a number-format style, and pick free part names. The only
 * instance state is the Random behind Word inline anchor ids.
 */
package org.docx4j.model.chart;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.docx4j.dml.spreadsheetdrawing.CTDrawing;
import org.docx4j.dml.spreadsheetdrawing.CTTwoCellAnchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.Drawing;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.Styles;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.R;
import org.dorlafen.model.AreaRef;
import org.dorlafen.model.SheetCells;
import org.xlsx4j.sml.CTNumFmt;
import org.xlsx4j.sml.CTNumFmts;
import org.xlsx4j.sml.CTStylesheet;
import org.xlsx4j.sml.CTXf;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Worksheet;

/**
 * Places chart parts in their hosts: a worksheet's drawing, a run of a Word document, a slide's
 * shape tree; the embedded workbook of a chart; the grid of data in a worksheet.
 */
final class ChartHosting {

	/**
	 * Appended to each fragment's root so the a:, c: and r: prefixes in GRAPHIC and cNvPr resolve
	 * when the fragment is unmarshalled on its own.
	 */
	private static final String NS = " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
			+ " xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\""
			+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
	/**
	 * The one %s takes the relationship id from the host to the chart part.
	 */
	private static final String GRAPHIC = "<a:graphic><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">"
			+ "<c:chart r:id=\"%s\"/></a:graphicData></a:graphic>";
	/**
	 * Finds the id attribute of each cNvPr or docPr start tag. The lazy [^>]*? keeps a match
	 * inside one tag, and \s keeps attributes that merely end in "id" from matching.
	 */
	private static final Pattern CNVPR_ID = Pattern.compile("(?:cNvPr|docPr)\\b[^>]*?\\sid=\"(\\d+)\"");
	private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	/** Source of the drawings' anchor ids. */
	private final Random ids;

	/**
	 * Used only by docxRun, for the four anchor-id bytes of each inline.
	 */
	ChartHosting(Random ids) {
		this.ids = ids;
	}

	/**
	 * Writes rows of values from (col,row): strings, numbers, and dates as serial numbers in the
	 * date format; null leaves a cell as it is.
	 */
	static void write(SheetCells sc, List<List<Object>> grid, int col, int row, String dateFormat)
			throws Docx4JException {
		// Looked up at most once per call, and only when the grid holds a LocalDate.
		Long dateStyle = null;
		boolean date1904 = sc.getWorkbook().getWorkbookPart().isDate1904();
		for (int r = 0; r < grid.size(); r++) {
			List<Object> values = grid.get(r);
			for (int c = 0; c < values.size(); c++) {
				Object v = values.get(c);
				if (v instanceof Number) {
					sc.setNumber(col + c, row + r, ((Number) v).doubleValue());
				} else if (v instanceof LocalDate) {
					if (dateStyle == null) dateStyle = dateStyle(sc.getWorkbook(), dateFormat);
					// Serials count days from the workbook's epoch: 1900-03-01 becomes 61 in the
					// 1900 system, and 1904-01-01 becomes 0 in the 1904 system.
					LocalDate base = date1904 ? LocalDate.of(1904, 1, 1) : LocalDate.of(1899, 12, 30);
					sc.setNumber(col + c, row + r, ChronoUnit.DAYS.between(base, (LocalDate) v));
					// The style goes on after setNumber, on the cell setNumber just filled.
					sc.cell(col + c, row + r).setS(dateStyle);
				} else if (v != null) {
					// Any other non-null value is written as its toString text.
					sc.setString(col + c, row + r, v.toString());
				}
			}
		}
	}

	/** The index of a cell format showing the number format; the styles are made where missing. */
	private static long dateStyle(SpreadsheetMLPackage workbook, String format) throws Docx4JException {
		Styles styles = workbook.getWorkbookPart().getStylesPart();
		// A workbook without styles gets a minimal stylesheet: one font, the two fills, one
		// border, one cell style format and one cell format. It is then added as a target of the
		// workbook part.
		if (styles == null) {
			styles = new Styles(new PartName("/xl/styles.xml"));
			try {
				styles.setJaxbElement((CTStylesheet) XmlUtils.unwrap(XmlUtils.unmarshalString(
						"<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">"
						+ "<fonts count=\"1\"><font><sz val=\"11\"/><name val=\"Calibri\"/></font></fonts>"
						+ "<fills count=\"2\"><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill></fills>"
						+ "<borders count=\"1\"><border><left/><right/><top/><bottom/><diagonal/></border></borders>"
						+ "<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>"
						+ "<cellXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/></cellXfs>"
						+ "<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>"
						+ "</styleSheet>", org.xlsx4j.jaxb.Context.jcSML)));
			} catch (jakarta.xml.bind.JAXBException e) {
				throw new Docx4JException("no styles for dates", e);
			}
			workbook.getWorkbookPart().addTargetPart(styles);
		}
		CTStylesheet s = styles.getContents();
		if (s.getNumFmts() == null) s.setNumFmts(new CTNumFmts());
		// New format ids start at 164 and go one above the highest present. With existing ids 164
		// and 170, a new format gets 171. If several formats share the code, found keeps the last
		// one.
		long id = 164;
		Long found = null;
		for (CTNumFmt f : s.getNumFmts().getNumFmt()) {
			if (format.equals(f.getFormatCode())) found = f.getNumFmtId();
			id = Math.max(id, f.getNumFmtId() + 1);
		}
		if (found == null) {
			CTNumFmt f = new CTNumFmt();
			f.setNumFmtId(id);
			f.setFormatCode(format);
			s.getNumFmts().getNumFmt().add(f);
			// The count attribute is kept equal to the list's size.
			s.getNumFmts().setCount((long) s.getNumFmts().getNumFmt().size());
			found = id;
		}
		// The returned index is the cell's s value, so the first existing cell format already
		// using the number format is reused.
		List<CTXf> xfs = s.getCellXfs().getXf();
		for (int i = 0; i < xfs.size(); i++) {
			if (found.equals(xfs.get(i).getNumFmtId())) return i;
		}
		// The new format uses font, fill, border and style 0, which the minimal stylesheet
		// provides, and applyNumberFormat makes the format take effect.
		CTXf xf = new CTXf();
		xf.setNumFmtId(found);
		xf.setFontId(0L);
		xf.setFillId(0L);
		xf.setBorderId(0L);
		xf.setXfId(0L);
		xf.setApplyNumberFormat(true);
		xfs.add(xf);
		s.getCellXfs().setCount((long) xfs.size());
		return xfs.size() - 1;
	}

	/** The lowest n from 1 up for which prefix + n + suffix names no part of the package. */
	static int next(OpcPackage pkg, String prefix, String suffix) throws Docx4JException {
		// Returns 1 when nothing of that name exists yet. Otherwise it returns the first gap, not
		// one past the highest.
		int n = 1;
		while (pkg.getParts().get(new PartName(prefix + n + suffix)) != null) n++;
		return n;
	}

	/** prefix + n + ".xml" where that is free, else with the next free number. */
	static String free(OpcPackage pkg, String prefix, int n) throws Docx4JException {
		// Starts from n instead of 1, so a caller's preferred number is kept when it is free.
		int i = n;
		while (pkg.getParts().get(new PartName(prefix + i + ".xml")) != null) i++;
		return prefix + i + ".xml";
	}

	/** The chart in a two-cell anchor over the area, in the worksheet's drawing (made where missing). */
	ChartRef sheetAnchor(WorksheetPart sheet, Chart chart, AreaRef placeAt, String name, String description)
			throws Docx4JException {
		Worksheet ws = sheet.getContents();
		Drawing drawing = null;
		// Reuses the drawing the worksheet already points to, but only if its relationship
		// resolves to a Drawing part.
		if (ws.getDrawing() != null) {
			Part p = sheet.getRelationshipsPart().getPart(ws.getDrawing().getId());
			if (p instanceof Drawing) drawing = (Drawing) p;
		}
		if (drawing == null) {
			// Otherwise a new drawing takes the first free drawingN.xml name and is linked through
			// a worksheet drawing element with its relationship id.
			drawing = new Drawing(new PartName("/xl/drawings/drawing" + next(sheet.getPackage(), "/xl/drawings/drawing", ".xml") + ".xml"));
			drawing.setJaxbElement(new CTDrawing());
			Relationship r = sheet.addTargetPart(drawing);
			org.xlsx4j.sml.CTDrawing d = new org.xlsx4j.sml.CTDrawing();
			d.setId(r.getId());
			d.setParent(ws);
			ws.setDrawing(d);
		}
		// This relationship must exist before the XML is built, because its id is written into the
		// frame.
		Relationship r = drawing.addTargetPart(chart);
		long id = nextId(drawing);
		// from holds the 0-based first column and row, while to holds the last 1-based column and
		// row, which is the 0-based index just past the area. B2:D5 gives from (1,1) and to (4,5),
		// covering B to D and rows 2 to 5 with zero offsets.
		String xml = "<xdr:twoCellAnchor xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\"" + NS + ">"
				+ "<xdr:from><xdr:col>" + (placeAt.getFirst().getColumn() - 1) + "</xdr:col><xdr:colOff>0</xdr:colOff>"
				+ "<xdr:row>" + (placeAt.getFirst().getRow() - 1) + "</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from>"
				+ "<xdr:to><xdr:col>" + placeAt.getLast().getColumn() + "</xdr:col><xdr:colOff>0</xdr:colOff>"
				+ "<xdr:row>" + placeAt.getLast().getRow() + "</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to>"
				+ "<xdr:graphicFrame macro=\"\"><xdr:nvGraphicFramePr>" + cNvPr("xdr", id, name, description)
				+ "<xdr:cNvGraphicFramePr/></xdr:nvGraphicFramePr>"
				+ "<xdr:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"0\" cy=\"0\"/></xdr:xfrm>"
				+ String.format(GRAPHIC, r.getId()) + "</xdr:graphicFrame><xdr:clientData/></xdr:twoCellAnchor>";
		CTTwoCellAnchor anchor = (CTTwoCellAnchor) unmarshal(xml, Context.jc, CTTwoCellAnchor.class);
		// Unmarshalling sets no parent, so the anchor is tied to the drawing's root by hand.
		anchor.setParent(drawing.getJaxbElement());
		drawing.getJaxbElement().getEGAnchor().add(anchor);
		return ChartRef.of(drawing, anchor);
	}

	/** A run holding the chart in an inline drawing of the given size (EMU). */
	R docxRun(MainDocumentPart main, Chart chart, long cx, long cy, String name, String description)
			throws Docx4JException {
		Relationship r = main.addTargetPart(chart);
		long id = nextId(main);
		String xml = "<wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\""
				+ " xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\"" + NS + ">"
				+ "<wp:extent cx=\"" + cx + "\" cy=\"" + cy + "\"/><wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>"
				+ cNvPr("wp", id, name, description).replace("wp:cNvPr", "wp:docPr")
				+ "<wp:cNvGraphicFramePr/>" + String.format(GRAPHIC, r.getId()) + "</wp:inline>";
		Inline inline = (Inline) unmarshal(xml, Context.jc, Inline.class);
		// Each inline gets four random anchor-id bytes from ids.
		byte[] anchorId = new byte[4];
		ids.nextBytes(anchorId);
		inline.setAnchorId(anchorId);
		org.docx4j.wml.Drawing drawing = new org.docx4j.wml.Drawing();
		drawing.getAnchorOrInline().add(inline);
		inline.setParent(drawing);
		R run = new R();
		run.getContent().add(drawing);
		drawing.setParent(run);
		return run;
	}

	/** A graphic frame holding the chart, added to the slide's shape tree. */
	Object slideFrame(SlidePart slide, Chart chart, long x, long y, long cx, long cy, String name,
			String description) throws Docx4JException {
		Relationship r = slide.addTargetPart(chart);
		long id = nextId(slide);
		String xml = "<p:graphicFrame xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"" + NS + ">"
				+ "<p:nvGraphicFramePr>" + cNvPr("p", id, name, description) + "<p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>"
				+ "<p:xfrm><a:off x=\"" + x + "\" y=\"" + y + "\"/><a:ext cx=\"" + cx + "\" cy=\"" + cy + "\"/></p:xfrm>"
				+ String.format(GRAPHIC, r.getId()) + "</p:graphicFrame>";
		Object frame = unmarshal(xml, org.pptx4j.jaxb.Context.jcPML, org.pptx4j.pml.CTGraphicalObjectFrame.class);
		org.pptx4j.pml.GroupShape tree = slide.getJaxbElement().getCSld().getSpTree();
		tree.getSpOrGrpSpOrGraphicFrame().add(frame);
		((org.jvnet.jaxb2_commons.ppp.Child) frame).setParent(tree);
		return frame;
	}

	/** A new embedded workbook part of the bytes, named in the host's embeddings folder. */
	EmbeddedPackagePart workbook(Part host, byte[] xlsx) throws Docx4JException {
		OpcPackage pkg = host.getPackage();
		// Hosts under /ppt/ keep workbooks in ppt/embeddings; every other host uses
		// word/embeddings.
		String dir = host.getPartName().getName().startsWith("/ppt/") ? "/ppt/embeddings/" : "/word/embeddings/";
		int n = next(pkg, dir + "Microsoft_Excel_Worksheet", ".xlsx");
		EmbeddedPackagePart part = new EmbeddedPackagePart(new PartName(dir + "Microsoft_Excel_Worksheet" + n + ".xlsx"));
		part.setContentType(new org.docx4j.openpackaging.contenttype.ContentType(XLSX));
		part.setBinaryData(xlsx);
		// The part is only attached to the package here; relate makes the chart's relationship to
		// it.
		part.setPackage(pkg);
		return part;
	}

	/** Relates the chart to the part (its embedded workbook). */
	Relationship relate(Chart chart, Part part) throws Docx4JException {
		return chart.addTargetPart(part);
	}

	/** Writes the grid from A1 of Sheet1 and saves the workbook into its embedded part. */
	void fill(SpreadsheetMLPackage workbook, List<List<Object>> grid, String dateFormat) throws Docx4JException {
		// The grid starts at A1 of the sheet named Sheet1. Tidying comes before
		// EmbeddedWorkbooks.write saves the workbook.
		SheetCells sc = SheetCells.of(workbook, "Sheet1");
		if (sc == null) throw new Docx4JException("the chart's workbook has no Sheet1");
		write(sc, grid, 1, 1, dateFormat);
		sc.tidy();
		EmbeddedWorkbooks.write(workbook);
	}

	/** One above the highest drawing object id in the part. */
	private static long nextId(JaxbXmlPart<?> part) {
		long max = 0;
		// Scans the part's serialized XML. With no matching ids the result is 1, and with ids 2
		// and 7 it is 8.
		Matcher m = CNVPR_ID.matcher(part.getXML());
		while (m.find()) max = Math.max(max, Long.parseLong(m.group(1)));
		return max + 1;
	}

	private static String cNvPr(String prefix, long id, String name, String description) {
		// A missing name becomes "Chart " plus the id. The descr attribute is left out entirely
		// when there is no description.
		return "<" + prefix + ":cNvPr id=\"" + id + "\" name=\"" + attr(name != null ? name : "Chart " + id) + "\""
				+ (description != null ? " descr=\"" + attr(description) + "\"" : "") + "/>";
	}

	private static String attr(String s) {
		// & is replaced first, so the entities written for < and " are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Unwraps the JAXBElement and reports a JAXB failure as a Docx4JException.
	 */
	private static Object unmarshal(String xml, jakarta.xml.bind.JAXBContext jc, Class<?> type) throws Docx4JException {
		try {
			return XmlUtils.unwrap(XmlUtils.unmarshalString(xml, jc, type));
		} catch (jakarta.xml.bind.JAXBException e) {
			throw new Docx4JException("couldn't build the chart's frame", e);
		}
	}
}
