package org.docx4j.model.revisions;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.wml.CTCellMergeTrackChange;
import org.docx4j.wml.CTDocGrid;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.CTTblPrEx;
import org.docx4j.wml.CTTblPrExBase;
import org.docx4j.wml.CTTrPrBase;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.STAnnotationVMerge;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.SectPrBase;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblGrid;
import org.docx4j.wml.TblGridBase;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Change resolution for tracked table, row and cell property changes.
 *
 * <p>Word records the prior state of a table's structure in
 * {@code tblPrChange}, {@code tblGridChange}, a row's {@code trPrChange} and
 * {@code tblPrExChange}, and a cell's {@code tcPrChange}.</p>
 *
 * <p>This class decides which tables carry such records and whether they
 * record a real difference, and accepts or rejects them. It also resolves
 * {@code cellMerge} records, removes cells and rejects section-property
 * changes.</p>
 */
final class Tables {

	private Tables() {}

	/* Members left out of the current property set when it is compared with
	 * the recorded prior state. */

	private static final Set<String> TABLE_SKIP =
		new HashSet<>(Arrays.asList("tblPrChange"));
	private static final Set<String> GRID_SKIP =
		new HashSet<>(Arrays.asList("tblGridChange"));
	private static final Set<String> EX_SKIP =
		new HashSet<>(Arrays.asList("tblPrExChange"));
	/** A row's insertion and deletion marks are not part of the compared
	 *  row properties, nor is its {@code trPrChange}. */
	private static final Set<String> ROW_SKIP =
		new HashSet<>(Arrays.asList("ins", "del", "trPrChange"));
	private static final Set<String> CELL_SKIP =
		new HashSet<>(Arrays.asList("cellIns", "cellDel", "cellMerge", "tcPrChange"));

	/* ---------------------------------------------------------------------
	 * Cells of a row
	 * --------------------------------------------------------------------- */

	private static List<Tr> rows(Tbl tbl) {
		List<Tr> out = new ArrayList<>();
		for (Lister.Row row : Lister.allRowsOf(tbl)) out.add(row.tr);
		return out;
	}

	private static List<Tc> cells(Tr tr) {
		List<Tc> out = new ArrayList<>();
		for (Lister.Row cell : Lister.allCellsOf(tr))
			out.add((Tc)Trees.unwrap(cell.item));
		return out;
	}

	/** The cell layouts of a row, one list of cells per layout. Used where
	 *  column positions decide the result. */
	private static List<List<Tc>> layouts(Tr tr) {
		List<List<Tc>> out = new ArrayList<>();
		for (List<Lister.Row> layout : Lister.cellLayoutsOf(tr)) {
			List<Tc> cells = new ArrayList<>();
			for (Lister.Row cell : layout) cells.add((Tc)Trees.unwrap(cell.item));
			out.add(cells);
		}
		return out;
	}

	/* ---------------------------------------------------------------------
	 * Structure marks
	 * --------------------------------------------------------------------- */

	/** True when a row carries a change record — a {@code trPrChange},
	 *  a {@code tblPrExChange} or a cell's {@code tcPrChange}. */
	static boolean inChange(Tr tr) {
		if (tr.getTrPr() != null && tr.getTrPr().getTrPrChange() != null) return true;
		if (tr.getTblPrEx() != null && tr.getTblPrEx().getTblPrExChange() != null) return true;
		for (Tc tc : cells(tr))
			if (tc.getTcPr() != null && tc.getTcPr().getTcPrChange() != null) return true;
		return false;
	}

	/** True when a table carries any structure change record. */
	static boolean hasRecords(Tbl tbl) {
		if (tbl.getTblPr() != null && tbl.getTblPr().getTblPrChange() != null) return true;
		if (tbl.getTblGrid() != null && tbl.getTblGrid().getTblGridChange() != null) return true;
		for (Tr tr : rows(tbl)) if (inChange(tr)) return true;
		return false;
	}

	/* ---------------------------------------------------------------------
	 * Whether the change is real
	 * --------------------------------------------------------------------- */

