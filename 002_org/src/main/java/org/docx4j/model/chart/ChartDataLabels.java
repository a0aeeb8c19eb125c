package org.docx4j.model.chart;

import org.docx4j.dml.chart.CTDLbls;

/**
 * The data labels of a chart or of one series: which of the values are shown,
 * where, and in what format — as authored, plus the position they are shown
 * at.
 */
public final class ChartDataLabels
{
	Boolean deleted;
	Boolean showValue;
	Boolean showCategoryName;
	Boolean showSeriesName;
	Boolean showPercent;
	Boolean showBubbleSize;
	Boolean showLegendKey;

	/** As authored, or {@code null} where none is given.*/
	String position;

	/** As shown: authored, else the kind's own — see {@link #defaultPosition(ChartGroup.Kind, String)}. */
	String shownPosition;

	String numberFormat;
	Boolean numberFormatSourceLinked;

	String separator;

	private ChartDataLabels() {}

	/**
	 * The label options in effect for one series — each option the series'
	 * own element sets overrides the group-wide one.
	 *
	 * @return the options, or {@code null} where no label element is present.
	 */
	static ChartDataLabels of(CTDLbls group, CTDLbls series, ChartGroup.Kind kind, String grouping)
	{
		if (group == null && series == null) return null;

		ChartDataLabels l = new ChartDataLabels();
		// The group is applied first and the series second, so each option the series sets
		// overrides the group's.
		for (CTDLbls d : new CTDLbls[] { group, series })
		{
			// Either side may be absent; the other alone then supplies every option.
			if (d == null) continue;

			if (d.getDelete() != null) {
				l.deleted = Boolean.valueOf(d.getDelete().isVal());
			}
			if (d.getShowVal() != null) {
				l.showValue = Boolean.valueOf(d.getShowVal().isVal());
			}
			if (d.getShowCatName() != null) {
				l.showCategoryName = Boolean.valueOf(d.getShowCatName().isVal());
			}
			if (d.getShowSerName() != null) {
				l.showSeriesName = Boolean.valueOf(d.getShowSerName().isVal());
			}
			if (d.getShowPercent() != null) {
				l.showPercent = Boolean.valueOf(d.getShowPercent().isVal());
			}
			if (d.getShowBubbleSize() != null) {
				l.showBubbleSize = Boolean.valueOf(d.getShowBubbleSize().isVal());
			}
			if (d.getShowLegendKey() != null) {
				l.showLegendKey = Boolean.valueOf(d.getShowLegendKey().isVal());
			}
			if (d.getDLblPos() != null) {
				l.position = Vals.str(d.getDLblPos());
			}
			// The format code and the source-linked flag are always taken together from the same
			// c:numFmt.
			if (d.getNumFmt() != null)
			{
				l.numberFormat = d.getNumFmt().getFormatCode();
				l.numberFormatSourceLinked = d.getNumFmt().isSourceLinked();
			}
			if (d.getSeparator() != null) {
				l.separator = d.getSeparator();
			}
		}

		// The default is worked out once, after merging, so it only applies where neither element
		// gives a position.
		l.shownPosition = (l.position != null) ? l.position : defaultPosition(kind, grouping);
		return l;
	}

	/**
	 * The label position used when none is given, by chart kind and, for bar
	 * charts, grouping; {@code null} for kinds without one.
	 */
	static String defaultPosition(ChartGroup.Kind kind, String grouping)
	{
		switch (kind)
		{
			case PIE: case PIE_3D: case OF_PIE:
				return "bestFit";
			case AREA: case AREA_3D: case DOUGHNUT:
				return "ctr";
			case BAR: case BAR_3D:
				// Stacked and percent-stacked bars put labels at the centre, e.g. "stacked" gives
				// "ctr", while clustered bars use "outEnd".
				return ("stacked".equals(grouping) || "percentStacked".equals(grouping)) ? "ctr" : "outEnd";
			case RADAR:
				return "outEnd";
			case BUBBLE: case SCATTER: case STOCK: case LINE: case LINE_3D:
				return "r";
			// Kinds not listed get no default, so getShownPosition() stays null unless a position
			// is authored.
			default:
				return null;
		}
	}

	public Boolean getDeleted()
	{
		return deleted;
	}

	public Boolean getShowValue()
	{
		return showValue;
	}

	public Boolean getShowCategoryName()
	{
		return showCategoryName;
	}

	public Boolean getShowSeriesName()
	{
		return showSeriesName;
	}

	public Boolean getShowPercent()
	{
		return showPercent;
	}

	public Boolean getShowBubbleSize()
	{
		return showBubbleSize;
	}

	public Boolean getShowLegendKey()
	{
		return showLegendKey;
	}

	/** @return as authored, or {@code null} where none is given.*/
	public String getPosition()
	{
		return position;
	}

	/**
	 * @return the position as shown — as authored, else the default for this
	 *         chart kind; {@code null} where the kind has none.
	 */
	public String getShownPosition()
	{
		return shownPosition;
	}

	/**
	 * @return the number format of the shown value as authored, or {@code null}.
	 */
	public String getNumberFormat()
	{
		return numberFormat;
	}

	/** @return whether the number format follows the values, where it is given.*/
	public Boolean getNumberFormatSourceLinked()
	{
		return numberFormatSourceLinked;
	}

	/** @return the string put between the pieces of a label, where given.*/
	public String getSeparator()
	{
		return separator;
	}
}
