/*
 * Accepts or rejects one tracked change inside a WordprocessingML tree. resolve builds an Op bound
 * to the change, its story and a shared Removals, and Op.run sends the change to one handler
 * chosen by the type of its target. Each handler edits the live tree by removing items, unwrapping
 * revision wrappers in place, turning deleted text back into normal text, or merging a paragraph
 * into its neighbour, and it reports each removed item to Removals before taking it out. Moves
 * pairs moveFrom and moveTo halves by the names of the move ranges open around them, rescanning
 * the whole story for each move, and turns halves that no longer have a partner into plain
 * insertions or deletions. The static helpers keep comment ranges and bookmarks consistent after
 * content disappears.
 */
package org.docx4j.model.revisions;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.math.CTOMath;
import org.docx4j.math.CTOMathPara;
import org.docx4j.math.CTR;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkup;
import org.docx4j.wml.CTMathRunTrackChange;
import org.docx4j.wml.CTRPrChange;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.DelText;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;

/**
 * Dispatches each tracked change to the operation that carries out the chosen
 * accept or reject.
 * <p>
 * For each tracked change given to it the Resolver looks at what kind of change it is
 * and at the choice made on it, then carries out the removals, unwrapping
 * and joins that turn that combination of change and choice into a document state.
 */
final class Resolver {

    /**
     * One factory serves every handler, creating the w:t, w:instrText and w:delInstrText elements
     * and the w:ins and w:del wrappers.
     */
    private static final ObjectFactory WML = new ObjectFactory();

    private Resolver() {
    }

    /**
     * A fresh Op is made for each change; row and pieces call back into this method, so each inner
     * change gets its own Op bound to its own story.
     */
    static void resolve(TrackedChange change, boolean accept, Removals removals) {
        new Op(change, removals).run(accept);
    }

    /**
     * Carries the change being resolved together with the shared Removals and the change's story,
     * so the edit methods below take only the tree items they work on.
     */
    private static final class Op {

        final TrackedChange change;

        final Removals removals;

        /**
         * Cached from the change; it is passed to every discard call and gives Moves the story
         * root to rescan.
         */
        final Story story;

        Op(TrackedChange change, Removals removals) {
            this.change = change;
            this.removals = removals;
            this.story = change.story;
        }

        /**
         * Exactly one branch runs for each known target type; a target of any other type leaves
         * the tree unchanged.
         */
        void run(boolean accept) {
            TrackedChange.Target t = change.target;
            if (t instanceof TrackedChange.RunT) runRevision((TrackedChange.RunT) t, accept);
            else if (t instanceof TrackedChange.MarkT) mark((TrackedChange.MarkT) t, accept);
            else if (t instanceof TrackedChange.RunPropsT) runProperties((TrackedChange.RunPropsT) t, accept);
            else if (t instanceof TrackedChange.ParaPropsT) paragraphProperties((TrackedChange.ParaPropsT) t, accept);
            else if (t instanceof TrackedChange.MarkPropsT) markProperties((TrackedChange.MarkPropsT) t, accept);
            else if (t instanceof TrackedChange.RowT) row((TrackedChange.RowT) t, accept);
            else if (t instanceof TrackedChange.GroupT) pieces(((TrackedChange.GroupT) t).pieces, accept, removals);
            else if (t instanceof TrackedChange.FieldT) field((TrackedChange.FieldT) t, accept);
            else if (t instanceof TrackedChange.HolderT) holder((TrackedChange.HolderT) t, accept);
            else if (t instanceof TrackedChange.MathRunT) mathRun((TrackedChange.MathRunT) t, accept);
            else if (t instanceof TrackedChange.MathStructT) mathStructure((TrackedChange.MathStructT) t, accept);
            else if (t instanceof TrackedChange.TableT) {
                // Table-wide changes are handed over whole to Tables, for both accept and reject.
                if (accept) Tables.accept(((TrackedChange.TableT) t).tbl);
                else Tables.reject(((TrackedChange.TableT) t).tbl);
            } else if (t instanceof TrackedChange.SectionT) {
                // Accepting a section change only drops the recorded former properties; rejecting
                // it restores them through Tables.
                if (accept) ((TrackedChange.SectionT) t).sectPr.setSectPrChange(null);
                else Tables.rejectSection(((TrackedChange.SectionT) t).sectPr);
            } else if (t instanceof TrackedChange.CellT) cell((TrackedChange.CellT) t, accept);
        }

        /**
         * With no cell properties there is no marker, so nothing happens even when the cell would
         * have been removed. kept is true when an insertion is accepted or a deletion is rejected;
         * for example a deleted cell (ins false) with accept true gives kept false and removes the
         * cell.
         */
        void cell(TrackedChange.CellT t, boolean accept) {
            TcPr tcPr = t.tc.getTcPr();
            if (tcPr == null) return;
            boolean kept = t.ins == accept;
            if (kept) {
                if (t.ins) tcPr.setCellIns(null);
                else tcPr.setCellDel(null);
            } else {
                Tables.removeCell(t.tc, t.tr, removals, story);
            }
        }

        /**
         * A move half is first tried as part of a named move range, then as a rangeless move; only
         * when both decline does it fall through to plain handling, where MOVE_TO counts as an
         * insertion and MOVE_FROM as a deletion.
         */
        void runRevision(TrackedChange.RunT t, boolean accept) {
            boolean move = t.revision == Trees.Revision.MOVE_FROM || t.revision == Trees.Revision.MOVE_TO;
            if (move && (Moves.resolve(this, t, accept) || Moves.resolveRangeless(this, t, accept))) return;
            boolean insertion = t.revision == Trees.Revision.INS || t.revision == Trees.Revision.MOVE_TO;
            // For example a DEL being rejected gives insertion false and accept false, so kept is
            // true and its text is restored.
            boolean kept = insertion == accept;
            if (kept) {
                if (t.revision == Trees.Revision.DEL || t.revision == Trees.Revision.MOVE_FROM) {
                    restoreDeleted(t.item, t.owner);
                } else {
                    unwrap(t.item, t.owner);
                }
            } else {
                removeRevision(t.item, t.owner);
            }
        }

