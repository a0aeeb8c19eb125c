package org.docx4j.model.revisions;

import java.math.BigInteger;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkup;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.SdtElement;

/**
 * Narrow an enumeration or a resolution to a subset of the tracked changes in
 * a package: by author, type and kind, by the date the change was made, by
 * part, or by the content of a content control or bookmark.
 *
 * <p>Every criterion that is set must be matched.
 */
public final class TrackedChangeFilter {

	private Set<String> authors;

	private Set<TrackedChange.Type> types;

	private Set<TrackedChange.Kind> kinds;

	private Instant from;

	private Instant to;

	private Set<Part> parts;

	private SdtElement control;

	private String bookmark;

	/**
	 * Match changes made by any of these authors.
	 * @param authors the authors
	 * @return this
	 */
	public TrackedChangeFilter authors(String... authors) {
		this.authors = new HashSet<>(Arrays.asList(authors));
		return this;
	}

	/**
	 * Match only changes of these types, including any combined pieces of this
	 * type.
	 * @param types the types
	 * @return this
	 */
	public TrackedChangeFilter types(TrackedChange.Type... types) {
		// EnumSet.copyOf throws on an empty collection, hence the branch. No types at all gives an
		// empty set, which matches no change rather than lifting the criterion.
		this.types = types.length == 0 ? EnumSet.noneOf(TrackedChange.Type.class)
				: EnumSet.copyOf(Arrays.asList(types));
		return this;
	}

	/**
	 * Match only changes of these kinds.
	 * @param kinds the kinds
	 * @return this
	 */
	public TrackedChangeFilter kinds(TrackedChange.Kind... kinds) {
		// As with types, an empty argument list makes the filter match nothing.
		this.kinds = kinds.length == 0 ? EnumSet.noneOf(TrackedChange.Kind.class)
				: EnumSet.copyOf(Arrays.asList(kinds));
		return this;
	}

	/**
	 * Match changes dated at or after <code>from</code> and before
	 * <code>to</code>.  Changes without a date never match while a date
	 * bound is set.
	 * @param from the inclusive lower bound, or null
	 * @param to the exclusive upper bound, or null
	 * @return this
	 */
	public TrackedChangeFilter between(Instant from, Instant to) {
		this.from = from;
		this.to = to;
		return this;
	}

	/**
	 * Match changes in only these parts.
	 * @param parts the parts
	 * @return this
	 */
	public TrackedChangeFilter parts(Part... parts) {
		// Parts are compared by identity, so only these exact part objects match, not equal
		// copies.
		Set<Part> set = Collections.newSetFromMap(new IdentityHashMap<>());
		set.addAll(Arrays.asList(parts));
		this.parts = set;
		return this;
	}

	/**
	 * Confine the scope to the content a content control holds.  Replaces any
	 * bookmark scope.
	 * @param control the control
	 * @return this
	 */
	public TrackedChangeFilter within(SdtElement control) {
		this.control = control;
		this.bookmark = null;
		return this;
	}

	/**
	 * Confine to the content between <code>&lt;w:bookmarkStart&gt;</code> and
	 * its <code>&lt;w:bookmarkEnd&gt;</code>.  Replaces any content control
	 * scope.
	 * @param name the bookmark name
	 * @return this
	 */
	public TrackedChangeFilter withinBookmark(String name) {
		this.bookmark = name;
		this.control = null;
		return this;
	}

	/**
	 * @param pkg the package
	 * @return the objects a scoped change is anchored in, or null when the
	 *         filter has no scope
	 */
	Set<Object> range(WordprocessingMLPackage pkg) {
		// A null result tells matches that no scope applies.
		if (control == null && bookmark == null) return null;
		// Identity set: matches looks up each piece's anchor object itself, not an equal one.
		Set<Object> inside = Collections.newSetFromMap(new IdentityHashMap<>());
		if (control != null) {
			Trees.walk(control.getSdtContent(), new Trees.Visitor() {
				@Override
				boolean enter(Object node, Object item) {
					inside.add(node);
					return true;
				}
			});
			return inside;
		}
		// Each story gets a fresh walk but shares the set. Nothing is added before the start is
		// found, so stories without the bookmark leave it empty. The first story holding the name
		// wins.
		for (Story story : new Lister(pkg, false).stories()) {
			BookmarkWalk walk = new BookmarkWalk(bookmark, inside);
			walk.list(story.root);
			if (walk.found) return inside;
		}
		// Reached when no story holds a bookmarkStart with this name.
		throw new IllegalArgumentException("No bookmark named " + bookmark);
	}

