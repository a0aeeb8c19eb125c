/*
 * Record of one splice of an mc:AlternateContent: which branch replaced the marker (null when it
 * was removed), in which container and list, at which index, and how many items it brought.
 */
package org.docx4j.jaxb;

import org.docx4j.mce.AlternateContent;

public final class ResolvedAlternateContent {

	private final AlternateContent element;
	private final Object branch;
	private final String container;
	private final String parentPath;
	private final int index;
	private final int count;

	public ResolvedAlternateContent(AlternateContent element, Object branch, String container,
			String parentPath, int index, int count) {
		this.element = element;
		this.branch = branch;
		this.container = container;
		this.parentPath = parentPath;
		this.index = index;
		this.count = count;
	}

	/** The marker that was replaced. */
	public AlternateContent getElement() {
		return element;
	}

	/** The Choice or Fallback spliced in, or null when the marker was removed. */
	public Object getBranch() {
		return branch;
	}

	/** The element name of the container whose list was changed. */
	public String getContainer() {
		return container;
	}

	/** The address of the list that was changed. */
	public String getAddress() {
		return parentPath;
	}

	/** The marker's position in that list, where the branch items now start. */
	public int getIndex() {
		return index;
	}

	/** How many items the branch brought. */
	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return container + " " + parentPath + "/" + index + " <- "
				+ (branch == null ? "nothing" : branch.getClass().getSimpleName()) + " (" + count + ")";
	}
}
