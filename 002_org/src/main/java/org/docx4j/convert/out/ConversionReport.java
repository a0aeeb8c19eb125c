/*
 * Collects the faults of one conversion as entries in an insertion-ordered map, merging repeats of
 * the same code, detail and left-out flag into one counted entry. When an entry is created, the
 * error handling fixes whether it is fatal. Faulting code reaches the report through a
 * thread-local: bind() installs it, and closing the returned Binding restores the previous one, so
 * the static report, leftOut and warn helpers record nothing when no report is bound.
 * checkComplete turns the earliest fatal entry into an OutputIncompleteException, adding a note on
 * the producer read from docProps/app.xml. Access to the map is synchronized on the report.
 */
package org.docx4j.convert.out;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.docProps.extended.Properties;
import org.docx4j.openpackaging.exceptions.LimitExceededException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.DocPropsExtendedPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What went wrong during a conversion, as opposed to what went out.
 * 
 * <p>The report binds itself to the thread with {@link #bind()}. A place that faults announces into the current report without
 * being handed one; without a report bound, the announcement does nothing. Closing the binding restores whatever was bound before,
 * so that conversions may nest and an outer report is not severed by an inner one.
 * 
 * <p>Under {@link ErrorHandling#BEST_EFFORT} a fault left out of the output is recorded and the conversion carries on; under
 * {@link ErrorHandling#STRICT} every fault left out is fatal, and {@link #checkComplete()} throws for the first of them.
 */
public final class ConversionReport {
    
	/**
	 * An element the renderer failed on.
	 */
	public static final String ELEMENT_FAILED = "render.element.failed";
	/**
	 * Preprocessing before the rendering failed.
	 */
	public static final String PREPROCESS_FAILED = "render.preprocess.failed";
	/**
	 * A limit in docx4j stopped the work, as a {@link LimitExceededException}.
	 */
	public static final String LIMIT_EXCEEDED = "render.limit.exceeded";
	/**
	 * The thread ran out of stack. Fatal whatever the error handling.
	 */
	public static final String STACK_OVERFLOW = "render.limit.stack_overflow";

	/**
	 * The code for a fault: {@link #STACK_OVERFLOW} or {@link #LIMIT_EXCEEDED} when {@link LimitExceededException} finds one
	 * behind it, otherwise {@code fallback}.
	 */
	public static String codeFor(final Throwable t, final String fallback) {
		// The stack overflow lookup runs first, so a throwable for which both lookups find
		// something is coded STACK_OVERFLOW, which isFatal treats as fatal even under best-effort.
		if (LimitExceededException.stackOverflowIn(t) != null)
			return STACK_OVERFLOW;
		// With neither found, the caller's code stands: codeFor(t, ELEMENT_FAILED) returns
		// ELEMENT_FAILED.
		return LimitExceededException.in(t) != null ? LIMIT_EXCEEDED : fallback;
	}

	/** The codes {@link #report(String, String)} records as left out of the output. Others are reported, and visible in the
	 *  log, but not counted as missing. */
	private static final Set<String> LEAVE_OUT = new HashSet<>(Arrays.asList(ELEMENT_FAILED, "render.shape.child_not_drawn",
			"render.shape.vml_not_drawn", "render.smartart.not_drawn", "render.smartart.no_engine", "render.smartart.broken",
			"render.wordart.content", "render.picture.missing", "render.picture.linked", PREPROCESS_FAILED, LIMIT_EXCEEDED,
			STACK_OVERFLOW));

	/**
	 * One code, in one shape. Repeats are counted, not repeated.
	 */
	public static final class Entry {
		private final String code;
		private final String detail;
		private final boolean leftOut;
		/**
		 * Fixed when the entry is created: add makes fatal true only when leftOut is also true.
		 */
		private final boolean fatal;
		/** The thrown cause, when there was one. Not compared, not printed. */
		private final transient Throwable cause;
		/**
		 * Starts at 1 for the first report, and add increments it under the report's lock for each
		 * repeat; getCount reads it without that lock.
		 */
		private int count = 1;

		Entry(final String code, final String detail, final boolean leftOut, final boolean fatal, final Throwable cause) {
			this.code = code;
			// Null becomes empty here, just as add's key maps null to empty, so toString and the
			// exception message only need to test isEmpty.
			this.detail = detail == null ? "" : detail;
			this.leftOut = leftOut;
			this.fatal = fatal;
			this.cause = cause;
		}

		/** The exception being reported, or {@code null} when none was given. */
		public Throwable getCause() { return cause; }
		public String getCode() { return code; }
		/** The part, the id, what was seen. Empty when none was given. */
		public String getDetail() { return detail; }
		public boolean isLeftOut() { return leftOut; }
		/** Whether this fault makes {@link ConversionReport#checkComplete()} throw. */
		public boolean isFatal() { return fatal; }
		public int getCount() { return count; }

		@Override
		public String toString() {
			// For example, code render.picture.missing, detail rId5, count 3 and left out give
			// "render.picture.missing: rId5 (3 times) [left out]"; neither fatal nor cause
			// appears.
			return code + (detail.isEmpty() ? "" : ": " + detail)
					+ (count > 1 ? " (" + count + " times)" : "") + (leftOut ? " [left out]" : "");
		}
	}

	private static final Logger log = LoggerFactory.getLogger(ConversionReport.class);

	private final ErrorHandling handling;
	/**
	 * Insertion order is what makes getFirstFatal return the earliest fatal fault and getEntries
	 * list faults in the order they were first reported.
	 */
	private final Map<String, Entry> entries = new LinkedHashMap<>();
	/** What authored the package, when its docProps/app.xml said so: a suspected cause, not a checked fact. */
	private volatile String producer;

	/**
	 * A {@code null} handling adopts {@link ErrorHandling#fromProperties()}.
	 */
	public ConversionReport(final ErrorHandling handling) {
		// Resolved once, so property changes after construction do not affect this report.
		this.handling = handling == null ? ErrorHandling.fromProperties() : handling;
	}

	/** What this run does when a fault would leave something out: see {@link ErrorHandling}. */
	public ErrorHandling getErrorHandling() { return handling; }

	/**
	 * What authored the package, from its docProps/app.xml, null when it said nothing. A suspected cause for
	 * a fault, and only that.
	 */
	public String getProducer() { return producer; }

	/**
	 * Whether a producer was read and it is not Microsoft's.
	 */
	public boolean isProducerSuspected() {
		// Read once into a local because the volatile field can change between the null test and
		// startsWith.
		final String p = this.producer;
		return p != null && !p.startsWith("Microsoft");
	}

	/** Sets the producer, as read by {@link #producerOf(OpcPackage)}. */
	public void setProducer(final String producer) { this.producer = producer; }

	/**
	 * The producer as a note for messages: empty when none was read, a suspected cause when
	 * {@link #isProducerSuspected()}, otherwise just the producer.
	 */
	public String producerNote() {
		final String p = this.producer;
		if (p == null)
			return "";
		// Both notes start with a space so they can be appended directly after a message, as
		// OutputIncompleteException does.
		return isProducerSuspected()
				? " (suspected cause: " + p + ", the document's producer per its docProps/app.xml)"
				: " (the document's producer: " + p + ", per its docProps/app.xml)";
	}

	/**
	 * Reads the producer, application and version, off the package's docProps/app.xml, cut to 100 characters. Null can mean
	 * that no name was written, or that none could be read.
	 */
	public static String producerOf(final OpcPackage source) {
		// A null source, a missing part and any failure while reading all return null, the same
		// result as an unnamed producer.
		if (source == null)
			return null;
		try {
			final DocPropsExtendedPart part = source.getDocPropsExtendedPart();
			if (part == null)
				return null;
			final Properties p = part.getContents();
			// A blank application gives null even when a version is present.
			if (p == null || p.getApplication() == null || p.getApplication().trim().isEmpty())
				return null;
			// The version is optional: application "Editor" and version " 2.1 " give "Editor 2.1".
			final String version = p.getAppVersion() == null ? "" : p.getAppVersion().trim();
			final String producer = p.getApplication().trim() + (version.isEmpty() ? "" : " " + version);
			// A longer name keeps its first 100 characters and gains an ellipsis, so the result
			// can be 101 characters long.
			return producer.length() > 100 ? producer.substring(0, 100) + "…" : producer;
		} catch (final Exception | LinkageError e) {
			// LinkageError is caught as well, so a class that fails to load while the part is read
			// costs only the producer note, logged at debug level.
			log.debug("docProps/app.xml not read for the producer: " + e.getMessage());
			return null;
		}
	}

	/** Whether {@code code} would be fatal by this report's standard: any in strict mode, a stack overflow always. */
	public boolean isFatal(final String code) { return handling == ErrorHandling.STRICT || STACK_OVERFLOW.equals(code); }

	public synchronized List<Entry> getEntries() {
		// The copy is taken under the lock so callers can iterate while other threads add; the
		// entries themselves are shared, and their counts can still rise.
		return Collections.unmodifiableList(new ArrayList<>(entries.values()));
	}

	/** What is missing from the output. */
	public synchronized List<Entry> getLeftOut() {
		final List<Entry> out = new ArrayList<>();
		for (final Entry e : entries.values()) {
			if (e.leftOut)
				out.add(e);
		}
		return Collections.unmodifiableList(out);
	}

	/** Whether nothing was left out of the output. */
	public boolean isComplete() {
		// Counts every left-out entry whether or not it is fatal, so under best-effort a report
		// can be incomplete while checkComplete passes.
		return getLeftOut().isEmpty();
	}

	/** The first fatal fault reported, {@code null} when there is none. */
	public synchronized Entry getFirstFatal() {
		for (final Entry e : entries.values()) {
			if (e.fatal)
				return e;
		}
		return null;
	}

	/**
	 * Throws an {@link OutputIncompleteException} for the first fatal fault reported, if any. Changes nothing about the report.
	 */
	public void checkComplete() {
		// Only left-out entries can be fatal, so under best-effort this throws only for a stack
		// overflow that was reported as left out.
		Entry first = getFirstFatal();
		if (first != null)
			throw new OutputIncompleteException(first, first.cause, producerNote());
	}

	/** Reports a fault. Returns the entry it landed in. */
	public Entry add(final String code, final String detail, final boolean leftOut) {
		return add(code, detail, leftOut, null);
	}

	/**
	 * Reports a fault together with the exception that raised it (see {@link Entry#getCause()}). A repeat of the same code,
	 * detail and leftOut is counted, and keeps the cause of the first.
	 */
	public synchronized Entry add(final String code, final String detail, final boolean leftOut, final Throwable cause) {
		// Code, detail and flag joined by NUL characters: ("x", "d", true) gives "x\0d\0true", so
		// the same code and detail reported once as left out and once not make two entries.
		final String key = code + "\0" + (detail == null ? "" : detail) + "\0" + leftOut;
		Entry e = entries.get(key);
		if (e != null) {
			// A repeat keeps the first entry's cause and fatal flag; a later cause is dropped.
			e.count++;
			return e;
		}
		// Fatality is judged now, from this report's handling: a fault that is not left out is
		// never fatal, even under strict mode or for a stack overflow.
		e = new Entry(code, detail, leftOut, leftOut && isFatal(code), cause);
		entries.put(key, e);
		return e;
	}

	@Override
	public synchronized String toString() {
		return "ConversionReport[" + handling + (producer == null ? "" : ", producer " + producer) + ", " + entries.values() + "]";
	}

	// ----- binding to the conversion in progress ---------------------------------------------------------------------------------

	private static final ThreadLocal<ConversionReport> CURRENT = new ThreadLocal<>();

	/** The report bound to this thread, or null when none is. */
	public static ConversionReport current() {
		return CURRENT.get();
	}

	/**
	 * Reports a fault into the report bound to this thread, as left out when its code is one that leaves out. Without one
	 * bound it does nothing.
	 */
	public static void report(final String code, final String detail) {
		// With no report bound, nothing is recorded. LEAVE_OUT decides the flag: ELEMENT_FAILED is
		// recorded as left out and is therefore fatal under strict mode, while a code outside the
		// set never is.
		final ConversionReport r = CURRENT.get();
		if (r != null)
			r.add(code, detail, LEAVE_OUT.contains(code));
	}

	/** Says that something is missing from the output. */
	public static void leftOut(final String code, final String detail) {
		leftOut(code, detail, null);
	}

	/** Says what is missing from the output, with the exception that cost it. */
	public static void leftOut(final String code, final String detail, final Throwable cause) {
		// Marks the entry as left out whatever LEAVE_OUT says about the code.
		final ConversionReport r = CURRENT.get();
		if (r != null)
			r.add(code, detail, true, cause);
	}

	/** Logs a fault, and reports it. */
	public static void warn(final Logger log, final String code, final String detail) {
		// The log line is written even when no report is bound.
		log.warn(code + ": " + detail);
		report(code, detail);
	}

	/** As {@link #warn(Logger, String, String)}, carrying the throwable into the log. */
	public static void warn(final Logger log, final String code, final String detail, final Throwable t) {
		// The throwable reaches only the log; the report's entry has no cause.
		log.warn(code + ": " + detail, t);
		report(code, detail);
	}

	/** Logs a fault left out of the output, and reports it as such. */
	public static void warnLeftOut(final Logger log, final String code, final String detail) {
		log.warn(code + ": " + detail);
		leftOut(code, detail);
	}

	/** As {@link #warnLeftOut(Logger, String, String)}, carrying the throwable into the log and the cause into the report. */
	public static void warnLeftOut(final Logger log, final String code, final String detail, final Throwable t) {
		log.warn(code + ": " + detail, t);
		leftOut(code, detail, t);
	}

	/** Whether {@link #report(String, String)} records {@code code} as left out. */
	public static boolean leavesOut(final String code) { return LEAVE_OUT.contains(code); }

	// ----- the bracket -----------------------------------------------------------------------------------------------------------

	/**
	 * The binding of a report to the calling thread. Closing it restores whatever report was bound before.
	 */
	public static final class Binding implements AutoCloseable {
		/**
		 * The report that was bound when bind() ran, possibly null.
		 */
		private final ConversionReport previous;

		private Binding(final ConversionReport previous) {
			this.previous = previous;
		}

		@Override
		public void close() {
			// remove rather than set(null) leaves the thread with no entry at all. Bindings must
			// close in the reverse order of bind, or an outdated report is restored.
			if (previous == null)
				CURRENT.remove();
			else
				CURRENT.set(previous);
		}
	}

	/** Binds this report to the calling thread until the returned binding is closed. */
	public Binding bind() {
		// The previous report is captured before this one is installed; use the returned binding
		// in try-with-resources so that it is always restored.
		final Binding b = new Binding(CURRENT.get());
		CURRENT.set(this);
		return b;
	}
}