        /**
         * If the mark is kept only the marker is cleared. If it goes, the marker is still dropped
         * first, and then the paragraph is merged with what follows, because its ending has been
         * taken out.
         */
        void mark(TrackedChange.MarkT t, boolean accept) {
            if (change.para == null) return;
            if (t.ins == accept) {
                dropMark(change.para, t.ins);
            } else {
                dropMark(change.para, t.ins);
                joinWithNext(change.para);
            }
        }

        /**
         * Accepting drops the recorded old run properties and prunes what is left empty; rejecting
         * puts the recorded old properties back on the run.
         */
        void runProperties(TrackedChange.RunPropsT t, boolean accept) {
            if (accept) {
                if (t.run.getRPr() != null) t.run.getRPr().setRPrChange(null);
                Props.pruneRun(t.run);
            } else {
                Props.restoreRPr(t.run, t.value);
            }
        }

        /**
         * Without a paragraph context there is nothing to update. On reject the former properties
         * come from the change record, and the story's package is passed along with them.
         */
        void paragraphProperties(TrackedChange.ParaPropsT t, boolean accept) {
            if (change.para == null) return;
            P p = change.para.p;
            if (accept) {
                if (p.getPPr() != null) p.getPPr().setPPrChange(null);
                Props.pruneParagraph(p);
            } else {
                Props.restorePPr(change.para, t.value.getPPr(), story.pkg);
            }
        }

        /**
         * Same pattern as paragraphProperties, but it acts on the run properties of the paragraph
         * mark, which sit inside the paragraph properties.
         */
        void markProperties(TrackedChange.MarkPropsT t, boolean accept) {
            if (change.para == null) return;
            P p = change.para.p;
            if (accept) {
                if (p.getPPr() != null && p.getPPr().getRPr() != null) p.getPPr().getRPr().setRPrChange(null);
                Props.pruneParagraph(p);
            } else {
                Props.restoreMarkProperties(change.para, t.value);
            }
        }

        /**
         * A kept row only loses its ins or del marker, its row properties are dropped when nothing
         * else is left in them, and the changes nested inside the row are then resolved from last
         * to first. A row that goes is removed, and its table goes too once it has no rows left.
         */
        void row(TrackedChange.RowT t, boolean accept) {
            boolean kept = t.ins == accept;
            if (kept) {
                TrPr trPr = t.tr.getTrPr();
                if (trPr != null) {
                    if (t.ins) trPr.setIns(null);
                    else trPr.setDel(null);
                    if (Trees.isEmpty(trPr)) t.tr.setTrPr(null);
                }
                for (int i = t.inner.size() - 1; i >= 0; i--) {
                    Resolver.resolve(t.inner.get(i), accept, removals);
                }
            } else {
                remove(t.owner, t.item);
                Object tblValue = Trees.unwrap(t.tblItem);
                if (tblValue instanceof Tbl && !Lister.hasRows((Tbl) tblValue)) remove(t.tblOwner, t.tblItem);
            }
        }

        /**
         * The span is walked from back to front, and each element's owner is looked up again
         * because earlier edits may have moved it. Inserted elements are unwrapped on accept and
         * removed on reject. On reject the other plain runs in the span go as well, while on
         * accept they stay.
         */
        void field(TrackedChange.FieldT t, boolean accept) {
            for (int i = t.span.size() - 1; i >= 0; i--) {
                Object el = t.span.get(i);
                List<Object> owner = currentOwner(t.owner, el);
                if (Trees.revisionOf(el) == Trees.Revision.INS) {
                    if (accept) unwrap(el, owner);
                    else removeRevision(el, owner);
                } else if (!accept) {
                    Object value = Trees.unwrap(el);
                    if (value instanceof R) remove(owner, el);
                }
            }
        }

        /**
         * The outer and inner start and end markers are removed whatever the choice. A kept holder
         * stays as it is. An accepted deletion removes the holder with its content. A rejected
         * insertion removes only the holder and splices its children into its place.
         */
        void holder(TrackedChange.HolderT t, boolean accept) {
            remove(t.owner, t.outerStart);
            remove(t.owner, t.outerEnd);
            List<Object> items = Trees.children(Trees.unwrap(t.holder));
            if (items != null) {
                Resolver.removeQuietly(items, t.innerEnd);
                Resolver.removeQuietly(items, t.innerStart);
            }
            if (t.ins == accept) return;
            if (!t.ins) {
                remove(t.owner, t.holder);
                return;
            }
            List<Object> owner = currentOwner(t.owner, t.holder);
            int i = Trees.indexOf(owner, t.holder);
            if (i < 0) return;
            Object parent = Trees.parentOf(t.holder);
            // The children are copied before the holder's own list is cleared, so they are not
            // lost with it.
            List<Object> moved = items == null ? new ArrayList<Object>() : new ArrayList<Object>(items);
            if (items != null) items.clear();
            owner.remove(i);
            owner.addAll(i, moved);
            Trees.setParents(moved, parent);
        }

