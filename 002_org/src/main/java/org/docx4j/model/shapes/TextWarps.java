/*
 * Loads the preset text-warp geometries at most once and caches them: get() parses the classpath
 * XML resource and wraps the element children of each root child in a new a:custGeom element. It
 * unmarshals that element with JAXB into a CTCustomGeometry2D, keyed by the child's local name.
 * The map is kept in a static field under the class lock, and any failure is logged, keeping
 * whatever was parsed before it.
 */
package org.docx4j.model.shapes;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jakarta.xml.bind.JAXBElement;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTCustomGeometry2D;
import org.docx4j.jaxb.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The prstTxWarp definitions, read once from docx4j-core's presetTextWarpDefinitions.xml: each
 * child of its root is named after a warp and holds the avLst, gdLst and pathLst of a custom
 * geometry.
 */
final class TextWarps {

	private static final Logger log = LoggerFactory.getLogger(TextWarps.class);

	private static final String RESOURCE = "org/docx4j/model/shapes/presetTextWarpDefinitions.xml";
	private static final String DML = "http://schemas.openxmlformats.org/drawingml/2006/main";

	/**
	 * Null until the first get(); once set it is never reset, so a failed load is not retried.
	 */
	private static Map<String, CTCustomGeometry2D> warps;

	private TextWarps() {
	}

	/** The warps by name; empty when the resource can't be read. */
	static synchronized Map<String, CTCustomGeometry2D> get() {
		// The synchronized method and this check together make every caller share one parse per
		// class loader.
		if (warps != null) return warps;
		Map<String, CTCustomGeometry2D> m = new LinkedHashMap<>();
		try (InputStream is = TextWarps.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Needed so getLocalName() returns the warp name used as the key; without namespace
			// awareness it returns null.
			f.setNamespaceAware(true);
			Document d = f.newDocumentBuilder().parse(is);
			for (Node n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) continue;
				// The wrapper is created in the parsed document so the cloned children can be
				// appended to it.
				Element geometry = d.createElementNS(DML, "a:custGeom");
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
					// Only elements are copied, so whitespace text between them is skipped.
					if (c instanceof Element) geometry.appendChild(c.cloneNode(true));
				}
				Object o = XmlUtils.unmarshal(geometry, Context.jc, CTCustomGeometry2D.class);
				// The unmarshal result may come wrapped in a JAXBElement, so it is unwrapped here.
				// A repeated name replaces the earlier geometry but keeps its first position.
				m.put(n.getLocalName(), (CTCustomGeometry2D) (o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o));
			}
		} catch (Exception e) {
			log.error("Couldn't read the text warps " + RESOURCE + ": " + e.getMessage(), e);
		}
		warps = Collections.unmodifiableMap(m);
		return warps;
	}
}
