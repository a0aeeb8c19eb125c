/*
 * What loading does with mc:AlternateContent: keep the markers, or splice the chosen branch in.
 */
package org.docx4j.jaxb;

public enum McLoadMode {
	KEEP,
	RESOLVE
}