        /**
         * t.item is a tracked-change element inside a math run's content. If it is kept, it is
         * replaced at the same position by its children, rewrapped as ordinary math-run items; a
         * kept deletion also has its deleted text turned back into text. If it is not kept, it is
         * dropped, and the run and then any emptied equation go with it once nothing textual is
         * left.
         */
        void mathRun(TrackedChange.MathRunT t, boolean accept) {
            List<Object> content = t.run.getContent();
            int i = Trees.indexOf(content, t.item);
            if (i < 0) return;
            boolean kept = t.ins == accept;
            if (kept) {
                List<Object> moved = new ArrayList<Object>();
                for (Object item : t.value.getRest()) {
                    moved.add(asMathRunItem(item));
                }
                if (!t.ins) {
                    // restoredText changes only deleted text and deleted instruction text; every
                    // other item passes through unchanged.
                    for (int k = 0; k < moved.size(); k++) moved.set(k, Resolver.restoredText(moved.get(k)));
                }
                content.remove(i);
                content.addAll(i, moved);
                Trees.setParents(moved, t.run);
            } else {
                removals.discard(story, t.item);
                content.remove(i);
                // Any remaining item with text, or another tracked change still waiting to be
                // resolved, keeps the run alive.
                boolean text = false;
                for (Object item : content) {
                    if (Trees.itemText(item) != null || Trees.unwrap(item) instanceof CTMathRunTrackChange) text = true;
                }
                if (!text && t.runOwner != null) {
                    remove(t.runOwner, t.runItem);
                    dropEmptiedEquation(t.runItem);
                }
            }
        }

        /**
         * This relies on the removed item still pointing at its former parent. If that parent is
         * an equation with no elements left, the equation is taken out of its equation paragraph.
         * If that paragraph is empty too, the paragraph becomes what is removed, found in its own
         * parent's list by its unwrapped identity.
         */
        void dropEmptiedEquation(Object removed) {
            Object holder = Trees.parentOf(removed);
            if (!(holder instanceof CTOMath)) return;
            if (!((CTOMath) holder).getEGOMathElements().isEmpty()) return;
            Object above = Trees.parentOf(holder);
            if (above instanceof CTOMathPara) {
                CTOMathPara para = (CTOMathPara) above;
                para.getOMath().remove(holder);
                if (!para.getOMath().isEmpty()) return;
                holder = para;
                above = Trees.parentOf(para);
            }
            List<Object> list = Resolver.listOf(above);
            if (list == null) return;
            for (int i = 0; i < list.size(); i++) {
                if (Trees.unwrap(list.get(i)) == holder) {
                    remove(list, list.get(i));
                    return;
                }
            }
        }

        /**
         * The track-change and plain math-run elements carry the same values, so only the wrapper
         * class is swapped to fit the run's content. Any other item is returned as it is.
         */
        private Object asMathRunItem(Object item) {
            if (item instanceof CTMathRunTrackChange.RPrMath) return new CTR.RPrMath(((CTMathRunTrackChange.RPrMath) item).getValue());
            if (item instanceof CTMathRunTrackChange.TMath) return new CTR.TMath(((CTMathRunTrackChange.TMath) item).getValue());
            return item;
        }

        /**
         * When a structure that is not kept exists, it is removed together with any equation it
         * empties. Otherwise, which also covers a structure that is not kept but has no item, only
         * the ins or del marker is cleared. Before that, the marker's formatting is copied onto
         * the control properties if they have none of their own.
         */
        void mathStructure(TrackedChange.MathStructT t, boolean accept) {
            boolean kept = t.ins == accept;
            if (!kept && t.structItem != null) {
                remove(t.structOwner, t.structItem);
                dropEmptiedEquation(t.structItem);
            } else {
                CTRPrChange marker = t.ins ? t.ctrlPr.getIns() : t.ctrlPr.getDel();
                if (marker != null && t.ctrlPr.getRPr() == null) {
                    RPr rPr = Props.rPrOf(marker.getRPr());
                    if (rPr != null) {
                        rPr.setParent(t.ctrlPr);
                        t.ctrlPr.setRPr(rPr);
                    }
                }
                if (t.ins) t.ctrlPr.setIns(null);
                else t.ctrlPr.setDel(null);
            }
        }

        /**
         * Earlier edits such as unwrapping or joining move items, so stored owner lists can be
         * stale. This tries the given list first, then the child list of the item's recorded
         * parent, and otherwise falls back to the given list, where a later lookup then finds
         * nothing.
         */
        List<Object> currentOwner(List<Object> owner, Object item) {
            if (Trees.indexOf(owner, item) >= 0) return owner;
            Object parent = Trees.parentOf(item);
            List<Object> actual = Resolver.listOf(parent);
            return actual != null && Trees.indexOf(actual, item) >= 0 ? actual : owner;
        }

        /**
         * A null owner or an item that is no longer found makes this a no-op. Only after a run or
         * a revision wrapper is removed are bookmarks checked for having become empty.
         */
        void remove(List<Object> owner, Object item) {
            if (owner == null) return;
            List<Object> list = currentOwner(owner, item);
            int i = Trees.indexOf(list, item);
            if (i < 0) return;
            removals.discard(story, item);
            list.remove(i);
            Object v = Trees.unwrap(item);
            if (v instanceof R || Trees.revisionOf(item) != null) dropEmptiedBookmarks(list, i);
        }

        /**
         * Walks back from the gap at index at to the nearest text. For each bookmarkStart found,
         * it looks forward from the gap for the matching bookmarkEnd before any text. The end is
         * removed first so index s is still valid, and at is decremented because s lay before it.
         * For example, with [start 5, end 5] and at 1, both are removed and at becomes 0.
         */
        void dropEmptiedBookmarks(List<Object> list, int at) {
            for (int s = at - 1; s >= 0; s--) {
                Object start = list.get(s);
                if (Resolver.hasText(start)) break;
                if (!"bookmarkStart".equals(Trees.name(start))) continue;
                BigInteger id = ((CTMarkup) Trees.unwrap(start)).getId();
                for (int e = at; e < list.size(); e++) {
                    Object end = list.get(e);
                    if ("bookmarkEnd".equals(Trees.name(end)) && Objects.equals(((CTMarkup) Trees.unwrap(end)).getId(), id)) {
                        list.remove(e);
                        list.remove(s);
                        at--;
                        break;
                    }
                    if (Resolver.hasText(end)) break;
                }
            }
        }

