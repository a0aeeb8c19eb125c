/*
 * The page each paragraph starts on, by paragraph key (see Paginate.keys).
 */
package org.docx4j.model.pagination;

import java.util.Collections;
import java.util.Map;

public final class PaginationMap {

	private final Map<String, Integer> pages;

	PaginationMap(Map<String, Integer> pages) {
		this.pages = Collections.unmodifiableMap(pages);
	}

	/** The page the keyed paragraph starts on, or null for an unknown key. */
	public Integer getPage(String key) {
		return pages.get(key);
	}
}
