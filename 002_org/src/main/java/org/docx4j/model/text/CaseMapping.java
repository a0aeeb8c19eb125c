package org.docx4j.model.text;

import java.util.List;
import java.util.Locale;

/**
 * The casing of text: an explicit, language-aware upper-casing of runs shown in caps.
 *
 * {@link Character#toUpperCase(int)} maps i to a plain capital I, while Turkish and
 * Azeri keep the dot (U+0130, İ), so a caps run in Turkish reads 'İSTANBUL' and not
 * 'ISTANBUL'.
 *
 */
public final class CaseMapping {

    private CaseMapping() {}

    /** The default language tag. */
    public static final String DEFAULT_LANGUAGE = "en-US";

    /**
     * An upper-case of {@code text} read in {@code language}.
     *
     * A point whose upper case takes a different number of chars is left alone.
     * The language is reduced to its primary subtag, so both {@code tr} and
     * {@code tr-TR} name Turkish.
     *
     * @param text The run's own text.
     * @param language The run's language, or null for the default.
     * @return The written text.
     */
    public static String upper(String text, String language) {

        if (text == null || text.isEmpty()) {
            return text;
        }

        boolean turkish = dottedI(language);
        StringBuilder out = new StringBuilder(text.length());

        int i = 0;
        while (i < text.length()) {

            int ch = text.codePointAt(i);
            // Advancing by charCount walks surrogate pairs as one code point.
            i += Character.charCount(ch);

            // Only a lower-case i gets the dotted capital; a dotless ı is left to
            // Character.toUpperCase, which maps it to I.
            int up = turkish && ch == 'i' ? 0x0130 : Character.toUpperCase(ch);

            // Falling back to the point itself keeps the written text the same
            // length as the source.
            out.appendCodePoint(
                    Character.charCount(up) == Character.charCount(ch) ? up : ch);
        }

        return out.toString();
    }

    /**
     * Whether {@code i} upper-cases to İ (Turkish and Azeri).
     *
     * @param language The run’s language, or null.
     * @return Whether its i upper-cases to U+0130.
     */
    static boolean dottedI(String language) {

        if (language == null) {
            return false;
        }

        // The primary subtag is split on a hyphen or an underscore, so tr_TR and tr-TR are both
        // Turkish; an empty tag gives an empty primary.
        String primary = language.trim().split("[-_]", 2)[0].toLowerCase(Locale.ROOT);

        return primary.equals("tr") || primary.equals("az");
    }

    /**
     * Whether a run is to be shown upper-case: it is, when its caps are on, or
     * when its small caps are, and the options ask for small caps to be upper-cased.
     *
     * @param run The run.
     * @param options The conversion's options, or null.
     * @return Whether the run is to be written upper-case.
     */
    public static boolean isUpper(TextRun run, TextOptions options) {

        // Small caps are upper-cased only when the options ask for it; null options leave them as
        // written.
        return run.isCaps() || (run.isSmallCaps()
                && options != null
                && options.getSmallCaps() == TextOptions.SmallCaps.UPPER);
    }

    /**
     * The written text of a run, upper-cased when it must be.
     *
     * @param run The run.
     * @param options The conversion's options, or null.
     * @return The text as it is shown.
     */
    public static String written(TextRun run, TextOptions options) {

        return isUpper(run, options) ? upper(run.getText(), run.getLanguage()) : run.getText();
    }

    /**
     * The written text of a block's text-flow reading: every run's own text upper-cased
     * where that run says so, each run in its own language. The block's first run's
     * language would be wrong for every run after a change of it.
     *
     * @param block The block.
     * @param options The conversion's options, or null.
     * @return The text as it is shown.
     */
    public static String written(TextBlock block, TextOptions options) {

        // Each run is upper-cased in its own language, not the block's.
        return block.text(r -> written(r, options));
    }

    /**
     * A comment's text as it is written: its blocks one to the line, joined by
     * line breaks.
     *
     * @param comment The comment.
     * @param options The conversion's options, or null.
     * @return The comment's text; empty when it has none.
     */
    public static String written(TextComment comment, TextOptions options) {

        StringBuilder sb = new StringBuilder();

        List<TextBlock> blocks = comment.getBlocks();
        for (int i = 0; i < blocks.size(); i++) {

            if (i > 0) {
                // Blocks are joined with line feeds and there is none at the end; a comment with
                // no blocks gives an empty string.
                sb.append('\n');
            }
            sb.append(written(blocks.get(i), options));
        }

        return sb.toString();
    }
}
