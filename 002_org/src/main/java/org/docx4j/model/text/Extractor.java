package org.docx4j.model.text;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.datatype.XMLGregorianCalendar;

import org.docx4j.TraversalUtil;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTOfficeArtExtension;
import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.diagram.CTDataModel;
import org.docx4j.dml.diagram.CTRelIds;
import org.docx4j.dml.picture.Pic;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.McPurpose;
import org.docx4j.jaxb.McSelection;
import org.docx4j.jaxb.McSplice;
import org.docx4j.jaxb.ResolvedAlternateContent;
import org.docx4j.math.CTCtrlPr;
import org.docx4j.math.CTOMath;
import org.docx4j.math.CTOMathPara;
import org.docx4j.math.CTR;
import org.docx4j.math.CTText;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.chart.ChartDescription;
import org.docx4j.model.chart.ChartRef;
import org.docx4j.model.chart.ChartTable;
import org.docx4j.model.fields.FieldContext;
import org.docx4j.model.fields.ListNumbers;
import org.docx4j.model.fields.SymbolField;
import org.docx4j.model.listnumbering.ListLevel;
import org.docx4j.model.listnumbering.ListNumberingDefinition;
import org.docx4j.model.listnumbering.NumberingState;
import org.docx4j.model.listnumbering.NumberingStates;
import org.docx4j.model.math.OmmlMathException;
import org.docx4j.model.math.OmmlToLatex;
import org.docx4j.model.revisions.ResolvedView;
import org.docx4j.model.revisions.RevisionDates;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.DiagramDataPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsExtendedPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.GlossaryDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.w15.CTCommentEx;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTControl;
import org.docx4j.wml.CTCustomXmlBlock;
import org.docx4j.wml.CTCustomXmlCell;
import org.docx4j.wml.CTCustomXmlRow;
import org.docx4j.wml.CTCustomXmlRun;
import org.docx4j.wml.CTDataBinding;
import org.docx4j.wml.CTDocPart;
import org.docx4j.wml.CTDocProtect;
import org.docx4j.wml.CTFFData;
import org.docx4j.wml.CTFFTextInput;
import org.docx4j.wml.CTFramePr;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTMathRunTrackChange;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.CTRuby;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTSmartTagRun;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.CTVerticalAlignRun;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.DelText;
import org.docx4j.wml.Document;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Jc;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.RunTrackChange;
import org.docx4j.wml.STDocProtect;
import org.docx4j.wml.STDropCap;
import org.docx4j.wml.STFFTextType;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.STVerticalAlignRun;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Reads a WordprocessingMLPackage into a TextResult: the blocks of each story,
 * the notes, the comments, the metadata and every reading problem as a
 * TextWarning.
 */
final class Extractor {

    private static final Logger log = LoggerFactory.getLogger(Extractor.class);

    private static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /** Font families whose runs are read as monospace. */
    private static final Set<String> MONOSPACE = new LinkedHashSet<>(Arrays.asList(
            "courier new", "courier", "consolas", "lucida console", "lucida sans typewriter",
            "menlo", "monaco", "cascadia mono", "cascadia code", "source code pro",
            "dejavu sans mono", "liberation mono", "andale mono", "fira code", "fira mono",
            "inconsolata", "roboto mono", "ubuntu mono", "jetbrains mono", "noto sans mono",
            "ocr a extended", "letter gothic", "pt mono", "sf mono", "ibm plex mono"));

    /**
     * VIEW settles revisions through a plan, or tags them in markup view; PLANLESS is VIEW without
     * a package, where removes() judges each revision holder alone; RESOLVED builds no plan,
     * removes nothing, tags nothing and skips the field-update first pass.
     */
    enum Mode { VIEW, RESOLVED, PLANLESS }

    /**
     * May be null: the constructor then turns VIEW into PLANLESS, and the single-content extract
     * plus the field, numbering, binding and language helpers check for it; extract() itself needs
     * a package.
     */
    final WordprocessingMLPackage pkg;
    final TextOptions options;
    final TextView view;

    /** The resolved view of the revisions; null in markup view and outside VIEW mode. */
    final ResolvedView plan;

    /**
     * The effective mode, which differs from the requested one only when VIEW is asked for without
     * a package.
     */
    final Mode mode;

    /** Null for packages without a styles part, or when it couldn't be built. */
    final PropertyResolver propertyResolver;

    /**
     * Every warning in the order first raised; the TextResult is built over this same list, so
     * warnings added later by nested readings still reach it.
     */
    final List<TextWarning> warnings = new ArrayList<>();
    /**
     * warn() adds a warning to the list only when this set accepts it, so two equal warnings from
     * different paths appear once, in first-seen order.
     */
    private final Set<TextWarning> warned = new LinkedHashSet<>();

    /** The notes referenced by the main story: id to displayed number. */
    final Map<String, Integer> footnotes = new LinkedHashMap<>();
    /**
     * Filled by runItem as the main story meets references; the insertion order is the order
     * notes() emits the notes in, and the value is the number shown at the reference.
     */
    final Map<String, Integer> endnotes = new LinkedHashMap<>();
    private int footnoteCount; // the last number given
    private int endnoteCount;

    /** The root address prefix: a nested extraction's prefix plus "/", "" otherwise. */
    String root = "";

    /**
     * Set for the field-update first pass and for embedded packages: package metadata is left to
     * the outer reading, and object() queues no embedded package for reading.
     */
    boolean nested;
    /**
     * Source object to the first address it produced; null turns recording off, and nested
     * extractors receive the same map so their records land in it too.
     */
    Map<Object, String> sources;
    /**
     * Handed on unchanged to nested extractors by nested().
     */
    Map<Part, OpcPackage> packages;
    Map<Part, WordprocessingMLPackage> chunks;

    /**
     * Built on first use by boundValues(), so packages without bound controls never create it.
     */
    private BoundValues boundValues;
    private FieldValues fieldValues;
    /**
     * Counts lastRenderedPageBreak markers in the main story; a marker shows the count plus one,
     * so the first marker in the document is page 2, the third page 4.
     */
    private int pageMarkers;

    /** The open bookmarks: id to name and gathered text. */
    private final Map<String, Bookmark> openBookmarks = new LinkedHashMap<>();

    /**
     * Emulated list counters; Story.numbering() takes one state per part from here, so the main
     * body and each header keep their own counts.
     */
    private final NumberingStates numberingStates = new NumberingStates();
    /**
     * Cache for styleRPr keyed by paragraph style and run style; a null result is cached as well,
     * so a combination the resolver fails on is tried only once.
     */
    private final Map<String, RPr> styleRPr = new HashMap<>();
    /**
     * Only the first-pass extractor sets this: bookmark() then records bookmark texts even though
     * that reading uses cached fields.
     */
    private boolean collectBookmarks;

    Extractor(WordprocessingMLPackage pkg, TextOptions options, Mode mode) {
        this.pkg = pkg;
        this.options = options;
        this.view = options.getView();
        // Without a package no plan can be built, so a VIEW request falls back to PLANLESS, where
        // removals are decided from revision holders alone.
        this.mode = pkg == null && mode == Mode.VIEW ? Mode.PLANLESS : mode;
        // A plan exists only in VIEW mode with a non-markup view: ACCEPTED builds the accepted
        // view and any other non-markup view the original one; markup view and the other modes
        // keep plan null.
        this.plan = this.mode == Mode.VIEW && view != TextView.MARKUP
                ? (view == TextView.ACCEPTED ? ResolvedView.accepted(pkg) : ResolvedView.original(pkg))
                : null;
        PropertyResolver pr = null;
        // The resolver is only tried when a styles part exists; when getting it fails the error is
        // logged and the field stays null, so style-based hidden text, indents, frames and
        // formatting are then skipped.
        if (pkg != null && pkg.getMainDocumentPart() != null
                && pkg.getMainDocumentPart().getStyleDefinitionsPart(false) != null) {
            try {
                pr = pkg.getMainDocumentPart().getPropertyResolver();
            } catch (Exception e) {
                log.warn("No property resolver: hidden text and indents are not resolved through styles ("
                        + e.getMessage() + ")");
            }
        }
        this.propertyResolver = pr;
    }

    TextResult extract() {
        MainDocumentPart main = pkg.getMainDocumentPart();
        List<TextBlock> out = new ArrayList<>();
        Map<String, TextComment> comments = new LinkedHashMap<>();
        Map<String, Object> metadata = new LinkedHashMap<>();
        // Put before the early return, so even a package without a body reports whether it asks
        // for a field update on open.
        metadata.put("fields_update_on_open", fieldsUpdateOnOpen());
        // A nested reading leaves package metadata to the outer reading, whose result holds the
        // package properties.
        if (!nested) {
            Metadata.read(pkg, metadata);
        }
        // A missing main part, document or body gives an empty result that still carries the
        // warnings raised so far and the settings flag.
        if (main == null || main.getJaxbElement() == null || main.getJaxbElement().getBody() == null) {
            return new TextResult(out, comments, warnings, metadata, options);
        }
        Body body = main.getJaxbElement().getBody();

        // RESOLVED mode reads the tree as it is and takes no first pass; in other modes the first
        // pass must finish before the main story is read, so REF-like fields can find bookmarks
        // that appear later in the document.
        if (options.getFields() == TextOptions.Fields.UPDATE && mode != Mode.RESOLVED) {
            // The bookmark texts fields refer to come from a first pass with
            // cached field values.
            firstReading();
        }

        // The main story; each block carries its section, so that headers and
        // footers can be placed around the blocks of their section.
        Story story = new Story(TextBlock.Story.MAIN, root + "body", main);
        // Only the main story gets a section list: endSection() and the section stamps on blocks
        // depend on it, and sectionOf() returns null for stories without one.
        story.sections = new ArrayList<>();
        List<TextBlock> mainBlocks = new ArrayList<>();
        // Each top-level paragraph carrying a sectPr appends it to story.sections, and each block
        // is stamped with the count at that moment, so block.section is the index of the section
        // it belongs to.
        blocks(body.getContent(), root + "body", story, mainBlocks);
        story.sections.add(body.getSectPr()); // the body's sectPr closes the last section

        boolean headers = options.getInclude().contains(TextOptions.Include.HEADERS);
        boolean footers = options.getInclude().contains(TextOptions.Include.FOOTERS);
        // With neither headers nor footers wanted, the section stamps are not used and the main
        // blocks pass through in order.
        if (!headers && !footers) {
            out.addAll(mainBlocks);
        } else {
            sectionsWithHeaders(main, story.sections, mainBlocks, headers, footers, out);
        }

        // Notes are read only after the main story, because the footnotes and endnotes maps fill
        // while it is read; a note never referenced there is not read.
        if (options.isNotes()) {
            notes(main.getFootnotesPart() == null ? null : main.getFootnotesPart().getJaxbElement().getFootnote(),
                    footnotes, "footnote", main.getFootnotesPart(), out);
            notes(main.getEndNotesPart() == null ? null : main.getEndNotesPart().getJaxbElement().getEndnote(),
                    endnotes, "endnote", main.getEndNotesPart(), out);
        }
        if (options.getInclude().contains(TextOptions.Include.GLOSSARY)) {
            glossary(main.getGlossaryDocumentPart(), out);
        }
        // Comments come last; markup view includes them even when the comments option is off.
        if (commentsIncluded()) {
            comments(main, comments);
        }
        return new TextResult(out, comments, warnings, metadata, options);
    }

    /** Reads the document once with cached fields, collecting the bookmark texts. */
    private void firstReading() {
        // The copy reads with cached fields, so its own extract() doesn't start another first
        // pass; embedded objects and altchunks are off so only the document's own bookmarks are
        // collected.
        TextOptions o = this.options.copy();
        o.fields(TextOptions.Fields.CACHED);
        o.embedded(false);
        o.altchunks(false);
        // The same mode as this reading, so the first pass removes and keeps the same revisions
        // and its bookmark texts match what the main pass shows.
        Extractor first = new Extractor(pkg, o, mode);
        first.nested = true;
        // With nested set the copy skips metadata; with collectBookmarks set, bookmark() stores
        // each closed bookmark's text in bookmarkTexts.
        first.collectBookmarks = true;
        first.extract();
        // The keys are lowercased bookmark names; during the main pass bookmark() overwrites each
        // entry again as the bookmark closes.
        fieldValues().bookmarks.putAll(first.bookmarkTexts);
    }

    /** The first reading's bookmark texts. */
    private final Map<String, String> bookmarkTexts = new HashMap<>();

    /**
     * Created on first use with this package; callers check pkg before the paths that reach it.
     */
    private FieldValues fieldValues() {
        if (fieldValues == null) {
            fieldValues = new FieldValues(pkg);
        }
        return fieldValues;
    }

    private BoundValues boundValues() {
        if (boundValues == null) {
            boundValues = new BoundValues(pkg);
        }
        return boundValues;
    }

    /** The glossary document's building blocks, each read as its own story. */
    private void glossary(GlossaryDocumentPart part, List<TextBlock> out) {
        // A glossary part without building blocks adds nothing.
        if (part == null || part.getJaxbElement() == null || part.getJaxbElement().getDocParts() == null) {
            return;
        }
        List<CTDocPart> parts = part.getJaxbElement().getDocParts().getDocPart();
        // Each building block gets its own story whose prefix is its index, e.g. the third block's
        // paragraphs are addressed glossary:2/0, glossary:2/1 and so on.
        for (int i = 0; i < parts.size(); i++) {
            Body body = parts.get(i).getDocPartBody();
            if (body != null) {
                String prefix = root + "glossary:" + i;
                blocks(body.getContent(), prefix, new Story(TextBlock.Story.GLOSSARY, prefix, part), out);
            }
        }
    }

    /**
     * An embedded package's text, extracted with a copy of the options by an
     * extractor in nested mode; its addresses carry the prefix. The nested
     * warnings become this extractor's, those naming a part attributed to the
     * embedding part.
     */
    List<TextBlock> nested(WordprocessingMLPackage nestedPkg, String prefix, TextBlock.Story story, Part from) {
        // The nested reading gets no embedded objects, altchunks or metadata of its own, so an
        // embedded package cannot pull in further embedded packages or altchunks through it.
        TextOptions o = this.options.copy();
        o.embedded(false);
        o.altchunks(false);
        o.metadata(false);
        // Always VIEW; the constructor lowers it to PLANLESS when nestedPkg is null.
        Extractor x = new Extractor(nestedPkg, o, Mode.VIEW);
        // The nested addresses extend the given prefix, e.g. a prefix of body/4/object:0 turns the
        // nested body paragraph 0 into body/4/object:0/body/0.
        x.root = prefix + "/";
        x.nested = true;
        // Sharing the three maps lets the nested reading record its sources in the same maps as
        // this one.
        x.sources = sources;
        x.packages = packages;
        x.chunks = chunks;
        TextResult r = x.extract();
        // A nested warning that names a part is rebuilt to name the embedding part instead, so its
        // part name refers to a part of this package; one without a part name passes as it is, and
        // warn() drops duplicates.
        for (TextWarning w : r.warnings()) {
            warn(w.getPartName() != null && from != null
                    ? new TextWarning(w.getKind(), w.getAddress(), w.getBranch(), w.getContentType(), partName(from))
                    : w);
        }
        List<TextBlock> blocks = new ArrayList<>(r.blocks());
        // With a null story kind the nested main blocks stay MAIN.
        if (story != null) {
            restory(blocks, story);
        }
        return blocks;
    }

    /** Blocks of a nested main story take the given story kind, table cells included. */
    private static void restory(List<TextBlock> blocks, TextBlock.Story story) {
        // Only MAIN blocks are relabelled; nested header, note or text box blocks keep their
        // kinds, and table cells are visited recursively.
        for (TextBlock b : blocks) {
            if (b.story == TextBlock.Story.MAIN) {
                b.story = story;
            }
            for (TextRow r : b.rows) {
                for (TextCell c : r.cells) {
                    restory(c.blocks, story);
                }
            }
        }
    }

    /**
     * Reads a single piece of content: a block container as its items,
     * anything else (a paragraph included) as one item.
     */
    TextResult extract(Object content, TextBlock.Story kind, String prefix, Part part) {
        // The Story has no section list, so every block is stamped section 0 and no section breaks
        // are counted.
        List<TextBlock> out = new ArrayList<>();
        Story story = new Story(kind, prefix, part);
        Object v = unwrap(content);
        List<Object> items = blockItems(v);
        // Anything that isn't a block container, a paragraph included, is passed to blocks() as a
        // one-item list holding the original item, JAXBElement wrapper and all, so its name and
        // revision holder still count.
        if (items == null || v instanceof P) {
            List<Object> one = new ArrayList<>();
            one.add(content);
            blocks(one, prefix, story, out);
        } else {
            blocks(items, prefix, story, out);
        }
        // Only the settings flag goes into the metadata; package properties and comments are not
        // read for a single piece of content.
        Map<String, Object> metadata = new LinkedHashMap<>();
        if (pkg != null) {
            metadata.put("fields_update_on_open", fieldsUpdateOnOpen());
        }
        // The result shares this extractor's live warnings list rather than a copy.
        return new TextResult(out, new LinkedHashMap<>(), warnings, metadata, options);
    }

    /**
     * <w:updateFields w:val="true"/>: the document asks for its fields to be
     * updated on open, so the cached values may be stale. True only when the
     * flag is there.
     */
    private boolean fieldsUpdateOnOpen() {
        // Without a package or main part there are no settings to read, so the flag is reported as
        // false.
        if (pkg == null || pkg.getMainDocumentPart() == null) {
            return false;
        }
        DocumentSettingsPart settings = pkg.getMainDocumentPart().getDocumentSettingsPart();
        if (settings == null || settings.getJaxbElement() == null) {
            return false;
        }
        // An updateFields element that is present but written false also gives false.
        BooleanDefaultTrue update = settings.getJaxbElement().getUpdateFields();
        return update != null && update.isVal();
    }

    /**
     * Markup view includes comments whatever the comments option says; other views follow the
     * option.
     */
    boolean commentsIncluded() {
        return view == TextView.MARKUP || options.isComments();
    }

    // ---- context and the flat block lists -----------------------------------

    /** Per-story reading state: open fields, table depth, sections, note and numbering. */
    final class Story {
        /**
         * kind labels every block the story produces; part resolves relationship ids for
         * hyperlinks, images, charts and altchunks, and selects the numbering state.
         */
        final TextBlock.Story kind;
        final String prefix;
        final Part part;
        /**
         * The open complex fields with the innermost at the head: push, peek and pop work at the
         * head, and iteration runs from the innermost field outwards.
         */
        final Deque<FieldState> fields = new ArrayDeque<>();

        // The anchored content of a paragraph, emitted in document order after it.
        final List<Anchored> pending = new ArrayList<>();
        /**
         * Greater than zero while a table is being read: anchored content waits in pending, and
         * endSection() ignores section breaks in cell paragraphs.
         */
        int tableDepth;

        /**
         * Non-null only for the main story; its size is the number of sections closed so far.
         */
        List<SectPr> sections;

        /**
         * Set for a note's story and copied into text boxes inside it, so their blocks and note
         * marks carry the note's type, number and id.
         */
        String noteType;
        int noteNumber;
        String noteId;

        NumberingState numbering;

        Story(TextBlock.Story kind, String prefix, Part part) {
            this.kind = kind;
            this.prefix = prefix;
            this.part = part;
        }

        /**
         * A story without a part shares the main numbering state; any other part gets the state
         * NumberingStates keeps for it.
         */
        NumberingState numbering() {
            if (numbering == null) {
                numbering = part == null ? numberingStates.main() : numberingStates.forPart(part);
            }
            return numbering;
        }
    }

    /**
     * Something a paragraph anchors, emitted after it: in document order, but
     * never in the middle of a table.
     */
    abstract static class Anchored {
        /**
         * The address of the anchored item itself, e.g. body/3/textbox:0.
         */
        final String prefix;

        Anchored(String prefix) {
            this.prefix = prefix;
        }

        /**
         * The anchoring paragraph's address, used for warnings: everything before the last slash,
         * so body/3/chart:1 gives body/3.
         */
        String anchor() {
            return prefix.substring(0, prefix.lastIndexOf('/'));
        }

        /**
         * Adds the item's blocks to sink; the caller then stamps them with the current section.
         */
        abstract void emit(Extractor x, Story anchoring, List<TextBlock> sink);
    }

    /** A text box, read as blocks of a text box story. */
    static final class Box extends Anchored {
        /**
         * The text box content, read only when emit() runs, after the anchoring paragraph.
         */
        final org.docx4j.wml.CTTxbxContent content;

