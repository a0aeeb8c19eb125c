/*
 * What ManualRedline converts and how it stamps the changes. Defaults: every part, comments only
 * reported, no audit property, the whole document, dated now, author "docx4j", separator spaces
 * handled, style strike converted, underline and colour not read as insertions.
 */
package org.docx4j.model.revisions;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.wml.SdtElement;

public final class ManualRedlineOptions {

	private Collection<Part> parts;
	private boolean comments;
	private boolean auditProperty;
	private SdtElement within;
	private String withinBookmark;
	private boolean dateSet;
	private Instant date;
	private String author = "docx4j";
	private boolean separatorSpace = true;
	private boolean underlineAsInsertion;
	private boolean styleStrike = true;
	private final Set<String> colours = new LinkedHashSet<>();

	public ManualRedlineOptions() {
	}

	/** Only these parts (null: all). */
	public ManualRedlineOptions parts(Part... parts) {
		this.parts = parts == null ? null : Arrays.asList(parts);
		return this;
	}

	public Collection<Part> getParts() {
		return parts;
	}

	/** Whether struck runs in comments are converted, not only reported. */
	public ManualRedlineOptions comments(boolean comments) {
		this.comments = comments;
		return this;
	}

	public boolean isComments() {
		return comments;
	}

	/** Whether a custom property records the conversion and these options. */
	public ManualRedlineOptions auditProperty(boolean auditProperty) {
		this.auditProperty = auditProperty;
		return this;
	}

	public boolean isAuditProperty() {
		return auditProperty;
	}

	/** Only content inside this content control. */
	public ManualRedlineOptions within(SdtElement within) {
		this.within = within;
		return this;
	}

	public SdtElement getWithin() {
		return within;
	}

	/** Only content inside this bookmark. */
	public ManualRedlineOptions withinBookmark(String name) {
		this.withinBookmark = name;
		return this;
	}

	public String getWithinBookmark() {
		return withinBookmark;
	}

	/** The changes' date; null writes no date. Unset: now. */
	public ManualRedlineOptions date(Instant date) {
		this.dateSet = true;
		this.date = date;
		return this;
	}

	public boolean isDateSet() {
		return dateSet;
	}

	public Instant getDate() {
		return date;
	}

	public ManualRedlineOptions author(String author) {
		this.author = author;
		return this;
	}

	public String getAuthor() {
		return author;
	}

	/** Whether a space between a deletion and an insertion is handled as a separator. */
	public ManualRedlineOptions separatorSpace(boolean separatorSpace) {
		this.separatorSpace = separatorSpace;
		return this;
	}

	public boolean isSeparatorSpace() {
		return separatorSpace;
	}

	/** Whether underlined runs become insertions. */
	public ManualRedlineOptions underlineAsInsertion(boolean underlineAsInsertion) {
		this.underlineAsInsertion = underlineAsInsertion;
		return this;
	}

	public boolean isUnderlineAsInsertion() {
		return underlineAsInsertion;
	}

	/** Whether strike that comes from a character style is converted too. */
	public ManualRedlineOptions styleStrike(boolean styleStrike) {
		this.styleStrike = styleStrike;
		return this;
	}

	public boolean isStyleStrike() {
		return styleStrike;
	}

	/** Runs in these colours (hex RRGGBB) become insertions. */
	public ManualRedlineOptions colours(String... colours) {
		this.colours.clear();
		for (String c : colours) {
			this.colours.add(c.toUpperCase(Locale.ROOT));
		}
		return this;
	}

	/** The colours, upper-case hex; never null. */
	public Set<String> getColours() {
		return Collections.unmodifiableSet(colours);
	}

	@Override
	public String toString() {
		return "author=" + author
				+ (parts == null ? "" : ", parts=" + parts.size())
				+ ", comments=" + comments
				+ (within == null ? "" : ", within a content control")
				+ (withinBookmark == null ? "" : ", withinBookmark=" + withinBookmark)
				+ ", separatorSpace=" + separatorSpace
				+ ", underlineAsInsertion=" + underlineAsInsertion
				+ ", styleStrike=" + styleStrike
				+ (colours.isEmpty() ? "" : ", colours=" + colours);
	}
}
