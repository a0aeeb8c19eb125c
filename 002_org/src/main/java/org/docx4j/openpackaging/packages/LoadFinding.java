/*
 * Records one finding from package loading as an immutable kind, selector and detail, and grades a
 * list of findings by the repair it implies. The kind strings match the equivalent TextWarning
 * constants. Equality, hashing and the printed form cover all three fields.
 */
package org.docx4j.openpackaging.packages;

import java.util.List;
import java.util.Objects;

/**
 * One finding of the package loader.
 *
 * {@link #getKind()} is a stable dotted kind, {@link #getSelector()} names
 * what the finding concerns and {@link #getDetail()} carries what does not
 * fit the kind.
 */
public final class LoadFinding {

	/** The file declares the same part entry more than once. */
	public static final String DUPLICATE_ENTRY = "package.duplicate_entry";

	/** More than one part claims the main document relationship. */
	public static final String MULTIPLE_MAIN_PARTS = "package.multiple_main_parts";

	/** A part's relationships namespace differs from the package's. */
	public static final String RELATIONSHIPS_NAMESPACE = "package.relationships_namespace";

	/** A part could not be read. */
	public static final String PART_NOT_READ = "part.not_read";

	/** The main document part lies outside the package. */
	public static final String EXTERNAL_MAIN_PART = "package.external_main_part";

	/** The kinds of repair a list of findings implies. */
	public static final String REPAIRED_NONE = "none";
	public static final String REPAIRED_WORD = "word";
	public static final String REPAIRED_OWN = "own";

	/**
	 * The repair the findings imply: {@link #REPAIRED_OWN} for an external
	 * main part, else {@link #REPAIRED_WORD} for a duplicate entry, multiple
	 * main parts or a relationships namespace, else {@link #REPAIRED_NONE}.
	 */
	public static String repaired(List <LoadFinding> findings) {
		// Starts at none and rises to word on any of the three Word-repair kinds. An external main
		// part returns own at once, since no grade ranks higher. PART_NOT_READ and unknown kinds
		// change nothing. For example, [DUPLICATE_ENTRY, EXTERNAL_MAIN_PART] gives own and
		// [PART_NOT_READ] gives none. An empty list gives none, and a null list throws
		// NullPointerException.
		String repaired = REPAIRED_NONE;
		for( LoadFinding f : findings ) {
			if( EXTERNAL_MAIN_PART.equals(f.kind) ) {
				return REPAIRED_OWN;
			}
			if( DUPLICATE_ENTRY.equals(f.kind)
					|| MULTIPLE_MAIN_PARTS.equals(f.kind)
					|| RELATIONSHIPS_NAMESPACE.equals(f.kind) ) {
				repaired = REPAIRED_WORD;
			}
		}
		return repaired;
	}


	private final String kind;
	private final String selector;
	private final String detail;

	public LoadFinding(String kind, String selector, String detail) {
		// A null kind throws NullPointerException, so equals and repaired can compare kind without
		// null checks.
		this.kind = Objects.requireNonNull(kind);
		this.selector = selector;
		this.detail = detail;
	}

	/** Stable dotted kind. */
	public String getKind() {
		return kind;
	}

	/** What the finding concerns, possibly {@code null}. */
	public String getSelector() {
		return selector;
	}

	/** Additional detail, possibly {@code null}. */
	public String getDetail() {
		return detail;
	}

	@Override
	public boolean equals(Object o) {
		if( !(o instanceof LoadFinding) ) {
			return false;
		}
		LoadFinding f = (LoadFinding) o;
		return kind.equals(f.kind)
				&& Objects.equals(selector, f.selector)
				&& Objects.equals(detail, f.detail);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, selector, detail);
	}

	@Override
	public String toString() {
		// Kind package.duplicate_entry with selector /word/document.xml and no detail prints as
		// "package.duplicate_entry (/word/document.xml)".
		return kind
				+ (selector == null ? "" : " (" + selector + ")")
				+ (detail == null ? "" : " [" + detail + "]");
	}
}
