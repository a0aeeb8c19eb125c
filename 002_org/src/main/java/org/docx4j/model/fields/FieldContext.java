/*
 * A mutable, per-evaluation holder of the inputs that field evaluation needs, created by of(pkg)
 * and configured through setters that return this so they can be chained. Values the caller does
 * not supply fall back to the package or the system: the zone, the language, and the file name and
 * size. Derived data such as note numbers, bookmark runs, list numbers, the property and variable
 * resolvers and the number symbols is computed from the package on first use and then reused. Only
 * listNumbers(true) and numberSymbols(setting) force a recompute. The sequences, bookmarks and
 * answers maps are handed out live, so state written while one field is evaluated is seen by every
 * later field that uses the same context.
 */
package org.docx4j.model.fields;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.docx4j.model.fields.docproperty.DocPropertyResolver;
import org.docx4j.model.fields.docvariable.DocVariableResolver;
import org.docx4j.openpackaging.packages.DateTimeZones;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;

/**
 * What field evaluation knows at runtime, told rather than picked up: the clock, the time zone,
 * the current part, the source document. Supply the bits you have, leave the rest blank.
 */
public final class FieldContext {

    /**
     * May be null, since of() accepts it; the constructor and getZone check for that, and
     * documentLanguage and runLanguage turn the resulting exception into null.
     */
    private final WordprocessingMLPackage pkg;
    private Part part;
    /**
     * Calls now() each time, so by default every call reads the current time afresh.
     */
    private Supplier<Date> clock = Date::new;
    private String language;
    // the document default language, read once on first use
    private String documentLanguage;
    /**
     * Distinguishes "not read yet" from "read and found no language", so a document without a
     * default language is not re-read on every call.
     */
    private boolean documentLanguageRead;
    // the user, as set by the caller, and the document's file name and size
    private String userName;
    private String userInitials;
    private String userAddress;
    private String fileName;
    private Long fileSize;
    private External external;
    private Integer section;
    /**
     * Null means getZone falls back to the package, then the property, then the system zone.
     */
    private ZoneId zone;
    private Map<String, String> noteNumbers;
    private Map<String, List<R>> bookmarkRuns;
    // the document properties and the document variables, created on first use
    private DocPropertyResolver properties;
    private DocVariableResolver variables;

    /** SEQ identifier → number, kept while evaluating. */
    private final Map<String, Integer> sequences = new HashMap<>();

    /**
     * The document's bookmarks, as the text stored inside each.
     */
    private final Map<String, String> bookmarks = new HashMap<>();
    // whether the package's existing bookmarks have been read into `bookmarks`
    private boolean bookmarksRead;
    private Cells cells;
    private Map<String, String> mergeRecord;
    private Integer mergeRecordNumber;
    private Integer mergeSequence;
    /**
     * The same map object for the whole life of the context; callers add answers into it directly.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * The decimal symbols field operand numbers are read in, parsed on first use. Override them
     * with {@link #numberSymbols(String)}.
     */
    private Formula.Symbols numberSymbols;
    /**
     * Passed to Formula.Symbols.of together with the package; null unless numberSymbols(String)
     * was called.
     */
    private String numberSymbolsSetting;
    /**
     * The node the field sits in.
     */
    private Object node;
    private ListNumbers listNumbers;
    /** Ordinal handed out by {@link #nextListNumberOrdinal()}. */
    private int listNumberOrdinal;

    /**
     * The file name and size start from the package's source and can be overridden later through
     * fileName and fileSize.
     */
    private FieldContext(WordprocessingMLPackage pkg) {
        this.pkg = pkg;
        if (pkg != null) {
            this.fileName = pkg.name();
            // docx4j keeps no size of the loaded file; fileSize(Long) sets one.
        }
    }

    public static FieldContext of(WordprocessingMLPackage pkg) {
        return new FieldContext(pkg);
    }

    public WordprocessingMLPackage getPackage() { return pkg; }
    public Part getPart() { return part; }
    public FieldContext part(Part p) { this.part = p; return this; }

    /**
     * The clock is called anew on each call, so two fields evaluated in turn can see different
     * times unless a fixed supplier is given.
     */
    public Date now() { return clock.get(); }

    public FieldContext clock(Supplier<Date> clock) {
        // Passing null restores the default live clock instead of storing null.
        this.clock = clock == null ? Date::new : clock;
        return this;
    }

    /**
     * The zone date fields present in: the caller's {@link #zone(ZoneId)} first, else the
     * package's effective zone, else the zone set by property, else the system zone.
     */
    public ZoneId getZone() {
        if (zone != null) {
            return zone;
        }
        if (pkg != null) {
            // When a package is present, its effective zone always wins over the property and the
            // system zone.
            return DateTimeZones.effective(pkg);
        }
        ZoneId property = DateTimeZones.property();
        return property != null ? property : ZoneId.systemDefault();
    }

    /** The zone date fields format in; {@code null} falls back as {@link #getZone()} says. */
    public FieldContext zone(ZoneId zone) {
        this.zone = zone;
        return this;
    }

