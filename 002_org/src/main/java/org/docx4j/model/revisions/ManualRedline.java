/*
 * Turns manual redlining into tracked changes: struck runs become w:del, and optionally underlined
 * or chosen-colour runs become w:ins. In dry mode it only records what would change. Each call
 * builds a Conversion that holds the shared state: text addresses, the optional scope set, the
 * next free change id, the change date and a cache of style strikes. A Walk then goes through each
 * story. For each paragraph it collects runs into Seg records, joins adjacent marked Segs of one
 * direction into Groups and wraps each Group. It can then move a bordering space into the change
 * and delete the paragraph mark. Text boxes and non-selected AlternateContent branches are walked
 * afterwards by their own Walks.
 */
package org.docx4j.model.revisions;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.McPurpose;
import org.docx4j.jaxb.McSelection;
import org.docx4j.jaxb.McSplice;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.text.TextOptions;
import org.docx4j.model.text.TextView;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTMarkup;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.DelText;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.ProofErr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Text;
import org.docx4j.wml.UnderlineEnumeration;

/**
 Converts manual redlining - runs struck through as direct formatting, and
 optionally underlined or coloured runs as insertions - into tracked changes
 ({@code w:ins}/{@code w:del}), or reports what would be converted without
 changing anything ({@link #preview}).

 <p>Struck runs inside existing tracked changes, fields, math or comments not
 selected for conversion are reported and left alone.
 */
public final class ManualRedline {

    /**
     * Only static entry points are offered, so no instance is ever made.
     */
    private ManualRedline() {
    }

    /** Convert with default options. */
    public static ManualRedlineReport toTrackedChanges(WordprocessingMLPackage wordMLPackage) {
        // Null options are turned into a default ManualRedlineOptions by the overload.
        return toTrackedChanges(wordMLPackage, null);
    }

    /** Convert with the given options (defaults when null). */
    public static ManualRedlineReport toTrackedChanges(WordprocessingMLPackage wordMLPackage, ManualRedlineOptions options) {
        if (wordMLPackage == null) {
            throw new IllegalArgumentException("No package");
        }
        // dry=false: the package's parts are edited in place, and the returned report lists what
        // was done.
        return new Conversion(wordMLPackage, options == null ? new ManualRedlineOptions() : options, false).run();
    }

    /** Report what could be converted, change nothing. */
    public static ManualRedlineReport preview(WordprocessingMLPackage wordMLPackage) {
        return preview(wordMLPackage, null);
    }

    /** As {@link #preview}, with the given options (defaults when null). */
    public static ManualRedlineReport preview(WordprocessingMLPackage wordMLPackage, ManualRedlineOptions options) {
        if (wordMLPackage == null) {
            throw new IllegalArgumentException("No package");
        }
        // dry=true runs the same walk and sets the same Seg flags, so separator and paragraph-mark
        // decisions match a real run. Each method returns before it touches the tree.
        return new Conversion(wordMLPackage, options == null ? new ManualRedlineOptions() : options, true).run();
    }

    // --- one unit of a paragraph: a run, a math object or a non-text item ------

    private enum Ctx { PLAIN, INSERTED, DELETED, SIMPLE_FIELD }

    /**
     * What a Seg is to become. NONE Segs end the current group unless they are ProofErr markers.
     */
    private enum Role { NONE, DELETE, INSERT }

    /**
     * One unit of a paragraph in document order. Runs, math objects and non-text items all get a
     * Seg, so the neighbour searches and the group splitting see every sibling.
     */
    private static final class Seg {
        R run;                      // null: math or non-text item
        Object item;                // item in the owner list (possibly wrapped)
        List<Object> owner;         // its sibling list
        /**
         * Stays empty for markers and for runs without text children; empty Segs are never shown
         * in either view.
         */
        String text = "";
        /**
         * Set from enclosing revisions or simple fields; it decides whether a run is blocked and
         * which view it appears in.
         */
        Ctx ctx = Ctx.PLAIN;
        boolean inField;            // in or at a complex field
        Role role = Role.NONE;
        ManualRedlineReport.Kind kind;
        int styleStrike;            // from styles: bit 1 strike, bit 2 double strike
        /**
         * deleted and inserted are set by convert, and both are set for a space paired by
         * pairSpace, which hides it in both views.
         */
        boolean deleted;            // in w:del after conversion
        boolean inserted;
        boolean marker;             // non-text item (bookmarks etc)
        boolean proofErr;           // spell-check marker (does not break a group)
        /**
         * Math: its text counts for neighbours and paragraph-mark checks, but it never gets a role
         * and is never plain.
         */
        boolean opaque;

        /**
         * A converted deletion has deleted=true, so it drops out of this view. mark uses this to
         * decide whether any text would survive acceptance.
         */
        boolean shownAccepted() { // visible in the accepted view
            return !marker && !text.isEmpty() && ctx != Ctx.DELETED && !deleted;
        }

        boolean shownOriginal() { // visible in the original view
            return !marker && !text.isEmpty() && ctx != Ctx.INSERTED && !inserted;
        }
    }

    /** Consecutive same-direction segments, separated only by ProofErr. */
    private static final class Group {
        final List<Seg> segs = new ArrayList<>();
        final List<Object> owner;
        /**
         * Direction shared by every Seg in the group; Segs of the other direction always start a
         * new group.
         */
        final boolean insertion;    // else: deletion
        CTTrackChange wrapper;      // set when converted
        /**
         * Set by separators when one space between this group and an opposite group is turned into
         * a paired change; a paired group gets no separator of its own.
         */
        boolean paired;             // shares the space between it and a neighbouring group

        Group(Seg first, boolean insertion) {
            this.segs.add(first);
            this.owner = first.owner;
            this.insertion = insertion;
        }

        Seg first() { return segs.get(0); }
        Seg last() { return segs.get(segs.size() - 1); }

        String text() {
            StringBuilder sb = new StringBuilder();
            for (Seg s : segs) sb.append(s.text);
            return sb.toString();
        }

