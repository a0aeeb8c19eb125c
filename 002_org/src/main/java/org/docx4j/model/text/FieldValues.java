/*
 * Computes the value a field instruction shows for one package, or null when the field's cached
 * result should stay. The constructor builds one FieldContext that every later call shares. Each
 * compute call writes its section, node and part into that context, parses the instruction, keeps
 * it only if its name is in COMPUTED, and runs the evaluator FieldEvaluators returns for that
 * name. The value is then adjusted: SET and ASK yield an empty string, and other values pass
 * through FieldFormats (docx4j's FormattingSwitchHelper) unless the evaluator formats them itself.
 */
package org.docx4j.model.text;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.docx4j.model.fields.FieldContext;
import org.docx4j.model.fields.FieldEvaluator;
import org.docx4j.model.fields.FieldEvaluators;
import org.docx4j.model.fields.FieldInstruction;
import org.docx4j.model.fields.PropertyAbsentException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The values the document's field instructions compute.
 *
 * <p>A value is computed only for the instructions in {@link #COMPUTED}; for any other
 * instruction, or when computing fails, {@code null} is returned and the cached result
 * stays.</p>
 */
final class FieldValues {

    private static final Logger log = LoggerFactory.getLogger(FieldValues.class);

    /** The field names whose values are computed. */
    private static final Set<String> COMPUTED = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "DOCPROPERTY", "DOCVARIABLE",
            "SEQ", "REF", "QUOTE",
            "AUTHOR", "TITLE", "SUBJECT", "COMMENTS", "LASTSAVEDBY", "REVNUM",
            "CREATEDATE", "SAVEDATE",
            "KEYWORDS", "INFO", "SECTION", "NOTEREF",
            "USERNAME", "USERINITIALS", "USERADDRESS",
            "=", "COMPARE", "IF", "SET", "ASK",
            "FILLIN", "FILESIZE",
            "NUMWORDS", "NUMCHARS",
            "TEMPLATE", "FILENAME",
            "LISTNUM", "AUTONUM", "AUTONUMLGL", "AUTONUMOUT",
            "SYMBOL")));

    /**
     * Null when the package was null; compute then returns null for every instruction, so every
     * field keeps its cache.
     */
    private final FieldContext context;

    /** The document's bookmarks, empty when there is no package. */
    final Map<String, String> bookmarks;

    FieldValues(WordprocessingMLPackage pkg) {
        this.context = pkg == null ? null : FieldContext.of(pkg);
        // Without a package this is a new, empty, mutable map; otherwise it is the map the
        // context's bookmarks() returns, assigned here without a copy.
        this.bookmarks = context == null ? new HashMap<>() : context.bookmarks();
    }

    /**
     * The value a field with this instruction computes, or {@code null} to
     * show the cache.
     *
     * @param instr the field instruction.
     */
    String compute(String instr) {
        return compute(instr, null);
    }

    /**
     * The field name that an INFO instruction's argument names, or an empty
     * string when it has none.
     */
    private static String infoName(FieldInstruction info) {
        final String text = info.getParameterText();
        // Both the argument and the parameter text must be present; otherwise the empty name
        // returned is not in COMPUTED, so compute leaves the INFO field to its cache.
        if (info.getArgument() == null || text == null) {
            return "";
        }

        // The parameter text is parsed as an instruction of its own, and its name is what compute
        // checks against COMPUTED.
        final String named = FieldInstruction.parse(text).getName();
        return named == null ? "" : named;
    }

    /**
     * The value a field with this instruction computes, or {@code null} to
     * show the cache.
     *
     * @param instr the field instruction.
     * @param section the section the field sits in, when known.
     */
    String compute(String instr, Integer section) {
        return compute(instr, section, null, null);
    }

    /** {@link #compute(String, Integer, Object, Part)} with no part. */
    String compute(String instr, Integer section, Object contextNode) {
        return compute(instr, section, contextNode, null);
    }

    /**
     * The value a field with this instruction computes in the given section,
     * node and part, or {@code null} to show the cache.
     */
    String compute(String instr, Integer section, Object contextNode, Part contextPart) {
        if (context == null || instr == null) {
            return null;
        }
        // The context is shared across calls, so it is set before evaluation: each call replaces
        // the previous section, node and part, null included, and no earlier call's values reach
        // this one.
        context.section(section);
        context.node(contextNode);
        context.part(contextPart);

        final FieldInstruction instruction = FieldInstruction.parse(instr);
        final String name = instruction.getName();

        // A name that does not parse, or is not listed (TOC, for one), shows the cache.
        if (name == null || !COMPUTED.contains(name)) {
            return null;
        }
        /* INFO is computed only when its argument names a field that is itself computed. */
        if ("INFO".equals(name) && !COMPUTED.contains(infoName(instruction))) {
            return null;
        }

        // A listed name can still lack an evaluator, and that too falls back to the cache.
        final FieldEvaluator evaluator = FieldEvaluators.get(name);
        if (evaluator == null) {
            return null;
        }

        final String value;
        try {
            value = evaluator.evaluate(instruction, context);
        } catch (PropertyAbsentException cached) {
            /* The exception carries the result to show instead. */
            return cached.getResult();
        } catch (Exception e) {
            // Any other failure is logged at debug level only, and the cache shows.
            log.debug("No value for the field " + instr.trim() + ": " + e.getMessage());
            return null;
        }

        /* Assignment and prompt fields show no text of their own. */
        if ("SET".equals(name) || "ASK".equals(name)) {
            // A non-null value becomes the empty string, so nothing is shown; a null value still
            // leaves the cache.
            return value == null ? null : "";
        }

        // Values from an evaluator that formats itself skip the switch pass, so its switches are
        // not applied a second time.
        if (value == null || evaluator.formatsItself()) {
            return value;
        }

        try {
            return org.docx4j.model.fields.FieldFormats.applyFormattingSwitch(
                    context.getPackage(), instruction, value, null, null);
        } catch (Exception e) {
            log.debug("Couldn't apply the switches of " + instr.trim() + ": " + e.getMessage());
            // When the switches fail, the unformatted value is shown rather than the cache.
            return value;
        }
    }
}
