/*
 * Works out, for each style id, its effective base, its chain length and whether that chain ran
 * into a dropped cycle link, and caches each settled answer. Every query goes through entry, which
 * reads the concurrent cache and otherwise resolves under this object's lock. resolve walks the
 * declared basedOn links until it meets a settled style, a missing style, a dropped link or a
 * repeat. A repeat drops one member's link and the walk starts again; otherwise the walked styles
 * are settled from the far end back, and any that would exceed the bound go to rebased. The Source
 * supplies declarations, default ids and part positions.
 */
package org.docx4j.model.styles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;

/**
 * Styles' <em>effective basedOn</em>: what a style inherits, with every link
 * that is dropped left out.
 * 
 * <h2>The rule</h2>
 * <ul>
 * <li>a style starts at the {@code w:basedOn} it writes;</li>
 * <li>a link whose base is missing from the source ends the chain there;</li>
 * <li>a link that would close a cycle is dropped: the cycle breaks at the
 * member that comes first in the part's order (ties by style id), and the
 * styles whose chains run into such a break are marked cyclic;</li>
 * <li>a style whose chain would grow past {@link #MAX_LEVEL} is rebased onto
 * its type's default style where that chain fits, and is a root
 * otherwise.</li>
 * </ul>
 */
public final class BasedOnChains {

	/**
	 * The longest effective chain, the style itself included.
	 */
	public static final int MAX_LEVEL = 23;

	/**
	 * Where the declarations and the part's default styles come from.
	 */
	public interface Source {

		/** The style declaring the id, or {@code null}. */
		Style style(String xmlId);

		/**
		 * The default style id for the type, or {@code null}.
		 * 
		 * @param type {@code ST_StyleType}
		 */
		String defaultStyleId(String type);

		/**
		 * The declaration's position in the part. Lower is earlier.
		 */
		int position(String xmlId);
	}

	/**
	 * One settled answer: the effective base id (null for a root), the level counting the style
	 * itself, and whether the chain crossed a dropped link.
	 */
	private static final class Entry {

		final String base;
		final int level;
		final boolean cyclic;

		Entry(String base, int level, boolean cyclic) {
			this.base = base;
			this.level = level;
			this.cyclic = cyclic;
		}
	}

	private final Source source;

	//  settled entries per style id, and the cycle members whose link is dropped
	private final Map<String, Entry> known = new ConcurrentHashMap<>();
	/**
	 * Ids whose own basedOn is ignored; they stay here until clear, so a walk always stops at
	 * them.
	 */
	private final Set<String> broken = ConcurrentHashMap.newKeySet();

	public BasedOnChains(Source source) {
		this.source = source;
	}

	/**
	 * Chains over a map of styles by id, with the part's default styles and,
	 * where known, the styles in part order.
	 */
	public static BasedOnChains of(
			Map<String, Style> byId,
			Style defaultParagraph,
			Style defaultCharacter,
			Style defaultTable,
			List<Style> inPartOrder) {
		// Reads straight from the map; the id-to-position table is built on the first position
		// call.
		return new BasedOnChains(new Source() {

			// Built once inside the synchronized position method and then reused.
			private Map<String, Integer> positions;

			@Override
			public Style style(String xmlId) {
				return byId.get(xmlId);
			}

			@Override
			public String defaultStyleId(String type) {
				// An explicitly passed default wins; any other type, or a missing one, falls
				// through to the flagged-default search.
				Style d = "paragraph".equals(type) ? defaultParagraph
						: "character".equals(type) ? defaultCharacter
								: "table".equals(type) ? defaultTable : null;
				if (d != null)
					return d.getStyleId();
				// A null type cannot match any style in the search below, so it answers at once.
				if (type == null)
					return null;
				//  the first style of the type flagged default, in part order
				for (Style s : inPartOrder != null ? inPartOrder : byId.values())
					if (s != null && type.equals(s.getType()) && s.isDefault() &&
							s.getStyleId() != null)
						return s.getStyleId();
				//  no default character style: fall back to DefaultParagraphFont
				if ("character".equals(type)) {
					Style usual = byId.get("DefaultParagraphFont");
					if (usual != null && "character".equals(usual.getType()))
						return usual.getStyleId();
				}
				return null;
			}

			@Override
			public synchronized int position(String xmlId) {
				// Without a part order every id sits at position 0, so a cycle breaks at the
				// member whose id sorts first.
				if (inPartOrder == null)
					return 0;
				if (positions == null) {
					//  the first declaration of an id gives its position
					positions = new HashMap<String, Integer>();
					int i = 0;
					for (Style s : inPartOrder) {
						if (s != null && s.getStyleId() != null)
							positions.putIfAbsent(s.getStyleId(), i);
						i++;
					}
				}
				Integer p = positions.get(xmlId);
				// An id absent from the list sorts after every listed one.
				return p == null ? Integer.MAX_VALUE : p;
			}
		});
	}

