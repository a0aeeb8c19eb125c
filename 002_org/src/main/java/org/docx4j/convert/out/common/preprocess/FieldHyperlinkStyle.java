/*
 * Strips a hyperlink character style from runs whose text is the result of a REF or PAGEREF field,
 * or the result of a TOC field when the run is also inside a hyperlink element or HYPERLINK field.
 * process first collects the ids of the character styles named Hyperlink or FollowedHyperlink,
 * then walk traverses the main document content recursively. walk keeps one stack of open fields
 * for the whole traversal: a complex field is pushed at its begin, marked at its separate and
 * popped at its end, so it may span paragraphs. A simple field is pushed and popped around its
 * content. For each run carrying one of those styles, leftOff inspects the stack to decide.
 */
package org.docx4j.convert.out.common.preprocess;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.McMode;
import org.docx4j.jaxb.McTraversal;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Style;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remove the hyperlink character style (r.getRPr().setRStyle(null)) from runs
 * in the result of a REF or PAGEREF field, or in the result of a TOC field
 * where the run is also inside a hyperlink (element or HYPERLINK field).
 * 
 * Both complex (FldChar) fields and simple fields are handled.
 *
 */
public class FieldHyperlinkStyle {
    private static Logger log = LoggerFactory.getLogger(FieldHyperlinkStyle.class);

    public static void process(WordprocessingMLPackage wmlPackage) {
        Set<String> ids = hyperlinkStyleIds(wmlPackage.getMainDocumentPart().getStyleDefinitionsPart());
        // With no hyperlink styles defined, no run can match, so the walk is skipped.
        if (ids.isEmpty()) {
            return;
        }
        // A single deque is shared by the whole walk, so a complex field begun in one paragraph
        // stays open in later ones until its end char.
        int n = walk(wmlPackage.getMainDocumentPart().getContent(), new ArrayDeque<>(), false, ids);
        if (n > 0) {
            log.debug("Hyperlink style left off " + n + " runs in fields");
        }
    }

    /**
     * Style ids of the character styles named Hyperlink or FollowedHyperlink.
     */
    static Set<String> hyperlinkStyleIds(StyleDefinitionsPart sdp) {
        Set<String> ids = new HashSet<String>();
        if (sdp == null || sdp.getJaxbElement() == null) {
            return ids;
        }
        for (Style s : sdp.getJaxbElement().getStyle()) {
            String name = s.getName() == null ? null : s.getName().getVal();
            // Names compare case-insensitively. The stored value is the style id, which is what
            // rStyle references and which may differ from the name.
            if ("character".equals(s.getType()) && s.getStyleId() != null
                    && ("hyperlink".equalsIgnoreCase(name) || "followedhyperlink".equalsIgnoreCase(name))) {
                ids.add(s.getStyleId());
            }
        }
        return ids;
    }

    /**
     * A field being walked: its instruction, and whether its result has begun.
     */
    private static class Field {
        /** instruction text collected before the field's separate */
        final StringBuilder instr = new StringBuilder();
        /** past the field's separate, or a simple field */
        boolean inResult;

        Field(String instr, boolean inResult) {
            this.instr.append(instr);
            this.inResult = inResult;
        }

        /**
         * Takes the first word of the instruction, upper-cased; for example, " pageref bm1 " gives
         * PAGEREF.
         */
        String name() {
            String s = instr.toString().trim();
            int sp = s.indexOf(' ');
            return (sp < 0 ? s : s.substring(0, sp)).toUpperCase();
        }
    }

    /**
     * Whether the hyperlink style is left off: the run is in the result of a
     * REF or PAGEREF field, or in the result of a TOC field and also linked.
     */
    private static boolean leftOff(Deque<Field> fields, boolean inLink) {
        boolean toc = false;
        boolean hyperlinkField = false;
        // Iterates from the innermost field to the outermost, since push adds at the head. Only
        // fields whose result has begun count; a field still in its instruction part is ignored.
        for (Field f : fields) {
            if (!f.inResult) {
                continue;
            }
            String name = f.name();
            if (name.equals("REF") || name.equals("PAGEREF")) {
                // A REF or PAGEREF result anywhere in the stack is enough, whatever the link
                // state.
                return true;
            }
            if (name.equals("TOC")) {
                toc = true;
            }
            if (name.equals("HYPERLINK")) {
                hyperlinkField = true;
            }
        }
        // In a TOC, only where the text is in a hyperlink element or HYPERLINK field
        return toc && (inLink || hyperlinkField);
    }

    private static int walk(List<Object> content, Deque<Field> fields, boolean inLink, Set<String> ids) {
        if (content == null) {
            return 0;
        }
        int n = 0;
        for (Object o : content) {
            Object u = XmlUtils.unwrap(o);
            if (u instanceof R) {
                R r = (R) u;
                for (Object c : r.getContent()) {
                    Object cu = XmlUtils.unwrap(c);
                    // The field chars in a run update the stack before this run's style is checked
                    // below, so a run holding a separate char is already judged as part of the
                    // result.
                    if (cu instanceof FldChar) {
                        STFldCharType t = ((FldChar) cu).getFldCharType();
                        if (t == STFldCharType.BEGIN) {
                            fields.push(new Field("", false));
                        } else if (t == STFldCharType.SEPARATE) {
                            // Text following a field's separate is the result
                            if (!fields.isEmpty()) {
                                fields.peek().inResult = true;
                            }
                        } else if (t == STFldCharType.END) {
                            // A separate or end char with no open field is ignored rather than
                            // causing a failure.
                            if (!fields.isEmpty()) {
                                fields.pop();
                            }
                        }
                    } else if (c instanceof JAXBElement && cu instanceof Text
                            && "instrText".equals(((JAXBElement<?>) c).getName().getLocalPart())) {
                        // Instruction text belongs to the innermost field, before its separate
                        if (!fields.isEmpty() && !fields.peek().inResult) {
                            String v = ((Text) cu).getValue();
                            if (v != null) {
                                fields.peek().instr.append(v);
                            }
                        }
                    }
                }
                // Only runs styled with one of the collected ids are changed, and only their
                // rStyle is cleared; their other run properties stay.
                if (r.getRPr() != null && r.getRPr().getRStyle() != null
                        && ids.contains(r.getRPr().getRStyle().getVal()) && leftOff(fields, inLink)) {
                    r.getRPr().setRStyle(null);
                    n++;
                }
            } else if (u instanceof CTSimpleField) {
                CTSimpleField f = (CTSimpleField) u;
                // A simple field has no separate, so its content is result from the start. It is
                // popped after its content so the stack stays balanced.
                fields.push(new Field(f.getInstr() == null ? "" : f.getInstr(), true));
                n += walk(f.getContent(), fields, inLink, ids);
                fields.pop();
            } else if (u instanceof P.Hyperlink) {
                // Everything below a hyperlink element sees inLink as true; the flag reverts on
                // return because it is passed by value.
                n += walk(((P.Hyperlink) u).getContent(), fields, true, ids);
            } else {
                // Any other container, such as a table or content control, is walked through its
                // children with the current field stack and link flag.
                List<Object> children = McTraversal.getChildrenImpl(u, McMode.ALL);
                if (children != null) {
                    n += walk(children, fields, inLink, ids);
                }
            }
        }
        return n;
    }
}
