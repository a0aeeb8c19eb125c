package org.docx4j.model.images;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the Apache XML Graphics {@value #NO_SOURCE_REUSE} system property
 * to {@code true} when it has not been set, so image sources are not
 * reused by the image loader.
 */
public final class XmlGraphicsImageStreams {

	private static final Logger log = LoggerFactory.getLogger(XmlGraphicsImageStreams.class);

	/** The xmlgraphics-commons system property. */
	public static final String NO_SOURCE_REUSE =
			"org.apache.xmlgraphics.image.loader.impl.AbstractImageSessionContext.no-source-reuse";

	static {
		try {
			// never override an explicit setting in either direction
			if (System.getProperty(NO_SOURCE_REUSE) == null) {
				System.setProperty(NO_SOURCE_REUSE, "true");
			}
		} catch (SecurityException e) {
			log.debug("Couldn't set " + NO_SOURCE_REUSE + ": " + e.getMessage());
		}
	}

	/** Triggers the static initialisation of this class. */
	public static void init() {}

	private XmlGraphicsImageStreams() {}
}