	/**
	 * Chains over a styles part, with the part's default styles.
	 */
	public static BasedOnChains of(Styles styles, Style defaultParagraph, Style defaultCharacter,
			Style defaultTable) {
		// A repeated id keeps its last declaration in this map, while position counts from its
		// first.
		Map<String, Style> byId = new HashMap<String, Style>();
		for (Style s : styles.getStyle())
			if (s.getStyleId() != null)
				byId.put(s.getStyleId(), s);
		return of(byId, defaultParagraph, defaultCharacter, defaultTable, styles.getStyle());
	}

	/**
	 * Drops every settled chain and every dropped link.
	 */
	public synchronized void clear() {
		// Nothing else empties these caches, so this must be called after declarations change or
		// the old answers stay; the lock keeps it from interleaving with a resolve.
		known.clear();
		broken.clear();
	}

	/**
	 * The effective base, or {@code null} for a chain's end. An unknown id
	 * answers {@code null} too.
	 */
	public String effectiveBase(String xmlId) {
		Entry e = entry(xmlId);
		return e == null ? null : e.base;
	}

	/**
	 * The number of styles in the effective chain, the style itself included:
	 * {@code 1} for a root, {@code 0} for an unknown id.
	 */
	public int level(String xmlId) {
		Entry e = entry(xmlId);
		return e == null ? 0 : e.level;
	}

	/**
	 * Whether a link was dropped to break a cycle in the style's declared
	 * chain.
	 */
	public boolean inCycle(String xmlId) {
		Entry e = entry(xmlId);
		return e != null && e.cyclic;
	}

	/**
	 * The style's chain from itself down its effective links, itself first.
	 */
	public List<Style> chain(String xmlId) {
		List<Style> chain = new ArrayList<Style>();
		String id = xmlId;
		// Allows at most MAX_LEVEL + 1 steps and stops at a missing style; for A based on B, with
		// B based on nothing, the result is [A, B].
		for (int i = 0; id != null && i <= MAX_LEVEL; i++) {
			Style s = source.style(id);
			if (s == null)
				break;
			chain.add(s);
			id = effectiveBase(id);
		}
		return chain;
	}

	private Entry entry(String xmlId) {
		if (xmlId == null)
			return null;
		// Fast path without the lock; a miss resolves under the lock, so the known and broken sets
		// change together.
		Entry e = known.get(xmlId);
		if (e != null)
			return e;
		synchronized (this) {
			// A fresh empty set means no enclosing resolve is still settling anything.
			return resolve(xmlId, new HashSet<String>());
		}
	}

	//  answers a resolve whose walk reached a style an outer call is still
	//   settling
	private static final Entry BLOCKED = new Entry(null, -1, false);