        /**
         * The wrapper is replaced at the same position by its run items. They are given the
         * wrapper's parent, or, if it recorded none, the parent of the first sibling that was not
         * moved.
         */
        void unwrap(Object item, List<Object> owner) {
            List<Object> list = currentOwner(owner, item);
            int i = Trees.indexOf(list, item);
            if (i < 0) return;
            List<Object> items = Trees.runItems(Trees.unwrap(item));
            List<Object> moved = items == null ? new ArrayList<Object>() : new ArrayList<Object>(items);
            Object parent = Trees.parentOf(item);
            list.remove(i);
            list.addAll(i, moved);
            Trees.setParents(moved, parent != null ? parent : Resolver.ownerObject(list, moved));
        }

        /**
         * Text must be converted while the items still sit in the wrapper; unwrap then lifts them
         * out.
         */
        void restoreDeleted(Object item, List<Object> owner) {
            Resolver.restoreText(Trees.runItems(Trees.unwrap(item)));
            unwrap(item, owner);
        }

        /**
         * Removes the wrapper and its content but keeps the comment range markers inside it,
         * putting them back in its place. Afterwards it checks every comment that had a marker
         * inside the wrapper, or whose range crossed it, and drops comments left unpaired or left
         * with no text in their range.
         */
        void removeRevision(Object item, List<Object> owner) {
            List<Object> list = currentOwner(owner, item);
            int i = Trees.indexOf(list, item);
            if (i < 0) return;
            List<Object> inner = Trees.runItems(Trees.unwrap(item));
            List<Object> kept = new ArrayList<Object>();
            if (inner != null) {
                for (Object o : inner) {
                    Object v = Trees.unwrap(o);
                    if (v instanceof CommentRangeStart || v instanceof CommentRangeEnd) kept.add(o);
                }
            }
            Set<BigInteger> inside = new LinkedHashSet<BigInteger>();
            for (Object o : kept) {
                if (Trees.unwrap(o) instanceof CommentRangeStart) {
                    inside.add(((CommentRangeStart) Trees.unwrap(o)).getId());
                }
            }
            Set<BigInteger> outside = new LinkedHashSet<BigInteger>();
            // A start before the wrapper is noted when its end is missing altogether or lies after
            // the wrapper, so the range spanned it. For example, with [start 7, ins, end 7] and i
            // at 1, comment 7 is noted, and after the removal its range is empty, so the comment
            // is removed.
            for (int s = 0; s < i; s++) {
                Object v = Trees.unwrap(list.get(s));
                if (!(v instanceof CommentRangeStart)) continue;
                BigInteger id = ((CommentRangeStart) v).getId();
                if (Resolver.markerAt(list, s + 1, list.size(), CommentRangeEnd.class, id) < 0) {
                    outside.add(id);
                } else if (Resolver.markerAt(list, i + 1, list.size(), CommentRangeEnd.class, id) >= 0) {
                    outside.add(id);
                }
            }
            // An end after the wrapper whose start is nowhere before it is also noted.
            for (int e = i + 1; e < list.size(); e++) {
                Object v = Trees.unwrap(list.get(e));
                if (v instanceof CommentRangeEnd
                        && Resolver.markerAt(list, 0, e, CommentRangeStart.class, ((CommentRangeEnd) v).getId()) < 0) {
                    outside.add(((CommentRangeEnd) v).getId());
                }
            }
            // The kept markers are detached from the wrapper before it is discarded, so they exist
            // only in list.
            if (inner != null) inner.removeAll(kept);
            Object parent = Trees.parentOf(item);
            removals.discard(story, item);
            list.remove(i);
            list.addAll(i, kept);
            Trees.setParents(kept, parent);
            dropEmptiedBookmarks(list, i);
            Set<BigInteger> all = new LinkedHashSet<BigInteger>(inside);
            all.addAll(outside);
            for (BigInteger id : all) {
                int start = Resolver.markerAt(list, 0, list.size(), CommentRangeStart.class, id);
                boolean paired = start >= 0 && Resolver.markerAt(list, start + 1, list.size(), CommentRangeEnd.class, id) >= 0;
                if (!paired) {
                    removals.removeCommentIfEmptied(id);
                    continue;
                }
                if (Resolver.rangeIsEmpty(list, start, id)) removals.removeComment(id);
            }
        }

        /**
         * With no paragraph properties or no mark properties there is no marker to clear.
         */
        void dropMark(TrackedChange.Para para, boolean ins) {
            PPr pPr = para.p.getPPr();
            if (pPr == null || pPr.getRPr() == null) return;
            if (ins) pPr.getRPr().setIns(null);
            else pPr.getRPr().setDel(null);
            Props.pruneParagraph(para.p);
        }

