package org.docx4j;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Body;

/** Documents the tests build in code. */
public final class TestPackages {

	public static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	private TestPackages() {
	}

	/** A package whose body holds the given w:body content. */
	public static WordprocessingMLPackage pkg(String body) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		Body b = (Body) XmlUtils.unwrap(XmlUtils.unmarshalString("<w:body " + W + ">" + body + "</w:body>"));
		pkg.getMainDocumentPart().getContent().addAll(b.getContent());
		return pkg;
	}
}
