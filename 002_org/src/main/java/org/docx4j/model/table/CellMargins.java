/*
 * Chooses which child of a table's or a cell's margin set gives a side: the logical start or end
 * child when it carries a width, the physical left or right child otherwise. A null set answers
 * null.
 */
package org.docx4j.model.table;

import org.docx4j.wml.CTTblCellMar;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.TcMar;

/**
 * Which of a cell margin set's two children a side reads: the logical one
 * ({@code w:start}/{@code w:end}) where it carries a width, else the physical
 * one ({@code w:left}/{@code w:right}).
 */
public final class CellMargins {

	/**
	 * Only static helpers, so there are no instances.
	 */
	private CellMargins() {
	}

	/** The left margin as written: {@code w:start}, else {@code w:left}. */
	public static TblWidth left(CTTblCellMar m) {
		return m == null ? null : either(m.getStart(), m.getLeft());
	}

	/** The right margin as written: {@code w:end}, else {@code w:right}. */
	public static TblWidth right(CTTblCellMar m) {
		return m == null ? null : either(m.getEnd(), m.getRight());
	}

	/** The cell's left margin as written: {@code w:start}, else {@code w:left}. */
	public static TblWidth left(TcMar m) {
		// docx4j's TcMar binds no w:start, so only w:left is there to read.
		return m == null ? null : either(null, m.getLeft());
	}

	/** The cell's right margin as written: {@code w:end}, else {@code w:right}. */
	public static TblWidth right(TcMar m) {
		// docx4j's TcMar binds no w:end, so only w:right is there to read.
		return m == null ? null : either(null, m.getRight());
	}

	/**
	 * The logical child if it carries a {@code w:w}, else the physical one.
	 *
	 * @param logical the margin side start/end as written
	 * @param physical the margin side left/right as written, or {@code null}
	 */
	private static TblWidth either(TblWidth logical, TblWidth physical) {
		// A start child with no w:w yields the left child; when both are missing the result is
		// null.
		return logical != null && logical.getW() != null ? logical : physical;
	}
}
