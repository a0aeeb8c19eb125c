/*
 * Where a cell (or a paragraph in it) sits for its table's style: the table and the conditional
 * regions (first row, bands, corners and so on) that apply there.
 */
package org.docx4j.model.table;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.docx4j.wml.STTblStyleOverrideType;

public final class CellContext {

	private final TableContext table;
	private final Set<STTblStyleOverrideType> conditions;

	CellContext(TableContext table, Set<STTblStyleOverrideType> conditions) {
		this.table = table;
		this.conditions = Collections.unmodifiableSet(conditions);
	}

	public TableContext getTable() {
		return table;
	}

	/** The conditional regions the cell lies in. */
	public Set<STTblStyleOverrideType> getConditions() {
		return conditions;
	}

	/** Equal for cells that resolve alike: the same table style and the same regions. */
	public Object getKey() {
		return Arrays.asList(table.getTableStyle().getStyleId(), conditions);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CellContext && getKey().equals(((CellContext) o).getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
}