        /**
         * Markers such as bookmarks, comment ranges, permissions and proofing errors that sit
         * right after the paragraph are skipped over and travel with its content. If a paragraph
         * follows, the content is moved to its front and this paragraph is removed. Otherwise the
         * case depends on what follows.
         */
        void joinWithNext(TrackedChange.Para para) {
            List<Object> container = currentOwner(para.container, para.item);
            int i = Trees.indexOf(container, para.item);
            if (i < 0) return;
            int j = i + 1;
            while (j < container.size() && isMarker(container.get(j))) j++;
            Object nextItem = j < container.size() ? container.get(j) : null;
            if (!(Trees.unwrap(nextItem) instanceof P)) {
                Object nextValue = Trees.unwrap(nextItem);
                boolean emptied = !hasTextOrContent(para.p);
                // An emptied paragraph in front of a table or a holder is simply dropped, with
                // nothing to merge.
                if (emptied && (nextValue instanceof Tbl || nextValue != null && Trees.isHolder(nextValue))) {
                    if (para.p.getPPr() != null) removals.discard(story, para.p.getPPr());
                    container.remove(i);
                    return;
                }
                // Before a table, the content moves to the front of the first paragraph in the
                // table's first cell, if there is one.
                if (nextValue instanceof Tbl) {
                    P first = Resolver.firstCellParagraph((Tbl) nextValue);
                    if (first != null) {
                        List<Object> moved = new ArrayList<Object>(para.p.getContent());
                        for (int k = i + 1; k < j; k++) moved.add(container.get(k));
                        if (para.p.getPPr() != null) removals.discard(story, para.p.getPPr());
                        para.p.getContent().clear();
                        first.getContent().addAll(0, moved);
                        Trees.setParents(moved, first);
                        for (int k = j - 1; k >= i; k--) container.remove(k);
                        return;
                    }
                }
                // Before a holder, the paragraph keeps its content and takes a deep copy of the
                // properties of the holder's first paragraph.
                if (nextValue != null && Trees.isHolder(nextValue)) {
                    P first = Resolver.firstParagraph(Trees.children(nextValue));
                    if (first != null) {
                        if (para.p.getPPr() != null) removals.discard(story, para.p.getPPr());
                        para.p.setPPr(first.getPPr() == null ? null : XmlUtils.deepCopy(first.getPPr()));
                        if (para.p.getPPr() != null) para.p.getPPr().setParent(para.p);
                        return;
                    }
                }
                // As the last item of a content control, the paragraph loses its properties and
                // keeps its content.
                if (nextItem == null && Trees.parentOf(para.item) instanceof SdtContent) {
                    if (para.p.getPPr() != null) removals.discard(story, para.p.getPPr());
                    para.p.setPPr(null);
                    return;
                }
                // In any other case the paragraph stays, and only its mark's ins and del markers
                // are cleared.
                ParaRPr rPr = para.p.getPPr() == null ? null : para.p.getPPr().getRPr();
                if (rPr != null) {
                    rPr.setIns(null);
                    rPr.setDel(null);
                }
                Props.pruneParagraph(para.p);
                return;
            }
            P next = (P) Trees.unwrap(nextItem);
            List<Object> moved = new ArrayList<Object>(para.p.getContent());
            for (int k = i + 1; k < j; k++) moved.add(container.get(k));
            if (para.p.getPPr() != null) removals.discard(story, para.p.getPPr());
            para.p.getContent().clear();
            next.getContent().addAll(0, moved);
            Trees.setParents(moved, next);
            // In conversion mode the surviving paragraph takes the merged paragraph's paraId and
            // textId.
            if (removals.conversion && para.p.getParaId() != null) {
                next.setParaId(para.p.getParaId());
                next.setTextId(para.p.getTextId());
            }
            // Indexes are removed from j-1 down to i, so each index is still valid; this removes
            // the paragraph and the skipped markers but never next.
            for (int k = j - 1; k >= i; k--) container.remove(k);
        }

        /**
         * Reports true as soon as any item is not a marker; a paragraph holding only bookmarks or
         * ranges counts as emptied.
         */
        private boolean hasTextOrContent(P p) {
            for (Object o : p.getContent()) {
                if (!isMarker(o)) return true;
            }
            return false;
        }

        /**
         * Matched by element name; every comment, move and other range start or end counts.
         */
        private boolean isMarker(Object item) {
            String name = Trees.name(item);
            return name.endsWith("RangeStart") || name.endsWith("RangeEnd") || "bookmarkStart".equals(name)
                    || "bookmarkEnd".equals(name) || "permStart".equals(name) || "permEnd".equals(name)
                    || "proofErr".equals(name);
        }

    }

    /**
     * Only the first row is searched, and only its first cell. Items that are not rows are
     * skipped, and a first row with no cell gives null.
     */
    static P firstCellParagraph(Tbl tbl) {
        for (Object r : tbl.getContent()) {
            Object rv = Trees.unwrap(r);
            if (!(rv instanceof Tr)) continue;
            for (Object c : ((Tr) rv).getContent()) {
                Object cv = Trees.unwrap(c);
                if (!(cv instanceof Tc)) continue;
                return firstParagraph(((Tc) cv).getContent());
            }
            return null;
        }
        return null;
    }

    /**
     * A table met before any paragraph gives null, so a paragraph is found only before any nested
     * table.
     */
    static P firstParagraph(List<Object> items) {
        if (items == null) return null;
        for (Object o : items) {
            Object v = Trees.unwrap(o);
            if (v instanceof P) return (P) v;
            if (v instanceof Tbl) return null;
        }
        return null;
    }

    /**
     * All changes other than paragraph marks are resolved first and the marks last, each group
     * from back to front, so every run-level change is settled before a mark merges its paragraph
     * into the next one.
     */
    static void pieces(List<TrackedChange> pieces, boolean accept, Removals removals) {
        List<TrackedChange> marks = new ArrayList<TrackedChange>();
        List<TrackedChange> rest = new ArrayList<TrackedChange>();
        for (TrackedChange piece : pieces) {
            if (piece.target instanceof TrackedChange.MarkT) marks.add(piece);
            else rest.add(piece);
        }
        for (int i = rest.size() - 1; i >= 0; i--) {
            resolve(rest.get(i), accept, removals);
        }
        for (int i = marks.size() - 1; i >= 0; i--) {
            resolve(marks.get(i), accept, removals);
        }
    }

    /**
     * The shared child list from Trees is tried first; content controls and other content
     * accessors give their own content.
     */
    static List<Object> listOf(Object parent) {
        if (parent == null) return null;
        List<Object> list = Trees.children(parent);
        if (list != null) return list;
        if (parent instanceof SdtContent) return ((SdtContent) parent).getContent();
        if (parent instanceof ContentAccessor) return ((ContentAccessor) parent).getContent();
        return null;
    }