	/**
	 * @param piece a piece of a change
	 * @param range the scope, or null
	 * @return whether the filter matches the piece
	 */
	boolean matches(TrackedChange piece, Set<Object> range) {
		if (authors != null && !authors.contains(piece.getAuthor())) return false;
		if (types != null && !types.contains(piece.getType())) return false;
		if (kinds != null && !kinds.contains(piece.getKind())) return false;
		// A piece with no date fails any date bound. from is inclusive and to exclusive: with to
		// at noon, a change dated exactly noon is excluded.
		if (from != null || to != null) {
			Instant date = piece.getDate();
			if (date == null) return false;
			if (from != null && date.isBefore(from)) return false;
			if (to != null && !date.isBefore(to)) return false;
		}
		if (parts != null && !parts.contains(piece.getPart())) return false;
		if (range != null && !range.contains(piece.anchor())) return false;
		return true;
	}

	/**
	 * Collects the objects between a named bookmark's start and its end.
	 */
	private static final class BookmarkWalk {

		final String name;
		final Set<Object> inside;

		/**
		 * Id of the matched start; only a bookmarkEnd with this same id closes the range.
		 */
		BigInteger id;
		boolean open;
		boolean found;

		BookmarkWalk(String name, Set<Object> inside) {
			this.name = name;
			this.inside = inside;
		}

		void list(List<Object> items) {
			for (Object item : items) {
				node(item);
			}
		}

		void node(Object item) {
			// Top-level paragraphs go to paragraph, so their mark properties are judged after
			// their content.
			Object top = Trees.unwrap(item);
			if (top instanceof P) {
				paragraph((P) top);
				return;
			}
			Trees.walk(item, new Trees.Visitor() {
				@Override
				boolean enter(Object node, Object item) {
					String name2 = Trees.name(item);
					// Only the first start with the name is taken; the markers themselves are
					// neither added nor descended.
					if ("bookmarkStart".equals(name2)
							&& node instanceof CTBookmark
							&& !found
							&& Objects.equals(((CTBookmark) node).getName(), name)) {
						id = ((CTBookmark) node).getId();
						open = true;
						found = true;
						return false;
					} else if ("bookmarkEnd".equals(name2)
							&& node instanceof CTMarkup
							&& open
							&& Objects.equals(((CTMarkup) node).getId(), id)) {
						open = false;
						return false;
					} else if (node instanceof P) {
						paragraph((P) node);
						return false;
					} else if (open) {
						inside.add(node);
					}
					return true;
				}
			});
		}

		void paragraph(P p) {
			PPr pPr = p.getPPr();
			// The paragraph property change counts only when the range is already open as the
			// paragraph begins.
			if (open && pPr != null && pPr.getPPrChange() != null) {
				inside.add(pPr.getPPrChange());
			}
			// Content is walked before mark. A paragraph whose content closes the range is left
			// out; one whose content opens it is taken in with its mark properties.
			list(p.getContent());
			mark(p);
		}

		void mark(P p) {
			if (!open) return;
			inside.add(p);
			PPr pPr = p.getPPr();
			if (pPr == null) return;
			ParaRPr rPr = pPr.getRPr();
			if (rPr != null) {
				inside.add(rPr);
				if (rPr.getIns() != null) inside.add(rPr.getIns());
				if (rPr.getDel() != null) inside.add(rPr.getDel());
				if (rPr.getRPrChange() != null) inside.add(rPr.getRPrChange());
			}
			if (pPr.getSectPr() != null) inside.add(pPr.getSectPr());
		}
	}
}
