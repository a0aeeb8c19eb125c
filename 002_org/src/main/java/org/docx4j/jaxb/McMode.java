/*
 * Which branches of an mc:AlternateContent a walk enters: every branch, or only the one a reader
 * picks (see McSelection).
 */
package org.docx4j.jaxb;

public enum McMode {
	/** every Choice and the Fallback */
	ALL,
	/** only the branch a reader picks: the first understood Choice, else the Fallback */
	READ
}