        /**
         * Mixed kinds fall back to the generic kind. For example, STRIKE plus DOUBLE_STRIKE
         * reports STRIKE, and UNDERLINE plus COLOUR reports UNDERLINE.
         */
        ManualRedlineReport.Kind kind() {
            ManualRedlineReport.Kind k = first().kind;
            for (Seg s : segs) {
                if (s.kind != k) return insertion ? ManualRedlineReport.Kind.UNDERLINE : ManualRedlineReport.Kind.STRIKE;
            }
            return k;
        }
    }

    /**
     * A text box body found inside a run. twin=true means a later Walk converts its content
     * without reporting it.
     */
    private static final class Box {
        final CTTxbxContent content;
        final boolean twin;

        Box(CTTxbxContent content, boolean twin) {
            this.content = content;
            this.twin = twin;
        }
    }

    /**
     * An absent property counts as off; a present one follows isVal, so an explicit val of false
     * is also off.
     */
    private static boolean on(BooleanDefaultTrue b) {
        return b != null && b.isVal();
    }

    /**
     * A w:u with no val or with val none does not count as underlined.
     */
    private static boolean underlined(RPr rPr) {
        return rPr != null && rPr.getU() != null && rPr.getU().getVal() != null
                && rPr.getU().getVal() != UnderlineEnumeration.NONE;
    }

    /**
     * State for one toTrackedChanges or preview call; it is never shared between calls.
     */
    private static final class Conversion {

        final WordprocessingMLPackage pkg;
        final ManualRedlineOptions options;
        final ManualRedlineReport report;
        final boolean dry;
        /**
         * Stays empty when the texts index fails, and addressOf then falls back to the Walk's
         * outer address.
         */
        Map<Object, String> addresses = Collections.emptyMap();
        /**
         * Null means no scope option was given, so every run is in range.
         */
        Set<Object> range;
        /**
         * The next free change id. stamp uses it and raises it by one each time.
         */
        BigInteger nextId;
        Instant at;
        XMLGregorianCalendar date;
        XMLGregorianCalendar dateUtc;
        /**
         * Identity map of part roots that received a dated change; only these get the w16du
         * ignorable declaration.
         */
        final Map<Object, Boolean> dated = new IdentityHashMap<>();
        /**
         * Keyed by "rStyle|pStyle", where a missing style appears as the string null. Zero results
         * are cached too.
         */
        final Map<String, Integer> styleStrikes = new HashMap<>();

        Conversion(WordprocessingMLPackage pkg, ManualRedlineOptions options, boolean dry) {
            this.pkg = pkg;
            this.options = options;
            this.dry = dry;
            this.report = new ManualRedlineReport(dry);
        }

        /**
         * The order of steps matters: scope and maxId must run before any change is stamped, and
         * dates must be set before stamp reads date.
         */
        ManualRedlineReport run() {
            try {
                // Addresses come from the accepted view over notes, comments, headers and footers,
                // so paragraphs there can be located in the report.
                addresses = org.docx4j.model.text.Texts.addresses(pkg,
                        TextOptions.of(TextView.ACCEPTED).notes(true).comments(true)
                        .include(TextOptions.Include.HEADERS, TextOptions.Include.FOOTERS));
            } catch (RuntimeException e) {
                // addresses are optional: go on without them
            }
            this.range = range();
            List<Story> stories = new Lister(pkg, false).stories();
            // New ids start one above the highest existing id. For example, a highest id of 41
            // makes the first new change 42, so new w:ins and w:del ids do not clash with existing
            // markup ids.
            this.nextId = maxId(stories).add(BigInteger.ONE);
            dates();
            for (Story story : stories) {
                // With a parts option set, stories in other parts are skipped entirely, not even
                // reported.
                if (options.getParts() != null && !options.getParts().contains(story.part)) continue;
                boolean comment = story.rootOwner instanceof Comments.Comment;
                // Comment stories are walked either way, but with the comments option off they
                // only report struck text (reportOnly).
                new Walk(story.part, comment, comment && !options.isComments(), false, null).blocks(story.root);
            }
            if (!dry) {
                // parts holding changes with a dateUtc declare the w16du namespace ignorable
                for (Object root : dated.keySet()) {
                    McSplice.addIgnorable(root, Collections.singleton("w16du"));
                }
                // The audit property records the change instant, or "no date" when the date option
                // was set to null, followed by the options' string form.
                if (options.isAuditProperty()) {
                    pkg.addDocPropsCustomPart();
                    pkg.getDocPropsCustomPart().setProperty("docx4j:manualRedline",
                            (at == null ? "no date" : at.toString()) + "; " + options);
                }
            }
            return report;
        }

        private Set<Object> range() {
            // within takes precedence over withinBookmark when both are set.
            if (options.getWithin() == null && options.getWithinBookmark() == null) return null;
            TrackedChangeFilter filter = new TrackedChangeFilter();
            if (options.getWithin() != null) filter.within(options.getWithin());
            else filter.withinBookmark(options.getWithinBookmark());
            return filter.range(pkg);
        }

        private boolean inRange(Object v) {
            return range == null || range.contains(v);
        }

        /**
         * Takes the largest id on any CTMarkup, comment range start or end, or comment reference.
         * It is zero when there are none, so the first change gets 1.
         */
        private BigInteger maxId(List<Story> stories) {
            // A one-element array lets the anonymous visitor update the running maximum.
            BigInteger[] max = new BigInteger[] { BigInteger.ZERO };
            // each part's root once, however many stories it holds
            Map<Object, Boolean> roots = new IdentityHashMap<>();
            // Several stories can share one part, and the identity map walks each root only once.
            for (Story story : stories) roots.put(story.part.getJaxbElement(), true);
            for (Object root : roots.keySet()) {
                Trees.walk(root, new Trees.Visitor() {
                    @Override boolean enter(Object value, Object item) {
                        BigInteger id = null;
                        if (value instanceof CTMarkup) id = ((CTMarkup) value).getId();
                        else if (value instanceof CommentRangeStart) id = ((CommentRangeStart) value).getId();
                        else if (value instanceof CommentRangeEnd) id = ((CommentRangeEnd) value).getId();
                        else if (value instanceof R.CommentReference) id = ((R.CommentReference) value).getId();
                        if (id != null && id.compareTo(max[0]) > 0) max[0] = id;
                        return true;
                    }
                });
            }
            return max[0];
        }

