/*
 * Factory for the w16cex classes, also the entry of their JAXB context.
 */
package org.docx4j.w16cex;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public CTCommentsExtensible createCTCommentsExtensible() {
		return new CTCommentsExtensible();
	}

	public CTCommentExtensible createCTCommentExtensible() {
		return new CTCommentExtensible();
	}
}
