/*
 * Reduces a parsed classic chart (ChartModel) or a cx chart (ChartExModel) to an immutable
 * description: one name per chart group, the axes worth reporting, the series on a secondary axis,
 * and a ChartTable. For classic charts, the first group's value axis is the reference, and any
 * later group with a different value axis is marked secondary. Only the first such secondary group
 * supplies the secondary axes. getNote renders a one-line bracketed summary of the description,
 * and toJson writes every field plus that note.
 */
package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a chart <em>means</em>, one line for the agent and the lossless JSON behind it.
 */
public final class ChartDescription {

	/**
	 * Every group's readable name joined with " and ", e.g. "clustered column and line" for a bar
	 * group followed by a line group.
	 */
	private final String kind;
	private final List<Group> groups;
	private final List<Axis> axes;
	/**
	 * Shown names of the series in groups flagged secondary; always empty for a cx chart.
	 */
	private final List<String> secondarySeries;
	private final ChartTable table;

	/** One chart type and the series it draws, by their shown names. */
	public static final class Group {
		/**
		 * Readable name from name() for classic groups; for cx charts, "pareto" or the result of
		 * layoutName.
		 */
		final String kind;
		/** The chart element ({@code barChart}, {@code pie3DChart}…), verbatim, for the lossless text. */
		final String element;
		/**
		 * barDirection and grouping are the raw values read from the group, and both are null for
		 * a cx group.
		 */
		final String barDirection;
		final String grouping;
		final List<String> series;
		/** Whether it is drawn against a value axis other than the first group's. */
		final boolean secondary;

		Group(String kind, String element, String barDirection, String grouping,
				List<String> series, boolean secondary) {
			this.kind = kind;
			this.element = element;
			this.barDirection = barDirection;
			this.grouping = grouping;
			// Wraps the caller's list rather than copying it; of() passes lists it no longer
			// changes afterwards.
			this.series = Collections.unmodifiableList(series);
			this.secondary = secondary;
		}

		public String getKind() { return kind; }
		public String getElement() { return element; }
		public String getBarDirection() { return barDirection; }
		public String getGrouping() { return grouping; }
		public List<String> getSeries() { return series; }
		public boolean isSecondary() { return secondary; }
	}

	/** One axis, reduced to what changes what a viewer draws. */
	public static final class Axis {
		/**
		 * Role is the label chosen by of(), e.g. "value axis" or "secondary x axis"; position is
		 * the raw position such as "b", and is null for cx axes.
		 */
		final String role;
		final String position;
		final String title;

		Axis(String role, String position, String title) {
			this.role = role;
			this.position = position;
			this.title = title;
		}

		public String getRole() { return role; }
		public String getPosition() { return position; }
		public String getTitle() { return title; }
	}

	private ChartDescription(String kind, List<Group> groups, List<Axis> axes,
			List<String> secondarySeries, ChartTable table) {
		this.kind = kind;
		this.groups = Collections.unmodifiableList(groups);
		this.axes = Collections.unmodifiableList(axes);
		this.secondarySeries = Collections.unmodifiableList(secondarySeries);
		this.table = table;
	}

