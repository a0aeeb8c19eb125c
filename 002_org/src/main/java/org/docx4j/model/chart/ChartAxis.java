package org.docx4j.model.chart;

import org.docx4j.dml.chart.CTAxisUnit;
import org.docx4j.dml.chart.CTBoolean;
import org.docx4j.dml.chart.CTCatAx;
import org.docx4j.dml.chart.CTChartLines;
import org.docx4j.dml.chart.CTDateAx;
import org.docx4j.dml.chart.CTDouble;
import org.docx4j.dml.chart.CTLogBase;
import org.docx4j.dml.chart.CTNumFmt;
import org.docx4j.dml.chart.CTScaling;
import org.docx4j.dml.chart.CTSerAx;
import org.docx4j.dml.chart.CTTitle;
import org.docx4j.dml.chart.CTUnsignedInt;
import org.docx4j.dml.chart.CTValAx;

/**
 * An axis of a classic chart (c:valAx, c:catAx, c:dateAx or c:serAx) as plain values. The four
 * elements share their common members without a common type, so these are read by name. Absent
 * values are null.
 */
public final class ChartAxis {

	/** The element the axis was read from. */
	public enum Kind {
		CATEGORY, DATE, VALUE, SERIES
	}

	/** Office's text for an axis title that holds none. */
	private static final String AXIS_TITLE = "Axis Title";

	private final Object source;
	private final Kind kind;
	private final ChartTitle title;

	private ChartAxis(Object source, Kind kind) {
		this.source = source;
		this.kind = kind;
		this.title = ChartTitle.of((CTTitle) ChartSeries.get(source, "getTitle"), AXIS_TITLE);
	}

	/** The axis an (unwrapped) axis element describes, or null for any other object. */
	static ChartAxis of(Object o) {
		Kind k = o instanceof CTValAx ? Kind.VALUE : o instanceof CTCatAx ? Kind.CATEGORY
				: o instanceof CTDateAx ? Kind.DATE : o instanceof CTSerAx ? Kind.SERIES : null;
		return k == null ? null : new ChartAxis(o, k);
	}

	public long getId() {
		Long id = Vals.unsigned((CTUnsignedInt) get("getAxId"));
		return id == null ? 0 : id;
	}

	public Kind getKind() {
		return kind;
	}

	/** The id of the axis this one crosses. */
	public Long getCrossAxisId() {
		return Vals.unsigned((CTUnsignedInt) get("getCrossAx"));
	}

	/** "b", "t", "l" or "r". */
	public String getPosition() {
		return Vals.str(get("getAxPos"));
	}

	public boolean isDeleted() {
		return Boolean.TRUE.equals(Vals.bool((CTBoolean) get("getDelete")));
	}

	/** "minMax" or "maxMin". */
	public String getOrientation() {
		return Vals.str(scaling() == null ? null : scaling().getOrientation());
	}

	public Double getMin() {
		return scaling() == null ? null : Vals.dbl(scaling().getMin());
	}

	public Double getMax() {
		return scaling() == null ? null : Vals.dbl(scaling().getMax());
	}

	public Double getLogBase() {
		CTLogBase b = scaling() == null ? null : scaling().getLogBase();
		return b == null ? null : b.getVal();
	}

	public Double getMajorUnit() {
		return unit("getMajorUnit");
	}

	public Double getMinorUnit() {
		return unit("getMinorUnit");
	}

	public Double getCrossesAt() {
		return Vals.dbl((CTDouble) get("getCrossesAt"));
	}

	/** "days", "months" or "years", on a date axis. */
	public String getBaseTimeUnit() {
		return Vals.str(get("getBaseTimeUnit"));
	}

	public String getNumberFormat() {
		CTNumFmt f = (CTNumFmt) get("getNumFmt");
		return f == null ? null : f.getFormatCode();
	}

	public Boolean getNumberFormatSourceLinked() {
		CTNumFmt f = (CTNumFmt) get("getNumFmt");
		return f == null ? null : f.isSourceLinked();
	}

	/** "autoZero", "min" or "max". */
	public String getCrosses() {
		return Vals.str(get("getCrosses"));
	}

	/** "between" or "midCat", on a value axis. */
	public String getCrossBetween() {
		return Vals.str(get("getCrossBetween"));
	}

	public String getMajorTickMark() {
		return Vals.str(get("getMajorTickMark"));
	}

	public String getMinorTickMark() {
		return Vals.str(get("getMinorTickMark"));
	}

	public String getTickLabelPosition() {
		return Vals.str(get("getTickLblPos"));
	}

	public boolean hasMajorGridlines() {
		return get("getMajorGridlines") instanceof CTChartLines;
	}

	public boolean hasMinorGridlines() {
		return get("getMinorGridlines") instanceof CTChartLines;
	}

	/** The axis title, or null where it has none. */
	public ChartTitle getTitle() {
		return title;
	}

	private Object get(String getter) {
		return ChartSeries.get(source, getter);
	}

	private CTScaling scaling() {
		return (CTScaling) get("getScaling");
	}

	private Double unit(String getter) {
		CTAxisUnit u = (CTAxisUnit) get(getter);
		return u == null ? null : u.getVal();
	}
}
