package org.docx4j.model.math;

/**
 * An Office Math element the LaTeX converter does not handle.
 */
public class OmmlMathException extends Exception {

	private static final long serialVersionUID = 1L;

	public OmmlMathException(String message) {
		super(message);
	}
}