	// ------------------------------------------------------------------- c:chart
	public static ChartDescription of(ChartModel m) {
		List<ChartGroup> chartGroups = m.getGroups();
		// In a scatter or bubble chart both axes are value axes, so each group's value axis is the
		// one left after the x axis is taken.
		ChartGroup first = chartGroups.isEmpty() ? null : chartGroups.get(0);
		boolean xy = first != null
			&& (first.getKind() == ChartGroup.Kind.SCATTER || first.getKind() == ChartGroup.Kind.BUBBLE);
		ChartAxis primaryValue = first == null ? null : valueAxis(m, first, xy);

		List<Group> groups = new ArrayList<>();
		List<String> secondarySeries = new ArrayList<>();
		List<String> kinds = new ArrayList<>();
		ChartGroup secondaryGroup = null;
		for (ChartGroup g : chartGroups) {
			ChartAxis value = valueAxis(m, g, xy);
			// Axes are compared by identity. Example: a bar group on axes {cat1, val1} and a line
			// group on {cat2, val2} makes the line group secondary. A group with no value axis is
			// never secondary.
			boolean secondary = g != first && value != null && value != primaryValue;
			// Only the first secondary group's axes feed the secondary entries below, even when
			// several groups are secondary.
			if (secondary && secondaryGroup == null) secondaryGroup = g;
			List<String> names = new ArrayList<>();
			for (ChartSeries s : g.getShownSeries()) names.add(s.getShownName());
			if (secondary) secondarySeries.addAll(names);
			String name = name(g);
			kinds.add(name);
			// The element is the kind's value plus "Chart", so a kind whose value is "bar" yields
			// "barChart".
			groups.add(new Group(name, g.getKind().value() + "Chart",
				g.getBarDirection(), g.getGrouping(), names, secondary));
		}

		List<Axis> axes = new ArrayList<>();
		if (first != null) {
			Set<ChartAxis> primary = axesOf(m, first);
			// Holds only the secondary group's axes that the first group does not also use, so a
			// shared category axis is reported once, as primary.
			Set<ChartAxis> secondary = new LinkedHashSet<>();
			if (secondaryGroup != null) {
				for (ChartAxis a : axesOf(m, secondaryGroup)) {
					if (!primary.contains(a)) secondary.add(a);
				}
			}
			if (xy) {
				ChartAxis x = xAxis(primary);
				ChartAxis y = other(primary, x, ChartAxis.Kind.VALUE);
				add(axes, "x axis", x);
				add(axes, "y axis", y);
				// The x/y split is made on all of the secondary group's axes, as for the primary
				// ones; only axes that are not shared are then listed.
				Set<ChartAxis> secondaryAll = secondaryGroup == null ? secondary : axesOf(m, secondaryGroup);
				ChartAxis x2 = xAxis(secondaryAll);
				ChartAxis y2 = other(secondaryAll, x2, ChartAxis.Kind.VALUE);
				// Example: a secondary scatter group sharing the bottom x axis but with its own y
				// axis adds only "secondary y axis".
				add(axes, "secondary x axis", secondary.contains(x2) ? x2 : null);
				add(axes, "secondary y axis", secondary.contains(y2) ? y2 : null);
			} else {
				add(axes, "category axis", category(primary));
				add(axes, "value axis", ofKind(primary, ChartAxis.Kind.VALUE));
				// The second value axis of a combination chart, labelled rather than
				// left to share the primary one's name — likewise the category axis
				// the secondary group draws against.
				add(axes, "secondary value axis", ofKind(secondary, ChartAxis.Kind.VALUE));
				add(axes, "secondary category axis", category(secondary));
				// The depth (series) axis comes from the first group, else from the secondary
				// group.
				ChartAxis depth = ofKind(primary, ChartAxis.Kind.SERIES);
				add(axes, "depth axis", depth != null ? depth : ofKind(secondary, ChartAxis.Kind.SERIES));
			}
		}
		return new ChartDescription(String.join(" and ", kinds), groups, axes,
			secondarySeries, ChartTable.of(m));
	}

	/** The chart type a group draws, from its element, direction and grouping — the vocabulary
	 *  a reader speaks: column, bar, 3-D, 100% stacked. */
	static String name(ChartGroup g) {
		String grouping = g.getGrouping();
		switch (g.getKind()) {
			case BAR:
			case BAR_3D: {
				// Only "bar" gives horizontal bars; any other direction, including null, is
				// reported as column.
				String base = "bar".equals(g.getBarDirection()) ? "bar" : "column";
				// A null grouping counts as clustered; an unrecognised grouping adds no word.
				// Example: BAR_3D, direction "col", grouping "percentStacked" gives "3-D 100%
				// stacked column".
				String stacking = grouping == null || "clustered".equals(grouping) ? "clustered "
					: "stacked".equals(grouping) ? "stacked " : "percentStacked".equals(grouping) ? "100% stacked " : "";
				return (g.getKind() == ChartGroup.Kind.BAR_3D ? "3-D " : "") + stacking + base;
			}
			case LINE: return stacked(grouping) + "line";
			case LINE_3D: return "3-D line";
			case AREA: return stacked(grouping) + "area";
			case AREA_3D: return "3-D " + stacked(grouping) + "area";
			case PIE: return "pie";
			case PIE_3D: return "3-D pie";
			case OF_PIE: return "bar".equals(g.getSettings().get("ofPieType")) ? "bar of pie" : "pie of pie";
			case DOUGHNUT: return "doughnut";
			case SCATTER: return "scatter";
			case BUBBLE: return "bubble";
			case RADAR: return "filled".equals(g.getSettings().get("radarStyle")) ? "filled radar" : "radar";
			case STOCK: return "stock";
			case SURFACE: return "true".equals(g.getSettings().get("wireframe")) ? "wireframe contour" : "contour";
			case SURFACE_3D: return "true".equals(g.getSettings().get("wireframe")) ? "wireframe 3-D surface" : "3-D surface";
			// Kinds not listed fall back to their raw value.
			default: return g.getKind().value();
		}
	}

