package org.docx4j.model.chart;

/**
 * The chart types the templates include.
 */
public enum ChartType {

	/**
	 * Each entry is the template name, the Excel chart type number and the style id, in that
	 * order.
	 */
	COLUMN_CLUSTERED ("column-clustered", 51, 201),

	COLUMN_STACKED ("column-stacked", 52, 297),

	COLUMN_STACKED_100 ("column-stacked-100", 53, 297),

	BAR_CLUSTERED ("bar-clustered", 57, 216),

	BAR_STACKED ("bar-stacked", 58, 297),

	BAR_STACKED_100 ("bar-stacked-100", 59, 297),

	LINE ("line", 4, 227),

	LINE_MARKERS ("line-markers", 65, 332),

	PIE ("pie", 5, 251),

	/**
	 * Negative type numbers are used as they stand for these two types.
	 */
	DOUGHNUT ("doughnut", -4120, 251),

	AREA ("area", 1, 276),

	SCATTER ("scatter", -4169, 240);


	private final String template;
	private final int excelType;
	private final int style;


	private ChartType(String template, int excelType, int style) {
		this.template = template;
		this.excelType = excelType;
		this.style = style;
	}


	/**
	 * The template name.
	 *
	 * @return the name
	 */
	public String getTemplateName() {
		return template;
	}


	/**
	 * The Excel chart type number.
	 *
	 * @return the type
	 */
	public int getExcelType() {
		return excelType;
	}


	/**
	 * The Excel chart-style id of the template.
	 *
	 * @return the id
	 */
	public int getStyleId() {
		return style;
	}


	/**
	 * Does the type have axes?
	 *
	 * @return true if it does
	 */
	public boolean hasAxes() {
		return (this != PIE && this != DOUGHNUT);
	}


	/**
	 * Does the type take a colour per category?
	 *
	 * @return true if it does
	 */
	public boolean variesColours() {
		return (this == PIE || this == DOUGHNUT);
	}

}