    /**
     * Takes the parent recorded by the first item that was not just moved in, and returns null if
     * there is none.
     */
    private static Object ownerObject(List<Object> list, java.util.List<Object> moved) {
        for (Object o : list) {
            if (moved.contains(o)) continue;
            Object p = Trees.parentOf(o);
            if (p != null) return p;
        }
        return null;
    }

    static void removeQuietly(List<Object> list, Object item) {
        int i = Trees.indexOf(list, item);
        if (i >= 0) list.remove(i);
    }

    /**
     * Scans from just after the start to the matching end, returning true only if no text-bearing
     * item comes between them; with no matching end it returns false.
     */
    static boolean rangeIsEmpty(List<Object> list, int from, BigInteger id) {
        for (int i = from + 1; i < list.size(); i++) {
            Object v = Trees.unwrap(list.get(i));
            if (v instanceof CommentRangeEnd && Objects.equals(((CommentRangeEnd) v).getId(), id)) return true;
            if (Resolver.hasText(list.get(i))) return false;
        }
        return false;
    }

    /**
     * Searches the half-open range from from to to; kind is always one of the two comment range
     * classes, which is what the id cast below expects.
     */
    static int markerAt(List<Object> list, int from, int to, Class<?> kind, BigInteger id) {
        for (int i = from; i < to; i++) {
            Object v = Trees.unwrap(list.get(i));
            if (!kind.isInstance(v)) continue;
            BigInteger at = v instanceof CommentRangeStart ? ((CommentRangeStart) v).getId() : ((CommentRangeEnd) v).getId();
            if (Objects.equals(at, id)) return i;
        }
        return -1;
    }

    /**
     * A deleted or moved-from wrapper counts as having no text whatever it contains; a run asks
     * Trees, and any other container counts if one of its run items has text.
     */
    static boolean hasText(Object item) {
        Object v = Trees.unwrap(item);
        if (v instanceof R) return Trees.hasText((R) v);
        Trees.Revision r = Trees.revisionOf(item);
        if (r == Trees.Revision.DEL || r == Trees.Revision.MOVE_FROM) return false;
        List<Object> items = Trees.runItems(v);
        if (items == null) return false;
        for (Object o : items) {
            if (hasText(o)) return true;
        }
        return false;
    }

