/**
 * Binds this package's JAXB elements to the components namespace, qualified.
 */
@XmlSchema(namespace = "http://seltedex.org/components", elementFormDefault = XmlNsForm.QUALIFIED)
package org.seltedex.components;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
