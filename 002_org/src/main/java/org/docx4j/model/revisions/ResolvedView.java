package org.docx4j.model.revisions;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.docx4j.model.revisions.Resolver.Moves;
import org.docx4j.model.revisions.Resolver.Moves.Piece;
import org.docx4j.model.revisions.TrackedChange.CellT;
import org.docx4j.model.revisions.TrackedChange.FieldT;
import org.docx4j.model.revisions.TrackedChange.GroupT;
import org.docx4j.model.revisions.TrackedChange.HolderT;
import org.docx4j.model.revisions.TrackedChange.MarkT;
import org.docx4j.model.revisions.TrackedChange.MathRunT;
import org.docx4j.model.revisions.TrackedChange.MathStructT;
import org.docx4j.model.revisions.TrackedChange.Para;
import org.docx4j.model.revisions.TrackedChange.RowT;
import org.docx4j.model.revisions.TrackedChange.RunT;
import org.docx4j.model.revisions.TrackedChange.Target;
import org.docx4j.model.revisions.Trees.Revision;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tr;

/**
 * Bookkeeping for one materialized variant of a package: the accepted one or the original one.
 *
 * <p>It records which items are dropped, which revision wrappers fall away while their content
 * stays, which paragraph marks are removed (by their own revision or by a move) and which
 * comments lose their whole range.</p>
 */
public final class ResolvedView {

    private final boolean accepted;

    private final Set<Object> removed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Object> unwrapped = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Object> marksGone = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Paragraph marks taken along by a move. */
    private final Set<Object> movedMarksGone = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<CommentCandidate> commentCandidates = new ArrayList<>();
    private final List<SpanCandidate> spanCandidates = new ArrayList<>();
    private final Set<BigInteger> commentsGone = new LinkedHashSet<>();

    // A comment whose start and matching end both sit in one paragraph around a removed revision.
    private final class CommentCandidate {
        final BigInteger id;
        final List<Object> owner;                   // the paragraph holding the start marker
        final int at;
        CommentCandidate(BigInteger id, List<Object> owner, int at) {
            // Both candidate kinds are evaluated only after every change is planned, because
            // rangeEmpty consults the removed set, which is complete only then.
            this.id = id; this.owner = owner; this.at = at;
        }
        /** True when nothing between the start and the matching end still has text. */
        boolean rangeEmpty() {
            // Starts one past the revision index, so the scan covers only what follows the
            // revision; the end marker is known to lie later in this list.
            for (int i = at + 1; i < owner.size(); i++) {
                Object item = owner.get(i);
                Object v = Trees.unwrap(item);
                if (v instanceof CommentRangeEnd && Objects.equals(((CommentRangeEnd) v).getId(), id)) {
                    return true;
                }
                if (hasText(item)) {
                    return false;
                }
            }
            // Reaching the list end without the matching end keeps the comment.
            return false;
        }
    }