        /** The change date: the option's date when set (none when set to null), else now;
            truncated to whole seconds. w:date carries it in the package's time zone,
            dateUtc in UTC. */
        private void dates() {
            // An explicitly set null date leaves at null: date stays null, and stamp writes no
            // w:date and records no dated part.
            at = options.isDateSet() ? options.getDate() : Instant.now();
            if (at == null) return;
            // For example, 10:15:30.789Z becomes 10:15:30Z, so no fractional seconds reach the
            // XML.
            at = at.truncatedTo(ChronoUnit.SECONDS);
            DatatypeFactory factory;
            try {
                factory = DatatypeFactory.newInstance();
            } catch (DatatypeConfigurationException e) {
                throw new IllegalStateException(e);
            }
            // Local wall time in the package's effective zone, from the same instant as dateUtc.
            date = calendar(factory, LocalDateTime.ofInstant(at, org.docx4j.openpackaging.packages.DateTimeZones.effective(pkg)));
            dateUtc = calendar(factory, LocalDateTime.ofInstant(at, ZoneOffset.UTC));
        }

        private static XMLGregorianCalendar calendar(DatatypeFactory factory, LocalDateTime t) {
            // Integer.MIN_VALUE is the library's undefined-field value, here for milliseconds, so
            // only whole seconds are written; the last argument is the timezone offset.
            return factory.newXMLGregorianCalendar(t.getYear(), t.getMonthValue(),
                    t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(),
                    Integer.MIN_VALUE, 0);
        }

        /**
         * Every change made by the conversion passes through here, so ids rise in the order of
         * creation and all changes share the author and date.
         */
        private <T extends CTTrackChange> T stamp(T change, JaxbXmlPart<?> part) {
            change.setId(nextId);
            nextId = nextId.add(BigInteger.ONE);
            change.setAuthor(options.getAuthor());
            if (date != null) {
                // Each change gets its own clone, because the calendar objects are mutable and
                // would otherwise be shared between elements.
                change.setDate((XMLGregorianCalendar) date.clone());
                // docx4j's CTTrackChange binds no w16du:dateUtc, so only w:date is written.
                // The part root is recorded so that, after conversion, only parts actually holding
                // dated changes declare w16du ignorable.
                dated.put(part.getJaxbElement(), true);
            }
            return change;
        }

        /** Strike (bit 1) and double strike (bit 2) a run gets from its run and paragraph styles;
            cached per style pair. */
        private int styleStrike(RPr own, P p) {
            // Only the run style and paragraph style names are read; the run's direct formatting
            // is ignored here.
            String rStyle = own != null && own.getRStyle() != null ? own.getRStyle().getVal() : null;
            String pStyle = p != null && p.getPPr() != null && p.getPPr().getPStyle() != null
                    ? p.getPPr().getPStyle().getVal() : null;
            // For example, run style A with no paragraph style gives the key "A|null".
            String key = rStyle + "|" + pStyle;
            Integer known = styleStrikes.get(key);
            if (known != null) return known;
            int struck = 0;
            // Throwaway RPr and PPr objects that hold only the style references, so the resolver
            // returns what the styles alone produce.
            try {
                PropertyResolver resolver = pkg.getMainDocumentPart().getPropertyResolver();
                RPr express = null;
                if (rStyle != null) {
                    express = new RPr();
                    RStyle rs = new RStyle();
                    rs.setVal(rStyle);
                    express.setRStyle(rs);
                }
                PPr pPr = null;
                if (pStyle != null) {
                    pPr = new PPr();
                    PPrBase.PStyle ps = new PPrBase.PStyle();
                    ps.setVal(pStyle);
                    pPr.setPStyle(ps);
                }
                RPr effective = resolver.getEffectiveRPr(express, pPr);
                // Strike only gives 1, double strike only gives 2, and both give 3.
                if (effective != null && on(effective.getStrike())) struck |= 1;
                if (effective != null && on(effective.getDstrike())) struck |= 2;
            } catch (Exception e) {
                // Any failure in resolving is cached as 0, so the run is handled as not struck.
                struck = 0; // unresolvable: treated as not struck
            }
            styleStrikes.put(key, struck);
            return struck;
        }

        /** One story's content walk. */
        private final class Walk {

            final JaxbXmlPart<?> part;
            final boolean comments;       // comment story
            final boolean reportOnly;     // comment story, comments not selected: report, never convert
            final boolean twin;           // MCE shadow branch: converted, but not reported
            final String outer;           // address when not known from the texts index
            /**
             * Not reset per paragraph, so a complex field opened in one paragraph still blocks
             * runs in the following ones.
             */
            int fieldDepth;
            /**
             * Used by styleStrike to find the paragraph style.
             */
            P paragraph;                  // current

            Walk(JaxbXmlPart<?> part, boolean comments,
                    boolean reportOnly, boolean twin, String outer) {
                this.part = part;
                this.comments = comments;
                this.reportOnly = reportOnly;
                this.twin = twin;
                this.outer = outer;
            }

            private String partName() {
                return part.getPartName().getName();
            }

            /**
             * Text-box paragraphs missing from the index take the enclosing paragraph's address,
             * passed in as outer.
             */
            private String addressOf(P p) {
                String a = addresses.get(p);
                return a != null ? a : outer;
            }

            /**
             * Twin Walks convert without reporting, so shadow branches are not counted twice.
             */
            private void left(ManualRedlineReport.Reason reason, String address, String text) {
                if (!twin) report.add(new ManualRedlineReport.Left(reason, partName(), address, text));
            }

            private void changed(ManualRedlineReport.Kind kind, ManualRedlineReport.Type type, boolean own,
                    String address, String text, int runs) {
                if (!twin) report.add(new ManualRedlineReport.Change(kind, type, own, partName(),
                        address, text, runs));
            }

            // --- block level ---------------------------------------------------

            void blocks(List<Object> items) {
                // Iterates a copy. The live list is still passed to paragraph as the container
                // that mark uses for its next-sibling check.
                for (Object item : new ArrayList<>(items)) {
                    Object v = Trees.unwrap(item);
                    if (v instanceof P) {
                        paragraph((P) v, items);
                    } else if (v instanceof AlternateContent) {
                        alternateBlocks((AlternateContent) v);
                    } else if (Trees.revisionOf(item) != null) {
                        reportStruck(v, ManualRedlineReport.Reason.IN_TRACKED_CHANGE, null);
                    } else {
                        // Other block containers are entered through blockItems; items without
                        // block children return null and are skipped.
                        List<Object> children = Trees.blockItems(v);
                        if (children != null) blocks(children);
                    }
                }
            }

