/*
 * Settings of a pagination run. The plain page model of Paginate has nothing to set yet.
 */
package org.docx4j.model.pagination;

public final class PaginateSettings {

	public PaginateSettings() {
	}
}
