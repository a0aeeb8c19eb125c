/*
 * Walks one opened Office package and turns content a reader may not see, or may see differently,
 * into findings collected by the shared InspectRun. For a word-processing package it reports
 * active content first, then loads embedded fonts and data bindings and ranks note references,
 * then walks the main body, headers and footers, notes, comments and glossary as stories. Each
 * story runs the same passes for branches, paragraphs, fields, drawings, controls, revisions and
 * collapsed headings. Workbooks and presentations get their own shorter passes. The passes read
 * per-story state (part, storyKind, tocRuns) that story sets, and every finding leaves through add
 * with needs naming the viewing options that would show it. Embedded packages are walked by a new
 * instance one level deeper, and inventory runs last over every part.
 */
package org.docx4j.model.text;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.jaxb.McPurpose;
import org.docx4j.jaxb.McSelection;
import org.docx4j.jaxb.NamespacePrefixMappings;
import org.docx4j.math.CTR;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.model.color.WordColors;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.model.table.CellContext;
import org.docx4j.model.table.TableContext;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.utils.XPathFactoryUtil;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTTblStylePr;
import org.docx4j.wml.LenientInteger;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STHint;
import org.docx4j.wml.STTheme;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The walk over one open package: body text, headers and footers,
 * notes, comments and text boxes, fields, drawings, shapes,
 * alternate-content branches, content controls and bound data,
 * tracked revisions and hidden text, then the inventory taken at
 * the end so every part of the package is accounted for.
 */
final class InspectWalk {
    /** One finding as it is collected. */
    static final class Found {
        /**
         * Finding kind, the chain of package parts that enclose this package, and the part the
         * finding lies in; all three are fixed at construction.
         */
        final String kind;
        final List<String> chain;
        final String part;
        /**
         * path and endPath locate the first and last element of a span, an empty endPath meaning a
         * single element; excerpt is the text shown, subject a key value such as a link target or
         * author, and summary extra detail.
         */
        String path, endPath = "", excerpt, subject, summary = "";
        /**
         * Code-point offsets into the first run's text and into the last run's text; null when the
         * finding is not a span of run text, as for a simple field.
         */
        Integer start, end;
        /**
         * Taken from VISIBLE by kind, so null for kinds not listed there; emitRun may replace it
         * with an override such as INDETERMINATE.
         */
        Visible visible;
        /**
         * A copy of the caller's needs, so add can widen it with the walk's base needs without
         * changing the caller's set.
         */
        final Set<String> needs;
        /**
         * Code points of each run merged into this finding, in order; emitRun rebuilds the excerpt
         * from these whenever a further run joins.
         */
        final List<int[]> texts = new ArrayList<>();
        /**
         * The merge key emitRun compares: the attribute list, the needs as an unordered set, and
         * the visibility override.
         */
        List<Object> attrs;
        /**
         * Paragraph and run index of the last merged run, so emitRun joins only the run at index
         * lastIndex + 1 in the same paragraph; anchor is the element the finding points at.
         */
        Element para, anchor; int lastIndex;
        InspectPackage store;
        /**
         * block is set only for hidden text found in an HTML chunk; parsed records that a chunk
         * was read as HTML.
         */
        Object block; String parsed;
        /**
         * Cells covered by a hidden spreadsheet column.
         */
        List<Element> scope;
        Found(String kind, List<String> chain, String part, String path, String excerpt, Set<String> needs) {
            this.kind = kind; this.chain = chain; this.part = part;
            // Null path and excerpt become empty strings, so later code concatenates and compares
            // them without null checks.
            this.path = path == null ? "" : path; this.excerpt = excerpt == null ? "" : excerpt;
            this.needs = new LinkedHashSet<>(needs); this.visible = VISIBLE.get(kind);
        }
    }

    /** Whether each finding kind is visible to a reader. */
    static final Map<String, Visible> VISIBLE = new HashMap<>();
    static {
        // Kinds for content no reader sees in the rendered document: invisible characters, hidden
        // or off-page shapes, unchosen branches, deleted text, metadata and unused stories.
        for (String k : new String[] {
                "chars.zero_width", "chars.tag", "chars.bidi", "chars.private_use",
                "font.glyph_blank",
                "shape.zero_size", "shape.off_page", "shape.hidden", "smartart.data",
                "text.hidden", "paragraph.hidden",
                "revision.deleted", "revision.moved_from", "mce.branch",
                "story.unused", "sdt.stored_surface", "field.code", "glossary",
                "alt_text.description", "alt_text.title", "alt_text.name",
                "embedded.sheet_hidden", "embedded.sheet_very_hidden",
                "embedded.slide_hidden", "embedded.row_hidden", "embedded.column_hidden",
                "embedded.notes", "properties", "doc_vars", "custom_xml", "people",
                "revision.author", "rsids"}) VISIBLE.put(k, Visible.NO);
        // Kinds that are shown, but in a way a reader may not notice or read as intended, such as
        // text near its background colour or below readable size.
        for (String k : new String[] {
                "text.near_background", "text.tiny", "font.glyph_mismatch", "paragraph.collapsed", "text.formatting_join"}) {
            VISIBLE.put(k, Visible.DIFFERENTLY);
        }
        // Kinds shown to a reader, reported because they hold content outside the body text.
        for (String k : new String[] {
                "hyperlink.web", "comment", "header_footer", "watermark", "note",
                "sdt.placeholder", "chart.cached", "text.web_hidden",
                "altchunk", "object.embedded", "ink", "image.svg_text", "image.metafile_text"}) VISIBLE.put(k, Visible.YES);
        // Kinds that are not document content but active or external behaviour: links out, update
        // triggers, macros, controls, unknown parts and out-of-range values.
        for (String k : new String[] {
                "field.external", "settings.update_fields", "fields.auto_update",
                "fields.print_update", "relationship.external",
                "part.macro", "part.activex",
                "altchunk.script", "altchunk.external_ref",
                "font.embedded", "part.unknown", "value.out_of_range"}) VISIBLE.put(k, Visible.NOT_CONTENT);
    }
    /**
     * Lower-case names compared against a trimmed, lower-cased font name by symbolFont;
     * private-use characters drawn in these fonts are expected and are not reported.
     */
    private static final Set<String> SYMBOL_FONTS = new HashSet<>(Arrays.asList(
            "symbol", "webdings", "wingdings", "wingdings 2", "wingdings 3", "marlett",
            "mt extra", "bookshelf symbol 7", "ms outlook", "ms reference specialty",
            "segoe mdl2 assets", "segoe fluent icons"));
    /** Highlight colour names to the hex they paint. */
    private static final Map<String, String> HIGHLIGHT = new HashMap<>();
    static {
        // Flat list of name and hex pairs, read two at a time into HIGHLIGHT; the names use the
        // w:highlight val spelling, case included, since lookups are exact.
        String[] h = {
                "black", "000000", "blue", "0000FF", "cyan", "00FFFF", "green", "00FF00",
                "magenta", "FF00FF", "red", "FF0000", "yellow", "FFFF00", "white", "FFFFFF",
                "darkBlue", "000080", "darkCyan", "008080", "darkGreen", "008000",
                "darkMagenta", "800080", "darkRed", "800000", "darkYellow", "808000",
                "darkGray", "808080", "lightGray", "C0C0C0"};
        for (int i = 0; i < h.length; i += 2) HIGHLIGHT.put(h[i], h[i + 1]);
    }
    /** Media types not reported as unknown parts. */
    private static final String[] KNOWN_TYPES = {
            "application/vnd.openxmlformats-", "application/vnd.ms-", "image/", "audio/", "video/",
            "text/", "message/rfc822", "application/xml", "application/xhtml+xml",
            "application/rtf", "application/inkml+xml", "font/", "application/x-font",
            "application/pdf", "application/vnd.oasis.opendocument."};
    /**
     * Content type of a WordprocessingML main part; an alternative chunk of this type is opened as
     * a nested package.
     */
    private static final String DOCX_CHUNK = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";
    /**
     * English Metric Units per point; VML lengths in points are multiplied by this to compare with
     * page sizes, which pageSize gives in EMU.
     */
    private static final long EMU_PER_PT = 12700L;
    /**
     * Matches a run of non-digit characters, one space and digits, such as Picture 3 or Text Box
     * 12; a name of this shape is reported only when it stands in for a missing picture
     * description.
     */
    private static final Pattern DEFAULT_NAME = Pattern.compile("[^0-9]+ [0-9]+");
    /** Default background: white. */
    private static final String WHITE = "FFFFFF";
    /**
     * Namespace and local-name pairs passed straight to InspectXml.iter; each named element may
     * carry w:author and w:date for the revision author summary.
     */
    private static final String[] REVISION_MARKS = {
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ins",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "del",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "moveFrom",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "moveTo",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPrChange",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPrChange",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sectPrChange",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblPrChange",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "trPrChange",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tcPrChange",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "numberingChange",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "cellIns",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "cellDel",
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "cellMerge"};
    /**
     * Fields that pull content from outside the document; each yields a field.external finding.
     */
    private static final List<String> EXTERNAL_FIELDS = Arrays.asList("INCLUDETEXT", "INCLUDEPICTURE", "LINK", "IMPORT", "DDE", "DDEAUTO");
    /**
     * Fields that change value when the document is opened, reported as fields.auto_update.
     */
    private static final List<String> OPEN_TRIGGER_FIELDS = Arrays.asList("DATE", "TIME", "SAVEDATE");
    /**
     * Fields refreshed when the document is printed, reported as fields.print_update.
     */
    private static final List<String> PRINT_TRIGGER_FIELDS = Arrays.asList(
            "PAGE", "NUMPAGES", "SECTION", "SECTIONPAGES", "PRINTDATE", "REF", "SEQ");
    /**
     * Index order used as the third key of reachRank, so body references rank ahead of header ones
     * and header ahead of footer; a story not listed gets -1.
     */
    private static final List<String> STORY_ORDER = Arrays.asList("main", "header", "footer");
    private static final int SEPARATOR = -1;
    /**
     * Namespace of the SVG blip extension a picture may carry beside its raster fallback.
     */
    private static final String ASVG = "http://schemas.microsoft.com/office/drawing/2016/SVG/main";

    /**
     * chain lists the parts enclosing this package, empty for the top package; depth counts
     * nesting, and at depth 1 or more chunks and embedded objects are no longer opened.
     */
    private final InspectPackage pkg;
    private final InspectRun run;
    private final List<String> chain;
    private final int depth;
    /**
     * Needs added to every finding of this walk, such as the option that reveals the enclosing
     * chunk or embedded object.
     */
    private final Set<String> baseNeeds;
    /**
     * Name of the package's main part, or null, in which case run only pushes and pops the
     * package.
     */
    private final String main;
    private final Styles styles;
    /**
     * docx4j resolver for effective properties, or null when the package is not a WordprocessingML
     * package or its styles cannot be read; every property lookup then falls back to reading the
     * style XML through Styles.
     */
    private final PropertyResolver resolver;
    /**
     * Identity caches of resolved run, paragraph-mark and paragraph properties; a null result is
     * cached too, so a failed resolution is not retried.
     */
    private final Map<Element, Element> runProps = new IdentityHashMap<>();
    private final Map<Element, Element> markProps = new IdentityHashMap<>();
    private final Map<Element, Element> paragraphProps = new IdentityHashMap<>();
    /**
     * One docx4j table context per table object, created on first use by tableContext.
     */
    private final Map<Object, TableContext> tableContexts = new IdentityHashMap<>();
    /**
     * Created on the first marshal call together with the scratch document that receives
     * marshalled property fragments.
     */
    private Marshaller marshaller;
    private Document scratch;
    /**
     * Loaded once by themeColors; themeColorsRead keeps a failed or absent load from being
     * retried.
     */
    private ThemeColors themeColors;
    private boolean themeColorsRead;
    private final Map<String, String> themeFonts = new HashMap<>();
    /**
     * Part and story kind of the story being walked; story sets them and pageOf, emitRun and the
     * watermark test read them, so they hold only while that story's passes run.
     */
    private String part, storyKind;
    /**
     * Runs inside table-of-contents fields of the current story; contextNeeds adds the toc need
     * for these runs.
     */
    private Set<Element> tocRuns = Collections.emptySet();
    /** Bound content controls whose shown text differs from the bound value. */
    private final Set<Element> stale = Collections.newSetFromMap(new IdentityHashMap<>());
    /** All section definitions, kept to resolve a header to its own page. */
    private final List<Element> sections = new ArrayList<>();
    /**
     * Page background colour from w:background, and whether the settings ask for it to be
     * displayed; pageShown stays false when that setting is absent.
     */
    private String pageColour; private boolean pageShown;

    /**
     * Embedded faces keyed by lower-cased font name, a bar and the embed element name, such as
     * arial|embedBold; facePart maps each face back to the part it was read from.
     */
    private final Map<String, InspectFace> faces = new HashMap<>();
    private final Map<InspectFace, String> facePart = new IdentityHashMap<>();
    /** Characters written per embedded face, one summary a part. */
    private final Map<String, Object[]> usedFaces = new LinkedHashMap<>();
    /** Revision authors: first part, first mark and the dates seen. */
    private final Map<String, Object[]> authors = new LinkedHashMap<>();
    /**
     * Cache for selected, one entry per Choice or Fallback element, false answers included.
     */
    private final Map<Element, Boolean> selected = new IdentityHashMap<>();
    /**
     * Cache for runIndex: per paragraph, its own runs whose displayed text is not empty.
     */
    private final Map<Element, List<Element>> runsWithText = new IdentityHashMap<>();
    /** Image parts already read, so shared media is read once. */
    private final Map<String, Found> images = new HashMap<>();
    /**
     * Per image part with text: the count of placements, the number of text lines and the raster
     * fallback part, in the order imageSummary prints them.
     */
    private final Map<String, Object[]> imageInfo = new HashMap<>();

    /**
     * The styles part is found through the main part's relationships; without a main part or
     * styles part the Styles cascade is empty and only direct formatting counts.
     */
    InspectWalk(InspectPackage pkg, InspectRun run, int depth, Set<String> baseNeeds) {
        this.pkg = pkg; this.run = run; this.chain = pkg.chain; this.depth = depth;
        this.baseNeeds = new LinkedHashSet<>(baseNeeds);
        this.main = pkg.main();
        List<String> st = main == null ? Collections.emptyList() : pkg.byType(main, "/styles");
        this.styles = new Styles(st.isEmpty() ? null : pkg.xml(st.get(0)));
        this.resolver = resolverOf(pkg.pkg);
    }

    /**
     * Every finding leaves through here: the walk's base needs are merged in and the owning
     * package recorded, so findings from a nested package keep their own store.
     */
    private Found add(Found f) {
        f.needs.addAll(baseNeeds); f.store = pkg; run.add(f); return f;
    }
    /**
     * Builds a finding without reporting it; emitRun and formattingJoins collect such findings in
     * groups and report them later through add.
     */
    private Found found(String kind, String part, String path, String excerpt, Set<String> needs, Element anchor) {
        Found f = new Found(kind, chain, part, path, excerpt, needs); f.anchor = anchor; return f;
    }
    private static Set<String> needs(String... n) { return new LinkedHashSet<>(Arrays.asList(n)); }
    /**
     * Returns a new set, so the caller's needs are never changed.
     */
    private static Set<String> plus(Set<String> a, String... more) {
        Set<String> s = new LinkedHashSet<>(a); s.addAll(Arrays.asList(more)); return s;
    }
    /**
     * The one-argument form uses the current part, so it gives a right path only while a story or
     * pass has set part to the element's part.
     */
    private String path(Element e) { return pkg.path(part, e); }
    private String path(String inPart, Element e) { return pkg.path(inPart, e); }
    private String loc(String inPart, String path) { return pkg.location(inPart, path); }

    void run() {
        // The package stays on the run's walking stack for the length of this walk; a nested walk
        // started from here pushes its own package above it.
        run.walking.addLast(pkg);
        if (main != null) {
            String ctype = pkg.contentType(main); ctype = ctype == null ? "" : ctype;
            boolean word = ctype.contains("wordprocessingml") || ctype.contains("ms-word");
            // Active content is reported before any content pass, so macros, ActiveX parts,
            // external links and update-on-open settings come first in the run.
            activeFirst(word);
            // Macro-enabled word-processing main parts use an ms-word content type, so both
            // spellings select the word pass.
            if (word) word();
            else if (ctype.contains("spreadsheetml")) workbook(main);
            else if (ctype.contains("presentationml")) presentation(main);
            // Inventory comes after the content pass, so it can place the early findings still
            // waiting under part and relationship keys and report the remaining parts by type.
            inventory();
        }
        run.walking.removeLast();
    }

    // ---------- word document ----------

