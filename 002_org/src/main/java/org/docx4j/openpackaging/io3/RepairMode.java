/*
 * Defines three repair levels and reads the default level from a docx4j property. followsWord and
 * makesOwnRepairs turn a mode into two flags, and ALL is the only mode for which both are true.
 * fromProperty parses the property on each call, falls back to NONE and logs a warning when it
 * first meets an unrecognised value.
 */
package org.docx4j.openpackaging.io3;

import org.docx4j.Docx4jProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * How a package is repaired on load.
 *
 * <ul>
 *   <li>{@link #NONE} makes no repairs.</li>
 *   <li>{@link #WORD} follows Word's repairs.</li>
 *   <li>{@link #ALL} follows Word's repairs and makes its own.</li>
 * </ul>
 */
public enum RepairMode {

	NONE,
	WORD,
	ALL;

	private static final Logger log = LoggerFactory.getLogger(RepairMode.class);

	/** The property naming the default mode. */
	public static final String PROPERTY = "docx4j.openpackaging.load.repair";


	/** Whether Word's repairs are followed. */
	public boolean followsWord() {
		return this != NONE;
	}

	/** Whether docx4j repairs beyond what Word does. */
	public boolean makesOwnRepairs() {
		return this == ALL;
	}

	/**
	 * Case-insensitive {@code none} / {@code word} / {@code all}; anything
	 * else is {@code null}.
	 */
	public static RepairMode parse(String value) {
		if( value == null ) {
			return null;
		}

		// Surrounding whitespace is trimmed first, so " Word " parses as WORD.
		String v = value.trim();
		if( v.equalsIgnoreCase("none") ) {
			return NONE;
		}
		if( v.equalsIgnoreCase("word") ) {
			return WORD;
		}
		if( v.equalsIgnoreCase("all") ) {
			return ALL;
		}
		return null;
	}

	// The last unrecognised property value warned about.
	private static volatile String warnedAbout;

	/** The property's mode, else {@code NONE}, warning once per unrecognised value. */
	public static RepairMode fromProperty() {
		String value = Docx4jProperties.getProperty(PROPERTY);
		// A missing or blank property gives NONE without any warning.
		if( value != null && !value.trim().isEmpty() ) {
			RepairMode mode = parse(value);
			if( mode == null ) {
				// Only the last unrecognised value is remembered, so the warning repeats if the
				// property alternates between two bad values.
				if( !value.equals(warnedAbout) ) {
					warnedAbout = value;
					log.warn(PROPERTY + "=" + value
							+ " names none of 'none', 'word' and 'all'; using none");
				}
				return NONE;
			}
			return mode;
		}
		return NONE;
	}
}
