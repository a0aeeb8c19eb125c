/**
 * Elements and attributes of the comments extensible part (w16cex) bind to this namespace.
 */
@XmlSchema(namespace = "http://schemas.microsoft.com/office/word/2018/wordml/cex",
		elementFormDefault = XmlNsForm.QUALIFIED, attributeFormDefault = XmlNsForm.QUALIFIED)
package org.docx4j.w16cex;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
