/*
 * The comments extensible part (commentsExtensible.xml), bound to the w16cex classes with its own
 * JAXB context. docx4j does not know this part, so it loads it as a plain part; of(main) finds
 * that part through the main document's relationships, reads it and puts this bound part in its
 * place, so changes to the rows are saved.
 */
package org.docx4j.openpackaging.parts.WordprocessingML;

import java.io.ByteArrayInputStream;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.w16cex.CTCommentsExtensible;
import org.docx4j.w16cex.ObjectFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommentsExtensiblePart extends JaxbXmlPart<CTCommentsExtensible> {

	private static final Logger log = LoggerFactory.getLogger(CommentsExtensiblePart.class);

	public static final String RELATIONSHIP_TYPE = "http://schemas.microsoft.com/office/2018/08/relationships/commentsExtensible";
	public static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtensible+xml";

	private static JAXBContext context;

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(ObjectFactory.class);
		}
		return context;
	}

	public CommentsExtensiblePart(PartName partName) throws InvalidFormatException, JAXBException {
		super(partName, context());
		setContentType(new org.docx4j.openpackaging.contenttype.ContentType(CONTENT_TYPE));
		setRelationshipType(RELATIONSHIP_TYPE);
	}

	/** The main document's comments extensible part, or null when it has none or it cannot be read. */
	public static CommentsExtensiblePart of(MainDocumentPart main) {
		RelationshipsPart rels = main.getRelationshipsPart(false);
		Relationship rel = rels == null ? null : rels.getRelationshipByType(RELATIONSHIP_TYPE);
		Part p = rel == null ? null : rels.getPart(rel);
		if (p == null || p instanceof CommentsExtensiblePart) {
			return (CommentsExtensiblePart) p;
		}
		try {
			byte[] bytes;
			if (p instanceof org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart) {
				bytes = ((BinaryPart) p).getBytes();
			} else if (p instanceof XmlPart) {
				bytes = XmlUtils.w3CDomNodeToString(((XmlPart) p).getDocument()).getBytes("UTF-8");
			} else if (p instanceof JaxbXmlPart) {
				bytes = ((JaxbXmlPart<?>) p).getXML().getBytes("UTF-8");
			} else {
				return null;
			}
			CommentsExtensiblePart bound = new CommentsExtensiblePart(p.getPartName());
			bound.setJaxbElement((CTCommentsExtensible) XmlUtils.unwrap(
					context().createUnmarshaller().unmarshal(new ByteArrayInputStream(bytes))));
			bound.setPackage(p.getPackage());
			bound.setOwningRelationshipPart(p.getOwningRelationshipPart());
			bound.getSourceRelationships().addAll(p.getSourceRelationships());
			p.getPackage().getParts().put(bound);
			return bound;
		} catch (JAXBException | Docx4JException | java.io.IOException | RuntimeException e) {
			log.warn("Comments extensible part " + p.getPartName() + " not read: " + e.getMessage());
			return null;
		}
	}
}
