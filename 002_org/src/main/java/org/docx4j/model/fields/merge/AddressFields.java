package org.docx4j.model.fields.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.model.fields.FieldContext;
import org.docx4j.model.fields.FieldInstruction;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.wml.CTMailMerge;
import org.docx4j.wml.CTOdsoFieldMapData;
import org.docx4j.wml.CTSettings;

/**
 * Evaluates the mail-merge address fields ADDRESSBLOCK and GREETINGLINE
 * against the current merge record.
 *
 * <p>Placeholders such as <i>_FIRST0_</i> are mapped to record columns by the
 * mail-merge field mapping in the document's <code>word/settings.xml</code>;
 * placeholders without a mapping fall back to a list of common column names
 * (<i>First Name</i>, <i>City</i>, ...). Column names are compared ignoring
 * case, spaces and punctuation.</p>
 *
 * <h3>Address block</h3>
 * <ul>
 *   <li>{@code \f} the block format, tokens in {@code <<...>>} (see {@link #fill});
 *       a default format is used when absent.</li>
 *   <li>{@code \c "2"} together with {@code \e} suppresses the country when it
 *       equals the {@code \e} name.</li>
 * </ul>
 *
 * <h3>Greeting line</h3>
 * The {@code \f} string holds the name tokens plus <code>&lt;&lt;_BEFORE_&gt;&gt;</code>
 * and <code>&lt;&lt;_AFTER_&gt;&gt;</code> for the surrounding text. If a name
 * component has no data, the name is built from the first and last names, or
 * the {@code \e} text is returned when there is no first name.
 */
public final class AddressFields {

    private AddressFields() {}

    /** placeholder -&gt; column names; the first one is matched against the document mapping */
    static final Map<String, String[]> PLACEHOLDERS = new HashMap<>();
    static {
        PLACEHOLDERS.put("_TITLE0_",    new String[] {"Courtesy Title", "Title", "Salutation"});
        PLACEHOLDERS.put("_FIRST0_",    new String[] {"First Name", "First", "Given Name", "Forename"});
        PLACEHOLDERS.put("_MIDDLE0_",   new String[] {"Middle Name", "Middle"});
        PLACEHOLDERS.put("_LAST0_",     new String[] {"Last Name", "Last", "Surname", "Family Name"});
        PLACEHOLDERS.put("_SUFFIX0_",   new String[] {"Suffix"});
        PLACEHOLDERS.put("_NICK0_",     new String[] {"Nickname"});
        PLACEHOLDERS.put("_JOBTITLE_",  new String[] {"Job Title"});
        PLACEHOLDERS.put("_COMPANY_",   new String[] {"Company", "Company Name", "Organization", "Organisation"});
        PLACEHOLDERS.put("_STREET1_",   new String[] {"Address 1", "Address Line 1", "Address", "Street"});
        PLACEHOLDERS.put("_STREET2_",   new String[] {"Address 2", "Address Line 2"});
        PLACEHOLDERS.put("_CITY_",      new String[] {"City", "Town"});
        PLACEHOLDERS.put("_STATE_",     new String[] {"State", "Province", "Region"});
        PLACEHOLDERS.put("_POSTAL_",    new String[] {"Postal Code", "ZIP Code", "ZIP", "Postcode", "Post Code"});
        PLACEHOLDERS.put("_COUNTRY_",   new String[] {"Country or Region", "Country", "Region", "Nation"});
        PLACEHOLDERS.put("_PHONE1_",    new String[] {"Business Phone", "Phone", "Work Phone"});
        PLACEHOLDERS.put("_PHONE2_",    new String[] {"Home Phone"});
        PLACEHOLDERS.put("_EMAIL_",     new String[] {"E-mail Address", "Email", "E-mail"});
        PLACEHOLDERS.put("_SPOUSE0_",   new String[] {"Spouse First Name"});
    }

    static final String DEFAULT_ADDRESS_FORMAT =
        "<<_COMPANY_\n>>" +
        "<<_FIRST0_>><< _LAST0_>>\n" +
        "<<_STREET1_\n>><<_STREET2_\n>>" +
        "<<_CITY_>><< _STATE_>><< _POSTAL_>>\n" +
        "<<_COUNTRY_>>";

    /** &lt;&lt;text with a _PLACEHOLDER_&gt;&gt; and optional adjacent literal text */
    private static final Pattern TOKEN = Pattern.compile("<<(.*?)>>", Pattern.DOTALL);
    private static final Pattern PLACEHOLDER = Pattern.compile("_[A-Z0-9]+_");

    /* ===========================  ADDRESSBLOCK  =========================== */

