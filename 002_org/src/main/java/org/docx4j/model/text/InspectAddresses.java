/*
 * Turns each raw walk result of an inspection run into an InspectFinding and, when asked, attaches
 * where its source landed in the extracted text. Addresses come from re-running the Extractor in
 * view mode with a source map, once per distinct reveal. The finding's block, scope, part or
 * anchor element is then looked up in that identity map, climbing or descending the XML tree when
 * the element itself has no entry.
 */
package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.ContentAccessor;
import org.w3c.dom.Element;

/**
 * Findings, with the address in the extracted text of what each came from.
 */
final class InspectAddresses {

    private InspectAddresses() {
    }

    /**
     * Output keeps the order of run.found; with addresses off, or for a finding that isn't
     * addressable, each finding is returned as built, without withAddress.
     */
    static List<InspectFinding> findings(WordprocessingMLPackage pkg,
                                                                  InspectRun run,
                                                                  boolean addresses) {
        /*
         * The recorded sources differ with the options, so they are
         * recorded once per reveal and shared by the findings that have it.
         */
        Map<String, Map<Object, String>> recorded = new HashMap<>();
        List<InspectFinding> out = new ArrayList<>();

        for (InspectWalk.Found f: run.found) {
            InspectFinding.Location location = new InspectFinding.Location(
                f.chain, f.part, f.path, f.start, f.endPath, f.end);
            InspectFinding finding = new InspectFinding(
                f.kind, location, null, f.visible, f.excerpt, f.summary,
                f.subject, f.parsed, f.needs);

            if (addresses && addressable(f)) {
                // The cache is keyed by the reveal's printed form, so findings whose reveals print
                // alike share one extraction.
                String key = finding.getReveal().toString();
                Map<Object, String> sources = recorded.get(key);
                if (sources == null) {
                    // Options come from the needs of the first finding with this key; later
                    // findings with the same key reuse that map even if their own needs differ.
                    sources = record(pkg, options(f.needs), run);
                    recorded.put(key, sources);
                }
                finding = finding.withAddress(address(f, sources));
            }
            out.add(finding);
        }
        return out;
    }

    /* Findings never shown, revision authors and properties get no address. */
    private static boolean addressable(InspectWalk.Found f) {
        return !f.needs.contains("never")
            && !f.kind.equals("revision.author")
            && !f.kind.equals("properties");
    }

    /**
     * The text options a finding's needs ask for.
     */
    static TextOptions options(Set<String> needs) {
        // Each need string switches on one option independently, and unknown strings are ignored,
        // so an empty set gives default TextOptions; markup view wins over original when both are
        // present.
        TextOptions o = new TextOptions();

        if (needs.contains("view:markup")) {
            o.view(TextView.MARKUP);
        } else if (needs.contains("view:original")) {
            o.view(TextView.ORIGINAL);
        }

        if (needs.contains("include:headers")) {
            o.include(TextOptions.Include.HEADERS);
        }
        if (needs.contains("include:footers")) {
            o.include(TextOptions.Include.FOOTERS);
        }
        if (needs.contains("include:glossary")) {
            o.include(TextOptions.Include.GLOSSARY);
        }
        if (needs.contains("comments")) {
            o.comments(true);
        }
        if (needs.contains("hidden")) {
            o.hidden(true);
        }
        if (needs.contains("field_codes")) {
            o.fieldCodes(true);
        }
        if (needs.contains("toc")) {
            o.toc(true);
        }
        if (needs.contains("bindings:surface")) {
            o.bindings(TextOptions.Bindings.SURFACE);
        }
        if (needs.contains("embedded")) {
            o.embedded(true);
        }
        if (needs.contains("alt_text")) {
            o.altText(true);
        }
        if (needs.contains("metadata")) {
            o.metadata(true);
        }
        if (needs.contains("markup_detail")) {
            o.markupDetail(TextOptions.MarkupDetail.AUTHOR_DATE);
        }
        return o;
    }