        Box(org.docx4j.wml.CTTxbxContent content, String prefix) {
            super(prefix);
            this.content = content;
        }

        @Override
        void emit(Extractor x, Story anchoring, List<TextBlock> sink) {
            // The inner story takes the anchoring story's part, so relationship ids inside the box
            // resolve against the same part; it has no section list and an empty field stack of
            // its own.
            Story inner = x.new Story(TextBlock.Story.TEXT_BOX, prefix, anchoring.part);
            inner.noteType = anchoring.noteType;
            inner.noteNumber = anchoring.noteNumber;
            inner.noteId = anchoring.noteId;
            // The box's paragraphs are addressed under the box prefix, e.g. body/3/textbox:0/0.
            x.blocks(content.getContent(), prefix, inner, sink);
        }
    }

    /** A VML text path: its string is the shape's text. */
    static final class WordArt extends Anchored {
        final String text;
        final Object shape;

        WordArt(String text, Object shape, String prefix) {
            super(prefix);
            this.text = text;
            this.shape = shape;
        }

        @Override
        void emit(Extractor x, Story anchoring, List<TextBlock> sink) {
            // The shape is recorded at the address of the single paragraph the text becomes.
            x.record(shape, prefix + "/0");
            sink.add(Embedded.paragraph(TextBlock.Story.TEXT_BOX, prefix + "/0", text));
        }
    }

    /** A chart, read as a table of its data. */
    static final class Chart extends Anchored {
        final ChartRef ref;

        Chart(ChartRef ref, String prefix) {
            super(prefix);
            this.ref = ref;
        }

        @Override
        void emit(Extractor x, Story anchoring, List<TextBlock> sink) {
            ChartDescription d;
            try {
                // Both reading paths and ChartDescription.of may throw; any exception turns into a
                // content.not_read warning at the paragraph address and no block.
                d = ref.isChartEx() ? ChartDescription.of(ref.readChartEx()) : ChartDescription.of(ref.read());
            } catch (Exception e) {
                x.notRead(anchor(), ref.getChartPart(), "the chart", e);
                return;
            }
            // The chart block keeps the description itself plus its title, header and rows, taken
            // from the ChartTable.
            ChartTable t = d.getTable();
            TextBlock b = new TextBlock(TextBlock.Kind.CHART, anchoring.kind, prefix);
            b.chart = d;
            // The header and each row are copied into new lists before the block takes them.
            b.chartTitle = t.getTitle();
            b.chartHeader = new ArrayList<>(t.getHeader());
            List<List<String>> rows = new ArrayList<>();
            for (List<String> r : t.getRows()) {
                rows.add(new ArrayList<>(r));
            }
            b.chartRows = rows;
            // The chart part, not the drawing element, is recorded as the source of the block.
            x.record(ref.getChartPart(), prefix);
            sink.add(b);
        }
    }

    /** A SmartArt's text, one paragraph per line Drawings reads from its data model. */
    static final class SmartArt extends Anchored {
        final DiagramDataPart part;

        SmartArt(DiagramDataPart part, String prefix) {
            super(prefix);
            this.part = part;
        }

        @Override
        void emit(Extractor x, Story anchoring, List<TextBlock> sink) {
            // The identity map is only made when sources are recorded; a null map tells
            // Drawings.smartArt not to report where each source object starts.
            Map<Object, Integer> starts =
                    x.sources == null ? null : new IdentityHashMap<Object, Integer>();
            List<String> lines;
            try {
                CTDataModel model = part.getJaxbElement();
                // A missing data model is thrown as an exception so it reaches the same warning
                // path as a failed read.
                if (model == null) {
                    throw new IllegalStateException("no data model");
                }
                lines = Drawings.smartArt(model, starts);
            } catch (RuntimeException e) {
                x.notRead(anchor(), part, "the SmartArt data part", e);
                return;
            }
            // Each source object is recorded at the address of the line its entry gives,
            // prefix/index, the same addresses as the paragraphs below.
            if (starts != null) {
                for (Map.Entry<Object, Integer> e : starts.entrySet()) {
                    x.record(e.getKey(), prefix + "/" + e.getValue());
                }
            }
            // Each line becomes one SMARTART paragraph addressed prefix/0, prefix/1 and so on.
            for (int i = 0; i < lines.size(); i++) {
                sink.add(Embedded.paragraph(TextBlock.Story.SMARTART, prefix + "/" + i, lines.get(i)));
            }
        }
    }

    /** An embedded package or OLE1 object, read after its paragraph. */
    static final class EmbeddedObject extends Anchored {
        final org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart part;

        EmbeddedObject(org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart part, String prefix) {
            super(prefix);
            this.part = part;
        }

        @Override
        void emit(Extractor x, Story anchoring, List<TextBlock> sink) {
            List<TextBlock> blocks;
            try {
                // Any exception while reading the bytes or the content becomes a content.not_read
                // warning and nothing is emitted.
                byte[] bytes = part.getBytes();
                // An EmbeddedPackagePart is read as a nested package through Embedded.pkg; any
                // other binary part as an OLE1 native stream.
                blocks = part instanceof org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart
                        ? Embedded.pkg(x, part, bytes, prefix)
                        : Embedded.ole10Native(bytes, prefix);
            } catch (Exception e) {
                x.notRead(anchor(), part, "the embedded object", e);
                return;
            }
            sink.addAll(blocks);
        }
    }

    /** A bookmark being read: its name and the text it encloses. */
    static final class Bookmark {
        final String name;
        /**
         * The text between the bookmark's start and end, with a newline at each paragraph end
         * crossed inside the range.
         */
        final StringBuilder text = new StringBuilder();

        /** A paragraph ended since the last text: the next text starts a new line. */
        boolean paragraphEnded;

        Bookmark(String name) {
            this.name = name;
        }
    }

    /** One open complex field: its instruction, its result, its state. */
    static final class FieldState {
        /**
         * Instruction text gathered until the separate character; after that instrText goes into
         * result instead.
         */
        final StringBuilder instr = new StringBuilder();
        /**
         * The text shown as the field's result; text() appends visible text to the result of every
         * open field, not only the innermost.
         */
        final StringBuilder result = new StringBuilder();
        /**
         * Set at the separate character; a field still unseparated makes inCode() true for all
         * text read inside it.
         */
        boolean separated;
        /**
         * From w:fldLock; update() returns null for a locked field, which keeps its cached result.
         */
        boolean locked;
        /** The computed value that replaces the cached result. */
        String computed;

        /**
         * The form field data of the begin character, used by update() for FORMTEXT fields.
         */
        CTFFData ffData;

        /**
         * The begin fldChar itself, passed to FieldValues.compute as the field's position.
         */
        Object begin;

        /** A list-number field, whose result cached mode omits. */
        boolean liveOmitted;

        /**
         * A HYPERLINK field's target, set at the separate character; link() gives it to the text
         * runs of the result.
         */
        String link;

        /**
         * Set when the field is a TOC that the options filter out; suppressed() then drops its
         * result.
         */
        boolean toc;

        /** The result is not shown (SET fields, omitted list numbers). */
        boolean hiddenResult;

        /** Where its instruction characters were emitted, to remove them for a filtered TOC. */
        TextBlock codeBlock;
        /**
         * The size of codeBlock's run list when the field began; removeFieldCode() removes field
         * code runs from this index on.
         */
        int codeStart;
        /** The paragraph whose merge floor the field raised, and the floor before. */
        Paragraph floorParagraph;
        /**
         * The value mergeFloor had before this field raised it, put back by removeFieldCode().
         */
        int previousFloor;
    }

    /** The revision and state in force at a run. Immutable. */
    static final class RunState {
        /**
         * The revision attached to every run read under this state; null for plain text.
         */
        final TextRevision revision;
        /**
         * Set inside a revision holder in non-markup views: the holder's content is shown as
         * ordinary text, so its w:delText is kept instead of being dropped as stray deleted text.
         */
        final boolean kept;
        /**
         * Inside a content control showing placeholder text; runs copy the flag.
         */
        final boolean placeholder;

        RunState(TextRevision revision, boolean kept, boolean placeholder) {
            this.revision = revision;
            this.kept = kept;
            this.placeholder = placeholder;
        }

        /**
         * Returns a new state, so a holder's revision reaches only the content read below it and
         * the caller's state is unchanged.
         */
        RunState withRevision(TextRevision r, boolean k) {
            return new RunState(r, k, placeholder);
        }

        RunState withPlaceholder() {
            return new RunState(revision, kept, true);
        }
    }

    /**
     * The state every story starts from: no revision, nothing kept, no placeholder.
     */
    private static final RunState PLAIN = new RunState(null, false, false);

    /**
     * Paragraphs whose content the view joins into a following table: they are
     * read with the next paragraph.
     */
    private List<P> pendingTableJoin;
    /**
     * Parallel to pendingTableJoin: each held paragraph's address, in the same order.
     */
    private List<String> pendingTableJoinAddresses;

    /** The text of an empty form text field: five en spaces. */
    static final String EMPTY_FORM_FIELD = "\u2002\u2002\u2002\u2002\u2002";

    /**
     * Read lazily by formsProtected(); null until the first FORMTEXT field asks.
     */
    private Boolean formsProtected;

    /** The document's theme font language, read lazily; en-US when absent. */
    private String themeFontLang;

    /** The two views markup mode compares equations in, resolved lazily and at most once. */
    private ResolvedView markupAccepted;
    private ResolvedView markupOriginal;

    /**
     * The extension URI decorative() compares, ignoring case, with each extension of an image's
     * non-visual properties.
     */
    private static final String DECORATIVE_EXT = "{C183D7F6-B498-43B3-948B-1728B52AA6E4}";
    private static final String DIAGRAM_NS = "http://schemas.openxmlformats.org/drawingml/2006/diagram";
    /**
     * The extension URI svgBlipEmbed() compares, ignoring case, with each extension of a blip.
     */
    static final String SVG_BLIP_EXTENSION = "{96DAC541-7B7A-43D3-8B79-37D633B846F1}";

    /**
     * The entry for a story: reading starts from the plain state.
     */
    void blocks(List<Object> items, String prefix, Story story, List<TextBlock> sink) {
        blocks(items, prefix, story, sink, PLAIN);
    }

