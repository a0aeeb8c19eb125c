/*
 * Keeps a registry that maps field names, in any lettercase, to evaluators, and fills it with the
 * built-in evaluators when the class loads. A caller passes a parsed or raw instruction to
 * evaluate. It looks up the evaluator by the instruction's name and runs it, turning absent
 * properties and failures into null. It then applies the formatting switch unless the evaluator
 * formats its own result. instructionOf builds an outer field's instruction text by evaluating
 * each nested field first and splicing its value in as one operand. Evaluators share mutable state
 * through the FieldContext: bookmarks written by SET and ASK are read by REF, and SEQ counters
 * persist from one call to the next.
 */
package org.docx4j.model.fields;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.docx4j.XmlUtils;
import org.docx4j.model.fields.merge.AddressFields;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.wml.Br;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry of {@link FieldEvaluator}s and the default evaluators.
 */
public final class FieldEvaluators {

    private static final Logger log = LoggerFactory.getLogger(FieldEvaluators.class);

    /**
     * Declared before the static block so that it exists when that block's register calls run,
     * since static initializers run in textual order. Keys are always upper-cased names, and a
     * later put for the same name replaces the earlier evaluator.
     */
    private static final Map<String, FieldEvaluator> EVALUATORS = new ConcurrentHashMap<>();

    /**
     * The document information fields, keyed by field name, with the property that holds each one's value.
     */
    static final Map<String, String> DOC_INFO;

    /**
     * REF switches that are not supported; a REF using one of them is left unevaluated.
     */
    private static final Set<String> REF_UNSUPPORTED =
            new HashSet<>(Arrays.asList("\\n", "\\r", "\\w", "\\p", "\\f"));

    /**
     * The depth to which fields may be nested before they are left unevaluated.
     */
    public static final int MAX_NESTED_FIELDS = 64;

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private FieldEvaluators() {
    }

