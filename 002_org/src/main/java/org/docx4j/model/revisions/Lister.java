package org.docx4j.model.revisions;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.docx4j.jaxb.McMode;
import org.docx4j.jaxb.McPurpose;
import org.docx4j.jaxb.McSelection;
import org.docx4j.jaxb.McSplice;
import org.docx4j.math.CTCtrlPr;
import org.docx4j.math.CTOMathArg;
import org.docx4j.math.CTR;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTMarkup;
import org.docx4j.wml.CTMathRunTrackChange;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.Comments;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Tr;
import org.jvnet.jaxb2_commons.ppp.Child;

/**
 * Walks a package's content parts and returns an ordered list of
 * {@link TrackedChange}s, one per tracked change, each carrying the element that
 * holds it.
 *
 * <p>Lexical order is the list order. The walk visits a part's blocks in content
 * order, descends into table cells in place, and recurses into each block-holding
 * container's children.
 *
 * <p>A <em>story</em> is one body of block content: the body itself, a footnote,
 * an endnote, a comment, a header, or a footer, each with a root node and a host
 * part. Touching changes of the same kind and author within a story are grouped.
 */
final class Lister {

    /**
     * Sentinel in the per-story token stream that ends the current group of
     * touching changes.
     */
    static final Object BREAK = new Object() {
        @Override
        public String toString() {
            return "BREAK";
        }
    };

    /** The package the tracked changes are collected from. */
    private final WordprocessingMLPackage pkg;

    /**
     * When true, the changes of the non-primary alternate-content branches and
     * text box twins are attached to the matching primary changes, in
     * {@link TrackedChange#twins}. When false, they are listed as changes of
     * their own.
     */
    private final boolean attachTwins;

    Lister(WordprocessingMLPackage pkg, boolean attachTwins) {
        this.pkg = pkg;
        this.attachTwins = attachTwins;
    }

    /** Returns every {@link TrackedChange} found, in document order. */
    List<TrackedChange> list() {
        List<TrackedChange> out = new ArrayList<>();
        for (Story story : stories()) {
            listStory(story, out);
        }
        return out;
    }

    /**
     * Returns the contents of the document as stories: main body, footnotes,
     * endnotes, comments, then headers and footers.
     */
    List<Story> stories() {
        List<Story> out = new ArrayList<>();
        MainDocumentPart main = pkg.getMainDocumentPart();
        if (main == null || main.getJaxbElement() == null) {
            return out;
        }
        Body body = main.getJaxbElement().getBody();
        if (body != null) {
            out.add(new Story(pkg, main, body.getContent(), body, false));
        }
        FootnotesPart footnotes = main.getFootnotesPart();
        if (footnotes != null && footnotes.getJaxbElement() != null) {
            for (CTFtnEdn note : footnotes.getJaxbElement().getFootnote()) {
                out.add(new Story(pkg, footnotes, note.getContent(), note, false));
            }
        }
        EndnotesPart endnotes = main.getEndNotesPart();
        if (endnotes != null && endnotes.getJaxbElement() != null) {
            for (CTFtnEdn note : endnotes.getJaxbElement().getEndnote()) {
                out.add(new Story(pkg, endnotes, note.getContent(), note, false));
            }
        }
        CommentsPart comments = main.getCommentsPart();
        if (comments != null && comments.getJaxbElement() != null) {
            for (Comments.Comment comment : comments.getJaxbElement().getComment()) {
                out.add(new Story(pkg, comments, comment.getContent(), comment, false));
            }
        }
        for (JaxbXmlPart<?> part : headersAndFooters(main)) {
            Object root = part.getJaxbElement();
            List<Object> items = Trees.blockItems(root);
            if (items != null) {
                out.add(new Story(pkg, part, items, root, false));
            }
        }
        return out;
    }

    /**
     * Returns the header and footer parts of the main document: first those
     * referenced by its sections, in section order, then any others among its
     * internal relationships.
     */
    private static List<JaxbXmlPart<?>> headersAndFooters(MainDocumentPart main) {
        // A linked set keeps the first position of each part, so a header referenced by several
        // sections, or by a section and a relationship, is listed once, in section order.
        Set<JaxbXmlPart<?>> out = new LinkedHashSet<>();
        RelationshipsPart rels = main.getRelationshipsPart(false);
        if (rels == null) {
            return new ArrayList<>();
        }
        // Collect every section's properties in the body, without descending into runs
        List<SectPr> sections = new ArrayList<>();
        Body body = main.getJaxbElement().getBody();
        Trees.walk(body, new Trees.Visitor() {
            @Override
            boolean enter(Object value, Object item) {
                if (value instanceof SectPr) {
                    sections.add((SectPr) value);
                    return false;
                }
                // Runs cannot hold section properties, so they are not walked into. A sectPr found
                // is also not descended into.
                return !(value instanceof R);
            }
        });
        for (SectPr sectPr : sections) {
            for (CTRel ref : sectPr.getEGHdrFtrReferences()) {
                // A reference with no id is skipped rather than looked up.
                Part part = ref.getId() == null ? null : rels.getPart(ref.getId());
                if (part instanceof HeaderPart || part instanceof FooterPart) {
                    out.add((JaxbXmlPart<?>) part);
                }
            }
        }
        for (Relationship rel : rels.getRelationships().getRelationship()) {
            // External targets are not parts of the package, so they are not resolved.
            if ("External".equals(rel.getTargetMode())) {
                continue;
            }
            Part part = rels.getPart(rel);
            if (part instanceof HeaderPart || part instanceof FooterPart) {
                out.add((JaxbXmlPart<?>) part);
            }
        }

        return new ArrayList<>(out);
    }

    /**
     * A text box met while walking a story: the story of its content, plus the
     * story of the box at the same position in every other alternate-content
     * branch, so they can be paired as twins.
     */
    private static final class Box {
        final Story story;
        final List<Story> twins = new ArrayList<>();
        Box(Story story) {
            this.story = story;
        }
    }

    /** Mutable state of one story's walk: the text boxes found within it. */
    private static final class Ctx {
        final Story story;
        final List<Box> boxes = new ArrayList<>();
        Ctx(Story story) {
            this.story = story;
        }
    }

