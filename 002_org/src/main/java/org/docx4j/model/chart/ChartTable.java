package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xlsx4j.org.apache.poi.ss.usermodel.DataFormatter;

/**
 * The plot data as a table: a header row and the data rows.
 *
 * <p>Built from the shown series in order.
 *
 * <p>A category chart gives one column per category level down the left, then one
 * per series. A missing value is a blank, never a zero.
 *
 * <p>An x/y chart gives an {@code X, Y} pair per series - plus a size where the
 * series is a bubble. Where every series shares one x, x is written once, under a
 * blank top-left corner. A series shorter than the longest is padded with blanks.
 *
 * <p>A number is formatted with its format code, in the US form.
 */
public final class ChartTable {

	private final String title;

	/** The header row. */
	private final List<String> header;

	/** The data rows. */
	private final List<List<String>> rows;

	/**
	 * The lists are wrapped, not copied; the builders that pass them in keep no other reference.
	 */
	private ChartTable(String title, List<String> header, List<List<String>> rows) {
		this.title = title;
		this.header = Collections.unmodifiableList(header);
		this.rows = Collections.unmodifiableList(rows);
	}

	/**
	 * The chart's title, or null.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The header row.
	 *
	 * @return the header
	 */
	public List<String> getHeader() {
		return header;
	}

	/**
	 * The data rows.
	 *
	 * @return the rows
	 */
	public List<List<String>> getRows() {
		return rows;
	}


	/**
	 * The table of an ordinary chart.
	 *
	 * @param m the chart
	 * @return the table
	 */
	public static ChartTable of(ChartModel m) {

		DataFormatter df = new DataFormatter(Locale.US);
		// A null flag counts as false, so dates count from 1900 unless the chart says otherwise.
		boolean date1904 = (m.getDate1904() != null && m.getDate1904());

		// Series in group order, then each group's own order; this fixes the column order.
		List<ChartSeries> shown = new ArrayList<>();
		for (ChartGroup g : m.getGroups()) {
			shown.addAll(g.getShownSeries());
		}
		String title = (m.getTitle() == null ? null : m.getTitle().getShownText());

		List<String> header = new ArrayList<>();
		List<List<String>> rows = new ArrayList<>();

		// The first series' categories, if any series has them
		ChartData categories = null;
		for (ChartSeries s : shown) {
			if (s.getCategories() != null) {
				categories = s.getCategories();
				break;
			}
		}

		//	An x/y table where there are no categories, or any series has x values
		boolean xy = (categories == null);
		for (ChartSeries s : shown) {
			if (s.getXValues() != null) xy = true;
		}
		if (xy) {
			// One x shared by every series - put the x column once, not per series
			boolean sharedX = true;
			ChartData firstX = null;
			for (ChartSeries s : shown) {
				// A series without x values falls back to its categories, and then to its point
				// numbers.
				ChartData x = (s.getXValues() != null ? s.getXValues() : s.getCategories());
				if (s == shown.get(0)) {
					firstX = x;
				} else if (x != firstX && (x == null || firstX == null || !x.getPoints().equals(firstX.getPoints()))) {
					sharedX = false;
				}
				// A bubble series always gets its own x and size columns, so its sizes stay beside
				// its own x.
				if (s.getBubbleSizes() != null) sharedX = false;
			}

			// The row count is the longest y (or value) series; shorter ones give blanks past
			// their end.
			int n = 0;
			for (ChartSeries s : shown) {
				n = Math.max(n, size(s.getYValues() != null ? s.getYValues() : s.getValues()));
			}
			if (sharedX) {
				// The blank corner heads the single shared x column.
				header.add("");
				for (ChartSeries s : shown) header.add(s.getShownName());
			} else {
				for (ChartSeries s : shown) {
					header.add(s.getShownName() + " (x)");
					header.add(s.getShownName());
					if (s.getBubbleSizes() != null) header.add(s.getShownName() + " (size)");
				}
			}
			for (int i = 0; i < n; i++) {
				List<String> row = new ArrayList<>();
				for (int k = 0; k < shown.size(); k++) {
					ChartSeries s = shown.get(k);
					ChartData y = (s.getYValues() != null ? s.getYValues() : s.getValues());
					ChartData x = (s.getXValues() != null ? s.getXValues() : s.getCategories());
					if (!sharedX || k == 0) {
						// With no x data the row number stands in, counting from 1.
						row.add(x == null ? String.valueOf(i + 1) : cell(x, i, df, date1904));
					}
					row.add(cell(y, i, df, date1904));
					if (!sharedX && s.getBubbleSizes() != null) {
						row.add(cell(s.getBubbleSizes(), i, df, date1904));
					}
				}
				rows.add(row);
			}
			return new ChartTable(title, header, rows);
		}

		// Levels run outermost last, so walking them backwards puts the outer level in the
		// leftmost column.
		List<Map<Integer, String>> levels = categories.getLevels();
		// A blank header per category level
		for (int l = levels.size() - 1; l >= 0; l--) header.add("");
		for (ChartSeries s : shown) header.add(s.getShownName());

		// The rows cover the longer of the categories and the longest series, so no value is
		// dropped.
		int n = categories.size();
		for (ChartSeries s : shown) n = Math.max(n, size(s.getValues()));

		for (int i = 0; i < n; i++) {
			List<String> row = new ArrayList<>();
			for (int l = levels.size() - 1; l >= 0; l--) {
				// Only a single-level numeric category is formatted; multi-level labels are shown
				// as written.
				if (categories.isNumeric() && levels.size() == 1) {
					row.add(cell(categories, i, df, date1904));
				} else {
					row.add(blank(levels.get(l).get(i)));
				}
			}
			for (ChartSeries s : shown) {
				row.add(cell(s.getValues(), i, df, date1904));
			}
			rows.add(row);
		}

		return new ChartTable(title, header, rows);

	}


