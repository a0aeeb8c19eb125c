package org.docx4j.model.chart;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chart.CTFormulaRef;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chart.CTFullRef;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chartStyle.CTColorStyle;
import org.docx4j.dml.CTHslColor;
import org.docx4j.dml.CTPresetColor;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTScRgbColor;
import org.docx4j.dml.CTSchemeColor;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTSystemColor;
import org.docx4j.dml.chart.CTAxDataSource;
import org.docx4j.dml.chart.CTDLbls;
import org.docx4j.dml.chart.CTDPt;
import org.docx4j.dml.chart.CTExtension;
import org.docx4j.dml.chart.CTExtensionList;
import org.docx4j.dml.chart.CTExternalData;
import org.docx4j.dml.chart.CTLvl;
import org.docx4j.dml.chart.CTMarker;
import org.docx4j.dml.chart.CTMultiLvlStrData;
import org.docx4j.dml.chart.CTMultiLvlStrRef;
import org.docx4j.dml.chart.CTNumData;
import org.docx4j.dml.chart.CTNumDataSource;
import org.docx4j.dml.chart.CTNumRef;
import org.docx4j.dml.chart.CTNumVal;
import org.docx4j.dml.chart.CTSerTx;
import org.docx4j.dml.chart.CTStrData;
import org.docx4j.dml.chart.CTStrRef;
import org.docx4j.dml.chart.CTStrVal;
import org.docx4j.dml.chart.CTUnsignedInt;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.SpreadsheetML.TablePart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.docx4j.relationships.Relationship;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.w3c.dom.Element;
import org.dorlafen.model.AreaRef;
import org.dorlafen.model.CellRef;
import org.dorlafen.model.SheetCells;
import org.dorlafen.model.Tables;
import org.xlsx4j.org.apache.poi.ss.usermodel.DataFormatter;
import org.xlsx4j.sml.CTCalcPr;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.STCellType;
import org.xlsx4j.sml.Workbook;

/**
 * Edits the data behind a {@link Chart}: the cells of its workbook, and the
 * chart's references and caches to match.
 * 
 * <p>Categories and series are added at the end and removed anywhere; a
 * chart always keeps at least one of each.
 */