	private static boolean tableDiffers(Tbl tbl) {
		TblPr tblPr = tbl.getTblPr();
		if (tblPr != null && tblPr.getTblPrChange() != null) {
			String cur = Props.canonical(tblPr, TblPr.class, "tblPr", TABLE_SKIP);
			String prev = Props.canonical(tblPr.getTblPrChange().getTblPr(),
				CTTblPrBase.class, "tblPr", null);
			if (!cur.equals(prev)) return true;
		}
		TblGrid grid = tbl.getTblGrid();
		if (grid != null && grid.getTblGridChange() != null) {
			String cur = Props.canonical(grid, TblGrid.class, "tblGrid", GRID_SKIP);
			String prev = Props.canonical(grid.getTblGridChange().getTblGrid(),
				TblGridBase.class, "tblGrid", null);
			if (!cur.equals(prev)) return true;
		}
		return false;
	}

	private static boolean rowDiffers(Tr tr) {
		TrPr trPr = tr.getTrPr();
		CTTrPrBase prevPr = (trPr != null && trPr.getTrPrChange() != null)
			? trPr.getTrPrChange().getTrPr() : null;
		String cur = Props.canonical(trPr, TrPr.class, "trPr", ROW_SKIP);
		// This comparison runs only when trPr has a trPrChange. A record with no prior properties
		// gives canonical(null), so current row properties that are not empty count as a difference.
		if (trPr != null && trPr.getTrPrChange() != null
				&& !cur.equals(Props.canonical(prevPr, CTTrPrBase.class, "trPr", null))) return true;
		CTTblPrEx ex = tr.getTblPrEx();
		if (ex != null && ex.getTblPrExChange() != null) {
			String a = Props.canonical(ex, CTTblPrEx.class, "tblPrEx", EX_SKIP);
			String b = Props.canonical(ex.getTblPrExChange().getTblPrEx(),
				CTTblPrExBase.class, "tblPrEx", null);
			if (!a.equals(b)) return true;
		}
		for (Tc tc : cells(tr)) {
			TcPr tcPr = tc.getTcPr();
			if (tcPr == null || tcPr.getTcPrChange() == null) continue;
			String a = Props.canonical(tcPr, TcPr.class, "tcPr", CELL_SKIP);
			String b = Props.canonical(tcPr.getTcPrChange().getTcPr(),
				TcPrInner.class, "tcPr", null);
			if (!a.equals(b)) return true;
		}
		return false;
	}

	/**
	 * The change record that stands for a table's structure change, or null.
	 *
	 * <p>One record stands for the lot: the table's {@code tblPrChange}, else
	 * the first one found on a changed row or its cells. Null when no record
	 * describes a real difference.</p>
	 */
	static CTTrackChange recordOf(Tbl tbl) {
		if (!hasRecords(tbl)) return null;
		List<Tr> changed = new ArrayList<>();
		for (Tr tr : rows(tbl)) if (inChange(tr)) changed.add(tr);
		boolean differs = tableDiffers(tbl);
		// Rows are only compared until one differs. The table's own difference is checked first
		// and can settle the matter without them.
		for (Tr tr : changed) if (!differs && rowDiffers(tr)) differs = true;
		if (!differs) return null;
		// The table's tblPrChange is preferred even when only a row differs, so one record stands
		// for the whole table.
		if (tbl.getTblPr() != null && tbl.getTblPr().getTblPrChange() != null)
			return tbl.getTblPr().getTblPrChange();
		for (Tr tr : changed) {
			if (tr.getTrPr() != null && tr.getTrPr().getTrPrChange() != null)
				return tr.getTrPr().getTrPrChange();
			if (tr.getTblPrEx() != null && tr.getTblPrEx().getTblPrExChange() != null)
				return tr.getTblPrEx().getTblPrExChange();
			for (Tc tc : cells(tr))
				if (tc.getTcPr() != null && tc.getTcPr().getTcPrChange() != null)
					return tc.getTcPr().getTcPrChange();
		}
		return null;
	}