    /**
     * A comment with one marker in the removed revision's paragraph and the other marker in
     * another paragraph of the same container.
     */
    private final class SpanCandidate {
        final BigInteger id;
        final Object revision;     // the removed revision item
        final List<Object> owner;  // content list of the paragraph holding it
        final int at;              // index from which, or up to which, this paragraph is checked
        final boolean startHere;   // whether the start marker is in this paragraph
        SpanCandidate(BigInteger id, Object revision, List<Object> owner, int at, boolean startHere) {
            this.id = id; this.revision = revision; this.owner = owner;
            this.at = at; this.startHere = startHere;
        }
        boolean rangeEmpty() {
            // The revision may have been moved or rewrapped since the candidate was recorded; if
            // it no longer sits directly in the same paragraph list, the comment is kept.
            Object pv = Trees.parentOf(revision);
            if (!(pv instanceof P) || ((P) pv).getContent() != owner) {
                return false;
            }
            P here = (P) pv;
            List<Object> container = Resolver.listOf(Trees.parentOf(here));
            int k = indexOfValue(container, here);
            if (k < 0) {
                return false;
            }
            if (startHere) {
                // The start is in this paragraph, so the end is in a later one.
                for (int i = at; i < owner.size(); i++) {
                    if (hasText(owner.get(i))) {
                        return false;
                    }
                }
                P p = here;
                while (true) {
                    // The range can only span paragraphs that merge in this variant, so every
                    // paragraph crossed must lose its mark; otherwise the text stays separated and
                    // the comment is kept.
                    if (!removesMark(p)) {
                        return false;
                    }
                    k++;
                    // Markers and removed blocks between paragraphs are stepped over; finding this
                    // comment's end among them ends the range with no text seen.
                    while (k < container.size() && skipped(container.get(k))) {
                        if (isMarker(container.get(k), CommentRangeEnd.class)) {
                            return true;
                        }
                        k++;
                    }
                    // Any kept non-paragraph block, such as a table, ends the search and keeps the
                    // comment.
                    if (k >= container.size() || !(Trees.unwrap(container.get(k)) instanceof P)) {
                        return false;
                    }
                    p = (P) Trees.unwrap(container.get(k));
                    int e = Resolver.markerAt(p.getContent(), 0, p.getContent().size(), CommentRangeEnd.class, id);
                    // With no end in this paragraph the whole paragraph must be text-free;
                    // otherwise only the part before the end. For example, an end at index 3
                    // checks items 0 to 2.
                    for (int to = (e < 0 ? p.getContent().size() : e), i = 0; i < to; i++) {
                        if (hasText(p.getContent().get(i))) {
                            return false;
                        }
                    }
                    if (e >= 0) {
                        return true;
                    }
                }
            }
            // Only the end is here, so the start is in an earlier paragraph.
            for (int i = 0; i < at; i++) {
                if (hasText(owner.get(i))) {
                    return false;
                }
            }
            while (true) {
                k--;
                while (k >= 0 && skipped(container.get(k))) {
                    if (isMarker(container.get(k), CommentRangeStart.class)) {
                        return true;
                    }
                    k--;
                }
                if (k < 0 || !(Trees.unwrap(container.get(k)) instanceof P)) {
                    return false;
                }
                P p = (P) Trees.unwrap(container.get(k));
                // Here the earlier paragraph's mark is tested rather than this one's, since that
                // mark separates it from this paragraph.
                if (!removesMark(p)) {   // this paragraph's mark survives, so it stays apart
                    return false;
                }
                int s = Resolver.markerAt(p.getContent(), 0, p.getContent().size(), CommentRangeStart.class, id);
                // With s = -1 (no start here) the loop begins at 0, so the whole paragraph must be
                // text-free before the search moves further back.
                for (int i = s + 1; i < p.getContent().size(); i++) {
                    if (hasText(p.getContent().get(i))) {
                        return false;
                    }
                }
                if (s >= 0) {
                    return true;
                }
            }
        }

        /** Range markers and removed non-paragraph blocks, stepped over between paragraphs. */
        private boolean skipped(Object item) {
            String name = Trees.name(item);
            return name.endsWith("RangeStart") || name.endsWith("RangeEnd")
                    || "bookmarkStart".equals(name) || "bookmarkEnd".equals(name)
                    || "permStart".equals(name) || "permEnd".equals(name) || "proofErr".equals(name)
                    || (!(Trees.unwrap(item) instanceof P) && removes(item));
        }

        private boolean isMarker(Object item, Class<?> kind) {
            Object v = Trees.unwrap(item);
            if (!kind.isInstance(v)) {
                return false;
            }
            // Only reached for CommentRangeStart or CommentRangeEnd, the two kinds passed in, so
            // the cast in the false branch holds.
            BigInteger at = v instanceof CommentRangeStart
                    ? ((CommentRangeStart) v).getId() : ((CommentRangeEnd) v).getId();
            return Objects.equals(at, id);
        }
    }

