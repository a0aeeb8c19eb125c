package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.CTTextBody;
import org.docx4j.dml.CTTextField;
import org.docx4j.dml.CTTextLineBreak;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.dml.diagram.CTCxn;
import org.docx4j.dml.diagram.CTDataModel;
import org.docx4j.dml.diagram.CTPt;
import org.docx4j.dml.diagram.STCxnType;
import org.docx4j.dml.diagram.STPtType;

/**
 * The text inside a drawing, read out of the DrawingML / dgm part: a shape's text
 * box, and the nodes of a SmartArt diagram.
 *
 */
final class Drawings {

    private Drawings() {}

    /**
     * The text of a DrawingML paragraph: its runs, fields, and breaks, skipping
     * everything else that adds no text.
     *
     * @param paragraph The paragraph to read.
     * @return Its text; empty when it has none.
     */
    static String text(CTTextParagraph paragraph) {

        StringBuilder sb = new StringBuilder();

        for (Object item : paragraph.getEGTextRun()) {

            // Runs may come wrapped in a JAXBElement; they are unwrapped before the type tests.
            Object unwrapped = Extractor.unwrap(item);

            if (unwrapped instanceof CTRegularTextRun) {
                if (((CTRegularTextRun) unwrapped).getT() != null) {
                    sb.append(((CTRegularTextRun) unwrapped).getT());
                }
            } else if (unwrapped instanceof CTTextField) {
                if (((CTTextField) unwrapped).getT() != null) {
                    sb.append(((CTTextField) unwrapped).getT());
                }
            } else if (unwrapped instanceof CTTextLineBreak) {
                // A line break becomes a newline inside the same line entry, so a line may hold
                // several visual lines.
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * The text of a DrawingML body, one line per paragraph.
     *
     * When no paragraph carries any text, the body reads as no lines at all.
     *
     * @param body The body to read.
     * @return Its lines, empty paragraphs included; empty when none carries anything.
     */
    static List<String> lines(CTTextBody body) {

        List<String> lines = new ArrayList<>();

        if (body == null) {
            return lines;
        }

        boolean any = false;
        for (CTTextParagraph paragraph : body.getP()) {
            String text = text(paragraph);
            if (!text.isEmpty()) {
                any = true;
            }
            lines.add(text);
        }

        // A body of only empty paragraphs yields no lines, but once any paragraph has text its
        // empty neighbours are kept as blank lines.
        return any ? lines : new ArrayList<>();
    }

    /**
     * The text of a SmartArt diagram, as its lines: the nodes' text, in the order a
     * diagram is read — from the document point down through the parent-of
     * connections, siblings in their own order.
     *
     * @param model The diagram part's model.
     * @return Its nodes' lines, in reading order; empty when it has none.
     */
    static List<String> smartArt(CTDataModel model) {
        return smartArt(model, null);
    }

    /**
     * The text of a SmartArt diagram, as its lines, in reading order.
     *
     * @param model The diagram part's model.
     * @param lineStarts When not null, receives for each point with text the index
     *     of its first line.
     * @return Its nodes' lines, in reading order; empty when it has none.
     */
    static List<String> smartArt(CTDataModel model, Map<Object, Integer> lineStarts) {

        List<String> lines = new ArrayList<>();

        if (model == null || model.getPtLst() == null) {
            return lines;
        }

        Map<String, CTPt> points = new HashMap<>();
        CTPt document = null;

        for (CTPt point : model.getPtLst().getPt()) {
            // Points without a model ID can't be reached by a connection and are skipped.
            if (point.getModelId() == null) {
                continue;
            }
            points.put(point.getModelId(), point);
            // Only the first document point is the root; later ones are reachable only through
            // connections.
            if (document == null && point.getType() == STPtType.DOC) {
                document = point;
            }
        }

        if (document == null) {
            return lines;
        }

        Map<String, List<CTCxn>> children = new HashMap<>();

        if (model.getCxnLst() != null) {
            for (CTCxn cxn : model.getCxnLst().getCxn()) {
                // Only parent-of connections form the tree; other connection types don't add
                // children.
                if (cxn.getType() == STCxnType.PAR_OF && cxn.getSrcId() != null) {
                    children.computeIfAbsent(cxn.getSrcId(), k -> new ArrayList<>()).add(cxn);
                }
            }
        }

        for (List<CTCxn> list : children.values()) {
            // Siblings are read in source order; the sort is stable, so ties keep their list
            // order.
            Collections.sort(list, Comparator.comparingLong(CTCxn::getSrcOrd));
        }

        visit(document, points, children, new LinkedHashSet<>(), lines, lineStarts);

        return lines;
    }

    /**
     * Read one node, then its children, in the order of the connections that name
     * them.
     *
     * @param point The node to read.
     * @param points Every point, by its model id.
     * @param children The parent-of connections, by source id, in order.
     * @param seen The nodes already read: a connection back to an ancestor must not
     *     loop here.
     * @param lines Where the text goes.
     * @param lineStarts Where each read point's text starts, when it is wanted.
     */
    private static void visit(CTPt point, Map<String, CTPt> points,
            Map<String, List<CTCxn>> children, Set<String> seen, List<String> lines,
            Map<Object, Integer> lineStarts) {

        // A point already read is skipped. This stops a cycle, and a point with two parents is
        // read only under the first.
        if (!seen.add(point.getModelId())) {
            return;
        }

        // Only node and assistant points carry the diagram's text; other point types are passed
        // through to reach their children.
        if (point.getType() == STPtType.NODE || point.getType() == STPtType.ASST) {
            List<String> own = lines(point.getT());
            if (lineStarts != null && !own.isEmpty()) {
                // The start index is the line count before this point's lines are added, e.g. 3
                // when three lines precede them.
                lineStarts.put(point, lines.size());
            }
            lines.addAll(own);
        }

        List<CTCxn> list = children.get(point.getModelId());
        if (list == null) {
            return;
        }

        for (CTCxn cxn : list) {
            CTPt child = points.get(cxn.getDestId());
            // A connection naming an unknown point is ignored.
            if (child != null) {
                visit(child, points, children, seen, lines, lineStarts);
            }
        }
    }
}
