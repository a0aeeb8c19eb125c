package org.docx4j.model.text;

/**
 * Structural auto-numbering, as opposed to the {@link TextBlock#getListLabel() list label}:
 * the numbering instance, level, format, level text and start of a paragraph.
 */
public final class TextNumbering {

	private final String numId;

	private final int level;

	// the counter format, e.g. decimal, lowerLetter
	private final String format;

	// the template, e.g. %1.%2.
	private final String levelText;

	// the starting number
	private final int start;

	Integer value;

	String abstractNumId;


	TextNumbering(final String numId, final int level, final String format,
			final String levelText, final int start) {
		this.numId = numId;
		this.level = level;
		this.format = format;
		this.levelText = levelText;
		this.start = start;
	}


	/**
	 * Returns the numbering instance id.
	 *
	 * @return the num id
	 */
	public String getNumId() {
		return numId;
	}

	/**
	 * Returns the level.
	 *
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Returns the numbering format.
	 *
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Returns the template, e.g. {@code %1.%2.}.
	 *
	 * @return the level text
	 */
	public String getLevelText() {
		return levelText;
	}

	/**
	 * Returns the starting number.
	 *
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	/**
	 * Returns the number this paragraph takes, or null.
	 *
	 * @return the value
	 */
	public Integer getValue() {
		return value;
	}

	/**
	 * Returns the id of the abstract definition that the numbering instance instantiates.
	 *
	 * @return the abstract num id
	 */
	public String getAbstractNumId() {
		return abstractNumId;
	}


	/**
	 * Tells whether the format is a bullet.
	 *
	 * @return true if it is a bullet, otherwise false
	 */
	public boolean isBullet() {
		return "bullet".equals(format);
	}

	/**
	 * Returns whether the level gives a fixed label rather than a counted number.
	 *
	 * @return the label
	 */
	public boolean isLabel() {
		// Bullets are handled first, so a bullet format never counts as a label even when its
		// template has no % placeholder.
		if (isBullet()) return false;
		// neither a format nor a template: nothing to label
		if (format == null && levelText == null) return false;
		// the "none" format, a missing template or a template without a % placeholder
		return "none".equals(format) || levelText == null || levelText.indexOf('%') < 0;
	}


	@Override
	public String toString() {
		// The value is printed only once set, e.g. "3/0 decimal '%1.' from 1 = 4".
		return numId + '/' + level + ' ' + format + " '" + levelText + "' from " + start
				+ (value == null ? "" : " = " + value);
	}

}