    static {
        // Document information fields and the properties that hold their values
        Map<String, String> docInfo = new HashMap<>();
        // The map is filled before the loop below runs, because that loop registers one evaluator
        // per key and each of those evaluators reads the map again through DOC_INFO.get.
        docInfo.put("AUTHOR", "Author");
        docInfo.put("COMMENTS", "Comments");
        docInfo.put("KEYWORDS", "Keywords");
        docInfo.put("LASTSAVEDBY", "LastSavedBy");
        docInfo.put("SUBJECT", "Subject");
        docInfo.put("TITLE", "Title");
        docInfo.put("REVNUM", "RevisionNumber");
        docInfo.put("CREATEDATE", "CreateTime");
        docInfo.put("SAVEDATE", "LastSavedTime");
        DOC_INFO = Collections.unmodifiableMap(docInfo);

        // Document properties
        register("DOCPROPERTY", (instruction, context) -> {
            String name = instruction.getArgument();
            // If getValue throws PropertyAbsentException, the exception leaves this lambda
            // uncaught, and evaluate then turns it into null.
            return name == null ? null : context.properties().getValue(name);
        });

        // Document variables
        register("DOCVARIABLE", (instruction, context) -> {
            String name = instruction.getArgument();
            return name == null ? null : context.variables().getValue(name);
        });

        // Document information
        for (String name : DOC_INFO.keySet()) {
            // Each lambda captures its own name, so the one registered for TITLE reads the Title
            // property. CREATEDATE and SAVEDATE are registered here too, but the CoreDate
            // evaluators registered further down replace them because register overwrites.
            register(name, (instruction, context) -> {
                String argument = instruction.getArgument();
                if (argument != null) {
                    // An argument, as in TITLE "Report", is returned as it stands instead of the
                    // stored property.
                    return argument;
                }
                try {
                    return context.properties().getValue(DOC_INFO.get(name));
                } catch (PropertyAbsentException e) {
                    // AUTHOR and REVNUM report the absence in their own way, the rest with an empty value
                    if ("AUTHOR".equals(name)) {
                        // AUTHOR turns the absence into a FieldValueException, which
                        // evaluateOrAbsent catches and answers with null, even when the call comes
                        // through INFO.
                        throw new FieldValueException(e.getMessage());
                    }
                    if ("REVNUM".equals(name)) {
                        // REVNUM passes the original exception up; when reached through INFO it
                        // gets to the outer evaluate, which logs it and returns null.
                        throw e;
                    }
                    throw new PropertyAbsentException(e.getMessage(), "");
                }
            });
        }

        // Numbering
        register("SEQ", FieldEvaluators::sequence);
        // Every name in ListNumbers.NAMES shares one method reference, so all of them take their
        // result from the context's list numbering in the same way.
        for (String name : ListNumbers.NAMES) {
            register(name, FieldEvaluators::listNumber);
        }

        // Symbol
        register("SYMBOL", new FieldEvaluator() {
            @Override
            public String evaluate(FieldInstruction instruction, FieldContext context) {
                // SymbolField builds the text from the whole instruction. Because formatsItself
                // returns true, evaluateOrAbsent puts no formatting switch on top of it.
                return SymbolField.of(instruction).getText();
            }

            @Override
            public boolean formatsItself() {
                return true;
            }
        });

        // Cross-reference: the text of the named bookmark
        register("REF", (instruction, context) -> {
            String bookmark = instruction.getArgument();
            if (bookmark == null) {
                return null;
            }
            for (String param : instruction.getParameters()) {
                // Switches are compared lowercased, so \N is refused as well as \n. Any one such
                // switch makes REF give null.
                if (REF_UNSUPPORTED.contains(param.toLowerCase(Locale.ROOT))) {
                    return null;
                }
            }
            // Bookmark names are looked up lowercased
            return context.bookmarks().get(bookmark.toLowerCase(Locale.ROOT));
        });

        // QUOTE gives back its text
        register("QUOTE", (instruction, context) ->
                instruction.getArgument() == null ? "" : instruction.getArgument());
        register("DATE", new FieldEvaluator() {
            @Override
            public String evaluate(FieldInstruction instruction, FieldContext context) {
                // DATE and TIME have identical bodies: both format context.now() through
                // FormattingSwitchHelper with the context's language and time zone. Any difference
                // in their output comes from the instruction passed in.
                return FieldFormats.formatDate(instruction, context.now(), context.getLanguage(),
                        context.getTimeZone());
            }

            @Override
            public boolean formatsItself() {
                return true;
            }
        });
        register("TIME", new FieldEvaluator() {
            @Override
            public String evaluate(FieldInstruction instruction, FieldContext context) {
                return FieldFormats.formatDate(instruction, context.now(), context.getLanguage(),
                        context.getTimeZone());
            }

            @Override
            public boolean formatsItself() {
                return true;
            }
        });
        // The CREATEDATE and SAVEDATE lines replace the evaluators the DOC_INFO loop registered
        // for those names, because register overwrites an existing name.
        register("PRINTDATE", new CoreDate("LastPrinted"));
        register("CREATEDATE", new CoreDate("CreateTime"));
        register("SAVEDATE", new CoreDate("LastSavedTime"));

        // INFO evaluates the document information field it names, e.g. INFO AUTHOR
        register("INFO", (instruction, context) -> {
            // The text after INFO is parsed as an instruction of its own, so INFO AUTHOR is
            // evaluated as an AUTHOR field.
            String name = instruction.getParameterText();
            if (instruction.getArgument() == null || name == null) {
                return null;
            }
            FieldInstruction named = FieldInstruction.parse(name);
            // Any registered field name is accepted, not only the DOC_INFO names. INFO naming INFO
            // is refused so that it cannot call itself.
            if (named.getName() == null || "INFO".equals(named.getName()) || !has(named.getName())) {
                return null;
            }
            // evaluateOrAbsent is used rather than evaluate, so a PropertyAbsentException from the
            // named field reaches the outer evaluate, which logs it and returns null.
            return evaluateOrAbsent(named, context);
        });

        // The section
        register("SECTION", (instruction, context) ->
                context.getSection() == null ? null : String.valueOf(context.getSection()));
        register("NOTEREF", (instruction, context) -> {
            String bookmark = instruction.getArgument();
            // Note numbers are looked up by the lowercased bookmark name, and a bookmark with no
            // entry gives null.
            return bookmark == null ? null : context.noteNumbers().get(bookmark.toLowerCase(Locale.ROOT));
        });

        // The user the context names
        register("USERNAME", (instruction, context) -> context.getUserName());
        // USERINITIALS and USERADDRESS give null only when there is no user name. With a user but
        // no initials or address, they give an empty string.
        register("USERINITIALS", (instruction, context) ->
                context.getUserName() == null ? null :
                        context.getUserInitials() == null ? "" : context.getUserInitials());
        register("USERADDRESS", (instruction, context) ->
                context.getUserName() == null ? null :
                        context.getUserAddress() == null ? "" : context.getUserAddress());

        // The package itself
        register("NUMWORDS", (instruction, context) ->
                String.valueOf(FieldSources.storyCounts(context.getPackage())[0]));
        register("NUMCHARS", (instruction, context) ->
                String.valueOf(FieldSources.storyCounts(context.getPackage())[1]));
        register("FILENAME", (instruction, context) -> {
            String path = context.getFileName();
            if (path == null) {
                return null;
            }
            if (instruction.hasSwitch("\\p")) {
                return path;
            }
            // The name is cut after the last slash of either kind, so C:\docs\a.docx and
            // docs/a.docx both give a.docx. A path with no separator is returned whole, and \p
            // always returns the full path.
            int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            return cut < 0 ? path : path.substring(cut + 1);
        });
        register("TEMPLATE", (instruction, context) -> {
            if (instruction.hasSwitch("\\p")) {
                // With \p, TEMPLATE always gives null. Otherwise the template name comes from the
                // extended properties part, and a missing part, element or template gives null.
                return null;
            }
            if (context.getPackage() == null || context.getPackage().getDocPropsExtendedPart() == null) {
                return null;
            }
            org.docx4j.docProps.extended.Properties extended =
                    context.getPackage().getDocPropsExtendedPart().getJaxbElement();
            return extended == null || extended.getTemplate() == null ? null : extended.getTemplate();
        });

        // The file size: \k in kilobytes, \m in megabytes
        register("FILESIZE", (instruction, context) -> {
            Long size = context.getFileSize();
            if (size == null) {
                return null;
            }
            if (instruction.hasSwitch("\\k")) {
                // Sizes use decimal units and are rounded: 1,500 bytes under \k is 1.5, which
                // rounds to 2, and 400,000 bytes under \m rounds to 0. \k is checked first, so it
                // wins when both switches are present.
                return String.valueOf(Math.round(size / 1000.0));
            }
            if (instruction.hasSwitch("\\m")) {
                return String.valueOf(Math.round(size / 1_000_000.0));
            }
            return String.valueOf(size);
        });

        // INDEX has no result here
        register("INDEX", (instruction, context) -> null);
        register("ADDRESSBLOCK", (instruction, context) -> AddressFields.addressBlock(instruction, context));
        register("GREETINGLINE", (instruction, context) -> AddressFields.greetingLine(instruction, context));

        // Formula
        register("=", new FieldEvaluator() {
            @Override
            public String evaluate(FieldInstruction instruction, FieldContext context) throws Exception {
                return Formula.evaluate(instruction, context);
            }

            @Override
            public boolean formatsItself() {
                // the formula applies its own formatting
                return true;
            }
        });

        // Conditional
        register("COMPARE", (instruction, context) -> Conditional.compare(instruction, context));
        register("IF", (instruction, context) -> Conditional.ifField(instruction, context));

        // Bookmark
        register("SET", (instruction, context) -> {
            List<String> p = instruction.getParameters();
            if (p.isEmpty()) {
                return null;
            }
            // The value is the second parameter unless that parameter is a switch. SET total "12"
            // stores 12 under total and returns 12, while SET total alone stores and returns an
            // empty string.
            String value = p.size() > 1 && !p.get(1).startsWith("\\")
                    ? FieldInstruction.unquote(p.get(1)) : "";
            // The name is stored lowercased in the shared bookmarks map, so a later REF in any
            // case reads it, and a later SET of the same name replaces it.
            context.bookmarks().put(FieldInstruction.unquote(p.get(0)).toLowerCase(Locale.ROOT), value);
            return value;
        });

        // Mail merge, which reads the record the merge has put in the context
        register("MERGEFIELD", (instruction, context) -> {
            Map<String, String> record = context.getMergeRecord();
            if (record == null || instruction.getArgument() == null) {
                return null;
            }
            String column = FieldInstruction.unquote(instruction.getArgument());
            // The exact column name is tried first. Otherwise every key is compared ignoring case,
            // and the last match found wins because the loop does not stop at the first.
            String hit = record.get(column);
            if (hit == null) {
                for (Map.Entry<String, String> e : record.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(column)) {
                        hit = e.getValue();
                    }
                }
            }
            // A missing or blank value gives an empty string without the \b and \f text around it.
            if (hit == null || hit.trim().isEmpty()) {
                return "";
            }
            String before = instruction.getSwitchValue("\\b");
            String after = instruction.getSwitchValue("\\f");
            // Both texts are unquoted before they are joined: with \b "Dear " and the value Ann,
            // the result is Dear Ann.
            return (before == null ? "" : FieldInstruction.unquote(before)) + hit
                    + (after == null ? "" : FieldInstruction.unquote(after));
        });
        // MERGEREC and MERGESEQ give null when the merge has not set the number, which evaluate
        // reports as no value.
        register("MERGEREC", (instruction, context) ->
                context.getMergeRecordNumber() == null ? null : String.valueOf(context.getMergeRecordNumber()));
        register("MERGESEQ", (instruction, context) ->
                context.getMergeSequence() == null ? null : String.valueOf(context.getMergeSequence()));

