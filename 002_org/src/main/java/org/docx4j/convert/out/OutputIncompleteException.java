/*
 * Signals the fatal entry that a report's checkComplete found, building its message from the
 * entry's code, its detail and a note on the producer. The two constructors differ only in where
 * that note comes from.
 */
package org.docx4j.convert.out;

import org.docx4j.openpackaging.exceptions.Docx4JRuntimeException;

/**
 * Thrown for a fatal fault in a conversion's {@link ConversionReport}. Names the code and detail of the entry that holds
 * the fault, a note on the document's producer, and carries the exception that was thrown, when there was one.
 */
public class OutputIncompleteException extends Docx4JRuntimeException {

	/**
	 * Transient, so a deserialized exception returns null from getEntry.
	 */
	private final transient ConversionReport.Entry entry;

	/** Takes its producer note from the report bound to this thread, if any. */
	public OutputIncompleteException(final ConversionReport.Entry entry, final Throwable cause) {
		// The note is read from the thread's bound report at construction; thrown outside a
		// binding, the message carries no note.
		this(entry, cause, noteOfCurrent());
	}

	private static String noteOfCurrent() {
		ConversionReport r = ConversionReport.current();
		return r == null ? "" : r.producerNote();
	}

	/**
	 * @param cause The exception behind the fault, or null when there was none
	 * @param producerNote The report's {@link ConversionReport#producerNote()}, appended to the message; null appends nothing
	 */
	public OutputIncompleteException(final ConversionReport.Entry entry, final Throwable cause, final String producerNote) {
		// The entry must not be null. Code render.element.failed with an empty detail and a null
		// note gives the message "render.element.failed".
		super(entry.getCode() + (entry.getDetail().isEmpty() ? "" : ": " + entry.getDetail()) + (producerNote == null ? "" : producerNote),
				cause);
		this.entry = entry;
	}

	public ConversionReport.Entry getEntry() {
		return entry;
	}
}
