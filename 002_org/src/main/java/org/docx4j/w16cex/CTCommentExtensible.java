/*
 * w16cex:commentExtensible: a comment's durable id and the UTC time it was made.
 */
package org.docx4j.w16cex;

import javax.xml.datatype.XMLGregorianCalendar;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the two fields directly, so the getters and setters below play no
 * part in reading or writing the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CT_CommentExtensible")
public class CTCommentExtensible {

	@XmlAttribute(name = "durableId", required = true)
	protected String durableId;

	/**
	 * With attributeFormDefault QUALIFIED in this package, both attributes carry the w16cex
	 * namespace; a null dateUtc is simply left out when marshalled.
	 */
	@XmlAttribute(name = "dateUtc")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar dateUtc;

	public String getDurableId() {
		return durableId;
	}

	public void setDurableId(String value) {
		this.durableId = value;
	}

	public XMLGregorianCalendar getDateUtc() {
		return dateUtc;
	}

	public void setDateUtc(XMLGregorianCalendar value) {
		this.dateUtc = value;
	}
}
