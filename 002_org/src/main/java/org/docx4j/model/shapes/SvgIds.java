/*
 * Makes an SVG tree's ids unique by prefixing them, in two passes over the DOM. collect first
 * gathers every id in the tree, then rename rewrites each id attribute and every reference to one
 * of those ids. Because collection comes first, a reference that appears before its target in
 * document order is still renamed.
 */
package org.docx4j.model.shapes;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Making one SVG element tree's ids distinct from another's, so that
 * several drawings can share one document.
 *
 * <p>The rename reaches every reference: the ids themselves, fragment
 * references, and the <code>url(#…)</code>s in attribute values.</p>
 */
public final class SvgIds {
    private SvgIds() {
    }

    /** A <code>url(#id)</code> inside an attribute value. */
    private static final Pattern URL = Pattern.compile("url\\(#([^)]*)\\)");

    /**
     * Renames the element tree's own ids, and every reference to them, so
     * that the ids cannot collide with another drawing's.
     *
     * @param prefix prepended to each id; it must be distinct per drawing
     */
    public static void prefix(Element svg, String prefix) {
        Set<String> ids = new HashSet<>();
        collect(svg, ids);
        // A tree without ids is not visited a second time.
        if (!ids.isEmpty())
            rename(svg, ids, prefix);
    }

    private static void collect(Element e, Set<String> ids) {
        if (e.hasAttribute("id"))
            ids.add(e.getAttribute("id"));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                collect((Element) n, ids);
        }
    }

    private static void rename(Element e, Set<String> ids, String prefix) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String v = a.getValue();
            // Every id attribute is renamed, on whatever element it sits.
            if ("id".equals(a.getName())) {
                a.setValue(prefix + v);
            } else if (v.startsWith("#") && ids.contains(v.substring(1))) {
                a.setValue("#" + prefix + v.substring(1));
            } else if (v.contains("url(#")) {
                // For example, with prefix p-, url(#g) becomes url(#p-g), while unknown ids are
                // copied back unchanged; quoteReplacement keeps a $ or backslash in the prefix
                // literal.
                StringBuilder b = new StringBuilder();
                Matcher m = URL.matcher(v);
                while (m.find()) {
                    m.appendReplacement(b, Matcher.quoteReplacement(
                            ids.contains(m.group(1))
                                    ? "url(#" + prefix + m.group(1) + ")"
                                    : m.group()));
                }
                m.appendTail(b);
                a.setValue(b.toString());
            }
        }
        // Recurses into child elements only, as collect does.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                rename((Element) n, ids, prefix);
        }
    }
}
