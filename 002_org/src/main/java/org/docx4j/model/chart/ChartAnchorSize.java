package org.docx4j.model.chart;

import java.awt.geom.Dimension2D;

import org.apache.poi.util.Dimension2DDouble;
import org.docx4j.XmlUtils;
import org.docx4j.dml.spreadsheetdrawing.CTMarker;
import org.docx4j.dml.spreadsheetdrawing.CTTwoCellAnchor;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.xlsx4j.sml.Col;
import org.xlsx4j.sml.Cols;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.Worksheet;

/**
 * The size of a chart whose anchor states none: an xdr:twoCellAnchor spans whole columns and
 * rows, so its size is their widths and heights, less the offsets into its first cells and plus
 * those into its last. Column widths are in characters of the default font's widest digit,
 * which is 7 pixels at 96 dpi, so the width depends on the dpi drawn at.
 */
final class ChartAnchorSize {

	/** Width in characters of a column no {@code <col>} or default width sizes (8 digits and padding). */
	private static final double DEFAULT_COLUMN = 8.43;
	/** Height in points of a row without its own (Calibri 11). */
	private static final double DEFAULT_ROW = 15;
	private static final double EMU_PER_PT = 12700;

	private ChartAnchorSize() {
	}

	/** The chart's size in points, or null where its anchor can't be measured. */
	static Dimension2D of(ChartRef chart, double dpi) {
		Object a = XmlUtils.unwrap(chart.getAnchor());
		if (!(a instanceof CTTwoCellAnchor)) return null;
		CTTwoCellAnchor anchor = (CTTwoCellAnchor) a;
		Worksheet ws = worksheet(chart.getHost());
		if (ws == null || anchor.getFrom() == null || anchor.getTo() == null) return null;
		CTMarker from = anchor.getFrom(), to = anchor.getTo();
		double w = 0;
		for (int c = from.getCol(); c < to.getCol(); c++) w += columnPt(ws, c + 1, dpi);
		w += (to.getColOff() - from.getColOff()) / EMU_PER_PT;
		double h = 0;
		for (int r = from.getRow(); r < to.getRow(); r++) h += rowPt(ws, r + 1);
		h += (to.getRowOff() - from.getRowOff()) / EMU_PER_PT;
		return w > 0 && h > 0 ? new Dimension2DDouble(w, h) : null;
	}

	/** The worksheet whose drawing the host is. */
	private static Worksheet worksheet(Part host) {
		if (host == null || host.getPackage() == null) return null;
		for (Part p : host.getPackage().getParts().getParts().values()) {
			if (p instanceof WorksheetPart && p.getRelationshipsPart() != null) {
				for (org.docx4j.relationships.Relationship r : p.getRelationshipsPart().getRelationships().getRelationship()) {
					if (p.getRelationshipsPart().getPart(r) == host) {
						try {
							return ((WorksheetPart) p).getContents();
						} catch (Docx4JException e) {
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	/** A 1-based column's width in points: characters to whole pixels at the dpi, then points. */
	private static double columnPt(Worksheet ws, long column, double dpi) {
		Double chars = null;
		for (Cols cols : ws.getCols()) {
			for (Col c : cols.getCol()) {
				if (c.getMin() <= column && column <= c.getMax()) {
					if (c.isHidden()) return 0;
					chars = c.getWidth();
				}
			}
		}
		if (chars == null && ws.getSheetFormatPr() != null) {
			chars = ws.getSheetFormatPr().getDefaultColWidth();
			if (chars == null) chars = ws.getSheetFormatPr().getBaseColWidth() + 5 / 7d;
		}
		if (chars == null) chars = DEFAULT_COLUMN;
		double digit = 7 * dpi / 96;
		double px = Math.floor((256 * chars + Math.floor(128 / digit)) / 256 * digit);
		return px * 72 / dpi;
	}

	/** A 1-based row's height in points. */
	private static double rowPt(Worksheet ws, long row) {
		for (Row r : ws.getSheetData().getRow()) {
			if (r.getR() != null && r.getR() == row) {
				if (r.isHidden()) return 0;
				if (r.getHt() != null) return r.getHt();
			}
		}
		return ws.getSheetFormatPr() != null && ws.getSheetFormatPr().getDefaultRowHeight() > 0
				? ws.getSheetFormatPr().getDefaultRowHeight() : DEFAULT_ROW;
	}
}
