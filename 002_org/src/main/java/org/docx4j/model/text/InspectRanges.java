/*
 * Flags Word-namespace integer attributes whose values fall outside the range Word stores, and
 * states what Word reads back instead. Rules load once at class initialisation from a
 * tab-separated resource, keyed by "element/attribute". findings() walks the DOM in document order
 * and check() looks up each w: attribute. summary() takes the first rule whose context matches,
 * parses the integer part, and for a value outside lo..hi builds a "key=value; ..." line.
 * reading() simulates the storage by wrapping, clamping or sign-splitting in BigInteger
 * arithmetic, so arbitrarily long digit strings cannot overflow.
 */
package org.docx4j.model.text;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Read-back check for integer attribute values destined for Word.
 *
 * <p>Word stores many integer attributes narrower than its XML schema says. This check simulates Word's reading of
 * each value, per {@value #RESOURCE}.</p>
 */
final class InspectRanges {
    private InspectRanges() {}

    static final String KIND = "value.out_of_range";
    static final String RESOURCE = "word-integer-storage.tsv";

    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    /**
     * Moduli and sign thresholds for 16-bit and 32-bit two's-complement wrapping.
     */
    private static final BigInteger K16 = BigInteger.valueOf(65536);
    private static final BigInteger K15 = BigInteger.valueOf(32768);
    private static final BigInteger K32 = BigInteger.ONE.shiftLeft(32);
    private static final BigInteger K31 = BigInteger.ONE.shiftLeft(31);

    /** Optional sign, integer digits and an ignored fractional part, with surrounding whitespace. */
    private static final Pattern LEXICAL =
            Pattern.compile("\\s*([+-]?)(\\d*)(?:\\.\\d*)?\\s*");

    static final class Rule {
        final String element, attribute, contextName, storage, range, evidence;
        final java.util.Set<String> contextValues;
        final BigInteger lo, hi;

        /**
         * Columns are element, attribute, context, storage, range and an optional evidence column.
         */
        Rule(String[] cols) {
            element = cols[0];
            attribute = cols[1];
            String ctx = cols[2];
            if (ctx.isEmpty()) {
                contextName = null;
                contextValues = null;
            } else {
                // The context column has the form "name=v1|v2" and must contain '='; the -1 split
                // keeps empty alternatives, so "type=|dxa" matches an absent type attribute as
                // well as "dxa".
                int eq = ctx.indexOf('=');
                contextName = ctx.substring(0, eq);
                contextValues = new java.util.HashSet<>(Arrays.asList(ctx.substring(eq + 1).split("\\|", -1)));
            }
            storage = cols[3];
            range = cols[4];
            evidence = cols.length > 5 ? cols[5] : "";
            // An empty range leaves both bounds null; summary compares against them only for rules
            // whose storage is not "ignored".
            if (range.isEmpty()) {
                hi = lo = null;
            } else {
                // The first ".." separates the bounds, so negative bounds parse: "-31680..31680"
                // gives lo -31680 and hi 31680.
                int dots = range.indexOf("..");
                lo = new BigInteger(range.substring(0, dots));
                hi = new BigInteger(range.substring(dots + 2));
            }
        }

        boolean matches(Element e) {
            if (contextName == null) return true;
            // An absent context attribute is compared as the empty string.
            String v = e.hasAttributeNS(W, contextName) ? e.getAttributeNS(W, contextName) : "";
            return contextValues.contains(v);
        }
    }

    /**
     * Loaded in the static initialiser; an IllegalStateException from load() makes the class fail
     * to initialise.
     */
    private static final Map<String, List<Rule>> RULES = load();

    private static Map<String, List<Rule>> load() {
        Map<String, List<Rule>> rules = new HashMap<>();
        try (java.io.InputStream in = InspectRanges.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IllegalStateException(RESOURCE + " is missing from the docx4j-core jar");
            java.io.BufferedReader r = new java.io.BufferedReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            boolean header = true;
            for (String line; (line = r.readLine()) != null; ) {
                // Blank lines and "#" comments are skipped; the first remaining line is the header
                // row.
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (header) { header = false; continue; }
                // The -1 limit keeps an empty trailing evidence column, so the length check counts
                // it.
                String[] cols = line.split("\t", -1);
                if (cols.length < 5) throw new IllegalStateException(RESOURCE + ": short row: " + line);
                Rule rule = new Rule(cols);
                // Rules for one key stay in file order, which decides which rule summary picks
                // first.
                List<Rule> list = rules.get(rule.element + "/" + rule.attribute);
                if (list == null) rules.put(rule.element + "/" + rule.attribute, list = new ArrayList<>());
                list.add(rule);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(RESOURCE + " could not be read", e);
        }
        return rules;
    }

    static Map<String, List<Rule>> rules() { return Collections.unmodifiableMap(RULES); }

    /** DOM walk in document order; each finding is the element and its storage summary. */
    static List<Object[]> findings(Element root) {
        List<Object[]> out = new ArrayList<>();
        if (root != null) walk(root, out);
        return out;
    }

    private static void walk(Element e, List<Object[]> out) {
        // Only w: elements are checked, but the walk descends through every element.
        if (W.equals(e.getNamespaceURI())) check(e, out);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE) walk((Element) n, out);
    }

    /** Every modelled w:* attribute on one element; unmodelled attributes pass without comment. */
    private static void check(Element e, List<Object[]> out) {
        String local = e.getLocalName();
        NamedNodeMap atts = e.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Node a = atts.item(i);
            // Unprefixed attributes have no namespace and are skipped here.
            if (!W.equals(a.getNamespaceURI())) continue;
            String summary = summary(local, a.getLocalName(), e, a.getNodeValue());
            if (summary != null) out.add(new Object[] {e, summary});
        }
    }

    /** Non-null exactly when a documented and checked attribute holds a value outside its rule's range. */
    static String summary(String element, String attribute, Element e, String text) {
        List<Rule> rules = RULES.get(element + "/" + attribute);
        if (rules == null) return null;
        Rule rule = null;
        // The first rule whose context matches wins.
        for (Rule r : rules) if (r.matches(e)) { rule = r; break; }
        if (rule == null || rule.storage.equals("ignored")) return null;
        // Bad XML is the schema validator's job; a value outside the documented lexical space has no reading.
        BigInteger v = parse(text);
        // The bounds are inclusive.
        if (v == null || (v.compareTo(rule.lo) >= 0 && v.compareTo(rule.hi) <= 0)) return null;
        StringBuilder sb = new StringBuilder("attribute=w:").append(element)
                .append("/@w:").append(attribute);
        // the discriminator of the first rule that names one, if the element carries it
        for (Rule r : rules) {
            if (r.contextName == null) continue;
            if (e.hasAttributeNS(W, r.contextName))
                sb.append("; ").append(r.contextName).append('=')
                        .append(e.getAttributeNS(W, r.contextName));
            break;
        }
        sb.append("; value=").append(text.trim())
                .append("; storage=").append(storage(rule.storage))
                .append("; range=").append(rule.range)
                .append("; word_reads=").append(reading(rule, v));
        return sb.toString();
    }

    /** The integer part of a value, or null where the text does not match the lexical pattern. */
    static BigInteger parse(String text) {
        if (text == null) return null;
        Matcher m = LEXICAL.matcher(text);
        if (!m.matches()) return null;
        String digits = m.group(2);
        // Examples: " +12.7 " gives 12, ".5" and "" give 0, "-" gives 0, and "1e3" gives null.
        BigInteger v = digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits);
        return m.group(1).equals("-") ? v.negate() : v;
    }

    /**
     * Maps a storage code to the width shown in the summary; unknown codes are shown as they
     * stand.
     */
    static String storage(String s) {
        switch (s) {
            case "int16":
            case "int16-clamp":
            case "column-w":
            case "column-space":
            case "pair-firstLine":
            case "pair-hanging":
            case "rule-negated":
            case "rule-positive":
            case "rule-negated-drop":
            case "rule-positive-drop": return "int16";
            case "uint16":
            case "uint16-clamp":
            case "uint16-min": return "uint16";
            case "int32": return "int32";
            case "uint8": return "8 bits";
            case "uint5": return "5 bits";
            case "bits15-flag": return "15 bits";
            case "twips-unmeasured": return "16 bits";
            default: return s;
        }
    }

    /** Two's-complement narrowing into signed 16-bit storage. */
    private static BigInteger wrap16(BigInteger v) {
        // BigInteger.mod never returns a negative result, so values from 32768 upward map to the
        // negative half. Example: 40000 gives -25536, and -1 gives -1.
        BigInteger m = v.mod(K16);
        return m.compareTo(K15) >= 0 ? m.subtract(K16) : m;
    }

    private static BigInteger wrap32(BigInteger v) {
        BigInteger m = v.mod(K32);
        return m.compareTo(K31) >= 0 ? m.subtract(K32) : m;
    }

    /** Shared reading of the signed 16-bit rule family: negative stores exactly, positive floors, zero is the caller's. */
    private static String rule(BigInteger stored, boolean dropAtZero) {
        int sign = stored.signum();
        // A negative stored value is reported as an exact amount of its magnitude, and a positive
        // one as a minimum.
        if (sign < 0) return "exact " + stored.negate();
        if (sign > 0) return "atLeast " + stored;
        return dropAtZero ? "dropped" : "atLeast 0";
    }

    /**
     * Reports what Word reads back after storing v; summary only calls it for values outside the
     * range, and never for the "ignored" storage.
     */
    static String reading(Rule rule, BigInteger v) {
        switch (rule.storage) {
            case "int16": return wrap16(v).toString();
            case "uint16": return v.mod(K16).toString();
            case "int32": return wrap32(v).toString();
            case "uint8": return v.mod(BigInteger.valueOf(256)).toString();
            case "uint5": return v.mod(BigInteger.valueOf(32)).toString();
            case "pair-firstLine": {
                BigInteger s = wrap16(v);
                // The sign of the wrapped value decides the side. Example: 40000 wraps to -25536
                // and reads "hanging 25536".
                return s.signum() >= 0 ? "firstLine " + s : "hanging " + s.negate();
            }
            case "pair-hanging": {
                // The value is negated before wrapping: 720 gives -720, read as "hanging 720".
                BigInteger s = wrap16(v.negate());
                return s.signum() >= 0 ? "firstLine " + s : "hanging " + s.negate();
            }
            // Example: 240 negated wraps to -240, giving "exact 240", while -240 gives "atLeast
            // 240"; zero gives "atLeast 0", or "dropped" in the drop variants.
            case "rule-negated": return rule(wrap16(v.negate()), false);
            case "rule-positive": return rule(wrap16(v), false);
            case "rule-negated-drop": return rule(wrap16(v.negate()), true);
            case "rule-positive-drop": return rule(wrap16(v), true);
            case "bits15-flag": {
                // The low 15 bits hold the height and bit 15 acts as a flag. Example: 40000 gives
                // "h=7232 hRule dropped".
                BigInteger u = v.mod(K16);
                boolean flag = u.compareTo(K15) >= 0;
                return "h=" + (flag ? u.subtract(K15) : u) + (flag ? " hRule dropped" : "");
            }
            // Wraps first, then clamps into lo..hi.
            case "int16-clamp": return wrap16(v).max(rule.lo).min(rule.hi).toString();
            case "uint16-clamp": return v.mod(K16).max(rule.lo).min(rule.hi).toString();
            // Only the lower bound is enforced.
            case "uint16-min": return v.mod(K16).max(rule.lo).toString();
            case "column-w": {
                BigInteger s = wrap16(v);
                // A negative wrapped width reads as "computed"; a negative wrapped spacing reads
                // as "-1".
                return s.signum() < 0 ? "computed" : s.toString();
            }
            case "column-space": {
                BigInteger s = wrap16(v);
                return s.signum() < 0 ? "-1" : s.toString();
            }
            // Any out-of-range value under this storage is reported only as changed.
            case "twips-unmeasured": return "changed";
            default: throw new IllegalStateException(RESOURCE + ": unknown storage " + rule.storage);
        }
    }
}
