package org.docx4j.model.table;

import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.jaxb.McMode;
import org.docx4j.jaxb.McSelection;
import org.docx4j.jaxb.McSplice;

/**
 * The rule that a table cell must end with a paragraph: cells that end with a table
 * or a block content control get a trailing paragraph appended.
 *
 */
public final class TableRules {

    private TableRules() {}

    /**
     * Does this block-level content end with a paragraph?
     *
     * Block content controls (SdtBlock, CustomXmlBlock content, and the selected
     * branch of AlternateContent) are looked through to the real last block.
     *
     * @param blockContent The block-level content of the container
     * @return Whether that content ends with a paragraph.
     */
    public static boolean endsWithParagraph(List<Object> blockContent) {

        // Wrapper elements such as JAXBElement are unwrapped by lastBlock, so the instanceof tests
        // below see the real block; an empty list gives null and so false.
        Object last = lastBlock(blockContent);
        if (last instanceof org.docx4j.wml.P) {
            return true;
        }

        // A content control ends with a paragraph only if its own content does, so the check
        // recurses into it.
        if (last instanceof org.docx4j.wml.SdtBlock) {
            return endsWithParagraph(((org.docx4j.wml.SdtBlock) last).getSdtContent().getContent());
        }

        if (last instanceof org.docx4j.wml.CTCustomXmlBlock) {
            return endsWithParagraph(((org.docx4j.wml.CTCustomXmlBlock) last).getContent());
        }

        // Only the branch a reader would pick counts: the first one McSelection returns in READ
        // mode.
        if (last instanceof org.docx4j.mce.AlternateContent) {

            List<Object> read = McSelection.branches(
                    (org.docx4j.mce.AlternateContent) last,
                    McMode.READ);
            // With no branch selected there is nothing to end with, so the cell is treated as not
            // ending with a paragraph.
            if (read.isEmpty()) {
                return false;
            }
            List<Object> branch = McSplice.contentOf(read.get(0));

            // A branch whose content can't be found counts as not ending with a paragraph.
            return branch != null && endsWithParagraph(branch);
        }

        // A table, or any other last block, fails the rule.
        return false;
    }

    /**
     * Does this cell end with a paragraph?
     *
     * @param tc The cell to check.
     * @return Whether the cell's content ends with a paragraph.
     */
    public static boolean endsWithParagraph(org.docx4j.wml.Tc tc) {
        return endsWithParagraph(tc.getContent());
    }

    /**
     * Add the paragraph the rule demands, to a cell whose content does not already end
     * with one.
     *
     * It appends the paragraph as this cell's content.
     *
     * @param tc The cell to repair.
     * @return Whether anything was changed.
     */
    public static boolean endWithParagraph(org.docx4j.wml.Tc tc) {

        if (endsWithParagraph(tc)) {
            return false;
        }

        // The new paragraph is empty; its parent is set so later navigation from it finds the
        // cell.
        org.docx4j.wml.P p = Context.getWmlObjectFactory().createP();
        p.setParent(tc);
        tc.getContent().add(p);

        return true;
    }

    /**
     * The real last block of the content: the last paragraph, table, block content
     * control, custom XML block or AlternateContent. Anything else is skipped.
     *
     * @param blockContent The block-level content of the container.
     * @return The last such block, unwrapped; it’s null when there is none.
     */
    private static Object lastBlock(List<Object> blockContent) {

        // Walking backward from the end means trailing non-block items, such as bookmarks, are
        // passed over.
        for (int i = blockContent.size() - 1; i >= 0; i--) {

            Object content = XmlUtils.unwrap(blockContent.get(i));
            if (content instanceof org.docx4j.wml.P
                    || content instanceof org.docx4j.wml.Tbl
                    || content instanceof org.docx4j.wml.SdtBlock
                    || content instanceof org.docx4j.wml.CTCustomXmlBlock
                    || content instanceof org.docx4j.mce.AlternateContent) {
                return content;
            }
        }

        return null;

    }

}
