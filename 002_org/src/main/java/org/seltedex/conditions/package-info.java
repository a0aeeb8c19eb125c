/**
 * Binds this package's JAXB elements to the conditions namespace, qualified.
 */
@XmlSchema(namespace = "http://seltedex.org/conditions", elementFormDefault = XmlNsForm.QUALIFIED)
package org.seltedex.conditions;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
