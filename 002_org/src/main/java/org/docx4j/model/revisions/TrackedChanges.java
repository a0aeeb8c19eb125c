package org.docx4j.model.revisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.wml.CTPPrChange;
import org.docx4j.wml.CTRPrChange;
import org.docx4j.wml.CTSectPrChange;
import org.docx4j.wml.CTTblGridChange;
import org.docx4j.wml.CTTblPrChange;
import org.docx4j.wml.CTTblPrExChange;
import org.docx4j.wml.CTTcPrChange;
import org.docx4j.wml.CTTrPrChange;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPrChange;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TcPr;

/**
 * A view of a package's tracked changes, and wholesale accept or reject.
 *
 * @see TrackedChange
 * @see TrackedChangesReport
 */
public final class TrackedChanges {

	private TrackedChanges() { }

	/**
	 * Enumerate the package's tracked changes.  Each is stamped with the
	 * package's current generation.
	 * @param pkg the package
	 * @return the changes
	 */
	public static List<TrackedChange> in(WordprocessingMLPackage pkg) {
		List<TrackedChange> changes = new Lister(pkg, true).list();
		Generation generation = Generation.of(pkg);
		for (TrackedChange change : changes) stamp(change, generation);
		return changes;
	}

	/**
	 * @param pkg the package
	 * @param filter the filter
	 * @return the changes with at least one piece the filter admits
	 */
	public static List<TrackedChange> in(WordprocessingMLPackage pkg,
			TrackedChangeFilter filter) {
		// The scope is computed once, so an unknown bookmark throws before any change is listed.
		Set<Object> range = filter.range(pkg);
		List<TrackedChange> out = new ArrayList<>();
		for (TrackedChange change : in(pkg)) {
			if (!matching(change, filter, range).isEmpty()) out.add(change);
		}
		return out;
	}

	/**
	 * Mark a change and the pieces of any combined group as belonging to a
	 * generation
	 * @param change the change
	 * @param generation the generation
	 */
	private static void stamp(TrackedChange change, Generation generation) {
		change.generation = generation;
		// Recursive, so pieces of nested groups carry the same generation.
		if (change.target instanceof TrackedChange.GroupT) {
			for (TrackedChange piece : ((TrackedChange.GroupT) change.target).pieces) {
				stamp(piece, generation);
			}
		}
	}

	/**
	 * Accept every tracked change in the package
	 * @param pkg the package
	 * @return how many tracked changes were accepted
	 */
	public static int acceptAll(WordprocessingMLPackage pkg) {
		return resolveAll(pkg, true, null, false);
	}

	/**
	 * Reject every tracked change in the package
	 * @param pkg the package
	 * @return how many tracked changes were rejected
	 */
	public static int rejectAll(WordprocessingMLPackage pkg) {
		return resolveAll(pkg, false, null, false);
	}

	/**
	 * Accept every tracked change, for conversion to another format.
	 * @param pkg the package
	 * @return how many tracked changes were accepted
	 */
	public static int acceptAllForConversion(WordprocessingMLPackage pkg) {
		return resolveAll(pkg, true, null, true);
	}

	/**
	 * Reject every tracked change, for conversion to another format.
	 * @param pkg the package
	 * @return how many tracked changes were rejected
	 */
	public static int rejectAllForConversion(WordprocessingMLPackage pkg) {
		return resolveAll(pkg, false, null, true);
	}

	/**
	 * Accept the tracked changes the filter admits
	 * @param pkg the package
	 * @param filter the filter
	 * @return how many tracked changes were accepted
	 */
	public static int acceptAll(WordprocessingMLPackage pkg, TrackedChangeFilter filter) {
		return resolveAll(pkg, true, filter, false);
	}

	/**
	 * Reject the tracked changes the filter admits
	 * @param pkg the package
	 * @param filter the filter
	 * @return how many tracked changes were rejected
	 */
	public static int rejectAll(WordprocessingMLPackage pkg, TrackedChangeFilter filter) {
		return resolveAll(pkg, false, filter, false);
	}

	/**
	 * @param pkg the package
	 * @return a summary of the tracked changes
	 */
	public static TrackedChangesReport report(WordprocessingMLPackage pkg) {
		return new TrackedChangesReport(in(pkg));
	}

	/**
	 * @param change a change
	 * @param filter the filter, or null
	 * @param range its scope, or null
	 * @return the pieces of the change the filter admits
	 */
	private static List<TrackedChange> matching(TrackedChange change,
			TrackedChangeFilter filter, Set<Object> range) {
		List<TrackedChange> out = new ArrayList<>();
		for (TrackedChange piece : change.getPieces()) {
			if (filter != null && !filter.matches(piece, range)) continue;
			out.add(piece);
		}
		return out;
	}