	/**
	 * The accepted text of the rows a structure change touches, or "" when
	 * it touches none.
	 */
	static String changeText(Tbl tbl) {
		// A real table or grid difference makes the whole table the change;
		// otherwise only rows whose own records differ count.
		boolean whole = tableDiffers(tbl);
		StringBuilder out = new StringBuilder();
		for (Lister.Row row : Lister.rowsOf(tbl)) {
			Tr tr = row.tr;
			// If the table or grid really differs, every row counts. Otherwise a row needs a
			// record, and that record has to describe a real difference.
			if (!whole && (!inChange(tr) || !rowDiffers(tr))) continue;
			out.append(Texts.rowText(tr, Trees.View.ACCEPTED));
		}
		return out.toString();
	}

	/* =====================================================================
	 * Accept and reject
	 * ===================================================================== */

	/** Accepting a structure change keeps the current properties: it removes
	 *  the {@code tblPrChange}, {@code tblGridChange}, {@code trPrChange},
	 *  {@code tblPrExChange} and {@code tcPrChange} records; a changed row's
	 *  {@code tblPrEx} is dropped when it only repeats the table's
	 *  properties. */
	static void accept(Tbl tbl) {
		// The changed rows are noted before the records are cleared. Afterwards inChange would no
		// longer find them, and only those rows have their tblPrEx checked.
		List<Tr> changed = new ArrayList<>();
		for (Tr tr : rows(tbl)) if (inChange(tr)) changed.add(tr);
		if (tbl.getTblPr() != null) tbl.getTblPr().setTblPrChange(null);
		if (tbl.getTblGrid() != null) tbl.getTblGrid().setTblGridChange(null);
		for (Tr tr : rows(tbl)) {
			if (tr.getTrPr() != null) tr.getTrPr().setTrPrChange(null);
			if (tr.getTblPrEx() != null) tr.getTblPrEx().setTblPrExChange(null);
			pruneRow(tr);
			for (Tc tc : cells(tr))
				if (tc.getTcPr() != null) tc.getTcPr().setTcPrChange(null);
		}
		for (Tr tr : changed) dropRedundantException(tr, tbl);
	}

	/** Rejecting a structure change restores the properties recorded in the
	 *  change elements: the table properties, the grid and each changed row's
	 *  and cell's properties are rebuilt from their records, or emptied when
	 *  the record holds no prior properties. */
	static void reject(Tbl tbl) {
		// The changed rows are collected before anything is restored, because restoring removes
		// the records that inChange looks for.
		List<Tr> changed = new ArrayList<>();
		for (Tr tr : rows(tbl)) if (inChange(tr)) changed.add(tr);
		TblPr tblPr = tbl.getTblPr();
		if (tblPr != null && tblPr.getTblPrChange() != null) {
			TblPr restored = Props.convert(tblPr.getTblPrChange().getTblPr(),
				CTTblPrBase.class, "tblPr", TblPr.class);
			if (restored == null) restored = new TblPr();
			restored.setParent(tbl);
			tbl.setTblPr(restored);
		}
		TblGrid grid = tbl.getTblGrid();
		boolean gridChanged = grid != null && grid.getTblGridChange() != null;
		if (gridChanged) {
			TblGrid restored = Props.convert(grid.getTblGridChange().getTblGrid(),
				TblGridBase.class, "tblGrid", TblGrid.class);
			if (restored == null) restored = new TblGrid();
			restored.setParent(tbl);
			tbl.setTblGrid(restored);
		}
		for (Tr tr : changed) {
			CTTblPrEx ex = tr.getTblPrEx();
			if (ex != null && ex.getTblPrExChange() != null) {
				CTTblPrEx restored = Props.convert(ex.getTblPrExChange().getTblPrEx(),
					CTTblPrExBase.class, "tblPrEx", CTTblPrEx.class);
				// A record with no prior exception leaves the row with no tblPrEx.
				if (restored != null) restored.setParent(tr);
				tr.setTblPrEx(restored);
			}
			TrPr trPr = tr.getTrPr();
			if (trPr != null && trPr.getTrPrChange() != null) {
				CTTrPrBase recorded = trPr.getTrPrChange().getTrPr();
				// A trPrChange with no recorded properties resets the trPr to empty properties. Its
				// ins and del marks are still carried over below.
				TrPr restored = (recorded == null) ? new TrPr()
					: Props.convert(recorded, CTTrPrBase.class, "trPr", TrPr.class);
				if (restored == null) restored = new TrPr();
				// The row's own insertion and deletion marks are not part of
				// the recorded properties and are carried over unchanged.
				restored.setIns(trPr.getIns());
				restored.setDel(trPr.getDel());
				restored.setTrPrChange(null);
				restored.setParent(tr);
				tr.setTrPr(restored);
			}
			for (Tc tc : cells(tr)) {
				TcPr tcPr = tc.getTcPr();
				if (tcPr == null || tcPr.getTcPrChange() == null) continue;
				TcPr restored = Props.convert(tcPr.getTcPrChange().getTcPr(),
					TcPrInner.class, "tcPr", TcPr.class);
				if (restored == null) restored = new TcPr();
				// The insertion, deletion and merge marks on the cell do not belong to the
				// recorded properties, so they are carried over from the current tcPr.
				restored.setCellIns(tcPr.getCellIns());
				restored.setCellDel(tcPr.getCellDel());
				restored.setCellMerge(tcPr.getCellMerge());
				restored.setTcPrChange(null);
				restored.setParent(tc);
				// A cell whose restored properties are empty loses its tcPr altogether rather than
				// keeping an empty element.
				tc.setTcPr(Trees.isEmpty(restored) ? null : restored);
			}
		}
		// The grid is collapsed before the rows are pruned, since collapsing can remove gridBefore
		// and gridAfter and leave a trPr empty.
		if (gridChanged) collapseGrid(tbl);
		for (Tr tr : rows(tbl)) pruneRow(tr);
		// This runs last, once the table's tblPr has been restored, so each exception is compared
		// with the restored table properties.
		for (Tr tr : changed) dropRedundantException(tr, tbl);
	}