        // Prompts: there is no user to ask, so the answer the context holds — or the prompt's \d default — is used
        register("ASK", (instruction, context) -> {
            if (instruction.getArgument() == null) {
                return null;
            }
            String bookmark = FieldInstruction.unquote(instruction.getArgument());
            // Answers are looked up by the bookmark name exactly as written, but the answer is
            // stored below under the lowercased form of that name.
            String answer = context.answers().get(bookmark);
            if (answer == null) {
                answer = instruction.getSwitchValue("\\d");
            }
            // Both the stored answer and the \d default pass through unquote; when there is
            // neither, the bookmark is set to an empty string.
            answer = answer == null ? "" : FieldInstruction.unquote(answer);
            // The answer is stored under the bookmark; ASK itself shows nothing
            context.bookmarks().put(bookmark.toLowerCase(Locale.ROOT), answer);
            return "";
        });
        register("FILLIN", (instruction, context) -> {
            String prompt = instruction.getArgument() == null ? "" : FieldInstruction.unquote(instruction.getArgument());
            // FILLIN looks its answer up by the prompt text, not by a bookmark, and stores
            // nothing. With no argument, the prompt it looks up is empty.
            String answer = context.answers().get(prompt);
            if (answer == null) {
                answer = instruction.getSwitchValue("\\d");
            }
            return answer == null ? "" : FieldInstruction.unquote(answer);
        });
    }

    /**
     * The instruction text of a field, with the fields nested in it replaced by their values.
     *
     * @param fr      the field
     * @param context what the instruction reads
     * @param part    the part the field is in, if it has been given
     * @return the instruction, or {@code null} if it cannot be built
     * @throws Docx4JException if a nested field cannot be evaluated
     */
    public static String instructionOf(FieldRef fr, FieldContext context, org.docx4j.openpackaging.parts.Part part)
            throws Docx4JException {
        // Depth starts at zero for the outermost field.
        return instructionOf(fr, context, part, 0);
    }

    private static String instructionOf(FieldRef fr, FieldContext context, org.docx4j.openpackaging.parts.Part part,
                                        int depth) throws Docx4JException {
        // A field with no instruction content gives null.
        if (fr.getInstructions().isEmpty()) {
            return null;
        }
        // Fields nested too deep are left unevaluated rather than overflowing the stack
        if (depth > MAX_NESTED_FIELDS) {
            // Depth 0 is the outermost field, so 64 levels below it are built and the 65th returns
            // null, which every enclosing level passes up as null.
            log.warn("Fields nested more than " + MAX_NESTED_FIELDS + " deep: not evaluated; the fields around them "
                    + "keep their results");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : fr.getInstructions()) {
            // Instruction content may be wrapped in a JAXBElement, and unwrap gives the content
            // object, so the instanceof checks below see Text, FieldRef, R.Cr or Br.
            Object u = XmlUtils.unwrap(o);
            // Instruction text
            if (u instanceof Text) {
                sb.append(((Text) u).getValue());
                continue;
            }
            if (u instanceof FieldRef) {
                // A nested field is evaluated and its value put in its place
                FieldRef nested = (FieldRef) u;
                // The recursion first yields the nested field's own instruction text, with its own
                // nested fields already resolved one level deeper.
                String instr = instructionOf(nested, context, part, depth + 1);
                if (instr == null) {
                    // Any nested field that cannot be built, has no evaluator or has no value
                    // makes the whole outer instruction null rather than leaving a gap in it.
                    return null;
                }
                FieldInstruction instruction = FieldInstruction.parse(instr);
                if (instruction.getName() == null || !has(instruction.getName())) {
                    return null;
                }
                if (part != null) {
                    // The section and cells are written into the shared context before evaluate,
                    // so the nested evaluator reads them, and they remain set after this method
                    // returns. Without a part, the context keeps whatever section it already had.
                    context.section(FieldContext.sectionOf(part, fr.getParent()));
                }
                // A nested field is evaluated against the cells around the field that contains it
                context.cells(FieldSources.cellsOf(fr.getParent(), context.numberSymbols()));
                String value = evaluate(instruction, context);
                if (value == null) {
                    return null;
                }
                // The value is added as a single operand
                sb.append(FieldContext.asOperand(value));
            } else if (u instanceof R.Cr || u instanceof Br) {
                // Carriage returns and breaks in the instruction become newlines. Any other kind
                // of content makes the instruction unbuildable and returns null.
                sb.append('\n');
            } else {
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * A date field read from a document property: truncated to the minute, then formatted by its {@code \@} picture
     * or else as a short date with a long time.
     */
    private static final class CoreDate implements FieldEvaluator {

        /**
         * The name of the document property that holds the date, for example LastPrinted.
         */
        private final String property;

        CoreDate(String property) {
            this.property = property;
        }

        @Override
        public String evaluate(FieldInstruction instruction, FieldContext context) throws Exception {
            String value;
            try {
                // A missing property is caught here and gives null, so CoreDate never passes a
                // PropertyAbsentException on.
                value = context.properties().getValue(property);
            } catch (PropertyAbsentException e) {
                return null;
            }
            Date date = FieldSources.parseW3CDTF(value);
            if (date == null) {
                return null;
            }
            // floorMod drops the seconds and milliseconds and stays correct before the epoch:
            // 90,500 ms becomes 60,000 ms, and -30,000 ms becomes -60,000 ms.
            date = new Date(date.getTime() - Math.floorMod(date.getTime(), 60_000L));
            if (instruction.hasSwitch("\\@")) {
                return FieldFormats.formatDate(instruction, date, context.getLanguage(),
                        context.getTimeZone());
            }
            // Without \@, the document's own language picks the short-date and long-time patterns
            // instead of the context's language; the context still supplies the time zone.
            String lang = FieldContext.documentLanguage(context.getPackage());
            return WindowsDateFormats.shortDateLongTime(date, lang, context.getTimeZone());
        }

        @Override
        public boolean formatsItself() {
            return true;
        }
    }

    /**
     * Registers the {@link FieldEvaluator} for a field.
     *
     * @param fieldName the field's name as Word writes it in an instruction
     * @param evaluator the evaluator
     */
    public static void register(String fieldName, FieldEvaluator evaluator) {
        // A null name or evaluator is rejected with IllegalArgumentException before anything is
        // stored.
        if (fieldName == null || evaluator == null) {
            throw new IllegalArgumentException("a name and an evaluator");
        }
        // Names are upper-cased with Locale.ROOT, so seq and SEQ share one entry and the result
        // does not depend on the default locale. Registering a name again replaces its evaluator.
        EVALUATORS.put(fieldName.toUpperCase(Locale.ROOT), evaluator);
    }

    /**
     * @param fieldName a field's name, as written in an instruction and in either lettercase
     * @return the registered evaluator, or {@code null} for a field that has none
     */
    public static FieldEvaluator get(String fieldName) {
        // Lookup upper-cases the name the same way register does, so any lettercase matches, and a
        // null name gives null.
        return fieldName == null ? null : EVALUATORS.get(fieldName.toUpperCase(Locale.ROOT));
    }

    /**
     * @param fieldName a field's name, as written in an instruction and in either lettercase
     * @return whether the field has an evaluator
     */
    public static boolean has(String fieldName) {
        return get(fieldName) != null;
    }

    /**
     * @return the names of the fields that have an evaluator
     */
    public static Set<String> names() {
        // The returned set is a read-only view of the live key set, so names registered later
        // appear in it.
        return Collections.unmodifiableSet(EVALUATORS.keySet());
    }

    /**
     * Evaluates a field from a parsed instruction.
     *
     * @param instruction the instruction
     * @param context     what the instruction reads
     * @return the value, or {@code null} when the field has no evaluator or no value
     */
    public static String evaluate(FieldInstruction instruction, FieldContext context) throws Docx4JException {
        try {
            // The work is delegated to evaluateOrAbsent, and any PropertyAbsentException from it
            // is logged and answered with null here.
            return evaluateOrAbsent(instruction, context);
        } catch (PropertyAbsentException e) {
            log.debug("No value for the field " + instruction.getText() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * What {@link #evaluate} does, except that a missing property value is passed on as a
     * {@link PropertyAbsentException} rather than answered with {@code null}.
     */
    private static String evaluateOrAbsent(FieldInstruction instruction, FieldContext context) throws Docx4JException {
        // A null instruction or context, or a name without an evaluator, gives null.
        if (instruction == null || context == null) {
            return null;
        }
        FieldEvaluator evaluator = get(instruction.getName());
        if (evaluator == null) {
            return null;
        }
        String value;
        try {
            // Catch order matters: PropertyAbsentException is caught first so that the general
            // Exception clause cannot swallow it. A Docx4JException passes on unchanged, and any
            // other failure is logged at debug level and gives null.
            value = evaluator.evaluate(instruction, context);
        } catch (PropertyAbsentException e) {
            // The absence is left to the caller
            throw e;
        } catch (FieldValueException e) {
            // The field has no value
            log.debug("No value for the field " + instruction.getText() + ": " + e.getMessage());
            return null;
        } catch (Docx4JException e) {
            throw e;
        } catch (Exception e) {
            log.debug("No value for the field " + instruction.getText() + ": " + e, e);
            return null;
        }
        // The formatting switch is applied only to a non-null value and only for evaluators whose
        // formatsItself is false. SYMBOL, DATE, TIME, the CoreDate fields and formulas all skip
        // it.
        if (value != null && !evaluator.formatsItself()) {
            return FieldFormats.applyFormattingSwitch(context.getPackage(), instruction, value,
                    context.getLanguage(), context.numberSymbols());
        }
        return value;
    }

    /**
     * Evaluates a field from its raw instruction.
     *
     * @param instruction the instruction
     * @param context     what the instruction reads
     * @return as {@link #evaluate(FieldInstruction, FieldContext)}
     */
    public static String evaluate(String instruction, FieldContext context) throws Docx4JException {
        // The raw text is parsed and then follows the same path as an already-parsed instruction.
        return evaluate(FieldInstruction.parse(instruction), context);
    }

    /**
     * The list number of the node the field is in; only fields in the main document part are numbered.
     */
    private static String listNumber(FieldInstruction instr, FieldContext ctx) {
        // Fields outside the main document part get no list number
        if (ctx.getPart() != null && ctx.getPackage() != null
                && ctx.getPart() != ctx.getPackage().getMainDocumentPart()) {
            return null;
        }
        // The number of the node the field is in
        Object node = ctx.getNode();
        String v = ctx.listNumbers().resultOf(node);
        // Then from listNumbers(true), and lastly by the field's ordinal
        if (v == null && node != null) {
            v = ctx.listNumbers(true).resultOf(node);
        }
        if (v == null) {
            // The ordinal lookup runs whenever both node lookups gave null, including when no node
            // is known.
            v = ctx.listNumbers().resultAt(ctx.nextListNumberOrdinal());
        }
        return v;
    }

    /**
     * SEQ keeps one counter per identifier in the context, keyed upper-cased so that SEQ figure
     * and SEQ Figure count together. An identifier not seen before starts from 0.
     */
    private static String sequence(FieldInstruction instr, FieldContext ctx) {
        String identifier = instr.getArgument();
        if (identifier == null) {
            return null;
        }
        String key = identifier.toUpperCase(Locale.ROOT);
        Integer current = ctx.sequences().get(key);
        int n = current == null ? 0 : current;

        List<String> params = instr.getParameters();

        // \r with a number sets the counter: SEQ Figure \r 5 gives 5, and the next plain SEQ
        // Figure gives 6. Otherwise \c keeps the count and anything else adds one, so the first
        // SEQ Figure gives 1. An empty \r value also falls through to that branch.
        String reset = instr.hasSwitch("\\r") ? instr.getSwitchValue("\\r") : null;
        if (reset != null && reset.length() > 0) {
            try {
                n = Integer.parseInt(reset.trim());
            } catch (NumberFormatException e) {
                // A reset to text instead of number: the SEQ cannot be evaluated
                return null;
            }
        } else if (!params.contains("\\c")) {
            // \c repeats the same number
            n++;
        }
        // The counter is stored even under \h, so a hidden SEQ still advances the sequence for the
        // fields after it.
        ctx.sequences().put(key, n);

        // \h hides the result
        if (params.contains("\\h")) {
            return "";
        }
        return String.valueOf(n);
    }
}
