/*
 * Names the two ways a conversion treats faults, maps each to and from its property spelling, and
 * chooses one from the docx4j properties. The errorHandling property takes precedence over the
 * older Lossy flag, and without either the mode is best-effort. ConversionReport uses
 * fromProperties when it is given no handling, and compares against STRICT when it judges whether
 * a fault is fatal.
 */
package org.docx4j.convert.out;

import java.util.Locale;

import org.docx4j.Docx4jProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What docx4j does when carrying on would leave something out of the output.
 *
 * <ul>
 *   <li>{@link #BEST_EFFORT} (the default): reports the fault and carries on. The element that broke does not go out,
 *       and {@link ConversionReport#leavesOut(String)} says that it did not.</li>
 *   <li>{@link #STRICT}: reports the fault and makes it fatal, so that {@link ConversionReport#checkComplete()} throws.</li>
 * </ul>
 *
 * <ul>
 *   <li>{@code docx4j.convert.out.errorHandling=best-effort}: report everything and drop what breaks. The default.</li>
 *   <li>{@code docx4j.convert.out.errorHandling=strict}: report everything and throw on anything left out.</li>
 * </ul>
 *
 * <p>{@code docx4j.Convert.Out.Lossy} is still read: {@code false} means strict. {@code errorHandling}, when present,
 * decides. Without either, best-effort.
 */
public enum ErrorHandling {

	/** Report the fault and carry on: the default. */
	BEST_EFFORT("best-effort"),

	/** Report everything; a fault left out is fatal. */
	STRICT("strict");

	public static final String PROPERTY = "docx4j.convert.out.errorHandling";
	/** The older property, still read: {@code false} means strict. */
	static final String LOSSY_PROPERTY = "docx4j.Convert.Out.Lossy";

	private static final Logger log = LoggerFactory.getLogger(ErrorHandling.class);

	private final String value;

	ErrorHandling(String value) {
		this.value = value;
	}

	/** The property's spelling of this: {@code strict} or {@code best-effort}. */
	public String value() { return value; }

	/**
	 * Read off the property's spelling, case-insensitively and trimmed. {@code null} when it names neither.
	 */
	public static ErrorHandling fromValue(String value) {
		if (value == null)
			return null;
		// Trimmed and lower-cased with Locale.ROOT, so " Strict " gives STRICT, while
		// "best_effort" matches nothing and gives null.
		String v = value.trim().toLowerCase(Locale.ROOT);
		for (ErrorHandling h : values()) {
			if (h.value.equals(v))
				return h;
		}
		return null;
	}

	/**
	 * The {@code errorHandling} property decides; otherwise {@code docx4j.Convert.Out.Lossy=false} makes it strict;
	 * otherwise best-effort. An unknown spelling of {@code errorHandling} is held as best-effort, with a warning.
	 */
	public static ErrorHandling fromProperties() {
		String value = Docx4jProperties.getProperty(PROPERTY);
		// A blank value counts as absent, and the legacy flag decides.
		if (value != null && !value.trim().isEmpty()) {
			ErrorHandling handling = fromValue(value);
			if (handling != null)
				return handling;
			// An unknown spelling returns best-effort without consulting the legacy flag.
			log.warn(PROPERTY + "=" + value + " names neither " + BEST_EFFORT + " nor " + STRICT + ": " + BEST_EFFORT);
			return BEST_EFFORT;
		}
		String legacy = Docx4jProperties.getProperty(LOSSY_PROPERTY);
		// Only "false", in any case and trimmed, makes it strict; a missing value, "no" or
		// anything else stays best-effort.
		boolean lossy = legacy == null || !"false".equalsIgnoreCase(legacy.trim());
		return lossy ? BEST_EFFORT : STRICT;
	}

	@Override
	public String toString() {
		// Returns the property spelling, so logs and ConversionReport.toString show "strict" or
		// "best-effort".
		return value;
	}
}
