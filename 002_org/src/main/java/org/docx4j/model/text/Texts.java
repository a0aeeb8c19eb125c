/*
 * Builds an Extractor for each way of rendering text and runs it, picking the mode from what the
 * caller supplies. A known package gives VIEW, content or a part without a WordprocessingMLPackage
 * gives PLANLESS, and an already resolved package gives RESOLVED. Every entry point swaps null
 * options for a fresh TextOptions and calls checkImplemented before the extractor is created.
 * Whole packages go through extract(), while single parts and content go through extract with a
 * story, an address root and the source part. The address map reuses a package extraction by
 * handing the extractor an identity map to fill.
 */
package org.docx4j.model.text;

import java.util.IdentityHashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.Docx4JRuntimeException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

/**
 * Entry points for rendering content as text.
 *
 * {@code of(...)} renders a whole package, a single story part or bare
 * content as a {@link TextResult}. {@link #plainText(WordprocessingMLPackage, TextOptions)}
 * joins a package's result with {@link PlainText};
 * {@link #addresses(WordprocessingMLPackage, TextOptions)} maps each content
 * node to the address it was rendered at; {@link #normalize(String)} gives a
 * formatting-blind comparison key.
 */
public final class Texts {

	/**
	 * Private constructor, since the class only offers static methods.
	 */
	private Texts() {
	}

	public static TextResult of(WordprocessingMLPackage pkg) {
		return of( pkg, new TextOptions() );
	}

	public static TextResult of(WordprocessingMLPackage pkg, TextOptions options) {
		if( pkg == null ) {
			throw new IllegalArgumentException("No package");
		}
		TextOptions o = ( options == null ? new TextOptions() : options );
		o.checkImplemented();

		TextResult result = new Extractor( pkg, o, Extractor.Mode.VIEW ).extract();
		// With inspect on, the counts from Inspect.counts for the same package and options are
		// added through withCounts; otherwise the extraction result is returned as is.
		return o.isInspect()? result.withCounts(Inspect.counts(pkg, o)) : result;
	}

	/**
	 * Renders a single story part (main document, header or footer). A part
	 * outside a WordprocessingMLPackage is rendered without a plan.
	 */
	public static TextResult of(Part part, TextOptions options) {
		TextOptions o = (options == null ? new TextOptions() : options);
		o.checkImplemented();
		// A part with no package, or one that is not a WordprocessingMLPackage, leaves pkg null
		// and selects PLANLESS mode. A null part fails here with NullPointerException.
		WordprocessingMLPackage pkg =
				part.getPackage() instanceof WordprocessingMLPackage ? (WordprocessingMLPackage) part.getPackage(): null;
		Extractor.Mode mode = pkg == null ? Extractor.Mode.PLANLESS : Extractor.Mode.VIEW;
		// Each story gets its own address root: "body" for the main document, and "header:" or
		// "footer:" plus rId's result. For example, "header:rId7" appears when the main document's
		// relationship rId7 targets this header.
		if (part instanceof MainDocumentPart ){
			return new Extractor( pkg, o, mode )
					.extract(readable((MainDocumentPart)part), TextBlock.Story.MAIN, "body", part);
		}
		if (part instanceof HeaderPart ){
			return new Extractor( pkg, o, mode )
					.extract(readable((HeaderPart)part), TextBlock.Story.HEADER, "header:" + rId(pkg, part), part);
		}
		if (part instanceof FooterPart ){
			return new Extractor( pkg, o, mode )
					.extract(readable((FooterPart)part), TextBlock.Story.FOOTER, "footer:" + rId(pkg, part), part);
		}
		// Any other part type, such as a styles part, is rejected.
		throw new IllegalArgumentException("Not a story part: " + part.getPartName()
				+ "; use Texts.of(package)");
	}