            private void alternateBlocks(AlternateContent ac) {
                // Only the branch selected for text is walked in this Walk. Other branches get a
                // twin Walk, which converts them too, so every branch stays consistent, but
                // reports nothing.
                Object selected = McSelection.selectedBranch(McPurpose.TEXT, ac);
                for (Object branch : branches(ac)) {
                    List<Object> items = McSplice.contentOf(branch);
                    if (items == null) continue;
                    if (branch == selected) blocks(items);
                    else new Walk(part, comments, reportOnly, true, outer).blocks(items);
                }
            }

            /**
             * The current paragraph is saved and restored, so the field names the paragraph whose
             * runs are being collected.
             */
            private void paragraph(P p, List<Object> container) {
                P outerParagraph = paragraph;
                paragraph = p;
                String address = addressOf(p);
                List<Seg> segs = new ArrayList<>();
                List<Box> boxes = new ArrayList<>();
                collect(p.getContent(), Ctx.PLAIN, segs, boxes, address);
                // Comment stories that were not selected only report during collect and are never
                // grouped or converted.
                if (!reportOnly) {
                    // convert must run first: it sets the deleted and inserted flags that
                    // separators and mark read, and the wrappers that take uses.
                    List<Group> groups = groups(segs);
                    for (Group g : groups) convert(g, address);
                    if (options.isSeparatorSpace()) separators(groups, segs, address);
                    mark(p, container, segs, groups, address);
                }
                paragraph = outerParagraph;
                // Text boxes are walked after their host paragraph is done. They inherit twin
                // status and use the paragraph's address as their fallback.
                for (Box box : boxes) new Walk(part, comments, reportOnly, twin || box.twin, address)
                        .blocks(box.content.getContent());
            }

            // --- segments ------------------------------------------------------

            private void collect(List<Object> items, Ctx ctx, List<Seg> segs, List<Box> boxes,
                    String address) {
                // Null content lists are allowed and yield no Segs.
                if (items == null) return;
                for (Object item : items) {
                    Object v = Trees.unwrap(item);
                    if (v instanceof R) {
                        run((R) v, item, items, ctx, segs, boxes, address);
                    } else {
                        Trees.Revision revision = Trees.revisionOf(item);
                        if (revision != null) {
                            // INS and MOVE_TO mark content as inserted unless an outer context is
                            // already deleted. Everything else is deleted, so an insertion nested
                            // inside a deletion counts as DELETED.
                            boolean shown = revision == Trees.Revision.INS || revision == Trees.Revision.MOVE_TO;
                            collect(Trees.runItems(v),
                                    ctx != Ctx.DELETED && shown ? Ctx.INSERTED : Ctx.DELETED,
                                    segs, boxes, address);
                        } else if (v instanceof CTSimpleField) {
                            // A simple field only sets SIMPLE_FIELD on otherwise plain content;
                            // inside a revision the revision's context is kept.
                            collect(((CTSimpleField) v).getContent(),
                                    ctx == Ctx.PLAIN ? Ctx.SIMPLE_FIELD : ctx, segs, boxes, address);
                        } else if (Lister.isMath(v)) {
                            // Math stays one opaque Seg with no role, so it ends any group and
                            // cannot receive a separator space.
                            Seg s = new Seg();
                            s.item = item;
                            s.owner = items;
                            s.ctx = ctx;
                            s.opaque = true;
                            s.text = Trees.text(item, Trees.View.ACCEPTED);
                            segs.add(s);
                            if (!reportOnly) reportStruck(v, ManualRedlineReport.Reason.MATH, address);
                        } else if (v instanceof AlternateContent) {
                            alternateRuns((AlternateContent) v, ctx, segs, boxes, address);
                        } else {
                            // Other wrappers that hold runs are flattened into the same Seg list.
                            // Each nested item keeps its own owner list, which stops groups from
                            // spanning wrappers.
                            List<Object> nested = Trees.runItems(v);
                            if (nested != null) {
                                collect(nested, ctx, segs, boxes, address);
                            } else {
                                // Bookmarks and similar items become empty marker Segs; only
                                // ProofErr markers let a group continue across them.
                                Seg marker = new Seg(); // non-text item: breaks a group unless a ProofErr
                                marker.item = item;
                                marker.owner = items;
                                marker.ctx = ctx;
                                marker.marker = true;
                                marker.proofErr = v instanceof ProofErr;
                                segs.add(marker);
                            }
                        }
                    }
                }
            }

            private void alternateRuns(AlternateContent ac, Ctx ctx, List<Seg> segs,
                    List<Box> boxes, String address) {
                // The selected branch's Segs join the paragraph's list. Other branches are grouped
                // and converted in their own lists, so no group spans branches.
                Object selected = McSelection.selectedBranch(McPurpose.TEXT, ac);
                for (Object branch : branches(ac)) {
                    List<Object> items = McSplice.contentOf(branch);
                    if (items == null) continue;
                    if (branch == selected) {
                        collect(items, ctx, segs, boxes, address);
                        continue;
                    }
                    Walk twinWalk = new Walk(part, comments, reportOnly, true, address);
                    // The twin Walk shares the current paragraph, so style strikes resolve against
                    // the same paragraph style.
                    twinWalk.paragraph = paragraph;
                    List<Seg> twinSegs = new ArrayList<>();
                    List<Box> twinBoxes = new ArrayList<>();
                    twinWalk.collect(items, ctx, twinSegs, twinBoxes, address);
                    // Branches inside a report-only story are still collected, for their boxes and
                    // reports, but never converted.
                    if (!reportOnly) {
                        for (Group g : twinWalk.groups(twinSegs)) twinWalk.convert(g, address);
                    }
                    for (Box box : twinBoxes) new Walk(part, comments, reportOnly, true, address)
                            .blocks(box.content.getContent());
                }
            }

