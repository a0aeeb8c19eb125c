/*
 * Holds one immutable warning from text extraction or package loading: a required kind string plus
 * five optional location and detail strings. A chain of constructors sets them once, each shorter
 * one passing null for the trailing fields it lacks. Equality, hashing and the printed form all
 * cover every field, so two warnings match only when all six fields match, with null matching
 * null. The package kind constants hold the same strings as the LoadFinding constants of the same
 * meaning.
 */
package org.docx4j.model.text;

import java.util.Objects;

/**
 * An immutable warning produced while extracting text.
 *
 * {@link #getKind()} is a stable dotted kind (one of the constants below);
 * {@link #getAddress()} and {@link #getBranch()} locate it.
 *
 * Package and load findings reuse this shape: {@code package.*} kinds carry
 * the part name in {@link #getPartName()}, {@code part.*} kinds carry
 * {@link #getContentType()} and, for {@link #PART_NOT_READ}, the read
 * failure in {@link #getDetail()}.
 *
 * {@link #getSelector()} is the branch, else the part name, else the
 * content type.
 */
public final class TextWarning {

	/** Some branches of a Markup Compatibility Choice have different content. */
	public static final String MCE_BRANCHES_DIFFER = "mce.branches_differ";

	/** A field has no result. */
	public static final String FIELD_NO_RESULT = "field.no_result";

	/** A content control's data binding differs from its content. */
	public static final String SDT_BINDING_DIFFERS = "sdt.binding_differs";

	/** An altChunk whose text was not read. */
	public static final String ALTCHUNK_NOT_EXPANDED = "altchunk.not_expanded";

	/** Content that was met and not read. */
	public static final String CONTENT_NOT_READ = "content.not_read";

	/** A part whose content could not be read. */
	public static final String PART_NOT_READ = "part.not_read";

	/** An image whose description was not read. */
	public static final String IMAGE_NOT_DESCRIBED = "image.not_described";

	/** Paragraphs joined at a drop cap. */
	public static final String DROP_CAP_JOINED = "paragraph.drop_cap_joined";

	/** A Markup Compatibility block with none of its branches selected. */
	public static final String MCE_NOTHING_SELECTED = "mce.nothing_selected";

	/** The package file declares a part entry name more than once. */
	public static final String PACKAGE_DUPLICATE_ENTRY = "package.duplicate_entry";

	/** More than one part claims the main document relationship. */
	public static final String PACKAGE_MULTIPLE_MAIN_PARTS = "package.multiple_main_parts";

	/** A part's relationships namespace differs from the package's. */
	public static final String PACKAGE_RELATIONSHIPS_NAMESPACE = "package.relationships_namespace";

	/** The main document part lies outside the package. */
	public static final String PACKAGE_EXTERNAL_MAIN_PART = "package.external_main_part";

	/** A part whose XML root element is unexpected for its type. */
	public static final String PART_UNEXPECTED_ROOT = "part.unexpected_root";

	/** A Markup Compatibility attribute names an undeclared namespace prefix. */
	public static final String MCE_UNDECLARED_PREFIX = "mce.undeclared_prefix";

	/**
	 * Only kind is checked for null. The other five fields may each be null, and toString then
	 * leaves them out.
	 */
	private final String kind;
	private final String address;
	private final String branch;
	private final String contentType;
	private final String partName;
	private final String detail;

	/**
	 * Shorthand constructors that pass null for the remaining fields. For example, new
	 * TextWarning(MCE_BRANCHES_DIFFER, a, b) has a null content type, part name and detail.
	 */
	public TextWarning(String kind, String address, String branch) {
		this(kind, address, branch, null);
	}

	public TextWarning(String kind, String address, String branch, String contentType) {
		this(kind, address, branch, contentType, null);
	}

	public TextWarning(String kind, String address, String branch,
			String contentType, String partName) {
		this(kind, address, branch, contentType, partName, null);
	}

	public TextWarning(String kind, String address, String branch,
			String contentType, String partName, String detail) {
		// A null kind fails here with NullPointerException, which is why equals can call
		// kind.equals without a null check.
		this.kind = Objects.requireNonNull(kind);
		this.address = address;
		this.branch = branch;
		this.contentType = contentType;
		this.partName = partName;
		this.detail = detail;
	}

	public String getKind() {
		return kind;
	}

	/**
	 * Where the warning was found, possibly {@code null}.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * The branch the warning concerns, possibly {@code null}.
	 */
	public String getBranch() {
		return branch;
	}

	/**
	 * The content type of the package part the finding concerns, possibly
	 * {@code null}.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * The part name of the package part the finding concerns, possibly
	 * {@code null}.
	 */
	public String getPartName() {
		return partName;
	}

	/**
	 * Supplementary detail - for instance the read failure behind
	 * {@link #PART_NOT_READ}.
	 */
	public String getDetail() {
		return detail;
	}

	/**
	 * The branch, else the part name, else the content type.
	 */
	public String getSelector() {
		// Returns the first non-null of branch, part name and content type. A part.not_read
		// warning with no branch and no part name yields its content type, and the result is null
		// when all three are null.
		return branch != null ? branch : partName != null ? partName : contentType;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, and because the class is final no subclass can make the
		// comparison asymmetric.
		if (!(o instanceof TextWarning)) {
			return false;
		}
		TextWarning w = (TextWarning) o;
		return kind.equals(w.kind) && Objects.equals(address, w.address)
				&& Objects.equals(branch, w.branch)
				&& Objects.equals(contentType, w.contentType)
				&& Objects.equals(partName, w.partName)
				&& Objects.equals(detail, w.detail);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the six fields that equals compares, which keeps the two consistent.
		// Objects.hash accepts the null fields.
		return Objects.hash(kind, address, branch, contentType, partName, detail);
	}

	@Override
	public String toString() {
		// Each optional field is appended only when it is non-null. Kind field.no_result with
		// address p3 and nothing else prints as "field.no_result at p3". Branch, content type and
		// part name are each wrapped in parentheses, in that order.
		return kind
				+ (address == null ? "" : " at " + address)
				+ (branch == null ? "" : " (" + branch + ")")
				+ (contentType == null ? "" : " (" + contentType + ")")
				+ (partName == null ? "" : " (" + partName + ")")
				+ (detail == null ? "" : " [" + detail + "]");
	}
}