	/**
	 * Wraps the checked Docx4JException in an unchecked Docx4JRuntimeException with the same
	 * message and cause, so the public of(...) methods declare no checked exception.
	 */
	private static <E> E readable(
			JaxbXmlPart<E> part) {
		try {
			return part.getContents();
		} catch(Docx4JException e) {
			throw new Docx4JRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Renders the given content in the context of the package.
	 */
	public static TextResult of(WordprocessingMLPackage pkg, Object content, TextOptions options) {
		TextOptions o = ( options == null ? new TextOptions() : options );
		o.checkImplemented();
		// Uses VIEW mode even when pkg is null, with address root "content" and no source part.
		return new Extractor( pkg, o, Extractor.Mode.VIEW )
				.extract(content, TextBlock.Story.MAIN, "content", null);
	}

	/**
	 * Renders bare content without a package.
	 */
	public static TextResult of(Object content, TextOptions options) {
		TextOptions o = (options == null ? new TextOptions() : options);
		o.checkImplemented();
		return new Extractor(null, o, Extractor.Mode.PLANLESS)
				.extract(content, TextBlock.Story.MAIN, "content", null);
	}

	/**
	 * Maps every content node of the package to the address it was rendered
	 * at by {@link #of(WordprocessingMLPackage, TextOptions)} with the same
	 * options.
	 */
	public static Map<Object, String> addresses(WordprocessingMLPackage pkg, TextOptions options) {
		if (pkg == null){
			throw new IllegalArgumentException("No package");
		}
		TextOptions o = (options == null ? new TextOptions() : options);
		o.checkImplemented();
		// sources must be set before extract() runs so that the extractor fills it. An
		// IdentityHashMap keys nodes by reference, so two equal content objects at different
		// places keep separate entries.
		Extractor x = new Extractor(pkg, o, Extractor.Mode.VIEW);
		x.sources = new IdentityHashMap<>();
		x.extract();
		return x.sources;
	}

	/** Renders an already resolved package; the markup view is rejected. */
	public static TextResult ofResolved(WordprocessingMLPackage resolved, TextOptions options) {
		TextOptions o = ( options == null ? new TextOptions() : options );
		// The markup view is checked before checkImplemented, so a MARKUP request fails here with
		// this message first.
		if( o.getView() == TextView.MARKUP ) {
			throw new IllegalArgumentException("A resolved package has no markup view");
		}
		o.checkImplemented();

		// Unlike of(pkg, options), no inspect counts are added here.
		return new Extractor( resolved, o, Extractor.Mode.RESOLVED ).extract();
	}

	/**
	 * Renders the package and joins the result with {@link PlainText}.
	 */
	public static String plainText(WordprocessingMLPackage pkg, TextOptions options) {
		// Goes through of(pkg, options), so a null package is rejected and inspect counts are
		// added the same way.
		return PlainText.of( of( pkg, options ) );
	}

	/**
	 * A comparison key: CriticMarkup markers, whitespace and Markdown
	 * escape characters dropped.
	 */
	public static String normalize(String value) {
		if( value == null ) {
			// A null value yields an empty key rather than an exception.
			return "";
		}

		String v = value;
		// Strip CriticMarkup insertion, deletion and comment markers.
		v = v.replaceAll("\\{\\+\\+|\\+\\+}|\\{--|--}|\\{>>|<<}", "");
		// This second pass removes every whitespace character, every Unicode separator and the
		// characters * _ \ { } $. The markers must go first: "{++a b++}" becomes "a b", then "ab".
		// Run the other way round, "{++a++}" would lose its braces and keep "++a++".
		return v.replaceAll("[\\s\\p{Z}*_\\\\{}$]", "");
	}

	/**
	 * The id of the main document's relationship to the part, else the
	 * part name.
	 */
	private static String rId(WordprocessingMLPackage pkg, Part part) {
		// Without a package or a main document there are no relationships to search, so the part
		// name, such as /word/header1.xml, is used.
		if( pkg == null || pkg.getMainDocumentPart() == null ) {
			return part.getPartName().getName();
		}

		RelationshipsPart rels =
				pkg.getMainDocumentPart().getRelationshipsPart(false);
		if( rels != null ) {
			for( Relationship rel :
					rels.getRelationships().getRelationship() ) {
				// Compares by reference, so only this exact part instance counts. The first
				// matching relationship wins, and if none matches, the part name is returned.
				if( rels.getPart(rel) == part ) {
					return rel.getId();
				}
			}
		}

		return part.getPartName().getName();
	}
}
