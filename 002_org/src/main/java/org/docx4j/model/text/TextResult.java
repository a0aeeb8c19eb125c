package org.docx4j.model.text;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The result of {@link DocxText}: the blocks, the comments, the warnings, the metadata map and
 * the options used, plus the inspection counts when the run was inspected.
 */
public final class TextResult {

	/** Metadata key for the fields-update-on-open flag. */
	public static final String FIELDS_UPDATE_ON_OPEN = "fields_update_on_open";

	/** Metadata keys. */
	public static final String CORE = "core", APP = "app", CUSTOM = "custom", INSPECT = "inspect";

	private final List<TextBlock> blocks;
	private final Map<String, TextComment> comments;
	private final List<TextWarning> warnings;
	private final Map<String, Object> metadata;
	private final TextOptions options;
	/** Per format; null when not inspected. */
	private final Map<Inspection.Format, Inspection.Counts> counts;

	TextResult(List<TextBlock> blocks, Map<String, TextComment> comments,
			List<TextWarning> warnings, Map<String, Object> metadata, TextOptions options) {
		this(blocks, comments, warnings, metadata, options, null);
	}

	private TextResult(List<TextBlock> blocks, Map<String, TextComment> comments,
			List<TextWarning> warnings, Map<String, Object> metadata, TextOptions options,
			Map<Inspection.Format, Inspection.Counts> counts) {
		this.blocks = Collections.unmodifiableList(blocks);
		// Comments are copied into a new map; blocks, warnings and metadata are only wrapped, so
		// later changes to those caller lists would show through.
		this.comments = Collections.unmodifiableMap(new LinkedHashMap<>(comments));
		this.warnings = Collections.unmodifiableList(warnings);
		this.metadata = Collections.unmodifiableMap(metadata);
		this.options = options;
		this.counts = counts;
	}

	/** This result plus the inspection's counts. */
	TextResult withCounts(Map<Inspection.Format, Inspection.Counts> counts) {
		// the metadata map gains an "inspect" entry: status, lower_bound, and the per-format
		// counts of every group
		Map<String, Object> m = new LinkedHashMap<>(metadata);
		Map<String, Object> inspect = new LinkedHashMap<>();
		// The counts map must be non-empty; the lower-bound flag is read from its first entry
		// alone.
		boolean lowerBound = counts.values().iterator().next().isLowerBound();
		// PARTIAL when the counts are only a lower bound, otherwise COMPLETE.
		inspect.put("status", (lowerBound ? Inspection.Status.PARTIAL : Inspection.Status.COMPLETE).name());
		inspect.put("lower_bound", lowerBound);
		for (Map.Entry<Inspection.Format, Inspection.Counts> e : counts.entrySet()) {
			Map<String, Object> c = new LinkedHashMap<>();
			for (Group g : Group.values()) {
				c.put(g.id(), e.getValue().get(g));
			}
			inspect.put(e.getKey().name().toLowerCase(Locale.ROOT),
					Collections.unmodifiableMap(c));
		}
		m.put(INSPECT, Collections.unmodifiableMap(inspect));
		// new EnumMap(Map) throws on an empty map that is not an EnumMap, which is another reason
		// counts must hold at least one format.
		return new TextResult(blocks, comments, warnings, m, options, new EnumMap<>(counts));
	}

	public List<TextBlock> blocks() {
		return blocks;
	}

	public Map<String, TextComment> comments() {
		return comments;
	}

	public List<TextWarning> warnings() {
		return warnings;
	}

	public Map<String, Object> metadata() {
		return metadata;
	}

	public TextOptions options() {
		return options;
	}

	/**
	 * This run's inspection counts for the given format, or null when the result was not
	 * inspected.
	 */
	public Inspection.Counts counts(Inspection.Format format) {
		// Formats not present in counts also give null.
		return counts == null ? null : counts.get(format);
	}

}
