/*
 * Zeroes the 'before' spacing of a paragraph that directly follows a floating table in body order,
 * when that paragraph's spacing asks for automatic 'before' spacing. The public process checks the
 * settings flag, reads the style chains if it can, and then walks the body content. The private
 * process tracks, in one flag, whether the previous block was a floating table, and it recurses
 * into block content controls. autoSpaceBefore reads the direct properties and then, where it can,
 * the paragraph's style chain, and dropSpaceBefore writes direct properties onto the paragraph.
 */
package org.docx4j.convert.out.common.preprocess;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.model.styles.BasedOnChains;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drop 'before' autospacing on a paragraph directly after a floating table,
 * setting its 'before' spacing to zero instead.
 * <p>
 * Nothing is done where the document settings say not to use HTML paragraph
 * autospacing.
 */
public class AutoSpacingAfterFloatingTable {
	
    private static Logger log = LoggerFactory.getLogger(AutoSpacingAfterFloatingTable.class);

	public static void process(WordprocessingMLPackage wmlPackage) {
		
		if (isDoNotUseHTMLParagraphAutoSpacing(wmlPackage) ) {
            return;
        }
		
		// Stays null if the styles cannot be read; autoSpaceBefore then reads only the
		// paragraph's direct properties.
		BasedOnChains chains = null;
		String normal = null;
		try {
			StyleDefinitionsPart styles = wmlPackage.getMainDocumentPart().getStyleDefinitionsPart();
			Style d = styles.getDefaultParagraphStyle();
			chains = BasedOnChains.of(styles.getJaxbElement(), d, null, null);
			normal = d == null ? null : d.getStyleId();
		} catch (Exception e) {
			log.warn("No styles; direct spacing only: " + e.getMessage());
		}
		
		process(wmlPackage.getMainDocumentPart().getJaxbElement().getBody().getContent(), chains, normal);
	}

	private static void process(List<Object> content, BasedOnChains chains, String normal) {
		
		// True only while the last block seen was a table with tblpPr positioning. A content
		// control or a paragraph resets it, while other block types leave it unchanged.
		boolean afterFloatingTable = false;
		
		for (Object o : content) {

			Object block = XmlUtils.unwrap(o);

			if (block instanceof SdtBlock) {
				// A content control breaks adjacency, so neither a paragraph after it nor a
				// paragraph inside it counts as following the table, because the recursive call
				// starts with a fresh flag.
				afterFloatingTable = false;

				SdtBlock sdt = (SdtBlock) block;
				if (sdt.getSdtContent() != null) {
					process(sdt.getSdtContent().getContent(), chains, normal);
				}
			} else if (block instanceof Tbl) {
				Tbl table = (Tbl) block;
				afterFloatingTable =
						table.getTblPr() != null
								&& table.getTblPr().getTblpPr() != null;

			} else if (block instanceof P) {
				if (afterFloatingTable && autoSpaceBefore((P) block, chains, normal)) {
					dropSpaceBefore((P) block);
				}
				afterFloatingTable = false;
			}
		}
	}
	
	private static boolean autoSpaceBefore(P paragraph, BasedOnChains chains, String normal) {

		PPr pPr = paragraph.getPPr();

		// docx4j's effective spacing does not carry w:beforeAutospacing over, so a direct one
		// counts as it stands, on or off, and the paragraph's style chain is read for an inherited one.
		Boolean direct = pPr == null ? null : beforeAutospacing(pPr.getSpacing());
		if (direct != null) {
			return direct;
		}

		// the paragraph's own style, else the default paragraph style, then its bases; the
		// nearest style that states it decides
		String id = pPr != null && pPr.getPStyle() != null ? pPr.getPStyle().getVal() : normal;
		for (Style s : chains == null ? Collections.<Style>emptyList() : chains.chain(id)) {
			Boolean inherited = s.getPPr() == null ? null : beforeAutospacing(s.getPPr().getSpacing());
			if (inherited != null) {
				return inherited;
			}
		}
		return false;
	}

	/** w:beforeAutospacing as the spacing states it, null where unset (docx4j's getter reads that as false). */
	private static Boolean beforeAutospacing(PPrBase.Spacing spacing) {
		if (spacing == null) {
			return null;
		}
		try {
			Field field = PPrBase.Spacing.class.getDeclaredField("beforeAutospacing");
			field.setAccessible(true);
			return (Boolean) field.get(spacing);
		} catch (ReflectiveOperationException e) {
			return spacing.isBeforeAutospacing() ? Boolean.TRUE : null;
		}
	}
	
	private static void dropSpaceBefore(P paragraph) {
		
		PPr pPr = paragraph.getPPr();
		
		if (pPr == null) {
			pPr = new PPr();
			paragraph.setPPr(pPr);
		}
		
		PPrBase.Spacing spacing = pPr.getSpacing();
		
		if (spacing == null) {
			spacing = new PPrBase.Spacing();
			pPr.setSpacing(spacing);
		}
		
		// Explicit false and zero are set as direct properties, so they take precedence over any
		// autospacing or spacing the paragraph would inherit from styles.
		spacing.setBeforeAutospacing(Boolean.FALSE);
		spacing.setBefore(BigInteger.ZERO);
	}

	/** Whether the document settings' compatibility options set doNotUseHTMLParagraphAutoSpacing. */
	private static boolean isDoNotUseHTMLParagraphAutoSpacing(WordprocessingMLPackage wmlPackage) {
		DocumentSettingsPart settings = wmlPackage.getMainDocumentPart().getDocumentSettingsPart();
		if (settings == null || settings.getJaxbElement() == null
				|| settings.getJaxbElement().getCompat() == null) {
			return false;
		}
		org.docx4j.wml.BooleanDefaultTrue flag = settings.getJaxbElement().getCompat().getDoNotUseHTMLParagraphAutoSpacing();
		return flag != null && flag.isVal();
	}
}