    /**
     * Walks one story's root and reads its tracked changes off elements found there.
     * The changes of the text boxes found follow the story's own changes.
     */
    private void listStory(Story story, List<TrackedChange> out) {
        Ctx ctx = new Ctx(story);
        List<Object> tokens = new ArrayList<>();
        visitBlocks(story.root, tokens, ctx);
        // Only the body has a final sectPr outside its paragraphs. Notes, comments and headers do
        // not.
        if (story.rootOwner instanceof Body) {
            // A tracked change on the body's final sectPr isn't in any paragraph's
            // pPr, so it is collected here with the text of the last section.
            SectPr sectPr = ((Body) story.rootOwner).getSectPr();
            if (sectPr != null && sectPr.getSectPrChange() != null) {
                // The break keeps the section change from grouping with the changes of the last
                // paragraph.
                tokens.add(BREAK);
                tokens.add(change(new TrackedChange.SectionT(
                        sectPr, sectionText(story.root, story.root.size())), null, ctx));
            }
        }
        out.addAll(groupTouching(tokens, ctx));
        // The changes of the text boxes follow all of the story's own changes. They are listed
        // recursively, so boxes inside boxes come after their host box's changes.
        for (Box box : ctx.boxes) {
            List<TrackedChange> primary = new ArrayList<>();
            listStory(box.story, primary);
            for (Story twin : box.twins) {
                List<TrackedChange> twinChanges = new ArrayList<>();
                listStory(twin, twinChanges);
                if (attachTwins) {
                    pairTwins(primary, twinChanges);
                } else {
                    // Without attaching, a box twin's changes are listed before the primary box's
                    // changes.
                    out.addAll(twinChanges);
                }
            }
            out.addAll(primary);
        }
    }

    /**
     * Attaches, to each primary change, the twin branch's change for the
     * same element: changes are matched per kind in order, the i-th of a kind to
     * the i-th of the same kind in the twin list. Unmatched twins are dropped.
     */
    private static void pairTwins(List<TrackedChange> primary, List<TrackedChange> twins) {
        Map<TrackedChange.Kind, List<TrackedChange>> byKind =
                new EnumMap<TrackedChange.Kind, List<TrackedChange>>(TrackedChange.Kind.class);
        for (TrackedChange twin : twins) {
            List<TrackedChange> list = byKind.get(twin.getKind());
            if (list == null) {
                byKind.put(twin.getKind(), list = new ArrayList<TrackedChange>());
            }
            list.add(twin);
        }
        Map<TrackedChange.Kind, Integer> seen = new EnumMap<TrackedChange.Kind, Integer>(TrackedChange.Kind.class);
        for (TrackedChange change : primary) {
            // n counts how many primary changes of this kind came before, so the n-th primary of a
            // kind takes the n-th twin of that kind. For example, primaries [INS, DEL, INS] take
            // the twins INS#0, DEL#0 and INS#1.
            int n = seen.containsKey(change.getKind()) ? seen.get(change.getKind()) : 0;
            seen.put(change.getKind(), n + 1);
            List<TrackedChange> list = byKind.get(change.getKind());
            // Extra primaries with no twin left of their kind get none.
            if (list != null && n < list.size()) {
                change.twins.add(list.get(n));
            }
        }
    }

    // Builds a change in the story of the given context.
    private TrackedChange change(TrackedChange.Target target, TrackedChange.Para para, Ctx ctx) {
        return new TrackedChange(target, para, ctx.story);
    }