            private void run(R r, Object item, List<Object> owner, Ctx ctx, List<Seg> segs,
                    List<Box> boxes, String address) {
                // complex field state: a run counts as in a field when a field is open before or
                // after it, or when it holds a fldChar itself
                boolean fieldBefore = fieldDepth > 0;
                boolean fieldChar = false;
                for (Object o : r.getContent()) {
                    Object ov = Trees.unwrap(o);
                    if (ov instanceof FldChar) {
                        fieldChar = true;
                        STFldCharType type = ((FldChar) ov).getFldCharType();
                        // An END with no open field is ignored, so the depth never drops below
                        // zero.
                        if (type == STFldCharType.BEGIN) fieldDepth++;
                        else if (type == STFldCharType.END && fieldDepth > 0) fieldDepth--;
                    }
                }
                Seg s = new Seg();
                s.run = r;
                s.item = item;
                s.owner = owner;
                s.ctx = ctx;
                // A run is in a field if a field was open before it, if it holds a fldChar itself,
                // or if a field is still open after it.
                s.inField = fieldBefore || fieldChar || fieldDepth > 0;
                s.text = runText(r);
                segs.add(s);
                // Text boxes are gathered even from runs outside the scope; their own runs are
                // scoped separately.
                findBoxes(r, boxes);
                if (!inRange(r)) return; // seen, but scoped out - never converted, never reported
                RPr rPr = r.getRPr();
                BooleanDefaultTrue strike = rPr == null ? null : rPr.getStrike();
                BooleanDefaultTrue dstrike = rPr == null ? null : rPr.getDstrike();
                // Blocking reasons are checked in order: a tracked context, then a field (simple
                // or complex), then a run property change.
                ManualRedlineReport.Reason blocked =
                        ctx == Ctx.INSERTED || ctx == Ctx.DELETED ? ManualRedlineReport.Reason.IN_TRACKED_CHANGE
                        : ctx == Ctx.SIMPLE_FIELD || s.inField ? ManualRedlineReport.Reason.FIELD
                        : rPr != null && rPr.getRPrChange() != null ? ManualRedlineReport.Reason.IN_TRACKED_CHANGE
                        : null;
                // Direct strike or double strike makes a deletion. An underline on the same run
                // only raises a report counter; the run stays a deletion.
                if (on(strike) || on(dstrike)) {
                    if (reportOnly) {
                        left(ManualRedlineReport.Reason.COMMENT, address, s.text);
                    } else if (blocked != null) {
                        left(blocked, address, s.text);
                    } else if (hasContent(r)) {
                        s.role = Role.DELETE;
                        s.kind = on(strike) ? ManualRedlineReport.Kind.STRIKE
                                : ManualRedlineReport.Kind.DOUBLE_STRIKE;
                        if (options.isUnderlineAsInsertion()
                                && underlined(rPr) && !twin) {
                            report.strikeAndUnderline();
                        }
                    }
                } else if (!reportOnly) {
                    // Style strike is looked up only when neither strike nor dstrike is set on the
                    // run, not even to off. Runs in deleted contexts and empty runs are skipped.
                    int styles = 0;
                    if (strike == null && dstrike == null && ctx != Ctx.DELETED && !s.text.isEmpty()) {
                        styles = styleStrike(rPr, paragraph);
                    }
                    if (styles != 0) {
                        // With the style-strike option off, style-struck runs are only reported,
                        // and they can never turn into insertions.
                        if (!options.isStyleStrike()) {
                            left(ManualRedlineReport.Reason.STYLE_STRIKE, address, s.text);
                        } else if (blocked != null) {
                            left(blocked, address, s.text);
                        } else if (hasContent(r)) {
                            s.role = Role.DELETE;
                            s.kind = ManualRedlineReport.Kind.STYLE_STRIKE;
                            s.styleStrike = styles;
                        }
                    } else if (blocked == null && hasContent(r)) {
                        if (options.isUnderlineAsInsertion() && underlined(rPr)) {
                            s.role = Role.INSERT;
                            s.kind = ManualRedlineReport.Kind.UNDERLINE;
                        } else if (!options.getColours().isEmpty() && rPr != null
                                && rPr.getColor() != null && rPr.getColor().getVal() != null
                                && rPr.getColor().getThemeColor() == null
                                && options.getColours().contains(
                                rPr.getColor().getVal().toUpperCase(Locale.ROOT))
                                && !underlined(rPr) && rPr.getHighlight() == null
                                && rPr.getShd() == null) {
                            // Colour needs an explicit RGB value, not a theme colour, that appears
                            // in the colour list after upper-casing (for example, ff0000 matches
                            // an entry FF0000). It also needs no underline, highlight or shading.
                            s.role = Role.INSERT;
                            s.kind = ManualRedlineReport.Kind.COLOUR;
                        }
                    }
                }
            }

            // --- grouping & conversion -----------------------------------------

            private List<Group> groups(List<Seg> segs) {
                // A marked Seg joins the current group when the direction matches, the owner list
                // is the same and only ProofErr items lie between them. For example, struck A, a
                // proofErr and struck B form one group, while struck A, plain x and struck B form
                // two.
                List<Group> out = new ArrayList<>();
                Group current = null;
                for (Seg s : segs) {
                    if (s.role != Role.NONE) {
                        boolean insertion = s.role == Role.INSERT;
                        if (current != null && current.insertion == insertion
                                && current.owner == s.owner
                                && adjacent(current.last(), s)) {
                            current.segs.add(s);
                        } else {
                            current = new Group(s, insertion);
                            out.add(current);
                        }
                    } else if (!s.proofErr) {
                        // Any unmarked non-ProofErr Seg, including a math object or a bookmark,
                        // ends the current group.
                        current = null;
                    }
                }
                return out;
            }

            /**
             * Checks positions in the shared owner list. A missing item or a reversed order counts
             * as not adjacent.
             */
            private boolean adjacent(Seg a, Seg b) {
                int i = Trees.indexOf(a.owner, a.item);
                int j = Trees.indexOf(b.owner, b.item);
                if (i < 0 || j <= i) return false;
                for (int k = i + 1; k < j; k++) {
                    if (!(Trees.unwrap(a.owner.get(k)) instanceof ProofErr)) return false;
                }
                return true;
            }