    /**
     * Only text directly inside runs is converted, and each replacement gets the run as its
     * parent. A nested item with its own revision is skipped so that it keeps its own state, while
     * plain containers are searched further.
     */
    static void restoreText(List<Object> items) {
        if (items == null) return;
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof R) {
                List<Object> content = ((R) v).getContent();
                for (int i = 0; i < content.size(); i++) {
                    Object restored = restoredText(content.get(i));
                    if (restored != content.get(i)) {
                        content.set(i, restored);
                        Trees.setParent(restored, v);
                    }
                }
            } else if (Trees.revisionOf(item) == null) {
                restoreText(Trees.runItems(v));
            }
        }
    }

    /**
     * Deleted text becomes a new w:t with the same value and space setting, and deleted
     * instruction text is rewrapped as instrText around the same Text. Any other item comes back
     * as the same object, which is how restoreText detects that nothing changed.
     */
    static Object restoredText(Object item) {
        Object v = Trees.unwrap(item);
        if (v instanceof DelText) {
            Text t = new Text();
            t.setValue(((DelText) v).getValue());
            t.setSpace(((DelText) v).getSpace());
            return WML.createRT(t);
        }
        if ("delInstrText".equals(Trees.name(item)) && v instanceof Text) {
            return WML.createRInstrText((Text) v);
        }
        return item;
    }

    /**
     * The reverse of restoreText: inside runs, w:t becomes deleted text and instrText becomes
     * delInstrText, and nested items that have their own revision are again skipped.
     */
    static void deleteText(List<Object> items) {
        if (items == null) return;
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof R) {
                List<Object> content = ((R) v).getContent();
                for (int i = 0; i < content.size(); i++) {
                    Object o = content.get(i);
                    Object ov = Trees.unwrap(o);
                    String name = Trees.name(o);
                    if ("t".equals(name) && ov instanceof Text) {
                        DelText d = new DelText();
                        d.setValue(((Text) ov).getValue());
                        d.setSpace(((Text) ov).getSpace());
                        d.setParent(v);
                        content.set(i, d);
                    } else if ("instrText".equals(name) && ov instanceof Text) {
                        JAXBElement<Text> d = WML.createRDelInstrText((Text) ov);
                        content.set(i, d);
                    }
                }
            } else if (Trees.revisionOf(item) == null) {
                deleteText(Trees.runItems(v));
            }
        }
    }

    /**
     * Settles moves. Each half is linked to the others by the names of the moveFrom and moveTo
     * ranges open around it, which are found by scanning the whole story in document order.
     */
    static final class Moves {

        private Moves() {
        }

        /**
         * START and END are range markers; HALF is a moveFrom or moveTo wrapper; MARK is a
         * paragraph mark flagged as moved; INNER is any other item directly in a paragraph while a
         * range is open.
         */
        enum Kind { START, END, HALF, MARK, INNER }

        static final class Piece {

            final Kind kind;

            final boolean from;

            /**
             * Set only for START and END pieces; name is set only for START.
             */
            BigInteger id;

            String name;

            Object item;

            java.util.List<Object> owner;

            /**
             * The names of the ranges of the piece's own direction that were open where a HALF,
             * MARK or INNER piece was met.
             */
            java.util.List<String> names = new java.util.ArrayList<String>();

            TrackedChange.Para para;

            Piece(Kind kind, boolean from) {
                this.kind = kind;
                this.from = from;
            }

        }

        /**
         * One map per direction tracks the ranges open so far, mapping each range id to its name,
         * while the walk collects pieces in document order.
         */
        static List<Piece> piecesOf(List<Object> story) {
            List<Piece> out = new ArrayList<Piece>();
            Map<BigInteger, String> openFrom = new HashMap<BigInteger, String>();
            Map<BigInteger, String> openTo = new HashMap<BigInteger, String>();
            visit(story, false, openFrom, openTo, out);
            return out;
        }

        private static void visit(java.util.List<Object> items, boolean runLevel, Map<BigInteger, String> openFrom,
                Map<BigInteger, String> openTo, List<Piece> out) {
            for (Object item : items) {
                String name = Trees.name(item);
                Object v = Trees.unwrap(item);
                // Range markers are recognised by element name. A start opens its id under its
                // name, an empty name when it has none, and an end closes that id.
                if (name.startsWith("moveFromRange") || name.startsWith("moveToRange")) {
                    boolean from = name.startsWith("moveFrom");
                    boolean start = name.endsWith("Start");
                    BigInteger id = v instanceof CTMarkup ? ((CTMarkup) v).getId() : null;
                    Piece piece = new Piece(start ? Kind.START : Kind.END, from);
                    piece.id = id;
                    piece.item = item;
                    piece.owner = items;
                    if (start) {
                        piece.name = v instanceof CTBookmark && ((CTBookmark) v).getName() != null
                                ? ((CTBookmark) v).getName() : "";
                        (from ? openFrom : openTo).put(id, piece.name);
                    } else {
                        (from ? openFrom : openTo).remove(id);
                    }
                    out.add(piece);
                    continue;
                }
                Trees.Revision revision = Trees.revisionOf(item);
                if (revision == Trees.Revision.MOVE_FROM || revision == Trees.Revision.MOVE_TO) {
                    boolean from = revision == Trees.Revision.MOVE_FROM;
                    Piece piece = new Piece(Kind.HALF, from);
                    piece.item = item;
                    piece.owner = items;
                    piece.names.addAll((from ? openFrom : openTo).values());
                    out.add(piece);
                } else if (runLevel) {
                    for (boolean from : new boolean[] {true, false}) {
                        java.util.Map<BigInteger, String> open = from ? openFrom : openTo;
                        if (open.isEmpty()) continue;
                        Piece piece = new Piece(Kind.INNER, from);
                        piece.item = item;
                        piece.owner = items;
                        piece.names.addAll(open.values());
                        out.add(piece);
                    }
                }
                if (v == null) continue;
                java.util.List<Object> children = Trees.children(v);
                // Only a paragraph's children are walked at run level.
                if (children != null) visit(children, v instanceof P, openFrom, openTo, out);
                // MARK pieces are added after the paragraph's children have been walked, so they
                // record the ranges still open at the paragraph's end.
                if (v instanceof P) {
                    ParaRPr rPr = ((P) v).getPPr() == null ? null : ((P) v).getPPr().getRPr();
                    for (boolean from : new boolean[] {true, false}) {
                        if (rPr == null || (from ? rPr.getMoveFrom() : rPr.getMoveTo()) == null) continue;
                        Piece piece = new Piece(Kind.MARK, from);
                        piece.para = new TrackedChange.Para((P) v, item, items);
                        piece.names.addAll((from ? openFrom : openTo).values());
                        out.add(piece);
                    }
                }
            }
        }

        /**
         * Matched by identity, so only the exact wrapper object counts.
         */
        private static Piece halfOf(List<Piece> pieces, Object item) {
            for (Piece piece : pieces) {
                if (piece.kind == Kind.HALF && piece.item == item) return piece;
            }
            return null;
        }

        /**
         * Returns false for a half outside any range so that resolveRangeless can try. Otherwise
         * it gathers every piece tied to the first range name recorded at the half, which is the
         * whole move on both sides, and settles all of them together.
         */
        static boolean resolve(Op op, TrackedChange.RunT t, boolean accept) {
            List<Piece> pieces = piecesOf(op.story.root);
            Piece half = halfOf(pieces, t.item);
            if (half == null || half.names.isEmpty()) return false;
            String name = half.names.get(0);
            Set<BigInteger> ids = new LinkedHashSet<BigInteger>();
            for (Piece piece : pieces) {
                if (piece.kind == Kind.START && name.equals(piece.name)) ids.add(piece.id);
            }
            List<Piece> mine = new ArrayList<Piece>();
            for (Piece piece : pieces) {
                boolean belongs = piece.kind == Kind.START && name.equals(piece.name)
                        || piece.kind == Kind.END && ids.contains(piece.id)
                        || (piece.kind == Kind.HALF || piece.kind == Kind.MARK || piece.kind == Kind.INNER)
                                && piece.names.contains(name);
                if (belongs) mine.add(piece);
            }
            boolean anyFrom = false;
            boolean anyTo = false;
            for (Piece piece : mine) {
                if (piece.from) anyFrom = true; else anyTo = true;
            }
            // keptFrom is true only for a reject when a source side exists. broken means one side
            // is missing. For example, an accept with both sides present gives keptFrom false: the
            // moveFrom halves are removed and the moveTo halves are unwrapped.
            boolean orphan = !anyFrom;
            boolean keptFrom = !accept && !orphan;
            boolean broken = orphan || !anyTo;
            for (Piece piece : mine) {
                if (piece.kind != Kind.START && piece.kind != Kind.END) continue;
                removeMarker(op, piece);
            }
            // When the source is kept, plain items inside the destination ranges go as well.
            if (keptFrom) {
                for (Piece piece : mine) {
                    if (piece.kind == Kind.INNER && !piece.from) {
                        op.remove(piece.owner, piece.item);
                    }
                }
            }
            for (Piece piece : mine) {
                if (piece.kind != Kind.HALF) continue;
                if (piece.from == keptFrom) {
                    if (piece.from) op.restoreDeleted(piece.item, piece.owner);
                    else op.unwrap(piece.item, piece.owner);
                } else {
                    op.remove(piece.owner, piece.item);
                }
            }
            List<Piece> marks = new ArrayList<Piece>();
            for (Piece piece : mine) {
                if (piece.kind == Kind.MARK) marks.add(piece);
            }
            // Marks are resolved from last to first, so a merge does not disturb marks that come
            // earlier.
            for (int i = marks.size() - 1; i >= 0; i--) {
                resolveMark(op, marks.get(i), marks.get(i).from == keptFrom);
            }
            if (broken) dissolveBroken(op);
            return true;
        }

        private static void removeMarker(Op op, Piece piece) {
            List<Object> list = op.currentOwner(piece.owner, piece.item);
            Resolver.removeQuietly(list, piece.item);
        }

        /**
         * The move flag is always cleared. A kept mark only prunes the paragraph properties; a
         * dropped mark removes the paragraph if it is empty and otherwise merges it into the next.
         */
        private static void resolveMark(Op op, Piece mark, boolean kept) {
            P p = mark.para.p;
            ParaRPr rPr = p.getPPr() == null ? null : p.getPPr().getRPr();
            if (rPr != null) {
                if (mark.from) rPr.setMoveFrom(null);
                else rPr.setMoveTo(null);
            }
            if (kept) {
                Props.pruneParagraph(p);
            } else if (p.getContent().isEmpty()) {
                op.remove(mark.para.container, mark.para.item);
            } else {
                op.joinWithNext(mark.para);
            }
        }

        /**
         * Handles only a half that lies in no range. It is kept when a moveFrom is rejected or a
         * moveTo is accepted. Then the first rangeless mark of the same direction in the change's
         * own paragraph is resolved the same way.
         */
        static boolean resolveRangeless(Op op, TrackedChange.RunT t, boolean accept) {
            List<Piece> pieces = piecesOf(op.story.root);
            Piece half = halfOf(pieces, t.item);
            if (half == null || !half.names.isEmpty()) return false;
            boolean keep = half.from == !accept;
            if (!keep) {
                op.remove(t.owner, t.item);
            } else if (!half.from) {
                op.unwrap(t.item, t.owner);
            } else {
                op.restoreDeleted(t.item, t.owner);
            }
            if (op.change.para != null) {
                for (Piece piece : pieces) {
                    if (piece.kind == Kind.MARK && piece.from == half.from
                            && piece.para.p == op.change.para.p && piece.names.isEmpty()) {
                        resolveMark(op, piece, keep);
                        break;
                    }
                }
            }
            dissolveBroken(op);
            return true;
        }

        /**
         * Rescans the story, and for every HALF or MARK piece none of whose range names appears on
         * the opposite side turns it into a plain deletion or insertion. This includes pieces with
         * no range names at all. MARK pieces exist only where mark properties are present, so
         * these lookups find them.
         */
        static void dissolveBroken(Op op) {
            java.util.List<Piece> pieces = piecesOf(op.story.root);
            java.util.Set<String> namedFrom = new java.util.LinkedHashSet<String>();
            java.util.Set<String> namedTo = new java.util.LinkedHashSet<String>();
            for (Piece piece : pieces) {
                if (piece.kind == Kind.START) (piece.from ? namedFrom : namedTo).add(piece.name);
            }
            for (Piece piece : pieces) {
                java.util.Set<String> other = piece.from ? namedTo : namedFrom;
                boolean unpaired = true;
                for (String name : piece.names) {
                    if (other.contains(name)) unpaired = false;
                }
                if (!unpaired) continue;
                if (piece.kind == Kind.HALF) toPlainRevision(piece.item, piece.owner, piece.from);
                if (piece.kind == Kind.MARK) {
                    ParaRPr rPr = piece.para.p.getPPr().getRPr();
                    if (piece.from && rPr.getMoveFrom() != null) {
                        rPr.setDel(rPr.getMoveFrom());
                        rPr.setMoveFrom(null);
                    }
                    if (!piece.from && rPr.getMoveTo() != null) {
                        rPr.setIns(rPr.getMoveTo());
                        rPr.setMoveTo(null);
                    }
                }
            }
        }

        /**
         * Builds a w:del for a moveFrom or a w:ins for a moveTo, carrying over the id, author and
         * date. The run items move into it, with text made deleted for a deletion, and the new
         * wrapper replaces the old one at the same index. An item no longer in owner is left
         * alone.
         */
        private static void toPlainRevision(Object item, java.util.List<Object> owner, boolean from) {
            int i = Trees.indexOf(owner, item);
            if (i < 0) return;
            CTTrackChange value = (CTTrackChange) Trees.unwrap(item);
            java.util.List<Object> items = new java.util.ArrayList<Object>(Trees.runItems(value));
            Object plain;
            java.util.List<Object> plainItems;
            if (from) {
                deleteText(items);
                RunDel del = WML.createRunDel();
                plain = del;
                plainItems = del.getCustomXmlOrSmartTagOrSdt();
            } else {
                RunIns ins = WML.createRunIns();
                plain = ins;
                plainItems = ins.getCustomXmlOrSmartTagOrSdt();
            }
            CTTrackChange p = (CTTrackChange) plain;
            p.setId(value.getId());
            p.setAuthor(value.getAuthor());
            p.setDate(value.getDate());
            // docx4j's CTTrackChange binds no w16du:dateUtc, so there is none to carry over.
            plainItems.addAll(items);
            Trees.setParents(items, plain);
            p.setParent(value.getParent());
            owner.set(i, plain);
        }

    }

}