	/**
	 * Resolve en masse, rebuilding the change list each round, until nothing
	 * matches or the rounds stop making progress.
	 * @param pkg the package
	 * @param accept true to accept, false to reject
	 * @param filter the filter, or null
	 * @param conversion true when resolving for conversion to another format
	 * @return how many tracked changes matched before resolving
	 */
	private static int resolveAll(WordprocessingMLPackage pkg, boolean accept, TrackedChangeFilter filter,
			boolean conversion) {
		// The scope is taken once from the unresolved document; every round tests anchors against
		// these same objects.
		Set<Object> range = filter == null ? null : filter.range(pkg);
		// count the changes as the enumeration sees them
		int count = 0;
		// Counts changes, not pieces, before anything is resolved, so the result does not depend
		// on how many rounds run.
		for (TrackedChange change : new Lister(pkg, true).list()) {
			if (!matching(change, filter, range).isEmpty()) count++;
		}
		Removals removals = new Removals(pkg, conversion);
		int left = Integer.MAX_VALUE;
		int stalled = 0;
		// Each round lists afresh because resolving alters the tree; at most 20 rounds run.
		for (int round = 0; round < 20; round++) {
			List<TrackedChange> changes = new Lister(pkg, false).list();
			// changes with at least one matching piece, resolved wholly or in part
			int matched = 0;
			for (int i = changes.size() - 1; i >= 0; i--) {
				TrackedChange change = changes.get(i);
				List<TrackedChange> pieces = matching(change, filter, range);
				if (pieces.isEmpty()) continue;
				matched++;
				// When every piece matches, the change is resolved whole; otherwise only the
				// matching pieces are.
				if (pieces.size() == change.getPieces().size()) {
					Resolver.resolve(change, accept, removals);
				} else {
					Resolver.pieces(pieces, accept, removals);
				}
			}
			if (matched == 0) break;
			// left starts at MAX_VALUE, so the first round never stalls. A round stalls when it
			// matches no fewer changes than the one before. Two stalled rounds in a row end the
			// loop: matched counts 5, 5, 5 stop after the third round.
			stalled = matched >= left ? stalled + 1 : 0;
			left = matched;
			if (stalled >= 2) break;
		}
		// sweep touches the whole package without regard to the filter, so it runs only for
		// unfiltered resolution.
		if (filter == null) sweep(pkg, accept, removals);
		// Flushed after sweep, so the sweep's marker removals are applied together with the rest.
		removals.flush();
		// every change handed out is now spent
		Generation.of(pkg).advance();
		return count;
	}

	/**
	 * Drop customXml insertion range markers, and settle table records, cell
	 * merges and numbering changes outside property change records.
	 * @param pkg the package
	 * @param accept true to accept, false to reject
	 * @param removals the buffer of removals
	 */
	private static void sweep(WordprocessingMLPackage pkg, boolean accept, Removals removals) {
		List<JaxbXmlPart<?>> done = new ArrayList<>();
		for (Story story : new Lister(pkg, false).stories()) {
			// Several stories can share a part; each part is swept only once.
			if (done.contains(story.part)) continue;
			done.add(story.part);
			Object root = story.part.getJaxbElement();
			// drop customXml insertion range markers
			removals.removeFrom(root, item -> {
				String name = Trees.name(item);
				return "customXmlInsRangeStart".equals(name) || "customXmlInsRangeEnd".equals(name);
			}, null);
			Trees.walk(root, new Trees.Visitor() {
				@Override
				boolean enter(Object node, Object item) {
					// Property change records are not descended, so the former properties they
					// hold stay as recorded.
					if (node instanceof CTPPrChange
							|| node instanceof CTRPrChange
							|| node instanceof ParaRPrChange
							|| node instanceof CTSectPrChange
							|| node instanceof CTTblPrChange
							|| node instanceof CTTrPrChange
							|| node instanceof CTTcPrChange
							|| node instanceof CTTblPrExChange
							|| node instanceof CTTblGridChange) {
						return false;
					}
					if (node instanceof Tbl && Tables.hasRecords((Tbl) node)) {
						if (accept) Tables.accept((Tbl) node);
						else Tables.reject((Tbl) node);
					}
					// Cell merges are settled according to accept.
					if (node instanceof TcPr && ((TcPr) node).getCellMerge() != null) {
						Tables.resolveCellMerge((TcPr) node, accept);
					}
					// The field's numbering change record is cleared on both accept and reject.
					if (node instanceof FldChar) {
						((FldChar) node).setNumberingChange(null);
					}
					// The numbering change record is dropped. Inserted numbering is kept on accept
					// by dropping its insertion mark, and removed with the whole numPr on reject.
					if (node instanceof PPrBase && ((PPrBase) node).getNumPr() != null) {
						PPrBase pPr = (PPrBase) node;
						PPrBase.NumPr numPr = pPr.getNumPr();
						numPr.setNumberingChange(null);
						if (numPr.getIns() != null) {
							if (accept) {
								numPr.setIns(null);
							} else {
								pPr.setNumPr(null);
							}
						}
					}
					return true;
				}
			});
		}
	}
}