            /**
             * Flags are set even in dry mode, so separators and mark see the same views as a real
             * conversion.
             */
            private void convert(Group g, String address) {
                for (Seg s : g.segs) {
                    if (g.insertion) s.inserted = true;
                    else s.deleted = true;
                }
                changed(g.kind(), g.insertion ? ManualRedlineReport.Type.INSERTION : ManualRedlineReport.Type.DELETION, true, address, g.text(), g.segs.size());
                if (dry) return;
                List<Object> owner = g.owner;
                // If either end is no longer found in the owner list, or they are out of order,
                // the tree is left unchanged; the change has already been reported.
                int from = Trees.indexOf(owner, g.first().item);
                int to = Trees.indexOf(owner, g.last().item);
                if (from < 0 || to < from) return;
                // The parent is taken before the items move, so the wrapper can be attached where
                // the runs used to hang.
                Object parent = Trees.parentOf(g.first().item);
                // A copy is needed because subList is a view that clear would empty.
                List<Object> moved = new ArrayList<>(owner.subList(from, to + 1));
                owner.subList(from, to + 1).clear();
                CTTrackChange wrapper;
                List<Object> content;
                if (g.insertion) {
                    RunIns ins = stamp(new RunIns(), part);
                    content = ins.getCustomXmlOrSmartTagOrSdt();
                    wrapper = ins;
                } else {
                    RunDel del = stamp(new RunDel(), part);
                    content = del.getCustomXmlOrSmartTagOrSdt();
                    wrapper = del;
                }
                content.addAll(moved);
                Trees.setParents(moved, wrapper);
                wrapper.setParent(parent);
                // The wrapper takes the first run's old index, so the document order is kept.
                owner.add(from, wrapper);
                // Kept so take can place a separator space inside the same change.
                g.wrapper = wrapper;
                // In comment stories the marking formatting stays on the runs after wrapping.
                if (!comments) {
                    for (Seg s : g.segs) unmark(s); // the marking formatting is now redundant
                }
                if (!g.insertion) {
                    Resolver.deleteText(moved);
                }
            }

            // --- separator spaces ----------------------------------------------

            private void separators(List<Group> groups, List<Seg> segs, String address) {
                // First pass: a deletion and an insertion separated only by one plain single-space
                // run share it. For example, struck "old", then " ", then underlined "new": the
                // space becomes an inserted deletion. Each group pairs at most once.
                for (int k = 0; k + 1 < groups.size(); k++) {
                    Group a = groups.get(k);
                    Group b = groups.get(k + 1);
                    if (a.insertion == b.insertion || a.paired || b.paired) continue;
                    // Returns the only visible Seg between the two groups, or null when there are
                    // none or more than one.
                    Seg between = onlyBetween(segs, a, b);
                    if (between != null && plain(between)
                            && " ".equals(between.text) && onlyText(between.run)) {
                        pairSpace(between, address);
                        a.paired = true;
                        b.paired = true;
                    }
                }
                // Groups that were not paired may then take a bordering space from a neighbouring
                // run.
                for (Group g : groups) {
                    if (!g.paired) separator(g, segs, address);
                }
            }

            private Seg onlyBetween(List<Seg> segs, Group a, Group b) {
                Seg found = null;
                // Markers and empty runs are skipped; opaque math counts as visible even when its
                // text is empty.
                for (int i = segs.indexOf(a.last()) + 1; i < segs.indexOf(b.first()); i++) {
                    Seg s = segs.get(i);
                    if (s.marker || s.text.isEmpty() && !s.opaque) continue;
                    if (found != null) return null;
                    found = s;
                }
                return found;
            }

            /**
             * The space ends up as a deleted space inside an insertion: it is absent in both
             * views, and neighbour then skips it.
             */
            private void pairSpace(Seg s, String address) {
                s.deleted = true;
                s.inserted = true;
                changed(ManualRedlineReport.Kind.SEPARATOR_SPACE, ManualRedlineReport.Type.BOTH, true, address, " ", 1);
                if (dry) return;
                int at = Trees.indexOf(s.owner, s.item);
                Object parent = Trees.parentOf(s.item);
                s.owner.remove(at);
                RunIns ins = stamp(new RunIns(), part);
                RunDel del = stamp(new RunDel(), part);
                del.getCustomXmlOrSmartTagOrSdt().add(s.item);
                Trees.setParent(s.item, del);
                Resolver.deleteText(Collections.singletonList(s.item));
                ins.getCustomXmlOrSmartTagOrSdt().add(del);
                del.setParent(ins);
                ins.setParent(parent);
                s.owner.add(at, ins);
            }

            /**
             * Only changes with no space at either edge take a separator.
             */
            private void separator(Group g, List<Seg> segs, String address) {
                String text = g.text();
                if (text.isEmpty() || Character.isWhitespace(text.charAt(0))
                        || Character.isWhitespace(text.charAt(text.length() - 1))) return;
                // A deletion looks at the text that remains once changes are accepted; an
                // insertion looks at the original text.
                boolean accepted = !g.insertion; // the text visible without this change
                Seg prev = neighbour(segs, segs.indexOf(g.first()) - 1, -1, accepted);
                Seg next = neighbour(segs, segs.indexOf(g.last()) + 1, 1, accepted);
                char before = prev == null ? 0 : prev.text.charAt(prev.text.length() - 1);
                char after = next == null ? 0 : next.text.charAt(0);
                // Example: in "the old cat" with "old" struck, prev ends with a space and next
                // starts with one, so next's leading space joins the deletion, and accepting gives
                // "the cat".
                if ((prev == null || Character.isWhitespace(before))
                        && next != null && after == ' ' && plain(next)) {
                    take(g, next, true, address);
                } else if ((next == null || PUNCTUATION.indexOf(after) >= 0)
                        && prev != null && before == ' ' && plain(prev)) {
                    // Otherwise, before closing punctuation or at the paragraph end, prev's
                    // trailing space is taken. For example, "a cat old." with "old" struck takes
                    // the space after "cat".
                    take(g, prev, false, address);
                }
            }

            /**
             * Moves in steps of step from i until a Seg visible in the chosen view is found.
             * Visible Segs always have text, so charAt in separator is safe.
             */
            private Seg neighbour(List<Seg> segs, int i, int step, boolean accepted) {
                while (i >= 0 && i < segs.size()) {
                    Seg s = segs.get(i);
                    if (accepted ? s.shownAccepted() : s.shownOriginal()) return s;
                    i += step;
                }
                return null;
            }

