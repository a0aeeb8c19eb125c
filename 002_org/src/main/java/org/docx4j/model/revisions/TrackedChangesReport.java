/*
 * A summary of a package's tracked changes: how many there are, by type, by kind and by author.
 */
package org.docx4j.model.revisions;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TrackedChangesReport {

	private final List<TrackedChange> changes;
	/**
	 * EnumMap keeps the types in enum declaration order, which is the order toString prints them
	 * in.
	 */
	private final Map<TrackedChange.Type, Integer> byType = new EnumMap<>(TrackedChange.Type.class);
	private final Map<TrackedChange.Kind, Integer> byKind = new EnumMap<>(TrackedChange.Kind.class);
	/**
	 * TreeMap sorts the authors, so the "" entry for changes with no author comes first.
	 */
	private final Map<String, Integer> byAuthor = new TreeMap<>();

	/**
	 * All three counts are computed once, here, from the list given.
	 */
	public TrackedChangesReport(List<TrackedChange> changes) {
		this.changes = Collections.unmodifiableList(changes);
		for (TrackedChange c : changes) {
			// A change with a null type or kind is skipped in that map only. With 3 changes, one
			// of them untyped, byType sums to 2 while getCount() is 3.
			if (c.getType() != null) {
				byType.merge(c.getType(), 1, Integer::sum);
			}
			if (c.getKind() != null) {
				byKind.merge(c.getKind(), 1, Integer::sum);
			}
			// Every change is counted here, so byAuthor always sums to getCount().
			byAuthor.merge(c.getAuthor() == null ? "" : c.getAuthor(), 1, Integer::sum);
		}
	}

	public List<TrackedChange> getChanges() {
		return changes;
	}

	public int getCount() {
		return changes.size();
	}

	public Map<TrackedChange.Type, Integer> getCountsByType() {
		return Collections.unmodifiableMap(byType);
	}

	public Map<TrackedChange.Kind, Integer> getCountsByKind() {
		return Collections.unmodifiableMap(byKind);
	}

	/** Counts per author, the changes without an author under "". */
	public Map<String, Integer> getCountsByAuthor() {
		return Collections.unmodifiableMap(byAuthor);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(changes.size()).append(" tracked change(s)");
		sb.append("; by type ").append(byType);
		sb.append("; by kind ").append(byKind);
		sb.append("; by author ").append(byAuthor);
		// A summary line comes first, then one indented line per change, in list order.
		for (TrackedChange c : changes) {
			sb.append('\n').append("  ").append(c);
		}
		return sb.toString();
	}
}
