package org.docx4j.model.chart;

/**
 * The position of the legend.
 */
public enum LegendPosition {

	/**
	 * Each value is what c:legendPos holds for that position.
	 */
	BOTTOM("b"), TOP("t"), LEFT("l"), RIGHT("r"), TOP_RIGHT("tr");

	private final String val;

	private LegendPosition(String val) {
		this.val = val;
	}

	/**
	 * The {@code c:legendPos} value.
	 *
	 * @return the value
	 */
	public String getVal() {
		return val;
	}
}
