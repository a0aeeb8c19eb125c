/*
 * What a branch of an mc:AlternateContent is chosen for.
 */
package org.docx4j.jaxb;

public enum McPurpose {
	/** the branch whose content a reader shows as text */
	TEXT
}
