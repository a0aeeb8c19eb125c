package org.docx4j.model.color;

import org.docx4j.Docx4jProperties;

/**
 * The theme that stands in for a document's missing theme part: a classpath resource, and the
 * latin faces of its major and minor fonts. Each may be set with a docx4j property.
 */
public final class DefaultTheme {

	private final String resource;
	private final String majorLatin;
	private final String minorLatin;

	private DefaultTheme(String resource, String majorLatin, String minorLatin) {
		this.resource = resource;
		this.majorLatin = majorLatin;
		this.minorLatin = minorLatin;
	}

	/** The default theme as the docx4j properties configure it now. */
	public static DefaultTheme get() {
		return new DefaultTheme(
				Docx4jProperties.getProperty("docx4j.model.color.DefaultTheme.resource",
						"org/docx4j/model/color/default-theme.xml"),
				Docx4jProperties.getProperty("docx4j.model.color.DefaultTheme.majorLatin", "Calibri Light"),
				Docx4jProperties.getProperty("docx4j.model.color.DefaultTheme.minorLatin", "Calibri"));
	}

	/** The theme's classpath resource name. */
	public String resource() {
		return resource;
	}

	/** The latin face of the theme's major (heading) font. */
	public String majorLatin() {
		return majorLatin;
	}

	/** The latin face of the theme's minor (body) font. */
	public String minorLatin() {
		return minorLatin;
	}
}