public final class ChartDataEditor
	implements AutoCloseable {

	/**
	 * The URI of the series extension that holds its uniqueId.
	 */
	private static final String UNIQUE_ID_URI =
		"{C3380CC4-5D6E-409C-BE32-E72D297353CC}";

	/**
	 * A uniqueId value: eight hex digits, then the rest, kept as group 1.
	 */
	private static final Pattern UNIQUE_ID =
		Pattern.compile("\\{[0-9A-Fa-f]{8}(-[^}]*)\\}");

	private final Chart chart;

	private final SpreadsheetMLPackage workbook;

	/**
	 * Worksheets read so far, by name.
	 */
	private final Map<String, SheetCells> sheets =
		new LinkedHashMap<String, SheetCells>();

	private final DataFormatter formatter =
		new DataFormatter(Locale.US);

	private boolean overwriteFormulas;

	/**
	 * Null when the workbook wasn't read out of an embedded part.
	 */
	private EmbeddedPackagePart embedded;

	/**
	 * Set once an edit has gone through {@link #finish()}.
	 */
	private boolean edited;

	/**
	 * Set while {@link #fit} runs: only the chart's references change, not
	 * the workbook's cells.
	 */
	private boolean chartOnly;

	public ChartDataEditor(final Chart chart, final SpreadsheetMLPackage workbook) {
		this.chart = chart;
		this.workbook = workbook;
	}

	/**
	 * Open a chart's workbook for editing.
	 * 
	 * @param chart The chart
	 * @return The editor
	 * @throws Docx4JException Couldn't open it
	 */
	public static ChartDataEditor of(final Chart chart)
		throws Docx4JException {
		// The chart sits in a workbook itself
		if (chart.getPackage() instanceof SpreadsheetMLPackage) {
			return new ChartDataEditor(chart,
				(SpreadsheetMLPackage)chart.getPackage());
		}
		// Where the workbook is an embedded part, open it where it is, and remember the part so a change lands there
		CTExternalData ext = chart.getContents().getExternalData();
		if (ext == null
				|| ext.getId() == null
				|| chart.getRelationshipsPart() == null) {
			throw new IllegalStateException(
					"the chart has no workbook (no c:externalData)");
		}
		Relationship r = chart.getRelationshipsPart()
			.getRelationshipByID(ext.getId());
		if (r == null) {
			throw new IllegalStateException(
					"the chart's c:externalData names no relationship: "
							+ ext.getId());
		}
		// A linked workbook lives outside the package and can't be edited here.
		if ("External".equalsIgnoreCase(r.getTargetMode())) {
			throw new IllegalStateException(
					"the chart is linked: its data is in another file ("
							+ r.getTarget() + ")");
		}
		Part p = chart.getRelationshipsPart().getPart(r);
		if (!(p instanceof EmbeddedPackagePart)) {
			throw new IllegalStateException(
					"the chart's workbook isn't an embedded package");
		}
		OpcPackage wb = EmbeddedWorkbooks.open((EmbeddedPackagePart)p);
		if (!(wb instanceof SpreadsheetMLPackage)) {
			throw new IllegalStateException(
					"the chart's embedded package isn't a workbook");
		}
		ChartDataEditor e = new ChartDataEditor(chart, (SpreadsheetMLPackage)wb);
		e.embedded = (EmbeddedPackagePart)p;
		return e;
	}

	/**
	 * Write the workbook back to its part.
	 */
	public void flush()
		throws Docx4JException {
		// Does nothing for a workbook that is the chart's own package.
		if (embedded != null) {
			EmbeddedWorkbooks.write(embedded);
		}
	}

	/**
	 * Release an embedded workbook: written back where it was edited,
	 * dropped where it was only read.
	 */
	@Override
	public void close()
		throws Docx4JException {
		if (embedded == null) {
			return;
		}
		// An edited workbook is written back and released; one only read is dropped without
		// writing.
		if (edited) {
			EmbeddedWorkbooks.release(embedded, true);
		} else {
			EmbeddedWorkbooks.release(embedded, false);
		}
	}

	/**
	 * Where a call would replace a formula, do so rather than refuse.
	 * 
	 * <p>Off by default.
	 */
	public ChartDataEditor setOverwriteFormulas(final boolean overwrite) {
		this.overwriteFormulas = overwrite;
		return this;
	}

	public Chart getChart() {
		return chart;
	}

	public SpreadsheetMLPackage getWorkbook() {
		return workbook;
	}

	/**
	 * Every series in the chart, group by group.
	 * 
	 * @return the series
	 * @throws Docx4JException Couldn't read the chart
	 */
	public List<ChartSeries> getSeries()
		throws Docx4JException {
		List<ChartSeries> out = new ArrayList<ChartSeries>();
		for (ChartGroup g : ChartModel.read(chart.getContents(), null).getGroups()) {
			out.addAll(g.getSeries());
		}
		return out;
	}

	/**
	 * Set one data point.
	 * 
	 * @param point The point's index along the category axis
	 * @param value The value to set
	 * @throws Docx4JException
	 */
	public void setValue(final ChartSeries series, final int point, final double value)
		throws Docx4JException {
		CellRef c = values(find(series)).cell(point);
		SheetCells sc = sheet(c);
		writable(sc, c);
		sc.setNumber(c.getColumn(), c.getRow(), value);
		finish();
	}

	/**
	 * Make a point a gap.
	 * 
	 * @throws Docx4JException
	 */
	public void setBlank(final ChartSeries series, final int point)
		throws Docx4JException {
		CellRef c = values(find(series)).cell(point);
		SheetCells sc = sheet(c);
		writable(sc, c);
		sc.clear(c.getColumn(), c.getRow());
		finish();
	}

	/**
	 * Make a point an error value, such as {@code #N/A}.
	 * 
	 * @throws Docx4JException
	 */
	 public void setError(final ChartSeries series, final int point, final String code)
		throws Docx4JException {
		CellRef c = values(find(series)).cell(point);
		SheetCells sc = sheet(c);
		writable(sc, c);
		sc.setError(c.getColumn(), c.getRow(), code);
		finish();
	}

	/**
	 * Set a category's label.
	 * <p>A category held as a number, numeric or an Excel date serial, can only
	 *  be given a number.
	 * 
	 * @throws Docx4JException
	 */
	public void setCategory(final int point, final String label)
		throws Docx4JException {
		doSetCategory(point, label);
		finish();
	}

	/**
	 * Set a category to a number or a date serial.
	 */
	public void setCategory(final int point, final double value)
		throws Docx4JException {
		doSetCategory(point, value);
		finish();
	}

	/**
	 * Name a series: in its cell where {@code c:tx} references one, else as
	 * a literal.
	 */
	public void setSeriesName(final ChartSeries series, final String name)
		throws Docx4JException {
		doSetSeriesName(find(series), name);
		finish();
	}

	/**
	 * Add a category at the end: its label where the chart names points, then one value per series, in order.
	 * 
	 * @throws Docx4JException
	 */
	public void addCategory(final String label, final Double... values)
		throws Docx4JException {
		doAddCategory(label, values);
		finish();
	}

	/**
	 * Add a category at the end: its label where the chart names points, then one value per series, in order.
	 * 
	 * @throws Docx4JException
	 */
	public void addCategory(final double label, final Double... values)
		throws Docx4JException {
		doAddCategory(label, values);
		finish();
	}

	/**
	 * Remove a point from every series.
	 * 
	 * <p>A chart keeps a category.
	 */
	public void removeCategory(int point)
		throws Docx4JException {
		doRemoveCategory(point);
		finish();
	}

	/**
	 * Add a series after the others, copied from the last series shown.
	 * 
	 * @return The new series
	 * @throws Docx4JException
	 */
	public ChartSeries addSeries(final String name, final Double... values)
		throws Docx4JException {
		long idx = doAddSeries(name, values);
		finish();
		// The returned series is found by its idx; the result is null when it isn't there.
		for (ChartSeries s : getSeries()) {
			if (s.getIdx() == idx) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Remove a series.
	 * 
	 * <p>A chart keeps a series.
	 */
	public void removeSeries(final ChartSeries series)
		throws Docx4JException {
		doRemoveSeries(find(series));
		finish();
	}

	/**
	 * Replace the chart's categories, series names and values, growing or
	 * shrinking the chart to fit.
	 * 
	 * @throws IllegalArgumentException No series names or no categories
	 * @throws Docx4JException
	 */
	public void setData(final List<?> categories, final List<String> seriesNames,
			final Double[][] values)
		throws Docx4JException {
		if (seriesNames.isEmpty() || categories.isEmpty()) {
			throw new IllegalArgumentException("a chart keeps a series and a category");
		}
		List<ChartSeries> series = getSeries();
		// Extra series go first and categories are sized next, so series added afterwards copy
		// references of the final length.
		while (series.size() > seriesNames.size()) {
			doRemoveSeries(find(series.get(series.size() - 1)));
			series = getSeries();
		}
		int n = points();
		while (n > categories.size()) {
			doRemoveCategory(--n);
		}
		while (n < categories.size()) {
			// Categories are added with no values; all values are written below.
			doAddCategory(categories.get(n++), new Double[0]);
		}
		while (series.size() < seriesNames.size()) {
			doAddSeries(seriesNames.get(series.size()), new Double[0]);
			series = getSeries();
		}
		for (int p = 0; p < categories.size(); p++) {
			doSetCategory(p, categories.get(p));
		}
		for (int s = 0; s < series.size(); s++) {
			Ser x = find(series.get(s));
			doSetSeriesName(x, seriesNames.get(s));
			Src v = values(x);
			for (int p = 0; p < categories.size(); p++) {
				// Missing rows, short rows and null entries leave a cell blank.
				Double d = values != null && s < values.length
						&& values[s] != null && p < values[s].length
								? values[s][p] : null;
				put(v.cell(p), d, null);
			}
		}
		finish();
	}

	/**
	 * Size the chart to the given numbers of series and points, changing only
	 * its references, not the workbook's cells.
	 * 
	 * @param series targeted series count
	 * @param points targeted point count
	 * @throws Docx4JException
	 */
	void fit(final int series, final int points)
		throws Docx4JException {
		if (series < 1 || points < 1) {
			throw new IllegalArgumentException("a chart keeps a series and a category");
		}
		// In the finally block the flag is always reset, even when a step throws.
		chartOnly = true;
		try {
			List<ChartSeries> s = getSeries();
			while (s.size() > series) {
				// Surplus series are only taken off the chart; their cells stay in the workbook.
				detach(find(s.get(s.size() - 1)));
				s = getSeries();
			}
			int n = points();
			while (n > points) {
				doRemoveCategory(--n);
			}
			while (n < points) {
				doAddCategory(null, new Double[0]);
				n++;
			}
			while (s.size() < series) {
				doAddSeries(null, new Double[0]);
				s = getSeries();
			}
			// Caches are rebuilt here because fit doesn't go through finish().
			refreshCaches();
		} finally {
			chartOnly = false;
		}
	}

	/**
	 * Recompute every cache from the workbook.
	 * 
	 * @throws Docx4JException
	 */
	public void refreshCaches()
		throws Docx4JException {
		List<Ser> all = all();
		boolean down = down(all);
		for (Ser s : all) {
			for (Src d : s.sources()) {
				refresh(d, down);
			}
		}
	}

	private void doSetCategory(final int point, final Object label)
		throws Docx4JException {
		Src cat = categories();
		if (cat == null) {
			throw new IllegalStateException("the chart has no categories");
		}
		// Refused: a text label can't go into numeric or date categories.
		if (label instanceof String && cat.ref instanceof CTNumRef) {
			throw new IllegalArgumentException(
					"the chart's categories are numbers or dates; give one as a number");
		}
		CellRef c = categoryCell(cat, point);
		put(c, label, null);
	}

	private void doSetSeriesName(final Ser x, final String name)
		throws Docx4JException {
		CTSerTx tx = (CTSerTx)ChartSeries.get(x.ser, "getTx");
		if (tx == null || tx.getStrRef() == null) {
			// No reference: the name is written as a literal
			if (tx == null) {
				tx = new CTSerTx();
				invoke(x.ser, "setTx", CTSerTx.class, tx);
			}
			tx.setStrRef(null);
			tx.setV(name);
		} else {
			CellRef c = new Src(tx.getStrRef()).cell(0);
			SheetCells sc = sheet(c);
			writable(sc, c);
			sc.setString(c.getColumn(), c.getRow(), name);
			// A name in a table's header row renames its column
			TablePart t = Tables.containing(sc.getPart(),
					new AreaRef(c, c));
			// Only a name in the table's first row, its header row, renames columns.
			if (t != null
					&& Tables.getRef(t).getFirst().getRow() == c.getRow()) {
				Tables.nameColumns(t, sc);
			}
		}
	}

	/**
	 * Adds one point position after the last one any data reaches. Cells and table are checked
	 * before any reference is extended.
	 */
	private void doAddCategory(final Object label, final Double[] values)
		throws Docx4JException {
		// Geometry and series order are read before anything changes; all later positions come
		// from this snapshot.
		Geometry g = geometry();
		int end = g.pointEnd();
		List<Ser> series = inOrder();
		Src cat = categories();
		// Refused before any change: a text label can't go into numeric or date categories.
		if (label instanceof String && cat != null && cat.ref instanceof CTNumRef) {
			throw new IllegalArgumentException(
					"the chart's categories are numbers or dates; give one as a number");
		}
		if (chartOnly) {
			// Only the references grow
			for (Ser s : all()) {
				// The value count before extending is the index of the new point; -1 marks a
				// series with no A1 values, which gets no point format.
				int before = s.values() != null && s.values().areas != null
						? s.values().size() : -1;
				for (Src d : s.data()) {
					d.areas = g.extend(d.areas, end);
					if (d.full != null) {
						d.full = g.extend(d.full, end);
					}
					d.save();
				}
				if (before >= 0) {
					addPointFormat(s, before);
				}
			}
			return;
		}
		// The cells to write, each styled like the cell before it
		Map<CellRef, Object> writes = new LinkedHashMap<CellRef, Object>();
		Map<CellRef, CellRef> styleFrom = new LinkedHashMap<CellRef, CellRef>();
		if (cat != null) {
			// The category label goes into the innermost level's row or column, one past the end,
			// styled like the cell before it.
			CellRef c = g.at(g.innermost(cat), end + 1);
			writes.put(c, label);
			styleFrom.put(c, g.at(g.innermost(cat), end));
		}
		for (int i = 0; i < series.size(); i++) {
			Src v = values(series.get(i));
			// A series' values cell for the new point lies at the series position of its first
			// values cell.
			int pos = g.seriesPos(v.areas.get(0).getFirst());
			CellRef c = g.at(pos, end + 1);
			writes.put(c, values != null && i < values.length ? values[i] : null);
			styleFrom.put(c, g.at(pos, end));
		}
		SheetCells sc = sheet(g.sheet);
		for (CellRef c : writes.keySet()) {
			empty(sc, c);
		}
		// A table that ends at the last point grows with the chart
		TablePart t = Tables.containing(sc.getPart(), g.extent);
		AreaRef tr = t == null ? null : Tables.getRef(t);
		// A table grows only when its last row or column is exactly the data's last point
		// position.
		boolean grow = tr != null && g.pointPos(tr.getLast()) == end;
		if (grow && !Tables.canResize(t)) {
			throw new IllegalStateException(
					"the table has a totals row or no header row");
		}
		for (Ser s : all()) {
			int before = s.values() != null && s.values().areas != null
					? s.values().size() : -1;
			for (Src d : s.data()) {
				d.areas = g.extend(d.areas, end);
				if (d.full != null) {
					d.full = g.extend(d.full, end);
				}
				d.save();
			}
			if (before >= 0) {
				addPointFormat(s, before);
			}
		}
		for (Map.Entry<CellRef, Object> w : writes.entrySet()) {
			put(w.getKey(), w.getValue(), styleFrom.get(w.getKey()));
		}
		if (grow) {
			// With points down columns a new point is a new table row; across, a new table column.
			Tables.setRef(t, g.down ? tr.resize(0, 0, 0, 1) : tr.resize(0, 0, 1, 0), sc);
		}
	}

	/**
	 * Copy the series' last {@code c:dPt} to a new point, where the
	 * {@code c:dPt}s cover exactly the points before it, recoloured for the
	 * new point.
	 * 
	 * @param s The series
	 * @param idx The new point's index
	 */
	private void addPointFormat(final Ser s, final int idx) {
		List<CTDPt> dPts = (List<CTDPt>)ChartSeries.get(s.ser, "getDPt");
		if (dPts == null || dPts.isEmpty()) {
			return;
		}
		CTDPt last = null;
		for (CTDPt d : dPts) {
			if (d.getIdx() != null
					&& (last == null || d.getIdx().getVal() > last.getIdx().getVal())) {
				last = d;
			}
		}
		// A point format is copied only when the c:dPt entries cover exactly indices 0 to idx-1,
		// one each. With gaps or extra entries, which point a new format would match is unclear,
		// so none is added.
		if (last == null
				|| last.getIdx().getVal() != idx - 1
				|| dPts.size() != idx) {
			return;
		}
		CTDPt n = XmlUtils.deepCopy(last);
		n.getIdx().setVal(idx);
		CTColorStyle cs = ChartColorStyles.of(chart);
		if (cs != null && !cs.getEGColorChoice().isEmpty()
				&& (cs.getMeth() == null || "cycle".equals(cs.getMeth()))) {
			// The new point's colour replaces the automatic colour of the point before it. It
			// changes only where the copied format still holds that automatic colour and the style
			// cycles its colours.
			recolour(n.getSpPr(), key(
					ChartColorStyles.automatic(cs, idx - 1)), cs, idx);
		}
		// Point uniqueIds use odd numbers, 2 * idx + 1; for idx 3 that is 7, shown as 00000007.
		uniqueId(n, 2L * idx + 1L);
		n.setParent(s.ser);
		dPts.add(n);
	}

	/**
	 * Drop the removed point's {@code c:dPt} and move later ones forward.
	 * 
	 * @param s The series
	 * @param idx The removed point's index
	 */
	private static void removePointFormat(final Ser s, final int idx) {
		List<CTDPt> dPts = (List<CTDPt>)ChartSeries.get(s.ser, "getDPt");
		if (dPts == null || dPts.isEmpty()) {
			return;
		}
		// The removed point's format goes first; later indices then drop by one, so the formats
		// still line up with their points.
		dPts.removeIf(dPt -> dPt.getIdx() != null && dPt.getIdx().getVal() == idx);
		for (CTDPt d : dPts) {
			if (d.getIdx() != null && d.getIdx().getVal() > idx) {
				d.getIdx().setVal(d.getIdx().getVal() - 1);
			}
		}
	}

	/**
	 * A point index is turned into a sheet position through the first series' values, and every
	 * reference is then cut at that position.
	 */
	private void doRemoveCategory(final int point)
		throws Docx4JException {
		// A chart keeps at least one category, so removing the last one is refused.
		if (points() <= 1) {
			throw new IllegalStateException("a chart keeps a category");
		}
		Geometry g = geometry();
		int p = g.pointPos(values(inOrder().get(0)).cell(point));
		if (chartOnly) {
			for (Ser s : all()) {
				for (Src d : s.sources()) {
					d.areas = g.removePoint(d.areas, p);
					if (d.full != null) {
						d.full = g.removePoint(d.full, p);
					}
					d.save();
				}
				removePointFormat(s, point);
			}
			return;
		}
		SheetCells sc = sheet(g.sheet);
		AreaRef block = g.block(sc);
		// The cells from the removed point to the end of the block
		AreaRef moving;
		if (g.down) {
			moving = new AreaRef(
					new CellRef(g.sheet, block.getFirst().getColumn(), p),
					new CellRef(g.sheet, block.getLast().getColumn(),
							block.getLast().getRow()));
		} else {
			moving = new AreaRef(
					new CellRef(g.sheet, p, block.getFirst().getRow()),
					new CellRef(g.sheet, block.getLast().getColumn(),
							block.getLast().getRow()));
		}
		formulas(sc, moving, p, g);
		TablePart t = Tables.containing(sc.getPart(), g.extent);
		// Refused before any change, like the formula check above it.
		if (t != null && !Tables.canResize(t)) {
			throw new IllegalStateException(
					"the table has a totals row or no header row");
		}
		for (Ser s : all()) {
			for (Src d : s.sources()) {
				d.areas = g.removePoint(d.areas, p);
				if (d.full != null) {
					d.full = g.removePoint(d.full, p);
				}
				d.save();
			}
			// Point formats are keyed by point index, not sheet position, so they use point.
			removePointFormat(s, point);
		}
		if (g.down) {
			sc.deleteRow(moving, p);
		} else {
			sc.deleteColumn(moving, p);
		}
		// The table is read again after the row or column deletion, so its ref is the current one.
		if (t != null) {
			AreaRef tr = Tables.getRef(t);
			if (g.down) {
				Tables.setRef(t, tr.resize(0, 0, 0, -1), sc);
			} else {
				// Across columns a point is a table column, removed by its index within the table.
				Tables.removeColumn(t, p - tr.getFirst().getColumn(), sc);
			}
		}
	}

	/**
	 * 
	 * @return The addition's {@code c:idx}
	 */
	private long doAddSeries(final String name, final Double[] values)
		throws Docx4JException {
		Geometry g = geometry();
		// The last series that isn't a filtered one
		Ser last = null;
		for (Ser s : inOrder()) {
			// A filtered series is skipped as the copy source, so the new series is a visible one.
			if (s.wrapper == null) {
				last = s;
			}
		}
		if (last == null) {
			throw new IllegalStateException("the chart shows no series to copy");
		}
		// Refused: adding a series to a bubble chart is not supported.
		if (ChartGroup.Kind.of(last.group) == ChartGroup.Kind.BUBBLE) {
			throw new UnsupportedOperationException(
					"adding a bubble chart's series: Excel's way is unmeasured");
		}
		Src lv = values(last);
		// The new series goes one position past the last one any reference reaches. For example,
		// with the last values in column C (2) and the names reaching column D (3), delta is 3 + 1
		// - 2 = 2, and every copied reference moves from C to E.
		int q = g.seriesEnd();
		int delta = q + 1 - g.seriesPos(lv.areas.get(0).getFirst());
		CTSerTx ltx = (CTSerTx)ChartSeries.get(last.ser, "getTx");
		Src ln = ltx != null && ltx.getStrRef() != null
				? new Src(ltx.getStrRef()) : null;
		// Every target cell is checked before anything is changed
		Map<CellRef, Object> writes = new LinkedHashMap<CellRef, Object>();
		Map<CellRef, CellRef> styleFrom = new LinkedHashMap<CellRef, CellRef>();
		TablePart t = null;
		AreaRef tr = null;
		boolean grow = false;
		SheetCells sc = null;
		// In chart-only mode no cells are written and no table grows; only the copied references
		// are shifted.
		if (!chartOnly) {
			sc = sheet(g.sheet);
			if (ln != null) {
				CellRef c = g.shift(ln.cell(0), delta);
				writes.put(c, name);
				styleFrom.put(c, ln.cell(0));
			}
			for (int i = 0; i < lv.size(); i++) {
				CellRef c = g.shift(lv.cell(i), delta);
				writes.put(c, values != null && i < values.length ? values[i] : null);
				styleFrom.put(c, lv.cell(i));
			}
			for (CellRef c : writes.keySet()) {
				empty(sc, c);
			}
			// A table that ends at the last series grows with the chart
			t = Tables.containing(sc.getPart(), g.extent);
			tr = t == null ? null : Tables.getRef(t);
			// The table grows only where its last row or column is the last series position, so
			// the new series lands just inside it.
			grow = tr != null && g.seriesPos(tr.getLast()) == q;
			if (grow && !Tables.canResize(t)) {
				throw new IllegalStateException(
						"the table has a totals row or no header row");
			}
		}
		// The next free idx and order
		long idx = -1L;
		long order = -1L;
		for (Ser s : all()) {
			idx = Math.max(idx, s.idx());
			order = Math.max(order, s.order());
		}
		idx++;
		order++;

		// The copy keeps the source series' references; they are moved by delta further down,
		// after the idx and order are set.
		Object ns = XmlUtils.deepCopy(last.ser);
		((CTUnsignedInt)ChartSeries.get(ns, "getIdx")).setVal(idx);
		((CTUnsignedInt)ChartSeries.get(ns, "getOrder")).setVal(order);
		// The copy drops per-point formats, trendlines, error bars and data labels
		for (String list : new String[] {"getDPt", "getTrendline", "getErrBars"}) {
			Object l = ChartSeries.get(ns, list);
			if (l instanceof List<?>) {
				((List<?>)l).clear();
			}
		}
		// Where a group holds a single error-bar element instead of a list, it is unset by its own
		// class.
		if (ChartSeries.get(ns, "getErrBars") != null
				&& !(ChartSeries.get(ns, "getErrBars") instanceof List<?>)) {
			invoke(ns, "setErrBars", ChartSeries.get(ns, "getErrBars").getClass(), null);
		}
		if (ChartSeries.get(ns, "getDLbls") != null) {
			invoke(ns, "setDLbls", CTDLbls.class, null);
		}
		// The copy's uniqueId gets the new idx as its first eight hex digits, so it doesn't
		// duplicate the source's.
		uniqueId(ns, idx);
		// Fill and marker come from the latest series still in its automatic colour
		Ser template = autoFormatted(last);
		// Fill and marker are copied only from a different template; when the template is the last
		// series, the copy already has them.
		if (template != last) {
			for (String[] p : new String[][] {
				{"getSpPr", "setSpPr"},
				{"getMarker", "setMarker"}
			}) {
				Object v = ChartSeries.get(template.ser, p[0]);
				if (v != null) {
					invoke(ns, p[1], v.getClass(), XmlUtils.deepCopy(v));
				}
			}
		}
		// Any colour still equal to the template's automatic colour becomes the new idx's
		// automatic colour, so the new series doesn't repeat the template's colour.
		recolour(ns, template.idx(), idx);

		Ser n = new Ser(ns, last.group, null, null);
		CTSerTx tx = (CTSerTx)ChartSeries.get(ns, "getTx");
		if (ln != null) {
			// A name held in a cell moves with the values, to the same new series position.
			Src d = new Src(tx.getStrRef());
			d.areas = g.shiftSeries(d.areas, delta);
			d.save();
		} else {
			if (tx == null) {
				tx = new CTSerTx();
				invoke(ns, "setTx", CTSerTx.class, tx);
			}
			tx.setV(name);
		}
		
		Src nv = values(n);
		nv.areas = g.shiftSeries(nv.areas, delta);
		if (nv.full != null) {
			nv.full = g.shiftSeries(nv.full, delta);
		}
		nv.save();

		List<Object> sers = (List<Object>)ChartSeries.get(last.group, "getSer");
		// The new series joins the group of the series it copies, at the end of its list.
		sers.add(ns);
		if (ns instanceof Child) {
			((Child)ns).setParent(last.group);
		}
		
		// Cells are written only after the series is in place, so put's formula check runs on
		// cells already known to be empty.
		for (Map.Entry<CellRef, Object> w : writes.entrySet()) {
			put(w.getKey(), w.getValue(), styleFrom.get(w.getKey()));
		}
		if (grow) {
			Tables.setRef(t, g.down
					? tr.resize(0, 0, 1, 0)
					: tr.resize(0, 0, 0, 1), sc);
		}
		return idx;
	}

	private void doRemoveSeries(final Ser x)
		throws Docx4JException {
		if (all().size() <= 1) {
			throw new IllegalStateException("a chart keeps a series");
		}
		Geometry g = geometry();
		Src v = values(x);
		int q = g.seriesPos(v.areas.get(0).getFirst());
		SheetCells sc = sheet(g.sheet);
		AreaRef block = g.block(sc);
		TablePart t = Tables.containing(sc.getPart(), g.extent);
		if (t != null && !Tables.canResize(t)) {
			throw new IllegalStateException(
					"the table has a totals row or no header row");
		}
		// Whether another series' name or values lie in the same row or column
		boolean shared = false;
		for (Ser s : all()) {
			if (s.ser == x.ser) {
				continue;
			}
			for (Src d : Arrays.asList(s.name, s.values())) {
				if (d != null && d.areas != null) {
					for (AreaRef a : d.areas) {
						// Only an area lying entirely at position q counts as sharing it; an area
						// that merely crosses q does not.
						if (g.seriesPos(a.getFirst()) == q
								&& g.seriesPos(a.getLast()) == q) {
							shared = true;
						}
					}
				}
			}
		}
		AreaRef moving;
		if (g.down) {
			moving = new AreaRef(
					new CellRef(g.sheet, q, block.getFirst().getRow()),
					new CellRef(g.sheet, block.getLast().getColumn(),
							block.getLast().getRow()));
		} else {
			moving = new AreaRef(
					new CellRef(g.sheet, block.getFirst().getColumn(), q),
					new CellRef(g.sheet, block.getLast().getColumn(),
							block.getLast().getRow()));
		}
		if (!shared) {
			// Formulas are checked along the series axis
			formulas(sc, moving, q, g.flip());
		}
		// Detaching comes before the references are shifted, so the removed series is no longer in
		// all() and its areas are not moved.
		detach(x);
		if (shared) {
			return;
		}
		for (Ser s : all()) {
			for (Src d : s.sources()) {
				// Areas at q itself are kept as they are, since only the removed series or shared
				// data used that position.
				d.areas = g.removeSeriesPos(d.areas, q);
				if (d.full != null) {
					d.full = g.removeSeriesPos(d.full, q);
				}
				d.save();
			}
		}
		// With points down columns a series is a column, so the column is deleted; across rows,
		// the row is.
		if (g.down) {
			sc.deleteColumn(moving, q);
		} else {
			sc.deleteRow(moving, q);
		}
		if (t != null) {
			AreaRef tr = Tables.getRef(t);
			// The table loses the deleted column by its index within the table. For example, a
			// table starting at column B (1) with q in column D (3) loses its column 2.
			if (g.down) {
				Tables.removeColumn(t, q - tr.getFirst().getColumn(), sc);
			} else {
				// Across rows a series is a table row, so the table is simply one row shorter.
				Tables.setRef(t, tr.resize(0, 0, 0, -1), sc);
			}
		}
	}

	/**
	 * Take a series off the chart: out of its group, or out of the extension
	 * that holds it as a filtered series.
	 */
	private void detach(final Ser x) {
		if (x.wrapper == null) {
			((List<Object>)ChartSeries.get(x.group, "getSer")).remove(x.ser);
			return;
		}
		x.ext.getAny().removeIf(o -> XmlUtils.unwrap(o) == x.wrapper);
		if (x.ext.getAny().isEmpty()) {
			CTExtensionList l = (CTExtensionList)ChartSeries.get(
					x.group, "getExtLst");
			l.getExt().remove(x.ext);
			if (l.getExt().isEmpty()) {
				invoke(x.group, "setExtLst", CTExtensionList.class, null);
			}
		}
	}

	private int points()
		throws Docx4JException {
		return values(inOrder().get(0)).size();
	}

	private SheetCells sheet(final CellRef c)
		throws Docx4JException {
		if (c.getSheet() == null) {
			throw new IllegalStateException("a reference names no sheet: " + c);
		}
		return sheet(c.getSheet());
	}

	private SheetCells sheet(final String name)
		throws Docx4JException {
		SheetCells sc = sheets.get(name);
		if (sc == null) {
			sc = SheetCells.of(workbook, name);
			if (sc == null) {
				throw new IllegalStateException(
						"the workbook has no worksheet " + name);
			}
			sheets.put(name, sc);
		}
		return sc;
	}

	private void writable(final SheetCells sc, final CellRef c)
		throws Docx4JException {
		if (!overwriteFormulas && SheetCells.hasFormula(
				sc.getCell(c.getColumn(), c.getRow()))) {
			throw new IllegalStateException(
					c + " holds a formula; setOverwriteFormulas(true) to replace it");
		}
	}

	/**
	 * A cell new data goes in must be empty.
	 */
	private void empty(final SheetCells sc, final CellRef c)
		throws Docx4JException {
		Cell cell = sc.getCell(c.getColumn(), c.getRow());
		// A cell holding only a style counts as empty; a value, formula or inline string doesn't.
		if (cell != null
				&& (cell.getV() != null || cell.getF() != null || cell.getIs() != null)) {
			throw new IllegalStateException(
					c + " isn't empty: the chart's data can't grow over it");
		}
	}

	/**
	 * Refuse a deletion that would move a formula; a formula in the deleted
	 * row or column itself must be writable.
	 * 
	 * @param sc The worksheet
	 * @param area The cells the deletion moves
	 * @param deleted The deleted position
	 * @param g The geometry the position is read by
	 */
	private void formulas(final SheetCells sc, final AreaRef area,
			final int deleted, final Geometry g)
		throws Docx4JException {
		// Every formula cell in the moving block is checked before any reference or cell changes,
		// so a refusal leaves the chart and the workbook untouched.
		for (CellRef c : area.getCells()) {
			Cell cell = sc.getCell(c.getColumn(), c.getRow());
			if (!SheetCells.hasFormula(cell)) {
				continue;
			}
			// A formula at the deleted position is deleted rather than moved, so it only needs the
			// overwrite permission; a formula anywhere else would shift and is refused.
			if (g.pointPos(c) == deleted) {
				writable(sc, new CellRef(sc.getName(),
						c.getColumn(), c.getRow()));
			} else {
				throw new IllegalStateException(
						new CellRef(sc.getName(), c.getColumn(), c.getRow())
								+ " holds a formula, which would have to move");
			}
		}
	}

	private void put(final CellRef c, final Object value, final CellRef styleFrom)
		throws Docx4JException {
		SheetCells sc = sheet(c);
		writable(sc, c);
		if (value == null) {
			sc.clear(c.getColumn(), c.getRow());
		} else if (value instanceof Number) {
			sc.setNumber(c.getColumn(), c.getRow(), ((Number)value).doubleValue());
		} else {
			sc.setString(c.getColumn(), c.getRow(), value.toString());
		}
		if (styleFrom != null) {
			// Take the other cell's style, where it has one
			Cell from = sc.getCell(styleFrom.getColumn(), styleFrom.getRow());
			// Style 0 is the default and isn't copied, so a styled cell never loses its style to
			// it.
			if (from != null && from.getS() != 0) {
				sc.cell(c.getColumn(), c.getRow()).setS(from.getS());
			}
		}
	}

	/**
	 * Mark the editor edited, refresh the caches, tidy the worksheets and
	 * have the workbook recalculated.
	 */
	private void finish()
		throws Docx4JException {
		// Edited is set first, so close() writes the workbook back even if a later step throws.
		edited = true;
		refreshCaches();
		for (SheetCells sc : sheets.values()) {
			sc.tidy();
		}
		// Full calculation on load is asked for only when some sheet holds a formula, since cells
		// feeding formulas may have changed.
		if (SheetCells.hasFormulas(workbook)) {
			SheetCells.setFullCalcOnLoad(workbook);
		}
		if (embedded != null) {
			Workbook wb = workbook.getWorkbookPart().getContents();
			if (wb.getCalcPr() == null) {
				wb.setCalcPr(new CTCalcPr());
			}
			// A calcId of 0 on an embedded workbook marks it for recalculation when opened.
			wb.getCalcPr().setCalcId(0L);
		}
	}

	// Caches ////////////////////////////////////////////////////////////////

	@SuppressWarnings("squid:S3776")
	private void refresh(final Src d, final boolean down)
		throws Docx4JException {
		if (d.areas == null) {
			return;
		}
		// Numbers shown as text are formatted with the workbook's 1900 or 1904 date base.
		final boolean date1904 = workbook.getWorkbookPart().isDate1904();
		if (d.ref instanceof CTStrRef) {
			CTStrRef r = (CTStrRef)d.ref;
			if (r.getStrCache() == null) {
				r.setStrCache(new CTStrData());
			}
			CTStrData cache = r.getStrCache();
			List<CellRef> cells = d.cells();
			// ptCount holds every cell, blanks included; a blank only has no c:pt.
			cache.setPtCount(count(cells.size()));
			cache.getPt().clear();
			for (int i = 0; i < cells.size(); i++) {
				String text = display(cells.get(i), date1904);
				if (text == null) {
					continue; // A blank cell gets no c:pt
				}
				cache.getPt().add(strVal(i, text, cache));
			}
		} else if (d.ref instanceof CTNumRef) {
			CTNumRef r = (CTNumRef)d.ref;
			if (r.getNumCache() == null) {
				r.setNumCache(new CTNumData());
			}
			CTNumData cache = r.getNumCache();
			List<CellRef> cells = d.cells();
			// Per-point format codes are kept by index
			Map<Long, String> pointFormats =
				new LinkedHashMap<Long, String>();
			for (CTNumVal v : cache.getPt()) {
				if (v.getFormatCode() != null) {
					pointFormats.put(v.getIdx(), v.getFormatCode());
				}
			}
			// Without a format code, take the first number cell's
			if (cache.getFormatCode() == null) {
				String code = "General";
				for (CellRef c : cells) {
					Cell cell = sheet(c).getCell(c.getColumn(), c.getRow());
					if (SheetCells.isNumber(cell)) {
						code = sheet(c).getFormatCode(cell);
						break;
					}
				}
				cache.setFormatCode(code);
			}
			cache.setPtCount(count(cells.size()));
			cache.getPt().clear();
			for (int i = 0; i < cells.size(); i++) {
				CellRef c = cells.get(i);
				Cell cell = sheet(c).getCell(c.getColumn(), c.getRow());
				// Numbers and error values are cached; anything else is a gap
				String v = null;
				if (SheetCells.isNumber(cell)) {
					v = cell.getV().trim();
				} else if (cell != null && cell.getT() == STCellType.E) {
					v = cell.getV();
				}
				if (v == null) {
					continue;
				}
				CTNumVal nv = new CTNumVal();
				nv.setIdx((long)i);
				nv.setV(v);
				nv.setFormatCode(pointFormats.get((long)i));
				nv.setParent(cache);
				cache.getPt().add(nv);
			}
		} else if (d.ref instanceof CTMultiLvlStrRef) {
			CTMultiLvlStrRef r = (CTMultiLvlStrRef)d.ref;
			if (r.getMultiLvlStrCache() == null) {
				r.setMultiLvlStrCache(new CTMultiLvlStrData());
			}
			CTMultiLvlStrData cache = r.getMultiLvlStrCache();
			AreaRef a = d.areas.get(0);
			// With points down, rows are points and columns are levels; across, the reverse.
			int points = down ? a.getRowCount() : a.getColumnCount();
			int levels = down ? a.getColumnCount() : a.getRowCount();
			cache.setPtCount(count(points));
			cache.getLvl().clear();
			// Levels from the last row or column of the area to the first
			for (int l = levels - 1; l >= 0; l--) {
				CTLvl lvl = new CTLvl();
				lvl.setParent(cache);
				for (int i = 0; i < points; i++) {
					CellRef c = down
							? a.getFirst().offset(l, i)
							: a.getFirst().offset(i, l);
					String text = display(
							new CellRef(a.getSheet(), c.getColumn(), c.getRow()), date1904);
					if (text == null) {
						continue; // A blank cell gets no c:pt
					}
					CTStrVal sv = new CTStrVal();
					sv.setIdx((long)i);
					sv.setV(text);
					sv.setParent(lvl);
					lvl.getPt().add(sv);
				}
				cache.getLvl().add(lvl);
			}
		}
	}

	private String display(final CellRef c, final boolean date1904)
		throws Docx4JException {
		SheetCells sc = sheet(c);
		Cell cell = sc.getCell(c.getColumn(), c.getRow());
		String text = sc.getText(cell);
		// A number is shown in its cell's format
		return text != null && SheetCells.isNumber(cell)
				? ChartTable.format(text, sc.getFormatCode(cell), formatter, date1904)
				: text;
	}

	private static CTUnsignedInt count(final int n) {
		CTUnsignedInt u = new CTUnsignedInt();
		u.setVal((long)n);
		return u;
	}

	private static CTStrVal strVal(final int idx, final String text, final Object parent) {
		CTStrVal v = new CTStrVal();
		v.setIdx((long)idx);
		v.setV(text);
		v.setParent(parent);
		return v;
	}

	/**
	 * Keep only the uniqueId extension of a copied element, with the
	 * uniqueId's first eight hex digits set to {@code idx}.
	 * 
	 * @param ser The copied element
	 * @param idx The number to put in its uniqueId
	 */
	private static void uniqueId(final Object ser, final long idx) {
		CTExtensionList extLst = (CTExtensionList)ChartSeries.get(ser, "getExtLst");
		if (extLst == null) {
			return;
		}
		CTExtension keep = null;
		// Where several extensions carry the uniqueId URI, the last one is kept.
		for (CTExtension e : extLst.getExt()) {
			if (UNIQUE_ID_URI.equalsIgnoreCase(e.getUri())) {
				keep = e;
			}
		}
		extLst.getExt().clear();
		// With no uniqueId extension the list would be empty, so it is removed altogether.
		if (keep == null) {
			invoke(ser, "setExtLst", CTExtensionList.class, null);
			return;
		}
		for (int i = 0; i < keep.getAny().size(); i++) {
			Object o = keep.getAny().get(i);
			if (o instanceof Element && "uniqueId".equals(((Element)o).getLocalName())) {
				// A clone, so the original's element stays as it was
				Element copy = (Element)((Element)o).cloneNode(true);
				Matcher m = UNIQUE_ID.matcher(copy.getAttribute("val"));
				if (m.matches()) {
					// The first eight hex digits become idx in upper case and the rest of the
					// value is kept. For example, idx 5 gives {00000005 followed by the original
					// suffix}.
					copy.setAttribute("val",
						"{" + String.format("%08X", idx) + m.group(1) + "}");
				}
				keep.getAny().set(i, copy);
			}
		}
		extLst.getExt().add(keep);
	}

	/**
	 * Where a series' fill, line or marker is the automatic colour of
	 * {@code fromIdx}, give it the automatic colour of {@code toIdx}.
	 * 
	 * @param ser The series
	 * @param fromIdx The index whose automatic colour is replaced
	 * @param toIdx The index whose automatic colour replaces it
	 */
	private void recolour(final Object ser, final long fromIdx, final long toIdx) {
		CTColorStyle cs = ChartColorStyles.of(chart);
		if (cs == null
				|| cs.getEGColorChoice().isEmpty()
				|| (cs.getMeth() != null && !"cycle".equals(cs.getMeth()))) {
			return;
		}
		String from = key(ChartColorStyles.automatic(cs, fromIdx));
		CTShapeProperties sp = (CTShapeProperties)ChartSeries.get(ser, "getSpPr");
		recolour(sp, from, cs, toIdx);
		CTMarker m = (CTMarker)ChartSeries.get(ser, "getMarker");
		if (m != null) {
			recolour(m.getSpPr(), from, cs, toIdx);
		}
	}

	private void recolour(final CTShapeProperties sp, final String from,
			final CTColorStyle cs, final long toIdx) {
		if (sp == null) {
			return;
		}
		recolour(sp.getSolidFill(), from, cs, toIdx);
		if (sp.getLn() != null) {
			recolour(sp.getLn().getSolidFill(), from, cs, toIdx);
		}
	}

	private void recolour(final CTSolidColorFillProperties f, final String from,
			final CTColorStyle cs, final long toIdx) {
		// Only a fill whose current colour key equals the old automatic colour's key is changed;
		// custom colours are left alone.
		if (f == null || !from.equals(key(colourOf(f)))) {
			return;
		}
		Object c = ChartColorStyles.automatic(cs, toIdx);
		// All six colour choices are cleared first, so only the new one remains set.
		f.setScrgbClr(null);
		f.setSrgbClr(null);
		f.setHslClr(null);
		f.setSysClr(null);
		f.setSchemeClr(null);
		f.setPrstClr(null);
		if (c instanceof CTSchemeColor) {
			f.setSchemeClr((CTSchemeColor)c);
		} else if (c instanceof CTSRgbColor) {
			f.setSrgbClr((CTSRgbColor)c);
		} else if (c instanceof CTScRgbColor) {
			f.setScrgbClr((CTScRgbColor)c);
		} else if (c instanceof CTHslColor) {
			f.setHslClr((CTHslColor)c);
		} else if (c instanceof CTSystemColor) {
			f.setSysClr((CTSystemColor)c);
		} else if (c instanceof CTPresetColor) {
			f.setPrstClr((CTPresetColor)c);
		}
	}

	/**
	 * The series a new one is formatted like: the latest series of the group
	 * whose fill is its own automatic colour, or else the last series.
	 * 
	 * @param last The last series
	 * @return The series to take the formatting from
	 */
	private Ser autoFormatted(final Ser last)
		throws Docx4JException {
		CTColorStyle cs = ChartColorStyles.of(chart);
		if (cs == null || cs.getEGColorChoice().isEmpty()) {
			return last;
		}
		
		// The group's series, newest first
		List<Ser> group = new ArrayList<Ser>();
		for (Ser s : inOrder()) {
			if (s.group == last.group && s.wrapper == null) {
				group.add(s);
			}
		}
		// Newest first, so the latest series still in its automatic colour wins.
		Collections.reverse(group);
		for (Ser s : group) {
			CTShapeProperties sp = (CTShapeProperties)ChartSeries.get(s.ser, "getSpPr");
			if (sp == null) {
				continue;
			}
			CTSolidColorFillProperties f =
				sp.getSolidFill() != null
					? sp.getSolidFill()
					: sp.getLn() != null ? sp.getLn().getSolidFill() : null;
			if (f != null
					&& key(colourOf(f)).equals(
						key(ChartColorStyles.automatic(cs, s.idx())))) {
				return s;
			}
		}
		return last;
	}

	private static Object colourOf(final CTSolidColorFillProperties f) {
		for (Object o : new Object[] {
				f.getSchemeClr(), f.getSrgbClr(), f.getScrgbClr(),
				f.getHslClr(), f.getSysClr(), f.getPrstClr()}) {
			if (o != null) {
				return o;
			}
		}
		return null;
	}

	/**
	 * A colour as comparable text: its element type, its value and its
	 * transforms.
	 */
	private static String key(final Object colour) {
		if (colour == null) {
			return "";
		}
		// Two colours match only when their element type, value and every transform with its value
		// are the same, in the same order.
		StringBuilder sb = new StringBuilder(colour.getClass().getSimpleName())
			.append(':').append(val(colour));
		Object ts = ChartSeries.get(colour, "getEGColorTransform");
		if (ts instanceof List<?>) {
			for (Object t : (List<?>)ts) {
				if (t instanceof JAXBElement<?>) {
					JAXBElement<?> e = (JAXBElement<?>)t;
					sb.append(' ').append(e.getName().getLocalPart())
						.append('=').append(val(e.getValue()));
				}
			}
		}
		return sb.toString();
	}

	private static String val(final Object o) {
		Object v = ChartSeries.get(o, "getVal");
		// Bytes as hex; an enum by its value
		if (v instanceof byte[]) {
			StringBuilder sb = new StringBuilder();
			for (byte b : (byte[])v) {
				// For example, bytes 0x1F, 0xA0 give "1FA0".
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		}
		// An enum is compared by its schema value; anything else by its text.
		Object value = ChartSeries.get(v, "value");
		return String.valueOf(value != null ? value : v);
	}

	private static void invoke(final Object o, final String setter,
			final Class<?> type, final Object value) {
		try {
			o.getClass().getMethod(setter, type).invoke(o, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(
					o.getClass().getSimpleName() + "." + setter, e);
		}
	}

	// The model's series ////////////////////////////////////////////////////

	/**
	 * Every series, including filtered ones held in the groups' extension
	 * lists.
	 * 
	 * @return The series
	 * @throws Docx4JException
	 */
	@SuppressWarnings("unchecked")
	private List<Ser> all()
		throws Docx4JException {
		List<Ser> out = new ArrayList<Ser>();
		if (chart.getContents().getChart() == null
				|| chart.getContents().getChart().getPlotArea() == null) {
			return out;
		}
		for (Object o : chart.getContents().getChart().getPlotArea()
				.getAreaChartOrArea3DChartOrLineChart()) {
			Object g = XmlUtils.unwrap(o);
			Object sers = ChartSeries.get(g, "getSer");
			if (sers instanceof List<?>) {
				for (Object s : (List<Object>)sers) {
					out.add(new Ser(s, g, null, null));
				}
			}
			CTExtensionList extLst = (CTExtensionList)ChartSeries.get(g, "getExtLst");
			if (extLst == null) {
				continue;
			}
			for (CTExtension e : extLst.getExt()) {
				for (Object a : e.getAny()) {
					Object u = XmlUtils.unwrap(a);
					// Filtered series are recognised by class name, so every CTFiltered...Ser
					// wrapper in any extension is included.
					if (u == null
							|| !u.getClass().getSimpleName().startsWith("CTFiltered")
							|| !u.getClass().getSimpleName().endsWith("Ser")) {
						continue;
					}
					Object s = ChartSeries.get(u, "getSer");
					if (s != null) {
						out.add(new Ser(s, g, e, u));
					}
				}
			}
		}
		return out;
	}

	/**
	 * The series in the order of {@link #getSeries()}.
	 */
	private List<Ser> inOrder()
		throws Docx4JException {
		List<Ser> out = new ArrayList<Ser>();
		for (ChartSeries s : getSeries()) {
			out.add(find(s));
		}
		return out;
	}

	/**
	 * The series behind a {@link ChartSeries}.
	 */
	private Ser find(final ChartSeries series)
		throws Docx4JException {
		for (Ser s : all()) {
			// Series are matched by identity, so a ChartSeries read before the chart was changed,
			// or from another chart, isn't found.
			if (s.ser == series.getSource()) {
				return s;
			}
		}
		throw new IllegalArgumentException(
				"the series isn't this chart's (or has been removed)");
	}

	private static Src values(final Ser s) {
		Src v = s.values();
		if (v == null || v.areas == null) {
			throw new IllegalStateException(
					"the series' values are no A1 reference this editor handles");
		}
		return v;
	}

	/**
	 * The first categories, in series order, that are an A1 reference.
	 * 
	 * @return The categories, or null
	 */
	private Src categories()
		throws Docx4JException {
		// The first series with A1 categories decides; series without them are skipped.
		for (Ser s : inOrder()) {
			Src c = s.categories();
			if (c != null && c.areas != null) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The cell of a point's category label; for multi-level categories, the
	 * innermost level's.
	 * 
	 * @param cat The categories
	 * @param point The point
	 * @return The cell
	 */
	private CellRef categoryCell(final Src cat, final int point)
		throws Docx4JException {
		if (!(cat.ref instanceof CTMultiLvlStrRef)) {
			return cat.cell(point);
		}
		Geometry g = geometry();
		// Multi-level categories are addressed by sheet position: the innermost level, offset from
		// the first cell of the area.
		return g.at(g.innermost(cat), g.pointPos(cat.areas.get(0).getFirst()) + point);
	}

	/**
	 * A series and its data references.
	 */
	private static final class Ser {

		/**
		 * The series element.
		 */
		final Object ser;

		/**
		 * The chart group holding it.
		 */
		final Object group;

		/**
		 * The extension holding a filtered series; null otherwise.
		 */
		final CTExtension ext;

		/**
		 * The filtered-series wrapper; null otherwise.
		 */
		final Object wrapper;

		private Src name;

		private Src categories;

		private Src values;

		private List<Src> data;

		Ser(final Object ser, final Object group, final CTExtension ext,
				final Object wrapper) {
			this.ser = ser;
			this.group = group;
			this.ext = ext;
			this.wrapper = wrapper;
			CTSerTx tx = (CTSerTx)ChartSeries.get(ser, "getTx");
			this.name = tx != null && tx.getStrRef() != null ? new Src(tx.getStrRef()) : null;
			this.data = new ArrayList<Src>();
			// cat comes before xVal and val before yVal, so whichever a chart type uses becomes
			// the series' categories or values.
			for (String getter : new String[] {"getCat", "getXVal"}) {
				Src s = Src.of((CTAxDataSource)ChartSeries.get(ser, getter));
				if (s != null) {
					data.add(s);
					if (categories == null) {
						categories = s;
					}
				}
			}
			for (String getter : new String[] {"getVal", "getYVal", "getBubbleSize"}) {
				Src s = Src.of((CTNumDataSource)ChartSeries.get(ser, getter));
				if (s != null) {
					data.add(s);
					// Bubble sizes are kept and moved with the other data but are never the
					// series' values.
					if (values == null && !getter.equals("getBubbleSize")) {
						values = s;
					}
				}
			}
		}

		long idx() {
			Object u = ChartSeries.get(ser, "getIdx");
			return u == null ? 0L : ((CTUnsignedInt)u).getVal();
		}

		long order() {
			Object u = ChartSeries.get(ser, "getOrder");
			return u == null ? idx() : ((CTUnsignedInt)u).getVal();
		}

		Src categories() {
			return categories;
		}

		Src values() {
			return values;
		}

		/**
		 * The categories and values that are A1 references.
		 */
		List<Src> data() {
			List<Src> out = new ArrayList<Src>();
			for (Src s : data) {
				if (s.areas != null) {
					out.add(s);
				}
			}
			return out;
		}

		/**
		 * The series' name reference first, where there is one, then its data.
		 */
		List<Src> sources() {
			List<Src> out = new ArrayList<Src>();
			if (name != null && name.areas != null) {
				out.add(name);
			}
			out.addAll(data());
			return out;
		}
	}

	/**
	 * A data reference, with its formula parsed into areas.
	 */
	private static final class Src {

		final Object ref;

		/**
		 * Null where the formula isn't an A1 reference this editor handles.
		 */
		List<AreaRef> areas;

		/**
		 * The full range from the reference's extension, when there.
		 */
		List<AreaRef> full;

		private CTFullRef fullRef;

		private CTFormulaRef formulaRef;

		Src(final Object ref) {
			this.ref = ref;
			String f = (String)ChartSeries.get(ref, "getF");
			CTExtensionList extLst = (CTExtensionList)ChartSeries.get(ref, "getExtLst");
			if (extLst != null) {
				for (CTExtension e : extLst.getExt()) {
					for (Object a : e.getAny()) {
						Object u = XmlUtils.unwrap(a);
						if (u instanceof CTFullRef) {
							fullRef = (CTFullRef)u;
						} else if (u instanceof CTFormulaRef) {
							formulaRef = (CTFormulaRef)u;
						}
					}
				}
			}
			// Without a c:f, the extension's formula is the reference
			if (f == null && formulaRef != null) {
				f = formulaRef.getSqref();
			}
			areas = parse(f);
			full = fullRef == null ? null : parse(fullRef.getSqref());
		}

		static Src of(final CTAxDataSource d) {
			if (d == null) {
				return null;
			}
			if (d.getStrRef() != null) {
				return new Src(d.getStrRef());
			}
			if (d.getNumRef() != null) {
				return new Src(d.getNumRef());
			}
			return d.getMultiLvlStrRef() != null
					? new Src(d.getMultiLvlStrRef()) : null;
		}

		static Src of(final CTNumDataSource d) {
			return d != null && d.getNumRef() != null ? new Src(d.getNumRef()) : null;
		}

		private static List<AreaRef> parse(final String f) {
			if (f == null) {
				return null;
			}
			try {
				List<AreaRef> a = AreaRef.parseUnion(f);
				for (AreaRef r : a) {
					// An area without a sheet name makes the whole reference one this editor
					// doesn't handle.
					if (r.getSheet() == null) {
						return null;
					}
				}
				return a.isEmpty() ? null : new ArrayList<AreaRef>(a);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		/**
		 * Write the areas back to the formula that held them.
		 */
		void save() {
			String f = AreaRef.formatUnion(areas);
			// Writes go back where the formula came from: the extension's formula when there is no
			// c:f.
			if (ChartSeries.get(ref, "getF") == null && formulaRef != null) {
				formulaRef.setSqref(f);
			} else {
				ChartDataEditor.invoke(ref, "setF", String.class, f);
			}
			if (fullRef != null && full != null) {
				fullRef.setSqref(AreaRef.formatUnion(full));
			}
		}

		/**
		 * The areas' cells in point order; empty for a multi-level reference.
		 */
		List<CellRef> cells() {
			if (areas == null) {
				throw new IllegalStateException(
						"not an A1 reference this editor handles: "
								+ ChartSeries.get(ref, "getF"));
			}
			List<CellRef> out = new ArrayList<CellRef>();
			if (ref instanceof CTMultiLvlStrRef) {
				return out;
			}
			for (AreaRef a : areas) {
				out.addAll(a.getCells());
			}
			return out;
		}

		int size() {
			if (ref instanceof CTMultiLvlStrRef) {
				AreaRef a = areas.get(0);
				// A multi-level reference counts points along its longer side. For example, an
				// area 2 columns by 6 rows gives 6 points.
				return Math.max(a.getRowCount(), a.getColumnCount());
			}
			int n = 0;
			for (AreaRef a : areas) {
				// For example, areas A2:A4 and A7:A8 give 3 + 2 = 5 points.
				n += a.getRowCount() * a.getColumnCount();
			}
			return n;
		}

		/**
		 * @param point The point's index
		 * @throws IndexOutOfBoundsException The reference has no such point
		 */
		CellRef cell(final int point) {
			List<CellRef> cells = cells();
			if (point < 0 || point >= cells.size()) {
				throw new IndexOutOfBoundsException(
						"point " + point + " of " + cells.size()
								+ " (" + AreaRef.formatUnion(areas) + ")");
			}
			return cells.get(point);
		}
	}

	/**
	 * Where the chart's data lies on its sheet, and which way its points run.
	 */
	private Geometry geometry()
		throws Docx4JException {
		List<Ser> all = all();
		String sheet = null;
		AreaRef extent = null;
		for (Ser s : all) {
			for (Src d : s.sources()) {
				// Every range, full ranges included, must be on one sheet; the extent covers them
				// all.
				for (List<AreaRef> list : Arrays.asList(d.areas, d.full)) {
					if (list == null) {
						continue;
					}
					for (AreaRef a : list) {
						if (sheet == null) {
							sheet = a.getSheet();
						} else if (!sheet.equals(a.getSheet())) {
							throw new IllegalStateException(
									"the chart's data is on more than one sheet");
						}
						extent = extent == null
								? a
								: new AreaRef(
										new CellRef(sheet,
												Math.min(extent.getFirst().getColumn(), a.getFirst().getColumn()),
												Math.min(extent.getFirst().getRow(), a.getFirst().getRow())),
										new CellRef(sheet,
												Math.max(extent.getLast().getColumn(), a.getLast().getColumn()),
												Math.max(extent.getLast().getRow(), a.getLast().getRow())));
					}
				}
			}
		}
		if (sheet == null) {
			throw new IllegalStateException("the chart has no data in cells");
		}
		return new Geometry(sheet, down(all), extent, all);
	}

	/**
	 * Whether points run down columns: read from the first values spanning
	 * more than one cell, else from where a name sits beside its values, else
	 * down.
	 */
	private static boolean down(final List<Ser> all) {
		// Points run along whichever direction the first multi-cell values span. A column area of
		// 3 rows means down.
		for (Ser s : all) {
			Src v = s.values();
			if (v != null && v.areas != null) {
				for (AreaRef a : v.areas) {
					if (a.getRowCount() > 1) {
						return true;
					}
					if (a.getColumnCount() > 1) {
						return false;
					}
				}
			}
		}
		// With single-cell values, a name above its value means down and a name to its left means
		// across. If neither settles it, down is assumed.
		for (Ser s : all) {
			Src v = s.values();
			if (v != null && v.areas != null && s.name != null && s.name.areas != null) {
				CellRef n = s.name.areas.get(0).getFirst();
				CellRef c = v.areas.get(0).getFirst();
				if (n.getColumn() == c.getColumn()) {
					return true;
				}
				if (n.getRow() == c.getRow()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The chart's data on its sheet: a point position along one axis, a
	 * series position along the other.
	 */
	private static final class Geometry {

		/**
		 * The single sheet every range lives on.
		 */
		final String sheet;

		/**
		 * Whether points run down columns, one series per column.
		 */
		final boolean down;

		/**
		 * The smallest area covering every reference.
		 */
		final AreaRef extent;

		/**
		 * The series it was measured over.
		 */
		final List<Ser> all;

		Geometry(final String sheet, final boolean down, final AreaRef extent,
				final List<Ser> all) {
			this.sheet = sheet;
			this.down = down;
			this.extent = extent;
			this.all = all;
		}

		/**
		 * The same data with the axes swapped.
		 */
		Geometry flip() {
			return new Geometry(sheet, !down, extent, all);
		}

		/**
		 * A cell's position along the points.
		 */
		int pointPos(final CellRef c) {
			return down ? c.getRow() : c.getColumn();
		}

		int seriesPos(final CellRef c) {
			return down ? c.getColumn() : c.getRow();
		}

		CellRef at(final int seriesPos, final int pointPos) {
			return down
					? new CellRef(sheet, seriesPos, pointPos)
					: new CellRef(sheet, pointPos, seriesPos);
		}

		/**
		 * The same point, moved by {@code series} series positions.
		 */
		CellRef shift(final CellRef c, final int series) {
			return down ? c.offset(series, 0) : c.offset(0, series);
		}

		/**
		 * @return The last point position any data reaches
		 */
		int pointEnd() {
			// Starts at 0, so with no data the end is the first position.
			int end = 0;
			for (Ser s : all) {
				for (Src d : s.data()) {
					for (AreaRef a : d.areas) {
						end = Math.max(end, pointPos(a.getLast()));
					}
					if (d.full != null) {
						for (AreaRef a : d.full) {
							end = Math.max(end, pointPos(a.getLast()));
						}
					}
				}
			}
			return end;
		}

		/**
		 * @return The last series position any reference reaches
		 */
		int seriesEnd() {
			int end = 0;
			for (Ser s : all) {
				for (Src d : s.sources()) {
					for (AreaRef a : d.areas) {
						end = Math.max(end, seriesPos(a.getLast()));
					}
				}
			}
			return end;
		}

		/**
		 * The series position of the categories' innermost level.
		 */
		int innermost(final Src cat) {
			return seriesPos(cat.areas.get(0).getLast());
		}

		/**
		 * The table around the data, or else the data's extent.
		 */
		AreaRef block(final SheetCells sc)
			throws Docx4JException {
			TablePart t = Tables.containing(sc.getPart(), extent);
			return t == null ? extent : Tables.getRef(t);
		}

		/**
		 * Grow every area that ends at {@code end} by one point.
		 */
		List<AreaRef> extend(final List<AreaRef> areas, final int end) {
			// Only areas whose last point is exactly end grow. For example, with points down and
			// end = row 5, a values area rows 2 to 5 becomes rows 2 to 6, while an area ending at
			// row 3 is left as it is.
			List<AreaRef> out = new ArrayList<AreaRef>();
			for (AreaRef a : areas) {
				if (pointPos(a.getLast()) == end) {
					out.add(down ? a.resize(0, 0, 0, 1) : a.resize(0, 0, 1, 0));
				} else {
					out.add(a);
				}
			}
			return out;
		}

		/**
		 * Take point position {@code p} out of the areas.
		 * 
		 * @param areas The areas
		 * @param p The removed point position
		 * @return The areas left
		 */
		List<AreaRef> removePoint(final List<AreaRef> areas, final int p) {
			// For example, removing point row 4 with points down: an area over rows 1 to 3 stays,
			// one over rows 5 to 7 moves to rows 4 to 6, one over rows 2 to 6 shrinks to rows 2 to
			// 5, and a single-cell area at row 4 is dropped.
			List<AreaRef> out = new ArrayList<AreaRef>();
			for (AreaRef a : areas) {
				int first = pointPos(a.getFirst());
				int last = pointPos(a.getLast());
				if (last < p) {
					out.add(a);
				} else if (first > p) {
					out.add(down ? a.resize(0, -1, 0, -1) : a.resize(-1, 0, -1, 0));
				} else if (first == last) {
					// An area of just the removed point goes
				} else {
					out.add(down ? a.resize(0, 0, 0, -1) : a.resize(0, 0, -1, 0));
				}
			}
			// A reference can't be left empty; the chart would have nothing to point at.
			if (out.isEmpty()) {
				throw new IllegalStateException("a reference would be left with no cells");
			}
			return out;
		}

		/**
		 * Move the areas after series position {@code q} back by one.
		 * 
		 * @param areas The areas
		 * @param q The removed series position
		 */
		List<AreaRef> removeSeriesPos(final List<AreaRef> areas, final int q) {
			// Areas after q move one position back to close the gap left by the deleted row or
			// column; areas before or at q stay.
			List<AreaRef> out = new ArrayList<AreaRef>();
			for (AreaRef a : areas) {
				if (seriesPos(a.getFirst()) > q) {
					out.add(down ? a.resize(-1, 0, -1, 0) : a.resize(0, -1, 0, -1));
				} else {
					out.add(a);
				}
			}
			return out;
		}

		/**
		 * Move the areas by {@code delta} series positions.
		 */
		List<AreaRef> shiftSeries(final List<AreaRef> areas, final int delta) {
			List<AreaRef> out = new ArrayList<AreaRef>();
			for (AreaRef a : areas) {
				// delta may be negative; both corners move by the same amount, so the area keeps
				// its size.
				out.add(down
						? a.resize(delta, 0, delta, 0)
						: a.resize(0, delta, 0, delta));
			}
			return out;
		}
	}
}