    /**
     * Collects the tokens of a block list: paragraphs, customXml range holders,
     * tables, revision wrappers, alternate content and other block containers,
     * recursing into nested blocks.
     */
    private void visitBlocks(List<Object> items, List<Object> into, Ctx ctx) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            Object v = Trees.unwrap(item);
            if (v instanceof P) {
                paragraphTokens(new TrackedChange.Para((P) v, item, items), into, ctx);
            } else {
                TrackedChange inserted = holderInsertionAt(items, i, null, ctx);
                if (inserted != null) {
                    into.add(inserted);
                    // The start, the holder and the end are three items, so i moves on by two here
                    // and the loop's own increment steps past the end marker. Only the holder's
                    // children are walked; they begin and end with the inner range markers.
                    visitBlocks(Trees.children(Trees.unwrap(items.get(i + 1))), into, ctx);
                    i += 2;
                } else if (v instanceof Tbl) {
                    tableTokens((Tbl) v, item, items, into, ctx);
                } else if (Trees.revisionOf(item) != null) {
                    // Changes of a block-level revision wrapper never group
                    // with changes outside it.
                    into.add(BREAK);
                    revisionTokens(null, items, i, into, ctx);
                    into.add(BREAK);
                } else if (v instanceof AlternateContent) {
                    alternateBlocks((AlternateContent) v, into, ctx);
                } else {
                    List<Object> children = Trees.blockItems(v);
                    if (children != null) {
                        into.add(BREAK);
                        visitBlocks(children, into, ctx);
                        into.add(BREAK);
                    }
                }
            }
        }
    }

    /** A table row, or a cell of it, with its item and the collection that holds it. */
    static final class Row {
        final Tr tr;
        final Object item;
        final List<Object> owner;

        Row(Tr tr, Object item, List<Object> owner) {
            this.tr = tr;
            this.item = item;
            this.owner = owner;
        }
    }

    /** The table's rows, with the collection that holds each row. */
    static List<Row> rowsOf(Tbl tbl) {
        List<Row> out = new ArrayList<>();
        rows(tbl.getContent(), out);
        return out;
    }

    private static void rows(List<Object> items, List<Row> out) {
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof Tr) {
                out.add(new Row((Tr) v, item, items));
            } else if (v != null && !(v instanceof Tc)) {
                List<Object> children = Trees.blockItems(v);
                if (children != null) {
                    rows(children, out);
                }
            }
        }
    }

    /**
     * Whether the table's content holds a row anywhere, at any depth,
     * including in every alternate-content branch. Cells are not looked into.
     */
    static boolean hasRows(Tbl tbl) {
        return hasRows(tbl.getContent());
    }

    private static boolean hasRows(List<Object> items) {
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof Tr) {
                return true;
            } else if (v instanceof AlternateContent) {
                for (Object branch : McSelection.branches((AlternateContent) v, McMode.ALL)) {
                    if (hasRows(McSplice.contentOf(branch))) {
                        return true;
                    }
                }
            } else if (v != null && !(v instanceof Tc)) {
                List<Object> children = Trees.blockItems(v);
                if (children != null && hasRows(children)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every row of the table, at any depth, each paired with its holding
     * collection, visiting every branch of an alternate-content block.
     */
    static List<Row> allRowsOf(Tbl tbl) {
        List<Row> out = new ArrayList<>();
        allRows(tbl.getContent(), out);
        return out;
    }

    private static void allRows(List<Object> items, List<Row> out) {
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof Tr) {
                out.add(new Row((Tr) v, item, items));
            } else if (v instanceof AlternateContent) {
                for (Object branch : McSelection.branches((AlternateContent) v, McMode.ALL)) {
                    List<Object> children = McSplice.contentOf(branch);
                    if (children != null) {
                        allRows(children, out);
                    }
                }
            } else if (v != null && !(v instanceof Tc)) {
                List<Object> children = Trees.blockItems(v);
                if (children != null) {
                    allRows(children, out);
                }
            }
        }
    }

    /**
     * Every cell of the row, at any depth, each paired with its holding
     * collection, across every branch of an alternate-content block.
     */
    static List<Row> allCellsOf(Tr tr) {
        List<Row> out = new ArrayList<>();
        allCells(tr.getContent(), tr, out);
        return out;
    }

    private static void allCells(List<Object> items, Tr tr, List<Row> out) {
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof Tc) {
                out.add(new Row(tr, item, items));
            } else if (v instanceof AlternateContent) {
                for (Object branch : McSelection.branches((AlternateContent) v, McMode.ALL)) {
                    List<Object> children = McSplice.contentOf(branch);
                    if (children != null) {
                        allCells(children, tr, out);
                    }
                }
            } else if (v != null) {
                List<Object> children = Trees.blockItems(v);
                if (children != null) {
                    allCells(children, tr, out);
                }
            }
        }
    }

    /**
     * The row's cell layouts: first the cells as {@link #cellsOf} finds them,
     * then, for each alternate-content block in the row, one layout per branch
     * that is not read, with that branch read in place of the block.
     */
    static List<List<Row>> cellLayoutsOf(Tr tr) {
        List<List<Row>> out = new ArrayList<>();
        out.add(cellsOf(tr));
        List<AlternateContent> elements = new ArrayList<>();
        cellElements(tr.getContent(), elements);
        for (AlternateContent ac : elements) {
            List<Object> read = McSelection.branches(ac, McMode.READ);
            for (Object branch : McSelection.branches(ac, McMode.ALL)) {
                // Branches the reader already takes are covered by the first layout, from cellsOf,
                // so only the others give further layouts.
                if (read.contains(branch)) {
                    // Only branches that are not read give further layouts.
                    continue;
                }
                List<Row> layout = new ArrayList<>();
                // Every other alternate-content block in the row is read through its block items,
                // which gives each non-read branch of ac its own layout.
                cellsReading(tr.getContent(), tr, ac, branch, layout);
                out.add(layout);
            }
        }
        return out;
    }

    /** The row's alternate-content blocks, in document order. */
    private static void cellElements(List<Object> items, List<AlternateContent> out) {
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof AlternateContent) {
                out.add((AlternateContent) v);
                for (Object branch : McSelection.branches((AlternateContent) v, McMode.ALL)) {
                    List<Object> children = McSplice.contentOf(branch);
                    if (children != null) {
                        cellElements(children, out);
                    }
                }
            } else if (v != null && !(v instanceof Tc)) {
                List<Object> children = Trees.blockItems(v);
                if (children != null) {
                    cellElements(children, out);
                }
            }
        }
    }

    /**
     * The row's cells in document order, with the block {@code ac} read
     * through the given {@code branch}.
     */
    private static void cellsReading(List<Object> items, Tr tr, AlternateContent ac, Object branch,
                                     List<Row> out) {
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof Tc) {
                out.add(new Row(tr, item, items));
            } else if (v == ac) {
                List<Object> children = McSplice.contentOf(branch);
                if (children != null) {
                    cellsReading(children, tr, ac, branch, out);
                }
            } else if (v != null) {
                List<Object> children = Trees.blockItems(v);
                if (children != null) {
                    cellsReading(children, tr, ac, branch, out);
                }
            }
        }
    }

    /**
     * The row's cells in document order, with each cell's holding collection,
     * looking through non-cell wrappers.
     */
    static List<Row> cellsOf(Tr tr) {
        List<Row> out = new ArrayList<>();
        cells(tr.getContent(), tr, out);
        return out;
    }

    /** The cells of the row held in one alternate-content branch. */
    static List<Row> cellsIn(Object branch, Tr tr) {
        List<Row> out = new ArrayList<>();
        List<Object> items = McSplice.contentOf(branch);
        if (items != null) {
            cells(items, tr, out);
        }
        return out;
    }

    /**
     * The enclosing mc:Choice or mc:Fallback of the cell, below the row, or null.
     */
    static Object branchOf(Tc tc, Tr tr) {
        // Walks up the parent chain from the cell and stops at the row or at an element that is
        // not a Child. The nearest Choice or Fallback found wins.
        for (Object o = tc.getParent(); o != null && o != tr; o = o instanceof Child ? ((Child) o).getParent() : null) {
            if (o instanceof AlternateContent.Choice || o instanceof AlternateContent.Fallback) {
                return o;
            }
        }
        return null;
    }

    private static void cells(List<Object> items, Tr tr, List<Row> out) {
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof Tc) {
                out.add(new Row(tr, item, items));
            } else if (v != null) {
                List<Object> children = Trees.blockItems(v);
                if (children != null) {
                    cells(children, tr, out);
                }
            }
        }
    }

    /**
     * The table-level change between {@link #BREAK}s, then the rows' tokens.
     */
    private void tableTokens(Tbl tbl, Object tblItem, List<Object> tblOwner, List<Object> into, Ctx ctx) {
        // The table-level change is fenced by breaks so it never groups with changes in the rows.
        CTTrackChange record = Tables.recordOf(tbl);
        if (record != null) {
            into.add(BREAK);
            into.add(change(new TrackedChange.TableT(tbl, record), null, ctx));
            into.add(BREAK);
        }
        rowItems(tbl.getContent(), tblItem, tblOwner, into, ctx);
    }

    /** The rows directly in the collection, or, through non-row wrappers, below them. */
    private void rowItems(List<Object> items, Object tblItem, List<Object> tblOwner, List<Object> into, Ctx ctx) {
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof Tr) {
                rowTokens(new Row((Tr) v, item, items), tblItem, tblOwner, into, ctx);
            } else if (v instanceof AlternateContent) {
                alternateRows((AlternateContent) v, tblItem, tblOwner, into, ctx);
            } else if (v != null && !(v instanceof Tc)) {
                List<Object> children = Trees.blockItems(v);
                if (children != null) {
                    rowItems(children, tblItem, tblOwner, into, ctx);
                }
            }
        }
    }

    /**
     * The row's cells are read together, so changes in neighbouring cells group.
     * When the row itself is inserted or deleted, the cell changes are carried
     * by the row change instead of being emitted.
     */
    private void rowTokens(Row row, Object tblItem, List<Object> tblOwner, List<Object> into, Ctx ctx) {
        List<Object> tokens = new ArrayList<>();
        cellItems(row.tr.getContent(), row.tr, tokens, ctx);
        List<TrackedChange> inner = groupTouching(tokens, ctx);
        List<TrackedChange> rowChanges = new ArrayList<>();
        if (row.tr.getTrPr() != null && row.tr.getTrPr().getIns() != null) {
            rowChanges.add(change(new TrackedChange.RowT(true, row.tr, row.item, row.owner,
                    row.tr.getTrPr().getIns(), inner, tblItem, tblOwner), null, ctx));
        }
        if (row.tr.getTrPr() != null && row.tr.getTrPr().getDel() != null) {
            rowChanges.add(change(new TrackedChange.RowT(false, row.tr, row.item, row.owner,
                    row.tr.getTrPr().getDel(), inner, tblItem, tblOwner), null, ctx));
        }
        // An inserted or deleted row carries its cells' grouped changes in the row change, so
        // these are not emitted a second time.
        if (!rowChanges.isEmpty()) {
            into.addAll(rowChanges);
            return;
        }
        // Cell changes are already grouped per row, and each is fenced by breaks, so they never
        // merge with changes of neighbouring rows or with the table-level change.
        into.add(BREAK);
        for (TrackedChange c : inner) {
            into.add(c);
            into.add(BREAK);
        }
    }

    /** The tokens of the row's cells, in document order. */
    private void cellItems(List<Object> items, Tr tr, List<Object> tokens, Ctx ctx) {
        for (Object item : items) {
            Object v = Trees.unwrap(item);
            if (v instanceof Tc) {
                cellTokens((Tc) v, tr, tokens, ctx);
            } else if (v instanceof AlternateContent) {
                alternateCells((AlternateContent) v, tr, tokens, ctx);
            } else if (v != null) {
                List<Object> children = Trees.blockItems(v);
                if (children != null) {
                    cellItems(children, tr, tokens, ctx);
                }
            }
        }
    }

    /** A cell-level change, then the cell's blocks. */
    private void cellTokens(Tc tc, Tr tr, List<Object> tokens, Ctx ctx) {
        TcPr tcPr = tc.getTcPr();
        if (tcPr != null && tcPr.getCellIns() != null) {
            tokens.add(change(new TrackedChange.CellT(true, tc, tr), null, ctx));
            // A cell insertion or deletion stands apart from the text changes that follow in the
            // cell.
            tokens.add(BREAK);
        }
        if (tcPr != null && tcPr.getCellDel() != null) {
            tokens.add(change(new TrackedChange.CellT(false, tc, tr), null, ctx));
            tokens.add(BREAK);
        }
        visitBlocks(tc.getContent(), tokens, ctx);
        // A break after each cell stops a change at the end of one cell from merging with one at
        // the start of the next.
        tokens.add(BREAK);
    }

    /**
     * Emits a paragraph's tokens: its property change, its run content, the
     * changes of its paragraph mark and a change of the section it ends.
     */
    private void paragraphTokens(TrackedChange.Para para, List<Object> out, Ctx ctx) {
        P p = para.p;
        PPr pPr = p.getPPr();
        if (pPr != null && pPr.getPPrChange() != null) {
            out.add(change(new TrackedChange.ParaPropsT(pPr.getPPrChange()), para, ctx));
        }
        runLevel(para, p.getContent(), out, ctx);
        ParaRPr rPr = pPr == null ? null : pPr.getRPr();
        if (rPr != null && rPr.getRPrChange() != null) {
            out.add(change(new TrackedChange.MarkPropsT(rPr.getRPrChange()), para, ctx));
        }
        if (rPr != null && rPr.getIns() != null) {
            out.add(change(new TrackedChange.MarkT(true, rPr.getIns()), para, ctx));
        }
        if (rPr != null && rPr.getDel() != null) {
            out.add(change(new TrackedChange.MarkT(false, rPr.getDel()), para, ctx));
        }
        // A paragraph mark without a change ends the group.
        if (rPr == null || (rPr.getIns() == null && rPr.getDel() == null && rPr.getRPrChange() == null)) {
            out.add(BREAK);
        }
        SectPr sectPr = pPr == null ? null : pPr.getSectPr();
        if (sectPr != null && sectPr.getSectPrChange() != null) {
            // A change on a paragraph section belongs to the section the paragraph ends.
            int at = Trees.indexOf(para.container, para.item);
            out.add(change(new TrackedChange.SectionT(
                    sectPr, sectionText(para.container, at + 1) + '\f'), para, ctx));
        }
    }

    /**
     * The accepted text of the paragraphs before index {@code end} of
     * {@code items}, back to the previous paragraph that ends a section,
     * joined by carriage returns.
     */
    private static String sectionText(List<Object> items, int end) {
        // Scans backwards from the item before end and stops just after the last earlier paragraph
        // that carries a sectPr. For example, with items [P0 with sectPr, P1, P2] and end 3, from
        // goes 2, then 1, then stops, and the text is the text of P1, a carriage return, and the
        // text of P2.
        int from = end - 1;
        while (from > 0) {
            Object prev = Trees.unwrap(items.get(from - 1));
            if (prev instanceof P && ((P) prev).getPPr() != null && ((P) prev).getPPr().getSectPr() != null) {
                break;
            }
            from--;
        }
        StringBuilder out = new StringBuilder();
        boolean first = true;
        // With end 0, from starts at -1 and the loop never runs, so the clamp keeps the start
        // index at zero or above.
        for (int i = Math.max(from, 0); i < end; i++) {
            Object v = Trees.unwrap(items.get(i));
            if (v instanceof P) {
                if (!first) {
                    out.append('\r');
                }
                first = false;
                // Only paragraphs add text, in their accepted form. Tables and other blocks in the
                // range add nothing.
                out.append(Trees.paragraphText((P) v, Trees.View.ACCEPTED));
            }
        }
        return out.toString();
    }

    /**
     * Emits a run-level item list's tracked runs, its tracked changes in range
     * holders, its ins-wrapped field sequences whole, and runs with run-property
     * changes, recursing into run containers, math and alternate content.
     */
    private void runLevel(TrackedChange.Para para, List<Object> items, List<Object> out, Ctx ctx) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            Object v = Trees.unwrap(item);
            TrackedChange inserted = holderInsertionAt(items, i, para, ctx);
            if (inserted != null) {
                out.add(inserted);
                // The same three-item skip as at block level: start, holder and end are consumed
                // together, and only the holder's children are read for run content.
                runLevel(para, Trees.children(Trees.unwrap(items.get(i + 1))), out, ctx);
                i += 2;
            } else {
                TrackedChange field = insertedFieldAt(items, i, para, ctx);
                if (field != null) {
                    out.add(field);
                    // A field change spans several sibling items. The loop adds one more, so this
                    // skips to the last item of the span. For example, a span of three items
                    // starting at i makes the next item visited i + 3.
                    i += ((TrackedChange.FieldT) field.target).span.size() - 1;
                } else if (Trees.revisionOf(item) != null) {
                    revisionTokens(para, items, i, out, ctx);
                } else if (v instanceof R) {
                    R run = (R) v;
                    // Text boxes are gathered from every run, including runs with property
                    // changes.
                    findTextBoxes(run, ctx);
                    if (run.getRPr() != null && run.getRPr().getRPrChange() != null) {
                        out.add(change(new TrackedChange.RunPropsT(run, run.getRPr().getRPrChange()), para, ctx));
                    } else if (Trees.hasText(run)) {
                        // Unchanged text ends the group.
                        out.add(BREAK);
                    }
                } else if (isMath(v)) {
                    math(para, v, item, items, new ArrayDeque<Object[]>(), out, ctx);
                } else if (v instanceof AlternateContent) {
                    alternateRuns((AlternateContent) v, para, out, ctx);
                } else {
                    List<Object> nested = Trees.runItems(v);
                    if (nested != null) {
                        out.add(BREAK);
                        runLevel(para, nested, out, ctx);
                        out.add(BREAK);
                    }
                }
            }
        }
    }

    /**
     * A revision wrapper: itself as a change, then the changes of the runs it
     * holds, set apart by breaks when those include revisions of their own.
     */
    private void revisionTokens(TrackedChange.Para para, List<Object> items, int i, List<Object> out, Ctx ctx) {
        Object item = items.get(i);
        Trees.Revision revision = Trees.revisionOf(item);
        // Moves never group with neighbouring changes.
        boolean move = revision == Trees.Revision.MOVE_FROM || revision == Trees.Revision.MOVE_TO;
        if (move) {
            out.add(BREAK);
        }
        out.add(change(new TrackedChange.RunT(revision, item, items), para, ctx));
        if (move) {
            out.add(BREAK);
        }
        List<Object> nested = Trees.runItems(Trees.unwrap(item));
        if (nested == null) {
            return;
        }
        List<Object> inner = new ArrayList<>();
        runLevel(para, nested, inner, ctx);
        boolean anyRun = false;
        for (Object token : inner) {
            if (token instanceof TrackedChange && ((TrackedChange) token).target instanceof TrackedChange.RunT) {
                anyRun = true;
            }
        }
        // When the wrapper holds revisions of its own, the nested changes are fenced off together.
        // Otherwise their breaks are dropped, so nested formatting changes group across the
        // wrapper's content.
        if (anyRun) {
            out.add(BREAK);
            out.addAll(inner);
            out.add(BREAK);
        } else {
            for (Object token : inner) {
                if (token != BREAK) {
                    out.add(token);
                }
            }
        }
    }

    /**
     * A customXml range-holder insertion or deletion at {@code items.get(i)} - the
     * three elements [start][holder][end] - or null when the items there don't
     * form one.
     */
    private TrackedChange holderInsertionAt(List<Object> items, int i, TrackedChange.Para para, Ctx ctx) {
        Object start = items.get(i);
        boolean ins;
        String name = Trees.name(start);
        if ("customXmlInsRangeStart".equals(name)) {
            ins = true;
        } else if ("customXmlDelRangeStart".equals(name)) {
            ins = false;
        } else {
            return null;
        }
        // The start marker needs a holder and an end marker after it, so a start at either of the
        // last two positions cannot form a holder range.
        if (i + 2 >= items.size()) {
            return null;
        }
        String endName = ins ? "customXmlInsRangeEnd" : "customXmlDelRangeEnd";
        Object holder = items.get(i + 1);
        Object outerEnd = items.get(i + 2);
        if (!Trees.isHolder(Trees.unwrap(holder)) || !endName.equals(Trees.name(outerEnd))) {
            return null;
        }
        List<Object> inner = Trees.children(Trees.unwrap(holder));
        // The holder must at least hold the inner end and inner start markers.
        if (inner == null || inner.size() < 2) {
            return null;
        }
        // The holder begins with the end of the outer start's range and ends
        // with the start of the outer end's range.
        Object innerEnd = inner.get(0);
        Object innerStart = inner.get(inner.size() - 1);
        if (!endName.equals(Trees.name(innerEnd)) || !name.equals(Trees.name(innerStart))) {
            return null;
        }
        // The inner end closes the outer start's range and the outer end closes the inner start's
        // range, so the ids must pair crosswise.
        if (!Objects.equals(idOf(innerEnd), idOf(start))
                || !Objects.equals(idOf(outerEnd), idOf(innerStart))) {
            return null;
        }
        return change(new TrackedChange.HolderT(ins, holder,
                items, start, outerEnd, innerEnd, innerStart), para, ctx);
    }

    private static Object idOf(Object marker) {
        Object v = Trees.unwrap(marker);
        return v instanceof CTMarkup ? ((CTMarkup) v).getId() : null;
    }

    private enum FieldState { OPEN, CLOSED, OTHER }

    /**
     * A complex field opened inside an insertion at {@code items.get(i)} and
     * closed inside a later insertion by the same author, with only runs
     * without property changes between, returned from its start to its end;
     * null otherwise.
     */
    private TrackedChange insertedFieldAt(List<Object> items, int i, TrackedChange.Para para, Ctx ctx) {
        Object first = items.get(i);
        if (Trees.revisionOf(first) != Trees.Revision.INS) {
            return null;
        }
        String author = ((CTTrackChange) Trees.unwrap(first)).getAuthor();
        // A one-element array lets scan update the running depth across calls. The depth carries
        // on from one insertion to the next until it returns to zero.
        int[] depth = { 0 }; // open begin characters minus end characters
        // scan also reports OPEN for content with no field characters at all. The zero-depth test
        // rejects an insertion that never began a field.
        if (scan(first, depth) != FieldState.OPEN || depth[0] == 0) {
            // The first insertion must leave a field open.
            return null;
        }
        // Every item after the opening insertion must be one of three things: a same-author
        // insertion that keeps the field open or closes it, or a plain run that stays inside the
        // field. Anything else gives up, so the field is listed through its ordinary changes
        // instead.
        for (int j = i + 1; j < items.size(); j++) {
            Object el = items.get(j);
            Trees.Revision kind = Trees.revisionOf(el);
            if (kind == Trees.Revision.INS) {
                if (!Objects.equals(((CTTrackChange) Trees.unwrap(el)).getAuthor(), author)) {
                    return null;
                }
                FieldState state = scan(el, depth);
                if (state == FieldState.OTHER) {
                    return null;
                }
                if (state == FieldState.CLOSED) {
                    // The span is copied, so later edits to items don't change the recorded
                    // sequence. It runs from the opening insertion through the closing one
                    // inclusive.
                    return change(new TrackedChange.FieldT(
                            new ArrayList<>(items.subList(i, j + 1)), items), para, ctx);
                }
            } else if (kind == null) {
                Object v = Trees.unwrap(el);
                if (v instanceof R) {
                    if (((R) v).getRPr() != null && ((R) v).getRPr().getRPrChange() != null
                            || scan(el, depth) != FieldState.OPEN) {
                        return null;
                    }
                } else if (Trees.runItems(v) != null) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /** Tracks field-character depth through one element's content and reports the state. */
    private static FieldState scan(Object el, int[] depth) {
        Object v = Trees.unwrap(el);
        List<Object> runs = new ArrayList<>();
        if (v instanceof R) {
            runs.add(el);
        } else if (Trees.runItems(v) != null) {
            runs.addAll(Trees.runItems(v));
        }
        for (Object run : runs) {
            Object rv = Trees.unwrap(run);
            if (!(rv instanceof R)) {
                continue;
            }
            for (Object item : ((R) rv).getContent()) {
                Object iv = Trees.unwrap(item);
                if (!(iv instanceof FldChar)) {
                    continue;
                }
                STFldCharType type = ((FldChar) iv).getFldCharType();
                if (type == STFldCharType.BEGIN) {
                    // Each begin raises the depth and each end lowers it. Separate characters
                    // leave it as is.
                    depth[0]++;
                } else if (type == STFldCharType.END) {
                    depth[0]--;
                    // More ends than begins means this content closes a field opened before the
                    // scan began.
                    if (depth[0] < 0) {
                        return FieldState.OTHER;
                    }
                    // Returning at zero ignores any field characters later in the same element.
                    if (depth[0] == 0) {
                        return FieldState.CLOSED;
                    }
                }
            }
        }
        return FieldState.OPEN;
    }

    static boolean isMath(Object v) {
        // Math classes are recognised by sharing the package of CTR. The test is reference
        // equality on the Package object, so it only holds for classes in that exact package.
        return v != null && v.getClass().getPackage() == CTR.class.getPackage();
    }

    /**
     * Finds tracked changes nested in math content: math run insertions and
     * deletions, and insertion or deletion struct marks, each with the item and
     * owner list of the element that carries it.
     */
    private void math(TrackedChange.Para para, Object value, Object item, List<Object> owner,
                      Deque<Object[]> stack, List<Object> out, Ctx ctx) {
        if (value instanceof CTR) {
            CTR run = (CTR) value;
            for (Object c : run.getContent()) {
                Object cv = Trees.unwrap(c);
                if (cv instanceof CTMathRunTrackChange) {
                    // The element name, not the class, tells insertion from deletion, since both
                    // are the same track-change type.
                    out.add(change(new TrackedChange.MathRunT("ins".equals(Trees.name(c)), run, c, item, owner), para, ctx));
                } else if (Trees.itemText(c) != null) {
                    // Any other content of the math run that has text ends the group, like
                    // unchanged text in a normal run.
                    out.add(BREAK);
                }
            }
        } else if (value instanceof CTCtrlPr) {
            CTCtrlPr ctrlPr = (CTCtrlPr) value;
            if (ctrlPr.getIns() == null && ctrlPr.getDel() == null) {
                return;
            }
            // The control properties sit in the struct's properties element,
            // so the struct is the frame below the top one; control properties
            // directly in an argument belong to no struct.
            Object[] parent = stack.peek();
            Object structItem = null;
            List<Object> structOwner = null;
            // If the innermost frame is an argument, the control properties belong to no struct,
            // and the struct item and owner stay null.
            if (parent != null && !(parent[0] instanceof CTOMathArg)) {
                Iterator<Object[]> up = stack.iterator();
                // This skips the properties frame itself; the next frame down the stack is the
                // struct that owns those properties.
                up.next(); // the properties element
                if (up.hasNext()) {
                    Object[] grand = up.next();
                    structItem = grand[1];
                    @SuppressWarnings("unchecked")
                    List<Object> o = (List<Object>) grand[2];
                    structOwner = o;
                }
            }
            if (ctrlPr.getIns() != null) {
                out.add(change(new TrackedChange.MathStructT(true, ctrlPr, structItem, structOwner), para, ctx));
            }
            if (ctrlPr.getDel() != null) {
                out.add(change(new TrackedChange.MathStructT(false, ctrlPr, structItem, structOwner), para, ctx));
            }
        } else {
            // Pushed before the fields are read so nested ctrlPr elements can find this element as
            // their parent or grandparent.
            stack.push(new Object[] { value, item, owner });
            try {
                for (Field f : Trees.fieldsOf(value.getClass())) {
                    Object fv;
                    try {
                        fv = f.get(value);
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read is skipped rather than ending the walk.
                        continue;
                    }
                    // Strings are attribute-like values, never math content.
                    if (fv == null || fv instanceof String) {
                        continue;
                    }
                    if (fv instanceof List) {
                        List<?> list = (List<?>) fv;
                        for (int i = 0; i < list.size(); i++) {
                            Object c = list.get(i);
                            // A revision wrapper inside math is handled like one in a paragraph,
                            // with its index in the real list, so the wrapper can be located in
                            // its owner later.
                            if (Trees.revisionOf(c) != null) {
                                @SuppressWarnings("unchecked")
                                List<Object> l = (List<Object>) list;
                                revisionTokens(para, l, i, out, ctx);
                            } else {
                                Object cv = Trees.unwrap(c);
                                if (cv instanceof R) {
                                    @SuppressWarnings("unchecked")
                                    List<Object> l = (List<Object>) list;
                                    // A one-item view keeps the run in its real list, so any
                                    // change built for it refers to the actual owner. With a
                                    // single item, no holder or field span can match.
                                    runLevel(para, l.subList(i, i + 1), out, ctx);
                                } else if (cv != null && isMath(cv)) {
                                    @SuppressWarnings("unchecked")
                                    List<Object> l = (List<Object>) list;
                                    math(para, cv, c, l, stack, out, ctx);
                                }
                            }
                        }
                    } else if (isMath(Trees.unwrap(fv))) {
                        // A math child held in a plain field has no owner list, so null is passed
                        // as its owner.
                        math(para, Trees.unwrap(fv), fv, null, stack, out, ctx);
                    }
                }
            } finally {
                // Popping in finally keeps the stack matched to the recursion, even when an
                // exception leaves this frame early.
                stack.pop();
            }
        }
    }

    /**
     * Block-level alternate content: the changes of the selected branch, with
     * the changes of every other branch attached as twins or emitted before them.
     */
    private void alternateBlocks(AlternateContent ac, List<Object> into, Ctx ctx) {
        // With no branch selected for text, the whole block and all of its branches give no
        // changes and no boxes.
        Object primary = McSelection.selectedBranch(McPurpose.TEXT, ac);
        if (primary == null) {
            return;
        }
        // The number of boxes known before the primary branch is walked. The twin branches' boxes
        // are lined up against the boxes the primary branch added after this point.
        int boxesBefore = ctx.boxes.size();
        List<Object> tokens = new ArrayList<>();
        visitBlocks(McSplice.contentOf(primary), tokens, ctx);
        List<TrackedChange> changes = groupTouching(tokens, ctx);
        for (Object branch : McSelection.branches(ac, McMode.ALL)) {
            if (branch == primary) {
                continue;
            }
            // Each non-primary branch is walked in its own context marked as a twin. Its boxes and
            // changes then stay apart from the primary story until twins() merges them.
            Ctx twinCtx = new Ctx(new Story(pkg, ctx.story.part, McSplice.contentOf(branch), branch, true));
            List<Object> twinTokens = new ArrayList<>();
            visitBlocks(twinCtx.story.root, twinTokens, twinCtx);
            twins(changes, groupTouching(twinTokens, twinCtx), twinCtx, ctx, boxesBefore, into);
        }
        // Changes of the chosen branch are emitted already grouped, each fenced by breaks, so they
        // never merge with changes outside the alternate block.
        into.add(BREAK);
        for (TrackedChange c : changes) {
            into.add(c);
            into.add(BREAK);
        }
    }

    /** Run-level alternate content, handled the same way as blocks. */
    private void alternateRuns(AlternateContent ac, TrackedChange.Para para, List<Object> out, Ctx ctx) {
        Object primary = McSelection.selectedBranch(McPurpose.TEXT, ac);
        if (primary == null) {
            return;
        }
        int boxesBefore = ctx.boxes.size();
        List<Object> tokens = new ArrayList<>();
        runLevel(para, McSplice.contentOf(primary), tokens, ctx);
        List<TrackedChange> changes = groupTouching(tokens, ctx);
        for (Object branch : McSelection.branches(ac, McMode.ALL)) {
            if (branch == primary) {
                continue;
            }
            Ctx twinCtx = new Ctx(new Story(pkg, ctx.story.part, McSplice.contentOf(branch), branch, true));
            List<Object> twinTokens = new ArrayList<>();
            runLevel(para, twinCtx.story.root, twinTokens, twinCtx);
            twins(changes, groupTouching(twinTokens, twinCtx), twinCtx, ctx, boxesBefore, out);
        }
        out.add(BREAK);
        for (TrackedChange c : changes) {
            out.add(c);
            out.add(BREAK);
        }
    }

    /** Row-level changes behind an alternate block twin the same way as blocks. */
    private void alternateRows(AlternateContent ac, Object tblItem, List<Object> tblOwner, List<Object> into, Ctx ctx) {
        Object primary = McSelection.selectedBranch(McPurpose.TEXT, ac);
        if (primary == null) {
            return;
        }
        int boxesBefore = ctx.boxes.size();
        List<Object> tokens = new ArrayList<>();
        rowItems(McSplice.contentOf(primary), tblItem, tblOwner, tokens, ctx);
        List<TrackedChange> changes = groupTouching(tokens, ctx);
        for (Object branch : McSelection.branches(ac, McMode.ALL)) {
            if (branch == primary) {
                continue;
            }
            Ctx twinCtx = new Ctx(new Story(pkg, ctx.story.part, McSplice.contentOf(branch), branch, true));
            List<Object> twinTokens = new ArrayList<>();
            rowItems(twinCtx.story.root, tblItem, tblOwner, twinTokens, twinCtx);
            twins(changes, groupTouching(twinTokens, twinCtx), twinCtx, ctx, boxesBefore, into);
        }
        into.add(BREAK);
        for (TrackedChange c : changes) {
            into.add(c);
            into.add(BREAK);
        }
    }

    /** Cell-level changes behind an alternate block twin the same way as blocks. */
    private void alternateCells(AlternateContent ac, Tr tr, List<Object> into, Ctx ctx) {
        Object primary = McSelection.selectedBranch(McPurpose.TEXT, ac);
        if (primary == null) {
            return;
        }
        int boxesBefore = ctx.boxes.size();
        List<Object> tokens = new ArrayList<>();
        cellItems(McSplice.contentOf(primary), tr, tokens, ctx);
        List<TrackedChange> changes = groupTouching(tokens, ctx);
        for (Object branch : McSelection.branches(ac, McMode.ALL)) {
            if (branch == primary) {
                continue;
            }
            Ctx twinCtx = new Ctx(new Story(pkg, ctx.story.part, McSplice.contentOf(branch), branch, true));
            List<Object> twinTokens = new ArrayList<>();
            cellItems(twinCtx.story.root, tr, twinTokens, twinCtx);
            twins(changes, groupTouching(twinTokens, twinCtx), twinCtx, ctx, boxesBefore, into);
        }
        into.add(BREAK);
        for (TrackedChange c : changes) {
            into.add(c);
            into.add(BREAK);
        }
    }

    // Attaches a branch's changes to the primary ones when attachTwins, or
    // else emits them. The branch's text boxes become twins of the primary's
    // boxes at the same position; any beyond those are added as boxes of
    // their own.
    private void twins(List<TrackedChange> primary, List<TrackedChange> twinChanges, Ctx twinCtx,
                       Ctx ctx, int boxesBefore, List<Object> into) {
        if (attachTwins) {
            pairTwins(primary, twinChanges);
        } else {
            // When twins are not attached, the branch's changes come before the primary's, each
            // between breaks, so they cannot merge with them.
            into.add(BREAK);
            for (TrackedChange c : twinChanges) {
                into.add(c);
                into.add(BREAK);
            }
        }
        for (int i = 0; i < twinCtx.boxes.size(); i++) {
            Box box = twinCtx.boxes.get(i);
            // Position i among this branch's boxes matches position boxesBefore + i among the
            // primary's boxes. For example, if two boxes existed before and the primary added two
            // more, twin box 0 pairs with box 2. A twin box with no partner at that position is
            // kept as a box of its own.
            if (boxesBefore + i < ctx.boxes.size()) {
                ctx.boxes.get(boxesBefore + i).twins.add(box.story);
            } else {
                ctx.boxes.add(box);
            }
        }
    }

    // Collects the text boxes in a run; alternate content is paired by branch.
    private void findTextBoxes(R run, Ctx ctx) {
        Trees.walk(run, new Trees.Visitor() {
            @Override
            boolean enter(Object value, Object item) {
                // Alternate content is handed to alternate() and not descended into, so its boxes
                // are not collected a second time as plain boxes.
                if (value instanceof AlternateContent) {
                    alternate((AlternateContent) value, ctx);
                    return false;
                }
                if (value instanceof CTTxbxContent) {
                    CTTxbxContent box = (CTTxbxContent) value;
                    // A box inherits the twin flag of the story it sits in, so a box inside a twin
                    // branch is itself a twin.
                    ctx.boxes.add(new Box(new Story(pkg, ctx.story.part, box.getContent(), box, ctx.story.twin)));
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * The first branch of an alternate-content block that holds text boxes
     * supplies the boxes; the i-th box of every other branch becomes a twin of
     * the i-th of those.
     */
    private void alternate(AlternateContent ac, Ctx ctx) {
        List<List<CTTxbxContent>> branches = new ArrayList<>();
        for (AlternateContent.Choice choice : ac.getChoice()) {
            branches.add(boxesIn(choice));
        }
        if (ac.getFallback() != null) {
            branches.add(boxesIn(ac.getFallback()));
        }
        List<CTTxbxContent> primary = null;
        for (List<CTTxbxContent> branch : branches) {
            // The primary is the first branch, choices before fallback, that holds any text box,
            // not the branch chosen for text.
            if (!branch.isEmpty()) {
                primary = branch;
                break;
            }
        }
        if (primary == null) {
            return;
        }
        for (int i = 0; i < primary.size(); i++) {
            CTTxbxContent box = primary.get(i);
            Box b = new Box(new Story(pkg, ctx.story.part, box.getContent(), box, ctx.story.twin));
            for (List<CTTxbxContent> branch : branches) {
                // An identity test, so another branch with equal but distinct content is still
                // treated as a twin. Branches with fewer boxes simply give no twin for the higher
                // positions.
                if (branch != primary && branch.size() > i) {
                    CTTxbxContent twin = branch.get(i);
                    b.twins.add(new Story(pkg, ctx.story.part, twin.getContent(), twin, true));
                }
            }
            ctx.boxes.add(b);
        }
    }

    /** The text boxes under a branch, in document order. */
    private static List<CTTxbxContent> boxesIn(Object branch) {
        List<CTTxbxContent> out = new ArrayList<>();
        Trees.walk(branch, new Trees.Visitor() {
            @Override
            boolean enter(Object value, Object item) {
                if (value instanceof CTTxbxContent) {
                    out.add((CTTxbxContent) value);
                    return false;
                }
                return true;
            }
        });
        return out;
    }

    /**
     * The grouping bucket of a change, or {@code null} when it must stand alone:
     * insertions, deletions and formatting changes each have their own bucket.
     */
    static TrackedChange.GroupKind groupable(TrackedChange change) {
        TrackedChange.Target t = change.target;
        if (t instanceof TrackedChange.MarkT) {
            return ((TrackedChange.MarkT) t).ins ? TrackedChange.GroupKind.INS : TrackedChange.GroupKind.DEL;
        }
        if (t instanceof TrackedChange.RunT) {
            Trees.Revision r = ((TrackedChange.RunT) t).revision;
            return r == Trees.Revision.INS ? TrackedChange.GroupKind.INS
                    : r == Trees.Revision.DEL ? TrackedChange.GroupKind.DEL : null;
        }
        if (t instanceof TrackedChange.RunPropsT || t instanceof TrackedChange.MarkPropsT) {
            return TrackedChange.GroupKind.FORMAT;
        }
        if (t instanceof TrackedChange.HolderT) {
            return ((TrackedChange.HolderT) t).ins ? TrackedChange.GroupKind.INS : TrackedChange.GroupKind.DEL;
        }
        if (t instanceof TrackedChange.FieldT) {
            // A field found here only ever comes from insertions.
            return TrackedChange.GroupKind.INS; // content insertions by definition
        }
        if (t instanceof TrackedChange.RowT) {
            return ((TrackedChange.RowT) t).ins ? TrackedChange.GroupKind.INS : TrackedChange.GroupKind.DEL;
        }
        if (t instanceof TrackedChange.MathRunT) {
            return ((TrackedChange.MathRunT) t).ins ? TrackedChange.GroupKind.INS : TrackedChange.GroupKind.DEL;
        }
        if (t instanceof TrackedChange.MathStructT) {
            return ((TrackedChange.MathStructT) t).ins ? TrackedChange.GroupKind.INS : TrackedChange.GroupKind.DEL;
        }
        // Other kinds, such as table, cell, section, paragraph property and move changes, always
        // stand alone.
        return null;
    }

    // Joins consecutive groupable changes of the same bucket and author into
    // one group change. A BREAK ends the open group; a change that cannot be
    // grouped is emitted on its own without ending it.
    private List<TrackedChange> groupTouching(List<Object> tokens, Ctx ctx) {
        List<Object> out = new ArrayList<>();
        List<TrackedChange> open = null;
        for (Object token : tokens) {
            if (token == BREAK) {
                open = null;
                continue;
            }
            TrackedChange change = (TrackedChange) token;
            TrackedChange.GroupKind kind = groupable(change);
            // A change that cannot be grouped leaves the open group alone. A later change of the
            // same bucket and author can still join that group across it.
            if (kind == null) {
                out.add(change);
                continue;
            }
            // Only the last change of the open group is compared, and all members share its bucket
            // and author, so this is enough to decide whether the new change joins.
            TrackedChange last = open == null ? null : open.get(open.size() - 1);
            if (last != null && groupable(last) == kind
                    && Objects.equals(last.getAuthor(), change.getAuthor())) {
                open.add(change);
            } else {
                open = new ArrayList<>();
                open.add(change);
                // The group list is placed in the output when it is opened and filled in later,
                // which keeps its place among the ungrouped changes emitted around it.
                out.add(open);
            }
        }
        List<TrackedChange> result = new ArrayList<>();
        for (Object o : out) {
            if (o instanceof TrackedChange) {
                result.add((TrackedChange) o);
                continue;
            }
            @SuppressWarnings("unchecked")
            List<TrackedChange> group = (List<TrackedChange>) o;
            TrackedChange first = group.get(0);
            // A one-member group is emitted as the bare change, not wrapped in a group.
            if (group.size() == 1) {
                result.add(first);
                continue;
            }
            // The group takes its paragraph and story from its first member.
            result.add(new TrackedChange(new TrackedChange.GroupT(
                    groupable(first), group), first.para, first.story));
        }
        return result;
    }
}