    /** Index of the element of {@code list} that unwraps to {@code value}, or -1. */
    private static int indexOfValue(List<Object> list, Object value) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            // Compares by identity against the unwrapped element, so a paragraph wrapped in a JAXB
            // element is still found.
            if (Trees.unwrap(list.get(i)) == value) {
                return i;
            }
        }
        return -1;
    }

    private final class MoveReplay {
        final List<TrackedChange> halves;
        final List<Piece> pieces;
        final Set<Piece> done = Collections.newSetFromMap(new IdentityHashMap<>());
        // Pieces left without a partner; settled as plain insertions or deletions after the replay.
        final Map<Piece, Boolean> plain = new IdentityHashMap<>();

        MoveReplay(Story story, List<TrackedChange> halves) {
            this.halves = halves;
            pieces = Moves.piecesOf(story.root);
        }

        void run() {
            // Halves are walked from last to first.
            for (int i = halves.size() - 1; i >= 0; i--) {
                TrackedChange half = halves.get(i);
                // collectMoves only gathers RunT changes, so this cast holds.
                Piece piece = halfOf(((RunT) half.target).item);
                if (piece == null || done.contains(piece)) {
                    continue;
                }
                // A half with names belongs to a named range move; one without uses the
                // paragraph-local rules in rangeless.
                if (!piece.names.isEmpty()) {
                    named(piece);
                } else {
                    rangeless(piece, half.para);
                }
            }
            // Unpaired pieces behave like plain revisions: a from side counts as a deletion and a
            // to side as an insertion, and each is dropped in the variant that does not keep it.
            for (Map.Entry<Piece, Boolean> e : plain.entrySet()) {
                Piece piece = e.getKey();
                boolean ins = !piece.from;
                if (piece.kind == Moves.Kind.HALF) {
                    if (ins != accepted) {
                        removeRevision(piece.item, piece.owner);
                    }
                } else if (piece.kind == Moves.Kind.MARK) {
                    if (ins != accepted) {
                        marksGone.add(piece.para.p);
                    }
                }
            }
        }

        private Piece halfOf(Object item) {
            for (Piece piece : pieces) {
                if (piece.kind == Moves.Kind.HALF && piece.item == item) {
                    return piece;
                }
            }
            return null;
        }

        private boolean live(Piece piece) {
            return !done.contains(piece);
        }

        private void named(Piece half) {
            // Only the first name is used to collect the move; other names on the half are not
            // followed here.
            String name = half.names.get(0);
            Set<BigInteger> ids = new LinkedHashSet<>();
            for (Piece piece : pieces) {
                // Range ends carry only an id, so the ids of matching starts are gathered first to
                // pick up their ends.
                if (live(piece) && piece.kind == Moves.Kind.START && name.equals(piece.name)) {
                    ids.add(piece.id);
                }
            }
            // The move's pieces: range starts matched by name, range ends by the ids of those
            // starts, and halves, marks and inner items carrying the name.
            List<Piece> mine = new ArrayList<>();
            for (Piece piece : pieces) {
                if (!live(piece)) {
                    continue;
                }
                if ((piece.kind == Moves.Kind.START && name.equals(piece.name))
                        || (piece.kind == Moves.Kind.END && ids.contains(piece.id))
                        || ((piece.kind == Moves.Kind.HALF || piece.kind == Moves.Kind.MARK
                                || piece.kind == Moves.Kind.INNER) && piece.names.contains(name))) {
                    mine.add(piece);
                }
            }
            boolean anyFrom = false, anyTo = false;
            for (Piece piece : mine) {
                if (piece.from) {
                    anyFrom = true;
                } else {
                    anyTo = true;
                }
            }
            // A move without its from side keeps the to side in both variants; a move missing
            // either side is broken.
            boolean orphan = !anyFrom;
            // The original variant keeps the from side, the accepted one keeps the to side. With
            // no from side (orphan), keptFrom is false in both variants, so the to side stays.
            boolean keptFrom = !accepted && !orphan;
            boolean broken = orphan || !anyTo;
            for (Piece piece : mine) {
                done.add(piece);
                // When the from side is kept, inner items of the to side go as well.
                if (piece.kind == Moves.Kind.INNER && !piece.from && keptFrom) {
                    removed.add(Trees.unwrap(piece.item));
                }
                if (piece.kind == Moves.Kind.HALF && piece.from != keptFrom) {
                    removed.add(Trees.unwrap(piece.item));
                }
                if (piece.kind == Moves.Kind.MARK && piece.from != keptFrom) {
                    movedMarksGone.add(piece.para.p);
                }
            }
            // A broken move may leave other pieces without a partner; these are passed on to
            // plain.
            if (broken) {
                dissolveBroken();
            }
        }

        private void rangeless(Piece half, Para here) {
            // A from half is kept in the original variant, a to half in the accepted one.
            boolean kept = !half.from == accepted;
            done.add(half);
            if (!kept) {
                removed.add(Trees.unwrap(half.item));
            }
            // A rangeless move also takes an unclaimed paragraph mark of its own paragraph.
            if (here != null) {
                for (Piece piece : pieces) {
                    // Only the first unclaimed, unnamed mark on the same side in this paragraph is
                    // taken.
                    if (live(piece) && piece.kind == Moves.Kind.MARK && piece.from == half.from
                            && piece.para.p == here.p && piece.names.isEmpty()) {
                        done.add(piece);
                        if (!kept) {
                            movedMarksGone.add(piece.para.p);
                        }
                        break;
                    }
                }
            }
            dissolveBroken();
        }

        /**
         * Hands live halves and marks whose names match no live range start of the opposite
         * side over to {@link #plain}.
         */
        private void dissolveBroken() {
            Set<String> namedFrom = new LinkedHashSet<>(), namedTo = new LinkedHashSet<>();
            for (Piece piece : pieces) {
                if (live(piece) && piece.kind == Moves.Kind.START) {
                    (piece.from ? namedFrom : namedTo).add(piece.name);
                }
            }
            for (Piece piece : pieces) {
                if (!live(piece) || (piece.kind != Moves.Kind.HALF && piece.kind != Moves.Kind.MARK)) {
                    continue;
                }
                boolean unpaired = true;
                for (String n : piece.names) {
                    // One name matching a live start on the opposite side is enough to count as
                    // paired.
                    if ((piece.from ? namedTo : namedFrom).contains(n)) { unpaired = false; }
                }
                if (unpaired) {
                    done.add(piece);
                    plain.put(piece, Boolean.TRUE);
                }
            }
        }
    }

    private ResolvedView(WordprocessingMLPackage pkg, boolean accepted) {
        this.accepted = accepted;
        // The listing is read twice: once to gather moves, then to plan everything.
        List<TrackedChange> changes = new Lister(pkg, false).list();
        // Moves are replayed per story before the rest of the plan.
        Map<Story, List<TrackedChange>> moves = new LinkedHashMap<>();
        for (TrackedChange change : changes) {
            collectMoves(change, moves);
        }
        // Move replay runs before plan so that plan and the later comment checks see the removals
        // made by moves.
        for (Map.Entry<Story, List<TrackedChange>> e : moves.entrySet()) {
            new MoveReplay(e.getKey(), e.getValue()).run();
        }
        for (TrackedChange change : changes) {
            plan(change);
        }
        // Comment checks run last because hasText and removes depend on the complete removed set.
        for (CommentCandidate c : commentCandidates) {
            if (c.rangeEmpty()) {
                commentsGone.add(c.id);
            }
        }
        for (SpanCandidate c : spanCandidates) {
            if (c.rangeEmpty()) {
                commentsGone.add(c.id);
            }
        }
    }

    private static void collectMoves(TrackedChange change, Map<Story, List<TrackedChange>> moves) {
        if (change.target instanceof GroupT) {
            for (TrackedChange piece : ((GroupT) change.target).pieces) {
                collectMoves(piece, moves);
            }
        } else if (change.target instanceof RowT) {
            for (TrackedChange inner : ((RowT) change.target).inner) {
                collectMoves(inner, moves);
            }
        } else if (isMove(change)) {
            List<TrackedChange> list = moves.get(change.story);
            if (list == null) {
                // LinkedHashMap keeps the stories in listing order, so the replays run in a stable
                // order.
                moves.put(change.story, list = new ArrayList<>());
            }
            list.add(change);
        }
    }

    private static boolean isMove(TrackedChange change) {
        if (!(change.target instanceof RunT)) {
            return false;
        }
        Revision r = ((RunT) change.target).revision;
        return r == Revision.MOVE_FROM || r == Revision.MOVE_TO;
    }

    public static ResolvedView accepted(WordprocessingMLPackage pkg) {
        return new ResolvedView(pkg, true);
    }

    public static ResolvedView original(WordprocessingMLPackage pkg) {
        return new ResolvedView(pkg, false);
    }

    /** @return true for the accepted variant, false for the original. */
    public boolean isAccepted() {
        return accepted;
    }

    /** @return true if this item is absent from this variant. */
    public boolean removes(Object item) {
        Object v = Trees.unwrap(item);
        // A null or unwrapped-to-null item is never reported as removed.
        if (v == null) {
            return false;
        }
        if (removed.contains(v)) {
            return true;
        }
        // A table whose rows are all removed is removed as well.
        if (v instanceof Tbl) {
            // A table is only ever removed through its rows; a table with no rows is kept.
            return emptiedTable((Tbl) v);
        }
        if (!(v instanceof P)) {
            return false;
        }
        P p = (P) v;
        // A paragraph whose mark a move took goes when nothing else in it remains.
        if (movedMarksGone.contains(p) && !remainsIn(p)) {
            return true;
        }
        if (!marksGone.contains(p)) {
            return false;
        }
        // With its mark removed, an otherwise empty paragraph goes when a table or holder follows.
        if (remainsIn(p)) {
            return false;
        }
        Object next = nextBlock(p);
        // An empty paragraph before another paragraph stays, because that paragraph absorbs it by
        // merging.
        return next instanceof Tbl || (next != null && Trees.isHolder(next));
    }

    public Tbl joinsIntoTable(P p) {
        // Only a paragraph with a removed mark and surviving content joins a following table;
        // without content, removes drops it instead.
        if (p == null || !marksGone.contains(p) || !remainsIn(p)) {
            return null;
        }
        Object next = nextBlock(p);
        // The table must have a first cell paragraph for the content to merge into.
        if (next instanceof Tbl && Resolver.firstCellParagraph((Tbl) next) != null) {
            return (Tbl) next;
        }
        return null;
    }

    /**
     * The pPr the paragraph has in this variant. When its mark is removed and the next kept
     * block is a holder, the first paragraph inside that holder (before any table) supplies it.
     */
    public PPr paragraphPropertiesOf(P p) {
        if (p == null) {
            return null;
        }
        // movedMarksGone is not consulted here; only a mark removed by its own revision changes
        // the properties.
        if (!marksGone.contains(p)) {
            return p.getPPr();
        }
        List<Object> container = Resolver.listOf(Trees.parentOf(p));
        int k = indexOfValue(container, p);
        if (k < 0) {
            return p.getPPr();
        }
        Object next = nextBlock(container, k);
        // When the next block is a paragraph this one keeps its own pPr.
        if (next instanceof P) {
            return p.getPPr();
        }
        if (next != null && Trees.isHolder(next)) {
            List<Object> inner = Trees.children(next);
            if (inner != null) {
                for (Object o : inner) {
                    Object ov = Trees.unwrap(o);
                    if (ov instanceof P) {
                        return ((P) ov).getPPr();
                    }
                    // Properties are not taken from past a leading table inside the holder.
                    if (ov instanceof Tbl) {
                        break;
                    }
                }
            }
        }
        // The last kept block of a content control has no pPr once its mark is removed.
        if (next == null && Trees.parentOf(p) instanceof SdtContent) {
            return null;
        }
        return p.getPPr();
    }

    /**
     * True when the table has rows and all of them are removed; apart from rows it may hold
     * only range markers.
     */
    private boolean emptiedTable(Tbl tbl) {
        boolean rows = false;
        for (Object item : tbl.getContent()) {
            Object v = Trees.unwrap(item);
            if (v instanceof Tr) {
                rows = true;
                if (!removed.contains(v)) {
                    return false;
                }
            } else if (!isRangeMarker(item)) {
                return false;
            }
        }
        // A table holding only markers has rows false and is not treated as emptied.
        return rows;
    }

    /** The next block after {@code p} that this variant keeps. */
    private Object nextBlock(P p) {
        List<Object> container = Resolver.listOf(Trees.parentOf(p));
        int k = indexOfValue(container, p);
        return k < 0 ? null : nextBlock(container, k);
    }

    private Object nextBlock(List<Object> container, int k) {
        for (int i = k + 1; i < container.size(); i++) {
            Object item = container.get(i);
            if (isRangeMarker(item)) {
                continue;
            }
            // Calls removes, which may call nextBlock again for following paragraphs; this
            // recursion moves only forward, so it ends at the list's end.
            if (removes(item)) {
                continue;
            }
            return Trees.unwrap(item);
        }
        return null;
    }

    /** Range, bookmark, permission and proofing markers - anchors, not content. */
    private static boolean isRangeMarker(Object item) {
        String name = Trees.name(item);
        return name.endsWith("RangeStart") || name.endsWith("RangeEnd")
                || "bookmarkStart".equals(name) || "bookmarkEnd".equals(name)
                || "permStart".equals(name) || "permEnd".equals(name)
                || "proofErr".equals(name);
    }

    /** True for an insertion whose wrapper falls away in that variant, its content staying. */
    public boolean unwraps(Object item) {
        Object v = Trees.unwrap(item);
        return v != null && unwrapped.contains(v);
    }

    /** True when the paragraph mark is taken along - by its own revision, or by a move. */
    public boolean removesMark(P p) {
        return p != null && (marksGone.contains(p) || movedMarksGone.contains(p));
    }

    /** True when a comment with this id is absent from this variant. */
    public boolean removesComment(BigInteger id) {
        return id != null && commentsGone.contains(id);
    }

    /** Records what this variant drops or unwraps for one tracked change. */
    private void plan(TrackedChange change) {
        Target t = change.target;
        if (t instanceof RunT) {
            runRevision(change, (RunT) t);
        } else if (t instanceof MarkT) {
            if (change.para != null && ((MarkT) t).ins != accepted) {
                marksGone.add(change.para.p);
            }
        } else if (t instanceof RowT) {
            RowT row = (RowT) t;
            // The row stays in this variant, so the changes inside it are planned; a dropped row
            // takes its contents with it.
            if (row.ins == accepted) {
                for (TrackedChange inner : row.inner) {
                    plan(inner);
                }
            } else {
                removed.add(row.tr);
            }
        } else if (t instanceof GroupT) {
            for (TrackedChange piece : ((GroupT) t).pieces) {
                plan(piece);
            }
        } else if (t instanceof FieldT) {
            // In the original variant the inserted parts of the field go, and its other runs too.
            for (Object el : ((FieldT) t).span) {
                if (Trees.revisionOf(el) == Revision.INS) {
                    // Inserted parts go through removeRevision so that comment markers inside them
                    // are also checked.
                    if (!accepted) {
                        removeRevision(el, ((FieldT) t).owner);
                    }
                } else if (!accepted && Trees.unwrap(el) instanceof R) {
                    removed.add(Trees.unwrap(el));
                }
            }
        } else if (t instanceof MathRunT) {
            MathRunT m = (MathRunT) t;
            if (m.ins != accepted) {
                removed.add(Trees.unwrap(m.item));
            }
        } else if (t instanceof MathStructT) {
            MathStructT m = (MathStructT) t;
            if (m.ins != accepted && m.structItem != null) {
                removed.add(Trees.unwrap(m.structItem));
            }
        } else if (t instanceof CellT) {
            CellT c = (CellT) t;
            if (c.ins != accepted) {
                removed.add(c.tc);
            }
        } else if (t instanceof HolderT) {
            HolderT h = (HolderT) t;
            if (h.ins) {
                // An inserted holder is unwrapped in the original variant.
                if (!accepted) {
                    unwrapped.add(Trees.unwrap(h.holder));
                }
            } else if (accepted) {
                removed.add(Trees.unwrap(h.holder));
            }
        }
    }

    private void runRevision(TrackedChange change, RunT t) {
        // Move halves are settled by MoveReplay.
        if (t.revision == Revision.MOVE_FROM || t.revision == Revision.MOVE_TO) {
            return;
        }
        // An insertion is kept in the accepted variant and a deletion in the original.
        boolean kept = (t.revision == Revision.INS) == accepted;
        if (!kept) {
            removeRevision(t.item, t.owner);
        }
    }

    private void removeRevision(Object item, List<Object> owner) {
        Object v = Trees.unwrap(item);
        removed.add(v);
        List<Object> inner = Trees.runItems(v);
        // Items with no run children, or with no owner list, have no comment markers to check.
        if (inner == null || owner == null) {
            return;
        }
        int at = Trees.indexOf(owner, item);
        if (at < 0) {
            return;
        }
        // Comment starts inside the revision.
        for (Object o : inner) {
            Object ov = Trees.unwrap(o);
            if (!(ov instanceof CommentRangeStart)) {
                continue;
            }
            BigInteger id = ((CommentRangeStart) ov).getId();
            // An end inside the revision leaves the range empty once it goes. Start and end in the
            // same paragraph are a local candidate; otherwise the range reaches a later paragraph.
            if (Resolver.markerAt(inner, Trees.indexOf(inner, o) + 1, inner.size(), CommentRangeEnd.class, id) >= 0) {
                commentsGone.add(id);
            } else if (Resolver.markerAt(owner, at + 1, owner.size(), CommentRangeEnd.class, id) >= 0) {
                commentCandidates.add(new CommentCandidate(id, owner, at));
            } else {
                spanCandidates.add(new SpanCandidate(id, item, owner, at, true));
            }
        }
        // Comment starts before the revision in the same paragraph.
        for (int s = 0; s < at; s++) {
            Object sv = Trees.unwrap(owner.get(s));
            if (sv instanceof CommentRangeStart) {
                BigInteger id = ((CommentRangeStart) sv).getId();
                if (Resolver.markerAt(owner, s + 1, owner.size(), CommentRangeEnd.class, id) < 0) {
                    // s + 1 skips the start itself, so the scan covers the rest of this paragraph,
                    // including the removed revision.
                    spanCandidates.add(new SpanCandidate(id, item, owner, s + 1, true));
                } else if (Resolver.markerAt(owner, at + 1, owner.size(), CommentRangeEnd.class, id) >= 0) {
                    commentCandidates.add(new CommentCandidate(id, owner, s));
                }
            }
        }
        // Comment ends after the revision whose start is not in this paragraph.
        for (int e = at + 1; e < owner.size(); e++) {
            Object ev = Trees.unwrap(owner.get(e));
            if (ev instanceof CommentRangeEnd
                    && Resolver.markerAt(owner, 0, e, CommentRangeStart.class, ((CommentRangeEnd) ev).getId()) < 0) {
                spanCandidates.add(new SpanCandidate(((CommentRangeEnd) ev).getId(), item, owner, e, false));
            }
        }
    }

    private boolean hasText(Object item) {
        Object v = Trees.unwrap(item);
        // Removed items count as having no text, so text inside a dropped revision does not keep a
        // comment alive.
        if (v == null || removed.contains(v)) {
            return false;
        }
        if (v instanceof R) {
            return Trees.hasText((R) v);
        }
        List<Object> items = Trees.runItems(v);
        if (items == null) {
            return false;
        }
        for (Object o : items) {
            if (hasText(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether anything of {@code p} survives this variant: an item that is not removed, or a
     * comment marker held inside a removed revision.
     */
    private boolean remainsIn(P p) {
        for (Object item : p.getContent()) {
            Object v = Trees.unwrap(item);
            // A null item unwraps to null, which is never in removed, so it counts as remaining.
            if (!removed.contains(v)) {
                return true;
            }
            // A removed revision still leaves the comment markers it holds.
            List<Object> inner = Trees.runItems(v);
            // Only revision wrappers keep their markers; a removed plain item does not.
            if (inner != null && Trees.revisionOf(item) != null) {
                for (Object o : inner) {
                    Object ov = Trees.unwrap(o);
                    if (ov instanceof CommentRangeStart || ov instanceof CommentRangeEnd) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