            /**
             * Only an ordinary, unconverted run outside fields, math and tracked changes may give
             * up a space.
             */
            private boolean plain(Seg s) {
                return s.run != null && s.ctx == Ctx.PLAIN && !s.inField && !s.opaque && !s.deleted && !s.inserted;
            }

            /**
             * first=true takes a leading space from the following run; false takes a trailing
             * space from the preceding run. The edge text child must be a w:t with a space at that
             * edge, or nothing happens.
             */
            private void take(Group g, Seg from, boolean first, String address) {
                List<Object> content = from.run.getContent();
                int at = -1;
                if (first) {
                    for (int i = 0; i < content.size() && at < 0; i++) {
                        if (Trees.itemText(content.get(i)) != null) at = i;
                    }
                } else {
                    for (int i = content.size() - 1; i >= 0 && at < 0; i--) {
                        if (Trees.itemText(content.get(i)) != null) at = i;
                    }
                }
                if (at < 0 || !isT(content.get(at))) return; // only a space in a w:t is taken
                Text t = (Text) Trees.unwrap(content.get(at));
                String v = t.getValue();
                if (v == null || (first ? !v.startsWith(" ") : !v.endsWith(" "))) return;

                int runAt = Trees.indexOf(from.owner, from.item);
                // The edge is the group's outer item in dry mode, or the wrapper after a real
                // conversion. For example, with the wrapper at index 3 and the next run at 4, the
                // leading-space case is beside.
                int edge = dry ? Trees.indexOf(g.owner, first ? g.last().item : g.first().item)
                        : Trees.indexOf(g.owner, g.wrapper);
                boolean beside = from.owner == g.owner && runAt == edge + (first ? 1 : -1);
                // The Seg text is updated even in dry mode, so later neighbour checks see the
                // trimmed text.
                from.text = first ? from.text.substring(1) : from.text.substring(0, from.text.length() - 1);
                // A space that joins the group's wrapper is reported as not its own change
                // (own=false).
                changed(ManualRedlineReport.Kind.SEPARATOR_SPACE, g.insertion ? ManualRedlineReport.Type.INSERTION : ManualRedlineReport.Type.DELETION, !beside, address, " ", 1);
                if (dry) return;
                trim(content, at, t, first ? v.substring(1) : v.substring(0, v.length() - 1));
                R space = spaceRun(from.run, !g.insertion);
                if (beside) {
                    List<Object> into = wrapperContent(g.wrapper);
                    // A space from the following run goes at the wrapper's end; one from the
                    // preceding run goes at its start.
                    if (first) into.add(space);
                    else into.add(0, space);
                    space.setParent(g.wrapper);
                } else {
                    CTTrackChange own = g.insertion
                            ? stamp(new RunIns(), part)
                            : stamp(new RunDel(), part);
                    // When not beside, the space gets its own stamped change, placed before the
                    // run it came from (leading case) or after it (trailing case).
                    wrapperContent(own).add(space);
                    space.setParent(own);
                    own.setParent(Trees.parentOf(from.item));
                    from.owner.add(first ? runAt : runAt + 1, own);
                }
                // A run left with no children after the trim is removed.
                if (from.run.getContent().isEmpty()) {
                    int i = Trees.indexOf(from.owner, from.item);
                    if (i >= 0) from.owner.remove(i);
                }
            }

            // --- paragraph marks -----------------------------------------------

            private void mark(P p, List<Object> container, List<Seg> segs, List<Group> groups, String address) {
                // Only a directly struck paragraph mark that carries no w:ins or w:del yet is
                // considered.
                PPr pPr = p.getPPr();
                ParaRPr mark = pPr == null ? null : pPr.getRPr();
                if (mark != null && (on(mark.getStrike()) || on(mark.getDstrike()))
                        && mark.getIns() == null && mark.getDel() == null) {
                    // The paragraph must have at least one change group and be in scope.
                    if (groups.isEmpty() || !inRange(p)) return;
                    // If any text would still show after acceptance, the mark stays.
                    for (Seg s : segs) if (s.shownAccepted()) return; // text remains visible
                    int at = Trees.indexOf(container, p);
                    // Deleting the mark merges this paragraph into the next one. A paragraph
                    // holding a section break, the last item in its container, or one followed by
                    // a non-paragraph is reported instead.
                    boolean joinable = pPr.getSectPr() == null && at >= 0 && at + 1 < container.size()
                            && Trees.unwrap(container.get(at + 1)) instanceof P;
                    if (!joinable) {
                        left(ManualRedlineReport.Reason.PARAGRAPH_MARK, address, "");
                        return;
                    }
                    changed(ManualRedlineReport.Kind.PARAGRAPH_MARK, ManualRedlineReport.Type.DELETION, true, address, "", 0);
                    if (dry) return;
                    // The deleted paragraph mark is a plain CTTrackChange set as the mark's del,
                    // with the same id counter and date as run changes.
                    CTTrackChange del = stamp(new CTTrackChange(), part);
                    del.setParent(mark);
                    mark.setDel(del);
                    if (!comments) {
                        mark.setStrike(null);
                        mark.setDstrike(null);
                    }
                }
            }

            // --- struck content that is only reported --------------------------

            private void reportStruck(Object node, ManualRedlineReport.Reason reason, String address) {
                // Once a struck RPr is found, the visitor stops descending; the whole node's
                // accepted text is then reported.
                final boolean[] struck = new boolean[] { false };
                Trees.walk(node, new Trees.Visitor() {
                    @Override boolean enter(Object value, Object item) {
                        if (value instanceof RPr && (on(((RPr) value).getStrike()) || on(((RPr) value).getDstrike()))) {
                            struck[0] = true;
                        }
                        return !struck[0];
                    }
                });
                if (struck[0]) {
                    left(reason, address, Trees.text(node, Trees.View.ACCEPTED));
                }
            }