    private void word() {
        // A main part that cannot be parsed ends the word pass, but active content and inventory
        // still run in run.
        Element doc = pkg.xml(main); if (doc == null) return;
        List<String> st = pkg.byType(main, "/settings");
        Element settings = st.isEmpty() ? null : pkg.xml(st.get(0));
        // pageShown changes only when the setting is present; without it the page colour counts as
        // not displayed.
        if (settings != null && InspectXml.child(settings, "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                "displayBackgroundShape") != null)
            pageShown = InspectXml.isOn(InspectXml.child(settings,
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "displayBackgroundShape"));
        Element bg = InspectXml.child(doc, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "background");
        // The page colour is resolved through the theme like any other colour; nearBackground uses
        // it in place of white as the last background.
        if (bg != null) pageColour = colour(InspectXml.w(bg, "color"), InspectXml.w(bg, "themeColor"),
                InspectXml.w(bg, "themeTint"), InspectXml.w(bg, "themeShade"));
        // Faces and bindings must be loaded before any story is walked, since fontTests reads
        // faces and contextNeeds reads the stale set.
        loadFaces();
        loadBindings();
        // Headers and footers a section points at, by part, with their kind.
        Map<String, String> used = new LinkedHashMap<>();
        // Every section, inside body paragraphs or at the body end, is kept for pageOf; a part
        // referenced by several sections keeps the kind of the last reference met.
        for (Element sp : InspectXml.iter(doc, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sectPr")) {
            sections.add(sp);
            for (Element ref : refs(sp)) {
                String t = pkg.target(main,
                        InspectXml.attr(ref, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"));
                if (t != null) used.put(t, InspectXml.is(ref, "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "headerReference") ? "header" : "footer");
            }
        }

        // First pass: collect the note and comment references, each note
        // with the needs of its most visible reference.
        Map<String, Set<String>> reach = new HashMap<>();
        Map<String, int[]> reachRank = new HashMap<>();
        Set<String> commentRefs = new HashSet<>();
        // The main body is collected as story main with no base needs, so its references rank
        // ahead of header and footer ones.
        collectReferences(main, doc, "main", reach, reachRank, commentRefs);
        List<String> headersFooters = new ArrayList<>(pkg.byType(main, "/header"));
        headersFooters.addAll(pkg.byType(main, "/footer"));
        for (String p : headersFooters) {
            // used.get gives null for a header or footer no section points at; with a null story
            // collectReferences skips its note references, so a note referenced only from an
            // unused header stays unreached.
            Element x = pkg.xml(p); if (x != null) collectReferences(p, x, used.get(p), reach, reachRank, commentRefs);
        }
        for (String p : pkg.byType(main, "/footnotes")) {
            // Notes pass a null story, so references inside notes never reach other notes; only
            // their comment references are collected.
            if (pkg.xml(p) != null) collectReferences(p, pkg.xml(p), null, reach, reachRank, commentRefs);
        }
        for (String p : pkg.byType(main, "/endnotes")) {
            if (pkg.xml(p) != null) collectReferences(p, pkg.xml(p), null, reach, reachRank, commentRefs);
        }

        // Walked first so its findings come before header and footer ones.
        story(main, doc, needs(), "main"); pkg.done.add(main);
        // The TreeSet gives a stable order by part name.
        for (String p : new TreeSet<>(headersFooters)) {
            Element x = pkg.xml(p); if (x == null) continue;
            if (used.containsKey(p)) {
                // The header_footer finding's needs, already widened by add with the base needs,
                // become the needs of every finding in the story.
                Found f = add(found("header_footer", p, "", text(x),
                        needs("header".equals(used.get(p)) ? "include:headers" : "include:footers"), x));
                story(p, x, new LinkedHashSet<>(f.needs), used.get(p));
            } else {
                // Unused headers and footers are still walked, so hidden content in them is
                // reported, each finding needing never.
                add(found("story.unused", p, "", text(x), needs("never"), x));
                story(p, x, needs("never"), "unused");
            }
            pkg.done.add(p);
        }

        for (String kind : new String[]{"footnote", "endnote"}) {
            for (String p : pkg.byType(main, "/" + kind + "s")) {
                Element x = pkg.xml(p); if (x == null) continue;
                part = p;
                for (Element note : InspectXml.children(x, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", kind)) {
                    // Only normal notes are walked; separator and continuation notes carry a type,
                    // and a missing type counts as normal.
                    String t = InspectXml.w(note, "type"); if (t != null && !t.equals("normal")) continue;
                    String id = InspectXml.w(note, "id");
                    // The key has the same form as in collectReferences: kind, a space, then the
                    // w:id value.
                    Set<String> best = reach.get(kind + " " + id);
                    if (best == null) {
                        // No reference reaches it; it is still walked as unused.
                        add(found("story.unused", p, path(p, note), text(note), needs("never"), note));
                        story(p, note, needs("never"), "unused");
                        continue;
                    }
                    // A reached note needs the notes option plus whatever its best reference
                    // needed, for example a header option or hidden.
                    Set<String> n = needs("notes"); n.addAll(best);
                    add(found("note", p, path(p, note), text(note), n, note));
                    story(p, note, n, "note");
                }
                pkg.done.add(p);
            }
        }

        for (String p : pkg.byType(main, "/comments")) {
            Element x = pkg.xml(p); if (x == null) continue;
            for (Element c : InspectXml.children(x, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "comment")) {
                // A comment counts as used when any collected part holds a commentReference or
                // commentRangeStart with its id, including unused headers and notes.
                if (commentRefs.contains(InspectXml.w(c, "id"))) {
                    Found f = add(found("comment", p, path(p, c), text(c), needs("comments"), c));
                    f.summary = InspectXml.w(c, "author") == null ? "" : InspectXml.w(c, "author");
                    story(p, c, needs("comments"), "comment");
                } else {
                    add(found("story.unused", p, path(p, c), text(c), needs("never"), c));
                    story(p, c, needs("never"), "unused");
                }
            }
            pkg.done.add(p);
        }
        // Each building block becomes one glossary finding and, when it has a body, its own story;
        // blocks need the glossary option.
        for (String p : pkg.byType(main, "/glossaryDocument")) {
            Element x = pkg.xml(p); if (x == null) continue;
            for (Element dp : InspectXml.iter(x, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "docPart")) {
                Element body = InspectXml.child(dp, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "docPartBody");
                add(found("glossary", p, path(p, dp), text(body), needs("include:glossary"), dp));
                if (body != null) story(p, body, needs("include:glossary"), "glossary");
            }
            pkg.done.add(p);
        }
        // Author summaries are made after all stories because walkRevisions fills authors across
        // every part; each finding points at the author's first mark.
        for (Map.Entry<String, Object[]> a : authors.entrySet()) {
            String p = (String) a.getValue()[0]; Element first = (Element) a.getValue()[1];
            @SuppressWarnings("unchecked") List<String> dates = (List<String>) a.getValue()[2];
            Found f = add(found("revision.author", p, path(p, first), a.getKey(),
                    needs("view:markup", "markup_detail"), first));
            f.subject = a.getKey();
            // Dates are compared as strings, so the range is in time order only when all dates
            // share one format, as ISO date-times do.
            if (!dates.isEmpty()) f.summary = Collections.min(dates) + " to " + Collections.max(dates);
        }

        if (settings != null) {
            // The same settings part read at the start of this method.
            String sp = st.get(0);
            Element dv = InspectXml.child(settings, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "docVars");
            // docVars is reported when it has any child element; the docVar values are joined one
            // per line, a missing val giving an empty line.
            if (dv != null && !InspectXml.children(dv).isEmpty()) {
                List<String> vals = new ArrayList<>();
                for (Element d : InspectXml.children(dv, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "docVar"))
                    vals.add(InspectXml.w(d, "val") == null ? "" : InspectXml.w(d, "val"));
                add(found("doc_vars", sp, path(sp, dv), String.join("\n", vals), needs("never"), dv));
            }
            // Places the update-fields finding activeFirst reported early, so it takes its
            // position after the document's stories.
            place(sp + "#updateFields");
            Element rs = InspectXml.child(settings, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rsids");
            if (rs != null) {
                Found f = add(found("rsids", sp, path(sp, rs), "", needs("never"), rs));
                // Only the count of rsid entries is kept, not their values.
                f.summary = String.valueOf(InspectXml.children(rs).size());
            }
        }
        // One font.embedded finding per font part that drew at least one character, with a summary
        // such as Arial: 3 characters.
        for (Map.Entry<String, Object[]> e : usedFaces.entrySet()) {
            Found f = add(found("font.embedded", (String) e.getValue()[0], "", "", needs("never"), null));
            f.subject = (String) e.getValue()[2];
            int n = (Integer) e.getValue()[1];
            f.summary = f.subject + ": " + n + (n == 1 ? " character" : " characters");
        }
        // Out-of-range checks run last, over every WordprocessingML part, including parts no story
        // reached.
        walkRanges();
    }

    /**
     * Applies the out-of-range value tests to every WordprocessingML
     * part of the package, {@code main} first.  Parts that cannot be
     * read are skipped.
     */
    private void walkRanges() {
        // main goes first so its findings lead; the part loop below skips it by name.
        List<String> parts = new ArrayList<>();
        parts.add(main);
        for (String p : pkg.partNames()) {
            // Do not check the same part twice.
            if (p.equals(main)) continue;
            String ctype = pkg.contentType(p);
            // Only XML parts of word-processing content types are checked.
            if (ctype == null || !ctype.endsWith("+xml")) continue;
            if (!ctype.contains("wordprocessingml") && !ctype.contains("ms-word")) continue;
            parts.add(p);
        }
        for (String p : parts) {
            Element root = pkg.xml(p);
            if (root == null) continue;
            // lastRun and lastSummary let a value repeated across adjacent runs be reported once.
            // Example: runs R1, R2 and R3 side by side with the same summary give one finding at
            // R1, since R2 and R3 each compare with the run before them.
            Element lastRun = null; String lastSummary = null;
            // Each entry pairs the offending element with a summary that starts with attribute=,
            // followed by ; value= and the value up to the next semicolon; the substring parsing
            // below relies on that shape.
            for (Object[] f : InspectRanges.findings(root)) {
                Element e = (Element) f[0]; String summary = (String) f[1];
                Element run = ancestor(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
                if (run != null && lastRun != null && summary.equals(lastSummary) && adjacentRuns(lastRun, run)) { lastRun = run; continue; }
                // A finding outside any run clears lastSummary, so it never merges with the next
                // finding.
                lastRun = run; lastSummary = run == null ? null : summary;
                Found found = add(found("value.out_of_range", p, path(p, e), "", needs("never"), e));
                found.summary = summary; String attribute = summary.substring("attribute=".length(), summary.indexOf(';'));
                int v = summary.indexOf("; value=") + "; value=".length();
                // Subject is the enclosing chain joined with >, then the part, a space and
                // attribute=value; with chain [A, B], part P, attribute sz and value 0 it reads
                // A>B>P sz=0.
                found.subject = (chain.isEmpty() ? "" : String.join(">", chain) + ">") + p
                        + " " + attribute + "=" + summary.substring(v, summary.indexOf(';', v));
            }
        }
    }

    /**
     * Starts at e itself, so a w:r passed in returns itself.
     */
    private static Element ancestor(Element e, String ns, String local) {
        for (Element a = e; a != null; a = InspectXml.parent(a)) if (InspectXml.is(a, ns, local)) return a;
        return null;
    }

    /** Two sibling runs with no other run between them. */
    private static boolean adjacentRuns(Element a, Element b) {
        // Runs with different parents, or a run with no parent, are never adjacent; elements other
        // than runs between them, such as bookmarks, do not break adjacency.
        if (a == b || InspectXml.parent(a) == null || InspectXml.parent(a) != InspectXml.parent(b)) return false;
        for (Node n = a.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n == b) return true;
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && InspectXml.is(n, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r")) return false;
        }
        return false;
    }

    /**
     * Header references first, then footer references, each in document order.
     */
    private static List<Element> refs(Element sectPr) {
        List<Element> out = new ArrayList<>(InspectXml.children(sectPr,
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "headerReference"));
        out.addAll(InspectXml.children(sectPr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footerReference"));
        return out;
    }

    /**
     * Ranks note references only for parts walked as a story of known kind; comment references are
     * collected from every part passed in.
     */
    private void collectReferences(String p, Element root, String story,
            Map<String, Set<String>> reach, Map<String, int[]> ranks, Set<String> comments) {
        if (story != null) {
        // part and tocRuns are swapped in because contextNeeds and the property lookups read them,
        // then restored so the caller's story state is untouched.
        String savedPart = part; Set<Element> savedToc = tocRuns; part = p;
        tocRuns = tocSpans(root);
        // References in a header or footer start from the matching include option before any
        // regional needs are added.
        Set<String> base = "header".equals(story) ? needs("include:headers")
                : "footer".equals(story) ? needs("include:footers") : needs();
        for (Element e : InspectXml.iter(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footnoteReference",
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "endnoteReference")) {
            Set<String> n = contextNeeds(e, root, base);
            // A reference inside an unchosen alternate-content branch can never be followed, so it
            // does not reach its note.
            if (n.contains("never")) continue;
            // A reference inside a hidden run needs hidden text shown.
            Element r = InspectXml.ancestor(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
            if (r != null && Boolean.TRUE.equals(InspectXml.on(prop(layers(paragraphOf(r), r), "vanish")))) n.add("hidden");
            String key = (InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footnoteReference")
                    ? "footnote" : "endnote") + " " + InspectXml.w(e, "id");
            // The lowest-ranked reference decides the note's needs.
            int[] rank = reachRank(n, story);
            // Arrays.compare is lexicographic, so rank fields count in order, and an equal rank
            // keeps the first reference seen. Example: [0,0,0,1] from the body beats [0,0,1,1]
            // from a header on the third field.
            int[] was = ranks.get(key);
            if (was != null && Arrays.compare(rank, was) >= 0) continue;
            ranks.put(key, rank); reach.put(key, n);
        }
        part = savedPart; tocRuns = savedToc;
        }
        // Comment references come from every part passed in, whatever its story.
        for (Element e : InspectXml.iter(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "commentReference",
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "commentRangeStart")) {
            comments.add(InspectXml.w(e, "id"));
        }
    }

    /** Fewer non-default needs first, then revision state, then main body before headers and footers. */
    private static int[] reachRank(Set<String> needs, String story) {
        // beyond counts needs outside InspectFinding.DEFAULT_ON, the options a reader must switch
        // on. Example: needs {hidden} in a footer, with hidden not on by default, rank [1, 0, 2,
        // 1].
        int beyond = 0;
        for (String n : needs) if (!InspectFinding.DEFAULT_ON.contains(n)) beyond++;
        // Revision state ranks plain text lowest, then text seen only with insertions shown, then
        // deleted text seen in the original view, then text seen only with markup.
        int revision = needs.contains("view:markup") ? 3
                : needs.contains("view:original") ? 2 : needs.contains("not:original") ? 1 : 0;
        return new int[]{beyond, revision, STORY_ORDER.indexOf(story), needs.size()};
    }

    // ---------- stories, runs, paragraphs ----------

    /** The text a run carries, instruction text included. */
    static String runText(Element r) { return text(r, true); }

    /** The displayed text a run emits (instruction text excluded). */
    static String displayText(Element r) { return text(r, false); }

    /**
     * Reads only direct children of the run, so text boxes inside a drawing in the run are not
     * included; deleted text counts, so a deleted run still yields its words.
     */
    private static String text(Element r, boolean instructions) {
        StringBuilder sb = new StringBuilder();
        for (Node c = r.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c instanceof Element)) continue;
            Element e = (Element) c;
            if (InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "t")) sb.append(e.getTextContent());
            else if (InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "delText")) sb.append(e.getTextContent());
            else if (InspectXml.is(e, "http://schemas.openxmlformats.org/officeDocument/2006/math", "t")) sb.append(e.getTextContent());
            else if (instructions && (InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "instrText")
                    || InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "delInstrText"))) {
                sb.append(e.getTextContent());
            } else if (InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sym")) {
                // An unusable w:sym adds nothing rather than a placeholder.
                int cp = symbol(e); if (cp >= 0) sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }

    /** The code point a w:sym names, or -1 when the attribute is unusable. */
    private static int symbol(Element sym) {
        // The char attribute is hexadecimal, so f020 gives 0xF020; a missing attribute throws on
        // trim and, like bad hex or a value above 0x10FFFF, gives -1.
        String c = InspectXml.w(sym, "char");
        try {
            int cp = Integer.parseInt(c.trim(), 16);
            return Character.isValidCodePoint(cp) ? cp : -1;
        } catch (RuntimeException e) { return -1; }
    }

    /** The paragraph a run physically stands in, by walking up the tree. */
    private static Element paragraphOf(Element r) {
        // The nearest paragraph wins, so a run in a text box belongs to the text box paragraph,
        // not the host paragraph; DrawingML paragraphs count too.
        return InspectXml.ancestor(r, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p",
                "http://schemas.openxmlformats.org/drawingml/2006/main", "p");
    }

    /** Runs whose nearest paragraph is this one, in document order. */
    private List<Element> ownRunsAll(Element p) {
        // iter finds runs at any depth, nested text boxes included; the paragraphOf test drops
        // those, so each run is counted under exactly one paragraph. Math runs are included.
        List<Element> out = new ArrayList<>();
        for (Element r : InspectXml.iter(p, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r",
                "http://schemas.openxmlformats.org/officeDocument/2006/math", "r")) if (paragraphOf(r) == p) out.add(r);
        return out;
    }

    /** The paragraph's own runs outside unchosen alternate-content branches. */
    private List<Element> ownRuns(Element p) {
        // Used where displayed text is built; walkParagraphs uses ownRunsAll instead so runs in
        // unchosen branches are still tested and marked never.
        List<Element> out = new ArrayList<>();
        for (Element r : ownRunsAll(p)) if (!unselectedBetween(r, p)) out.add(r);
        return out;
    }

    /** Displayed text of an element, one line per paragraph. */
    private String text(Element el) {
        // Null gives the empty string, so callers may pass a missing child directly.
        if (el == null) return "";
        // Without paragraphs, the text elements are read directly.
        List<Element> candidates = InspectXml.iter(el, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p");
        if (candidates.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Element t : InspectXml.iter(el, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "t",
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "delText",
                    "http://schemas.openxmlformats.org/officeDocument/2006/math", "t",
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sym")) {
                // Text in an unchosen branch below el is dropped; a branch at or above el does not
                // count, so reading an unchosen branch itself still yields its text.
                if (!unselectedBetween(t, el)) {
                    if (InspectXml.is(t, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sym")) {
                        int cp = symbol(t); if (cp >= 0) sb.appendCodePoint(cp);
                    }
                    else sb.append(t.getTextContent());
                }
            }
            return sb.toString();
        }
        List<String> paras = new ArrayList<>();
        // Every paragraph at any depth gives one line, so a text box's paragraphs appear as lines
        // of their own beside their host's, each run counted once through ownRuns.
        for (Element p : candidates) {
            if (unselectedBetween(p, el)) continue;
            StringBuilder sb = new StringBuilder();
            for (Element r : ownRuns(p)) sb.append(displayText(r));
            paras.add(sb.toString());
        }
        return String.join("\n", paras);
    }

    /** Whether an unchosen alternate-content branch sits between this element and {@code top}. */
    private boolean unselectedBetween(Element el, Element top) {
        // Starts above el, so el being an unchosen branch itself does not count; reaching top ends
        // the search with false.
        for (Element a = InspectXml.parent(el); a != null; a = InspectXml.parent(a)) {
            if (a == top) return false;
            if ((InspectXml.is(a, "http://schemas.openxmlformats.org/markup-compatibility/2006", "Choice")
                    || InspectXml.is(a, "http://schemas.openxmlformats.org/markup-compatibility/2006", "Fallback"))
                    && !selected(a)) return true;
        }
        return false;
    }

    /** Whether an alternate-content branch is the one chosen, cached per branch. */
    private boolean selected(Element branch) {
        Boolean s = selected.get(branch);
        if (s != null) return s;
        Element ac = InspectXml.parent(branch);
        // With the JAXB objects bound to both nodes, McSelection decides; when either is missing
        // the choice is made from the XML alone below.
        Object acObject = ac == null ? null : pkg.jaxb(ac), branchObject = pkg.jaxb(branch);
        if (!(acObject instanceof AlternateContent) || branchObject == null) {
            // The first Choice whose every Requires prefix resolves to an understood namespace is
            // chosen, otherwise the Fallback. Example: Requires="wps" wins when wps maps to an
            // understood URI; a Choice with an empty Requires is skipped.
            Element chosen = null; Set<String> understood = McSelection.understoodNamespaces();
            for (Element c : InspectXml.children(ac, "http://schemas.openxmlformats.org/markup-compatibility/2006", "Choice")) {
                String req = InspectXml.attr(c, null, "Requires"); if (req == null || req.trim().isEmpty()) continue;
                boolean all = true;
                for (String p : req.trim().split("\\s+")) {
                    String uri = c.lookupNamespaceURI(p);
                    // A prefix not declared in scope is looked up in docx4j's table of well-known
                    // prefixes.
                    if (uri == null || uri.isEmpty()) uri = new NamespacePrefixMappings().getNamespaceURI(p);
                    all &= uri != null && !uri.isEmpty() && understood.contains(uri);
                }
                if (all) { chosen = c; break; }
            }
            if (chosen == null) chosen = InspectXml.child(ac, "http://schemas.openxmlformats.org/markup-compatibility/2006", "Fallback");
            // With no matching Choice and no Fallback, chosen stays null and every branch of that
            // group is unselected.
            s = chosen == branch;
        } else s = McSelection.selectedBranch(McPurpose.TEXT, (AlternateContent) acObject) == branchObject;
        selected.put(branch, s); return s;
    }

    /**
     * The passes share part, storyKind and tocRuns set here; walkBranches reports unchosen
     * branches first, and the later passes give anything inside such branches the never need
     * through contextNeeds.
     */
    private void story(String p, Element root, Set<String> needs, String kind) {
        part = p; storyKind = kind; tocRuns = tocSpans(root);
        walkBranches(p, root, needs);

        walkParagraphs(p, root, needs);
        walkFields(p, root, needs);
        walkDrawings(p, root, needs);
        walkControls(p, root, needs);
        walkRevisions(p, root, needs);
        walkCollapsed(p, root, needs);
    }

    /** Runs inside a TOC field, from its begin marker to its end marker. */
    private Set<Element> tocSpans(Element root) {
        // Nested fields are tracked on a stack of {index of the begin run, instruction text}, and
        // instruction text feeds only the innermost open field. Example: a TOC begin in run 0 and
        // its end in run 5 put runs 0 to 5 in the set, field code and result alike.
        List<Element> runs = InspectXml.iter(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
        Set<Element> spans = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object[]> stack = new ArrayList<>();
        for (int i = 0; i < runs.size(); i++) for (Element c : InspectXml.children(runs.get(i))) {
            if (InspectXml.is(c, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldChar")) {
                String t = InspectXml.w(c, "fldCharType");
                if ("begin".equals(t)) stack.add(new Object[] { i, new StringBuilder() });
                else if ("end".equals(t) && !stack.isEmpty()) {
                    Object[] f = stack.remove(stack.size() - 1);
                    String[] words = f[1].toString().trim().split("\\s+");
                    // Only the first word of the instruction is tested, case-insensitively, so TOC
                    // \o counts and a PAGEREF nested in the result does not.
                    if (words.length > 0 && words[0].toUpperCase(Locale.ROOT).equals("TOC"))
                        spans.addAll(runs.subList((Integer) f[0], i + 1));
                }
            } else if (InspectXml.is(c, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "instrText")
                    || InspectXml.is(c, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "delInstrText")) {
                if (!stack.isEmpty()) ((StringBuilder) stack.get(stack.size() - 1)[1]).append(c.getTextContent());
            }
        }
        return spans;
    }

    /** Needs a region adds on top of what it sits in. */
    private Set<String> contextNeeds(Element el, Element top, Set<String> needs) {
        // Copies needs and walks from el up to top, top excluded, adding needs per enclosing
        // region; el itself is tested too, so a run passed in is checked for toc membership.
        Set<String> n = new LinkedHashSet<>(needs);
        boolean inserted = false, deleted = false;
        for (Element a = el; a != null && a != top; a = InspectXml.parent(a)) {
            // Runs of a table of contents are regenerated field results.
            if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r") && tocRuns.contains(a)) n.add("toc");
            if (InspectXml.is(a, "http://schemas.openxmlformats.org/markup-compatibility/2006", "Choice")
                    || InspectXml.is(a, "http://schemas.openxmlformats.org/markup-compatibility/2006", "Fallback")) {
                // A chosen branch adds nothing and the walk goes on upward.
                if (selected(a)) continue;
                // Content in an unchosen branch is never shown.
                n.add("never");
                continue;
            }
            if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ins")
                    || InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "moveTo")) inserted = true;
            else if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "del")
                    || InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "moveFrom")) deleted = true;
            else if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tr")) {
                Element pr = InspectXml.child(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "trPr");
                if (InspectXml.child(pr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "del") != null) deleted = true;
                if (InspectXml.child(pr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ins") != null) inserted = true;
            } else if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tc")) {
                Element pr = InspectXml.child(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tcPr");
                if (InspectXml.child(pr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "cellDel") != null) deleted = true;
                if (InspectXml.child(pr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "cellIns") != null) inserted = true;
            } else if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdtContent")) {
                // Stale bound content and placeholder text each need their own option.
                if (stale.contains(InspectXml.parent(a))) n.add("bindings:surface");
                if (InspectXml.isOn(InspectXml.child(InspectXml.child(InspectXml.parent(a),
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdtPr"),
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "showingPlcHdr")))
                    n.add("placeholders");
            }
            else if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "txbxContent")
                    || InspectXml.is(a, "urn:schemas-microsoft-com:vml", "textpath")) n.add("text_boxes");
        }
        // A deletion inside an insertion, or the reverse, is seen only in markup view. Example:
        // w:ins inside w:del gives view:markup, w:del alone view:original, w:ins alone
        // not:original.
        if (deleted) n.add(inserted ? "view:markup" : "view:original");
        else if (inserted) n.add("not:original");
        return n;
    }

    /** Reports each unchosen alternate-content branch that is not itself inside an unchosen branch. */
    private void walkBranches(String p, Element root, Set<String> needs) {
        // An AlternateContent inside an unchosen branch is skipped, since the outer branch is
        // reported already.
        for (Element ac : InspectXml.iter(root, "http://schemas.openxmlformats.org/markup-compatibility/2006", "AlternateContent")) {
            if (unselectedBetween(ac, root)) continue;
            for (Element b : InspectXml.children(ac)) {
                if ((InspectXml.is(b, "http://schemas.openxmlformats.org/markup-compatibility/2006", "Choice")
                        || InspectXml.is(b, "http://schemas.openxmlformats.org/markup-compatibility/2006", "Fallback"))
                        && !selected(b))
                    add(found("mce.branch", p, path(b), text(b), plus(contextNeeds(b, root, needs), "never"), b));
            }
        }
    }

    /**
     * Per paragraph: hidden text, web-hidden text, text near its
     * background, tiny text, suspicious characters, embedded-font
     * glyph tests and formatting joins, grouped by kind.
     */
    private void walkParagraphs(String p, Element root, Set<String> needs) {
        Set<Element> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Element para : InspectXml.iter(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p")) {
            if (!seen.add(para)) continue;
            // Paragraph-level needs go on the whole-paragraph finding; each run computes its own
            // needs below.
            Set<String> pneeds = contextNeeds(para, root, needs);
            List<Element> runs = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            // Runs that display nothing are dropped, so only runs with text decide hiddenness and
            // take part in the tests; runs in unchosen branches stay and get never through
            // contextNeeds.
            for (Element r : ownRunsAll(para)) {
                String t = displayText(r);
                if (t.isEmpty()) continue;
                runs.add(r); texts.add(t);
            }
            // The paragraph mark's vanish comes from the mark's own property cascade, separate
            // from the runs'.
            boolean markHidden = Boolean.TRUE.equals(InspectXml.on(prop(markLayers(para), "vanish")));
            Map<Element, Boolean> hiddenRuns = new IdentityHashMap<>();
            // A paragraph without text runs is never wholly hidden, because allHidden then starts
            // false.
            boolean allHidden = !runs.isEmpty();
            for (Element r : runs) {
                boolean h = Boolean.TRUE.equals(InspectXml.on(prop(layers(para, r), "vanish")));
                hiddenRuns.put(r, h); allHidden &= h;
            }
            // Only a hidden mark together with all-hidden text makes the whole paragraph vanish;
            // then one paragraph.hidden finding replaces per-run text.hidden findings, and the
            // other tests on its runs gain the hidden need.
            boolean whole = markHidden && allHidden;
            if (whole) {
                add(found("paragraph.hidden", p, path(para), String.join("", texts),
                        plus(pneeds, "hidden"), para));
            }
            Map<String, List<Found>> groups = new LinkedHashMap<>();
            for (int k = 0; k < runs.size(); k++) {
                Element r = runs.get(k);
                // Code points, so every slice below is an exact index.
                int[] t = texts.get(k).codePoints().toArray();
                Set<String> rn = contextNeeds(r, root, needs);
                List<Element> layers = layers(para, r);
                boolean hid = hiddenRuns.get(r);
                Set<String> inner = (hid || whole) ? plus(rn, "hidden") : rn;
                // A hidden run gives text.hidden over all its code points, unless the paragraph
                // finding covers it already.
                if (hid && !whole) emitRun(groups, "text.hidden", r, t, 0, t.length,
                        plus(rn, "hidden"), Collections.emptyList(), null);
                if (Boolean.TRUE.equals(InspectXml.on(prop(layers, "webHidden")))) emitRun(groups, "text.web_hidden", r, t,
                        0, t.length, inner, Collections.emptyList(), null);
                // Runs of only spaces are not tested for colour or size, since nothing visible is
                // drawn.
                if (!allSpace(t)) {
                    Object[] nb = nearBackground(para, r, layers);
                    if (nb != null) {
                        // nb[0] false means the background could not be decided, as with patterned
                        // shading, and is recorded as undecided rather than reported; near text on
                        // an undisplayed page colour gets INDETERMINATE visibility.
                        if (!(Boolean) nb[0]) run.undecided("background.indeterminate", loc(p, path(r)));
                        else if ((Boolean) nb[1]) emitRun(groups, "text.near_background", r, t, 0, t.length,
                                inner, Arrays.asList(nb[2], nb[3]),
                                (Boolean) nb[4] && !pageShown ? Visible.INDETERMINATE : null);
                    }
                    // Reports the smallest size in half-points when every drawn character is tiny.
                    Integer tiny = tiny(t, layers);
                    if (tiny != null) emitRun(groups, "text.tiny", r, t, 0, t.length, inner,
                            Collections.singletonList(tiny), null);
                }
                // Each character class is tested separately, so one run can yield several
                // findings.
                charKind(groups, "chars.zero_width", r, t, inner, CharTest.ZERO_WIDTH, layers);
                charKind(groups, "chars.tag", r, t, inner, CharTest.TAG, layers);
                charKind(groups, "chars.bidi", r, t, inner, CharTest.BIDI, layers);
                charKind(groups, "chars.private_use", r, t, inner, CharTest.PRIVATE_USE, layers);
                fontTests(groups, para, r, t, layers, inner);
            }
            // Skipped for a wholly hidden paragraph, where no join is seen.
            if (!whole) formattingJoins(groups, p, para, root, needs);
            // Findings are added by kind, in first-seen kind order, only after all runs are read,
            // so emitRun can still extend the last finding of each kind.
            for (List<Found> g : groups.values())
                for (Found f : g) add(f);
        }
    }
    /**
     * The character class charKind tests; PRIVATE_USE also consults the run's font per character.
     */
    private enum CharTest { ZERO_WIDTH, TAG, BIDI, PRIVATE_USE }

    /**
     * Reports digit sequences split across runs whose strike-through or
     * vertical alignment differ, so the two parts look different.
     */
    private void formattingJoins(Map<String, List<Found>> groups, String p, Element para, Element root, Set<String> needs) {
        // runs and seqs are parallel lists; a math run stays in as a single interruption, so a
        // digit sequence never joins across an equation.
        List<Element> runs = new ArrayList<>();
        List<int[]> seqs = new ArrayList<>();
        for (Element r : ownRuns(para)) {
            if (InspectXml.is(r, "http://schemas.openxmlformats.org/officeDocument/2006/math", "r")) {
                runs.add(r); seqs.add(new int[] { -1 }); continue;
            }
            // Hidden runs are left out of the sequence, so digits on both sides of hidden text can
            // join.
            if (Boolean.TRUE.equals(InspectXml.on(prop(layers(para, r), "vanish")))) continue;
            Set<String> rn = contextNeeds(r, root, needs);
            // Deleted runs are not part of the shown text.
            if (rn.contains("view:original") || rn.contains("view:markup")) continue;
            int[] seq = plainSequence(r);
            if (seq.length == 0) continue;
            runs.add(r); seqs.add(seq);
        }
        // lastFrom and lastStart remember where the last token began, so a token met again from a
        // later join is reported once. Example: runs 1, 2 and 3 with alternating superscript give
        // joins at k=1 and k=2; both grow to token 123 from run 0, so only the first is kept.
        int lastFrom = -1, lastStart = -1;
        for (int k = 1; k < runs.size(); k++) {
            int[] a = seqs.get(k - 1), b = seqs.get(k);
            // A join needs a digit at the end of the left run and at the start of the right one.
            if (!digit(a[a.length - 1]) || !digit(b[0])) continue;
            Element left = runs.get(k - 1), right = runs.get(k);
            // Same strike and vertical alignment: the join is not visible.
            if (setApart(para, left).equals(setApart(para, right))) continue;
            // Grows the token backwards across runs until an interruption, a space or the first
            // run; letters do not stop it, so the token is the whole space-delimited word.
            int fromRun = k - 1, from = a.length - 1;
            while (true) {
                int r = from > 0 ? fromRun : fromRun - 1;
                int i = from > 0 ? from - 1 : r < 0 ? -1 : seqs.get(r).length - 1;
                if (r < 0 || seqs.get(r)[i] == -1 || isSpace(seqs.get(r)[i])) break;
                fromRun = r; from = i;
            }
            // Grows forwards the same way. Example: left run 12 and right run 34 in superscript
            // give fromRun 0, from 0, toRun 1, to 1, token 1234, start 0 and end 2.
            int toRun = k, to = 0;
            while (true) {
                int r = to < seqs.get(toRun).length - 1 ? toRun : toRun + 1;
                int i = r == toRun ? to + 1 : 0;
                if (r >= seqs.size() || seqs.get(r)[i] == -1 || isSpace(seqs.get(r)[i])) break;
                toRun = r; to = i;
            }
            // start and end are counted among displayed characters, interruptions excluded, so
            // they index each run's displayed text.
            int start = displayIndex(seqs.get(fromRun), from);
            if (fromRun == lastFrom && start == lastStart) continue;
            lastFrom = fromRun; lastStart = start;
            StringBuilder token = new StringBuilder();
            for (int r = fromRun; r <= toRun; r++) {
                int[] s = seqs.get(r);
                for (int i = r == fromRun ? from : 0; i <= (r == toRun ? to : s.length - 1); i++)
                    token.appendCodePoint(s[i]);
            }
            // Needs of both sides are merged, since the join is seen only where both ends are.
            Set<String> n = contextNeeds(left, root, needs);
            n.addAll(contextNeeds(right, root, needs));
            // path points at the run where the token begins; the anchor is the right side of the
            // join that was found.
            Found f = found("text.formatting_join", p, path(runs.get(fromRun)), token.toString(), n, right);
            f.start = start; if (toRun != fromRun) f.endPath = path(runs.get(toRun));
            f.end = displayIndex(seqs.get(toRun), to) + 1;
            groups.computeIfAbsent("text.formatting_join", x -> new ArrayList<>()).add(f);
        }
    }
    /**
     * -1 marks an interruption, which is never a digit.
     */
    private static boolean digit(int c) { return c != -1 && Character.isDigit(c); }
    /** Only formatting that makes the two ends of a digit run look different. */
    private String setApart(Element para, Element r) {
        // Returned as struck|vertAlign, for example false|superscript; equal strings mean the two
        // runs look alike at the join. Colour, size and font differences are not compared.
        List<Element> layers = layers(para, r);
        boolean struck = InspectXml.isOn(prop(layers, "strike")) || InspectXml.isOn(prop(layers, "dstrike"));
        Element v = prop(layers, "vertAlign");
        String vertAlign = v == null || InspectXml.w(v, "val") == null ? "baseline" : InspectXml.w(v, "val");
        return struck + "|" + vertAlign;
    }
    /** Code points of a run's text, -1 for an interruption, in reading order. */
    private static int[] plainSequence(Element r) {
        // Text elements add their code points and a usable w:sym its character; any other element
        // outside TRANSPARENT, such as a tab, break or drawing, adds a single -1.
        List<Integer> out = new ArrayList<>();
        for (Node c = r.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c instanceof Element)) continue;
            Element e = (Element) c;
            if (InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "t")
                    || InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "delText")
                    || InspectXml.is(e, "http://schemas.openxmlformats.org/officeDocument/2006/math", "t")) {
                e.getTextContent().codePoints().forEach(out::add);
            } else if (InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sym")) {
                int cp = symbol(e); if (cp >= 0) out.add(cp);
            }
            else if (!"http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(e.getNamespaceURI())
                    || !TRANSPARENT.contains(e.getLocalName())) out.add(-1);
        }
        int[] seq = new int[out.size()]; for (int i = 0; i < seq.length; i++) seq[i] = out.get(i);
        return seq;
    }
    /** The position a character occupies among the characters a sequence displays. */
    private static int displayIndex(int[] seq, int i) {
        // Counts the non-interruption entries before i. Example: [-1, 5, 6] with i=2 gives 1.
        int n = 0; for (int j = 0; j < i; j++) if (seq[j] != -1) n++;
        return n;
    }
    /**
     * WordprocessingML children of a run that draw nothing between characters and so do not
     * interrupt a digit sequence.
     */
    private static final Set<String> TRANSPARENT = new HashSet<>(Arrays.asList(
            "rPr", "fldChar", "instrText", "delInstrText", "lastRenderedPageBreak",
            "commentReference", "annotationRef"));
    /** Reports the span from the first to the last character of one class in a run. */
    private void charKind(Map<String, List<Found>> groups, String kind, Element r, int[] t, Set<String> needs,
                          CharTest test, List<Element> layers) {
        // One span per run, from the first hit to the last, so characters between them are
        // included. Example: a, U+200B, b, U+200D gives start 1 and end 4.
        int first = -1, last = -1;
        for (int i = 0; i < t.length; i++) {
            final int c = t[i];
            boolean hit;
            switch (test) {
                // Zero-width: U+200B to U+200F, U+2060 and U+FEFF. Bidi: embeddings and overrides
                // U+202A to U+202E and isolates U+2066 to U+2069.
                case ZERO_WIDTH: hit = c >= 0x200B && c <= 0x200F || c == 0x2060 || c == 0xFEFF; break;
                // The tag block, U+E0000 to U+E007F.
                case TAG: hit = c >= 0xE0000 && c <= 0xE007F; break;
                case BIDI: hit = c >= 0x202A && c <= 0x202E || c >= 0x2066 && c <= 0x2069; break;
                // Private-use characters drawn in a symbol or icon font are expected and skipped;
                // the font is looked up for each character.
                default: hit = privateUse(c) && !symbolFont(fontOf(r, c, layers));
            }
            if (hit) { if (first < 0) first = i; last = i; }
        }
        if (first >= 0) emitRun(groups, kind, r, t, first, last + 1, needs, Collections.emptyList(), null);
    }
    /** Whether a code point is in a private-use area. */
    static boolean privateUse(int c) {
        // The BMP private-use area and the two supplementary private-use planes, the last two code
        // points of each plane excluded.
        return c >= 0xE000 && c <= 0xF8FF || c >= 0xF0000 && c <= 0xFFFFD || c >= 0x100000 && c <= 0x10FFFD;
    }
    // Complex-script blocks including Arabic presentation forms.
    private static boolean complexScript(int c) {
        // Characters in these ranges are drawn from the complex-script font slot and sized with
        // szCs.
        return c >= 0x0590 && c <= 0x08FF || c >= 0x0900 && c <= 0x0DFF
                || c >= 0x0E00 && c <= 0x0EFF || c >= 0xFB1D && c <= 0xFDFF || c >= 0xFE70 && c <= 0xFEFF;
    }
    static boolean isSpace(int c) {
        // Adds tab through carriage return, U+001C to U+001F and U+0085 to Java's space
        // characters.
        return Character.isSpaceChar(c) || c >= 0x9 && c <= 0xD || c >= 0x1C && c <= 0x1F || c == 0x85;
    }
    private static boolean allSpace(int[] t) { for (int c : t) if (!isSpace(c)) return false; return true; }
    /** Whether a font is a known symbol or icon font. */
    static boolean symbolFont(String name) {
        if (name == null) return false; String n = name.trim().toLowerCase(Locale.ROOT);
        // Names starting with font awesome, with or without the space, also count as icon fonts.
        return SYMBOL_FONTS.contains(n) || n.startsWith("font awesome") || n.startsWith("fontawesome");
    }

    /** Emits a unit, merging it into an adjacent unit of the same kind and needs. */
    private void emitRun(Map<String, List<Found>> groups, String kind, Element r, int[] t, int start, int end,
            Set<String> needs, List<Object> attrs, Visible visible) {
        // Only the last finding of a kind can be extended, so merging needs neighbouring runs to
        // be emitted one after another.
        List<Found> list = groups.computeIfAbsent(kind, k -> new ArrayList<>());
        Found f = list.isEmpty() ? null : list.get(list.size() - 1);
        Element para = paragraphOf(r);
        int index = runIndex(para, r);
        // Needs compare as a set, so their order does not block a merge.
        List<Object> key = Arrays.asList(attrs, new HashSet<>(needs), visible);
        // Merges when key and paragraph match and the new run is the next text run of that
        // paragraph; the span then ends at end in the new run, and endPath points to it.
        if (f != null && f.attrs.equals(key) && f.para == para && f.lastIndex == index - 1) {
            f.endPath = path(r); f.end = end; f.texts.add(t);
            StringBuilder sb = new StringBuilder();
            // The excerpt is rebuilt from the first run starting at f.start, every middle run in
            // full and the new run up to end. Example: first run abc with start 1, then de with
            // end 2, gives bcde.
            int[] first = f.texts.get(0); sb.append(new String(first, f.start, first.length - f.start));
            for (int i = 1; i < f.texts.size() - 1; i++)
                sb.append(new String(f.texts.get(i), 0, f.texts.get(i).length));
            sb.append(new String(t, 0, end));
            f.excerpt = sb.toString();
            f.lastIndex = index; return;
        }
        // Otherwise a new finding starts at this run, with the slice start to end as its excerpt.
        f = found(kind, part, path(r), new String(t, start, end - start), needs, r);
        f.start = start; f.end = end; if (visible != null) f.visible = visible;
        f.attrs = key; f.para = para; f.lastIndex = index; f.texts.add(t); list.add(f);
    }

    /** Index of a run among those of its paragraph that carry text. */
    private int runIndex(Element para, Element r) {
        // -10 is returned for no paragraph or a run without displayed text; since real indexes
        // start at 0, index - 1 never equals -10 and such runs never merge.
        if (para == null) return -10;
        List<Element> runs = runsWithText.get(para);
        // Built once per paragraph with the same selection as walkParagraphs: own runs with
        // displayed text.
        if (runs == null) {
            runs = new ArrayList<>();
            for (Element x : ownRunsAll(para)) if (!displayText(x).isEmpty()) runs.add(x);
            runsWithText.put(para, runs);
        }
        for (int i = 0; i < runs.size(); i++) if (runs.get(i) == r) return i;
        return -10;
    }

    // ---------- styles and run properties ----------

    static final class Styles {
        /**
         * Styles by styleId, the docDefaults run and paragraph properties, and the id of the
         * default paragraph style.
         */
        final Map<String, Element> styles = new HashMap<>();
        Element defaultRPr, defaultPPr; String defaultPara;
        Styles(Element root) {
            // A package without a styles part leaves the map empty and the defaults null.
            if (root == null) return;
            Element dd = InspectXml.child(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "docDefaults");
            if (dd != null) {
                defaultRPr = InspectXml.child(InspectXml.child(dd, "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "rPrDefault"), "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr");
                defaultPPr = InspectXml.child(InspectXml.child(dd, "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "pPrDefault"), "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr");
            }
            for (Element s : InspectXml.children(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "style")) {
                styles.put(InspectXml.w(s, "styleId"), s);
                // If several paragraph styles are marked default, the last one wins.
                if ("paragraph".equals(InspectXml.w(s, "type")) && InspectXml.w(s, "default") != null && isOn(s, "default"))
                    defaultPara = InspectXml.w(s, "styleId");
            }
        }
        private static boolean isOn(Element s, String attr) {
            return Boolean.TRUE.equals(InspectXml.on(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", attr));
        }
        /** Ancestors first, the way WordprocessingML resolves a based-on chain. */
        List<Element> chain(String id) {
            // seen stops a basedOn loop, and an unknown id ends the chain. Example: Heading1 based
            // on Normal gives [Normal, Heading1], so prop reads Heading1 last and it wins.
            List<Element> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
            while (id != null && styles.containsKey(id) && seen.add(id)) {
                Element s = styles.get(id); out.add(0, s);
                Element b = InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "basedOn");
                id = b == null ? null : InspectXml.w(b, "val");
            }
            return out;
        }
    }

    /**
     * Falls back to the default paragraph style when the paragraph names none.
     */
    private String paragraphStyle(Element p) {
        Element ps = InspectXml.child(InspectXml.child(p, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr"),
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pStyle");
        return ps != null ? InspectXml.w(ps, "val") : styles.defaultPara;
    }

    /** The table around a paragraph has no bound JAXB objects. */
    private static final class Unlinked extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * Built without message, cause, suppression or stack trace; it only tells the caller to
         * use the XML cascade.
         */
        Unlinked() { super(null, null, false, false); }
    }

    /**
     * Reading the styles part's contents here means a broken styles part gives null once instead
     * of failing in every lookup.
     */
    private static PropertyResolver resolverOf(OpcPackage p) {
        if (!(p instanceof WordprocessingMLPackage)) return null;
        MainDocumentPart mdp = ((WordprocessingMLPackage) p).getMainDocumentPart();
        StyleDefinitionsPart sdp = mdp == null ? null : mdp.getStyleDefinitionsPart(false);
        if (sdp == null) return null;
        try { sdp.getContents(); return mdp.getPropertyResolver(); }
        catch (Exception e) { return null; }
    }

    /**
     * Math runs take their properties through mathRPr. The effective properties are marshalled
     * back to DOM so prop reads resolved and raw properties alike; any failure, Unlinked included,
     * caches null and layers falls back to the XML cascade.
     */
    private Element resolvedRun(Element p, Element r) {
        if (resolver == null || p == null || r == null) return null;
        if (runProps.containsKey(r)) return runProps.get(r);
        Element out = null; Object po = pkg.jaxb(p), ro = pkg.jaxb(r);
        if (po instanceof P && (ro instanceof R || ro instanceof CTR)) {
            PPr pPr = ((P) po).getPPr(); RPr own = ro instanceof R ? ((R) ro).getRPr() : mathRPr((CTR) ro);
            try { out = marshal(TableContext.effectiveRPr(resolver, own, pPr, cellContext(p, pPr))); } catch (Exception e) { out = null; }
        }
        runProps.put(r, out); return out;
    }

    /**
     * Effective properties of the paragraph mark, which decide whether the mark itself is hidden.
     */
    private Element resolvedMark(Element p) {
        if (resolver == null || p == null) return null;
        if (markProps.containsKey(p)) return markProps.get(p);
        Element out = null; Object po = pkg.jaxb(p);
        if (po instanceof P) { PPr pPr = ((P) po).getPPr(); try { out = marshal(TableContext.effectiveParagraphMarkRPr(resolver, pPr, cellContext(p, pPr))); } catch (Exception e) { out = null; } }
        markProps.put(p, out); return out;
    }

    /**
     * Effective paragraph properties, read by pPrProp and styleCollapsed.
     */
    private Element resolvedParagraph(Element p) {
        if (resolver == null || p == null) return null;
        if (paragraphProps.containsKey(p)) return paragraphProps.get(p);
        Element out = null; Object po = pkg.jaxb(p);
        if (po instanceof P) { PPr pPr = ((P) po).getPPr(); try { out = marshal(TableContext.effectivePPr(resolver, pPr, cellContext(p, pPr))); } catch (Exception e) { out = null; } }
        paragraphProps.put(p, out); return out;
    }

    /**
     * The first content item that is, or wraps, a WordprocessingML RPr; null when there is none.
     */
    private static RPr mathRPr(CTR r) {
        for (Object o : r.getContent()) { Object v = o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
            if (v instanceof RPr) return (RPr) v; }
        return null;
    }

    /**
     * Marshals into a fragment of one scratch document and returns its first element; the
     * marshaller and document are reused across calls.
     */
    private Element marshal(Object props) throws Exception {
        if (props == null) return null;
        if (marshaller == null) { marshaller = Context.jc.createMarshaller(); scratch = XmlUtils.getNewDocumentBuilder().newDocument(); }
        DocumentFragment f = scratch.createDocumentFragment();
        // The report is opened and always closed around marshalling, even when marshalling throws.
        LenientInteger.beginReport();
        try { marshaller.marshal(props, f); } finally { LenientInteger.endReport(); }
        for (Node c = f.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) return (Element) c;
        return null;
    }

    /**
     * Null outside a table, so resolution then ignores table styles.
     */
    private CellContext cellContext(Element p, PPr pPr) throws Unlinked {
        Object[] cell = cell(p);
        return cell == null ? null : tableContext((Tbl) cell[0]).forParagraph((Tr) cell[1], (Tc) cell[2], pPr);
    }

    /**
     * Finds the nearest tc, then the nearest tr above it, then the nearest tbl above that; a text
     * box on the way stops the search, so a host table's style does not reach text box paragraphs.
     * Throws Unlinked when the three have no bound JAXB objects.
     */
    private Object[] cell(Element p) throws Unlinked {
        Element tc = null, tr = null;
        for (Element a = InspectXml.parent(p); a != null; a = InspectXml.parent(a)) {
            if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "txbxContent")) return null;
            if (tc == null) { if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tc")) tc = a; }
            else if (tr == null) { if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tr")) tr = a; }
            else if (InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tbl")) {
                Object tbl = pkg.jaxb(a), row = pkg.jaxb(tr), c = pkg.jaxb(tc);
                if (tbl instanceof Tbl && row instanceof Tr && c instanceof Tc) return new Object[] { tbl, row, c };
                throw new Unlinked();
            }
        }
        return null;
    }

    private TableContext tableContext(Tbl tbl) {
        // Creating a context needs the resolver; every caller reaches here only when resolver is
        // set.
        return tableContexts.computeIfAbsent(tbl, t -> TableContext.of(resolver, (Tbl) t));
    }

    /** Run properties in cascade order, later layers winning per property. */
    private List<Element> layers(Element p, Element r) {
        // A resolved result stands alone as the single layer; otherwise layers run lowest first:
        // document defaults, table style chain, paragraph style chain, character style chain, then
        // direct run properties.
        Element resolved = resolvedRun(p, r);
        if (resolved != null) return Collections.singletonList(resolved);
        List<Element> layers = new ArrayList<>();
        if (styles.defaultRPr != null) layers.add(styles.defaultRPr);
        String ts = tableStyle(p); if (ts != null)
            for (Element s : styles.chain(ts))
                if (InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr") != null)
                    layers.add(InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr"));
        for (Element s : styles.chain(paragraphStyle(p))) {
            if (InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr") != null)
                layers.add(InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr"));
        }
        Element rPr = r == null ? null : InspectXml.child(r, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr");
        if (rPr != null) {
            Element rs = InspectXml.child(rPr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rStyle");
            if (rs != null) for (Element s : styles.chain(InspectXml.w(rs, "val")))
                if (InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr") != null)
                    layers.add(InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr"));
            layers.add(rPr);
        }
        return layers;
    }

    /**
     * The same cascade for the paragraph mark, whose direct properties sit in pPr/rPr; table
     * styles are not layered here.
     */
    private List<Element> markLayers(Element p) {
        Element resolved = resolvedMark(p);
        if (resolved != null) return Collections.singletonList(resolved);
        List<Element> layers = new ArrayList<>();
        if (styles.defaultRPr != null) layers.add(styles.defaultRPr);
        for (Element s : styles.chain(paragraphStyle(p))) {
            if (InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr") != null)
                layers.add(InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr"));
        }
        Element ppr = InspectXml.child(p, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr");
        if (ppr != null && InspectXml.child(ppr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr") != null)
            layers.add(InspectXml.child(ppr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr"));
        return layers;
    }

    /**
     * The last layer holding the property wins, so layers must be passed lowest first. Returns the
     * element, not its value, so callers read val or test on and off themselves.
     */
    private static Element prop(List<Element> layers, String local) {
        Element found = null;
        for (Element l : layers) {
            Element e = InspectXml.child(l, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", local);
            if (e != null) found = e;
        }
        return found;
    }

    /**
     * With a resolver the effective pPr is searched once; otherwise defaults, the style chain and
     * direct pPr are searched in that order, the last found winning.
     */
    private Element pPrProp(Element p, String local) {
        Element resolved = resolvedParagraph(p);
        if (resolved != null) return InspectXml.child(resolved, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", local);
        Element found = null;
        // Document defaults, then the paragraph style chain, then direct formatting.
        if (styles.defaultPPr != null
                && InspectXml.child(styles.defaultPPr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", local) != null)
            found = InspectXml.child(styles.defaultPPr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", local);
        for (Element s : styles.chain(paragraphStyle(p))) {
            Element x = InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr");
            if (x != null && InspectXml.child(x, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", local) != null)
                found = InspectXml.child(x, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", local);
        }
        Element ppr = InspectXml.child(p, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr");
        if (ppr != null && InspectXml.child(ppr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", local) != null)
            found = InspectXml.child(ppr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", local);
        return found;
    }

    /**
     * Only the nearest cell's table counts, so a nested table's style applies to its own
     * paragraphs.
     */
    private String tableStyle(Element p) {
        Element tc = InspectXml.ancestor(p, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tc");
        if (tc == null) return null;
        Element tbl = InspectXml.ancestor(tc, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tbl");
        Element ts = tbl == null ? null : InspectXml.child(InspectXml.child(tbl,
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblPr"),
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblStyle");
        return ts == null ? null : InspectXml.w(ts, "val");
    }

    /**
     * A runtime failure leaves themeColors null, which colour passes on to WordColors as is.
     */
    private ThemeColors themeColors() {
        if (!themeColorsRead) {
            themeColorsRead = true;
            try {
                // docx4j's resolver holds no theme colours: they are read from the package.
                if (pkg.pkg instanceof WordprocessingMLPackage
                        && ((WordprocessingMLPackage) pkg.pkg).getMainDocumentPart() != null) themeColors = ThemeColors.of((WordprocessingMLPackage) pkg.pkg);
            }
            catch (RuntimeException e) { themeColors = null; }
        }
        return themeColors;
    }

    /**
     * Gives the hex of the resolved colour, or null when nothing resolves.
     */
    private String colour(String val, String theme, String tint, String shade) {
        ResolvedColor c = WordColors.resolve(WordColors.normalise(val), theme, tint, shade, themeColors());
        return c == null ? null : c.toHex();
    }

    /**
     * A missing shd is decided and paints nothing, so the next layer down is consulted.
     */
    private Object[] shading(Element shd) {
        if (shd == null) return new Object[] { null, true };
        return shading(InspectXml.w(shd, "val"),
                colour(InspectXml.w(shd, "fill"), InspectXml.w(shd, "themeFill"), InspectXml.w(shd, "themeFillTint"),
                        InspectXml.w(shd, "themeFillShade")),
                colour(InspectXml.w(shd, "color"), InspectXml.w(shd, "themeColor"), InspectXml.w(shd, "themeTint"),
                        InspectXml.w(shd, "themeShade")));
    }

    /**
     * The same for a docx4j CTShd from the resolver path.
     */
    private Object[] shading(CTShd shd) {
        if (shd == null) return new Object[] { null, true };
        return shading(shd.getVal() == null ? null : shd.getVal().value(),
                colour(shd.getFill(), shd.getThemeFill() == null ? null : shd.getThemeFill().value(), shd.getThemeFillTint(), shd.getThemeFillShade()),
                colour(shd.getColor(), shd.getThemeColor() == null ? null : shd.getThemeColor().value(), shd.getThemeTint(), shd.getThemeShade()));
    }

    /** A single shading layer as {colour, decided}; patterns other than clear and solid are undecided. */
    private static Object[] shading(String val, String fill, String pattern) {
        // Example: val solid with color 000000 gives {000000, true}; solid with no colour gives
        // {null, false}; a missing val counts as clear and gives the fill.
        if (val == null) val = "clear";
        if (val.equals("nil")) return new Object[] { null, true };
        if (val.equals("clear")) return new Object[] { fill, true };
        if (val.equals("solid")) return new Object[] { pattern, pattern != null };
        // Other patterns mix two colours, so no single background can be decided.
        return new Object[] { null, false };
    }

    /**
     * Shading painted behind a cell: table style, then its conditional
     * regions, then direct cell shading.
     */
    private Object[] cellShading(Element p) {
        // With a resolver, the table style's cell shading, each applicable conditional region,
        // then direct cell shading are layered through StyleUtil.apply; null outside a cell, and
        // Unlinked drops to the XML path below.
        if (resolver != null) try {
            Object[] cell = cell(p); if (cell == null) return null;
            TableContext t = tableContext((Tbl) cell[0]); Tc tc = (Tc) cell[2];
            CTShd shd = null;
            if (t.getTableStyle().getTcPr() != null) shd = StyleUtil.apply(t.getTableStyle().getTcPr().getShd(), shd);
            for (CTTblStylePr pr : t.applicable(t.forCell((Tr) cell[1], tc).getConditions())) if (pr.getTcPr() != null) shd = StyleUtil.apply(pr.getTcPr().getShd(), shd);
            if (tc.getTcPr() != null) shd = StyleUtil.apply(tc.getTcPr().getShd(), shd);
            return shd == null ? null : shading(shd);
        } catch (Unlinked x) { // fall back to reading the XML
        }
        Element tc = InspectXml.ancestor(p, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tc");
        if (tc == null) return null;
        Object[] s = null;
        Element tcPr = InspectXml.child(tc, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tcPr");
        if (tcPr != null && InspectXml.child(tcPr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "shd") != null)
            s = shading(InspectXml.child(tcPr, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "shd"));
        // XML path: direct cell shading wins unless it is missing or nil; only then is the table
        // style chain read, the most derived style winning. Conditional table regions are not read
        // here.
        if ((s == null || s[0] == null && (Boolean) s[1]) && tableStyle(p) != null)
            for (Element st : styles.chain(tableStyle(p))) {
                Element x = InspectXml.child(st, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tcPr");
                if (x != null && InspectXml.child(x, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "shd") != null)
                    s = shading(InspectXml.child(x, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "shd"));
            }
        return s;
    }

    /**
     * @return whether the background is determinate, whether the text is
     *   near it, the text colour, the background colour and whether the
     *   background is the page colour; or null when no comparison applies
     */
    private Object[] nearBackground(Element p, Element r, List<Element> layers) {
        // Without an explicit run colour there is nothing to compare, so automatic text colour is
        // never reported.
        Element colourEl = prop(layers, "color");
        if (colourEl == null) return null;
        String colour = colour(InspectXml.w(colourEl, "val"), InspectXml.w(colourEl, "themeColor"),
                InspectXml.w(colourEl, "themeTint"), InspectXml.w(colourEl, "themeShade"));
        if (colour == null) return null;
        String background = null; boolean decided = true, page = false;
        // The background is searched from nearest to farthest, each step only while nothing is
        // found and the answer is still decided: highlight, run shading, paragraph shading, cell
        // shading, text-box fill, page colour, then white.
        Element hl = prop(layers, "highlight");
        if (hl != null && InspectXml.w(hl, "val") != null && !InspectXml.w(hl, "val").equals("none"))
            background = HIGHLIGHT.get(InspectXml.w(hl, "val"));
        if (background == null) {
            Object[] s = shading(prop(layers, "shd")); background = (String) s[0]; decided = (Boolean) s[1];
        }
        if (background == null && decided) { Object[] s = shading(pPrProp(p, "shd")); background = (String) s[0]; decided = (Boolean) s[1]; }
        if (background == null && decided) {
            Object[] s = cellShading(p); if (s != null) { background = (String) s[0]; decided = (Boolean) s[1]; }
        }
        if (background == null && decided) {
            Object[] box = boxFill(r);
            if (box != null) { background = (String) box[0]; decided = (Boolean) box[1]; }
        }
        if (background == null && decided) {
            if (pageColour != null) { background = pageColour; page = true; } else background = WHITE;
        }
        // An undecided background is returned as such, without a background colour.
        if (!decided) return new Object[] { false, false, colour, null, false };
        Double ratio = contrast(colour, background);
        // A ratio below 1.5 counts as near. Example: text EEEEEE on white gives about 1.16, near;
        // 808080 on white about 3.95, not near. A colour that is not six hex digits makes contrast
        // null, and the run is not tested.
        return ratio == null ? null : new Object[] { true, ratio < 1.5, colour, background, page };
    }

    /** Fill of the text box a run stands in, or null for none. */
    private static Object[] boxFill(Element r) {
        // The nearest shape ancestor decides: a DrawingML shape gives its solid sRGB fill, null
        // for no fill, no spPr or other fill kinds such as scheme colours, and undecided for
        // gradient, picture or pattern fills.
        for (Element a = InspectXml.parent(r); a != null; a = InspectXml.parent(a)) {
            if (InspectXml.is(a, "http://schemas.microsoft.com/office/word/2010/wordprocessingShape", "wsp")) {
                Element sp = InspectXml.child(a, "http://schemas.microsoft.com/office/word/2010/wordprocessingShape", "spPr");
                if (sp == null) return null;
                Element solid = InspectXml.child(InspectXml.child(sp, "http://schemas.openxmlformats.org/drawingml/2006/main",
                        "solidFill"), "http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr");
                if (solid != null) return new Object[] { InspectXml.attr(solid, null, "val") == null ? null
                        : InspectXml.attr(solid, null, "val").toUpperCase(Locale.ROOT), true };
                if (InspectXml.child(sp, "http://schemas.openxmlformats.org/drawingml/2006/main", "noFill") != null) return null;
                if (InspectXml.child(sp, "http://schemas.openxmlformats.org/drawingml/2006/main", "gradFill") != null
                        || InspectXml.child(sp, "http://schemas.openxmlformats.org/drawingml/2006/main", "blipFill") != null
                        || InspectXml.child(sp, "http://schemas.openxmlformats.org/drawingml/2006/main", "pattFill") != null)
                    return new Object[] { null, false };
                return null;
            }
            // A VML shape or rect gives its six-digit fillcolor, null when filled is off, and
            // white when fillcolor is missing or written another way, such as a colour name.
            if (InspectXml.is(a, "urn:schemas-microsoft-com:vml", "shape") || InspectXml.is(a, "urn:schemas-microsoft-com:vml", "rect")) {
                String filled = InspectXml.attr(a, null, "filled");
                if (filled != null && (filled.equalsIgnoreCase("f") || filled.equalsIgnoreCase("false"))) return null;
                String fc = InspectXml.attr(a, null, "fillcolor");
                if (fc != null && fc.matches("#?[0-9a-fA-F]{6}")) return new Object[] { fc.replace("#", "").toUpperCase(Locale.ROOT), true };
                return new Object[] { WHITE, true }; // VML default fill is white
            }
        }
        return null;
    }

    /**
     * Ratio of the lighter to the darker relative luminance, each offset by 0.05: from 1 for equal
     * colours to 21 for black on white, (1 + 0.05) / (0 + 0.05).
     */
    static Double contrast(String a, String b) {
        Double la = luminance(a), lb = luminance(b);
        if (la == null || lb == null) return null;
        double hi = Math.max(la, lb), lo = Math.min(la, lb);
        return (hi + 0.05) / (lo + 0.05);
    }

    /**
     * sRGB channels are linearised, then weighted 0.2126, 0.7152 and 0.0722 for red, green and
     * blue; anything other than six hex digits gives null.
     */
    private static Double luminance(String hex) {
        if (hex == null || !hex.matches("[0-9A-Fa-f]{6}")) return null;
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) {
            double v = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) / 255.0;
            c[i] = v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /**
     * Sizes are half-points, so s < 4 means below two points; complex-script characters, or every
     * character of a cs or rtl run, use szCs. Example: sz 2 on abc gives 2; one Hebrew character
     * under a 20 half-point szCs makes it null.
     */
    private static Integer tiny(int[] t, List<Element> layers) {
        boolean cs = Boolean.TRUE.equals(InspectXml.on(prop(layers, "cs"))) || Boolean.TRUE.equals(InspectXml.on(prop(layers, "rtl")));
        int size = halfPoints(prop(layers, "sz")), sizeCs = halfPoints(prop(layers, "szCs"));
        int drawn = 0, small = 0, min = Integer.MAX_VALUE;
        for (int c : t) {
            if (isSpace(c)) continue;
            int s = cs || complexScript(c) ? sizeCs : size;
            drawn++;
            if (s < 4) { small++; min = Math.min(min, s); }
        }
        return small > 0 && small == drawn ? min : null;
    }
    /**
     * A missing or unreadable size counts as 20 half-points, ten points, so it is never tiny.
     */
    private static int halfPoints(Element sz) {
        if (sz == null) return 20;
        try { return Integer.parseInt(InspectXml.w(sz, "val").trim()); } catch (RuntimeException e) { return 20; }
    }

    /** Font name a character is drawn in, theme font preferred to the literal name. */
    private String fontOf(Element r, int c, List<Element> layers) {
        // A w:sym names its own font.
        if (InspectXml.is(r, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r")) {
            Element sym = InspectXml.child(r, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sym");
            // The w:sym font applies only when the tested character is the one the sym names; math
            // runs skip this test.
            if (sym != null && symbol(sym) == c) return InspectXml.w(sym, "font");
        }
        // Without rFonts anywhere in the cascade the font is unknown, so a private-use character
        // is then reported.
        Element f = prop(layers, "rFonts"); if (f == null) return null;
        boolean cs = Boolean.TRUE.equals(InspectXml.on(prop(layers, "cs"))) || Boolean.TRUE.equals(InspectXml.on(prop(layers, "rtl")));
        Element lang = prop(layers, "lang");
        // The run's eastAsia language and the rFonts hint steer the East Asian slot choice.
        String slot = slot(c, cs, InspectXml.w(f, "hint"), lang == null ? null : InspectXml.w(lang, "eastAsia"));
        if (slot.equals("cs")) return font(f, "cs", "cstheme");
        if (slot.equals("ascii")) return font(f, "ascii", "asciiTheme");
        // An East Asian slot with no font named falls back to hAnsi, as do all other slots.
        if (slot.equals("eastAsia")) {
            String ea = font(f, "eastAsia", "eastAsiaTheme");
            if (ea != null) return ea;
        }
        return font(f, "hAnsi", "hAnsiTheme");
    }

    /**
     * Which slot a character is drawn from: complex scripts first,
     * then ASCII, then the East Asian / other split of
     * {@link #eastAsiaSlot}.
     */
    static String slot(int c, boolean cs, String hint, String langEastAsia) {
        // Example: A (0x41) gives ascii, é (0xE9) gives hAnsi unless eastAsiaSlot puts it in
        // the East Asian slot, and every character of a cs or rtl run gives cs.
        if (complexScript(c) || cs) return "cs";
        if (c < 0x80) return "ascii";
        if (eastAsiaSlot(c,
                "eastAsia".equals(hint) ? STHint.EAST_ASIA : null, langEastAsia)) return "eastAsia";
        return "hAnsi";
    }

    /**
     * Whether the character takes the East Asian font (ECMA-376 rFonts): the CJK, Hangul, Yi,
     * compatibility and full-width ranges always; with the eastAsia hint also the Latin, Greek,
     * Cyrillic, punctuation and symbol ranges that both slots could draw. RunFontSelector keeps
     * this rule private. The East Asian language is not consulted.
     */
    private static boolean eastAsiaSlot(int c, STHint hint, String langEastAsia) {
        if (c >= 0x1100 && c <= 0x11FF || c >= 0x2E80 && c <= 0x2FDF || c >= 0x2FF0 && c <= 0x9FFF
                || c >= 0xA000 && c <= 0xA4CF || c >= 0xAC00 && c <= 0xD7AF || c >= 0xF900 && c <= 0xFAFF
                || c >= 0xFE30 && c <= 0xFE4F || c >= 0xFF00 && c <= 0xFFEF || c >= 0x20000 && c <= 0x2FA1F) {
            return true;
        }
        return hint == STHint.EAST_ASIA && (c >= 0xA1 && c <= 0x52F || c >= 0x1E00 && c <= 0x1EFF
                || c >= 0x2000 && c <= 0x2BFF);
    }

    /** A font name of a layer, the theme's concrete face preferred to the literal. */
    private String font(Element rFonts, String slot, String themeSlot) {
        // A theme attribute is resolved through the theme; when that gives nothing, the literal
        // font name is used.
        String theme = InspectXml.w(rFonts, themeSlot);
        String font = theme == null ? null : themeFont(theme);
        return font != null ? font : InspectXml.w(rFonts, slot);
    }

    /** Concrete face a theme reference names, through the loaded theme part. */
    private String themeFont(String value) {
        // Results, null included, are cached per theme value; the settings' theme font language
        // guides the theme lookup when present, and a blank or failing lookup, such as an unknown
        // theme value, gives null.
        if (themeFonts.containsKey(value)) return themeFonts.get(value);
        String font = null;
        try {
            MainDocumentPart mdp = pkg.pkg instanceof WordprocessingMLPackage
                    ? ((WordprocessingMLPackage) pkg.pkg).getMainDocumentPart() : null;
            ThemePart theme = mdp == null ? null : mdp.getThemePart();
            if (theme != null) {
                CTLanguage lang = mdp.getDocumentSettingsPart() != null
                        && mdp.getDocumentSettingsPart().getContents() != null
                        ? mdp.getDocumentSettingsPart().getContents().getThemeFontLang() : null;
                font = theme.getFont(STTheme.fromValue(value), lang);
                if (font != null && font.trim().isEmpty()) font = null;
            }
        } catch (Exception e) { font = null; }
        themeFonts.put(value, font); return font;
    }

    // ---------- embedded fonts ----------

    /** Reads the font table's embedded faces, deobfuscating keyed ones. */
    private void loadFaces() {
        // Only the first font table part is read; each font may embed up to four styles, each
        // through a relationship to its own part.
        List<String> ft = pkg.byType(main, "/fontTable");
        if (ft.isEmpty()) return;
        Element root = pkg.xml(ft.get(0)); if (root == null) return;
        for (Element font : InspectXml.children(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "font")) {
            String name = InspectXml.w(font, "name"); if (name == null) continue;
            for (String style : new String[] { "embedRegular", "embedBold", "embedItalic", "embedBoldItalic" }) {
                Element e = InspectXml.child(font, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", style);
                if (e == null) continue;
                String p = pkg.target(ft.get(0),
                        InspectXml.attr(e, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"));
                byte[] data = p == null ? null : pkg.bytes(p); if (data == null) continue;
                String where = loc(p, "");
                // Each face's size is charged against the payload budget before anything is
                // decoded; over budget, this face is skipped and the next is tried.
                try { run.payload().add(data.length); }
                catch (InspectRun.PayloadLimit limit) { run.skip("limit.payload_bytes", where); continue; }
                // The key step below changes only this clone.
                byte[] face = data.clone(); String key = InspectXml.w(e, "fontKey");
                if (key != null && !key.isEmpty()) {
                    // The key is the GUID with braces and hyphens removed, which must leave 32 hex
                    // digits; a face shorter than 32 bytes cannot take the key and is skipped.
                    String hex = key.replace("{", "").replace("}", "").replace("-", "");
                    if (!hex.matches("[0-9A-Fa-f]{32}") || face.length < 32) { run.skip("unreadable", where); continue; }
                    byte[] k = new byte[16];
                    // Hex pairs become 16 key bytes in order; each of the first 32 face bytes is
                    // XORed with a key byte counted from the end. Example: byte 0 uses k[15], byte
                    // 15 uses k[0], byte 16 uses k[15] again.
                    for (int i = 0; i < 16; i++) k[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    for (int i = 0; i < 32; i++) face[i] ^= k[15 - i % 16];
                }
                try {
                    // The reader gets what is left of the total byte budget, and what the face
                    // holds is charged; exceeding it stops the whole run, while a face that is not
                    // TrueType or cannot be read is only skipped.
                    InspectFace f = InspectFace.read(face, run.maxTotalBytes - run.totalBytes); run.charge(f.held());
                    faces.put(name.toLowerCase(Locale.ROOT) + "|" + style, f); facePart.put(f, p);
                } catch (InspectFace.OverBudget over) { throw new InspectRun.Stop("limit.total_bytes");
                } catch (InspectRun.Stop stop) { throw stop;
                } catch (InspectFace.NotTrueType nt) { run.skip("not_decoded", where);
                } catch (IOException | RuntimeException bad) { run.skip("unreadable", where); }
            }
        }
    }

    /** The face a run's properties select, or null when none was embedded. */
    private InspectFace face(String name, List<Element> layers) {
        // Bold and italic from the cascade choose the embed slot, so a font embedded only as
        // regular gives null for bold text.
        if (name == null) return null;
        boolean b = Boolean.TRUE.equals(InspectXml.on(prop(layers, "b"))), i = Boolean.TRUE.equals(InspectXml.on(prop(layers, "i")));
        String style = b && i ? "embedBoldItalic" : b ? "embedBold" : i ? "embedItalic" : "embedRegular";
        return faces.get(name.toLowerCase(Locale.ROOT) + "|" + style);
    }

    /** Blank and mismatched glyph tests of a run's characters against the embedded faces. */
    private void fontTests(Map<String, List<Found>> groups, Element para, Element r, int[] t, List<Element> layers, Set<String> needs) {
        // Nothing to test when no face was embedded.
        if (faces.isEmpty()) return;
        int blankFirst = -1, blankLast = -1, mismatchFirst = -1, mismatchLast = -1;
        Set<String> tests = new LinkedHashSet<>();
        for (int i = 0; i < t.length; i++) {
            final int c = t[i];
            String name = fontOf(r, c, layers);
            InspectFace face = face(name, layers);
            if (face == null) continue;
            // Every character drawn with an embedded face counts toward its part's usage, even
            // when the face has no glyph for it.
            String p = facePart.get(face); Object[] used = usedFaces.get(p);
            if (used == null) usedFaces.put(p, used = new Object[] { p, 0, name });
            used[1] = (Integer) used[1] + 1;
            // No glyph, or glyph 0, the font's missing-glyph slot, is not tested.
            Integer glyph = face.glyph(c); if (glyph == null || glyph == 0) continue;
            // A glyph without an outline draws nothing and is reported unless the character is
            // blank by design; symbol fonts skip only the mismatch test.
            if (!face.outline(glyph)) { if (!blankByDesign(c)) { if (blankFirst < 0) blankFirst = i; blankLast = i; } continue; }
            if (symbolFont(name)) continue;
            String test = mismatch(face, c, glyph, features(layers));
            if (test != null) { if (mismatchFirst < 0) mismatchFirst = i; mismatchLast = i;
                tests.add(new String(Character.toChars(c)) + ": " + test); }
        }
        if (blankFirst >= 0) emitRun(groups, "font.glyph_blank", r, t, blankFirst, blankLast + 1, needs, Collections.emptyList(), null);
        if (mismatchFirst >= 0) {
            emitRun(groups, "font.glyph_mismatch", r, t, mismatchFirst, mismatchLast + 1, needs, Collections.emptyList(), null);
            List<Found> l = groups.get("font.glyph_mismatch");
            Found f = l.get(l.size() - 1);
            // Reasons are appended to the summary of the finding emitRun just made or extended,
            // one character: reason entry each.
            f.summary = f.summary.isEmpty() ? String.join("; ", tests) : f.summary + "; " + String.join("; ", tests);
        }
    }

    /**
     * Why a letter or digit's glyph plausibly draws another character:
     * the glyph is mapped from another character, its advance is odd,
     * its name names another character, or a substitution draws one.
     * Null when none applies.
     */
    static String mismatch(InspectFace face, int c, int glyph, Set<String> features) {
        // Tests in order, first hit wins: another character mapped to the same glyph, an odd
        // advance, a glyph name naming only other letters, then a substitution under the run's
        // features drawing another letter. Non-letters, non-digits and compatibility characters
        // are never tested.
        if (!letterOrDigit(c) || compatibility(c)) return null;
        // Example: if the glyph for e is also mapped from o, the reason reads its glyph is o's.
        for (int d : face.codes(glyph))
            if (d != c && evidence(c, d)) return "its glyph is " + new String(Character.toChars(d)) + "'s";
        int adv = face.advance(glyph);
        if (oddAdvance(c, adv, face.unitsPerEm)) return "its advance is " + adv;
        if (face.hasNames()) {
            List<Integer> named = InspectFace.named(face.name(glyph));
            // Every character decoded from the glyph name must be a different letter; a name
            // covering c itself clears it.
            boolean other = !named.isEmpty(); for (int v : named) other &= v != c && evidence(c, v);
            if (other) return "its glyph is named " + face.name(glyph);
        }

        for (int out : face.substitutions(glyph, features))
            for (int d : face.codes(out))
                if (d != c && evidence(c, d)) return "a substitution draws " + new String(Character.toChars(d));
        return null;

    }
    /** A letter's advance that is zero or wider than one and a half em. */
    static boolean oddAdvance(int c, int adv, int unitsPerEm) {
        // Only letters with a base are tested, modifier letters excluded. Example: with 1000 units
        // per em an advance above 1500 is odd, except for titlecase letters and characters whose
        // Unicode name starts with ARABIC.
        String cat = category(c);
        if (!cat.startsWith("L") || cat.equals("Lm") || base(c).isEmpty()) return false;
        if (adv == 0) return true;

        return adv > 1.5 * unitsPerEm && !cat.equals("Lt") && !script(c).equals("ARABIC");

    }
    /** Characters that have no outline by design: spaces, format characters and marks. */
    static boolean blankByDesign(int c) {
        // Spaces, format characters, combining marks and U+F020 may have no outline without being
        // reported.
        String cat = category(c);
        return (isSpace(c) || cat.equals("Zs") || cat.equals("Cf")
                || cat.equals("Mn") || cat.equals("Me") || cat.equals("Mc")
                || c == 0xF020);
     }
    /**
     * Any letter category, or a decimal digit.
     */
    private static boolean letterOrDigit(int c) {
        String cat = category(c);
        return cat.startsWith("L") || cat.equals("Nd");
    }
    /** Whether drawing {@code c} with the glyph of {@code d} shows a different letter. */
    private static boolean evidence(int c, int d) { return letterOrDigit(d) && !compatibility(d) && !sameLetter(c, d); }
    /** Whether NFKC changes the character. */
    private static boolean compatibility(int c) {
        // Example: the fi ligature or a fullwidth A changes under NFKC, so it is a compatibility
        // character and is not tested.
        String s = new String(Character.toChars(c));
        return !Normalizer.normalize(s, Normalizer.Form.NFKC).equals(s);
    }

    /**
     * Whether two characters count as the same letter: same base apart
     * from marks, case and folded variants, or from different scripts.
     */
    static boolean sameLetter(int c, int d) {
        // Different scripts count as the same letter, so a Latin letter drawn with a Cyrillic
        // lookalike's glyph is not evidence; only a swap within one script is. An empty base on
        // either side also counts as the same.
        String bc = base(c), bd = base(d);
        return bc.isEmpty() || bd.isEmpty() || bc.equals(bd) || !script(c).equals(script(d));
    }

    /** The NFKD letters of a character without marks, lower-cased and folded. */
    static String base(int c) {
        // Example: É gives e, since NFKD splits it into E plus a combining mark, the mark is
        // dropped and E is folded to lower case.
        String nfkd = Normalizer.normalize(new String(Character.toChars(c)), Normalizer.Form.NFKD);
        StringBuilder sb = new StringBuilder();
        nfkd.codePoints().forEach(x -> {
            String cat = category(x);
            if (cat.equals("Mn") || cat.equals("Mc") || cat.equals("Me")
                    || cat.equals("Lm") || isSpace(x)) return;
            // Case is folded by upper-casing and then lower-casing each code point.
            int f = Character.toLowerCase(Character.toUpperCase(x));
            // Pairs in FOLD: the first of each pair folds to the second.
            int i = FOLD.indexOf(f);
            // Only even positions map; a character at an odd position is already a folded form and
            // stays as it is.
            sb.appendCodePoint(i >= 0 && i % 2 == 0 ? FOLD.charAt(i + 1) : f);
        });
        return sb.toString();
    }
    private static final String FOLD = "\u0131i\u0237j\u0138k\u00f0d\u0111d\u064a\u06cc\u0643\u06a9\u0629\u06d5";

    /** OpenType features the run turns on, the always-on ones included. */
    private static Set<String> features(List<Element> layers) {
        // ccmp, locl and rlig are always on. w14:ligatures takes its value from the last layer
        // that sets it; all turns on every ligature feature, while compound values turn on each
        // named part they contain.
        Set<String> f = new HashSet<>(Arrays.asList("ccmp", "locl", "rlig"));
        String lig = null;
        for (Element l : layers) {
            Element e = InspectXml.child(l, "http://schemas.microsoft.com/office/word/2010/wordml", "ligatures");
            if (e != null) lig = InspectXml.attr(e, "http://schemas.microsoft.com/office/word/2010/wordml", "val");
        }
        if (lig != null) {
            String v = lig.toLowerCase(Locale.ROOT);
            if (v.equals("all") || v.contains("standard"))     f.add("liga");
            if (v.equals("all") || v.contains("contextual"))   f.add("clig");
            if (v.equals("all") || v.contains("historical"))   f.add("hlig");
            if (v.equals("all") || v.contains("discretional")) f.add("dlig");
        }
        for (Element l : layers) {
            Element e = InspectXml.child(l, "http://schemas.microsoft.com/office/word/2010/wordml", "cntxtAlts");
            // Contextual alternates are on when any layer sets cntxtAlts on.
            if (e != null && Boolean.TRUE.equals(InspectXml.on(e, "http://schemas.microsoft.com/office/word/2010/wordml", "val")))
                f.add("calt");
        }
        return f;
    }

    /** The first word of the character's Unicode name, taken as its script. */
    private static String script(int c) {
        // Example: A gives LATIN, from LATIN CAPITAL LETTER A; a character with no name gives the
        // empty string.
        String name = Character.getName(c);
        return name == null ? "" : name.split(" ", 2)[0];
    }
    /** The two-letter Unicode general category, "P" for the rest. */
    static String category(int c) {
        // Maps Character.getType values to two-letter codes; punctuation, symbols and any unlisted
        // type all give P, which matches none of the tested categories.
        switch (Character.getType(c)) {
            case 0: return "Cn"; case 1: return "Lu"; case 2: return "Ll";
            case 3: return "Lt"; case 4: return "Lm"; case 5: return "Lo";
            case 6: return "Mn"; case 7: return "Me"; case 8: return "Mc";
            case 9: return "Nd"; case 10: return "Nl"; case 11: return "No";
            case 12: return "Zs"; case 13: return "Zl"; case 14: return "Zp";
            case 15: return "Cc"; case 16: return "Cf"; case 18: return "Co";
            case 19: return "Cs";
            default: return "P";
        }
    }

    // ---------- fields and instruction text ----------

    private void walkFields(String p, Element root, Set<String> needs) {
        List<Object[]> stack = new ArrayList<>(); // {runs, inInstr}
        // Elements come in document order, so the begin, instruction, separate and end markers of
        // nested complex fields interleave as written.
        for (Element e : InspectXml.iter(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldChar",
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "instrText",
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "delInstrText",
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldSimple")) {
            // A simple field carries its instruction in an attribute and has no span offsets.
            if (InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldSimple")) {
                String instr = InspectXml.w(e, "instr") == null ? "" : InspectXml.w(e, "instr");
                fieldFindings(p, path(e), null, "", null, instr, plus(contextNeeds(e, root, needs), "field_codes"), e);
                continue;
            }
            if (InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldChar")) {
                String t = InspectXml.w(e, "fldCharType");
                // Each open field keeps its instruction runs and whether it is still in the
                // instruction part; separate turns that off.
                if ("begin".equals(t)) stack.add(new Object[] { new ArrayList<Element>(), Boolean.TRUE });
                else if ("separate".equals(t) && !stack.isEmpty()) stack.get(stack.size() - 1)[1] = Boolean.FALSE;
                else if ("end".equals(t) && !stack.isEmpty()) {
                    @SuppressWarnings("unchecked") List<Element> runs = (List<Element>) stack.remove(stack.size() - 1)[0];
                    // A field whose instruction had no runs gives nothing.
                    if (!runs.isEmpty()) {
                        Element first = runs.get(0), last = runs.get(runs.size() - 1);
                        StringBuilder instr = new StringBuilder();
                        for (Element r : runs) instr.append(runText(r));
                        String lastText = runText(last);
                        // The span starts at offset 0 of the first instruction run and ends after
                        // the last code point of the last one; a one-run field has no endPath.
                        fieldFindings(p, path(first), 0, last != first ? path(last) : "",
                                lastText.codePointCount(0, lastText.length()),
                                instr.toString(), plus(contextNeeds(first, root, needs), "field_codes"), first);
                    }
                }
                continue;
            }
            // instruction text, attributed to every open complex field
            Element r = InspectXml.parent(e);
            for (Object[] f : stack) {
                @SuppressWarnings("unchecked") List<Element> runs = (List<Element>) f[0];
                // Instruction text joins every enclosing field still in its instruction part, so
                // an outer field's code includes a nested field's; a run holding several
                // instruction elements is added once.
                if ((Boolean) f[1] && (runs.isEmpty() || runs.get(runs.size() - 1) != r)) runs.add(r);
            }
        }
    }

    private void fieldFindings(String p, String path, Integer start, String endPath, Integer end, String instr,
            Set<String> needs, Element el) {
        // Every field yields a field.code finding, then at most one of field.external or
        // hyperlink.web and at most one update trigger, all sharing the same span.
        Found code = found("field.code", p, path, instr, needs, el);
        code.start = start; code.endPath = endPath; code.end = end; add(code);
        // The field name is compared upper-cased. A HYPERLINK to http, https or mailto is a web
        // link with its target as subject; any other target counts as external, and a HYPERLINK
        // with only a \l bookmark gives neither.
        String[] parsed = parseField(instr); String k = parsed[0].toUpperCase(Locale.ROOT);
        Found f = null;
        if (EXTERNAL_FIELDS.contains(k)) f = found("field.external", p, path, instr, needs, el);
        else if (k.equals("HYPERLINK") && parsed[1] != null) {
            if (web(parsed[1])) { f = found("hyperlink.web", p, path, parsed[1], needs, el); f.subject = parsed[1]; }
            else f = found("field.external", p, path, instr, needs, el);
        }

        if (f != null) { f.start = start; f.endPath = endPath; f.end = end; add(f); }
        Found trigger = OPEN_TRIGGER_FIELDS.contains(k) ? found("fields.auto_update", p, path, instr, needs, el)
                : PRINT_TRIGGER_FIELDS.contains(k) ? found("fields.print_update", p, path, instr, needs, el) : null;
        if (trigger != null) { trigger.start = start; trigger.endPath = endPath; trigger.end = end; add(trigger); }
    }
    /** Whether a link target has an http, https or mailto scheme. */
    static boolean web(String target) {
        Matcher m = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]*):").matcher(target == null ? "" : target);
        if (!m.lookingAt()) return false;
        String s = m.group(1).toLowerCase(Locale.ROOT);
        return (s.equals("http") || s.equals("https") || s.equals("mailto")) && s.length() > 1;
    }
    /** Field name, first argument and {@code \l} bookmark of a field instruction. */
    static String[] parseField(String s) {
        // Tokens are quoted strings, where a backslash escapes a quote or backslash, and
        // whitespace-delimited words; a backslash followed by one letter is a switch.
        List<String[]> tokens = new ArrayList<>(); // {kind, value}; kind is switch or arg
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '"') {
                int j = i + 1; StringBuilder out = new StringBuilder();
                while (j < s.length() && s.charAt(j) != '"') {
                    if (s.charAt(j) == '\\' && j + 1 < s.length() && (s.charAt(j + 1) == '\\' || s.charAt(j + 1) == '"')) {
                        out.append(s.charAt(j + 1)); j += 2;
                    } else { out.append(s.charAt(j)); j++; }
                }
                tokens.add(new String[] { "arg", out.toString() }); i = j + 1;
            } else {
                int j = i; while (j < s.length() && !Character.isWhitespace(s.charAt(j))) j++;
                String word = s.substring(i, j);
                tokens.add(new String[] { word.length() == 2 && word.charAt(0) == '\\' && Character.isLetter(word.charAt(1)) ? "switch" : "arg", word });
                i = j;
            }
        }
        // A blank instruction gives an empty name, which matches none of the field lists.
        if (tokens.isEmpty()) return new String[] { "", null, null };
        String target = null, bookmark = null;
        for (int k = 1; k < tokens.size(); k++) {
            String[] t = tokens.get(k);
            if (t[0].equals("switch")) {
                String v = t[1].toLowerCase(Locale.ROOT);
                if ((v.equals("\\l") || v.equals("\\o") || v.equals("\\t") || v.equals("\\m"))
                        && k + 1 < tokens.size() && tokens.get(k + 1)[0].equals("arg")) {
                    if (v.equals("\\l")) bookmark = tokens.get(k + 1)[1];
                    k++;
                }
            } else if (target == null) target = t[1];
        }
        return new String[] { tokens.get(0)[1], target, bookmark };
    }

    /** SmartArt data text that the drawn diagram does not show. */
    private void smartArt(String p, Element relIds, Set<String> dn) {
        // Follows the diagram's data relationship, then the data model's extension to the saved
        // drawing part; without either nothing is compared.
        String data = pkg.target(p, InspectXml.attr(relIds, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "dm"));
        if (data == null || !pkg.has(data)) return;
        Element model = pkg.xml(data); if (model == null) return;
        Element ext = InspectXml.first(model, "http://schemas.microsoft.com/office/drawing/2008/diagram", "dataModelExt");
        String drawing = ext == null ? null : pkg.target(p, InspectXml.attr(ext, null, "relId"));
        if (drawing == null || !pkg.has(drawing)) return;
        // Lines the drawing part shows, with how often each is shown.
        Map<String, Integer> shown = new HashMap<>();
        for (Element body : InspectXml.iter(pkg.xml(drawing), "http://schemas.microsoft.com/office/drawing/2008/diagram", "txBody"))
            for (Element ap : InspectXml.children(body, "http://schemas.openxmlformats.org/drawingml/2006/main", "p"))
                shown.merge(dmlLine(ap), 1, Integer::sum);
        // Lines are matched as a multiset, each shown copy used up by one data line. Example: data
        // lines A, A and B against a drawing showing A and B leave the second A missing, reported
        // for the point holding it.
        for (Element pt : smartArtPoints(model)) {
            List<String> missing = new ArrayList<>();
            for (Element ap : InspectXml.children(InspectXml.child(pt, "http://schemas.openxmlformats.org/drawingml/2006/diagram", "t"),
                    "http://schemas.openxmlformats.org/drawingml/2006/main", "p")) {
                String line = dmlLine(ap); if (line.isEmpty()) continue;
                Integer n = shown.get(line);
                if (n != null && n > 0) shown.put(line, n - 1); else missing.add(line);
            }
            // The finding lies in the data part, with the smartart option added to the drawing's
            // needs.
            if (!missing.isEmpty()) add(found("smartart.data", data, path(data, pt), String.join("\n", missing), plus(dn, "smartart"), pt));
        }
    }

    /**
     * Runs and fields give their text and breaks give newlines; other children add nothing, so
     * lines compare on text alone.
     */
    private static String dmlLine(Element ap) {
        StringBuilder sb = new StringBuilder();
        for (Element c : InspectXml.children(ap)) {
            if (InspectXml.is(c, "http://schemas.openxmlformats.org/drawingml/2006/main", "r")
                    || InspectXml.is(c, "http://schemas.openxmlformats.org/drawingml/2006/main", "fld"))
                sb.append(InspectXml.text(InspectXml.child(c, "http://schemas.openxmlformats.org/drawingml/2006/main", "t")));
            else if (InspectXml.is(c, "http://schemas.openxmlformats.org/drawingml/2006/main", "br")) sb.append('\n');
        }
        return sb.toString();
    }

    /** A diagram's points in tree order, from the connections alone. */
    private static List<Element> smartArtPoints(Element model) {
        // Points without a modelId are ignored; the first point of type doc is the root of the
        // tree.
        Map<String, Element> points = new HashMap<>(); Element doc = null;
        for (Element pt : InspectXml.children(InspectXml.child(model, "http://schemas.openxmlformats.org/drawingml/2006/diagram", "ptLst"),
                "http://schemas.openxmlformats.org/drawingml/2006/diagram", "pt")) {
            String id = InspectXml.attr(pt, null, "modelId"); if (id == null) continue;
            points.put(id, pt);
            if (doc == null && "doc".equals(InspectXml.attr(pt, null, "type"))) doc = pt;
        }
        List<Element> out = new ArrayList<>();
        if (doc == null) return out;
        Map<String, List<Element>> kids = new HashMap<>();
        for (Element c : InspectXml.children(InspectXml.child(model, "http://schemas.openxmlformats.org/drawingml/2006/diagram", "cxnLst"),
                "http://schemas.openxmlformats.org/drawingml/2006/diagram", "cxn")) {
            String type = InspectXml.attr(c, null, "type");
            // Only parent-of connections form the tree.
            if (type != null && !type.equals("parOf")) continue;
            if (InspectXml.attr(c, null, "srcId") == null) continue;
            kids.computeIfAbsent(InspectXml.attr(c, null, "srcId"), k -> new ArrayList<>()).add(c);
        }
        // Children are ordered by srcOrd; a missing or negative srcOrd sorts as 0.
        for (List<Element> l : kids.values())
            l.sort(Comparator.comparingLong(c -> Math.max(0L, number(InspectXml.attr(c, null, "srcOrd")))));
        Set<String> seen = new HashSet<>();
        // Depth-first with children pushed in reverse, so the lowest srcOrd pops first and points
        // come in pre-order; seen stops cycles and repeats. Only node, asst and untyped points are
        // returned.
        Deque<Element> stack = new ArrayDeque<>(); stack.push(doc);
        while (!stack.isEmpty()) {
            Element pt = stack.pop(); if (!seen.add(InspectXml.attr(pt, null, "modelId"))) continue;
            String type = InspectXml.attr(pt, null, "type");
            if (type == null || type.equals("node") || type.equals("asst")) out.add(pt);
            List<Element> l = kids.get(InspectXml.attr(pt, null, "modelId")); if (l == null) continue;
            for (int i = l.size() - 1; i >= 0; i--) {
                Element child = points.get(InspectXml.attr(l.get(i), null, "destId")); if (child != null) stack.push(child);
            }
        }
        return out;
    }

    // ---------- drawings and shapes ----------

    private void walkDrawings(String p, Element root, Set<String> needs) {
        // Inline and anchored DrawingML objects, each tested for size, hiding, position, alt text,
        // image text, chart cache and SmartArt.
        for (Element d : InspectXml.iter(root, "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "inline",
                "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "anchor")) {
            Set<String> dn = contextNeeds(d, root, needs);
            String text = textOfShape(d);
            // Shape findings get text_boxes when the shape has text and never when it has none.
            Set<String> tneeds = plus(dn, text.isEmpty() ? "never" : "text_boxes");
            Element ext = InspectXml.child(d, "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "extent");
            // A missing or unreadable extent value gives -1, never zero, so only a stated zero
            // width or height is reported.
            long cx = number(InspectXml.attr(ext, null, "cx")), cy = number(InspectXml.attr(ext, null, "cy"));
            Element docPr = InspectXml.child(d, "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "docPr");
            boolean anchored = InspectXml.is(d, "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "anchor");
            if (ext != null && (cx == 0 || cy == 0)) add(found("shape.zero_size", p, path(d), text, tneeds, d));
            // Only anchored drawings are tested for hiding, and docPr hidden must be present and
            // on.
            if (anchored && docPr != null && InspectXml.attr(docPr, null, "hidden") != null
                    && Boolean.TRUE.equals(InspectXml.on(docPr, null, "hidden")))
                add(found("shape.hidden", p, path(d), text, tneeds, d));
            if (anchored) {
                // off is reported; any other verdict, no section or indeterminate, is recorded as
                // undecided; null means on the page.
                String verdict = offPageAnchor(d, cx, cy);
                if ("off".equals(verdict)) add(found("shape.off_page", p, path(d), text, tneeds, d));
                else if (verdict != null) run.undecided(verdict, loc(p, path(d)));
            }
            if (docPr != null) altText(p, d, docPr, dn);
            for (Element pic : InspectXml.iter(d, "http://schemas.openxmlformats.org/drawingml/2006/picture", "pic")) {
                Element blip = InspectXml.first(pic, "http://schemas.openxmlformats.org/drawingml/2006/main", "blip");
                if (blip == null) continue;
                // With an SVG blip the SVG is what is shown and the raster is passed as its
                // fallback; otherwise the raster is shown with no fallback.
                Element svg = InspectXml.first(blip, ASVG, "svgBlip");
                String raster = pkg.target(p,
                        InspectXml.attr(blip, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed"));
                String shown = svg != null
                        && InspectXml.attr(svg, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed") != null
                        ? pkg.target(p, InspectXml.attr(svg, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed"))
                        : raster;
                imageText(p, shown, shown != null && shown.equals(raster) ? null : raster, dn);
            }
            Element chart = InspectXml.first(d, "http://schemas.openxmlformats.org/drawingml/2006/chart", "chart");
            if (chart != null) {
                String target = pkg.target(p,
                        InspectXml.attr(chart, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"));
                if (target != null && pkg.has(target)) {
                    Element chartRoot = pkg.xml(target);
                    List<String> strings = new ArrayList<>();
                    // Chart text is the cached strings under strCache and every DrawingML text
                    // element, one per line; numeric caches are left out.
                    for (Element e : InspectXml.iter(chartRoot, "http://schemas.openxmlformats.org/drawingml/2006/chart", "v",
                            "http://schemas.openxmlformats.org/drawingml/2006/main", "t")) {
                        if (InspectXml.is(e, "http://schemas.openxmlformats.org/drawingml/2006/main", "t")
                                || InspectXml.ancestor(e, "http://schemas.openxmlformats.org/drawingml/2006/chart", "strCache") != null)
                            strings.add(e.getTextContent());
                    }
                    // The chart part is its own part, not drawing text.
                    Found f = add(found("chart.cached", target, "", String.join("\n", strings), plus(dn, "charts"), chartRoot));
                    f.anchor = null;
                }
            }
            // SmartArt is recognised by its relationship ids under graphicData.
            Element relIds = InspectXml.child(InspectXml.child(InspectXml.child(d,
                    "http://schemas.openxmlformats.org/drawingml/2006/main", "graphic"),
                    "http://schemas.openxmlformats.org/drawingml/2006/main", "graphicData"),
                    "http://schemas.openxmlformats.org/drawingml/2006/diagram", "relIds");
            if (relIds != null) smartArt(p, relIds, dn);
        }
        // VML shapes of these four kinds get the same size, hidden and position tests, plus
        // watermark and alt-text checks.
        for (Element s : InspectXml.iter(root, "urn:schemas-microsoft-com:vml", "shape", "urn:schemas-microsoft-com:vml", "rect",
                "urn:schemas-microsoft-com:vml", "roundrect", "urn:schemas-microsoft-com:vml", "oval")) {
            Set<String> dn = contextNeeds(s, root, needs);
            Map<String, String> style = vmlStyle(s);
            String text = textOfShape(s);
            Set<String> tneeds = plus(dn, text.isEmpty() ? "never" : "text_boxes");
            // Word's watermarks carry this identifier prefix.
            String id = InspectXml.attr(s, null, "id");
            if (id != null && id.startsWith("PowerPlusWaterMarkObject")) {
                Element tp = InspectXml.child(s, "urn:schemas-microsoft-com:vml", "textpath");
                // Only a watermark in a header or footer is shown.
                Set<String> wneeds = "header".equals(storyKind) || "footer".equals(storyKind)
                        ? plus(dn, "text_boxes") : plus(dn, "never");
                add(found("watermark", p, path(s), tp != null && InspectXml.attr(tp, null, "string") != null
                        ? InspectXml.attr(tp, null, "string") : "", wneeds, s));
            }
            // Width and height come from the style attribute, and only an explicit zero counts.
            Double wd = lengthUnit(style.get("width")), ht = lengthUnit(style.get("height"));
            if ((wd != null && wd == 0) || (ht != null && ht == 0)) add(found("shape.zero_size", p, path(s), text, tneeds, s));
            if ("hidden".equalsIgnoreCase(style.getOrDefault("visibility", ""))) add(found("shape.hidden", p, path(s), text, tneeds, s));
            // Only absolutely positioned VML shapes are tested against the page.
            if ("absolute".equalsIgnoreCase(style.getOrDefault("position", ""))) {
                String verdict = offPageVml(s, style);
                if ("off".equals(verdict)) add(found("shape.off_page", p, path(s), text, tneeds, s));
                else if (verdict != null) run.undecided(verdict, loc(p, path(s)));
            }
            String alt = InspectXml.attr(s, null, "alt");
            if (alt != null && !alt.isEmpty()) {
                boolean image = InspectXml.child(s, "urn:schemas-microsoft-com:vml", "imagedata") != null;
                // Alt text counts as reachable with the alt-text option only on an image shape.
                add(found("alt_text.description", p, path(s), alt, plus(dn, image ? "alt_text" : "never"), s));
            }
            Element im = InspectXml.child(s, "urn:schemas-microsoft-com:vml", "imagedata");
            String title = InspectXml.attr(im, "urn:schemas-microsoft-com:office:office", "title");
            if (im != null && title != null && !title.isEmpty()) add(found("alt_text.title", p, path(im), title, plus(dn, "never"), im));
            // The VML image's own target is what is shown, with no raster fallback.
            if (im != null) imageText(p, pkg.target(p,
                    InspectXml.attr(im, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")), null, dn);
        }
    }

    /** Text painted by an SVG or metafile image, read once per image part. */
    private void imageText(String p, String target, String raster, Set<String> dn) {
        // Only SVG and metafile parts are read, each once; a null entry in images marks a part
        // already read without text, so it is not read again.
        if (target == null || !pkg.has(target)) return;
        if (images.containsKey(target)) {
            // Already read: count another placement.
            Found f = images.get(target); if (f == null) return;
            Object[] info = imageInfo.get(target);
            // A further placement of the same image raises the picture count in the shared
            // finding's summary.
            info[0] = (Integer) info[0] + 1;
            f.summary = imageSummary(info);
            return;
        }
        String ctype = pkg.contentType(target); boolean svg = InspectImages.isSvg(ctype);
        if (!svg && !InspectImages.isMetafile(ctype)) return;
        // Marked before reading, so a read that fails or finds no text still prevents later reads.
        images.put(target, null);
        byte[] data = pkg.bytes(target); String where = loc(target, "");
        List<String> lines;
        try {
            if (svg) {
                // An SVG is charged by its bytes, or its stored size when no bytes are at hand,
                // before it is parsed.
                run.payload().add(data != null ? data.length : pkg.storedSize(target));
                Element root = pkg.xml(target); if (root == null) { run.skip("unreadable", where); return; }
                lines = InspectImages.svgText(root);
            } else {
                if (data == null) return; run.payload().add(data.length);
                lines = InspectImages.metafileText(data);
            }
        } catch (InspectRun.PayloadLimit limit) { run.skip("limit.payload_bytes", where); return;
        } catch (InspectRun.Stop stop) { throw stop;
        } catch (Exception e) { run.skip("unreadable", where); return; }
        if (lines.isEmpty()) return;
        // The finding belongs to the image part, not the drawing, and needs never.
        Found f = found(svg ? "image.svg_text" : "image.metafile_text", target, "",
                String.join("\n", lines), plus(dn, "never"), null);
        // info starts with one placement, the number of text lines and the raster fallback part; a
        // second placement of three lines with no fallback reads pictures=2 texts=3.
        Object[] info = {1, lines.size(), raster};
        f.summary = imageSummary(info);
        imageInfo.put(target, info);
        images.put(target, f); add(f);
    }

    private static String imageSummary(Object[] info) {
        return "pictures=" + info[0] + " texts=" + info[1]
                + (info[2] == null ? "" : " raster=" + info[2]);
    }

    /**
     * -1 for null or non-numeric input, which callers treat as unknown.
     */
    private static long number(String v) {
        try { return v == null ? -1 : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** Concatenated text of a drawing or shape's text boxes, or its text path. */
    private String textOfShape(Element d) {
        // All text boxes under the shape are joined one per line; without any, the VML text path
        // string is used, or empty.
        List<Element> boxes = InspectXml.iter(d, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "txbxContent");
        if (!boxes.isEmpty()) {
            List<String> out = new ArrayList<>();
            for (Element b : boxes) out.add(text(b));
            return String.join("\n", out);
        }
        Element tp = InspectXml.child(d, "urn:schemas-microsoft-com:vml", "textpath");
        String s = InspectXml.attr(tp, null, "string"); return s == null ? "" : s;
    }

    /**
     * A decorative flag of 1 or true under docPr makes a picture's description count as never
     * shown.
     */
    private void altText(String p, Element d, Element docPr, Set<String> dn) {
        boolean decorative = false;
        for (Element x : InspectXml.iter(docPr, "http://schemas.microsoft.com/office/drawing/2017/decorative", "decorative")) {
            String v = InspectXml.attr(x, null, "val"); if ("1".equals(v) || "true".equals(v)) decorative = true;
        }
        // Only a picture's description can be read with the alt-text option; descriptions of other
        // drawings need never.
        boolean picture = InspectXml.first(d, "http://schemas.openxmlformats.org/drawingml/2006/picture", "pic") != null;
        String descr = InspectXml.attr(docPr, null, "descr"), title = InspectXml.attr(docPr, null, "title"),
                name = InspectXml.attr(docPr, null, "name");
        boolean hasDescr = descr != null && !descr.isEmpty();
        if (hasDescr) { add(found("alt_text.description", p, path(docPr), descr, plus(dn, picture && !decorative ? "alt_text" : "never"), docPr)); }
        if (title != null && !title.isEmpty()) add(found("alt_text.title", p, path(docPr), title, plus(dn, "never"), docPr));
        // A described-less picture falls back to its name; otherwise only non-default names are reported.
        boolean described = picture && !decorative && !hasDescr;
        // Example: a picture named Picture 1 without description gives alt_text.name with the
        // alt_text need; the same name on a described picture matches DEFAULT_NAME and is skipped.
        if (name != null && !name.isEmpty() && (described || !DEFAULT_NAME.matcher(name).matches()))
            add(found("alt_text.name", p, path(docPr), name, plus(dn, described ? "alt_text" : "never"), docPr));
    }

    /**
     * Splits the style attribute on semicolons into lower-cased keys and trimmed values; items
     * without a colon or with an empty key are dropped, and a later duplicate key wins.
     */
    private static Map<String, String> vmlStyle(Element el) {
        Map<String, String> style = new HashMap<>();
        String s = InspectXml.attr(el, null, "style");
        if (s == null) return style;
        for (String item : s.split(";")) {
            int colon = item.indexOf(':');
            if (colon > 0) style.put(item.substring(0, colon).trim().toLowerCase(Locale.ROOT), item.substring(colon + 1).trim());
        }
        return style;
    }

    /** A CSS length in points, bare numbers taken as pixels. */
    static Double lengthUnit(String value) {
        // Example: 72pt, 1in, a bare 96 at 0.75 point per pixel, and 914400emu all give 72 points;
        // auto or a percentage gives null.
        Matcher m = Pattern.compile("\\s*(-?[0-9.]+)\\s*(pt|in|cm|mm|px|emu)?\\s*").matcher(value == null ? "" : value);
        if (!m.matches()) return null;
        double n; try { n = Double.parseDouble(m.group(1)); } catch (NumberFormatException e) { return null; }
        String u = m.group(2);
        double f = u == null || u.equals("px") ? 0.75 : u.equals("pt") ? 1 : u.equals("in") ? 72
                : u.equals("cm") ? 72 / 2.54 : u.equals("mm") ? 72 / 25.4 : 72.0 / 914400;
        return n * f;
    }

    /**
     * The page a part is drawn on, read from section definitions.
     *
     * @return width, height, the four margins in EMU and the column count
     */
    private long[] pageOf(Element el) {
        // The result is in EMU from pageSize; other story kinds, such as notes and text boxes
        // walked as comments, have no page and give null.
        if ("header".equals(storyKind) || "footer".equals(storyKind)) {
            // A header or footer takes its page from the sections that point at it,
            // and only when they all agree.
            Set<List<Long>> sizes = new LinkedHashSet<>();
            for (Element sp : sections) {
                boolean uses = false;
                for (Element ref : refs(sp))
                    if (part.equals(pkg.target(main,
                            InspectXml.attr(ref, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"))))
                        uses = true;
                // Each referencing section adds its page as a list, so equal pages collapse in the
                // set.
                if (uses) { List<Long> l = new ArrayList<>(); for (long v : pageSize(sp)) l.add(v); sizes.add(l); }
            }
            // No referencing section, or sections with different pages, gives null, and the shape
            // is recorded as having no section.
            if (sizes.size() != 1) return null;
            List<Long> l = sizes.iterator().next(); long[] out = new long[l.size()];
            for (int i = 0; i < out.length; i++) out[i] = l.get(i);
            return out;
        }
        if ("main".equals(storyKind)) {
            // bodyChild climbs to the block directly under w:body.
            Element bodyChild = el;
            for (Element a = InspectXml.parent(el); a != null
                    && !InspectXml.is(a, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "body"); a = InspectXml.parent(a))
                bodyChild = a;
            // The first section break at or after the block ends its section.
            for (Node sib = bodyChild; sib != null; sib = sib.getNextSibling()) {
                if (!(sib instanceof Element)) continue;
                Element s = (Element) sib;
                Element sp = InspectXml.is(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p")
                        ? InspectXml.child(InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr"),
                                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sectPr")
                        : InspectXml.is(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sectPr") ? s : null;
                // A paragraph's pPr sectPr closes its section, and the body's final sectPr closes
                // the last one.
                if (sp != null) return pageSize(sp);
            }
            return null;
        }
        return null;
    }

    /**
     * Order: width, height, top, right, bottom, left, all in EMU, then the column count, 1 when
     * absent or unreadable. Missing sizes default to 11906 by 16838 twips and margins to 1440
     * twips, one inch.
     */
    private static long[] pageSize(Element sp) {
        Element pg = InspectXml.child(sp, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pgSz"),
                mar = InspectXml.child(sp, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pgMar"),
                cols = InspectXml.child(sp, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "cols");
        long n = 1;
        try { if (cols != null && InspectXml.w(cols, "num") != null) n = Long.parseLong(InspectXml.w(cols, "num").trim()); }
        catch (NumberFormatException e) { n = 1; }
        return new long[] { twips(pg, "w", 11906), twips(pg, "h", 16838), twips(mar, "top", 1440), twips(mar, "right", 1440),
                twips(mar, "bottom", 1440), twips(mar, "left", 1440), n };
    }

    private static long twips(Element e, String a, long dflt) {
        String v = e == null ? null : InspectXml.w(e, a);
        // Twips times 635 gives EMU. Example: 11906 twips is 7,560,310 EMU.
        try { return (v == null || v.isEmpty() ? dflt : Long.parseLong(v.trim())) * 635L; } catch (NumberFormatException ex) { return dflt * 635L; }
    }

    /** Whether an anchored drawing lies off its page, judged per axis. */
    private String offPageAnchor(Element d, long cx, long cy) {
        // Each axis with a numeric posOffset is placed by axisVerdict; a missing or non-numeric
        // offset makes that axis indeterminate.
        long[] page = pageOf(d);
        if (page == null) return "position.no_section";
        List<String> verdicts = new ArrayList<>();
        for (String axis : new String[] { "H", "V" }) {
            Element pos = InspectXml.child(d, "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "position" + axis);
            // An aligned position is taken as on the page.
            if (pos == null || InspectXml.child(pos, "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "align") != null) {
                verdicts.add("on"); continue;
            }
            Element offset = InspectXml.child(pos, "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "posOffset");
            long off; try { off = Long.parseLong(offset.getTextContent().trim()); } catch (RuntimeException e) { verdicts.add("position.indeterminate"); continue; }
            verdicts.add(axisVerdict(page, axis, InspectXml.attr(pos, null, "relativeFrom"), off, axis.equals("H") ? cx : cy));
        }
        return combine(verdicts);
    }

    private String offPageVml(Element s, Map<String, String> style) {
        long[] page = pageOf(s);
        if (page == null) return "position.no_section";
        List<String> verdicts = new ArrayList<>();
        for (String axis : new String[] { "H", "V" }) {
            String name = axis.equals("H") ? "horizontal" : "vertical";
            // An aligned position is taken as on the page.
            String align = style.get("mso-position-" + name);
            // Any mso-position value other than absolute means aligned and so on the page; a
            // missing value falls through to the margins.
            if (align != null && !align.equals("absolute")) { verdicts.add("on"); continue; }
            // A missing margin or size counts as 0, and values are converted from points to EMU,
            // so a shape without a width is tested as a point.
            Double off = lengthUnit(style.getOrDefault(axis.equals("H") ? "margin-left" : "margin-top", "0"));
            Double extent = lengthUnit(style.getOrDefault(axis.equals("H") ? "width" : "height", "0"));
            String rel = style.getOrDefault("mso-position-" + name + "-relative", "text");
            // Relative to text means the column horizontally and the paragraph vertically.
            if (rel.equals("text")) rel = axis.equals("H") ? "column" : "paragraph";
            verdicts.add(axisVerdict(page, axis, rel,
                    Math.round((off == null ? 0 : off) * EMU_PER_PT), Math.round((extent == null ? 0 : extent) * EMU_PER_PT)));
        }
        return combine(verdicts);
    }

    /** One axis against the page: off, on, or indeterminate when the range of positions straddles the edge. */
    private static String axisVerdict(long[] page, String axis, String rel, long off, long extent) {
        // Page indices: 0 width, 1 height, 2 top, 3 right, 4 bottom, 5 left, 6 columns; for H the
        // low margin is left and the high margin right, for V top and bottom.
        boolean h = axis.equals("H");
        long size = h ? page[0] : page[1], loMargin = h ? page[5] : page[2], hiMargin = h ? page[3] : page[4], columns = page[6];
        String r = rel == null ? "" : rel;
        long lo, hi;
        // Known origins give one position; origins not resolved here, such as paragraph, line,
        // character or a column among several, give the range from the low margin to the far
        // margin edge.
        if (r.equals("page")) { lo = hi = off; }
        else if (r.equals("margin") || r.equals("leftMargin") || r.equals("topMargin") || r.equals("insideMargin"))
            lo = hi = loMargin + off;
        else if (r.equals("rightMargin") || r.equals("bottomMargin") || r.equals("outsideMargin"))
            lo = hi = size - hiMargin + off;
        else if (r.equals("column") && h && columns == 1) lo = hi = loMargin + off;
        else { lo = loMargin + off; hi = size - hiMargin + off; }
        // Touching the edge counts as outside.
        if (!(hi + extent > 0 && lo < size)) return "off";
        // On only when every position in the range is at least partly on the page; a range
        // covering both cases is indeterminate. Example: page-relative offset -2,000,000 EMU with
        // extent 1,000,000 ends at -1,000,000, so off; offset -1,000,000 ends at 0, touching the
        // edge, also off.
        return lo + extent > 0 && hi < size ? "on" : "position.indeterminate";
    }

    /**
     * One off axis makes the shape off; otherwise any indeterminate axis makes it indeterminate,
     * and null means on.
     */
    private static String combine(List<String> verdicts) {
        if (verdicts.contains("off")) return "off";
        if (verdicts.contains("position.indeterminate")) return "position.indeterminate";
        return null;
    }

    // ---------- content controls and bound data ----------

    private void loadBindings() {
        // Maps each custom XML store's itemID to its part; a part is kept when its content type is
        // application/xml or its name ends in .xml.
        Map<String, String> stores = new HashMap<>();
        for (String cx : pkg.byType(main, "/customXml")) {
            String ct = pkg.contentType(cx);
            if (ct != null && !ct.equals("application/xml") && !cx.endsWith(".xml")) continue;
            // Ink is not a data store.
            if ("application/inkml+xml".equals(ct)) continue;
            for (String props : pkg.byType(cx, "/customXmlProps")) {
                Element x = pkg.xml(props);
                if (x != null && InspectXml.attr(x, "http://schemas.openxmlformats.org/officeDocument/2006/customXml", "itemID") != null)
                    stores.put(InspectXml.attr(x, "http://schemas.openxmlformats.org/officeDocument/2006/customXml", "itemID"), cx);
            }
        }
        if (stores.isEmpty()) return;
        // Only content controls of the main part are compared.
        Element doc = pkg.xml(main); part = main;
        for (Element sdt : InspectXml.iter(doc, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdt")) {
            Element db = InspectXml.child(InspectXml.child(sdt, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdtPr"),
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "dataBinding");
            if (db == null) continue;
            String store = stores.get(InspectXml.w(db, "storeItemID")); if (store == null || pkg.xml(store) == null) continue;
            // The bound value is the first node the control's XPath selects in the store, an
            // attribute's value or a node's text; no XPath, no match or an evaluation error skips
            // the control.
            String value = bound(pkg.xml(store).getOwnerDocument(), InspectXml.w(db, "xpath"), InspectXml.w(db, "prefixMappings"));
            if (value == null) continue;
            String surface = text(InspectXml.child(sdt, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdtContent"));
            // Any difference from the displayed text, whitespace included, marks the control
            // stale.
            if (!surface.equals(value)) stale.add(sdt);
        }
    }

    private static String bound(Document store, String xpath, String mappings) {
        if (xpath == null) return null;
        try {
            XPath x = XPathFactoryUtil.newXPath(); x.setNamespaceContext(new BoundValues.Mappings(mappings));
            // Evaluation holds the store document's lock, so walks sharing that document evaluate
            // one at a time.
            NodeList nodes; synchronized (store) { nodes = (NodeList) x.evaluate(xpath, store, XPathConstants.NODESET); }
            if (nodes == null || nodes.getLength() == 0) return null;
            Node n = nodes.item(0); return n instanceof Attr ? ((Attr) n).getValue() : n.getTextContent();
        } catch (Exception e) { return null; }
    }

    private void walkControls(String p, Element root, Set<String> needs) {
        for (Element sdt : InspectXml.iter(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdt")) {
            Element content = InspectXml.child(sdt, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdtContent");
            if (content == null) continue;
            Set<String> dn = contextNeeds(sdt, root, needs);
            // A stale control is reported as stored surface text and not also as a placeholder.
            if (stale.contains(sdt)) {
                add(found("sdt.stored_surface", p, path(content), text(content), plus(dn, "bindings:surface"), content));
                continue;
            }
            if (InspectXml.isOn(InspectXml.child(InspectXml.child(sdt, "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "sdtPr"), "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "showingPlcHdr"))) {
                // Placeholder text is what the control shows while showingPlcHdr is on.
                add(found("sdt.placeholder", p, path(content), text(content), plus(dn, "placeholders"), content));
            }
        }
    }

    // ---------- tracked change ----------

    private void walkRevisions(String p, Element root, Set<String> needs) {
        // Every revision mark with an author feeds the author summary, the first mark kept; empty
        // dates are not recorded.
        for (Element e : InspectXml.iter(root, REVISION_MARKS)) {
            String author = InspectXml.w(e, "author"); if (author == null) continue;
            Object[] a = authors.get(author);
            if (a == null) authors.put(author, a = new Object[] { p, e, new ArrayList<String>() });
            if (InspectXml.w(e, "date") != null && !InspectXml.w(e, "date").isEmpty()) {
                @SuppressWarnings("unchecked") List<String> dates = (List<String>) a[2]; dates.add(InspectXml.w(e, "date"));
            }
        }
        Map<String, List<Found>> groups = new LinkedHashMap<>();
        for (Element e : InspectXml.iter(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "del",
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "moveFrom")) {
            Element up = InspectXml.parent(e);
            // Deleted marks on run and row properties carry no run text.
            if (up != null && (InspectXml.is(up, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr")
                    || InspectXml.is(up, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "trPr"))) continue;
            String kind = InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "del")
                    ? "revision.deleted" : "revision.moved_from";
            // Runs at any depth inside the deletion; the ancestor check keeps a run in nested
            // deletions from being counted twice.
            for (Element r : InspectXml.iter(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r")) {
                String t = displayText(r);
                // Each run is reported under its nearest deletion only.
                if (t.isEmpty() || InspectXml.ancestor(r, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "del",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "moveFrom") != e) continue;
                // part is set because emitRun reads it for the finding's part.
                part = p;
                int[] cps = t.codePoints().toArray();
                // Author and date form the merge key, so neighbouring deleted runs merge only
                // under the same author and date.
                emitRun(groups, kind, r, cps, 0, cps.length, contextNeeds(r, root, needs),
                        Arrays.asList(InspectXml.w(e, "author"), InspectXml.w(e, "date")), null);
            }
        }
        for (List<Found> g : groups.values()) for (Found f : g) add(f);
    }

    // ---------- collapsed document structure ----------

    private Integer outlineLevel(Element p) {
        // Levels 0 to 8 are headings; 9 or more, a missing level or an unreadable one gives null
        // and the paragraph counts as body text.
        Element lvl = pPrProp(p, "outlineLvl");
        if (lvl == null) return null;
        try { int v = Integer.parseInt(InspectXml.w(lvl, "val").trim()); return v < 9 ? v : null; } catch (RuntimeException e) { return null; }
    }

    private void walkCollapsed(String p, Element root, Set<String> needs) {
        // Works on the body of the main document or on a header or footer root; other roots, such
        // as a note or comment, give nothing.
        Element body = InspectXml.is(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "body")
                || InspectXml.is(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hdr")
                || InspectXml.is(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ftr")
                ? root : InspectXml.child(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "body");
        if (body == null) return;
        List<Element> blocks = new ArrayList<>();
        // Only top-level paragraphs, tables and content controls count as blocks, so a heading
        // inside a table or control is not seen.
        for (Element b : InspectXml.children(body))
            if (InspectXml.is(b, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p")
                    || InspectXml.is(b, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tbl")
                    || InspectXml.is(b, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdt")) blocks.add(b);
        for (int i = 0; i < blocks.size(); ) {
            Element b = blocks.get(i);
            boolean para = InspectXml.is(b, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p");
            Integer level = para ? outlineLevel(b) : null;
            Element ppr = para ? InspectXml.child(b, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr") : null;
            Boolean direct = ppr == null ? null
                    : InspectXml.on(InspectXml.child(ppr, "http://schemas.microsoft.com/office/word/2012/wordml", "collapsed"));
            // A direct w15:collapsed on the paragraph wins over the style's; only a heading can be
            // collapsed.
            boolean collapsed = level != null && (direct != null ? direct : styleCollapsed(b));
            if (!collapsed) { i++; continue; }
            int j = i + 1;
            // The collapsed section ends at the next heading of the same or a higher level.
            while (j < blocks.size()) {
                Element n = blocks.get(j);
                Integer nl = InspectXml.is(n, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p") ? outlineLevel(n) : null;
                // Tables and controls never end the section, having no level. Example: a collapsed
                // level-1 heading at block 3, body at 4, a level-2 heading at 5 and a level-1
                // heading at 6 hide blocks 4 and 5.
                if (nl != null && nl <= level) break;
                j++;
            }
            List<Element> bodyBlocks = blocks.subList(i + 1, j);
            if (!bodyBlocks.isEmpty()) {
                List<String> texts = new ArrayList<>(); for (Element x : bodyBlocks) texts.add(text(x));
                Found f = found("paragraph.collapsed", p, path(bodyBlocks.get(0)),
                        String.join("\n", texts), contextNeeds(b, root, needs), bodyBlocks.get(0));
                // endPath is set only when more than one block is hidden; the summary counts the
                // hidden blocks.
                f.endPath = bodyBlocks.size() > 1 ? path(bodyBlocks.get(bodyBlocks.size() - 1)) : "";
                f.summary = String.valueOf(bodyBlocks.size()); add(f);
            }
            // Jumps past the hidden blocks, so a collapsed heading inside an already collapsed
            // section is not reported again.
            i = j;
        }
    }

    /**
     * Resolved properties answer directly; otherwise the most derived style that sets collapsed
     * decides, and false when none does.
     */
    private boolean styleCollapsed(Element p) {
        Element resolved = resolvedParagraph(p);
        if (resolved != null)
            return InspectXml.isOn(InspectXml.child(resolved, "http://schemas.microsoft.com/office/word/2012/wordml", "collapsed"));
        boolean found = false;
        for (Element s : styles.chain(paragraphStyle(p))) {
            Element x = InspectXml.child(s, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr");
            if (x != null && InspectXml.child(x, "http://schemas.microsoft.com/office/word/2012/wordml", "collapsed") != null)
                found = InspectXml.isOn(InspectXml.child(x, "http://schemas.microsoft.com/office/word/2012/wordml", "collapsed"));
        }
        return found;
    }

    // ---------- active surfaces ----------

    /** Findings reported ahead of the walk, placed again later under their key. */
    private final Map<String, List<Found>> early = new HashMap<>();
    /**
     * Reported at once through addEarly and kept under its key; place later hands each to
     * run.place and removes the key, so placing a key twice does nothing.
     */
    private Found early(String key, Found f) { f.needs.addAll(baseNeeds); f.store = pkg; run.addEarly(f);
        early.computeIfAbsent(key, k -> new ArrayList<>()).add(f); return f; }
    private void place(String key) { List<Found> l = early.remove(key); if (l != null) for (Found f : l) run.place(f); }

    /** Macros, ActiveX, external relationships and update-on-open, reported first. */
    private void activeFirst(boolean word) {
        for (String p : pkg.partNames()) {
            String ctype = pkg.contentType(p) == null ? "" : pkg.contentType(p);
            // Macro and ActiveX parts are reported under their own part name and marked done;
            // inventory places them.
            if (ctype.equals("application/vnd.ms-office.vbaProject")) { early(p, found("part.macro", p, "", "", needs("never"), null)); pkg.done.add(p); }
            else if (ctype.equals("application/vnd.ms-office.activeX+xml")) { early(p, found("part.activex", p, "", "", needs("never"), null)); pkg.done.add(p); }
        }
        // The root path stands for the package relationships, then every part's relationships are
        // scanned.
        List<String> sources = new ArrayList<>(); sources.add("/"); sources.addAll(pkg.partNames());
        for (String p : sources) {
            String rp = pkg.relsPart(p);
            for (InspectPackage.Rel r : pkg.rels(p)) if (r.external) {
                // An external relationship is a web link only when it is a hyperlink to an http,
                // https or mailto target; any other external target is reported as an external
                // relationship.
                boolean webLink = r.type.endsWith("/hyperlink") && web(r.target);
                early(rp, found(webLink ? "hyperlink.web" : "relationship.external", rp, path(rp, r.element), r.target, needs("never"), r.element)).subject = r.target;
            }
            pkg.done.add(rp);
        }
        if (word) {
            List<String> st = pkg.byType(main, "/settings");
            Element settings = st.isEmpty() ? null : pkg.xml(st.get(0));
            // updateFields on in the settings asks for fields to be updated on opening; it is kept
            // early under a key that word places after its stories.
            Element uf = InspectXml.child(settings, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "updateFields");
            if (InspectXml.isOn(uf))
                early(st.get(0) + "#updateFields", found("settings.update_fields", st.get(0), path(st.get(0), uf), "", needs("never"), uf));
        }
    }

    // ---------- parts not read as trees ----------

    /** Every part of the package not consumed as an open tree, once. */
    private void inventory() {
        // OLE objects and chunk targets are gathered first so each part is checked against them in
        // one pass.
        List<String> parts = pkg.partNames();
        Map<String, String> objects = oleObjects();
        Set<String> chunks = new HashSet<>();
        for (String p : parts) for (InspectPackage.Rel r : pkg.rels(p))
            if (r.type.endsWith("/aFChunk") && !r.external) chunks.add(r.target);
        for (String p : parts) {
            String ctype = pkg.contentType(p) == null ? "" : pkg.contentType(p);
            // Macro and ActiveX parts were reported early and are placed here in part order.
            if (ctype.equals("application/vnd.ms-office.vbaProject") || ctype.equals("application/vnd.ms-office.activeX+xml")) {
                place(p);
            } else if (ctype.equals("application/inkml+xml")) {
                add(found("ink", p, "", "", needs("never"), null));
            } else if (ctype.endsWith("wordprocessingml.people+xml")) {
                // Author names listed in the people part.
                List<String> people = new ArrayList<>();
                for (Element e : InspectXml.iter(pkg.xml(p), "http://schemas.microsoft.com/office/word/2012/wordml", "person"))
                    if (InspectXml.attr(e, "http://schemas.microsoft.com/office/word/2012/wordml", "author") != null
                            && !InspectXml.attr(e, "http://schemas.microsoft.com/office/word/2012/wordml", "author").isEmpty())
                        people.add(InspectXml.attr(e, "http://schemas.microsoft.com/office/word/2012/wordml", "author"));
                add(found("people", p, "", String.join("\n", people), needs("never"), null));
            } else if (ctype.equals("application/vnd.openxmlformats-package.core-properties+xml")
                    || ctype.equals("application/vnd.openxmlformats-officedocument.extended-properties+xml")
                    || ctype.equals("application/vnd.openxmlformats-officedocument.custom-properties+xml")) {
                List<String> values = values(pkg.xml(p));
                // Properties of the top package need the metadata option; those of nested packages
                // need never.
                if (!values.isEmpty()) add(found("properties", p, "", String.join("\n", values), needs(chain.isEmpty() ? "metadata" : "never"), null));
            } else if (ctype.equals("application/xml") && main != null && pkg.byType(main, "/customXml").contains(p)) {
                // Custom XML parts of the main part are reported with all their non-blank text
                // values.
                add(found("custom_xml", p, "", String.join("\n", values(pkg.xml(p))), needs("never"), null));
            } else if (!known(ctype)) {
                // A part whose type starts with none of the known prefixes is reported with its
                // type as summary.
                Found f = add(found("part.unknown", p, "", "", needs("never"), null)); f.summary = ctype;
            }
            // Chunk and embedded-object handling run for any part, whichever branch above matched.
            if (chunks.contains(p)) chunk(p, ctype);
            if (objects.containsKey(p)) embedded(p, objects.get(p));
            pkg.done.add(p);
        }
        List<String> sources = new ArrayList<>(); sources.add("/"); sources.addAll(parts);
        // Early relationship findings are placed last, one source at a time.
        for (String p : sources) { String rp = pkg.relsPart(p); place(rp); pkg.done.add(rp); }
    }

    private static boolean known(String ctype) {
        for (String k : KNOWN_TYPES) if (ctype.startsWith(k)) return true;
        return false;
    }

    /** The non-blank text values of a part. */
    private static List<String> values(Element root) {
        List<String> out = new ArrayList<>();
        if (root == null) return out;
        for (String t : InspectXml.texts(root)) if (!t.strip().isEmpty()) out.add(t.strip());
        return out;
    }

    /** ProgIDs of embedded (not linked) OLE objects, keyed by the object part. */
    private Map<String, String> oleObjects() {
        // Only the main part, headers and footers are searched; linked objects are skipped, and
        // the ProgID may be null.
        Map<String, String> out = new LinkedHashMap<>();
        if (main == null) return out;
        List<String> parts = new ArrayList<>(); parts.add(main);
        parts.addAll(pkg.byType(main, "/header"));
        parts.addAll(pkg.byType(main, "/footer"));
        for (String p : parts) {
            Element x = pkg.xml(p); if (x == null) continue;
            for (Element ole : InspectXml.iter(x, "urn:schemas-microsoft-com:office:office", "OLEObject")) {
                if ("Link".equals(InspectXml.attr(ole, null, "Type"))) continue;
                String target = pkg.target(p,
                        InspectXml.attr(ole, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"));
                if (target != null) out.put(target, InspectXml.attr(ole, null, "ProgID"));
            }
        }
        return out;
    }

    /**
     * Every chunk gets an altchunk finding with its type, even when it cannot be read further.
     */
    private void chunk(String p, String ctype) {
        Found f = add(found("altchunk", p, "", "", needs("never"), null)); f.summary = ctype;
        String where = loc(p, "");
        // Chunks inside nested packages are not read.
        if (depth >= 1) { run.skip("depth", where); return; }
        byte[] data = pkg.bytes(p); if (data == null) { run.skip("unreadable", where); return; }
        List<String> html = new ArrayList<>();
        try {
        // HTML and XHTML are decoded as one document and MHT through its HTML bodies, each charged
        // to the payload budget first.
        if (ctype.equals("text/html") || ctype.equals("application/xhtml+xml")) {
            run.payload().add(data.length); html.add(InspectPayloads.decode(data));
        } else if (ctype.equals("message/rfc822")) {
            run.payload().add(data.length); html.addAll(InspectPayloads.mhtHtml(data));
        } else if (ctype.equals(DOCX_CHUNK)
                || ctype.equals("application/xml") && contains(data, "pkg:package")) {
            // A WordprocessingML chunk, or generic XML holding a pkg:package marker, is handed to
            // nested, which charges the budget itself.
            nested(p, data, "altchunks"); return;   // only an actual package is opened
        } else if (ctype.equals("text/plain")) { run.payload().add(data.length); return;
        } else { run.skip("not_decoded", where); return; }
        } catch (InspectRun.PayloadLimit limit) {
            run.skip("limit.payload_bytes", where); return;
        }
        // Script and external references are gathered over all HTML bodies and reported once each
        // per chunk.
        boolean script = false; List<String> refs = new ArrayList<>();
        for (String h : html) { InspectPayloads.Scan s = InspectPayloads.html(h); script |= s.script; refs.addAll(s.refs); }
        if (script) add(found("altchunk.script", p, "", "", needs("never"), null));
        if (!refs.isEmpty()) { Found r = add(found("altchunk.external_ref", p, "", "", needs("never"), null)); r.summary = String.join(" ", refs); }
        // The chunk is then read again for hidden text.
        hidden(p, ctype, data, f, where);
    }

    /** Hidden text in an HTML chunk, reported at its position in the chunk. */
    private void hidden(String p, String ctype, byte[] data, Found chunk, String where) {
        // The read's scratch result is kept in run.chunks under the chunk's part; each hidden
        // passage becomes text.hidden needing the altchunks, hidden and html_reader options.
        InspectChunks.Read read = InspectChunks.read(data, ctype.equals("message/rfc822"), pkg.pkg, p, run);
        if (read.parsed) chunk.parsed = "html";
        if (read.skipped != null) { run.skip(read.skipped, where); return; }
        Part part = pkg.part(p); if (part != null) run.chunks.put(part, read.scratch);
        for (InspectChunks.Hidden h : read.hidden) {
            Found t = add(found("text.hidden", p, h.path, h.text, needs("altchunks", "hidden", "html_reader"), null));
            t.block = h.block;
        }
    }

    private static boolean contains(byte[] data, String s) {
        // Only the first 1 MiB is searched; ISO-8859-1 maps each byte to one char, so an ASCII
        // marker is found wherever its bytes appear.
        return new String(data, 0, Math.min(data.length, 1 << 20), StandardCharsets.ISO_8859_1).contains(s);
    }

    /**
     * Only objects whose bytes begin with PK, the ZIP signature, are opened as packages.
     */
    private void embedded(String p, String progId) {
        Found f = add(found("object.embedded", p, "", "", needs("never"), null)); f.summary = progId == null ? "" : progId;
        if (depth >= 1) { run.skip("depth", loc(p, "")); return; }
        byte[] data = pkg.bytes(p);
        if (data != null && data.length > 1 && data[0] == 'P' && data[1] == 'K')
            nested(p, data, "embedded");
    }

    /**
     * ZIP data is charged through InspectPayloads.zip before loading, other data by its length; a
     * load failure of any kind, linkage errors included, skips the part.
     */
    private void nested(String p, byte[] data, String need) {
        String where = loc(p, "");
        try {   // charged against the payload budget before the package is loaded
            InspectRun.Payload payload = run.payload();
            if (data.length > 1 && data[0] == 'P' && data[1] == 'K') InspectPayloads.zip(data, payload); else payload.add(data.length);
        } catch (InspectRun.PayloadLimit limit) { run.skip("limit.payload_bytes", where); return;
        } catch (IOException e) { run.skip("unreadable", where); return; }
        OpcPackage inner;
        try { inner = OpcPackage.load(new ByteArrayInputStream(data)); }
        catch (Exception | LinkageError e) { run.skip("unreadable", where); return; }
        // The loaded package is recorded against its holder part in run.loaded.
        Part holder = pkg.part(p); if (holder != null) run.loaded.put(holder, inner);
        List<String> innerChain = new ArrayList<>(chain); innerChain.add(p);
        Set<String> innerNeeds = new LinkedHashSet<>(baseNeeds); innerNeeds.add(need);
        // The nested walk shares the run, extends the chain with this part, adds the enclosing
        // option's need to all its findings and runs one level deeper, so its own chunks and
        // objects are not opened.
        new InspectWalk(new InspectPackage(inner, innerChain, run), run, depth + 1, innerNeeds).run();

    }

    // ---------- workbooks and presentations ----------

    private void workbook(String wbPart) {
        // Shared strings are read once, in the order cells index them.
        Element wb = pkg.xml(wbPart); if (wb == null) return;
        List<String> strings = new ArrayList<>();
        List<String> ss = pkg.byType(wbPart, "/sharedStrings");
        if (!ss.isEmpty() && pkg.xml(ss.get(0)) != null)
            for (Element si : InspectXml.iter(pkg.xml(ss.get(0)), "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "si")) {
                StringBuilder sb = new StringBuilder();
                // All text elements of an entry are concatenated in document order.
                for (Element t : InspectXml.iter(si, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "t")) sb.append(t.getTextContent());
                strings.add(sb.toString());
            }
        for (Element sheet : InspectXml.iter(wb, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "sheet")) {
            String state = InspectXml.attr(sheet, null, "state");
            String target = pkg.target(wbPart,
                    InspectXml.attr(sheet, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"));
            Element ws = target == null ? null : pkg.xml(target);
            if (ws == null) continue;
            // hidden and veryHidden sheets are reported with the whole sheet as tab-separated rows
            // and the sheet name as summary.
            boolean hidden = "hidden".equals(state) || "veryHidden".equals(state);
            if (hidden) {
                Found f = add(found("hidden".equals(state) ? "embedded.sheet_hidden" : "embedded.sheet_very_hidden",
                        wbPart, path(wbPart, sheet), sheetText(ws, strings), needs("hidden"), ws));
                f.summary = InspectXml.attr(sheet, null, "name") == null ? "" : InspectXml.attr(sheet, null, "name");
            }
            // Rows and columns hidden in a visible sheet need nothing extra; in a hidden sheet
            // they need hidden as well.
            for (Element row : InspectXml.iter(ws, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "row"))
                if (InspectXml.attr(row, null, "hidden") != null && Boolean.TRUE.equals(InspectXml.on(row, null, "hidden"))) {
                List<String> cells = new ArrayList<>();
                for (Element c : InspectXml.iter(row, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "c")) cells.add(cellText(c, strings));
                add(found("embedded.row_hidden", target, path(target, row), String.join("\t", cells), hidden ? needs("hidden") : needs(), row));
            }
            for (Element col : InspectXml.iter(ws, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "col"))
                if (InspectXml.attr(col, null, "hidden") != null && Boolean.TRUE.equals(InspectXml.on(col, null, "hidden"))) {
                // A column element covers column numbers min to max inclusive, matched against
                // each cell's reference letters.
                long lo = number(InspectXml.attr(col, null, "min")), hi = number(InspectXml.attr(col, null, "max"));
                List<String> cells = new ArrayList<>();
                List<Element> in = new ArrayList<>();
                for (Element row : InspectXml.iter(ws, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "row"))
                    for (Element c : InspectXml.iter(row, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "c")) {
                    int n = columnNumber(InspectXml.attr(c, null, "r"));
                    if (n >= lo && n <= hi) { cells.add(cellText(c, strings)); in.add(c); }
                }
                // The hidden column's cells go along as its scope.
                Found f = add(found("embedded.column_hidden", target, path(target, col), String.join("\n", cells), hidden ? needs("hidden") : needs(), col));
                f.scope = in;
            }
        }
    }

    /** Column number of a cell reference, from its leading letters. */
    private static int columnNumber(String ref) {
        // Example: AB12 gives 1 × 26 + 2 = 28; a reference without letters gives 0.
        int n = 0;
        if (ref == null) return 0;
        for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++)
            n = n * 26 + Character.toUpperCase(ref.charAt(i)) - 'A' + 1;
        return n;
    }

    /**
     * Inline strings join their text elements; shared strings index the shared list, out of range
     * or unreadable giving empty; any other cell gives its raw stored value.
     */
    private static String cellText(Element c, List<String> strings) {
        String t = InspectXml.attr(c, null, "t");
        if ("inlineStr".equals(t)) {
            StringBuilder sb = new StringBuilder();
            for (Element x : InspectXml.iter(c, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "t")) sb.append(x.getTextContent());
            return sb.toString();
        }
        Element v = InspectXml.child(c, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "v"); if (v == null) return "";
        if ("s".equals(t)) {
            try { int i = Integer.parseInt(v.getTextContent().trim()); return i >= 0 && i < strings.size() ? strings.get(i) : ""; }
            catch (NumberFormatException e) { return ""; }
        }
        return v.getTextContent();
    }

    private static String sheetText(Element ws, List<String> strings) {
        List<String> rows = new ArrayList<>();
        for (Element row : InspectXml.iter(ws, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "row")) {
            List<String> cells = new ArrayList<>();
            for (Element c : InspectXml.iter(row, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "c")) cells.add(cellText(c, strings));
            rows.add(String.join("\t", cells));
        }
        return String.join("\n", rows);
    }

    /**
     * Slides follow the presentation's slide list; show of 0 or false marks a hidden slide, and
     * every notes slide with text is reported as never shown.
     */
    private void presentation(String presPart) {
        Element pres = pkg.xml(presPart); if (pres == null) return;
        for (Element sid : InspectXml.iter(pres, "http://schemas.openxmlformats.org/presentationml/2006/main", "sldId")) {
            String target = pkg.target(presPart,
                    InspectXml.attr(sid, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"));
            Element sld = target == null ? null : pkg.xml(target); if (sld == null) continue;
            String show = InspectXml.attr(sld, null, "show");
            if ("0".equals(show) || "false".equals(show))
                add(found("embedded.slide_hidden", target, path(target, sld), drawingText(sld), needs("hidden"), sld));
            for (String notes : pkg.byType(target, "/notesSlide")) {
                Element n = pkg.xml(notes); if (n == null) continue;
                String nt = notesText(n);
                if (!nt.isEmpty()) add(found("embedded.notes", notes, path(notes, n), nt, needs("never"), n));
            }
        }
    }

    /**
     * One line per DrawingML paragraph, empty ones included.
     */
    private static String drawingText(Element root) {
        List<String> out = new ArrayList<>();
        for (Element p : InspectXml.iter(root, "http://schemas.openxmlformats.org/drawingml/2006/main", "p")) {
            StringBuilder sb = new StringBuilder();
            for (Element t : InspectXml.iter(p, "http://schemas.openxmlformats.org/drawingml/2006/main", "t")) sb.append(t.getTextContent());
            out.add(sb.toString());
        }
        return String.join("\n", out);
    }

    private static String notesText(Element root) {
        // Skips the slide image, slide number, header, footer and date placeholders.
        List<String> parts = new ArrayList<>();
        for (Element sp : InspectXml.iter(root, "http://schemas.openxmlformats.org/presentationml/2006/main", "sp")) {
            Element ph = InspectXml.first(sp, "http://schemas.openxmlformats.org/presentationml/2006/main", "ph");
            String type = InspectXml.attr(ph, null, "type");
            // A shape without a placeholder, or with any other placeholder type, is kept.
            if (ph != null && type != null && Arrays.asList("sldImg", "sldNum", "hdr", "ftr", "dt").contains(type)) continue;
            String t = drawingText(sp); if (!t.trim().isEmpty()) parts.add(t);
        }
        return String.join("\n", parts);
    }
}