	/**
	 * Loops because each cycle found adds one id to broken and walks again; every pass drops one
	 * more link, so the loop ends. The outer set holds ids an enclosing rebased call has not yet
	 * settled.
	 */
	private Entry resolve(String root, Set<String> outer) {
		while (true) {
			Entry e = known.get(root);
			if (e != null)
				return e;
			// An unknown root answers null and is never cached.
			if (source.style(root) == null)
				return null;

			//  walk the declared chain up to a settled style, a missing style,
			//   a dropped link, a chain's end or a repeat
			List<String> path = new ArrayList<String>();
			Map<String, Integer> onPath = new HashMap<String, Integer>();
			Entry above = null;
			String aboveId = null;
			String cycleAt = null;
			String id = root;
			while (true) {
				// Settling a style an enclosing call still owns would record it out of order, so
				// the walk gives up; rebased treats the BLOCKED answer as no usable default.
				if (outer.contains(id))
					return BLOCKED;
				Style s = source.style(id);
				if (s == null)
					break;
				Entry k = known.get(id);
				if (k != null) {
					above = k;
					aboveId = id;
					break;
				}
				if (onPath.containsKey(id)) {
					cycleAt = id;
					break;
				}
				onPath.put(id, path.size());
				path.add(id);
				// A broken style joins the path and ends the walk; since nothing lies above it, it
				// settles as a cyclic root.
				if (broken.contains(id) || s.getBasedOn() == null || s.getBasedOn().getVal() == null)
					break;
				id = s.getBasedOn().getVal();
			}

			if (cycleAt == null) {
				//  bottom up: each style's parent is the style walked after it,
				//   or the settled above
				Set<String> inProgress = new HashSet<String>(outer);
				inProgress.addAll(path);
				Entry mineLast = null;
				Entry parent = above;
				String parentId = aboveId;
				// For path [A, B, C] where C has no basedOn and nothing is settled above: C
				// becomes (null, 1), B becomes (C, 2) and A becomes (B, 3).
				for (int i = path.size() - 1; i >= 0; i--) {
					String at = path.get(i);
					// A dropped link makes its own member cyclic, and the flag passes down to
					// every style based on it.
					boolean cyclic = broken.contains(at) || (parent != null && parent.cyclic);
					Entry mine;
					if (parent == null)
						mine = new Entry(null, 1, cyclic);
					else if (parent.level + 1 <= MAX_LEVEL)
						mine = new Entry(parentId, parent.level + 1, cyclic);
					else
						//  past the bound: rebase onto the type's default style
						mine = rebased(at, inProgress, cyclic);
					known.put(at, mine);
					inProgress.remove(at);
					mineLast = mine;
					parent = mine;
					parentId = at;
				}
				// The loop ends at index 0, the root, so this is the root's entry.
				return mineLast;
			}

			//  break the cycle at the member declared first in the part (ties by
			//   id), then walk again
			String first = null;
			int firstAt = Integer.MAX_VALUE;
			// For path [A, B, C] where C is based on B, the members are B and C. If C comes first
			// in the part, C's link is dropped, and the next walk settles C as a cyclic root, B at
			// 2 and A at 3.
			for (int i = onPath.get(cycleAt); i < path.size(); i++) {
				String member = path.get(i);
				int at = source.position(member);
				if (first == null || at < firstAt || (at == firstAt && member.compareTo(first) < 0)) {
					first = member;
					firstAt = at;
				}
			}
			broken.add(first);
		}
	}

	/**
	 * Called only when the parent already has level MAX_LEVEL; with a default style at level 2,
	 * the style becomes (default, 3).
	 */
	private Entry rebased(String xmlId, Set<String> inProgress, boolean cyclic) {
		Style s = source.style(xmlId);
		String defaultId = s == null || s.getType() == null ? null :
				source.defaultStyleId(s.getType());
		// A default that is the style itself, or one still being settled, cannot serve as a base,
		// so the style becomes a root.
		if (defaultId == null || defaultId.equals(xmlId) || inProgress.contains(defaultId))
			return new Entry(null, 1, cyclic);
		Entry d = resolve(defaultId, inProgress);
		// A blocked default, or one too deep to take another level, also leaves a root.
		if (d == null || d == BLOCKED || d.level + 1 > MAX_LEVEL)
			return new Entry(null, 1, cyclic);
		return new Entry(defaultId, d.level + 1, cyclic || d.cyclic);
	}
}
