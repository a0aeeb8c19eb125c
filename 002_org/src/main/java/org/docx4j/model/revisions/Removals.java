/*
 * Records what content about to be deleted from a WordprocessingML package pointed at, then
 * removes whatever that leaves dangling. Callers feed it through discard(), removeComment() and
 * removeCommentIfEmptied(), which only record ids in the sets below, so the document is unchanged
 * until flush() runs. flush() repeats comment, note, bookmark and relationship passes because each
 * pass can record more work: deleting a comment or note body calls discard() on its content, and
 * dropping a relationship can cascade into dropping parts. The comment and note passes re-walk
 * every story, so their decisions rest on what survived the edit. In conversion mode parts,
 * relationships and comment thread rows are left in place.
 */
package org.docx4j.model.revisions;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsExtendedPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsExtensiblePart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsIdsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTMarkup;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects what removed content referenced - footnote &amp; endnote bodies,
 * comments, bookmarks, relationships and the parts they target - and cleans all of
 * them up in {@link #flush()}:
 *   - a footnote or endnote body is deleted once nothing references it;
 *   - a comment is deleted whole when asked to, when its range was left empty, or
 *     when no reference to it remains; a lone remaining anchor of a still referenced
 *     comment is removed;
 *   - bookmarks defined in removed content go;
 *   - relationships no longer used go, and with them the parts nothing targets any
 *     more.
 */
final class Removals {

    /**
     * Written to only at debug level, when removeIfUntargeted drops a part.
     */
    private static Logger log = LoggerFactory.getLogger(Removals.class);

    /**
     * Package whose stories, comment parts, notes, relationships and parts map every flush step
     * reads and edits.
     */
    private final WordprocessingMLPackage pkg;

    /** In a conversion output we keep every part - no part or relationship removal. */
    final boolean conversion;

    /**
     * Footnote ids referenced from discarded content; the set drops duplicates and keeps
     * first-seen order, and a body goes only if no reference to it remains anywhere.
     */
    private final java.util.Set<BigInteger> footnotes = new java.util.LinkedHashSet<>();
    /**
     * Endnote ids, handled exactly like footnotes but pruned from the endnotes part.
     */
    private final java.util.Set<BigInteger> endnotes = new java.util.LinkedHashSet<>();
    /**
     * Comment ids whose reference or range anchor was discarded; flushComments decides per id
     * whether to delete the comment whole, strip a lone anchor or leave it.
     */
    private final java.util.Set<BigInteger> comments = new java.util.LinkedHashSet<>();
    /**
     * Comments deleted whole regardless of what still references them.
     */
    private final java.util.Set<BigInteger> commentsWhole =
            new java.util.LinkedHashSet<>();
    /** Comments to delete whole only if their range is left empty - see flushComments(). */
    private final java.util.Set<BigInteger> commentsIfEmptied =
            new java.util.LinkedHashSet<>();
    /**
     * Bookmark ids keyed by the Part object itself (identity, not equals), because a bookmark id
     * only means something inside the part that defines it.
     */
    private final java.util.Map<Part, java.util.Set<BigInteger>> bookmarks =
            new java.util.IdentityHashMap<>();
    /** Relationship ids we stripped ourselves, in which part they were used. */
    private final java.util.Map<Part, java.util.Set<String>> relationships =
            new java.util.IdentityHashMap<>();

    /**
     * Non-conversion mode: emptied comment parts and unused relationships and parts are removed.
     */
    Removals(WordprocessingMLPackage pkg) {
        this(pkg, false);
    }

    Removals(WordprocessingMLPackage pkg, boolean conversion) {
        this.pkg = pkg;
        this.conversion = conversion;
    }

    /** Collect the references and relationship ids held in a subtree about to be
     * thrown away, and the bookmarks it defines. */
    void discard(Story story, Object subtree) {
        // The story's part becomes the home for the bookmark and relationship ids found in the
        // subtree.
        discard(story.part, subtree);
    }

    /** {@code part} is a relationship id's home: flushRelationships() must not remove
     * another part's relationship under the same id - ids are local to their part. */
    private void discard(Part part, Object subtree) {
        // enter() returns true, so every descendant of the subtree is visited.
        Trees.walk(subtree, new Trees.Visitor() {
            @Override
            boolean enter(Object node, Object parent) {
                // CTFtnEdnRef serves both footnote and endnote references, so the parent's name
                // decides which set gets the id; a CTFtnEdnRef under any other name is ignored.
                String name = Trees.name(parent);
                if (node instanceof CTFtnEdnRef) {
                    if ("footnoteReference".equals(name)) {
                        footnotes.add(((CTFtnEdnRef) node).getId());
                    } else if ("endnoteReference".equals(name)) {
                        endnotes.add(((CTFtnEdnRef) node).getId());
                    }
                } else if (node instanceof R.CommentReference) {
                    // References and both kinds of range anchor all go into one candidate set;
                    // flushComments later checks which of them survived.
                    comments.add(((R.CommentReference) node).getId());
                } else if (node instanceof CommentRangeStart) {
                    comments.add(((CommentRangeStart) node).getId());
                } else if (node instanceof CommentRangeEnd) {
                    comments.add(((CommentRangeEnd) node).getId());
                } else if (("bookmarkStart".equals(name) || "bookmarkEnd".equals(name))
                        && node instanceof CTMarkup) {
                    setOf(bookmarks, part).add(((CTMarkup) node).getId());
                }
                return true;
            }
            @Override
            void relationship(String id) {
                // A relationship id without a home part cannot be looked up later, so it is not
                // recorded.
                if (part != null && id != null) {
                    setOfStrings(relationships, part).add(id);
                }
            }
        });
    }

    /** A comment to be deleted whole. */
    void removeComment(BigInteger id) {
        // Null ids are ignored here and in removeCommentIfEmptied.
        if (id != null) {
            commentsWhole.add(id);
        }
    }

    /** A comment known only to have been stripped of its included text - we must
     * decide whether that left it empty. */
    void removeCommentIfEmptied(BigInteger id) {
        if (id != null) {
            commentsIfEmptied.add(id);
        }
    }

    private static java.util.Set<BigInteger> setOf(
            java.util.Map<Part, java.util.Set<BigInteger>> map, Part part) {
        java.util.Set<BigInteger> set = map.get(part);
        // Creates the per-part set on first use, so callers can add without checking.
        if (set == null) { map.put(part, set = new java.util.LinkedHashSet<>()); }
        return set;
    }

    private static java.util.Set<String> setOfStrings(
            java.util.Map<Part, java.util.Set<String>> map, Part part) {
        java.util.Set<String> set = map.get(part);
        if (set == null) { map.put(part, set = new java.util.LinkedHashSet<>()); }
        return set;
    }

    private boolean pending() {
        // True while any collection still holds work; flush() loops on this.
        return !footnotes.isEmpty() || !endnotes.isEmpty()
                || !comments.isEmpty() || !commentsWhole.isEmpty()
                || !commentsIfEmptied.isEmpty()
                || !bookmarks.isEmpty() || !relationships.isEmpty();
    }

    /**
     * Clean up everything collected, repeating while the removals turn up more, for
     * at most 20 rounds.
     */
    void flush() {
        // Each step copies and clears its own sets before working, so ids it discovers wait for
        // later steps or the next round. Example: deleting a comment whose body holds a footnote
        // reference fills the footnote set, which flushNotes handles in the same round; a footnote
        // body holding a comment reference fills the comment set for round two. rounds++ < 20
        // admits rounds counted 0 to 19, so at most 20 rounds run and anything still pending after
        // that stays unflushed.
        int rounds = 0;
        while (pending() && rounds++ < 20) {
            flushComments();
            flushNotes();
            flushBookmarks();
            flushRelationships();
        }
    }

    /**
     * Every part a reference can live in: the main document and every story part the
     * Lister finds.
     */
    private List<JaxbXmlPart<?>> storyParts() {
        // Empty when there is no main document part, so the passes then see no surviving
        // references.
        List<JaxbXmlPart<?>> out = new ArrayList<JaxbXmlPart<?>>();
        MainDocumentPart main = pkg.getMainDocumentPart();
        if (main == null) {
            return out;
        }
        out.add(main);
        for (Story story : new Lister(pkg, false).stories()) {
            // The main part comes first, and a story part already in the list is not added twice.
            if (!out.contains(story.part)) {
                out.add(story.part);
            }
        }
        return out;
    }

    private void flushComments() {
        if (comments.isEmpty() && commentsWhole.isEmpty()
                && commentsIfEmptied.isEmpty()) {
            return;
        }
        // Working copies are taken and the originals cleared, so ids recorded while deleting
        // comments (through discard of their content) land in fresh sets for the next round.
        java.util.Set<BigInteger> candidates = new java.util.LinkedHashSet<>(comments);
        java.util.Set<BigInteger> whole = new java.util.LinkedHashSet<>(commentsWhole);
        java.util.Set<BigInteger> ifEmptied =
                new java.util.LinkedHashSet<>(commentsIfEmptied);
        comments.clear();
        commentsWhole.clear();
        commentsIfEmptied.clear();

        // What survived the edit, everywhere a reference can live.
        List<JaxbXmlPart<?>> parts = storyParts();

        // A comment flagged if emptied is deleted whole when its range holds nothing.
        for (BigInteger id : ifEmptied) {
            // A comment already due for whole deletion needs no emptiness check.
            if (whole.contains(id)) {
                continue;
            }
            // The first part holding this comment's range start decides; if no part holds one, the
            // comment is not flagged here and is left to the candidate checks below.
            for (JaxbXmlPart<?> part : parts) {
                List<Object> list = listHolding(part.getJaxbElement(),
                        item -> isCommentStart(item, id), 0);
                if (list == null) {
                    continue;
                }
                // Resolver judges emptiness from the start's position in the very list that holds
                // it; the search stops after that first list whatever the outcome.
                int s = Resolver.markerAt(list, 0, list.size(), CommentRangeStart.class,
                        id);
                if (Resolver.rangeIsEmpty(list, s, id)) {
                    whole.add(id);
                }
                break;
            }
        }

        // Which ids still have a reference, a range start or a range end anywhere.
        java.util.Set<BigInteger> references = new java.util.HashSet<>();
        java.util.Set<BigInteger> starts = new java.util.HashSet<>();
        java.util.Set<BigInteger> ends = new java.util.HashSet<>();
        // One walk per story part fills all three sets, so each candidate below is answered by set
        // lookups instead of new walks.
        for (JaxbXmlPart<?> part : parts) {
            Trees.walk(part.getJaxbElement(), new Trees.Visitor() {
                @Override
                boolean enter(Object node, Object parent) {
                    if (node instanceof R.CommentReference) {
                        references.add(((R.CommentReference) node).getId());
                    } else if (node instanceof CommentRangeStart) {
                        starts.add(((CommentRangeStart) node).getId());
                    } else if (node instanceof CommentRangeEnd) {
                        ends.add(((CommentRangeEnd) node).getId());
                    }
                    return true;
                }
            });
        }

        // Per candidate: no surviving reference means delete whole, but only if an entry or an
        // anchor is left to delete; a surviving reference with both anchors, or with neither, is
        // left alone.
        for (BigInteger id : candidates) {
            if (whole.contains(id)) {
                continue;
            }
            if (!references.contains(id)) {
                // No reference left: delete whatever remains of it.
                if (commentEntry(id) != null
                        || starts.contains(id) || ends.contains(id)) {
                    whole.add(id);
                }
                continue;
            }
            // Still referenced, but one anchor lost its counterpart: remove the
            // lone anchor.
            if (starts.contains(id) != ends.contains(id)) {
                for (JaxbXmlPart<?> part : parts) {
                    removeFrom(part.getJaxbElement(),
                            item -> isCommentMarker(item, id), null);
                }
            }
        }
        // Shared with the reply recursion so each comment is removed once per pass, even when a
        // reply chain leads back to it.
        java.util.Set<BigInteger> done = new java.util.HashSet<>();
        for (BigInteger id : whole) {
            removeCommentWhole(id, parts, done);
        }
        // Drop the comment parts once no comment is left in them.
        if (!done.isEmpty()) {
            dropEmptyCommentParts();
        }
    }

    /**
     * Remove the comments parts once they hold no comment, and the people part when
     * the Lister finds nothing left. A conversion keeps them.
     */
    private void dropEmptyCommentParts() {
        // A conversion keeps the comment parts even when empty.
        if (conversion) {
            return;
        }
        MainDocumentPart main = pkg.getMainDocumentPart();
        CommentsPart commentsPart = main.getCommentsPart();
        // Proceeds only when a comments part exists and holds zero comments.
        if (commentsPart == null || commentsPart.getJaxbElement() == null
                || !commentsPart.getJaxbElement().getComment().isEmpty()) {
            return;
        }
        // Each companion part goes with the comments part; dropPart skips any that do not exist.
        dropPart(main, commentsPart,
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
        dropPart(main, main.getCommentsExtendedPart(),
                "http://schemas.microsoft.com/office/2011/relationships/commentsExtended");
        dropPart(main, main.getCommentsIdsPart(),
                "http://schemas.microsoft.com/office/2016/09/relationships/commentsIds");
        dropPart(main, CommentsExtensiblePart.of(main),
                "http://schemas.microsoft.com/office/2018/08/relationships/commentsExtensible");
        // The reviewer list goes too when the Lister finds nothing left.
        if (main.getPeoplePart() != null && new Lister(pkg, false).list().isEmpty()) {
            dropPart(main, main.getPeoplePart(),
                    "http://schemas.microsoft.com/office/2011/relationships/people");
        }
    }

    /**
     * The main part's relationship and shortcut are cleared first, so that isTargeted no longer
     * counts the main part as a source before deciding whether the part itself can leave the
     * package.
     */
    private void dropPart(MainDocumentPart main, Part part, String type) {
        if (part == null) {
            return;
        }
        org.docx4j.openpackaging.parts.relationships.RelationshipsPart rels =
                main.getRelationshipsPart(false);
        org.docx4j.relationships.Relationship rel =
                rels == null ? null : rels.getRel(part.getPartName());
        if (rel != null) {
            rels.removeRelationship(rel);
        }
        main.setPartShortcut(null, type);
        removeIfUntargeted(part);
    }

    /**
     * Matches either range anchor with this id; Trees.unwrap lets wrapped list items match too.
     */
    private static boolean isCommentMarker(Object item, BigInteger id) {
        Object start = Trees.unwrap(item);
        return (start instanceof CommentRangeStart
                && java.util.Objects.equals(((CommentRangeStart) start).getId(), id))
                || (start instanceof CommentRangeEnd
                && java.util.Objects.equals(((CommentRangeEnd) start).getId(), id));
    }

    private static boolean isCommentStart(Object item, BigInteger id) {
        Object start = Trees.unwrap(item);
        return start instanceof CommentRangeStart
                && java.util.Objects.equals(((CommentRangeStart) start).getId(), id);
    }

    private static boolean isCommentReference(Object item, BigInteger id) {
        Object run = Trees.unwrap(item);
        return run instanceof R.CommentReference
                && java.util.Objects.equals(((R.CommentReference) run).getId(), id);
    }

    /**
     * A run holding nothing but references to this comment, dropped with the
     * comment it marks.
     */
    private static boolean isReferenceRun(Object item, BigInteger id) {
        // True only for a run with at least one item, every one of them a reference to this
        // comment; an empty run or one that also holds text is kept, and the reference inside it
        // is removed on its own.
        Object run = Trees.unwrap(item);
        if (!(run instanceof R)) {
            return false;
        }
        boolean found = false;
        for (Object part : ((R) run).getContent()) {
            if (isCommentReference(part, id)) {
                found = true;
            } else {
                return false;
            }
        }
        return found;
    }

    private Comments.Comment commentEntry(BigInteger id) {
        // Linear scan of the comments part; null when there is no comments part or no entry with
        // this id.
        CommentsPart part = pkg.getMainDocumentPart().getCommentsPart();
        if (part == null || part.getJaxbElement() == null) {
            return null;
        }
        for (Comments.Comment entry : part.getJaxbElement().getComment()) {
            if (java.util.Objects.equals(entry.getId(), id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Remove a whole comment: its anchors and reference runs in every story, its
     * entry, and - outside a conversion - its rows in commentsExtended, commentsIds
     * and commentsExtensible, together with the replies to it.
     */
    private void removeCommentWhole(BigInteger id, List<JaxbXmlPart<?>> parts,
            java.util.Set<BigInteger> done) {
        // done.add returns false for an id already handled in this pass.
        if (!done.add(id)) {
            // Already removed in this pass.
            return;
        }
        // Removes anchors, runs carrying only this reference, and references left inside other
        // runs from every story; the null part means nothing is collected from these markers.
        for (JaxbXmlPart<?> part : parts) {
            removeFrom(part.getJaxbElement(),
                    item -> isCommentMarker(item, id)
                            || isReferenceRun(item, id)
                            || isCommentReference(item, id),
                    null);
        }
        MainDocumentPart main = pkg.getMainDocumentPart();
        CommentsPart commentsPart = main.getCommentsPart();
        Comments.Comment entry = commentEntry(id);
        if (entry == null) {
            return;
        }
        // The paraId must be read before the entry leaves the list, since it is what links the
        // thread rows below.
        String paraId = Trees.lastParaId(entry.getContent());
        // Collect what its content referenced.
        discard(commentsPart, entry.getContent());
        commentsPart.getJaxbElement().getComment().remove(entry);
        if (paraId == null || conversion) {
            // Thread rows are found by the last paraId; a conversion leaves them.
            return;
        }
        CommentsExtendedPart extended = main.getCommentsExtendedPart();
        java.util.List<String> replies = new java.util.ArrayList<String>();
        if (extended != null && extended.getJaxbElement() != null) {
            java.util.List<org.docx4j.w15.CTCommentEx> list =
                    extended.getJaxbElement().getCommentEx();
            // Backwards, so removing by index does not skip the next row.
            for (int i = list.size() - 1; i >= 0; i--) {
                org.docx4j.w15.CTCommentEx thread = list.get(i);
                // The row for this comment is removed; rows naming it as parent are replies,
                // deleted whole after the loop.
                if (paraId.equalsIgnoreCase(thread.getParaId())) {
                    list.remove(i);
                } else if (paraId.equalsIgnoreCase(thread.getParaIdParent())) {
                    replies.add(thread.getParaId());
                }
            }
        }
        // Replies are removed recursively with the same done set, which stops repeated visits.
        for (String reply : replies) {
            BigInteger replyId = commentIdByParaId(reply);
            if (replyId != null) {
                removeCommentWhole(replyId, parts, done);
            }
        }
        // The durable id found in commentsIds links the commentsExtensible rows.
        CommentsIdsPart ids = main.getCommentsIdsPart();
        String durableId = null;
        if (ids != null && ids.getJaxbElement() != null) {
            java.util.List<org.docx4j.w16cid.CTCommentId> list =
                    ids.getJaxbElement().getCommentId();
            // If several rows carry this paraId, all are removed and the one nearest the front of
            // the list supplies durableId, since the scan runs backwards.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (paraId.equalsIgnoreCase(list.get(i).getParaId())) {
                    durableId = list.get(i).getDurableId();
                    list.remove(i);
                }
            }
        }
        CommentsExtensiblePart extensible = CommentsExtensiblePart.of(main);
        if (durableId != null && extensible != null
                && extensible.getJaxbElement() != null) {
            java.util.List<org.docx4j.w16cex.CTCommentExtensible> list =
                    extensible.getJaxbElement().getCommentExtensible();
            // commentsExtensible rows are matched by durable id, ignoring case, and all matches
            // are removed.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (durableId.equalsIgnoreCase(list.get(i).getDurableId())) {
                    list.remove(i);
                }
            }
        }
    }

    private BigInteger commentIdByParaId(String paraId) {
        CommentsPart part = pkg.getMainDocumentPart().getCommentsPart();
        if (part == null || part.getJaxbElement() == null) {
            return null;
        }
        for (Comments.Comment entry : part.getJaxbElement().getComment()) {
            // A reply is found by the last paraId in a comment's content, the same key
            // removeCommentWhole uses for thread rows; matching ignores case.
            String last = Trees.lastParaId(entry.getContent());
            if (paraId.equalsIgnoreCase(last)) {
                return entry.getId();
            }
        }
        return null;
    }

    private void flushNotes() {
        if (footnotes.isEmpty() && endnotes.isEmpty()) {
            return;
        }
        // Copies taken and originals cleared, as in flushComments, so ids found in deleted note
        // bodies are handled next round.
        java.util.Set<BigInteger> fn = new java.util.LinkedHashSet<>(footnotes);
        java.util.Set<BigInteger> en = new java.util.LinkedHashSet<>(endnotes);
        footnotes.clear();
        endnotes.clear();

        // One walk, everywhere a reference can live now.
        java.util.Set<BigInteger> fnStanding = new java.util.HashSet<>();
        java.util.Set<BigInteger> enStanding = new java.util.HashSet<>();
        // References still standing are gathered across every story part before any note body is
        // touched.
        for (JaxbXmlPart<?> part : storyParts()) {
            Trees.walk(part.getJaxbElement(), new Trees.Visitor() {
                @Override
                boolean enter(Object node, Object parent) {
                    if (node instanceof CTFtnEdnRef) {
                        String name = Trees.name(parent);
                        if ("footnoteReference".equals(name)) {
                            fnStanding.add(((CTFtnEdnRef) node).getId());
                        } else if ("endnoteReference".equals(name)) {
                            enStanding.add(((CTFtnEdnRef) node).getId());
                        }
                    }
                    return true;
                }
            });
        }

        MainDocumentPart main = pkg.getMainDocumentPart();
        FootnotesPart fp = main.getFootnotesPart();
        if (fp != null && fp.getJaxbElement() != null) {
            // Footnotes and endnotes are pruned against their own standing sets, since their ids
            // are independent.
            prune(fp, fp.getJaxbElement().getFootnote(), fn, fnStanding);
        }
        EndnotesPart ep = main.getEndNotesPart();
        if (ep != null && ep.getJaxbElement() != null) {
            prune(ep, ep.getJaxbElement().getEndnote(), en, enStanding);
        }
    }

    private void prune(Part part, List<org.docx4j.wml.CTFtnEdn> notes,
            java.util.Set<BigInteger> ids, java.util.Set<BigInteger> standing) {
        // Backwards, so removal by index keeps the remaining indices valid.
        for (int i = notes.size() - 1; i >= 0; i--) {
            org.docx4j.wml.CTFtnEdn note = notes.get(i);
            if (note.getType() != null
                    && note.getType() != org.docx4j.wml.STFtnEdn.NORMAL) {
                // Only notes with no type or type NORMAL are candidates.
                continue;  // separator, continuationSeparator - special footnotes
            }
            // Example: footnote 3 was discarded and no footnoteReference with id 3 remains in any
            // story, so its body is removed; if any reference to 3 still stands, it stays.
            if (ids.contains(note.getId()) && !standing.contains(note.getId())) {
                // Collect what the note body referenced.
                discard(part, note.getContent());
                notes.remove(i);
            }
        }
    }

    private void flushBookmarks() {
        if (bookmarks.isEmpty()) {
            return;
        }
        // Copied and cleared so the pass works on a snapshot.
        java.util.Map<Part, java.util.Set<BigInteger>> todo =
                new java.util.IdentityHashMap<>(bookmarks);
        bookmarks.clear();
        for (java.util.Map.Entry<Part, java.util.Set<BigInteger>> e : todo.entrySet()) {
            // Only JAXB parts have a content tree to remove markers from.
            if (!(e.getKey() instanceof JaxbXmlPart)) {
                continue;
            }
            java.util.Set<BigInteger> ids = e.getValue();
            // Every bookmarkStart and bookmarkEnd whose id was recorded for this part is removed
            // wherever it sits in the part; the name is read from the item itself here.
            removeFrom(((JaxbXmlPart<?>) e.getKey()).getJaxbElement(), item -> {
                String name = Trees.name(item);
                Object node = Trees.unwrap(item);
                return ("bookmarkStart".equals(name) || "bookmarkEnd".equals(name))
                        && node instanceof CTMarkup
                        && ids.contains(((CTMarkup) node).getId());
            }, null);
        }
    }

    /**
     * Drop the relationships left unused by our own removals, and remove the parts
     * nothing references any more.
     */
    private void flushRelationships() {
        if (relationships.isEmpty()) {
            return;
        }
        if (conversion) {
            // A conversion discards the pending ids so pending() can turn false without removing
            // anything.
            relationships.clear();
            return;
        }
        java.util.Map<Part, java.util.Set<String>> todo =
                new java.util.IdentityHashMap<Part, java.util.Set<String>>(relationships);
        relationships.clear();
        for (java.util.Map.Entry<Part, java.util.Set<String>> e : todo.entrySet()) {
            Part part = e.getKey();
            // Skipped when the parts map no longer maps this name to this very object, e.g. a part
            // removed earlier in the same pass.
            if (!(part instanceof JaxbXmlPart) || pkg.getParts().get(part.getPartName()) != part) {
                continue;  // not a JAXB part, or no longer in the package
            }
            org.docx4j.openpackaging.parts.relationships.RelationshipsPart rels =
                    part.getRelationshipsPart(false);
            if (rels == null) {
                continue;
            }
            // Ids the part still uses are kept.
            java.util.Set<String> used = new java.util.HashSet<String>();
            Trees.walk(((JaxbXmlPart<?>) part).getJaxbElement(), new Trees.Visitor() {
                @Override
                void relationship(String id) {
                    used.add(id);
                }
            });
            for (String id : e.getValue()) {
                if (used.contains(id)) {
                    continue;
                }
                org.docx4j.relationships.Relationship rel = rels.getRelationshipByID(id);
                if (rel == null) {
                    continue;
                }
                // External targets have no part in the package; an internal target is checked for
                // removal only after its relationship is gone.
                Part target = "External".equals(rel.getTargetMode())
                        ? null : rels.getPart(rel);
                rels.removeRelationship(rel);
                if (target != null) {
                    removeIfUntargeted(target);
                }
            }
        }
    }

    /** Remove a part once nothing in the package still targets it - and the parts it
     * referenced in turn, which may now be unreferenced themselves. */
    private void removeIfUntargeted(Part target) {
        // Nothing is removed while any relationship in the package still targets this name.
        if (isTargeted(target.getPartName())) {
            return;
        }
        org.docx4j.openpackaging.parts.relationships.RelationshipsPart own =
                target.getRelationshipsPart(false);
        List<Part> children = new ArrayList<Part>();
        if (own != null) {
            // The relationship list is copied and children collected before removal, since they
            // are checked only after the target is gone.
            for (org.docx4j.relationships.Relationship rel
                    : new ArrayList<>(own.getRelationships().getRelationship())) {
                if ("External".equals(rel.getTargetMode())) {
                    continue;
                }
                Part child = own.getPart(rel);
                if (child != null) {
                    children.add(child);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Removing " + target.getPartName().getName()
                    + ": nothing references it now");
        }
        // The part, its relationships part and its content type override all leave the package.
        pkg.getParts().remove(target.getPartName());
        if (own != null) {
            pkg.getParts().remove(own.getPartName());
        }
        pkg.getContentTypeManager().removeOverrideContentType(target.getPartName());
        // The target is already out of the parts map, so its relationships no longer count for
        // isTargeted; a child still targeted elsewhere stays.
        for (Part child : children) {
            removeIfUntargeted(child);
        }
    }

    private boolean isTargeted(PartName name) {
        // Relationships of the package itself are checked first, then those of every part.
        if (pkg.getRelationshipsPart() != null
                && pkg.getRelationshipsPart().getRel(name) != null) {
            return true;
        }
        // Iterates a copy of the parts; relationships parts are skipped as sources because each
        // source part's relationships are reached through getRelationshipsPart.
        for (Part part : new ArrayList<>(pkg.getParts().getParts().values())) {
            if (part instanceof org.docx4j.openpackaging.parts
                    .relationships.RelationshipsPart) {
                continue;
            }
            org.docx4j.openpackaging.parts.relationships.RelationshipsPart rels =
                    part.getRelationshipsPart(false);
            if (rels != null && rels.getRel(name) != null) {
                return true;
            }
        }
        return false;
    }

    /** The list directly holding an item matching, if any. */
    @SuppressWarnings("unchecked")
    private static List<Object> listHolding(Object node,
            java.util.function.Predicate<Object> pred, int depth) {
        if (node == null || depth > 400) {
            return null;
        }
        Object o = Trees.unwrap(node);
        if (o instanceof List) {
            List<Object> list = (List<Object>) o;
            for (Object item : list) {
                if (pred.test(item)) {
                    return list;
                }
            }
            for (Object item : list) {
                List<Object> found = listHolding(item, pred, depth + 1);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        // Strings and DOM nodes hold no nested content lists.
        if (o instanceof String || o instanceof org.w3c.dom.Node) {
            return null;
        }
        Package pkgRef = o.getClass().getPackage();
        // Reflection only descends into docx4j classes; objects from other packages are not
        // walked.
        if (pkgRef == null || !pkgRef.getName().startsWith("org.docx4j.")) {
            return null;
        }
        for (Field f : Trees.fieldsOf(o.getClass())) {
            Object value;
            try {
                value = f.get(o);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (value == null || value instanceof String) {
                continue;
            }
            List<Object> found = listHolding(value, pred, depth + 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Remove all items matching the predicate from all lists in the tree - all
     * occurrences, anywhere - and return how many went. With a part given, what the
     * removed items referenced is collected first.
     */
    int removeFrom(Object root, java.util.function.Predicate<Object> pred, Part part) {
        // A one-element array lets every recursive call add to the same counter.
        int[] count = { 0 };
        removeFrom(root, pred, part, count, 0);
        return count[0];
    }

    @SuppressWarnings("unchecked")
    private void removeFrom(Object node, java.util.function.Predicate<Object> pred,
            Part part, int[] count, int depth) {
        if (node == null || depth > 400) {
            return;
        }
        Object o = Trees.unwrap(node);
        if (o instanceof List) {
            List<Object> list = (List<Object>) o;
            // Backwards removal keeps indices valid; when a part is given, each matching item is
            // collected before it leaves the list, and removed items are not descended into.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (pred.test(list.get(i))) {
                    if (part != null) {
                        discard(part, list.get(i));
                    }
                    list.remove(i);
                    count[0]++;
                }
            }
            // Recursing over a copy means a nested removal cannot disturb this iteration.
            for (Object item : new ArrayList<>(list)) {   // the remaining items
                removeFrom(item, pred, part, count, depth + 1);
            }
            return;
        }
        // Trees.unwrap may yield null, which ends this branch.
        if (o == null || o instanceof String || o instanceof org.w3c.dom.Node) {
            return;
        }
        Package pkgRef = o.getClass().getPackage();
        if (pkgRef == null || !pkgRef.getName().startsWith("org.docx4j.")) {
            return;
        }
        // Fields that cannot be read are skipped, leaving their contents untouched.
        for (Field f : Trees.fieldsOf(o.getClass())) {
            Object value;
            try {
                value = f.get(o);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (value == null || value instanceof String) {
                continue;
            }
            removeFrom(value, pred, part, count, depth + 1);
        }
    }

}