            /** Text boxes inside one run. In AlternateContent, the boxes of the first branch holding
                any are primary; those of other branches are marked twin (converted, not reported). */
            private void findBoxes(R run, List<Box> boxes) {
                // Example: a Choice holding one box and a Fallback holding one box make the
                // Choice's box primary and the Fallback's box twin. Returning false keeps those
                // boxes from being collected a second time.
                Trees.walk(run, new Trees.Visitor() {
                    @Override boolean enter(Object value, Object item) {
                        if (value instanceof AlternateContent) {
                            List<List<CTTxbxContent>> found = new ArrayList<>();
                            for (Object branch : branches((AlternateContent) value)) {
                                found.add(boxesIn(branch));
                            }
                            List<CTTxbxContent> primary = null;
                            for (List<CTTxbxContent> b : found) {
                                if (primary == null && !b.isEmpty()) primary = b;
                            }
                            for (List<CTTxbxContent> b : found) {
                                for (CTTxbxContent box : b) boxes.add(new Box(box, b != primary));
                            }
                            return false;
                        }
                        if (value instanceof CTTxbxContent) {
                            boxes.add(new Box((CTTxbxContent) value, false));
                            return false;
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Choices in document order, then the Fallback if there is one.
     */
    private static List<Object> branches(AlternateContent ac) {
        List<Object> out = new ArrayList<>(ac.getChoice());
        if (ac.getFallback() != null) out.add(ac.getFallback());
        return out;
    }

    /**
     * Only the outermost boxes are collected; a box's own content is not searched here.
     */
    private static List<CTTxbxContent> boxesIn(Object branch) {
        final List<CTTxbxContent> out = new ArrayList<>();
        Trees.walk(branch, new Trees.Visitor() {
            @Override boolean enter(Object value, Object item) {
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
     * Only RunIns and RunDel wrappers reach this method; any other type would fail the cast.
     */
    private static List<Object> wrapperContent(CTTrackChange wrapper) {
        return wrapper instanceof RunIns
                ? ((RunIns) wrapper).getCustomXmlOrSmartTagOrSdt()
                : ((RunDel) wrapper).getCustomXmlOrSmartTagOrSdt();
    }

    /**
     * Children with no text contribute nothing, so a run holding only a field character gives "".
     */
    private static String runText(R r) {
        StringBuilder sb = new StringBuilder();
        for (Object o : r.getContent()) {
            String s = Trees.itemText(o);
            if (s != null) sb.append(s);
        }
        return sb.toString();
    }

    /** Run children that do not count as content of their own. */
    private static final Set<String> NOT_CONTENT = new HashSet<>(Arrays.asList(
            "commentReference", "annotationRef", "footnoteRef", "endnoteRef",
            "separator", "continuationSeparator",
            "lastRenderedPageBreak"
    ));

    /**
     * Characters before which a change takes the preceding space instead of the following one.
     */
    private static final String PUNCTUATION = ".,;:!?)]}\u201d\u2019\u00bb";

    /** Whether the run has a child other than the reference and marker items above. */
    private static boolean hasContent(R r) {
        for (Object o : r.getContent()) {
            if (!NOT_CONTENT.contains(Trees.name(o))) return true;
        }
        return false;
    }

    /** Exactly one text child, and that a w:t. */
    private static boolean onlyText(R r) {
        // Children without text are ignored; a second text child, or one that is not w:t, fails
        // the check.
        int texts = 0;
        for (Object o : r.getContent()) {
            if (Trees.itemText(o) == null) continue;
            if (!isT(o)) return false;
            texts++;
        }
        return texts == 1;
    }

    /**
     * The name check separates w:t from other elements that unwrap to Text.
     */
    private static boolean isT(Object item) {
        return Trees.unwrap(item) instanceof Text && "t".equals(Trees.name(item));
    }

    /**
     * A style strike is overridden with an explicit off, because removing a direct property would
     * leave the style's strike in place. Other kinds remove their own direct property, and an
     * emptied RPr is dropped.
     */
    private static void unmark(Seg s) {
        R r = s.run;
        RPr rPr = r.getRPr();
        if (s.kind == ManualRedlineReport.Kind.STYLE_STRIKE) { // switch the style's strike off directly
            if (rPr == null) {
                rPr = new RPr();
                r.setRPr(rPr);
                rPr.setParent(r);
            }
            if ((s.styleStrike & 1) != 0) rPr.setStrike(off());
            if ((s.styleStrike & 2) != 0) rPr.setDstrike(off());
            return;
        }
        if (rPr == null) return;
        if (s.kind == ManualRedlineReport.Kind.UNDERLINE) {
            rPr.setU(null);
        } else if (s.kind == ManualRedlineReport.Kind.COLOUR) {
            rPr.setColor(null);
        } else {
            rPr.setStrike(null);
            rPr.setDstrike(null);
        }
        if (Trees.isEmpty(rPr)) r.setRPr(null);
    }

    /**
     * An explicit val of false, which turns off the strike a style would otherwise apply.
     */
    private static BooleanDefaultTrue off() {
        BooleanDefaultTrue b = new BooleanDefaultTrue();
        b.setVal(false);
        return b;
    }

    /**
     * Example: taking the space from " cat" leaves "cat" with no preserve flag. From "  cat" it
     * leaves " cat", which gets preserve so the remaining edge space survives.
     */
    private static void trim(List<Object> content, int at, Text t, String rest) {
        if (rest.isEmpty()) {
            content.remove(at);
        } else {
            t.setValue(rest);
            if (Character.isWhitespace(rest.charAt(0))
                    || Character.isWhitespace(rest.charAt(rest.length() - 1))) {
                t.setSpace("preserve");
            }
        }
    }

    /**
     * The space copies the source run's formatting without its property change. It holds w:delText
     * for a deletion and w:t for an insertion, with preserve so the single space is kept.
     */
    private static R spaceRun(R from, boolean deleted) {
        R space = new R();
        if (from.getRPr() != null) {
            RPr rPr = XmlUtils.deepCopy(from.getRPr());
            rPr.setRPrChange(null);
            space.setRPr(rPr);
            rPr.setParent(space);
        }
        if (deleted) {
            DelText d = new DelText();
            d.setValue(" ");
            d.setSpace("preserve");
            d.setParent(space);
            space.getContent().add(d);
        } else {
            Text t = new Text();
            t.setValue(" ");
            t.setSpace("preserve");
            t.setParent(space);
            space.getContent().add(new ObjectFactory().createRT(t));
        }
        return space;
    }
}