    /**
     * Extract the package, recording the address of each source object.
     */
    private static Map<Object, String> record(WordprocessingMLPackage pkg,
                                                                        TextOptions options,
                                                                        InspectRun run) {
        // The sources map is an identity map, so two equal but distinct JAXB objects keep separate
        // entries, matching lookups by the very objects the walk found.
        Extractor x = new Extractor(pkg, options, Extractor.Mode.VIEW);
        x.sources = new IdentityHashMap<>();

        // The run's already loaded packages and chunks are handed over rather than loaded again.
        x.packages = run.loaded;
        x.chunks = run.chunks;
        try {
            // A failure leaves a partial map, so findings whose source comes after the failure
            // point may get no address.
            x.extract();
        } catch (RuntimeException failed) {
            /* Keep what was recorded before the failure. */
        }
        return x.sources;
    }

    /**
     * The address of what a finding came from: its block, else the first
     * recorded element of its scope, else its part, else what is recorded
     * nearest its anchor.
     */
    private static String address(InspectWalk.Found f, Map<Object, String> sources) {

        if (f.block != null) {
            return block(f.block, sources);
        }

        if (f.scope != null) {
            for (Element e: f.scope) {
                String a = recorded(f, e, sources);
                if (a != null) {
                    return a;
                }
            }
            // A scope with no recorded element gives null rather than falling back to the part or
            // anchor.
            return null;
        }

        // With no anchor, the part object itself is looked up; a part the store doesn't know gives
        // null.
        if (f.anchor == null) {
            Object part = f.store.part(f.part);
            return part == null ? null : sources.get(part);
        }

        /*
         * Within a paragraph, look upwards first; otherwise downwards first.
         */
        String a;
        // For a w:r anchor the ancestor walk comes first, so its paragraph's address is used; for
        // a w:tbl anchor descendants are searched before ancestors.
        if (withinParagraph(f)) {
            a = ancestorOrSelf(f, f.anchor, sources);
            if (a == null) {
                a = descendantOrSelf(f, f.anchor, sources);
            }
        } else {
            a = descendantOrSelf(f, f.anchor, sources);
            if (a == null) {
                a = ancestorOrSelf(f, f.anchor, sources);
            }
        }
        return a;
    }

    /**
     * Depth-first: each child is unwrapped before lookup, so a paragraph without an address of its
     * own takes the first one found among its children, in content order; a block that isn't a
     * ContentAccessor and has no entry gives null.
     */
    private static String block(Object block, Map<Object, String> sources) {

        /* The block's own address, else the first found in its content. */
        String a = sources.get(block);
        if (a == null && block instanceof ContentAccessor) {
            for (Object c: ((ContentAccessor)block).getContent()) {
                a = block(XmlUtils.unwrap(c), sources);
                if (a != null) {
                    return a;
                }
            }
            return null;
        }
        return a;
    }

    /**
     * Whether the finding's anchor is a paragraph or something within one.
     */
    private static boolean withinParagraph(InspectWalk.Found f) {
        // A math run counts as well, and any finding of kind alt_text.* counts whatever its anchor
        // element is.
        Element e = f.anchor;
        return InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r")
            || InspectXml.is(e, "http://schemas.openxmlformats.org/officeDocument/2006/math", "r")
            || InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p")
            || InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldSimple")
            || InspectXml.is(e, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdtContent")
            || InspectXml.is(e, "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "docPr")
            || InspectXml.is(e, "urn:schemas-microsoft-com:vml", "imagedata")
            || f.kind.startsWith("alt_text.");
    }

    /**
     * The address recorded for the element's JAXB object, if any.
     */
    private static String recorded(InspectWalk.Found f, Element e, Map<Object, String> sources) {

        // Maps the DOM element to its JAXB counterpart through the finding's store; an element
        // without one, or whose object wasn't recorded, gives null, so callers move on to the next
        // candidate.
        Object o = f.store.jaxb(e);
        return o == null ? null : sources.get(o);
    }

    private static String ancestorOrSelf(InspectWalk.Found f, Element e,
                                                                     Map<Object, String> sources) {
        // Climbs through parents until InspectXml.parent gives null; the nearest recorded element,
        // starting with the element itself, wins.
        for (Element a = e; a != null; a = InspectXml.parent(a)) {
            String r = recorded(f, a, sources);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static String descendantOrSelf(InspectWalk.Found f, Element e,
                                                                       Map<Object, String> sources) {
        // Stops at the first recorded element in the order InspectXml.iter yields them.
        for (Element d: InspectXml.iter(e)) {
            String r = recorded(f, d, sources);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

}