    public static String addressBlock(FieldInstruction instr, FieldContext ctx) {
        Map<String, String> record = ctx.getMergeRecord();
        if (record == null) {
            return null;
        }
        Map<String, String> v = values(ctx);

        String format = instr.getSwitchValue("\\f");
        if (format == null) {
            format = DEFAULT_ADDRESS_FORMAT;
        }
        String countrySwitch = instr.getSwitchValue("\\c");
        String exclude = instr.getSwitchValue("\\e");
        String country = v.get("_COUNTRY_");
        // \c "2": suppress the country placeholder when it matches the \e name
        if ("2".equals(countrySwitch) && country != null && exclude != null
                && country.trim().equalsIgnoreCase(exclude.trim())) {
            // The map is copied before blanking the country so the map returned by values is not
            // modified.
            v = new HashMap<>(v);
            v.put("_COUNTRY_", "");
        }
        // Trimming removes the leading and trailing line breaks left when the company or country
        // tokens vanish, but empty lines in the middle stay.
        return fill(format, v).trim();
    }

    /* ===========================  GREETINGLINE  =========================== */

    public static String greetingLine(FieldInstruction instr, FieldContext ctx) {
        if (ctx.getMergeRecord() == null) {
            return null;
        }
        String format = instr.getSwitchValue("\\f");
        if (format == null) {
            // no greeting format given
            return "";
        }
        // Line breaks are stripped so a greeting always renders on one line.
        format = format.replace("\r", "").replace("\n", "");
        Map<String, String> v = values(ctx);

        String exclude = instr.getSwitchValue("\\e");

        StringBuilder before = new StringBuilder();
        StringBuilder after = new StringBuilder();
        StringBuilder name = new StringBuilder();
        boolean complete = true; // all name components in the format have data

        Matcher m = TOKEN.matcher(format);
        while (m.find()) {
            String token = m.group(1);
            Matcher ph = PLACEHOLDER.matcher(token);
            if (!ph.find()) {
                // literal text with no placeholder
                name.append(token);
                continue;
            }
            String key = ph.group();
            String prefix = token.substring(0, ph.start());
            String suffix = token.substring(ph.end());
            if ("_BEFORE_".equals(key)) {
                // A single leading space of the suffix is dropped, so "<<_BEFORE_ Dear>>"
                // contributes "Dear" to the text before the name.
                before.append(prefix).append(suffix.startsWith(" ") ? suffix.substring(1) : suffix);
            } else if ("_AFTER_".equals(key)) {
                after.append(prefix).append(suffix.startsWith(" ") ? suffix.substring(1) : suffix);
            } else {
                String val = v.get(key);
                if (val == null || val.isEmpty()) {
                    // One missing component discards the whole built name, even when other
                    // components had data.
                    complete = false;
                } else {
                    name.append(prefix).append(val).append(suffix);
                }
            }
        }

        String who = name.toString().trim();
        // The fallback ignores title, middle name and suffix: with first "Ann" and last "Lee" it
        // gives "Ann Lee"; with only a last name it returns the \e text.
        if (!complete) {
            String first = v.get("_FIRST0_");
            String last = v.get("_LAST0_");
            if (notEmpty(first) && notEmpty(last)) {
                who = first.trim() + " " + last.trim();
            } else if (notEmpty(first)) {
                who = first.trim();
            } else {
                // no usable name: fall back to the \e text
                return exclude == null ? "" : exclude;
            }
        }
        return before.toString() + who + after.toString();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /* ==========================  placeholder filling  ======================== */

    /**
     * Substitutes the {@code <<...>>} tokens of an address-block format
     * string with the given values: a token whose placeholder has a value
     * renders its literal text around the value, tokens whose placeholder has
     * no value vanish, tokens without a placeholder stay as literal text, and
     * the literal parts between tokens always stay. Lines that vanish
     * entirely are not removed here.
     */
    static String fill(String format, Map<String, String> values) {
        format = format.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder out = new StringBuilder();
        Matcher m = TOKEN.matcher(format);
        int at = 0;
        while (m.find()) {
            out.append(format.substring(at, m.start()).replace("\\n", "n"));
            at = m.end();
            // a literal backslash-n escape loses its backslash
            String token = m.group(1).replace("\\n", "n");
            Matcher ph = PLACEHOLDER.matcher(token);
            if (!ph.find()) {
                out.append(token);
                continue;
            }
            String val = values.get(ph.group());
            if (val == null || val.trim().isEmpty()) {
                // An empty or blank value drops the whole token with its surrounding literal text,
                // so "<< _STATE_>>" leaves no stray space behind.
                continue;
            }
            // Only the first placeholder in a token is replaced; any further placeholder text
            // stays literally in the suffix.
            out.append(token, 0, ph.start()).append(val.trim()).append(token.substring(ph.end()));
        }
        // Text after the last token is kept, and a format with no tokens comes back unchanged.
        out.append(format.substring(at).replace("\\n", "n"));
        return out.toString();
    }

    /* ============================  value mapping  =========================== */

    /**
     * The record values keyed by placeholder: a column mapped in the
     * document's {@code w:mailMerge/w:odso} field mapping is used first,
     * otherwise the first of the placeholder's column names present in the
     * record.
     */
    static Map<String, String> values(final FieldContext ctx) {
        // Keys are normalised with key, so when two columns normalise alike, the later one in
        // iteration order wins.
        Map<String, String> record = ctx.getMergeRecord();
        Map<String, String> byKey = new HashMap<>();
        for (Map.Entry<String, String> e : record.entrySet()) {
            byKey.put(key(e.getKey()), e.getValue());
        }
        Map<String, String> mapped = documentMapping(ctx.getPackage());
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String[]> e : PLACEHOLDERS.entrySet()) {
            String header = mapped.get(e.getKey());
            // A mapped header that is not in the record falls through to the default names instead
            // of leaving the value empty.
            String val = header == null ? null : byKey.get(key(header));
            // The loop stops at the first name present, so the array order sets the priority:
            // "Region" is tried for state before country.
            for (int i = 0; val == null && i < e.getValue().length; i++) {
                val = byKey.get(key(e.getValue()[i]));
            }
            // Placeholders with no matching column are left out, not stored as empty, so callers
            // see null.
            if (val != null) {
                out.put(e.getKey(), val);
            }
        }
        return out;
    }

