/*
 * Thrown when a resource limit stops the work (depth, size or count). in and stackOverflowIn
 * find such an abort in a cause chain.
 */
package org.docx4j.openpackaging.exceptions;

import java.util.IdentityHashMap;
import java.util.Map;

public class LimitExceededException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LimitExceededException(String message) {
		super(message);
	}

	/** The first LimitExceededException in the cause chain of t, or null. */
	public static LimitExceededException in(Throwable t) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<>();
		for (Throwable c = t; c != null && seen.put(c, Boolean.TRUE) == null; c = c.getCause()) {
			if (c instanceof LimitExceededException) {
				return (LimitExceededException) c;
			}
		}
		return null;
	}

	/** The first StackOverflowError in the cause chain of t, or null. */
	public static StackOverflowError stackOverflowIn(Throwable t) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<>();
		for (Throwable c = t; c != null && seen.put(c, Boolean.TRUE) == null; c = c.getCause()) {
			if (c instanceof StackOverflowError) {
				return (StackOverflowError) c;
			}
		}
		return null;
	}
}