	/**
	 * The table of an extended chart.
	 *
	 * <p>The categories are the first non-numeric dimension's levels, down the left.
	 * The values are each series' numeric dimension's first level.
	 *
	 * @param m the chart
	 * @return the table
	 */
	public static ChartTable of(ChartExModel m) {

		DataFormatter df = new DataFormatter(Locale.US);
		List<String> header = new ArrayList<>();
		List<List<String>> rows = new ArrayList<>();

		List<ChartExModel.Series> shown = new ArrayList<>();
		for (ChartExModel.Series s : m.getSeries()) {
			// Hidden series have neither a column nor a say in the row count.
			if (!s.isHidden()) shown.add(s);
		}

		// The categories: the first non-numeric dimension with levels, if any
		ChartExModel.Dimension cat = null;
		for (ChartExModel.Series s : shown) {
			for (ChartExModel.Dimension d : s.getData()) {
				// The first such dimension across all shown series wins; later ones are ignored.
				if (cat == null && !d.isNumeric() && !d.getLevels().isEmpty()) cat = d;
			}
		}

		int catLevels = (cat == null ? 0 : cat.getLevels().size());
		for (int l = 0; l < catLevels; l++) header.add("");
		for (ChartExModel.Series s : shown) {
			header.add(s.getName() == null ? "" : s.getName());
		}

		// The row count: the largest of the category counts and the values' first count
		int n = 0;
		// Counts are longs narrowed to int; a level shorter than n gives blanks past its end.
		if (cat != null) for (java.lang.Long c : cat.getCounts()) n = Math.max(n, c.intValue());
		for (ChartExModel.Series s : shown) {
			ChartExModel.Dimension v = ChartTable.values(s);
			if (v != null && !v.getCounts().isEmpty()) n = Math.max(n, v.getCounts().get(0).intValue());
		}

		for (int i = 0; i < n; i++) {
			List<String> row = new ArrayList<>();
			// Each level down the left
			for (int l = catLevels - 1; l >= 0; l--) {
				row.add(blank(cat.getLevels().get(l).get(i)));
			}
			for (ChartExModel.Series s : shown) {
				ChartExModel.Dimension v = ChartTable.values(s);
				// Only the first level, and its first format code, is read for values.
				String text = (v == null || v.getLevels().isEmpty() ? null : v.getLevels().get(0).get(i));
				String format = (v == null || v.formatCodes.isEmpty() ? null : v.formatCodes.get(0));
				row.add(ChartTable.format(text, format, df, false));
			}
			rows.add(row);
		}

		return new ChartTable(m.getShownTitle(), header, rows);

	}


	/**
	 * The first numeric dimension, or null where the series has none.
	 */
	private static ChartExModel.Dimension values(ChartExModel.Series s) {
		for (ChartExModel.Dimension d : s.getData()) {
			if (d.isNumeric()) return d;
		}
		return null;
	}


	private static int size(ChartData d) {
		return (d == null ? 0 : d.size());
	}


	private static String cell(ChartData d, int i, DataFormatter df, boolean date1904) {
		if (d == null) return "";
		String text = d.getText(i);
		// A number as Excel would render it... a date carries a serial
		if (!d.isNumeric()) return blank(text);
		return format(text, d.getFormatCode(i), df, date1904);
	}


	/**
	 * Render {@code text} with {@code formatCode} as Excel would; text that is not a
	 * number, or that the format code cannot render, is returned as it is.
	 *
	 * @param text       the value as written
	 * @param formatCode the format code
	 * @param df         the formatter
	 * @param date1904   true if the workbook's dates count from 1904
	 * @return the text
	 */
	static String format(String text, String formatCode, DataFormatter df, boolean date1904) {

		if (text == null) return "";

		double v;
		try {
			v = Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return text;
		}
		// An empty or missing code is treated as General.
		String code = (formatCode == null || formatCode.isEmpty() ? "General" : formatCode);
		try {
			// Index 0 is the built-in General format; -1 tells the formatter to use the code
			// string itself.
			return df.formatRawCellContents(v, "General".equalsIgnoreCase(code) ? 0 : -1, code, date1904);
		} catch (RuntimeException e) {
			// A code the formatter cannot handle gives the raw text back rather than failing the
			// table.
			return text;
		}

	}


	private static String blank(String s) {
		return (s == null ? "" : s);
	}

}