	/** Collapse an emptied {@code trPr} to absent. */
	static void pruneRow(Tr tr) {
		if (tr.getTrPr() == null) return;
		if (Trees.isEmpty(tr.getTrPr())) tr.setTrPr(null);
	}

	// Drops a row's tblPrEx when it is empty or every member it sets is the same
	// in the table's own tblPr. An exception still carrying a record stays.
	private static void dropRedundantException(Tr tr, Tbl tbl) {
		CTTblPrEx ex = tr.getTblPrEx();
		// An exception that still carries a tblPrExChange is kept, so that the record is not lost.
		if (ex == null || ex.getTblPrExChange() != null) return;
		if (Trees.isEmpty(ex)) {
			tr.setTblPrEx(null);
			return;
		}
		try {
			Element exXml = dom(ex, CTTblPrEx.class, "tblPrEx");
			Element tblXml = dom(tbl.getTblPr(), TblPr.class, "tblPr");
			for (Node c = exXml.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() != Node.ELEMENT_NODE) continue;
				Element same = null;
				// If the table sets the same member more than once, the last match found is the
				// one compared.
				for (Node t = (tblXml == null) ? null : tblXml.getFirstChild();
						t != null; t = t.getNextSibling()) {
					if (t.getNodeType() == Node.ELEMENT_NODE
						&& c.getLocalName().equals(t.getLocalName()))
						same = (Element)t;
				}
				// A member the table does not set keeps the exception.
				if (same == null) return;
				StringBuilder a = new StringBuilder();
				StringBuilder b = new StringBuilder();
				Props.inner((Element)c, null, a);
				Props.inner(same, null, b);
				// Members are compared by their serialized inner XML, so any difference in value
				// or attribute keeps the exception.
				if (!a.toString().equals(b.toString())) return;
			}
			tr.setTblPrEx(null);
		} catch (Exception ex2) {
			// Keeping the exception is harmless.
		}
	}

	/** Marshal a property structure to a DOM element so its members can be
	 *  compared. */
	private static Element dom(Object value, Class<?> type, String local)
			throws Exception {
		if (value == null) return null;
		Marshaller m = Context.jc.createMarshaller();
		Document doc = XmlUtils.getNewDocumentBuilder().newDocument();
		m.marshal(new JAXBElement<>(new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", local),
			(Class<Object>)type, value), doc);
		return doc.getDocumentElement();
	}

	/** The member of a row's properties with the given local name, or null if absent. */
	private static JAXBElement<?> rowMember(Tr tr, String name) {
		if (tr.getTrPr() == null) return null;
		for (JAXBElement<?> e : tr.getTrPr().getCnfStyleOrDivIdOrGridBefore())
			if (name.equals(e.getName().getLocalPart())) return e;
		return null;
	}

	/** A row's {@code gridBefore} value, or 0. */
	private static int gridBefore(Tr tr) {
		JAXBElement<?> e = rowMember(tr, "gridBefore");
		if (e != null && e.getValue() instanceof CTTrPrBase.GridBefore) {
			BigInteger v = ((CTTrPrBase.GridBefore)e.getValue()).getVal();
			return (v == null) ? 0 : v.intValue();
		}
		return 0;
	}

	/** Set a row's offset member, or drop it together with its width when the
	 *  value is zero or less. */
	private static void setRowMember(Tr tr, String count, String width, int value) {
		JAXBElement<?> e = rowMember(tr, count);
		// When the value is zero or less, both the count and its width are removed. Removing a
		// member that is absent, given as null, has no effect on the list.
		if (value <= 0) {
			if (tr.getTrPr() != null) {
				tr.getTrPr().getCnfStyleOrDivIdOrGridBefore().remove(e);
				tr.getTrPr().getCnfStyleOrDivIdOrGridBefore().remove(rowMember(tr, width));
			}
			return;
		}
		// A positive value is written only to a count member that already exists; none is created.
		if (e == null) return; // no count member to update
		Object v = e.getValue();
		if (v instanceof CTTrPrBase.GridBefore) ((CTTrPrBase.GridBefore)v).setVal(BigInteger.valueOf(value));
		else if (v instanceof CTTrPrBase.GridAfter) ((CTTrPrBase.GridAfter)v).setVal(BigInteger.valueOf(value));
	}

	/** A cell's grid span; an absent or non-positive span counts as 1. */
	private static int span(Tc tc) {
		if (tc.getTcPr() != null && tc.getTcPr().getGridSpan() != null
				&& tc.getTcPr().getGridSpan().getVal() != null) {
			int n = tc.getTcPr().getGridSpan().getVal().intValue();
			// A span below 1 is treated as 1, so no cell ever takes up zero columns when the edges
			// are counted.
			return (n < 1) ? 1 : n;
		}
		return 1;
	}

	/**
	 * Fit the grid to the column boundaries the rows actually use.
	 *
	 * <p>Grid columns between boundaries no row stands on are joined into one
	 * column with their summed width; cell spans, {@code gridBefore} and
	 * {@code gridAfter} are then recounted against the joined grid. Nothing
	 * changes when every grid column is already bounded by a used edge.</p>
	 */
	static void collapseGrid(Tbl tbl) {
		if (tbl.getTblGrid() == null) return;
		List<TblGridCol> cols = tbl.getTblGrid().getGridCol();
		if (cols.size() < 2) return;
		List<Tr> rows = rows(tbl);

		// Every column boundary any row layout of the table stands on.
		TreeSet<Integer> edges = new TreeSet<>();
		edges.add(0);
		for (Tr tr : rows) {
			for (List<Tc> layout : layouts(tr)) {
				int at = gridBefore(tr);
				edges.add(at);
				for (Tc tc : layout) {
					at += span(tc);
					edges.add(at);
				}
			}
		}
		// Edges beyond the grid are cut off at its last column.
		int last = Math.min(edges.last(), cols.size());
		List<Integer> kept = new ArrayList<>();
		for (int edge : edges) if (edge <= last) kept.add(edge);

		// When every grid column already has a used edge on each side there is nothing to join, so
		// the grid and the rows are left untouched.
		if (kept.size() - 1 == cols.size()) return;

		// Join the grid columns between each pair of kept edges.
		List<TblGridCol> merged = new ArrayList<>();
		for (int i = 1; i < kept.size(); i++) {
			long w = 0;
			// The c < cols.size() check guards against kept edges beyond the grid, and columns
			// without a width add nothing to the sum.
			for (int c = kept.get(i - 1); c < kept.get(i) && c < cols.size(); c++)
				if (cols.get(c).getW() != null) w += cols.get(c).getW().longValue();
			TblGridCol col = new TblGridCol();
			col.setW(BigInteger.valueOf(w));
			col.setParent(tbl.getTblGrid());
			merged.add(col);
		}
		cols.clear();
		cols.addAll(merged);

		for (Tr tr : rows) {
			List<List<Tc>> layouts = layouts(tr);
			int before = gridBefore(tr);
			int end = before;
			// New span of each cell, counted in joined columns. Layouts are
			// walked from last to first; end is left at the first layout's end.
			Map<Tc, Integer> counts = new IdentityHashMap<>();
			// Every layout is counted so each cell in every branch gets a recounted span; the
			// IdentityHashMap keys cells by identity, so equal-looking cells stay apart.
			for (int l = layouts.size() - 1; l >= 0; l--) {
				int at = before;
				for (Tc tc : layouts.get(l)) {
					int next = at + span(tc);
					// A cell's new span is the number of kept edges between its start and end,
					// with both clamped to the last kept edge. Example: kept edges 0,2,5 and a
					// cell covering old columns 2 to 5 gets 2 - 1 = 1 joined column.
					counts.put(tc, kept.indexOf(Math.min(next, last))
						- kept.indexOf(Math.min(at, last)));
					at = next;
				}
				// Because the walk runs backwards, end holds the first layout's end once the loop
				// is done, and that value sets gridAfter.
				end = at;
			}
			for (Map.Entry<Tc, Integer> e : counts.entrySet()) {
				Tc tc = e.getKey();
				if (tc.getTcPr() == null) continue;
				if (e.getValue() > 1) {
					TcPrInner.GridSpan gs = (tc.getTcPr().getGridSpan() != null)
						? tc.getTcPr().getGridSpan() : new TcPrInner.GridSpan();
					gs.setVal(BigInteger.valueOf(e.getValue()));
					gs.setParent(tc.getTcPr());
					tc.getTcPr().setGridSpan(gs);
				} else {
					tc.getTcPr().setGridSpan(null);
				}
			}

			// Both offsets are indexes into the kept edges, so they count joined columns. Setting
			// a value of zero drops the count together with its width member.
			setRowMember(tr, "gridBefore", "wBefore", kept.indexOf(before));
			setRowMember(tr, "gridAfter", "wAfter",
				kept.size() - 1 - kept.indexOf(Math.min(end, last)));
		}
	}

	/* =====================================================================
	 * Cell-level edits
	 * ===================================================================== */

	/**
	 * Remove a cell from a row for real.
	 *
	 * <p>The cell is looked for among the row's cells, then among the cells
	 * of the branch that holds it. Its grid span, and its width when both are
	 * in dxa, are added to the preceding cell, or to the following one when it
	 * is the first.</p>
	 */
	static void removeCell(Tc tc, Tr tr, Removals removals, Story story) {
		List<Lister.Row> cells = Lister.cellsOf(tr);
		// The row's direct cells are searched first. Only if the cell is not found there is it
		// looked for in the branch that holds it.
		int at = indexOf(cells, tc);
		if (at < 0) {
			Object branch = Lister.branchOf(tc, tr);
			if (branch == null) return;
			cells = Lister.cellsIn(branch, tr);
			at = indexOf(cells, tc);
			if (at < 0) return;
		}
		Lister.Row self = cells.get(at);
		// The span goes to the cell on the left when there is one, and to the cell on the right
		// when the removed cell is first. A cell on its own has no neighbour.
		Tc neighbour = (at > 0) ? (Tc)Trees.unwrap(cells.get(at - 1).item)
			: (at + 1 < cells.size()) ? (Tc)Trees.unwrap(cells.get(at + 1).item) : null;
		int i = Trees.indexOf(self.owner, self.item);
		if (i < 0) return;
		// The removal is recorded for the story before the cell is detached from its owner.
		removals.discard(story, self.item);
		self.owner.remove(i);
		// With no neighbour there is nothing to widen.
		if (neighbour == null) return;
		TcPr kept = neighbour.getTcPr();
		if (kept == null) {
			kept = new TcPr();
			kept.setParent(neighbour);
			neighbour.setTcPr(kept);
		}
		TcPrInner.GridSpan gs = new TcPrInner.GridSpan();
		// span(tc) is still read after the cell has been removed, because the removal does not
		// change the tc object. Example: spans 2 and 1 give a gridSpan of 3.
		gs.setVal(BigInteger.valueOf(span(neighbour) + span(tc)));
		gs.setParent(kept);
		kept.setGridSpan(gs);
		// Widths are only added when both are given in dxa.
		TblWidth mine = (tc.getTcPr() == null) ? null : tc.getTcPr().getTcW();
		TblWidth theirs = kept.getTcW();
		// Widths are only added when both are given in dxa, because widths in other units do not
		// add up to a meaningful width.
		if (mine != null && theirs != null
				&& "dxa".equals(mine.getType()) && "dxa".equals(theirs.getType())
				&& mine.getW() != null && theirs.getW() != null)
			theirs.setW(theirs.getW().add(mine.getW()));
	}

	private static int indexOf(List<Lister.Row> cells, Tc tc) {
		for (int i = 0; i < cells.size(); i++)
			if (Trees.unwrap(cells.get(i).item) == tc) return i;
		return -1;
	}

	/* =====================================================================
	 * Vertical merge
	 * ===================================================================== */

	/**
	 * Resolve a {@code cellMerge} tracked change on a cell.
	 *
	 * <p>Accepting the merge keeps the current {@code vMerge} and drops the
	 * {@code cellMerge} element. Rejecting it restores the {@code vMerge}
	 * that {@code vMergeOrig} recorded.</p>
	 */
	static void resolveCellMerge(TcPr tcPr, boolean accept) {
		CTCellMergeTrackChange change = tcPr.getCellMerge();
		if (change == null) return;
		// The cellMerge record is removed whether the change is accepted or rejected.
		tcPr.setCellMerge(null);
		if (accept) return;
		STAnnotationVMerge orig = change.getVMergeOrig();
		if (orig == STAnnotationVMerge.REST) {
			TcPrInner.VMerge vm = new TcPrInner.VMerge();
			// vMergeOrig "rest" is written back as a vMerge with the value restart. "cont" gives a
			// vMerge with no value, and any other value removes vMerge.
			vm.setVal("restart");
			vm.setParent(tcPr);
			tcPr.setVMerge(vm);
		} else if (orig == STAnnotationVMerge.CONT) {
			TcPrInner.VMerge vm = new TcPrInner.VMerge();
			vm.setParent(tcPr);
			tcPr.setVMerge(vm);
		} else {
			tcPr.setVMerge(null);
		}
	}

	/* =====================================================================
	 * Section properties
	 * ===================================================================== */

	/**
	 * Reject a section-properties change.
	 *
	 * <p>The change record is removed; when it holds a prior section, each of
	 * its non-list members that is set replaces the current one. The
	 * header/footer references, the change record and the rsid members are
	 * left as they are.</p>
	 */
	static void rejectSection(SectPr sectPr) {
		SectPrBase recorded = (sectPr.getSectPrChange() == null)
			? null : sectPr.getSectPrChange().getSectPr();
		sectPr.setSectPrChange(null);
		if (recorded == null) return;
		SectPr restored = Props.convert(recorded, SectPrBase.class, "sectPr", SectPr.class);
		if (restored == null) return;
		// Only members that are set and are not lists are copied, so members the record leaves
		// unset keep their current values.
		for (Field f : Trees.fieldsOf(SectPr.class)) {
			String name = f.getName();
			if ("egHdrFtrReferences".equals(name) || "sectPrChange".equals(name)
					|| name.startsWith("rsid"))
				continue;
			try {
				Object value = f.get(restored);
				if (value != null && !(value instanceof List)) {
					f.set(sectPr, value);
					Trees.setParent(value, sectPr);
				}
			} catch (IllegalAccessException e) {
				// Member left unchanged.
			}
		}
		// Drop a document grid that is left with no settings.
		CTDocGrid grid = sectPr.getDocGrid();
		// A docGrid with no type, no charSpace, and a linePitch that is absent or zero is treated
		// as carrying no settings.
		if (grid != null && (grid.getLinePitch() == null
				|| grid.getLinePitch().signum() == 0)
				&& grid.getType() == null && grid.getCharSpace() == null)
			sectPr.setDocGrid(null);
	}

}