    /** {@link #getZone()} as a java.util.TimeZone. */
    public TimeZone getTimeZone() {
        // Converts whatever getZone picked, so both forms follow the same fallback chain.
        return TimeZone.getTimeZone(getZone());
    }

    /**
     * The language set with {@link #language(String)}, else the document default language, or
     * {@code null}.
     */
    public String getLanguage() {
        if (language != null) {
            return language;
        }
        // The document default is read at most once; a later language(...) call still overrides it
        // because it is checked first.
        if (!documentLanguageRead) {
            documentLanguage = documentLanguage(pkg);
            documentLanguageRead = true;
        }
        return documentLanguage;
    }

    /**
     * The {@code w:lang} of a field run: the run's own, else the effective value through the
     * property resolver, or {@code null}.
     */
    public static String runLanguage(
            WordprocessingMLPackage pkg, R run, PPr pPr) {
        RPr direct = run == null ? null : run.getRPr();
        // A direct value counts only when it is non-blank after trimming, so for example " en-US "
        // becomes "en-US" while "  " falls through to the effective value.
        if (direct != null && direct.getLang() != null
                && direct.getLang().getVal() != null
                && direct.getLang().getVal().trim().length() > 0) {
            return direct.getLang().getVal().trim();
        }
        // The early return means a null pkg is only dereferenced here, where the exception is
        // caught and null is returned.
        try {
            RPr effective
                    = pkg.getMainDocumentPart().getPropertyResolver().getEffectiveRPr(direct, pPr);
            String val = effective != null && effective.getLang() != null
                    ? effective.getLang().getVal() : null;
            return val == null || val.trim().length() == 0 ? null : val.trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The language a field renders in, stated up front. With none stated, the document's own
     * default answers, read from the styles part.
     */
    public FieldContext language(String language) {
        // A blank or null value is stored as null, so getLanguage falls through to the document
        // default.
        this.language = language == null || language.trim().isEmpty() ? null : language.trim();
        return this;
    }

    /** The document default {@code w:lang} from the styles part's document defaults, or
     *  {@code null} when unset. */
    public static String documentLanguage(WordprocessingMLPackage pkg) {
        try {
            // Any link in this getter chain may be null; the resulting NullPointerException is
            // caught below and yields null.
            CTLanguage lang = pkg.getMainDocumentPart().getStyleDefinitionsPart(false)
                    .getJaxbElement().getDocDefaults().getRPrDefault().getRPr().getLang();
            String val = lang == null ? null : lang.getVal();
            return val == null || val.trim().length() == 0 ? null : val.trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    public String getUserName() { return userName; }
    public String getUserInitials() { return userInitials; }
    public String getUserAddress() { return userAddress; }

    public FieldContext user(String name, String initials, String address) {
        // All three values are replaced together, so a null argument clears the earlier value.
        this.userName = name; this.userInitials = initials; this.userAddress = address; return this;
    }

    /** The document's file name (FILENAME). */
    public String getFileName() { return fileName; }
    public FieldContext fileName(String fileName) { this.fileName = fileName; return this; }

    /** The document's size in bytes. */
    public Long getFileSize() { return fileSize; }
    public FieldContext fileSize(Long fileSize) { this.fileSize = fileSize; return this; }

    /** The caller's access to external sources; null = none. */
    public External getExternal() { return external; }
    public FieldContext external(External external) { this.external = external; return this; }

    /**
     * Opens external sources fields refer to, injected by the caller.
     */
    public interface External {
        /**
         * Given a uri taken from a field, returns a stream for its content; I/O failures surface
         * as IOException to the evaluator.
         */
        InputStream open(String uri) throws IOException;
    }

    /** The section the evaluated field sits in, as set by the caller (see
     *  {@link FieldSources#sectionOf}); null when not set. */
    public Integer getSection() { return section; }

    public FieldContext section(Integer section) { this.section = section; return this; }

    /** The section a node sits in. See {@link FieldSources#sectionOf}. */
    public static Integer sectionOf(Part part, Object node) {
        // Computes the section without touching this context; callers pass the result to
        // section(Integer) themselves.
        return FieldSources.sectionOf(part, node);
    }

    /**
     * The footnote and endnote numbers, read from the package on first use and cached.
     */
    public Map<String, String> noteNumbers() {
        if (noteNumbers == null) {
            // Computed only while the cache is null, and reused until the context is discarded.
            noteNumbers = FieldSources.noteNumbers(pkg);
        }
        return noteNumbers;
    }

    /**
     * Reads the package's existing bookmarks into {@link #bookmarks} once, never overwriting a
     * bookmark already recorded.
     */
    public FieldContext readBookmarks() {
        if (!bookmarksRead) {
            bookmarksRead = true;
            for (Map.Entry<String, String> e : FieldSources.bookmarkTexts(pkg).entrySet()) {
                // putIfAbsent keeps a value that evaluation recorded earlier; for example, if
                // "Total" already holds "42" and the package text is "10", "42" stays.
                bookmarks.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return this;
    }

    /** The merge record (MERGEFIELD), the record number and the merge sequence; each may be
     *  absent. */
    public Map<String, String> getMergeRecord() { return mergeRecord; }
    public FieldContext mergeRecord(Map<String, String> mergeRecord) {
        // Kept as the map object given, not a copy.
        this.mergeRecord = mergeRecord;
        return this;
    }

    public Integer getMergeRecordNumber() { return mergeRecordNumber; }
    public FieldContext mergeRecordNumber(Integer mergeRecordNumber) {
        this.mergeRecordNumber = mergeRecordNumber;
        return this;
    }

    public Integer getMergeSequence() { return mergeSequence; }
    public FieldContext mergeSequence(Integer mergeSequence) { this.mergeSequence = mergeSequence; return this; }

    /** The user's answers, keyed by prompt. */
    public Map<String, String> answers() { return answers; }

    /** The table cells a numeric expression reads - see {@link Cells}. */
    public Cells getCells() { return cells; }

    public FieldContext cells(Cells cells) { this.cells = cells; return this; }

    /** The node the field sits in. */
    public Object getNode() { return node; }

    public FieldContext node(Object node) { this.node = node; return this; }

    /** The package's list numbers, collected on first use, or again when {@code rescan} is set. */
    public ListNumbers listNumbers(boolean rescan) {
        // With rescan set, the list numbers are rebuilt from the package, replacing the cached
        // ones.
        if (listNumbers == null || rescan) {
            listNumbers = ListNumbers.of(pkg);
        }
        return listNumbers;
    }

    public ListNumbers listNumbers() { return listNumbers(false); }

    /** The next ordinal, counting up from 0. */
    public int nextListNumberOrdinal() { return listNumberOrdinal++; }

    /** The numeric-expression symbols operands are read in, from the package and the setting
     *  given to {@link #numberSymbols(String)}. Parsed once, until the setting changes. */
    public Formula.Symbols numberSymbols() {
        if (numberSymbols == null) {
            // Parsed from the package and the current setting, then cached until
            // numberSymbols(String) clears it.
            numberSymbols = Formula.Symbols.of(
                    pkg, numberSymbolsSetting);
        }
        return numberSymbols;
    }

    /**
     * Overrides the setting the number-reading decimal symbols are parsed from.
     */
    public FieldContext numberSymbols(String setting) {
        this.numberSymbolsSetting = setting;
        // Clearing the cache makes the next numberSymbols() call parse again with the new setting.
        this.numberSymbols = null; // re-parse on next use
        return this;
    }

    /** The result as one operand: quoted, with backslashes and quotes escaped, when empty or
     *  holding a space, a quote or a tab. */
    public static String asOperand(String result) {
        // A null result is treated as empty, which then comes back as the quoted empty operand "".
        String s = result == null ? "" : result;
        if (s.isEmpty() || s.indexOf(' ') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\t') >= 0) {
            // Backslashes are doubled first, so the backslashes added before quotes are not
            // doubled again; for example, a"b becomes "a\"b". A value that holds a backslash but
            // no space, quote or tab is returned unquoted and unescaped.
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return s;
    }

    /**
     * The document's bookmarks as their runs, built on first use and cached.
     */
    public Map<String, List<R>> bookmarkRuns() {
        if (bookmarkRuns == null) {
            // Built once from the package and then reused, so later edits to the package's
            // bookmarks are not reflected here.
            bookmarkRuns = FieldSources.bookmarkRuns(pkg);
        }
        return bookmarkRuns;
    }

    /** The document property resolver, created on first use. */
    public DocPropertyResolver properties() {
        if (properties == null) {
            // The resolver is built around the package given to of(), which may be null.
            // docx4j's resolver reports an absent property as a plain FieldValueException; it is
            // passed on as the PropertyAbsentException the evaluators catch.
            properties = new DocPropertyResolver(pkg) {
                @Override
                public String getValue(String key) throws FieldFormattingException, FieldValueException {
                    try {
                        return super.getValue(key);
                    } catch (PropertyAbsentException | FieldFormattingException e) {
                        throw e;
                    } catch (FieldValueException e) {
                        throw new PropertyAbsentException(e.getMessage(), "Error! Unknown document property name.");
                    }
                }
            };
        }
        return properties;
    }

    /** The document variable resolver, created on first use. */
    public DocVariableResolver variables() {
        if (variables == null) {
            variables = new DocVariableResolver(pkg);
        }
        return variables;
    }

    /** SEQ identifier → number, kept while evaluating. */
    public Map<String, Integer> sequences() {
        // Returns the live map, so changes made by callers persist within the context.
        return sequences;
    }

    /**
     * The document's bookmarks, as the text stored inside each.
     */
    public Map<String, String> bookmarks() {
        // Returns the live map; readBookmarks adds the package's bookmarks to it without replacing
        // entries that are already present.
        return bookmarks;
    }

    /**
     * The table cells a numeric expression reads: values by row and column, the table's size
     * and the current cell.
     */
    public interface Cells {
        Double value(int row, int col);

        int rowCount();

        /**
         * Takes a row, so each row may report a different number of columns.
         */
        int colCount(int row);

        int row();

        int col();
    }
}