    /**
     * The block-level dispatcher: each item becomes paragraphs, a table, expanded content, a
     * bookmark update or a recursive read of its children, and blocks go to sink in document
     * order.
     */
    private void blocks(List<Object> items, String prefix, Story story, List<TextBlock> sink, RunState state) {
        if (items == null) {
            return;
        }
        resolvedAlternateContent(items, prefix, story);
        // A block just added to sink that is a drop cap frame, waiting for the next paragraph to
        // join it; dropCapP is the source paragraph of that frame.
        TextBlock dropCap = null;
        P dropCapP = null;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // A removed item is skipped without shifting the other indexes, so addresses keep the
            // source positions: with item 1 removed, the blocks are body/0 and body/2.
            if (removes(item)) {
                continue; // a whole revision removed from the view
            }
            // The address is built from the list index even for items read only as containers, so
            // nested content gets addresses such as body/5/0.
            Object v = unwrap(item);
            String address = prefix + "/" + i;
            // Markers such as bookmarks or proofing errors between a drop cap frame and its
            // paragraph leave the frame waiting; any other item ends the wait.
            if (!(v instanceof P || isMarker(item))) {
                dropCap = null; // a block intervened: the frame is no drop cap
            }
            if (v instanceof P) {
                // A paragraph whose mark the view removes joins the following
                // one: the chain becomes one block.
                List<P> chain = new ArrayList<>();
                // Parallel to chain: the address of each paragraph joined into the block.
                List<String> addresses = new ArrayList<>();
                chain.add((P) v);
                addresses.add(address);
                int j = i;
                // Each paragraph whose mark the plan removes pulls in the next paragraph, skipping
                // markers and removed items; a table or other item in between ends the chain, as
                // does the end of the list.
                while (joinsNext(chain.get(chain.size() - 1))) {
                    int k = nextParagraph(items, j);
                    if (k < 0) {
                        break;
                    }
                    chain.add((P) unwrap(items.get(k)));
                    addresses.add(prefix + "/" + k);
                    j = k;
                }
                // Paragraphs held back before a table are prepended, so their content starts the
                // first paragraph read after them and the block takes the address of the earliest
                // of them.
                if (pendingTableJoin != null) {
                    chain.addAll(0, pendingTableJoin);
                    addresses.addAll(0, pendingTableJoinAddresses);
                    pendingTableJoin = null;
                    pendingTableJoinAddresses = null;
                }
                // When the plan joins the chain's last paragraph into a following table, the chain
                // is held back instead of read; the next paragraph read, typically inside that
                // table, takes it up.
                if (plan != null && plan.joinsIntoTable(chain.get(chain.size() - 1)) != null) {
                    // Its content joins the next paragraph, inside the table.
                    pendingTableJoin = chain;
                    pendingTableJoinAddresses = addresses;
                    dropCap = null;
                    // i moves past every paragraph the chain took in, so none of them is read a
                    // second time.
                    i = j;
                    continue;
                }
                TextBlock taking = dropCap; // a pending drop cap may join this paragraph
                dropCap = null;
                // The block is null when the paragraph was dropped as hidden or as an emptied TOC
                // line.
                TextBlock block = paragraph(chain, addresses, story, sink, state, taking, dropCapP);
                // Only a paragraph that didn't take in a drop cap itself can become the next
                // frame.
                if (taking == null && block != null && dropCapFrame(chain, block)) {
                    dropCap = block;
                    dropCapP = chain.get(0);
                }
                i = j;
            } else if (v instanceof Tbl) {
                // A table's cell paragraphs can take up held-back content because pendingTableJoin
                // stays set while the table is read.
                table((Tbl) v, address, story, sink, state);
                // Content still held back after the table was not taken by any cell paragraph; it
                // is read as a paragraph of its own after the table, so its text isn't lost.
                if (pendingTableJoin != null) {
                    // No paragraph took the joined content inside the table:
                    // it is read on its own after it.
                    paragraph(pendingTableJoin, pendingTableJoinAddresses, story, sink, state, null, null);
                    pendingTableJoin = null;
                    pendingTableJoinAddresses = null;
                }
            } else if (v instanceof SdtElement && unwraps(item)) {
                SdtElement sdt = (SdtElement) v;
                if (sdt.getSdtContent() != null) {
                    blocks(sdt.getSdtContent().getContent(), address, story, sink, state);
                }
            } else if (v instanceof SdtElement) {
                SdtElement sdt = (SdtElement) v;
                // A bound plain-text control becomes one paragraph holding the bound value in
                // place of its content.
                String bound = bound(sdt, address);
                if (bound != null) {
                    TextBlock block = Embedded.paragraph(story.kind, address, bound);
                    // The same section stamp a paragraph at this point would get.
                    block.section = story.sections == null ? 0 : story.sections.size();
                    record(sdt, address);
                    sink.add(block);
                    // Flushing here lets anchored content queued earlier reach sink after this
                    // block rather than waiting for the next paragraph.
                    flushIfOutsideTable(story, sink);
                } else {
                    // A control showing its placeholder is skipped unless placeholders are wanted;
                    // when read, its runs are marked as placeholder text.
                    boolean placeholder = showingPlaceholder(sdt.getSdtPr());
                    if ((!placeholder || options.isPlaceholders()) && sdt.getSdtContent() != null) {
                        blocks(sdt.getSdtContent().getContent(), address, story, sink,
                                placeholder ? state.withPlaceholder() : state);
                    }
                }
            } else if (v instanceof CTAltChunk) {
                // An altchunk reads as blocks of the imported content, or as a warning when not
                // expanded.
                altChunk((CTAltChunk) v, address, story, sink);
            } else if (isBookmarkMarker(item)) {
                // Bookmark starts and ends between blocks still open and close ranges for field
                // results.
                bookmark(item);
            } else if (v instanceof org.docx4j.mce.AlternateContent) {
                AlternateContent ac = (org.docx4j.mce.AlternateContent) v;
                // Branches are compared before the TEXT branch is read, so a mce.branches_differ
                // warning carries the address of the alternate content.
                compareBranches(ac, address);
                blocks(McSelection.select(McPurpose.TEXT, ac), address, story, sink, state);
            } else if (revisionHolder(item) != null) {
                // A block-level revision holder: its items are read under the holder's state,
                // which in markup view tags them with the holder's revision.
                blocks(runItemsOf(v), address, story, sink, holderState(item, state));
            } else {
                // Other block containers, e.g. a custom XML block, are read recursively at their
                // own address; anything without block items is ignored.
                List<Object> children = blockItems(v);
                if (children != null) {
                    blocks(children, address, story, sink, state);
                }
            }
        }
    }

    /** The index of the next paragraph, skipping markers and removed items; -1 when another item comes first. */
    private int nextParagraph(List<Object> items, int from) {
        // Markers and removed items don't break a paragraph chain; the first other item decides: a
        // paragraph gives its index, anything else -1.
        for (int k = from + 1; k < items.size(); k++) {
            Object item = items.get(k);
            if (isMarker(item) || removes(item)) {
                continue;
            }
            return unwrap(item) instanceof P ? k : -1;
        }
        return -1;
    }

    /**
     * Reads a chain of paragraphs into one block: each paragraph's runs are read, hidden and TOC
     * content filtered, properties and list data taken from the last paragraph, then the block is
     * added to sink or joined with a waiting drop cap.
     */
    private TextBlock paragraph(List<P> chain, List<String> addresses, Story story,
                                List<TextBlock> sink, RunState state, TextBlock dropCap, P dropCapP) {
        // The first paragraph gives the paragraph id and address; the last one's mark ends the
        // merged paragraph, so its properties, style and section break are taken.
        P first = chain.get(0);
        P last = chain.get(chain.size() - 1);
        TextBlock block = new TextBlock(TextBlock.Kind.PARAGRAPH, story.kind, addresses.get(0));
        block.paraId = first.getParaId();
        PPr pPr = viewPPr(last);
        block.style = pPr != null && pPr.getPStyle() != null ? pPr.getPStyle().getVal() : null;
        block.noteType = story.noteType;
        block.noteNumber = story.noteNumber;
        block.noteId = story.noteId;
        Boolean monospace = null;
        boolean toc = false;
        for (int c = 0; c < chain.size(); c++) {
            P p = chain.get(c);
            // Marks of every paragraph in the chain count, including those the view removed.
            block.revisions += markRevisions(p);
            // A Paragraph per source paragraph, sharing one block: counters for anchored addresses
            // restart with each source paragraph.
            Paragraph para = new Paragraph(block, p, addresses.get(c), story);
            // Taken before the runs are read, so a paragraph in which a filtered TOC ends still
            // counts as TOC content.
            boolean startsInToc = inToc(story);
            runs(p.getContent(), para, state);
            // A merged block is in a TOC when any of its parts is.
            if (startsInToc || para.toc || inToc(story)) {
                toc = true;
            }
            if (para.monospace != null) {
                // Each paragraph that added text votes: true and false give false, and a paragraph
                // without text leaves the vote as it was.
                monospace = monospace == null ? para.monospace
                        : monospace && para.monospace;
            }
        }
        for (Bookmark b : openBookmarks.values()) {
            b.paragraphEnded = true; // a paragraph ended inside the enclosed range
        }
        // A block without any text is not monospace.
        block.monospace = Boolean.TRUE.equals(monospace);
        properties(block, last);
        boolean markHidden = isHiddenMark(last.getPPr()); // the last paragraph's mark decides
        // A hidden run is kept at this point, so the check below can tell a fully hidden paragraph
        // from one with a visible run.
        boolean anyVisible = false;
        for (TextRun r : block.runs) {
            if (!r.hidden) {
                anyVisible = true;
            }
        }
        // Only a hidden mark over content with no visible run hides the paragraph: a hidden mark
        // with one visible run keeps the paragraph shown.
        boolean hiddenParagraph = markHidden && !anyVisible;
        // The dropped paragraph still flushes anchored content and closes its section, so a
        // section break on a hidden paragraph still counts.
        if (hiddenParagraph && !options.isHidden()) {
            block.runs.clear();
            flushIfOutsideTable(story, sink);
            endSection(last, story);
            return null;
        }
        block.hidden = hiddenParagraph;
        // With hidden text off, hidden runs are removed one by one from the end, so the indexes
        // still to visit stay valid.
        if (!options.isHidden()) {
            for (int k = block.runs.size() - 1; k >= 0; k--) {
                if (block.runs.get(k).hidden) {
                    block.runs.remove(k);
                }
            }
        }
        // A paragraph a filtered TOC left empty is dropped; one with other
        // text keeps it.
        if (toc && block.runs.isEmpty()) {
            flushIfOutsideTable(story, sink);
            endSection(last, story);
            return null;
        }
        // The counter is advanced whenever the block is numbered, even without list labels, so
        // later paragraphs of the same list get the right values.
        if (pkg != null && (options.isListLabels() || block.numbering != null)) {
            // Counted from the last paragraph's own pPr, the one whose mark ends the merged block.
            NumberingState.Result counted = count(last, story);
            if (options.isListLabels()) {
                block.listLabel = listLabel(counted);
            }
            if (block.numbering != null && counted != null) {
                block.numbering.value = counted.getValue(); // the emulated counter of this paragraph
            }
        }
        // Stamped before endSection(), so a paragraph carrying a section break belongs to the
        // section it closes.
        block.section = story.sections == null ? 0 : story.sections.size();
        // Every paragraph of the chain maps to the merged block's address.
        for (P p : chain) {
            record(p, block.address);
        }
        // joinDropCap() fails when the frame is no longer in sink; the block is then added as
        // usual.
        if (dropCap == null || !joinDropCap(dropCap, dropCapP, block, story, sink)) {
            sink.add(block);
        }
        // Anchored content is flushed before the section closes, so a text box on a section's last
        // paragraph is stamped with that section.
        flushIfOutsideTable(story, sink);
        endSection(last, story);
        return block;
    }

    /**
     * Whether a paragraph is a drop cap frame that join mode folds into the
     * next paragraph: a single paragraph without spaces or a section break,
     * framed as a drop or margin cap.
     */
    private boolean dropCapFrame(List<P> chain, TextBlock block) {
        // Only join mode folds frames, and only a single paragraph: a chain that merged removed
        // marks is never a frame.
        if (options.getDropCaps() != TextOptions.DropCaps.JOIN || chain.size() != 1) {
            return false;
        }
        P p = chain.get(0);
        // A paragraph closing a section stays on its own, so the section count isn't disturbed.
        if (p.getPPr() != null && p.getPPr().getSectPr() != null) {
            return false;
        }
        // Any whitespace or space character, e.g. a two-word line, rules the paragraph out as a
        // frame.
        String text = block.getText();
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                return false;
            }
        }
        PPr pPr = viewPPr(p);
        // The frame may come from a paragraph style, so the effective properties are read when a
        // resolver exists; a failure falls back to the paragraph's own properties.
        if (propertyResolver != null) {
            try {
                pPr = propertyResolver.getEffectivePPr(pPr);
            } catch (Exception e) {
                log.debug("Couldn't resolve paragraph properties of " + block.address + ": " + e.getMessage());
            }
        }
        CTFramePr frame = pPr == null ? null : pPr.getFramePr();
        return frame != null && (frame.getDropCap() == STDropCap.DROP || frame.getDropCap() == STDropCap.MARGIN);
    }

    /**
     * Joins a drop cap frame into the paragraph after it: the frame's runs go
     * first (its last run merged with the first when alike), and the joined
     * block takes the frame's place in the sink.
     */
    private boolean joinDropCap(TextBlock frame, P frameP, TextBlock block, Story story, List<TextBlock> sink) {
        // The frame is searched from the end of sink, because anchored content flushed after the
        // frame may follow it.
        int at = -1;
        for (int k = sink.size() - 1; k >= 0 && at < 0; k--) {
            if (sink.get(k) == frame) {
                at = k;
            }
        }
        // A frame not found in this sink leaves both blocks separate.
        if (at < 0) {
            return false;
        }
        List<TextRun> runs = new ArrayList<>(frame.runs);
        int first = 0;
        // Adjacent text runs of equal revision, hidden and placeholder flags and format merge, so
        // a frame "T" and a paragraph starting "he cat" give one run "The cat".
        if (!runs.isEmpty() && !block.runs.isEmpty()) {
            TextRun left = runs.get(runs.size() - 1);
            TextRun right = block.runs.get(0);
            if (left.kind == TextRun.Kind.TEXT && right.kind == TextRun.Kind.TEXT
                    && !left.math && !right.math && left.hidden == right.hidden
                    && left.placeholder == right.placeholder
                    && Objects.equals(left.revision, right.revision) && left.sameFormat(right)) {
                TextRun merged = new TextRun(TextRun.Kind.TEXT, left.text + right.text, left.revision);
                merged.hidden = left.hidden;
                merged.placeholder = left.placeholder;
                merged.copyFormat(left);
                runs.set(runs.size() - 1, merged);
                first = 1;
            }
        }
        runs.addAll(block.runs.subList(first, block.runs.size()));
        block.runs.clear();
        block.runs.addAll(runs);
        // The frame's fields go first, matching the order of the runs.
        block.fields.addAll(0, frame.fields);
        block.revisions += frame.revisions;
        block.hidden = block.hidden && frame.hidden; // hidden only when both pieces are
        // The joined block takes the frame's slot, so anchored content flushed after the frame now
        // follows the joined block.
        sink.set(at, block);
        // Unlike record(), put() replaces the frame paragraph's earlier entry with the joined
        // block's address.
        if (sources != null && frameP != null) {
            sources.put(frameP, block.address);
        }
        // The warning carries the frame's address, which no longer appears in the output.
        warn(new TextWarning("paragraph.drop_cap_joined",
                frame.address, null, null, partName(story.part)));
        return true;
    }

    /** Records the first address a source object produced. */
    void record(Object source, String address) {
        // putIfAbsent keeps the first address: a source object that produces several blocks points
        // at the earliest.
        if (sources != null && source != null) {
            sources.putIfAbsent(source, address);
        }
    }

    private void endSection(P last, Story story) {
        // Only stories with a section list and only top-level paragraphs count; a sectPr inside a
        // table cell closes no section.
        if (story.sections != null && story.tableDepth == 0
                && last.getPPr() != null && last.getPPr().getSectPr() != null) {
            story.sections.add(last.getPPr().getSectPr());
        }
    }

    /** Emits the pending anchored content, but not in the middle of a table. */
    private void flushIfOutsideTable(Story story, List<TextBlock> sink) {
        // Inside a table, content waits for the outermost table to close.
        if (story.tableDepth > 0 || story.pending.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before emitting, so an item is emitted once even if
        // emit() fails part-way.
        List<Anchored> items = new ArrayList<>(story.pending);
        story.pending.clear();
        for (Anchored item : items) {
            List<TextBlock> blocks = new ArrayList<>();
            item.emit(this, story, blocks);
            // Every block of the item gets the section count at flush time.
            int section = story.sections == null ? 0 : story.sections.size();
            for (TextBlock b : blocks) {
                b.section = section;
            }
            sink.addAll(blocks);
        }
    }

    /**
     * An alternative-format chunk, expanded through AltChunks when the options
     * allow it; a chunk that isn't expanded is warned.
     */
    private void altChunk(CTAltChunk chunk, String address, Story story, List<TextBlock> sink) {
        // The chunk's id is resolved through the story's part; without a part, an id or
        // relationships the part is null and the chunk is ignored.
        Part part = story.part != null && chunk.getId() != null && story.part.getRelationshipsPart(false) != null
                ? story.part.getRelationshipsPart(false).getPart(chunk.getId()) : null;
        // A relationship to anything other than an alternative format part is ignored without a
        // warning.
        if (!(part instanceof AlternativeFormatInputPart)) {
            return;
        }
        AlternativeFormatInputPart afip = (AlternativeFormatInputPart) part;
        String contentType = AltChunks.contentType(afip);
        // With altchunks off, or when AltChunks.expand gives null, an altchunk.not_expanded
        // warning carries the content type and part name.
        List<TextBlock> blocks = options.isAltchunks() ? AltChunks.expand(this, afip, story.kind, address + "/altchunk:0") : null;
        if (blocks == null) {
            warn(new TextWarning("altchunk.not_expanded", address, null, contentType, partName(afip)));
            return;
        }
        // Expanded blocks are stamped with the current section count like ordinary blocks.
        int section = story.sections == null ? 0 : story.sections.size();
        for (TextBlock b : blocks) {
            b.section = section;
        }
        sink.addAll(blocks);
    }

    /**
     * The bound value of a plain-text content control, or null when there is
     * none or the bindings option keeps the surface. A value that differs from
     * the surface text is warned.
     */
    private String bound(SdtElement sdt, String address) {
        // Only plain-text controls are considered; rich text, dates, lists and the like are read
        // from their content.
        SdtPr pr = sdt.getSdtPr();
        if (pkg == null || pr == null || !isPlainText(pr)) {
            return null;
        }
        CTDataBinding binding = pr.getDataBinding();
        if (binding == null) {
            return null;
        }
        // A null value means BoundValues found no value for the binding, and the surface is read.
        String value = boundValues().value(binding);
        if (value == null) {
            return null;
        }
        boolean placeholder = showingPlaceholder(pr);
        if (value.isEmpty() && placeholder) {
            return null; // an empty value behind a placeholder
        }
        // A placeholder is not the control's text, so the surface counts as null: any non-empty
        // bound value then differs and is warned.
        String surface = placeholder ? null : surfaceText(sdt);
        if (!value.equals(surface)) {
            warn("sdt.binding_differs", address, null);
        }
        // The warning is raised whichever option is set; SURFACE mode then returns null so the
        // content is read instead.
        return options.getBindings() == TextOptions.Bindings.SURFACE ? null : value;
    }

    /** A <w:text> element in the properties marks a plain-text control. */
    private static boolean isPlainText(SdtPr pr) {
        // Scans the control's property list for an element whose local name is text.
        for (Object o : pr.getRPrOrAliasOrLock()) {
            if (o instanceof JAXBElement && "text".equals(((JAXBElement<?>) o).getName().getLocalPart())) {
                return true;
            }
        }
        return false;
    }

    /** The text of a control's content, field instructions excluded. */
    private String surfaceText(SdtElement sdt) {
        StringBuilder sb = new StringBuilder();
        if (sdt.getSdtContent() == null) {
            return "";
        }
        // Removed top-level items are skipped here, and removed items deeper in the tree are
        // pruned by the visitor.
        for (Object o : sdt.getSdtContent().getContent()) {
            if (removes(o)) {
                continue;
            }
            walk(unwrap(o), 0, new Visitor() {
                @Override
                boolean item(Object item) {
                    if (removes(item)) {
                        return false;
                    }
                    String name = name(item);
                    Object v = unwrap(item);
                    // Only w:t adds text; w:delText and other text kinds are left out of the
                    // comparison.
                    if ("t".equals(name) && v instanceof Text) {
                        sb.append(((Text) v).getValue());
                    } else if ("tab".equals(name)) {
                        sb.append('\t');
                    } else if ("br".equals(name) || "cr".equals(name)) {
                        sb.append('\n');
                    }
                    return !"instrText".equals(name); // a code is no surface text
                }
            });
        }
        return sb.toString();
    }

    private static boolean isBookmarkMarker(Object item) {
        String name = name(item);
        return "bookmarkStart".equals(name) || "bookmarkEnd".equals(name);
    }

    /** Opens and closes bookmarks, keeping the text between start and end for the fields. */
    private void bookmark(Object item) {
        // Bookmark text is kept only when fields are updated or during the first pass; otherwise
        // bookmarks are ignored.
        if (options.getFields() != TextOptions.Fields.UPDATE && !collectBookmarks) {
            return;
        }
        Object v = unwrap(item);
        // A start needs both an id and a name, else it opens nothing and its end finds no open
        // entry.
        if (v instanceof CTBookmark && "bookmarkStart".equals(name(item))) {
            CTBookmark b = (CTBookmark) v;
            if (b.getId() != null && b.getName() != null) {
                openBookmarks.put(b.getId().toString(), new Bookmark(b.getName()));
            }
        } else if (v instanceof CTMarkupRange && ((CTMarkupRange) v).getId() != null) {
            Bookmark b = openBookmarks.remove(((CTMarkupRange) v).getId().toString());
            if (b != null) {
                // The name is lowercased so field lookups ignore case: "Total" and "TOTAL" share
                // one key, and the later close wins.
                String key = b.name.toLowerCase(Locale.ROOT);
                if (collectBookmarks) {
                    bookmarkTexts.put(key, b.text.toString());
                }
                if (options.getFields() == TextOptions.Fields.UPDATE && pkg != null) {
                    fieldValues().bookmarks.put(key, b.text.toString());
                }
            }
        }
    }

    /** The revisions marked on a paragraph mark. */
    private int markRevisions(P p) {
        // Counts up to four marks: insertion, deletion, move from and move to.
        int n = 0;
        if (p.getPPr() != null && p.getPPr().getRPr() != null) {
            if (p.getPPr().getRPr().getIns() != null) {
                n++;
            }
            if (p.getPPr().getRPr().getDel() != null) {
                n++;
            }
            if (p.getPPr().getRPr().getMoveFrom() != null) {
                n++;
            }
            if (p.getPPr().getRPr().getMoveTo() != null) {
                n++;
            }
        }
        return n;
    }

    private void properties(TextBlock block, P p) {
        PPr own = viewPPr(p);
        // Only a bottom border the paragraph writes itself counts; one from a style is not
        // checked.
        block.bottomBorder = own != null && own.getPBdr() != null && own.getPBdr().getBottom() != null;
        // Without a resolver, or when resolution fails, the paragraph's own properties stand in
        // for the effective ones.
        PPr effective = own;
        if (propertyResolver != null) {
            try {
                effective = propertyResolver.getEffectivePPr(own);
            } catch (Exception e) {
                log.debug("Couldn't resolve paragraph properties of " + block.address + ": " + e.getMessage());
            }
        }
        if (effective == null) {
            return;
        }
        PPrBase.Ind ind = effective.getInd();
        // w:left is used when present, else w:start; the values are kept in twips as written.
        if (ind != null) {
            block.indentLeft = twips(ind.getLeft() != null ? ind.getLeft() : ind.getStart());
            block.indentHanging = twips(ind.getHanging());
            block.indentFirstLine = twips(ind.getFirstLine());
        }
        Jc jc = effective.getJc();
        if (jc != null && jc.getVal() != null) {
            block.alignment = jc.getVal().value();
        }
        // Only levels 0 to 8 are outline levels.
        if (effective.getOutlineLvl() != null && effective.getOutlineLvl().getVal() != null) {
            int level = effective.getOutlineLvl().getVal().intValue();
            if (level >= 0 && level <= 8) { // 9 is body text, no outline level
                block.outlineLevel = level;
            }
        }
        if (effective.getContextualSpacing() != null) {
            block.contextualSpacing = effective.getContextualSpacing().isVal();
        }
        // A numId the paragraph didn't write itself comes from a style, whose
        // list link is checked against the paragraph's style chain.
        boolean directNumId = own != null && own.getNumPr() != null && own.getNumPr().getNumId() != null;
        // The effective numPr may come from the paragraph's style; directNumId tells numbering()
        // whether the paragraph wrote its numId itself.
        block.numbering = numbering(effective.getNumPr(), directNumId,
                own != null && own.getPStyle() != null ? own.getPStyle().getVal() : null);
    }

    /** The list numbering of a paragraph; null for none or numId zero. */
    private TextNumbering numbering(PPrBase.NumPr numPr, boolean directNumId, String pStyle) {
        // A numbering reference without a numId value is treated like no numbering.
        if (numPr == null || numPr.getNumId() == null || numPr.getNumId().getVal() == null) {
            return null;
        }
        BigInteger numId = numPr.getNumId().getVal();
        if (BigInteger.ZERO.equals(numId)) {
            return null; // explicitly not part of a list
        }
        // A missing level means level 0.
        int ilvl = numPr.getIlvl() != null && numPr.getIlvl().getVal() != null ? numPr.getIlvl().getVal().intValue() : 0;
        String format = null;
        String text = null;
        String abstractNumId = null;
        int start = 1;
        try {
            NumberingDefinitionsPart ndp = pkg != null && pkg.getMainDocumentPart() != null
                    ? pkg.getMainDocumentPart().getNumberingDefinitionsPart() : null;
            // A numId inherited from a style whose level is linked to another style is not the
            // paragraph's list, so the paragraph gets no numbering.
            if (ndp != null && !directNumId
                    && linkedElsewhere(ndp, numId.toString(), Integer.toString(ilvl), pStyle)) {
                return null;
            }
            // The instance definition for the numId; a missing numbering part or unknown numId
            // leaves format and text null.
            ListNumberingDefinition lnd = ndp == null ? null
                    : ndp.getInstanceListDefinitions().get(numId.toString());
            if (lnd != null && lnd.getAbstractListDefinition() != null) {
                abstractNumId = lnd.getAbstractListDefinition().getID();
            }
            // The instance's own level is tried first, then the abstract definition's level of the
            // same index.
            ListLevel level = lnd == null ? null : lnd.getLevel(Integer.toString(ilvl));
            if (level == null && lnd != null && lnd.getAbstractListDefinition() != null) {
                level = lnd.getAbstractListDefinition().getListLevels().get(Integer.toString(ilvl));
            }
            if (level != null) {
                // Without a numFmt a bullet level reports "bullet", any other level a null format.
                format = level.getNumFmt() == null ? (level.IsBullet() ? "bullet" : null) : level.getNumFmt().value();
                text = level.getLevelText();
                // The +1 turns the start value ListLevel reports into the start TextNumbering
                // takes: a reported 0 gives start 1.
                if (level.getStartValue() != null) {
                    start = level.getStartValue().intValue() + 1;
                }
            }
        } catch (RuntimeException e) {
            log.debug("Couldn't read the numbering of " + numId + ": " + e.getMessage());
        }
        // Built even when reading the definition failed, keeping numId and level with a null
        // format and start 1.
        TextNumbering numbering = new TextNumbering(numId.toString(), ilvl, format, text, start);
        numbering.abstractNumId = abstractNumId;
        return numbering;
    }

    /**
     * True when the level is linked to a paragraph style that the paragraph's
     * own style chain (or the default paragraph style) doesn't reach.
     */
    private boolean linkedElsewhere(NumberingDefinitionsPart ndp, String numId, String ilvl, String pStyle) {
        // A level linked to no style, or to an empty one, counts as linked nowhere and keeps the
        // numbering.
        String linked = NumberingState.levelStyleId(ndp, numId, ilvl);
        if (linked == null || linked.isEmpty()) {
            return false;
        }
        // A paragraph without its own style is judged by the default paragraph style.
        if (pStyle == null && propertyResolver != null) {
            Style def = pkg.getMainDocumentPart().getStyleDefinitionsPart().getDefaultParagraphStyle();
            pStyle = def == null ? null : def.getStyleId();
        }
        Set<String> seen = new HashSet<>();
        // Follows basedOn links from the paragraph's style; the seen set stops a cycle such as A
        // based on B based on A.
        for (String id = pStyle; id != null && seen.add(id);) {
            if (linked.equals(id)) {
                return false;
            }
            // Without a resolver no style can be looked up, so the walk stops after the first id.
            Style s = propertyResolver == null ? null : propertyResolver.getStyle(id);
            id = s != null && s.getBasedOn() != null ? s.getBasedOn().getVal() : null;
        }
        // Reached when the chain never met the linked style, including when there was no style at
        // all.
        return true;
    }

    private static Integer twips(BigInteger value) {
        // BigInteger.intValue() keeps only the low 32 bits of a larger value.
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    /** Advances the emulated list counter for the paragraph. */
    private NumberingState.Result count(P p, Story story) {
        // The counter lives in the story's numbering state, so paragraphs must be counted in
        // document order.
        try {
            return story.numbering().number(pkg, p.getPPr());
        } catch (RuntimeException e) {
            log.debug("Couldn't count a paragraph's numbering: " + e.getMessage());
            return null;
        }
    }

    /**
     * The list label: the numbering string (or bullet), then the level's
     * w:suff (tab | space | nothing; default tab) as a character.
     */
    private static String listLabel(NumberingState.Result triple) {
        // Null when there is no counting result or neither a number string nor a bullet.
        try {
            if (triple == null) {
                return null;
            }
            // An empty number string falls back to the bullet, so a bullet level gives its bullet
            // character.
            String label = triple.getNumString();
            if (label == null || label.isEmpty()) {
                label = triple.getBullet();
            }
            if (label == null) {
                return null;
            }
            // The default suffix is a tab: "1." with no suff element gives "1.\t", with suff space
            // "1. ", with suff nothing "1.".
            String suffix = "\t";
            if (triple.getLvl() != null && triple.getLvl().getSuff() != null
                    && triple.getLvl().getSuff().getVal() != null) {
                String s = triple.getLvl().getSuff().getVal();
                if ("space".equals(s)) {
                    suffix = " ";
                } else if ("nothing".equals(s)) {
                    suffix = "";
                }
            }
            return label + suffix;
        } catch (RuntimeException e) {
            log.debug("No list label for a paragraph: " + e.getMessage());
            return null;
        }
    }

    private void table(Tbl tbl, String address, Story story, List<TextBlock> sink, RunState state) {
        // The table block is stamped with the section count before its rows are read.
        TextBlock block = new TextBlock(TextBlock.Kind.TABLE, story.kind, address);
        block.section = story.sections == null ? 0 : story.sections.size();
        story.tableDepth++; // anchored content waits while rows are open
        // The finally block restores the depth even when reading rows throws, so pending content
        // isn't held back for good.
        try {
            rows(tbl.getContent(), address, story, block, state);
        } finally {
            story.tableDepth--;
        }
        // A table whose rows were all removed adds no block and records no source.
        if (!block.rows.isEmpty()) {
            record(tbl, address);
            sink.add(block); // a table with no rows is no table
        }
        // Flushes anchored content from the table's paragraphs once the outermost table ends;
        // inside a nested table the depth stays above zero.
        flushIfOutsideTable(story, sink);
    }

    /**
     * Reads a table's items into rows: rows directly, rows inside alternate content, controls and
     * other containers recursively.
     */
    private void rows(List<Object> items, String prefix, Story story, TextBlock table, RunState state) {
        resolvedAlternateContent(items, prefix, story);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (removes(item)) {
                continue;
            }
            Object v = unwrap(item);
            String address = prefix + "/" + i;
            if (v instanceof org.docx4j.mce.AlternateContent) {
                AlternateContent ac = (org.docx4j.mce.AlternateContent) v;
                compareBranches(ac, address);
                rows(McSelection.select(McPurpose.TEXT, ac), address, story, table, state);
            } else if (v instanceof Tr) {
                Tr tr = (Tr) v;
                TextRow row = new TextRow(address);
                TrPr trPr = tr.getTrPr();
                RunState rowState = state;
                if (trPr != null) {
                    // A tblHeader with no value object counts as on; a BooleanDefaultTrue counts
                    // by its value.
                    for (JAXBElement<?> e : trPr.getCnfStyleOrDivIdOrGridBefore()) {
                        if ("tblHeader".equals(e.getName().getLocalPart())) {
                            Object hv = e.getValue();
                            row.header = !(hv instanceof BooleanDefaultTrue) || ((BooleanDefaultTrue) hv).isVal();
                        }
                    }
                    if (view == TextView.MARKUP && mode == Mode.VIEW) {
                        // A row marked inserted or deleted marks all its content.
                        if (trPr.getIns() != null) {
                            rowState = state.withRevision(
                                    revision(trPr.getIns(), TextRevision.Type.INSERTION), false);
                        }
                        // A row marked both inserted and deleted ends up with the deletion,
                        // checked second.
                        if (trPr.getDel() != null) {
                            rowState = state.withRevision(
                                    revision(trPr.getDel(), TextRevision.Type.DELETION), false);
                        }
                    }
                }
                // The row's state reaches every cell and paragraph in it, so all its text carries
                // the row's revision.
                cells(tr.getContent(), address, story, row, rowState);
                table.rows.add(row);
            } else if (v instanceof SdtElement) {
                // A row-level content control: its rows stand in its place.
                SdtElement sdt = (SdtElement) v;
                if (sdt.getSdtContent() != null) {
                    rows(sdt.getSdtContent().getContent(), address, story, table, state);
                }
            } else {
                List<Object> children = blockItems(v);
                // Content found directly in a table that is a cell, not a row, is not read.
                if (children != null && !(v instanceof Tc)) {
                    rows(children, address, story, table, state);
                }
            }
        }
    }

    /**
     * Reads a row's items into cells, looking through alternate content, controls and other
     * containers.
     */
    private void cells(List<Object> items, String prefix, Story story, TextRow row, RunState state) {
        resolvedAlternateContent(items, prefix, story);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (removes(item)) {
                continue;
            }
            Object v = unwrap(item);
            String address = prefix + "/" + i;
            if (v instanceof org.docx4j.mce.AlternateContent) {
                AlternateContent ac = (org.docx4j.mce.AlternateContent) v;
                compareBranches(ac, address);
                cells(McSelection.select(McPurpose.TEXT, ac), address, story, row, state);
            } else if (v instanceof Tc) {
                Tc tc = (Tc) v;
                TextCell cell = new TextCell(address);
                TcPr tcPr = tc.getTcPr();
                RunState cellState = state;
                if (tcPr != null) {
                    // gridSpan keeps its default when absent or without a value.
                    if (tcPr.getGridSpan() != null && tcPr.getGridSpan().getVal() != null) {
                        cell.gridSpan = tcPr.getGridSpan().getVal().intValue();
                    }
                    // A vMerge with val restart starts a vertical merge; any other val, or none,
                    // continues one.
                    if (tcPr.getVMerge() != null) {
                        if ("restart".equals(tcPr.getVMerge().getVal())) {
                            cell.mergeRestart = true;
                        } else {
                            cell.mergeContinue = true;
                        }
                    }
                    if (view == TextView.MARKUP && mode == Mode.VIEW) {
                        // A cell marked inserted or deleted marks all its content.
                        if (tcPr.getCellIns() != null) {
                            cellState = state.withRevision(
                                    revision(tcPr.getCellIns(), TextRevision.Type.INSERTION), false);
                        }
                        // Like rows: a cell marked both inserted and deleted carries the deletion.
                        if (tcPr.getCellDel() != null) {
                            cellState = state.withRevision(
                                    revision(tcPr.getCellDel(), TextRevision.Type.DELETION), false);
                        }
                    }
                }
                // The cell's blocks are read with the same story, so pending content and section
                // tracking see the table depth.
                blocks(tc.getContent(), address, story, cell.blocks, cellState);
                row.cells.add(cell);
            } else if (v instanceof SdtElement) {
                // A cell-level content control: its cells stand in its place.
                SdtElement sdt = (SdtElement) v;
                if (sdt.getSdtContent() != null) {
                    cells(sdt.getSdtContent().getContent(), address, story, row, state);
                }
            } else {
                // Other containers between the row and its cells, e.g. custom XML cells, are read
                // through.
                List<Object> children = blockItems(v);
                if (children != null) {
                    cells(children, address, story, row, state);
                }
            }
        }
    }

    // ---- runs ---------------------------------------------------------------

    /** The paragraph being read: its block and per-paragraph state. */
    final class Paragraph {
        /**
         * The block this paragraph adds its runs to; paragraphs of a merged chain share it.
         */
        final TextBlock block;
        final P p;
        final String address;
        final Story story;
        /**
         * Counters for anchored item addresses in this paragraph, e.g. its second text box is
         * address/textbox:1; WordArt shares the boxes counter.
         */
        int boxes;
        int charts;
        int smartArts;
        int objects;

        /** Whether every text-bearing run is monospace; null before any. */
        Boolean monospace;

        /** The formatting of the run being read. */
        TextRun format;

        /** The hyperlink target enclosing the runs at hand, if any. */
        String link;

        /** Inside an equation. */
        boolean math;

        /** Inside <m:oMathPara> (display math). */
        boolean displayMath;

        /**
         * Set when a filtered TOC field separated or ended in this paragraph.
         */
        boolean toc;

        /** The first run index new text may merge into. */
        int mergeFloor;

        Paragraph(TextBlock block, P p, String address, Story story) {
            this.block = block;
            this.p = p;
            this.address = address;
            this.story = story;
        }
    }

    /** Reads run-level content into the paragraph's block. */
    private void runs(List<Object> items, Paragraph para, RunState state) {
        // Reads run-level items into the paragraph's block, recursing through holders, controls,
        // hyperlinks, alternate content and other run containers.
        if (items == null) {
            return;
        }
        for (Object item : items) {
            if (removes(item)) {
                continue; // a whole revision removed from the view
            }
            Object v = unwrap(item);
            // Each revision holder at run level adds one to the block's revision count, whether or
            // not markup view is on.
            if (revisionHolder(item) != null) {
                para.block.revisions++;
                runs(runItemsOf(v), para, holderState(item, state));
            } else if (v instanceof R) {
                run((R) v, para, state);
            } else if (v instanceof org.docx4j.mce.AlternateContent) {
                AlternateContent ac = (org.docx4j.mce.AlternateContent) v;
                compareBranches(ac, para.block.address);
                runs(McSelection.select(McPurpose.TEXT, ac), para, state);
            } else if (v instanceof SdtElement && unwraps(item)) {
                SdtElement sdt = (SdtElement) v;
                if (sdt.getSdtContent() != null) {
                    runs(sdt.getSdtContent().getContent(), para, state);
                }
            } else if (v instanceof SdtElement) {
                SdtElement sdt = (SdtElement) v;
                // A bound plain-text control inside a paragraph adds its value as text and skips
                // its content.
                String bound = bound(sdt, para.block.address);
                if (bound != null) {
                    text(para, bound, false, state);
                    continue;
                }
                boolean placeholder = showingPlaceholder(sdt.getSdtPr());
                // A placeholder control is skipped unless placeholders are wanted; a control
                // without content is skipped too.
                if (placeholder && !options.isPlaceholders() || sdt.getSdtContent() == null) {
                    continue;
                }
                runs(sdt.getSdtContent().getContent(), para, placeholder ? state.withPlaceholder() : state);
            } else if (isBookmarkMarker(item)) {
                bookmark(item);
            } else if (v instanceof CTSimpleField) {
                simpleField((CTSimpleField) v, para, state);
            } else if (isMath(v)) {
                math(v, para, state);
            } else if (v instanceof P.Hyperlink) {
                // The hyperlink's target applies to its runs only; the finally block restores the
                // outer target even when reading throws.
                String saved = para.link;
                String target = hyperlinkTarget((P.Hyperlink) v, para.story);
                // A hyperlink whose target cannot be resolved leaves any enclosing target in
                // force.
                if (target != null) {
                    para.link = target;
                }
                try {
                    runs(((P.Hyperlink) v).getContent(), para, state);
                } finally {
                    para.link = saved;
                }
            } else {
                // Smart tags, custom XML runs, bdo and dir elements and other content accessors
                // are read through; a paragraph is not.
                List<Object> children = runItemsOf(v);
                if (children != null) {
                    runs(children, para, state);
                }
            }
        }
    }

    /**
     * The state inside a revision holder: in markup view its content carries
     * the holder's revision; otherwise the content is kept text.
     */
    private RunState holderState(Object item, RunState state) {
        // In markup view the holder's revision is attached, as an insertion for ins and moveTo and
        // a deletion otherwise; in other views its content is plain kept text.
        if (view == TextView.MARKUP && mode == Mode.VIEW) {
            CTTrackChange tc = revisionHolder(item);
            // A JAXBElement is judged by its element name; an unwrapped holder by its class, where
            // only RunIns counts as an insertion.
            boolean ins = item instanceof JAXBElement
                    ? isInsertionName(((JAXBElement<?>) item).getName().getLocalPart())
                    : unwrap(item) instanceof RunIns;
            return state.withRevision(revision(tc,
                    ins ? TextRevision.Type.INSERTION : TextRevision.Type.DELETION), false);
        }
        return state.withRevision(null, true);
    }

    private static boolean isInsertionName(String name) {
        // moveTo is the inserted end of a move, so it reads like an insertion; moveFrom like a
        // deletion.
        return "ins".equals(name) || "moveTo".equals(name);
    }

    private static TextRevision revision(CTTrackChange tc, TextRevision.Type type) {
        // docx4j drops w16du:dateUtc when it reads the mark, so only w:date is at hand.
        return new TextRevision(type, tc.getAuthor(), RevisionDates.text(tc.getDate(), null));
    }

    private void run(R r, Paragraph para, RunState state) {
        // The hidden flag is worked out once for the whole run and passed to each item.
        boolean hidden = isHiddenRun(r, para.p);
        // The text length before the run, so the monospace vote below counts only runs that added
        // text.
        int before = textLength(para.block);
        // The outer format is saved because a nested run, reached through the default case, sets
        // its own.
        TextRun saved = para.format;
        para.format = formatOf(r, para.p);
        try {
            for (Object item : r.getContent()) {
                runItem(item, r, hidden, para, state);
            }
        } finally {
            para.format = saved;
        }
        // Every run that added text votes on the paragraph's monospace; a
        // run without text votes nothing.
        if (textLength(para.block) > before) {
            boolean mono = isMonospace(runFont(r, para.p));
            para.monospace = para.monospace == null ? mono : (para.monospace && mono);
        }
    }

    private static int textLength(TextBlock block) {
        int n = 0;
        for (TextRun run : block.runs) {
            if (run.kind == TextRun.Kind.TEXT) {
                n += run.text.length();
            }
        }
        return n;
    }

    private void runItem(Object item, R r, boolean hidden, Paragraph para, RunState state) {
        // Dispatches one run child by its local element name; names not listed are ignored unless
        // the item is itself a run.
        Object v = unwrap(item);
        String name = name(item);
        switch (name) {
            case "fldChar":
                FldChar fc = (FldChar) v;
                STFldCharType type = fc.getFldCharType();
                Deque<FieldState> fields = para.story.fields;
                // A begin character opens a field on the story's stack; the field can end in a
                // later paragraph because the stack belongs to the story.
                if (type == STFldCharType.BEGIN) {
                    FieldState f = new FieldState();
                    // fldLock is read by reflection, so a missing attribute counts as unlocked.
                    f.locked = written(fc, "fldLock");
                    f.ffData = fc.getFfData();
                    f.begin = fc;
                    // The field remembers where its code runs start, so a filtered TOC can remove
                    // them later.
                    f.codeBlock = para.block;
                    f.codeStart = para.block.runs.size();
                    // When field codes are emitted and TOCs filtered, the merge floor is raised so
                    // this field's code runs cannot merge into text before it; removeFieldCode()
                    // then removes only runs from here on.
                    if (!options.isToc() && options.isFieldCodes()) {
                        f.floorParagraph = para;
                        f.previousFloor = para.mergeFloor;
                        para.mergeFloor = para.block.runs.size();
                    }
                    fields.push(f);
                } else if (type == STFldCharType.SEPARATE) {
                    // A separate character without an open field is ignored.
                    if (!fields.isEmpty()) {
                        FieldState f = fields.peek();
                        f.separated = true;
                        // A SET field's result is not shown.
                        f.hiddenResult = f.instr.toString().trim().regionMatches(true, 0, "SET ", 0, 4)
                                || f.instr.toString().trim().equalsIgnoreCase("SET");
                        // In cached mode a list-number field's result is hidden as well; its value
                        // is left out of the output.
                        if (liveOmitted(f)) {
                            f.hiddenResult = true;
                        }
                        // Computed for every field: only HYPERLINK instructions give a non-null
                        // target.
                        f.link = fieldHyperlinkTarget(f.instr.toString());
                        // A filtered TOC is flagged at the separate character: its code runs are
                        // removed and its cached result is then suppressed.
                        if (!options.isToc() && !suppressed(para.story)
                                && isTocField(f.instr.toString())) {
                            f.toc = true;
                            para.toc = true;
                            removeFieldCode(f, para);
                            break;
                        }
                        // In a suppressed outer field no value is computed for the inner one.
                        String value = suppressed(para.story) ? null : update(f, para.story);
                        if (value != null) {
                            // The value goes out before computed is set: once computed is
                            // non-null, suppressed() drops all text in the field, including the
                            // cached result that follows.
                            text(para, value, hidden, state);
                            f.computed = value;
                        }
                    }
                } else if (type == STFldCharType.END && !fields.isEmpty()) {
                    // An end character without an open field is ignored.
                    FieldState f = fields.pop();
                    // A field nested inside a suppressed field records nothing.
                    if (suppressed(para.story)) {
                        break;
                    }
                    // A TOC not flagged at its separate character, e.g. one without a separate
                    // character, is caught at its end and its code removed there.
                    if (f.toc || (!options.isToc() && isTocField(f.instr.toString()))) {
                        if (!f.toc) {
                            removeFieldCode(f, para);
                        }
                        para.toc = true;
                        break;
                    }
                    // A field without a separate character has no cached result, so its value can
                    // only be computed at its end.
                    if (!f.separated) {
                        String value = update(f, para.story);
                        if (value != null) {
                            text(para, value, hidden, state);
                            f.computed = value;
                        }
                    }
                    // A computed value is recorded as updated; a list number omitted in cached
                    // mode is recorded without a result; any other field records its cached
                    // result, or null when it had none.
                    if (f.computed != null) {
                        para.block.fields.add(new TextField(f.instr.toString(), f.computed, true));
                    } else if (liveOmitted(f)) {
                        para.block.fields.add(new TextField(f.instr.toString(), null));
                    } else {
                        endField(f.instr.toString(), f.separated ? f.result.toString() : null, para);
                    }
                    // When the enclosing field is still in its instruction, this field's value or
                    // result is appended to that instruction as an operand, so an outer field sees
                    // the inner field's value.
                    if (!fields.isEmpty() && !fields.peek().separated) {
                        fields.peek().instr.append(FieldContext.asOperand(f.computed != null ? f.computed : f.result.toString()));
                    }
                }
                break;
            case "instrText":
            case "delInstrText":
                // In accepted view a deleted instruction outside a kept holder and without a
                // revision is dropped.
                if ("delInstrText".equals(name) && !state.kept
                        && state.revision == null && view == TextView.ACCEPTED) {
                    break;
                }
                // A non-Text value is ignored.
                String s = v instanceof Text ? ((Text) v).getValue() : null;
                if (s == null) {
                    break;
                }
                Deque<FieldState> fields1 = para.story.fields;
                // Instruction text outside any open field still shows as a field code when codes
                // are wanted.
                if (!fields1.isEmpty()) {
                    FieldState f = fields1.peek();
                    // After the separate character instruction text belongs to the result, hidden
                    // or not.
                    if (f.separated) {
                        f.result.append(s);
                    } else if (!hidden) {
                        f.instr.append(s); // hidden instruction text is not part of the instruction
                    }
                }
                // Inside a suppressed field no code runs are added.
                if (options.isFieldCodes() && !suppressed(para.story)) {
                    addText(para, s, TextRun.Kind.FIELD_CODE, hidden, state);
                }
                break;
            case "t":
                String s1 = v instanceof Text ? ((Text) v).getValue() : null;
                text(para, s1, hidden, state);
                break;
            case "delText":
                // Deleted text outside any holder: dropped in accepted view, tagged as a bare
                // deletion in markup view, read as plain text otherwise.
                if (!state.kept && state.revision == null) {
                    if (view == TextView.ACCEPTED) {
                        break;
                    }
                    if (view == TextView.MARKUP && mode == Mode.VIEW) {
                        // A loose delText has no holder to take an author or date from.
                        state = state.withRevision(new TextRevision(TextRevision.Type.DELETION, null, null), false);
                    }
                }
                // docx4j may give the item as DelText or as Text; anything else yields null, which
                // text() ignores.
                String s2 = v instanceof DelText ? ((DelText) v).getValue()
                        : v instanceof Text ? ((Text) v).getValue() : null;
                text(para, s2, hidden, state);
                break;
            case "tab":
            case "ptab":
                // A positional tab reads as an ordinary tab character.
                text(para, "\t", hidden, state);
                break;
            case "br":
            case "cr":
                Deque<FieldState> fields2 = para.story.fields;
                // A break inside an instruction also goes into the instruction text, so multi-line
                // instructions keep their line structure.
                if (!fields2.isEmpty() && !fields2.peek().separated) {
                    fields2.peek().instr.append('\n');
                }
                text(para, "\n", hidden, state);
                break;
            case "noBreakHyphen":
                text(para, "\u2011", hidden, state);
                break;
            case "softHyphen":
                text(para, "\u00AD", hidden, state);
                break;
            case "sym":
                // Only the char attribute is read; the font is not used.
                if (v instanceof org.docx4j.wml.R.Sym) {
                    String code = ((org.docx4j.wml.R.Sym) v).getChar();
                    // One to six hex digits are accepted, e.g. 41 gives code point 0x41, the
                    // letter A.
                    if (code != null && code.matches("[0-9A-Fa-f]{1,6}")) {
                        int cp = Integer.parseInt(code, 16);
                        // Code points above 0x10FFFF are skipped.
                        if (Character.isValidCodePoint(cp)) {
                            text(para, new String(Character.toChars(cp)), hidden, state);
                        }
                    }
                }
                break;
            case "footnoteReference":
            case "endnoteReference":
                // References in a field instruction or a suppressed result get no number and no
                // run.
                if (inCode(para.story) || suppressed(para.story)) {
                    break;
                }
                boolean foot = "footnoteReference".equals(name);
                CTFtnEdnRef ref = (CTFtnEdnRef) v;
                // A reference without an id uses the empty string as its key.
                String id = ref.getId() == null ? "" : ref.getId().toString();
                TextRun run = new TextRun(TextRun.Kind.NOTE_REFERENCE, "", state.revision);
                run.hidden = hidden;
                run.noteType = foot ? "footnote" : "endnote";
                run.noteId = id;
                // With hidden text off a hidden reference gets no number and uses none up; its run
                // is added and removed later with the other hidden runs.
                if (!hidden || options.isHidden()) {
                    Map<String, Integer> numbers = foot ? footnotes : endnotes;
                    Integer n = numbers.get(id);
                    if (n == null) {
                        // A repeated id reuses its number and a custom mark gets 0 without using a
                        // number: references to ids 5, 7, 5 give 1, 2, 1.
                        n = customMarkFollows(ref) ? 0 : (foot ? ++footnoteCount : ++endnoteCount);
                        numbers.put(id, n);
                    }
                    run.noteNumber = n;
                }
                para.block.runs.add(run);
                break;
            case "footnoteRef":
            case "endnoteRef":
                // A note reference mark outside a note story is ignored.
                if (para.story.noteType == null) {
                    break;
                }
                TextRun mark = new TextRun(TextRun.Kind.NOTE_MARK, "", state.revision);
                mark.noteType = para.story.noteType;
                mark.noteNumber = para.story.noteNumber;
                mark.noteId = para.story.noteId;
                para.block.runs.add(mark);
                break;
            case "commentReference":
                if (commentsIncluded() && !inCode(para.story) && !suppressed(para.story)) {
                    R.CommentReference ref1 = (R.CommentReference) v;
                    // A comment the plan removes gets no reference run.
                    if (plan != null && plan.removesComment(ref1.getId())) {
                        break;
                    }
                    TextRun cr = new TextRun(TextRun.Kind.COMMENT_REFERENCE, "", state.revision);
                    cr.hidden = hidden;
                    cr.commentId = ref1.getId() == null ? "" : ref1.getId().toString();
                    para.block.runs.add(cr);
                }
                break;
            case "drawing":
            case "pict":
            case "object":
                // Nothing anchored inside a field code or a replaced field result.
                if (inCode(para.story) || suppressed(para.story)) {
                    break;
                }
                // A hidden drawing is skipped unless hidden text is wanted.
                if (!hidden || options.isHidden()) {
                    anchored(v, para, state);
                }
                break;
            // Markers go only to the main story, not inside field instructions, suppressed results
            // or hidden runs when hidden text is off.
            case "lastRenderedPageBreak":
                // A page break as last rendered: a marker only.
                if (para.story.kind != TextBlock.Story.MAIN || inCode(para.story)
                        || (hidden && !options.isHidden())) {
                    break;
                }
                if (suppressed(para.story)) {
                    break;
                }
                TextRun breakMark = new TextRun(TextRun.Kind.PAGE_MARKER, "", state.revision);
                // Incremented first, so the first marker shows page 2.
                breakMark.pageNumber = ++pageMarkers + 1;
                para.block.runs.add(breakMark);
                break;
            case "AlternateContent":
                // The selected branch's items are read as the run's own.
                AlternateContent ac = (org.docx4j.mce.AlternateContent) v;
                compareBranches(ac, para.block.address);
                // The selected branch's items go through runItem with the same run, hidden flag
                // and state.
                for (Object o : McSelection.select(McPurpose.TEXT, ac)) {
                    runItem(o, r, hidden, para, state);
                }
                break;
            case "ruby":
                // The base text only; ruby annotations are phonetic guides.
                CTRuby ruby = (CTRuby) v;
                // A ruby without a base adds nothing.
                if (ruby.getRubyBase() != null) {
                    runs(ruby.getRubyBase().getEGRubyContent(), para, state);
                }
                break;
            default:
                // A run nested inside a run is read as a run of its own.
                if (v instanceof R) {
                    run((R) v, para, state);
                }
                break;
        }
    }

    /** Inside a field's instruction: the text read is not the paragraph's text. */
    private static boolean inCode(Story story) {
        // True while any open field, not only the innermost, is still in its instruction.
        for (FieldState f : story.fields) {
            if (!f.separated) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the field code runs a filtered TOC field emitted, and restores
     * the merge floor it raised.
     */
    private static void removeFieldCode(FieldState f, Paragraph para) {
        // The floor goes back to where it was before the TOC began, so later text can merge again.
        if (f.floorParagraph != null) {
            f.floorParagraph.mergeFloor = f.previousFloor;
        }
        // Only FIELD_CODE runs from the field's start onward are removed; Math.min keeps the loop
        // in range when the block has fewer runs than when the field began.
        if (f.codeBlock != null) {
            List<TextRun> runs = f.codeBlock.runs;
            for (int k = runs.size() - 1; k >= Math.min(f.codeStart, runs.size()); k--) {
                if (runs.get(k).kind == TextRun.Kind.FIELD_CODE) {
                    runs.remove(k);
                }
            }
        }
        // When the TOC began in an earlier paragraph, every FIELD_CODE run of the current block is
        // removed as well.
        if (para.block != f.codeBlock) {
            List<TextRun> runs = para.block.runs;
            for (int k = runs.size() - 1; k >= 0; k--) {
                if (runs.get(k).kind == TextRun.Kind.FIELD_CODE) {
                    runs.remove(k);
                }
            }
        }
    }

    /** The field's updated value, null to fall back to the cached result. */
    private String update(FieldState f, Story story) {
        // The collected instruction, trimmed.
        String instr = f.instr.toString().trim();
        // Outside update mode only SYMBOL fields get a value.
        if (options.getFields() != TextOptions.Fields.UPDATE) {
            return cachedModeValue(instr);
        }
        // A locked field, or one read without a package, keeps its cached result.
        if (f.locked || pkg == null) {
            return null;
        }
        // A FORMTEXT field with form data shows its default text rather than a computed value.
        if (f.ffData != null && instr.regionMatches(true, 0, "FORMTEXT", 0, 8)) {
            return formText(f.ffData);
        }
        // FieldValues gets the instruction, the section number and the begin character.
        return fieldValues().compute(instr, sectionOf(story), f.begin);
    }

    /** In cached mode only SYMBOL fields get a value: their glyph. */
    private static String cachedModeValue(String instr) {
        // The instruction is parsed to find its name; only a field named SYMBOL gets its glyph
        // from SymbolField.
        org.docx4j.model.fields.FieldInstruction instruction =
                org.docx4j.model.fields.FieldInstruction.parse(instr);
        return "SYMBOL".equals(instruction.getName()) ? SymbolField.of(instruction).getText() : null;
    }

    /** Whether the field is a list-number field, whose result cached mode omits. */
    private boolean liveOmitted(FieldState f) {
        // Update mode computes list-number fields, so none is omitted.
        if (options.getFields() == TextOptions.Fields.UPDATE) {
            return false;
        }
        // A true answer is cached on the field; a false one is worked out again on each call,
        // since the instruction may have grown since.
        if (!f.liveOmitted) {
            f.liveOmitted = ListNumbers.isListNumber(
                    org.docx4j.model.fields.FieldInstruction.parse(f.instr.toString()).getName());
        }
        return f.liveOmitted;
    }

    /** The 1-based section number (its closed sections plus the open one). */
    private static Integer sectionOf(Story story) {
        // Closed sections plus one: with two sectPr elements seen, the field is in section 3; null
        // outside the main story.
        return story == null || story.sections == null ? null : story.sections.size() + 1;
    }

    /**
     * A regular form text field's default text, or the empty form field text
     * when it has none; null in protected forms, for other input types and
     * for formatted inputs.
     */
    private String formText(CTFFData ffData) {
        // In a form-protected document the cached result is kept.
        if (formsProtected()) {
            return null;
        }
        CTFFTextInput input = null;
        // The last text input element among the form data wins.
        for (JAXBElement<?> j : ffData.getNameOrEnabledOrCalcOnExit()) {
            if (j.getValue() instanceof CTFFTextInput) {
                input = (CTFFTextInput) j.getValue();
            }
        }
        if (input == null) {
            return null;
        }
        // Number, date and other typed inputs keep their cached result.
        if (input.getType() != null && input.getType().getVal() != null
                && input.getType().getVal() != STFFTextType.REGULAR) {
            return null;
        }
        // A non-empty format also keeps the cached result.
        if (input.getFormat() != null && input.getFormat().getVal() != null
                && !input.getFormat().getVal().isEmpty()) {
            return null;
        }
        String text = input.getDefault() == null ? null : input.getDefault().getVal();
        // A missing or empty default gives five en spaces.
        return text != null && !text.isEmpty() ? text : EMPTY_FORM_FIELD;
    }

    /** <w:documentProtection w:edit="forms" w:enforcement="1"/>. */
    private boolean formsProtected() {
        // Worked out once and cached; documentProtection needs edit set to forms and enforcement
        // set to true.
        if (formsProtected == null) {
            DocumentSettingsPart settings = pkg.getMainDocumentPart() == null ? null
                    : pkg.getMainDocumentPart().getDocumentSettingsPart();
            CTDocProtect protect = settings != null && settings.getJaxbElement() != null
                    ? settings.getJaxbElement().getDocumentProtection() : null;
            formsProtected = protect != null && protect.getEdit() == STDocProtect.FORMS
                    && written(protect, "enforcement");
        }
        return formsProtected;
    }

    private void text(Paragraph para, String s, boolean hidden, RunState state) {
        // Null and empty strings add nothing.
        if (s == null || s.isEmpty()) {
            return;
        }
        // Text read in a field instruction is code: it goes to the innermost field's result only
        // when that field is separated and has no computed value, which happens for a field nested
        // in an outer field's instruction.
        if (inCode(para.story)) {
            FieldState innermost = para.story.fields.peek();
            if (innermost != null && innermost.separated && innermost.computed == null) {
                innermost.result.append(s);
            }
            if (options.isFieldCodes()) {
                addText(para, s, TextRun.Kind.FIELD_CODE, hidden, state);
            }
            return;
        }
        if (suppressed(para.story)) {
            return; // the updated field value replaces the cached result
        }
        for (FieldState f : para.story.fields) {
            if (f.hiddenResult) {
                return; // a hidden field result shows nothing
            }
        }
        // Field results and bookmark texts gather only text that will show.
        if (!hidden || options.isHidden()) {
            // Every open field gathers the text, so an outer field's result includes its inner
            // fields' text.
            for (FieldState f : para.story.fields) {
                f.result.append(s);
            }
            // A bookmark text gets a newline before the first text after a paragraph end, but not
            // at its very start.
            for (Bookmark b : openBookmarks.values()) {
                if (b.paragraphEnded && b.text.length() > 0) {
                    b.text.append('\n'); // a paragraph end becomes a line break
                }
                b.paragraphEnded = false;
                b.text.append(s);
            }
        }
        // Hidden runs are added too; paragraph() removes them when hidden text is off.
        addText(para, s, TextRun.Kind.TEXT, hidden, state);
    }

    /** Inside a field whose result is not emitted: an updated value, or a TOC. */
    private static boolean suppressed(Story story) {
        // Any open field with a computed value or flagged as a filtered TOC suppresses the text
        // inside it.
        for (FieldState f : story.fields) {
            if (f.computed != null || f.toc) {
                return true;
            }
        }
        return false;
    }

    /** Inside a filtered TOC field. */
    private static boolean inToc(Story story) {
        for (FieldState f : story.fields) {
            if (f.toc) {
                return true;
            }
        }
        return false;
    }

    /** The first instruction word names the field. */
    static boolean isTocField(String instr) {
        // Only the first word counts: " toc \o "1-3" " is a TOC field, "REF TOC" is not.
        List<String> tokens = fieldTokens(instr);
        return !tokens.isEmpty() && "TOC".equalsIgnoreCase(tokens.get(0));
    }

    private void addText(Paragraph para, String s, TextRun.Kind kind, boolean hidden, RunState state) {
        // Every new run takes the current revision and placeholder flag.
        TextRun run = new TextRun(kind, s, state.revision);
        run.hidden = hidden;
        run.placeholder = state.placeholder;
        // Only text runs take format, link and math flags; field codes stay plain.
        if (kind == TextRun.Kind.TEXT) {
            if (para.format != null) {
                run.copyFormat(para.format);
            }
            run.link = link(para);
            run.math = para.math;
            run.displayMath = para.displayMath;
        }
        List<TextRun> runs = para.block.runs;
        // Merging starts at mergeFloor and never touches math, so each equation keeps its own run.
        if (runs.size() > para.mergeFloor && !run.math) {
            TextRun last = runs.get(runs.size() - 1);
            // Adjacent runs of the same kind, hidden and placeholder flags, revision and format
            // merge: "Hello" then " world" give "Hello world".
            if (last.kind == kind && last.hidden == hidden && last.placeholder == state.placeholder
                    && Objects.equals(last.revision, state.revision) && last.sameFormat(run)) {
                // A new run replaces the last one rather than changing it.
                TextRun merged = new TextRun(kind, last.text + s, last.revision);
                merged.hidden = hidden;
                merged.placeholder = last.placeholder;
                merged.copyFormat(last);
                runs.set(runs.size() - 1, merged);
                return;
            }
        }
        runs.add(run);
    }

    /** The hyperlink target enclosing a run: a w:hyperlink wrapper, or a separated HYPERLINK field. */
    private static String link(Paragraph para) {
        // An enclosing w:hyperlink wins over a HYPERLINK field.
        if (para.link != null) {
            return para.link;
        }
        // Fields are checked innermost first; only separated fields count, since their result is
        // the visible text.
        for (FieldState f : para.story.fields) {
            if (f.separated && f.link != null) {
                return f.link;
            }
        }
        return null;
    }

    /** Resolves a w:hyperlink relationship id to its target plus the #anchor, when there is one. */
    private static String hyperlinkTarget(P.Hyperlink h, Story story) {
        // Resolves the relationship id through the story's part; an empty target counts as none.
        String target = null;
        if (h.getId() != null && story.part != null && story.part.getRelationshipsPart(false) != null) {
            Relationship rel = story.part.getRelationshipsPart(false).getRelationshipByID(h.getId());
            if (rel != null && rel.getTarget() != null && !rel.getTarget().isEmpty()) {
                target = rel.getTarget();
            }
        }
        // An anchor alone gives a fragment: anchor _Toc1 with no relationship gives "#_Toc1".
        String anchor = h.getAnchor() != null && !h.getAnchor().isEmpty() ? h.getAnchor() : null;
        if (anchor != null) {
            return target == null ? ("#" + anchor) : (target + "#" + anchor);
        }
        return target;
    }

    /** The HYPERLINK field's address: the address operand, then a \l bookmark fragment. */
    static String fieldHyperlinkTarget(String instr) {
        // Example: HYPERLINK "doc.docx" \l "Intro" gives "doc.docx#Intro"; without \l the address
        // alone.
        List<String> tokens = fieldTokens(instr);
        if (tokens.isEmpty() || !"HYPERLINK".equalsIgnoreCase(tokens.get(0))) {
            return null;
        }
        String address = null;
        String bookmark = null;
        for (int i = 1; i < tokens.size(); i++) {
            String t = tokens.get(i);
            // A two-character token starting with a backslash is a switch.
            if (t.length() == 2 && t.charAt(0) == '\\') {
                char sw = Character.toLowerCase(t.charAt(1));
                // \l, \o and \t take the next token as their argument; only \l's argument is used,
                // and other switches take none.
                if ((sw == 'l' || sw == 'o' || sw == 't') && i + 1 < tokens.size()) {
                    i++;
                    String arg = tokens.get(i);
                    if (sw == 'l') {
                        bookmark = arg;
                    }
                }
            } else if (address == null) {
                // The first token that is not a switch or a switch argument is the address.
                address = t;
            }
        }
        // Empty quoted values count as absent.
        if (address != null && address.isEmpty()) {
            address = null;
        }
        if (bookmark != null && bookmark.isEmpty()) {
            bookmark = null;
        }
        if (bookmark != null) {
            return address == null ? ("#" + bookmark) : (address + "#" + bookmark);
        }
        return address;
    }

    /** The whitespace-separated words of a field instruction, quoted spans as one word. */
    private static List<String> fieldTokens(String instr) {
        // Splits an instruction into words; a null instruction gives an empty list.
        List<String> tokens = new ArrayList<>();
        if (instr == null) {
            return tokens;
        }
        int i = 0;
        int n = instr.length();
        while (i < n) {
            char c = instr.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // A quoted span is one word even with spaces: "a b" gives the word a b.
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && instr.charAt(i) != '"') {
                    char d = instr.charAt(i);
                    // Inside quotes only a backslash before another backslash or a quote escapes
                    // it: \" gives a quote.
                    if (d == '\\' && i + 1 < n && (instr.charAt(i + 1) == '\\' || instr.charAt(i + 1) == '"')) {
                        i++;
                        d = instr.charAt(i);
                    }
                    sb.append(d);
                    i++;
                }
                // Skips the closing quote; an unterminated quote runs to the end of the
                // instruction.
                i++;
                tokens.add(sb.toString());
                continue;
            }
            int j = i;
            // An unquoted word ends at whitespace or a quote: ab"cd" gives ab and cd.
            while (j < n && !Character.isWhitespace(instr.charAt(j)) && instr.charAt(j) != '"') {
                j++;
            }
            tokens.add(instr.substring(i, j));
            i = j;
        }
        return tokens;
    }

    private void endField(String instr, String result, Paragraph para) {
        // A field without a cached result is recorded with a null result and warned.
        para.block.fields.add(new TextField(instr, result));
        if (result == null) {
            warn("field.no_result", para.block.address, null);
        }
    }

    /** A simple field (<w:fldSimple>): its updated value or its cached result. */
    private void simpleField(CTSimpleField field, Paragraph para, RunState state) {
        // Inside a suppressed field a simple field adds nothing.
        if (suppressed(para.story)) {
            return;
        }
        // A missing instruction reads as empty.
        String instr = field.getInstr() == null ? "" : field.getInstr();
        // A filtered TOC simple field only flags the paragraph; its content is not read.
        if (!options.isToc() && isTocField(instr)) {
            para.toc = true;
            return;
        }
        // The code goes out before any value, matching the order of a complex field.
        if (options.isFieldCodes() && !inCode(para.story)) {
            addText(para, instr, TextRun.Kind.FIELD_CODE, false, state);
        }
        // In update mode an unlocked field gets its computed value when there is one; a null value
        // falls through to the cached result.
        if (options.getFields() == TextOptions.Fields.UPDATE && !written(field, "fldLock")
                && pkg != null && !inCode(para.story) && !suppressed(para.story)) {
            String value = fieldValues().compute(instr, sectionOf(para.story), field);
            if (value != null) {
                text(para, value, false, state);
                para.block.fields.add(new TextField(instr, value, true));
                return;
            }
        }
        // In cached mode list-number fields are recorded without a result and SYMBOL fields get
        // their glyph.
        if (options.getFields() != TextOptions.Fields.UPDATE && !inCode(para.story)
                && !suppressed(para.story)) {
            // A list-number field's cached result is omitted in cached mode.
            String name = org.docx4j.model.fields.FieldInstruction.parse(instr).getName();
            if (ListNumbers.isListNumber(name)) {
                para.block.fields.add(new TextField(instr, null));
                return;
            }
            String value = cachedModeValue(instr);
            if (value != null) {
                text(para, value, false, state);
                para.block.fields.add(new TextField(instr, value, true));
                return;
            }
        }
        // The run count before reading, so a result that adds only non-text runs, such as an
        // image, still counts.
        int before = para.block.runs.size();
        // The field's HYPERLINK target, if any, links the result's text runs.
        String text = resultOf(field.getContent(), para, state, fieldHyperlinkTarget(instr));
        boolean hasResult = (text != null && !text.isEmpty()) || para.block.runs.size() > before;
        para.block.fields.add(new TextField(instr, hasResult ? text : null));
        if (!hasResult) {
            warn("field.no_result", para.block.address, null);
        }
    }

    /** The result of a simple field, read through the same engine. */
    private String resultOf(List<Object> content, Paragraph para, RunState state, String link) {
        // A separated capture field collects the result: text() appends visible text to every open
        // field, the capture included.
        FieldState capture = new FieldState();
        capture.separated = true;
        capture.link = link;
        // Added at the tail, the outermost end, so peek() still gives the innermost complex field
        // while the result is read.
        para.story.fields.addLast(capture);
        try {
            runs(content, para, state);
        } finally {
            // Removed by identity in the finally block, so an exception leaves the field stack as
            // it was.
            para.story.fields.removeLastOccurrence(capture);
        }
        return capture.result.toString();
    }

    // ---- equations ----------------------------------------------------------

    /** An equation: <m:oMath> or <m:oMathPara>. */
    private static boolean isMath(Object v) {
        // Other math objects are not read as equations.
        return v instanceof CTOMath || v instanceof CTOMathPara;
    }

    /**
     * An equation as LaTeX between $...$ (display math between $$...$$); an
     * equation the converter can't handle is read as its plain text.
     */
    private void math(Object v, Paragraph para, RunState state) {
        // A math paragraph is display math; a single equation is inline.
        boolean display = v instanceof CTOMathPara;
        // The flags are saved and restored around the conversion, so text after the equation is
        // not marked as math.
        boolean savedMath = para.math;
        boolean savedDisplay = para.displayMath;
        para.math = true;
        para.displayMath = display;
        try {
            mathText(v, display, para, state);
        } finally {
            para.math = savedMath;
            para.displayMath = savedDisplay;
        }
    }

    private void mathText(Object v, boolean display, Paragraph para, RunState state) {
        // In markup view an equation with tracked changes is shown as its
        // original and accepted versions, marked deleted and inserted, when
        // they differ.
        if (view == TextView.MARKUP && mode == Mode.VIEW) {
            // Only revisions inside the equation count; index 0 is the first deletion, index 1 the
            // first insertion.
            TextRevision[] revisions = mathRevisions(v);
            if (revisions[0] != null || revisions[1] != null) {
                ResolvedView original = markupPlan(false);
                ResolvedView accepted = markupPlan(true);
                // The equation is converted twice, keeping what each view keeps; the two plans are
                // built lazily and kept.
                String before = latex(v, o -> !original.removes(o));
                String after = latex(v, o -> !accepted.removes(o));
                // When the versions differ the original goes out as deleted, then the accepted as
                // inserted; a missing revision gives a bare one without author or date.
                if (!before.equals(after)) {
                    // An empty version adds nothing, so a wholly inserted equation shows only the
                    // inserted text.
                    if (!before.isEmpty()) {
                        text(para, delimit(before, display), false, state.withRevision(revisions[0] != null
                                ? revisions[0] : new TextRevision(TextRevision.Type.DELETION, null, null), false));
                    }
                    if (!after.isEmpty()) {
                        text(para, delimit(after, display), false, state.withRevision(revisions[1] != null
                                ? revisions[1] : new TextRevision(TextRevision.Type.INSERTION, null, null), false));
                    }
                    return;
                }
                // Equal versions show once, without a revision.
                if (!after.isEmpty()) {
                    text(para, delimit(after, display), false, state);
                }
                return;
            }
        }
        // Without markup the equation keeps what keepMathInView() allows.
        String latex = latex(v, this::keepMathInView);
        if (!latex.isEmpty()) {
            text(para, delimit(latex, display), false, state);
        }
    }

    private static String delimit(String latex, boolean display) {
        // Display math takes double dollar signs, inline math single ones.
        return display ? "$$" + latex + "$$" : "$" + latex + "$";
    }

    /** The equation as LaTeX, or its plain text when the conversion fails. */
    private String latex(Object v, java.util.function.Predicate<Object> keep) {
        // The converter keeps only items the predicate accepts.
        OmmlToLatex converter = new OmmlToLatex().keep(keep);
        try {
            return v instanceof CTOMathPara
                    ? converter.convertOMathPara((CTOMathPara) v)
                    : converter.convertOMath((CTOMath) v);
        } catch (OmmlMathException | RuntimeException e) {
            // Checked exceptions from the converter and runtime failures both fall back to the
            // plain text of the equation's runs.
            log.debug("An equation outside the LaTeX converter's subset is read as its text: " + e.getMessage());
            StringBuilder sb = new StringBuilder();
            mathText(v, sb, 0, keep);
            return sb.toString();
        }
    }

    private boolean keepMathInView(Object o) {
        // Removed items go first; with a plan that is all that decides.
        if (removes(o)) {
            return false;
        }
        // In planless mode math revisions are settled here: an insertion is kept only in accepted
        // view, a deletion only in the other views.
        if (mode == Mode.PLANLESS && view != TextView.MARKUP) {
            Boolean ins = mathRevisionType(o);
            return ins == null || ins == (view == TextView.ACCEPTED);
        }
        return true;
    }

    /** The accepted or original view, built lazily. */
    private ResolvedView markupPlan(boolean accepted) {
        // Each plan is built on first use and kept, so an equation-heavy document builds at most
        // two.
        if (accepted) {
            if (markupAccepted == null) {
                markupAccepted = ResolvedView.accepted(pkg);
            }
            return markupAccepted;
        }
        if (markupOriginal == null) {
            markupOriginal = ResolvedView.original(pkg);
        }
        return markupOriginal;
    }

    /** Insertion (true) or deletion (false) of a tracked math run, null for none. */
    private static Boolean mathRevisionType(Object o) {
        // Only JAXBElements wrapping a math run change count; the element name ins means
        // insertion, any other name deletion.
        if (!(o instanceof JAXBElement && ((JAXBElement<?>) o).getValue() instanceof CTMathRunTrackChange)) {
            return null;
        }
        return "ins".equals(((JAXBElement<?>) o).getName().getLocalPart());
    }

    /** The first revision of each kind, indexed 0 deletion / 1 insertion. */
    private static TextRevision[] mathRevisions(Object v) {
        // Walks the whole equation and keeps the first revision of each kind.
        final TextRevision[] out = new TextRevision[2];
        walk(v, 0, new Visitor() {
            @Override
            boolean item(Object item) {
                Boolean ins = mathRevisionType(item);
                if (ins != null) {
                    CTMathRunTrackChange tc = (CTMathRunTrackChange) ((JAXBElement<?>) item).getValue();
                    int i = ins.booleanValue() ? 1 : 0;
                    // Later revisions of the same kind are ignored.
                    if (out[i] == null) {
                        out[i] = revision(tc, ins.booleanValue()
                                ? TextRevision.Type.INSERTION : TextRevision.Type.DELETION);
                    }
                }
                return true;
            }
        });
        return out;
    }

    /** The plain text of an equation's runs, in order, control properties skipped. */
    private static void mathText(Object v, StringBuilder sb, int depth,
                                 java.util.function.Predicate<Object> keep) {
        // The depth limit stops runaway recursion at 64 levels; deeper content adds nothing.
        if (v == null || depth > 64) {
            return;
        }
        // A math run's items are filtered by the predicate; a tracked change inside the run gives
        // its own items.
        if (v instanceof CTR) {
            for (Object o : ((CTR) v).getContent()) {
                if (!keep.test(o)) {
                    continue;
                }
                Object ov = unwrap(o);
                // The items inside a tracked change are not filtered again.
                if (ov instanceof CTMathRunTrackChange) {
                    for (Object inner : ((CTMathRunTrackChange) ov).getRest()) {
                        mathItem(inner, sb);
                    }
                } else {
                    mathItem(o, sb);
                }
            }
            return;
        }
        // Control properties carry formatting only, so their text is skipped.
        if (v instanceof CTCtrlPr) {
            return;
        }
        // Other objects are read through their children in field order, each filtered by the
        // predicate.
        for (Object child : children(v)) {
            if (!keep.test(child)) {
                continue;
            }
            mathText(unwrap(child), sb, depth + 1, keep);
        }
    }

    /** The text of a math run item: an <m:t> or a <w:t>. */
    private static void mathItem(Object o, StringBuilder sb) {
        // An m:t always counts; a w:t only under the element name t, so w:delText is left out.
        Object v = unwrap(o);
        if (v instanceof CTText) {
            String s = ((CTText) v).getValue();
            if (s != null) {
                sb.append(s);
            }
        } else if (v instanceof Text && "t".equals(name(o))) {
            String s = ((Text) v).getValue();
            if (s != null) {
                sb.append(s);
            }
        }
    }

    // ---- anchored content (text boxes, WordArt, charts, SmartArt, OLE) -----

    /** Collects, in document order, everything a run anchors; emitted after the paragraph. */
    private void anchored(Object v, Paragraph para, RunState state) {
        // Walks the drawing, picture or object with enter() deciding each JAXB value: true
        // descends into it, false stops there.
        walk(v, 0, new Visitor() {
            @Override
            public boolean enter(Object value) {
                // Text box content is queued, not read; returning false keeps its paragraphs from
                // being walked as anchors of this run.
                if (value instanceof CTTxbxContent) {
                    if (options.isTextBoxes()) {
                        // The address counter advances only when text boxes are wanted.
                        para.story.pending.add(new Box((CTTxbxContent) value,
                                para.address + "/textbox:" + para.boxes++));
                    }
                    return false;
                }
                // Only the TEXT branch of alternate content is walked, one level deeper.
                if (value instanceof org.docx4j.mce.AlternateContent) {
                    // Only the selected branch is walked.
                    AlternateContent ac = (org.docx4j.mce.AlternateContent) value;
                    compareBranches(ac, para.block.address);
                    for (Object o : McSelection.select(McPurpose.TEXT, ac)) {
                        walk(unwrap(o), 1, this);
                    }
                    return false;
                }
                // An OLE object or control is handled whole; its inner shapes are not walked.
                if (value instanceof CTObject) {
                    object((CTObject) value, para, state);
                    return false;
                }
                if (value instanceof CTControl) {
                    control((CTControl) value, value, para, state);
                    return false;
                }
                // A DrawingML inline or anchor decides whether to descend.
                if (value instanceof Inline || value instanceof Anchor) {
                    return graphic(value, para, state);
                }
                // A picture met directly, e.g. inside a group, becomes an image run with its own
                // properties.
                if (value instanceof Pic) {
                    Pic pic = (Pic) value;
                    image(pic.getNvPicPr() == null ? null : pic.getNvPicPr().getCNvPr(),
                            blipPart(pic, para), false, pic, para, state);
                    return false;
                }
                // A VML shape may continue the walk into its children, e.g. a text box.
                if (value instanceof CTShape) {
                    return vmlShape((CTShape) value, para, state);
                }
                return true;
            }
        });
    }

    /**
     * A wp:inline or wp:anchor: a chart, a SmartArt or a picture; for anything
     * else the walk goes on into it.
     */
    private boolean graphic(Object anchor, Paragraph para, RunState state) {
        // A chart is checked first; it is queued only when charts are wanted, but in either case
        // the walk stops.
        ChartRef chart = ChartRef.of(para.story.part, anchor);
        if (chart != null) {
            if (options.isCharts()) {
                para.story.pending.add(new Chart(chart, para.address + "/chart:" + para.charts++));
            }
            return false;
        }
        // Inline and anchor carry the same two properties under different types.
        Graphic graphic = anchor instanceof Inline ? ((Inline) anchor).getGraphic() : ((Anchor) anchor).getGraphic();
        CTNonVisualDrawingProps docPr = anchor instanceof Inline ? ((Inline) anchor).getDocPr()
                : ((Anchor) anchor).getDocPr();
        // A drawing without graphic data is not walked.
        if (graphic == null || graphic.getGraphicData() == null) {
            return false; // no graphic data: nothing to read
        }
        // The graphic data's items are scanned for a SmartArt or a picture; the first one found
        // decides.
        for (Object o : graphic.getGraphicData().getAny()) {
            Object v = unwrap(o);
            // The dm relationship leads to the data part; a SmartArt with smartart off is not
            // walked either.
            if (v instanceof CTRelIds) {
                if (options.isSmartart()) {
                    Part dm = related(para.story.part, ((CTRelIds) v).getDm());
                    if (dm instanceof DiagramDataPart) {
                        para.story.pending.add(new SmartArt((DiagramDataPart) dm,
                                para.address + "/smartart:" + para.smartArts++));
                    } else if (dm != null) {
                        // The relationship leads to some other kind of part.
                        notRead(para.address, dm, "the SmartArt data part", null);
                    }
                }
                // The walk stops after a SmartArt whether or not it was queued.
                return false;
            }
            // A picture gives an image run with the drawing's docPr as its description.
            if (v instanceof Pic) {
                image(docPr, blipPart((Pic) v, para), false, anchor, para, state);
                return false;
            }
        }
        // Any other graphic, e.g. a group or shape, is walked into.
        return true;
    }

    /**
     * A VML shape: a non-empty text path is WordArt; otherwise its image data,
     * if any, is an image and the walk goes on into the shape.
     */
    private boolean vmlShape(CTShape shape, Paragraph para, RunState state) {
        // A VML shape: its first non-empty text path makes it WordArt; otherwise its image data,
        // if any, becomes an image run.
        CTImageData imageData = null;
        // The shape's children are scanned in order; an empty text path is passed over.
        for (JAXBElement<?> e : shape.getPathOrFormulasOrHandles()) {
            Object v = e.getValue();
            if (v instanceof org.docx4j.vml.CTTextPath) {
                String string = ((org.docx4j.vml.CTTextPath) v).getString();
                // A non-empty text path stops the walk whether or not text boxes are wanted.
                if (string != null && !string.isEmpty()) {
                    if (options.isTextBoxes()) {
                        para.story.pending.add(new WordArt(string, shape,
                                para.address + "/textbox:" + para.boxes++));
                    }
                    return false;
                }
            } else if (v instanceof CTImageData) {
                imageData = (CTImageData) v;
            }
        }
        if (imageData != null) {
            // The alt attribute is the description; VML shapes have no name or decorative flag.
            image(shape.getAlt(), null, null, false, true, related(para.story.part, imageData.getId()), shape, para, state);
        }
        // The walk continues into the shape, so a text box inside it is found.
        return true;
    }

    /** <w:object>: an OLE embed or link, or a control. */
    private void object(CTObject object, Paragraph para, RunState state) {
        // A control child makes the whole object a control.
        if (object.getControl() != null) {
            control(object.getControl(), object, para, state);
            return;
        }
        // The first OLE object or control among the object's children decides; the rest is
        // ignored.
        for (Object o : object.getAnyAndAny()) {
            Object v = unwrap(o);
            if (v instanceof CTOLEObject) {
                CTOLEObject ole = (CTOLEObject) v;
                // A linked object has no part in the package.
                boolean link = ole.getType() == STOLEType.LINK;
                // Content type decides first: an ActiveX part is a control whatever the OLE type
                // says.
                Part part = link ? null : related(para.story.part, ole.getId());
                // An ActiveX part is a control whatever the object declares.
                TextObject.Kind kind = activeX(part) ? TextObject.Kind.CONTROL
                        : link ? TextObject.Kind.LINK : TextObject.Kind.EMBED;
                // An OLE1 "Package" object in a plain binary part.
                boolean ole1 = ole.getProgID() != null
                        && ole.getProgID().toLowerCase(Locale.ROOT).startsWith("package");
                // An OLE1 package object counts only when its part is a plain binary part, not an
                // embedded package part.
                boolean ole1Part = ole1 && part instanceof BinaryPart
                        && !(part instanceof org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart);
                // OLE1 parts get their names from the native stream; other objects get none.
                TextObject described = new TextObject(kind, ole.getId(), ole.getProgID(), part,
                        ole1Part ? Embedded.ole10Names((BinaryPart) part) : null, object);
                objectRun(para, described, state);
                // Only the outermost extractor reads embedded objects, and only when the option
                // allows it.
                if (options.isEmbedded() && !nested) {
                    if (part instanceof org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart
                            || ole1Part) {
                        // The object counter advances before the filter decides, so a refused
                        // object still uses up its address.
                        String prefix = para.address + "/object:" + para.objects++;
                        // A filter that refuses or fails leaves the object as an object run only.
                        if (admitted(described, prefix)) {
                            para.story.pending.add(new EmbeddedObject((BinaryPart) part, prefix));
                        }
                    }
                }
                return;
            }
            if (v instanceof CTControl) {
                control((CTControl) v, object, para, state);
                return;
            }
        }
    }

    /** A control as an object run. */
    private void control(CTControl control, Object source, Paragraph para, RunState state) {
        // The control's id resolves its part through the story's part.
        objectRun(para, new TextObject(TextObject.Kind.CONTROL, control.getId(), null,
                related(para.story.part, control.getId()), null, source), state);
    }

    /** Whether a part is an ActiveX control, by its content type. */
    private static boolean activeX(Part part) {
        // A part is an ActiveX control by either of two content types.
        String type = part == null ? null : part.getContentType();
        return "application/vnd.ms-office.activeX+xml".equals(type)
                || "application/vnd.ms-office.activeX".equals(type);
    }

    /** The embedded filter's decision for an object, before it is read. */
    private boolean admitted(TextObject object, String prefix) {
        // Without a filter every object is read.
        EmbeddedFilter filter = options.getEmbeddedFilter();
        if (filter == null) {
            return true;
        }
        try {
            return filter.read(object, prefix);
        } catch (RuntimeException e) { // a failing filter leaves the object unread
            // The warning's anchor is the paragraph address, everything before the last slash of
            // the object's prefix.
            notRead(prefix.substring(0, prefix.lastIndexOf('/')), object.getPart(),
                    "the embedded object (the embedded filter failed)", e);
            return false;
        }
    }

    private void objectRun(Paragraph para, TextObject object, RunState state) {
        // The run takes the revision only; object runs carry no hidden or placeholder flag.
        TextRun run = new TextRun(TextRun.Kind.OBJECT, "", state.revision);
        run.progId = object.getProgId();
        run.object = object;
        para.block.runs.add(run);
    }

    private void image(CTNonVisualDrawingProps nv, Part part, boolean vml, Object source,
                       Paragraph para, RunState state) {
        image(nv == null ? null : nv.getDescr(), nv == null ? null : nv.getName(),
                null, decorative(nv), vml, part, source, para, state); // docx4j drops docPr/@title when it reads the drawing
    }

    private void image(String descr, String name, String title, boolean decorative, boolean vml, Part part,
                       Object source, Paragraph para, RunState state) {
        // The image keeps its source object alongside the text properties.
        TextImage image = new TextImage(descr, name, title, decorative, vml, part, source);
        TextRun run = new TextRun(TextRun.Kind.IMAGE, "", state.revision);
        run.image = image;
        // A failing describer leaves the description null and raises an image.not_described
        // warning naming the image part.
        try {
            run.description = options.getImageDescriber().describe(image);
        } catch (RuntimeException e) {
            log.warn("The image describer failed at " + para.block.address + ": " + e.getMessage());
            warn(new TextWarning("image.not_described", para.block.address, null, null, partName(part)));
        }
        // Image runs inside a placeholder control are marked like text.
        run.placeholder = state.placeholder;
        para.block.runs.add(run);
    }

    /** The decorative-image extension with val "1" or "true". */
    private static boolean decorative(CTNonVisualDrawingProps nv) {
        // Without an extension list no image is decorative.
        if (nv == null || nv.getExtLst() == null) {
            return false;
        }
        // Only extensions with the decorative URI are checked; the first one with a true value
        // decides.
        for (CTOfficeArtExtension ext : nv.getExtLst().getExt()) {
            if (!DECORATIVE_EXT.equalsIgnoreCase(ext.getUri())) {
                continue;
            }
            Object any = ext.getAny();
            String val = null;
            // An extension kept as a DOM element is read by its val attribute; a missing attribute
            // gives an empty string, which is not true.
            if (any instanceof Element) {
                val = ((Element) any).getAttribute("val");
            } else if (any != null) {
                // An extension read into a JAXB object is asked for its value through isVal, then
                // getVal.
                Object d = unwrap(any);
                // The first getter that exists ends the loop; when neither does, val stays null.
                for (String getter : new String[]{"isVal", "getVal"}) {
                    try {
                        Object x = d.getClass().getMethod(getter).invoke(d);
                        val = x == null ? null : x.toString();
                        break;
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        val = null;
                    }
                }
            }
            // Only "1" or "true", ignoring case, marks the image decorative.
            if ("1".equals(val) || "true".equalsIgnoreCase(val)) {
                return true;
            }
        }
        return false;
    }

    /** The image part of a picture: the blip's embed, or else its SVG extension's embed. */
    private static Part blipPart(Pic pic, Paragraph para) {
        if (pic.getBlipFill() == null || pic.getBlipFill().getBlip() == null) {
            return null;
        }
        org.docx4j.dml.CTBlip blip = pic.getBlipFill().getBlip();
        // The blip's own embed id is tried first.
        Part part = related(para.story.part, blip.getEmbed());
        // When the embed id is missing or resolves to nothing, the SVG extension's embed id is
        // tried.
        return part != null ? part : related(para.story.part, svgBlipEmbed(blip));
    }

    /** The r:embed id of the SVG extension, when the blip carries it. */
    static String svgBlipEmbed(org.docx4j.dml.CTBlip blip) {
        if (blip == null || blip.getExtLst() == null) {
            return null;
        }
        // Only extensions with the SVG URI are read; the first one giving an id wins.
        for (CTOfficeArtExtension ext : blip.getExtLst().getExt()) {
            if (!SVG_BLIP_EXTENSION.equalsIgnoreCase(ext.getUri())) {
                continue;
            }
            // The extension may arrive as a JAXB object or as a DOM element.
            Object v = unwrap(ext.getAny());
            if (v instanceof org.docx4j.com.microsoft.schemas.office.drawing.x2016.SVG.main.CTSVGBlip) {
                return ((org.docx4j.com.microsoft.schemas.office.drawing.x2016.SVG.main.CTSVGBlip) v).getEmbed();
            }
            // A DOM element's embed attribute is read in the relationships namespace; an empty
            // value means none.
            if (v instanceof Element) {
                String id = ((Element) v).getAttributeNS(
                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed");
                if (!id.isEmpty()) {
                    return id;
                }
            }
        }
        return null;
    }

    /** A relationship's target part; null without a host, an id or relationships. */
    private static Part related(Part host, String rId) {
        // Any missing piece gives null rather than an exception.
        if (host == null || rId == null || rId.isEmpty() || host.getRelationshipsPart(false) == null) {
            return null;
        }
        return host.getRelationshipsPart(false).getPart(rId);
    }

    // ---- alternate-content resolution ---------------------------------------

    /**
     * The alternate content the part already resolved inside this container:
     * its branches are compared at the address it held.
     */
    private void resolvedAlternateContent(List<Object> items, String prefix, Story story) {
        if (items.isEmpty() || !(story.part instanceof JaxbXmlPart)) {
            return;
        }
        // docx4j keeps mc:AlternateContent in the tree and splices nothing at load.
        List<ResolvedAlternateContent> records = java.util.Collections.emptyList();
        if (records.isEmpty()) {
            return;
        }
        Object first = unwrap(items.get(0));
        Object owner = first instanceof Child ? ((Child) first).getParent() : null;
        if (owner == null) {
            return;
        }
        String here = McSplice.address(owner);
        for (ResolvedAlternateContent r : records) {
            if (r.getBranch() != null && here.equals(r.getAddress())) {
                compareBranches(r.getElement(), prefix + "/" + r.getIndex());
            }
        }
    }

    /**
     * Warns when another branch of the alternate content has text that differs
     * from the selected branch's; the warning names the selected branch.
     */
    private void compareBranches(AlternateContent ac, String address) {
        // Nothing is compared when warnings are off.
        if (!options.isWarnings()) {
            return;
        }
        // No selected branch means nothing to compare against.
        Object selected = McSelection.selectedBranch(McPurpose.TEXT, ac);
        if (selected == null) {
            return;
        }
        String mine = normalized(selected);
        if (mine.isEmpty()) {
            return; // a branch without text has nothing to compare
        }
        // Every choice plus the fallback are candidates; the selected one is skipped by identity.
        List<Object> branches = new ArrayList<>(ac.getChoice());
        if (ac.getFallback() != null) {
            branches.add(ac.getFallback());
        }
        // The first other branch whose non-empty text differs raises the warning; branches without
        // text are skipped.
        for (Object other : branches) {
            if (other == selected) {
                continue;
            }
            String theirs = normalized(other);
            if (!theirs.isEmpty() && !theirs.equals(mine)) {
                // The warning names the selected branch: a choice by its Requires value, otherwise
                // the fallback.
                String branch = selected instanceof AlternateContent.Choice
                        ? "mc:Choice Requires=\"" + ((AlternateContent.Choice) selected).getRequires() + "\""
                        : "mc:Fallback";
                warn("mce.branches_differ", address, branch);
                return;
            }
        }
    }

    /** A branch's text, normalized. */
    private static String normalized(Object branch) {
        StringBuilder sb = new StringBuilder();
        // Collects WordprocessingML, math and DrawingML run text in field order.
        walk(branch, 0, new Visitor() {
            @Override
            public boolean item(Object item) {
                Object v = unwrap(item);
                if (v instanceof Text && "t".equals(name(item))) {
                    sb.append(((Text) v).getValue());
                } else if (v instanceof CTText) {
                    sb.append(((CTText) v).getValue());
                } else if (v instanceof CTRegularTextRun) {
                    sb.append(((CTRegularTextRun) v).getT());
                }
                return true;
            }
        });
        // Texts.normalize evens out differences that don't count before the comparison.
        return Texts.normalize(sb.toString());
    }

    // ---- parts: headers, footers, notes -------------------------------------

    private void warn(String kind, String address, String branch) {
        // Builds a warning without part or content type.
        warn(new TextWarning(kind, address, branch));
    }

    private void warn(TextWarning w) {
        // The set decides by equality: a second equal warning is dropped.
        if (warned.add(w)) {
            warnings.add(w);
        }
    }

    private void notRead(String anchor, Part part, String what, Exception e) {
        // The failure is logged with its message; the warning carries only the anchor and the part
        // name.
        log.warn("Couldn't read " + what + " at " + anchor + (e == null ? "" : ": " + e.getMessage()));
        warn(new TextWarning("content.not_read", anchor, null, null, partName(part)));
    }

    private static String partName(Part part) {
        // Null when the part or its name is missing.
        return part != null && part.getPartName() != null ? part.getPartName().getName() : null;
    }

    /**
     * The main blocks with their headers and footers: per section, the
     * headers shown (a type not referenced inherits the previous section's),
     * then the section's blocks, then its footers. A part is read once,
     * whatever the number of referencing sections.
     */
    private void sectionsWithHeaders(MainDocumentPart main, List<SectPr> sections, List<TextBlock> mainBlocks,
                                     boolean headers, boolean footers, List<TextBlock> out) {
        // Even and odd headers are shown only when the settings ask for them.
        boolean evenAndOdd = false;
        DocumentSettingsPart settings = main.getDocumentSettingsPart();
        if (settings != null && settings.getJaxbElement() != null
                && settings.getJaxbElement().getEvenAndOddHeaders() != null) {
            evenAndOdd = settings.getJaxbElement().getEvenAndOddHeaders().isVal();
        }
        // Header and footer ids resolve through the main part's relationships.
        RelationshipsPart rels = main.getRelationshipsPart(false);
        // Relationship ids already read, so a part shared by sections is read only once.
        Set<String> emitted = new LinkedHashSet<>();
        // The latest id per type, carried across sections: section 2 with only a default header
        // still shows section 1's first-page header when it has a title page.
        Map<HdrFtrRef, String> lastHeader = new HashMap<>();
        Map<HdrFtrRef, String> lastFooter = new HashMap<>();
        // Index of the next main block to place.
        int b = 0;
        for (int s = 0; s < sections.size(); s++) {
            SectPr sectPr = sections.get(s);
            // The section's own references; a reference of a type already carried replaces it.
            Map<HdrFtrRef, String> ownHeaders = new HashMap<>();
            Map<HdrFtrRef, String> ownFooters = new HashMap<>();
            boolean titlePg = false;
            if (sectPr != null) {
                for (CTRel ref : sectPr.getEGHdrFtrReferences()) {
                    if (ref instanceof HeaderReference) {
                        ownHeaders.put(((HeaderReference) ref).getType(), ref.getId());
                    } else if (ref instanceof FooterReference) {
                        ownFooters.put(((FooterReference) ref).getType(), ref.getId());
                    }
                }
                // A title page adds the first-page type to the types shown.
                titlePg = sectPr.getTitlePg() != null && sectPr.getTitlePg().isVal();
            }
            lastHeader.putAll(ownHeaders);
            lastFooter.putAll(ownFooters);
            // The types shown in this section: first page, default, even pages.
            List<HdrFtrRef> shown = new ArrayList<>();
            if (titlePg) {
                shown.add(HdrFtrRef.FIRST);
            }
            shown.add(HdrFtrRef.DEFAULT);
            if (evenAndOdd) {
                shown.add(HdrFtrRef.EVEN);
            }
            // Headers of the shown types go before the section's blocks, in the order first,
            // default, even.
            if (headers) {
                for (HdrFtrRef type : shown) {
                    headerOrFooter(rels, lastHeader.get(type), TextBlock.Story.HEADER, emitted, out);
                }
            }
            // This section's blocks; the last section takes any remaining.
            while (b < mainBlocks.size() && mainBlocks.get(b).section <= s) {
                // Blocks are placed while their section stamp is at most this section's index:
                // with sections 0 and 1, blocks stamped 0 go after the first section's headers.
                out.add(mainBlocks.get(b++));
            }
            // The last section also takes any blocks left over.
            if (s == sections.size() - 1) {
                while (b < mainBlocks.size()) {
                    out.add(mainBlocks.get(b++));
                }
            }
            // Footers follow the section's blocks in the same type order as the headers.
            if (footers) {
                for (HdrFtrRef type : shown) {
                    headerOrFooter(rels, lastFooter.get(type), TextBlock.Story.FOOTER, emitted, out);
                }
            }
        }
    }

    private void headerOrFooter(RelationshipsPart rels, String rId, TextBlock.Story kind, Set<String> emitted, List<TextBlock> out) {
        // A missing id, missing relationships or an id already read adds nothing.
        if (rId == null || rels == null || !emitted.add(rId)) {
            return;
        }
        // A relationship to anything but a header or footer part adds nothing.
        Part part = rels.getPart(rId);
        Object content = null;
        if (part instanceof HeaderPart) {
            content = ((HeaderPart) part).getJaxbElement();
        } else if (part instanceof FooterPart) {
            content = ((FooterPart) part).getJaxbElement();
        }
        if (content == null) {
            return;
        }
        // The address uses the relationship id, e.g. header:rId7/0 for the header's first
        // paragraph.
        String prefix = root + (kind == TextBlock.Story.HEADER ? "header:" : "footer:") + rId;
        Story story = new Story(kind, prefix, part);
        // Each part gets a fresh story with no section list, so its blocks are stamped section 0.
        blocks(blockItems(content), prefix, story, out);
    }

    private void notes(List<CTFtnEdn> notes, Map<String, Integer> numbers, String type, Part part, List<TextBlock> out) {
        // Without a notes part or any reference, no notes are read.
        if (notes == null || numbers.isEmpty()) {
            return;
        }
        // Notes are looked up by id; a note without an id can't be referenced.
        Map<String, CTFtnEdn> byId = new HashMap<>();
        for (CTFtnEdn note : notes) {
            if (note.getId() != null) {
                byId.put(note.getId().toString(), note);
            }
        }
        // Notes go out in the order of their first reference in the main story, not the order in
        // the part.
        for (Map.Entry<String, Integer> e : numbers.entrySet()) {
            CTFtnEdn note = byId.get(e.getKey());
            if (note == null || (note.getType() != null && !"normal".equals(note.getType().value()))) {
                continue; // separators and the like are not content
            }
            // The address is the note type and id, e.g. footnote:2/0.
            String prefix = root + type + ":" + e.getKey();
            // The story kind comes from the type string, FOOTNOTE or ENDNOTE.
            Story story = new Story(TextBlock.Story.valueOf(type.toUpperCase(Locale.ROOT)), prefix, part);
            story.noteType = type;
            story.noteNumber = e.getValue();
            story.noteId = e.getKey();
            List<TextBlock> blocks = new ArrayList<>();
            blocks(note.getContent(), prefix, story, blocks);
            // A note that yields no blocks adds nothing.
            if (blocks.isEmpty()) {
                continue;
            }
            // A note without its own reference mark gets one at the start of
            // its first paragraph.
            boolean marked = false;
            for (TextBlock b : blocks) {
                for (TextRun r : b.runs) {
                    if (r.kind == TextRun.Kind.NOTE_MARK) {
                        marked = true;
                    }
                }
            }
            // Without its own mark, the first paragraph block gets one at position 0; a note whose
            // blocks are all tables gets none.
            if (!marked) {
                for (TextBlock b : blocks) {
                    if (b.kind != TextBlock.Kind.PARAGRAPH) {
                        continue;
                    }
                    TextRun mark = new TextRun(TextRun.Kind.NOTE_MARK, "", null);
                    mark.noteType = type;
                    mark.noteNumber = e.getValue();
                    mark.noteId = e.getKey();
                    b.runs.add(0, mark);
                    break;
                }
            }
            // Blocks already carrying a note type, e.g. from text boxes, keep it; the rest take
            // this note's.
            for (TextBlock b : blocks) {
                if (b.noteType != null) {
                    continue;
                }
                b.noteType = type;
                b.noteNumber = e.getValue();
                b.noteId = e.getKey();
            }
            out.addAll(blocks);
        }
    }

    /**
     * The anchored comments, with their dates (UTC dates from the comment ids
     * and extensible parts where present), their resolution and their reply
     * threads from the extended comments part.
     */
    private void comments(MainDocumentPart main, Map<String, TextComment> out) {
        // Without a comments part nothing is read.
        CommentsPart part = main.getCommentsPart();
        if (part == null || part.getJaxbElement() == null) {
            return;
        }
        // Extended comment data by paragraph id, uppercased so case differences between parts
        // still match.
        Map<String, CTCommentEx> extended = new HashMap<>();
        CommentsExtendedPart ext = main.getCommentsExtendedPart();
        if (ext != null && ext.getJaxbElement() != null) {
            for (CTCommentEx ex : ext.getJaxbElement().getCommentEx()) {
                if (ex.getParaId() != null) {
                    extended.put(ex.getParaId().toUpperCase(Locale.ROOT), ex);
                }
            }
        }
        // Read once for all comments.
        Map<String, XMLGregorianCalendar> dateUtcByParaId = commentDatesUtc(main);
        // Paragraph id to comment id, used to turn parent paragraph ids into comment ids.
        Map<String, String> idByParaId = new HashMap<>();
        // Only comments anchored somewhere in the document are read.
        Set<String> anchored = anchoredComments(main);
        for (Comments.Comment c : part.getJaxbElement().getComment()) {
            // A comment the plan removes is left out.
            if (plan != null && plan.removesComment(c.getId())) {
                continue;
            }
            // A comment without an id gets the empty string, matched against the anchored ids like
            // any other.
            String id = c.getId() == null ? "" : c.getId().toString();
            if (!anchored.contains(id)) {
                continue;
            }
            TextComment comment = new TextComment(id);
            comment.author = c.getAuthor();
            comment.initials = c.getInitials();
            String prefix = root + "comment:" + id;
            // A comment's blocks get addresses under comment:id.
            blocks(c.getContent(), prefix, new Story(TextBlock.Story.COMMENT, prefix, part), comment.blocks);
            // The comment's last paragraph id is its identity in the extended and UTC date data.
            String paraId = lastParaId(c.getContent());
            // The UTC date from the extensible part is passed to RevisionDates with the local
            // date.
            comment.date = RevisionDates.text(c.getDate(),
                    paraId == null ? null : dateUtcByParaId.get(paraId.toUpperCase(Locale.ROOT)));
            if (paraId != null) {
                idByParaId.put(paraId.toUpperCase(Locale.ROOT), id);
                CTCommentEx ex = extended.get(paraId.toUpperCase(Locale.ROOT));
                if (ex != null) {
                    // done counts as resolved when it is "1" or "true".
                    comment.resolved = "1".equals(ex.getDone()) || "true".equals(ex.getDone());
                    comment.parentId = ex.getParaIdParent(); // a paraId, turned into a comment id below
                }
            }
            out.put(id, comment);
        }
        // Replies onto their parents; an unknown parent leaves a flat comment.
        for (TextComment comment : out.values()) {
            if (comment.parentId == null) {
                continue;
            }
            // A parent not found among the read comments leaves parentId null.
            String parent = idByParaId.get(comment.parentId.toUpperCase(Locale.ROOT));
            comment.parentId = parent;
            // Replies are added in the order of the comments map, that is, the order of the
            // comments part.
            if (parent != null && out.get(parent) != null) {
                out.get(parent).replies.add(comment);
            }
        }
    }

    /**
     * The ids of comments referenced or started in the main story, its headers,
     * footers, footnotes and endnotes.
     */
    private static Set<String> anchoredComments(MainDocumentPart main) {
        // Collects comment ids from references and range starts in the document, headers, footers
        // and note lists.
        Set<String> ids = new HashSet<>();
        List<Object> roots = new ArrayList<>();
        roots.add(main.getJaxbElement());
        RelationshipsPart rels = main.getRelationshipsPart(false);
        if (rels != null) {
            for (org.docx4j.relationships.Relationship rel : rels.getRelationships().getRelationship()) {
                // External relationships are skipped; other parts are added only when they are
                // headers, footers or note parts.
                Part p = "External".equals(rel.getTargetMode()) ? null : rels.getPart(rel);
                if (p instanceof org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart) {
                    roots.add(((org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart) p).getJaxbElement());
                } else if (p instanceof org.docx4j.openpackaging.parts.WordprocessingML.FooterPart) {
                    roots.add(((org.docx4j.openpackaging.parts.WordprocessingML.FooterPart) p).getJaxbElement());
                } else if (p instanceof org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart) {
                    roots.add(((org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart) p).getJaxbElement().getFootnote());
                } else if (p instanceof org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart) {
                    roots.add(((org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart) p).getJaxbElement().getEndnote());
                }
            }
        }
        // The callback only collects ids; it returns null for every object.
        TraversalUtil.CallbackImpl anchors = new TraversalUtil.CallbackImpl() {
            @Override
            public List<Object> apply(Object o) {
                Object v = unwrap(o);
                // A comment counts as anchored by either a reference or a range start.
                java.math.BigInteger id = v instanceof R.CommentReference
                        ? ((R.CommentReference) v).getId()
                        : v instanceof CommentRangeStart ? ((CommentRangeStart) v).getId() : null;
                if (id != null) {
                    ids.add(id.toString());
                }
                return null;
            }
        };
        // Null roots are skipped, e.g. a header part with no content.
        for (Object root : roots) {
            if (root != null) {
                org.docx4j.jaxb.McTraversal.traverse(root, anchors, org.docx4j.jaxb.McMode.ALL);
            }
        }
        return ids;
    }

    /** paraId (uppercase) to dateUtc, joining the durable ids of the two parts. */
    private static Map<String, javax.xml.datatype.XMLGregorianCalendar> commentDatesUtc(MainDocumentPart main) {
        // Empty unless both the comment ids part and the extensible part are there with content.
        Map<String, javax.xml.datatype.XMLGregorianCalendar> out = new HashMap<>();
        org.docx4j.openpackaging.parts.WordprocessingML.CommentsExtensiblePart extensible =
                org.docx4j.openpackaging.parts.WordprocessingML.CommentsExtensiblePart.of(main);
        if (main.getCommentsIdsPart() == null || main.getCommentsIdsPart().getJaxbElement() == null
                || extensible == null
                || extensible.getJaxbElement() == null) {
            return out;
        }
        // The durable id is the link between the two parts; keys are uppercased on both sides.
        Map<String, javax.xml.datatype.XMLGregorianCalendar> byDurableId = new HashMap<>();
        for (org.docx4j.w16cex.CTCommentExtensible ce :
                extensible.getJaxbElement().getCommentExtensible()) {
            if (ce.getDurableId() != null && ce.getDateUtc() != null) {
                byDurableId.put(ce.getDurableId().toUpperCase(Locale.ROOT), ce.getDateUtc());
            }
        }
        // Each paragraph id maps to the UTC date of its durable id; ids without a date are left
        // out.
        for (org.docx4j.w16cid.CTCommentId ci : main.getCommentsIdsPart().getJaxbElement().getCommentId()) {
            if (ci.getParaId() != null && ci.getDurableId() != null) {
                javax.xml.datatype.XMLGregorianCalendar utc = byDurableId.get(
                        ci.getDurableId().toUpperCase(Locale.ROOT));
                if (utc != null) {
                    out.put(ci.getParaId().toUpperCase(Locale.ROOT), utc);
                }
            }
        }
        return out;
    }

    /** The last paraId in the content: the comment's identity in the threads. */
    private static String lastParaId(List<Object> content) {
        // The last paragraph with an id wins; alternate content is searched in its TEXT branch.
        String id = null;
        for (Object o : content) {
            Object v = unwrap(o);
            if (v instanceof P && ((P) v).getParaId() != null) {
                id = ((P) v).getParaId();
            } else if (v instanceof org.docx4j.mce.AlternateContent) {
                // An id inside alternate content replaces an earlier one only when found.
                String inner = lastParaId(McSelection.select(McPurpose.TEXT, (org.docx4j.mce.AlternateContent) v));
                if (inner != null) {
                    id = inner;
                }
            }
        }
        return id;
    }

    /** Whether the view removes an item: by the plan, or without one by its revision holder. */
    boolean removes(Object item) {
        // A plan decides everything when present.
        if (plan != null) {
            return plan.removes(item);
        }
        // Without a plan only planless non-markup readings remove anything.
        if (mode != Mode.PLANLESS || view == TextView.MARKUP) {
            return false;
        }
        // Only revision holders can be removed without a plan.
        CTTrackChange holder = revisionHolder(item);
        if (holder == null) {
            return false;
        }
        // The same insertion test as holderState().
        boolean ins = item instanceof JAXBElement
                ? isInsertionName(((JAXBElement<?>) item).getName().getLocalPart())
                : unwrap(item) instanceof RunIns;
        // Accepted view removes deletions; the other non-markup views remove insertions.
        return ins != (view == TextView.ACCEPTED);
    }

    /** Containers the plan unwraps: their content joins the view. */
    private boolean unwraps(Object item) {
        // Without a plan nothing is unwrapped, so controls are read with their bindings and
        // placeholders.
        return plan != null && plan.unwraps(item);
    }

    /** Whether the plan removes the paragraph's mark; false without a plan. */
    private boolean joinsNext(P p) {
        // Without a plan no paragraphs join.
        return plan != null && plan.removesMark(p);
    }

    /** A paragraph's properties in the view. */
    private PPr viewPPr(P p) {
        // The plan may give a paragraph different properties, e.g. a property change rolled back;
        // without one the paragraph's own properties.
        return plan != null ? plan.paragraphPropertiesOf(p) : p.getPPr();
    }

    /** The revision holder an item is: an insertion, a deletion or a tracked run change. */
    static CTTrackChange revisionHolder(Object item) {
        // Insertions, deletions and tracked run changes; anything else, JAXBElement wrapped or
        // not, gives null.
        Object v = unwrap(item);
        if (v instanceof RunIns || v instanceof RunDel || v instanceof RunTrackChange) {
            return (CTTrackChange) v;
        }
        return null;
    }

    /** The run-level items of a container, null for anything else. */
    private static List<Object> runItemsOf(Object v) {
        // Each holder type exposes its children through its own getter.
        if (v instanceof RunIns) {
            return ((RunIns) v).getCustomXmlOrSmartTagOrSdt();
        }
        if (v instanceof RunDel) {
            return ((RunDel) v).getCustomXmlOrSmartTagOrSdt();
        }
        if (v instanceof RunTrackChange) {
            return ((RunTrackChange) v).getAccOrBarOrBox();
        }
        if (v instanceof P.Hyperlink) {
            return ((P.Hyperlink) v).getContent();
        }
        if (v instanceof CTSmartTagRun) {
            return ((CTSmartTagRun) v).getContent();
        }
        if (v instanceof CTCustomXmlRun) {
            return ((CTCustomXmlRun) v).getContent();
        }
        if (v instanceof P.Bdo) {
            return ((P.Bdo) v).getContent();
        }
        if (v instanceof P.Dir) {
            return ((P.Dir) v).getContent();
        }
        // Any other content accessor except a paragraph gives its content, so a paragraph nested
        // in run content isn't read as runs.
        if (v instanceof ContentAccessor && !(v instanceof P)) {
            return ((ContentAccessor) v).getContent();
        }
        return null;
    }

    /** A block container's items, for the engine. */
    private static List<Object> blockItems(Object v) {
        // A document gives its body's content when it has a body; any other object gives null.
        if (v instanceof Body) {
            return ((Body) v).getContent();
        }
        if (v instanceof Hdr) {
            return ((Hdr) v).getContent();
        }
        if (v instanceof Ftr) {
            return ((Ftr) v).getContent();
        }
        if (v instanceof CTFtnEdn) {
            return ((CTFtnEdn) v).getContent();
        }
        if (v instanceof Comments.Comment) {
            return ((Comments.Comment) v).getContent();
        }
        if (v instanceof Tc) {
            return ((Tc) v).getContent();
        }
        if (v instanceof CTTxbxContent) {
            return ((CTTxbxContent) v).getContent();
        }
        if (v instanceof CTCustomXmlBlock) {
            return ((CTCustomXmlBlock) v).getContent();
        }
        if (v instanceof CTCustomXmlRow) {
            return ((CTCustomXmlRow) v).getContent();
        }
        if (v instanceof CTCustomXmlCell) {
            return ((CTCustomXmlCell) v).getContent();
        }
        if (v instanceof Document && ((Document) v).getBody() != null) {
            return ((Document) v).getBody().getContent();
        }
        return null;
    }

    /** Items with no textual content of their own (range markers, proofing). */
    private static boolean isMarker(Object item) {
        // Matches by name: any range start or end, e.g. commentRangeStart, plus bookmarks,
        // permissions and proofing errors.
        String name = name(item);
        return name.endsWith("RangeStart") || name.endsWith("RangeEnd")
                || "bookmarkStart".equals(name) || "bookmarkEnd".equals(name)
                || "permStart".equals(name) || "permEnd".equals(name)
                || "proofErr".equals(name);
    }

    /** <w:showingPlcHdr/>: the control shows its placeholder text. */
    private static boolean showingPlaceholder(SdtPr sdtPr) {
        // Without properties no placeholder is shown.
        if (sdtPr == null) {
            return false;
        }
        for (Object o : sdtPr.getRPrOrAliasOrLock()) {
            if (o instanceof JAXBElement && "showingPlcHdr".equals(((JAXBElement<?>) o).getName().getLocalPart())) {
                Object v = ((JAXBElement<?>) o).getValue();
                // A value that isn't a BooleanDefaultTrue counts as on; the first showingPlcHdr
                // found decides.
                return !(v instanceof BooleanDefaultTrue) || ((BooleanDefaultTrue) v).isVal();
            }
        }
        return false;
    }

    /** w:customMarkFollows: the reference has a custom mark instead of a number. */
    private static boolean customMarkFollows(CTFtnEdnRef ref) {
        // Read by reflection like the other Boolean attributes.
        return written(ref, "customMarkFollows");
    }

    /** Whether a Boolean attribute field is set to true, read by reflection. */
    private static boolean written(Object o, String attribute) {
        // Reads a Boolean field of the object's own class; getDeclaredField doesn't look at
        // superclasses.
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(attribute);
            f.setAccessible(true);
            // Only Boolean.TRUE counts; a null or missing field, or any failure, gives false.
            return Boolean.TRUE.equals(f.get(o));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private boolean isHiddenRun(R r, P p) {
        // The run's own vanish decides first.
        RPr rPr = r.getRPr();
        if (rPr != null && rPr.getVanish() != null) {
            return rPr.getVanish().isVal(); // direct formatting decides even when off
        }
        // Without direct formatting the run's styles decide; without a resolver the run is
        // visible.
        RPr style = styleRPr(r, p);
        return style != null && style.getVanish() != null && style.getVanish().isVal();
    }

    /**
     * The text formatting of a run, from direct formatting and styles; bold,
     * italic, strike and monospace that the paragraph's style already gives
     * every run are not marked.
     */
    private TextRun formatOf(R r, P p) {
        // Combines direct formatting, the run's styles and the paragraph style alone.
        RPr own = r.getRPr();
        RPr styles = styleRPr(r, p);
        // The paragraph style's run properties are used to leave out what every run of the
        // paragraph shares.
        RPr paragraph = paragraphStyleRPr(p);
        // A template run holding only format flags, later copied into text runs.
        TextRun f = new TextRun(TextRun.Kind.TEXT, "", null);
        // Bold when the run's own formatting or styles turn it on and the paragraph style doesn't:
        // in a bold heading style, bold runs are not marked.
        f.bold = on(own == null ? null : own.getB(), styles == null ? null : styles.getB())
                && !on(null, paragraph == null ? null : paragraph.getB());
        f.italic = on(own == null ? null : own.getI(), styles == null ? null : styles.getI())
                && !on(null, paragraph == null ? null : paragraph.getI());
        f.strike = (on(own == null ? null : own.getStrike(), styles == null ? null : styles.getStrike())
                || on(own == null ? null : own.getDstrike(), styles == null ? null : styles.getDstrike()))
                && !on(null, paragraph == null ? null : paragraph.getStrike())
                && !on(null, paragraph == null ? null : paragraph.getDstrike());
        // A monospace run in a paragraph whose style isn't monospace.
        f.monospace = isMonospace(runFont(r, p))
                && !isMonospace(asciiFont(paragraph));
        // Caps carry no paragraph-style exclusion.
        f.caps = on(own == null ? null : own.getCaps(), styles == null ? null : styles.getCaps());
        // Small caps count only without caps, so a run with both shows caps.
        f.smallCaps = !f.caps
                && on(own == null ? null : own.getSmallCaps(), styles == null ? null : styles.getSmallCaps());
        // Direct formatting decides first, then the styles.
        CTVerticalAlignRun vertAlign = own != null && own.getVertAlign() != null
                ? own.getVertAlign() : (styles == null ? null : styles.getVertAlign());
        // Only superscript and subscript are recorded; baseline leaves the field unset.
        if (vertAlign != null && vertAlign.getVal() == STVerticalAlignRun.SUPERSCRIPT) {
            f.verticalAlignment = TextRun.VerticalAlignment.SUPERSCRIPT;
        }
        if (vertAlign != null && vertAlign.getVal() == STVerticalAlignRun.SUBSCRIPT) {
            f.verticalAlignment = TextRun.VerticalAlignment.SUBSCRIPT;
        }
        if (f.caps || f.smallCaps) {
            f.language = language(own, styles); // capitalization depends on the language
        }
        return f;
    }

    /**
     * The language of a run: its own, its styles', or else the document's
     * theme font language (en-US when none is declared).
     */
    private String language(RPr own, RPr styles) {
        // The run's own language first, then its styles'.
        String lang = lang(own == null ? null : own.getLang());
        if (lang == null) {
            lang = lang(styles == null ? null : styles.getLang());
        }
        if (lang != null) {
            return lang;
        }
        // The theme language is read once and cached; en-US stands in when none is declared.
        if (themeFontLang == null) {
            DocumentSettingsPart settings = pkg == null || pkg.getMainDocumentPart() == null ? null
                    : pkg.getMainDocumentPart().getDocumentSettingsPart();
            String theme = settings == null || settings.getJaxbElement() == null ? null
                    : lang(settings.getJaxbElement().getThemeFontLang());
            themeFontLang = theme == null ? "en-US" : theme;
        }
        return themeFontLang;
    }

    /** The declared language value, trimmed; null for a missing or blank one. */
    private static String lang(org.docx4j.wml.CTLanguage l) {
        // Surrounding whitespace is trimmed; a blank value counts as missing.
        return l == null || l.getVal() == null || l.getVal().trim().isEmpty()
                ? null : l.getVal().trim();
    }

    /** On/off formatting: a present element decides, an absent one defers to the styles. */
    private static boolean on(BooleanDefaultTrue own, BooleanDefaultTrue styles) {
        // A present element decides even when off: own false gives false whatever the styles say.
        if (own != null) {
            return own.isVal();
        }
        return styles != null && styles.isVal();
    }

    /** <w:rFonts w:ascii=""/> of the run, or else of its styles. */
    private String runFont(R r, P p) {
        // The run's own ascii font first, then the style font; theme fonts are not resolved.
        String font = asciiFont(r.getRPr());
        return font != null ? font : asciiFont(styleRPr(r, p));
    }

    private RPr styleRPr(R r, P p) {
        // Uses the run's own style reference, if any.
        return styleRPr(r.getRPr() == null ? null : r.getRPr().getRStyle(), p);
    }

    /** The run properties the paragraph's style alone gives. */
    private RPr paragraphStyleRPr(P p) {
        // A null run style gives what the paragraph style alone contributes.
        return styleRPr((RStyle) null, p);
    }

    /**
     * The run properties the character and paragraph styles give, without
     * direct formatting; cached per combination of styles.
     */
    private RPr styleRPr(RStyle rStyleElement, P p) {
        // Without a resolver there are no style properties.
        if (propertyResolver == null) {
            return null;
        }
        // The paragraph's own style id; the plan's view properties are not used here.
        String pStyle = p.getPPr() != null && p.getPPr().getPStyle() != null
                ? p.getPPr().getPStyle().getVal() : null;
        String rStyle = rStyleElement == null ? null : rStyleElement.getVal();
        // String concatenation turns nulls into "null": a paragraph in Heading1 with no run style
        // uses "Heading1|null".
        String key = pStyle + "|" + rStyle;
        // containsKey is used, so a cached null is returned rather than resolved again.
        if (styleRPr.containsKey(key)) {
            return styleRPr.get(key);
        }
        RPr effective = null;
        try {
            // Only the style references go to the resolver: a fresh RPr and PPr holding only the
            // style ids.
            RPr styleOnly = null;
            if (rStyle != null) {
                styleOnly = new RPr();
                styleOnly.setRStyle(rStyleElement); // direct formatting is left out
            }
            PPr pPrStyle = null;
            if (pStyle != null) {
                pPrStyle = new PPr();
                pPrStyle.setPStyle(p.getPPr().getPStyle());
            }
            // The resolver combines the two style chains with the document defaults it applies.
            effective = propertyResolver.getEffectiveRPr(styleOnly, pPrStyle);
        } catch (Exception e) {
            log.debug("Couldn't resolve a run's style properties: " + e.getMessage());
        }
        // The result, null included, is cached for the combination.
        styleRPr.put(key, effective);
        return effective;
    }

    /** <w:vanish/> on the paragraph mark, direct or resolved. */
    private boolean isHiddenMark(PPr pPr) {
        // A vanish written on the mark decides even when off.
        if (pPr != null && pPr.getRPr() != null && pPr.getRPr().getVanish() != null) {
            return pPr.getRPr().getVanish().isVal();
        }
        // Without a resolver only direct formatting counts.
        if (propertyResolver == null) {
            return false;
        }
        // The mark's properties are resolved through the paragraph's styles.
        try {
            RPr effective = propertyResolver.getEffectiveRPr(pPr == null ? null
                    : org.docx4j.model.styles.StyleUtil.apply(pPr.getRPr(), new RPr()), pPr);
            return effective != null && effective.getVanish() != null && effective.getVanish().isVal();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- JAXB helpers --------------------------------------------------------

    static Object unwrap(Object item) {
        // Unwraps one level of JAXBElement.
        return item instanceof JAXBElement ? ((JAXBElement<?>) item).getValue() : item;
    }

    /**
     * Local name of an item: the name of a JAXBElement, or the @XmlRootElement
     * name of its class; "" for none.
     */
    private static final java.util.Map<Class<?>, String> ROOT_NAMES = new java.util.concurrent.ConcurrentHashMap<Class<?>, String>();

    static String name(Object item) {
        if (item instanceof JAXBElement) {
            return ((JAXBElement<?>) item).getName().getLocalPart();
        }
        if (item == null) {
            return "";
        }
        // A class without the annotation caches "".
        return ROOT_NAMES.computeIfAbsent(item.getClass(), new java.util.function.Function<Class<?>, String>() {
            @Override
            public String apply(Class<?> c) {
                XmlRootElement root = c.getAnnotation(XmlRootElement.class);
                return root == null ? "" : root.name();
            }
        });
    }

    // ---- generic walk over the fields of JAXB objects ------------------------

    /** Receives each visited value and item; returning false prunes the subtree. */
    abstract static class Visitor {
        /**
         * Called for each JAXB object before its fields; false skips all its fields.
         */
        boolean enter(Object value) {
            return true;
        }

        /**
         * Called for each field value and list item before descending; false skips that one only.
         */
        boolean item(Object item) {
            return true;
        }
    }

    /**
     * Shared empty array for classes without walkable fields.
     */
    private static final Field[] NONE = new Field[0];
    /**
     * Walkable fields per class, computed once.
     */
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<Class<?>, Field[]>();

    /** Walks a JAXB object's non-simple fields, lists expanded, to a depth of 200. */
    static void walk(Object value, int depth, Visitor visitor) {
        // Non-JAXB values, e.g. strings or DOM elements, stop the walk, as does a depth above 200.
        if (value == null || depth > 200 || !isJaxb(value.getClass())) {
            return;
        }
        // enter() sees the object first and may prune it.
        if (!visitor.enter(value)) {
            return;
        }
        // Fields are visited superclass first, in declaration order.
        for (Field f : fieldsOf(value.getClass())) {
            Object fv;
            try {
                fv = f.get(value);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (fv instanceof List) {
                // The list is copied, so changes to it while its items are visited don't disturb
                // the loop.
                for (Object o : new ArrayList<Object>((List<?>) fv)) {
                    if (!visitor.item(o)) {
                        continue;
                    }
                    walk(unwrap(o), depth + 1, visitor);
                }
            } else if (fv != null && visitor.item(fv)) {
                walk(unwrap(fv), depth + 1, visitor);
            }
        }
    }

    /** The direct children of a JAXB object, lists flattened. */
    static List<Object> children(Object value) {
        // The same fields walk() visits, one level only, with list items flattened in order.
        List<Object> out = new ArrayList<Object>();
        if (value == null || !isJaxb(value.getClass())) {
            return out;
        }
        for (Field f : fieldsOf(value.getClass())) {
            Object fv;
            try {
                fv = f.get(value);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (fv instanceof List) {
                out.addAll((List<?>) fv);
            } else if (fv != null) {
                out.add(fv);
            }
        }
        return out;
    }

    private static boolean isJaxb(Class<?> c) {
        // Only docx4j, pptx4j, xlsx4j and opendope model classes are walked; the packaging classes
        // are left out.
        Package p = c.getPackage();
        // The model packages, but not the packaging classes.
        return p != null
                && (p.getName().startsWith("org.docx4j.")
                        || p.getName().startsWith("org.pptx4j.")
                        || p.getName().startsWith("org.xlsx4j.")
                        || p.getName().startsWith("org.opendope."))
                && !p.getName().startsWith("org.docx4j.openpackaging");
    }

    private static Field[] fieldsOf(Class<?> c) {
        // Builds the class chain from the topmost superclass down, so inherited fields come first.
        return FIELDS.computeIfAbsent(c, k -> {
            List<Class<?>> chain = new ArrayList<Class<?>>();
            for (Class<?> x = k; x != null && x != Object.class; x = x.getSuperclass()) {
                chain.add(0, x);
            }
            List<Field> out = new ArrayList<Field>();
            for (Class<?> x : chain) {
                for (Field f : x.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Static and transient fields and the parent link are skipped; following
                    // parent would walk back up the tree.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || "parent".equals(f.getName())) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    // Simple values can't hold JAXB content: primitives, strings, numbers,
                    // Booleans, enums, dates, QNames and byte arrays are skipped.
                    if (t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t)
                            || t == Boolean.class || t.isEnum()
                            || XMLGregorianCalendar.class.isAssignableFrom(t)
                            || t == javax.xml.namespace.QName.class || t == byte[].class) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                    } catch (RuntimeException e) {
                        continue; // an inaccessible field is skipped
                    }
                    out.add(f);
                }
            }
            // An empty result shares the NONE array.
            return out.isEmpty() ? NONE : out.toArray(NONE);
        });
    }

    /** True for a font family read as monospace. */
    static boolean isMonospace(String font) {
        // Trimmed and lowercased first: " Consolas " matches.
        return font != null && MONOSPACE.contains(font.trim().toLowerCase(Locale.ROOT));
    }

    /** The run's <w:rFonts w:ascii=""/>; theme fonts are not resolved. */
    static String asciiFont(RPr rPr) {
        // No properties, no font.
        if (rPr == null) {
            return null;
        }
        RFonts f = rPr.getRFonts();
        // Only the ascii font is read; the other font slots are not.
        return f == null ? null : f.getAscii();
    }
}
