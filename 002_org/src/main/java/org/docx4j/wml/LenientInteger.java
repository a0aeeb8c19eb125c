package org.docx4j.wml;

/**
 * Brackets a marshal during which integer values read out of range would be reported.
 *
 * <p>docx4j's JAXB classes convert integers with their own fixed adapters, which keep no raw
 * out-of-range value, so there is nothing to report: both calls do nothing, and an inspection
 * sees only the values docx4j could convert.</p>
 */
public final class LenientInteger {

	private LenientInteger() {
	}

	/** Opens a report around a marshal. */
	public static void beginReport() {
	}

	/** Closes the report opened by {@link #beginReport()}. */
	public static void endReport() {
	}
}