	private static String stacked(String grouping) {
		return "stacked".equals(grouping) ? "stacked " : "percentStacked".equals(grouping) ? "100% stacked " : "";
	}

	private static Set<ChartAxis> axesOf(ChartModel m, ChartGroup g) {
		Set<ChartAxis> out = new LinkedHashSet<>();
		// Ids with no matching axis are skipped; the linked set keeps the group's id order and
		// drops repeated axes.
		for (Long id : g.getAxisIds()) {
			ChartAxis a = m.getAxis(id);
			if (a != null) out.add(a);
		}
		return out;
	}

	private static ChartAxis valueAxis(ChartModel m, ChartGroup g, boolean xy) {
		Set<ChartAxis> axes = axesOf(m, g);
		if (xy) {
			ChartAxis x = xAxis(axes);
			return other(axes, x, ChartAxis.Kind.VALUE);
		}
		return ofKind(axes, ChartAxis.Kind.VALUE);
	}

	private static ChartAxis ofKind(Set<ChartAxis> axes, ChartAxis.Kind kind) {
		// Returns the first match in the set's order, i.e. the group's axis-id order.
		for (ChartAxis a : axes) if (a.getKind() == kind) return a;
		return null;
	}

	private static ChartAxis category(Set<ChartAxis> axes) {
		for (ChartAxis a : axes) {
			// Date axes count as category axes.
			if (a.getKind() == ChartAxis.Kind.CATEGORY || a.getKind() == ChartAxis.Kind.DATE) return a;
		}
		return null;
	}

	/** The x value axis: position bottom or top when stated, else the first value axis. */
	private static ChartAxis xAxis(Set<ChartAxis> axes) {
		ChartAxis first = null;
		for (ChartAxis a : axes) {
			if (a.getKind() != ChartAxis.Kind.VALUE) continue;
			// Example: value axes at "l" then "b" give the "b" one, even though it comes second.
			if ("b".equals(a.getPosition()) || "t".equals(a.getPosition())) return a;
			if (first == null) first = a;
		}
		return first;
	}

	private static ChartAxis other(Set<ChartAxis> axes, ChartAxis not, ChartAxis.Kind kind) {
		for (ChartAxis a : axes) {
			// When not is null, this is simply the first axis of the kind.
			if (a != not && a.getKind() == kind) return a;
		}
		return null;
	}

	private static void add(List<Axis> axes, String role, ChartAxis a) {
		// A deleted axis is still listed when it has a title.
		if (a == null || (a.isDeleted() && a.getTitle() == null)) return;
		axes.add(new Axis(role, a.getPosition(), a.getTitle() == null ? null : a.getTitle().getShownText()));
	}

