/*
 * Checks ThemeColors and the three colour resolvers against the default theme. ThemeColors
 * supplies the palette, and DrawingMLColors, WordColors and SpreadsheetColors each turn their own
 * markup's colour element into a ResolvedColor that is compared by hex.
 */
package org.docx4j.model.color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.docx4j.XmlUtils;
import org.docx4j.dml.Theme;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Color;
import org.docx4j.wml.STThemeColor;
import org.junit.jupiter.api.Test;
import org.xlsx4j.sml.CTColor;

/** Theme palettes and the colour resolution of the three markup languages. */
class ColourJobsTest {

	private static final String A = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";

	@Test
	void readsThePaletteOfADocumentAndFallsBackToTheDefaultTheme() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		ThemeColors docx = ThemeColors.of(pkg);
		// A document without a theme part takes the default theme's palette.
		ThemeColors none = ThemeColors.of((Theme) null);
		assertEquals("4472C4", none.schemeColor("accent1").toHex());
		assertEquals("000000", none.wordThemeColor("text1").toHex());
		assertEquals(none.schemeColor("accent1"), docx.schemeColor("accent1"));
		// SpreadsheetML's theme indices 0 and 1 are the light and dark slots swapped.
		ThemeColors xlsx = ThemeColors.of(SpreadsheetMLPackage.createPackage());
		assertEquals("FFFFFF", xlsx.sheetThemeColor(0).toHex());
		assertEquals("000000", xlsx.sheetThemeColor(1).toHex());
	}

	@Test
	void resolvesDrawingMlColours() throws Exception {
		ThemeColors theme = ThemeColors.of((Theme) null);
		assertEquals("F0F8FF", DrawingMLColors.resolve(XmlUtils.unmarshalString(
				"<a:prstClr " + A + " val=\"aliceBlue\"/>", Context.jc, org.docx4j.dml.CTPresetColor.class), theme).toHex());
		// The system colour resolves to 0078D7 although no lastClr is written.
		assertEquals("0078D7", DrawingMLColors.resolve(XmlUtils.unmarshalString(
				"<a:sysClr " + A + " val=\"highlight\"/>", Context.jc, org.docx4j.dml.CTSystemColor.class), theme).toHex());
		// A scheme colour at half its luminance: Office's "Accent 6, darker 50%", to a step.
		Object dark = XmlUtils.unmarshalString("<a:schemeClr " + A + " val=\"accent6\"><a:lumMod val=\"50000\"/></a:schemeClr>",
				Context.jc, org.docx4j.dml.CTSchemeColor.class);
		// lumMod counts in thousandths of a percent, so 50000 is 50%; within allows a difference
		// of 1 from the expected 375623.
		assertTrue(ResolvedColor.ofHex("375623").within(DrawingMLColors.resolve(dark, theme), 1));
	}

	@Test
	void resolvesWordAndSheetColours() throws Exception {
		ThemeColors theme = ThemeColors.of((Theme) null);
		Color c = new Color();
		c.setVal("auto");
		// The value auto yields null rather than a colour.
		assertNull(WordColors.of(c, theme));
		c.setVal("#ff0000");
		// Despite the leading # and the lower case, the result is FF0000.
		assertEquals("FF0000", WordColors.of(c, theme).toHex());
		// The theme colour wins over the written value, with its shade applied.
		c.setThemeColor(STThemeColor.ACCENT_1);
		c.setThemeShade("80");
		// Passing accent1 and shade 80 straight to resolve gives an equal result.
		assertEquals(WordColors.resolve(null, "accent1", null, "80", theme), WordColors.of(c, theme));

		CTColor indexed = new CTColor();
		indexed.setIndexed(10L);
		// Indexed colour 10 comes out as pure red.
		assertEquals("FF0000", SpreadsheetColors.resolve(indexed, theme, null).toHex());
		CTColor tinted = new CTColor();
		tinted.setTheme(4L);
		tinted.setTint(0.0);
		// Index 4 comes after the four light and dark slots and gives accent1's 4472C4, and a tint
		// of 0 leaves it unchanged.
		assertEquals("4472C4", SpreadsheetColors.resolve(tinted, theme, null).toHex());
	}
}
