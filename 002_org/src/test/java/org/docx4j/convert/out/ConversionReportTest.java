/*
 * Checks that a ConversionReport gathers entries only while bound, merges repeats, and differs
 * between best-effort and strict handling, and that codeFor classifies a failure by its cause
 * chain.
 */
package org.docx4j.convert.out;

import static org.junit.jupiter.api.Assertions.*;

import org.docx4j.openpackaging.exceptions.LimitExceededException;
import org.junit.jupiter.api.Test;

class ConversionReportTest {

	@Test
	void reportsWhileBoundAndThrowsWhenStrict() {
		// No report is bound yet, so this is dropped; the later count of one entry shows it was
		// not kept.
		ConversionReport.report(ConversionReport.ELEMENT_FAILED, "unbound: ignored");
		// Surrounding spaces and mixed case are accepted here, while the underscore form at the
		// end yields null.
		ConversionReport report = new ConversionReport(ErrorHandling.fromValue(" Best-Effort "));
		try (ConversionReport.Binding b = report.bind()) {
			assertSame(report, ConversionReport.current());
			ConversionReport.report(ConversionReport.ELEMENT_FAILED, "a shape");
			ConversionReport.report(ConversionReport.ELEMENT_FAILED, "a shape");
		}
		assertNull(ConversionReport.current());
		assertEquals(1, report.getEntries().size());
		// The two identical reports merged into one entry counting 2.
		assertEquals(2, report.getEntries().get(0).getCount());
		assertFalse(report.isComplete());
		report.checkComplete(); // best effort: no throw

		ConversionReport strict = new ConversionReport(ErrorHandling.STRICT);
		try (ConversionReport.Binding b = strict.bind()) {
			ConversionReport.leftOut(ConversionReport.ELEMENT_FAILED, "a picture");
		}
		assertThrows(OutputIncompleteException.class, strict::checkComplete);

		// codeFor finds the limit exception one cause down; with neither cause present, the given
		// fallback "x" comes back.
		Exception wrapped = new RuntimeException(new LimitExceededException("too deep"));
		assertEquals(ConversionReport.LIMIT_EXCEEDED, ConversionReport.codeFor(wrapped, "x"));
		assertEquals(ConversionReport.STACK_OVERFLOW, ConversionReport.codeFor(new RuntimeException(new StackOverflowError()), "x"));
		assertEquals("x", ConversionReport.codeFor(new RuntimeException(), "x"));
		assertNull(ErrorHandling.fromValue("best_effort"));
	}
}