	// ------------------------------------------------------------------ cx:chart
	/**
	 * Built from {@code cx:chart}. A histogram draws a clustered column; a clustered column
	 * with a pareto line is a pareto.
	 */
	public static ChartDescription of(ChartExModel m) {
		List<String> names = new ArrayList<>();
		String firstLayout = null;
		boolean histogram = false;
		boolean paretoLine = false;
		for (ChartExModel.Series s : m.getSeries()) {
			// Hidden series still set the first layout and the histogram and pareto flags; only
			// their names are left out.
			if (firstLayout == null) firstLayout = s.getLayout();
			if ("clusteredColumn".equals(s.getLayout())) histogram = true;
			if ("paretoLine".equals(s.getLayout())) paretoLine = true;
			if (!s.isHidden()) names.add(s.getName());
		}
		// A clusteredColumn series together with a paretoLine series makes "pareto". Otherwise the
		// first series' layout names the chart, and with no series the name is "chart".
		String kind = histogram && paretoLine ? "pareto" : layoutName(firstLayout);

		List<Group> groups = new ArrayList<>();
		if (firstLayout != null) {
			// A cx chart gives at most one group, and none when it has no series.
			groups.add(new Group(kind, firstLayout, null, null, names, false));
		}

		List<Axis> axes = new ArrayList<>();
		int values = 0;
		for (ChartExModel.Axis a : m.getAxes()) {
			String role;
			if ("category".equals(a.getKind())) {
				role = "category axis";
			} else if ("value".equals(a.getKind())) {
				// The first value axis is primary and every later one secondary. The count rises
				// before the hidden check, so a hidden untitled first value axis still takes the
				// primary role.
				role = values++ == 0 ? "value axis" : "secondary value axis";
			} else continue;
			// Axes of any other kind were already skipped; here a hidden axis is kept only if
			// titled.
			if (a.isHidden() && !a.hasTitle()) continue;
			axes.add(new Axis(role, null, a.getShownTitle()));
		}
		// A cx description never reports secondary series.
		return new ChartDescription(kind, groups, axes, new ArrayList<String>(), ChartTable.of(m));
	}

	/** A readable name for a {@code cx:} series layout. */
	static String layoutName(String layout) {
		// Unknown layouts are returned as written.
		if (layout == null) return "chart";
		switch (layout) {
			case "clusteredColumn": return "histogram";
			case "paretoLine": return "pareto";
			case "boxWhisker": return "box and whisker";
			case "regionMap": return "map";
			default: return layout;
		}
	}

	public String getKind() { return kind; }
	public List<Group> getGroups() { return groups; }
	public List<Axis> getAxes() { return axes; }
	/** The series drawn against a secondary axis. */
	public List<String> getSecondarySeries() { return secondarySeries; }
	public ChartTable getTable() { return table; }

	/** The one line an agent reads: the kind, titled axes and secondary series. */
	public String getNote() {
		// Example: kind "clustered column and line", value axis titled "Sales", secondary series
		// "Margin" gives "[chart: clustered column and line; value axis: Sales; secondary axis:
		// Margin]". Untitled axes are omitted.
		StringBuilder sb = new StringBuilder("[chart: ").append(kind);
		for (Axis a : axes) {
			if (a.title != null) sb.append("; ").append(a.role).append(": ").append(a.title);
		}
		if (!secondarySeries.isEmpty()) {
			sb.append("; secondary axis: ").append(String.join(", ", secondarySeries));
		}
		return sb.append(']').toString();
	}

	/** The lossless text: every group, every axis, verbatim. */
	public String toJson() {
		// Each open or openArray is matched by a close or closeArray in nesting order; the null
		// keys mark the top-level object and array elements.
		Json j = new Json();
		j.open(null);
		j.put("kind", kind);
		j.openArray("groups");
		for (Group g : groups) {
			j.open(null);
			j.put("kind", g.kind);
			j.put("element", g.element);
			j.put("barDirection", g.barDirection);
			j.put("grouping", g.grouping);
			j.openArray("series");
			for (String s : g.series) j.put(null, s);
			j.closeArray();
			j.put("secondary", Boolean.valueOf(g.secondary));
			j.close();
		}
		j.closeArray();
		j.openArray("axes");
		for (Axis a : axes) {
			j.open(null);
			j.put("role", a.role);
			j.put("position", a.position);
			j.put("title", a.title);
			j.close();
		}
		j.closeArray();
		j.openArray("secondarySeries");
		for (String s : secondarySeries) j.put(null, s);
		j.closeArray();
		// The note is included so the JSON carries the same one-line summary an agent reads.
		j.put("note", getNote());
		j.close();
		return j.toString();
	}

	/**
	 * Printing a description yields the one-line note rather than the JSON.
	 */
	@Override public String toString() { return getNote(); }
}
