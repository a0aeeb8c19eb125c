/**
 * Binds this package's JAXB elements to the data hierarchy namespace, qualified.
 */
@XmlSchema(namespace = "http://seltedex.org/SmartArt/DataHierarchy", elementFormDefault = XmlNsForm.QUALIFIED)
package org.seltedex.SmartArt.dataHierarchy;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