    /** columns compare as canonical keys -- case, spaces, punctuation and _ noise do not matter */
    static String key(String name) {
        StringBuilder sb = new StringBuilder();
        // With "E-mail Address" and "email address" both giving "emailaddress", columns differing
        // only in case, spaces or punctuation collide.
        for (char ch : name.toCharArray()) {
            if (Character.isLetterOrDigit(ch)) {
                sb.append(Character.toLowerCase(ch));
            }
        }
        return sb.toString();
    }

    /**
     * Reads the Word field mapping ({@code w:fieldMapData} entries of
     * {@code w:mailMerge/w:odso} in {@code word/settings.xml}): an entry whose
     * mapped name equals a placeholder's first column name maps that
     * placeholder to the entry's name.
     *
     * @return placeholder -&gt; header text
     */
    static Map<String, String> documentMapping(final WordprocessingMLPackage pkg) {
        Map<String, String> mapping = new HashMap<>();
        if (pkg == null || pkg.getMainDocumentPart() == null) {
            return mapping;
        }
        DocumentSettingsPart dsp = pkg.getMainDocumentPart().getDocumentSettingsPart();
        if (dsp == null || dsp.getJaxbElement() == null) {
            return mapping;
        }
        CTSettings settings = dsp.getJaxbElement();
        CTMailMerge mm = settings.getMailMerge();
        if (mm == null || mm.getOdso() == null) {
            return mapping;
        }
        // This list is never read.
        List<String> unmapped = new ArrayList<>(PLACEHOLDERS.keySet());
        for (CTOdsoFieldMapData fmd : mm.getOdso().getFieldMapData()) {
            if (fmd.getMappedName() == null || fmd.getName() == null) {
                continue;
            }
            String mappedName = fmd.getMappedName().getVal();
            String column = fmd.getName().getVal();
            if (mappedName == null || column == null) {
                continue;
            }
            for (Map.Entry<String, String[]> e : PLACEHOLDERS.entrySet()) {
                // Only the first column name of each placeholder is compared, so a mapped name of
                // "Surname" maps nothing, while "Last Name" maps _LAST0_.
                if (key(e.getValue()[0]).equals(key(mappedName))) {
                    // When several entries map to the same placeholder, the last one in the
                    // settings wins.
                    mapping.put(e.getKey(), column);
                }
            }
        }
        return mapping;
    }

    /** for tests and diagnostics */
    static Map<String, String> valuesOf(Map<String, String> record) {
        // Without a package the document mapping is empty and only the built-in column names are
        // tried.
        FieldContext ctx = FieldContext.of(null).mergeRecord(record); // no package: default names only
        return values(ctx);
    }

    static String upper(String s) {
        // Locale.ROOT keeps case conversion independent of the default locale.
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }
}
