/*
 * Tests shape geometry. ShapeGeometry turns preset and custom DrawingML geometry and preset text
 * warps into ShapeOutlines of paths. VmlShapes maps VML type references to built-in shapetypes and
 * resolves their outlines, and VmlShades splits a cube into shaded faces. HtmlShapes draws VML
 * shapes and text art during HTML conversion. A ShapeOutlines reports a problem and a detail, and
 * the tests require the problem to be null before they read paths.
 */
package org.docx4j.model.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.List;

import org.docx4j.TestPackages;
import org.docx4j.XmlUtils;
import org.docx4j.convert.out.HTMLSettings;
import org.docx4j.convert.out.html.HTMLConversionContext;
import org.docx4j.convert.out.html.HtmlShapes;
import org.docx4j.dml.CTCustomGeometry2D;
import org.docx4j.dml.CTPresetGeometry2D;
import org.docx4j.dml.CTPresetTextShape;
import org.docx4j.dml.STPathFillMode;
import org.docx4j.dml.STShapeType;
import org.docx4j.dml.STTextShapeType;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Pict;
import org.junit.jupiter.api.Test;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/** DrawingML geometry and text warps, and the VML shape model. */
class ShapeJobsTest {

	/**
	 * outlines takes sizes in EMU, and 12700 EMU make one point, so the paths below come back in
	 * points.
	 */
	private static final double EMU_PER_PT = 12700;

	/**
	 * VML namespace declaration added to each shape snippet.
	 */
	private static final String V = "xmlns:v=\"urn:schemas-microsoft-com:vml\"";

	/**
	 * Parses a 100pt square v:shape with the given type reference and unwraps the JAXB element.
	 */
	private static CTShape shape(String type) throws Exception {
		return (CTShape) XmlUtils.unwrap(XmlUtils.unmarshalString(
				"<v:shape " + V + " type=\"" + type + "\" style=\"width:100pt;height:100pt\"/>", Context.jc, CTShape.class));
	}

	@Test
	void outlinesPresetAndCustomGeometryAndTextWarps() throws Exception {
		CTPresetGeometry2D rect = new CTPresetGeometry2D();
		rect.setPrst(STShapeType.RECT);
		// A 100 by 50 point rectangle, given in EMU, whose first path must span exactly 100 by 50.
		ShapeOutlines r = ShapeGeometry.outlines(rect, (long) (100 * EMU_PER_PT), (long) (50 * EMU_PER_PT));
		// The detail is passed as the assertion message, so it shows if a problem is reported.
		assertNull(r.getProblem(), r.getDetail());
		Rectangle2D b = r.getOutlines().get(0).getPath().getBounds2D();
		assertEquals(100, b.getWidth(), 1e-6);
		assertEquals(50, b.getHeight(), 1e-6);

		// A triangle on a 2 by 2 path grid, with its apex at the top middle and its base along the
		// bottom.
		CTCustomGeometry2D triangle = (CTCustomGeometry2D) XmlUtils.unmarshalString(
				"<a:custGeom xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:avLst/><a:gdLst/><a:pathLst>"
				+ "<a:path w=\"2\" h=\"2\"><a:moveTo><a:pt x=\"1\" y=\"0\"/></a:moveTo><a:lnTo><a:pt x=\"2\" y=\"2\"/></a:lnTo>"
				+ "<a:lnTo><a:pt x=\"0\" y=\"2\"/></a:lnTo><a:close/></a:path></a:pathLst></a:custGeom>",
				Context.jc, CTCustomGeometry2D.class);
		// At 20pt one grid unit is 10pt. So (10, 15) lies inside, but (2, 2) lies left of the
		// sloping side, where x = 10 - y/2 = 9 at y = 2.
		ShapeOutlines t = ShapeGeometry.outlines(triangle, (long) (20 * EMU_PER_PT), (long) (20 * EMU_PER_PT));
		assertTrue(t.getOutlines().get(0).getPath().contains(10, 15));
		assertFalse(t.getOutlines().get(0).getPath().contains(2, 2));

		// The warps ship in docx4j-core and are read by the project's own loader.
		CTPresetTextShape warp = new CTPresetTextShape();
		warp.setPrst(STTextShapeType.TEXT_ARCH_UP);
		ShapeOutlines arch = ShapeGeometry.textWarp(warp, 100, 50);
		assertNull(arch.getProblem(), arch.getDetail());
		assertFalse(arch.getOutlines().isEmpty());
		// At least 40 warp definitions are loaded.
		assertTrue(TextWarps.get().size() >= 40);
	}

	@Test
	void resolvesBuiltInVmlShapetypesAndTheirGeometry() throws Exception {
		// Type number 202 maps to the text box type name.
		assertEquals("msosptTextBox", VmlShapes.typeName(202));
		// builtIn accepts the reference with or without a leading #, and an unknown number gives
		// null.
		assertNotNull(VmlShapes.builtIn("#_x0000_t75"));
		assertNotNull(VmlShapes.builtIn("_x0000_t136"));
		assertNull(VmlShapes.builtIn("_x0000_t9999"));

		CTShape s = (CTShape) XmlUtils.unwrap(XmlUtils.unmarshalString(
				"<v:shape xmlns:v=\"urn:schemas-microsoft-com:vml\" type=\"#_x0000_t202\" style=\"width:72pt;height:36pt\"/>",
				Context.jc, CTShape.class));
		// Resolved with a null document, the built-in definition of type 202 still supplies the
		// geometry.
		VmlShapes.Resolved r = VmlShapes.resolve(s, null);
		// Asked at the style's 72 by 36 points, the path spans the full 72 points of width.
		ShapeOutlines o = r.outlines(72, 36);
		assertNull(o.getProblem(), o.getDetail());
		assertEquals(72, o.getOutlines().get(0).getPath().getBounds2D().getWidth(), 1e-6);
		// rgb accepts colour names and three-digit hex, doubling each digit.
		assertEquals("FF0000", VmlColours.rgb("red"));
		assertEquals("AABBCC", VmlColours.rgb("#abc"));
	}

	@Test
	void resolvesWordsCommonShapesThatTheDocumentHoldsNoShapetypeFor() throws Exception {
		// The document holds a shape of its own but no shapetype.
		WordprocessingMLPackage pkg = TestPackages.pkg(
				"<w:p><w:r><w:pict><v:shape " + V + " type=\"#_x0000_t3\"/></w:pict></w:r></w:p>");
		// Type 3 resolves from the built-in set although the document defines no shapetype. At 100
		// by 100 the centre is inside and (5, 5) near the corner is not, so the outline is not
		// just the bounding box.
		ShapeOutlines o = VmlShapes.resolve(shape("#_x0000_t3"), pkg.getMainDocumentPart().getJaxbElement())
				.outlines(100, 100);
		assertNull(o.getProblem(), o.getDetail());
		assertTrue(o.getOutlines().get(0).getPath().contains(50, 50));
		assertFalse(o.getOutlines().get(0).getPath().contains(5, 5));
		// A spread of type numbers that must all have built-in definitions.
		for (int n : new int[] { 2, 13, 16, 22, 34, 38, 61, 65, 84, 109, 144, 172 }) {
			assertNotNull(VmlShapes.builtIn("_x0000_t" + n), "type " + n);
		}
	}

	@Test
	void shadesTheFacesOfACube() throws Exception {
		// A type 16 cube at 100 by 100 gives two shaded faces.
		List<VmlShades.Face> faces = VmlShades.faces(VmlShapes.resolve(shape("#_x0000_t16"), null), 100, 100);
		assertEquals(2, faces.size());
		// The first face is lightened and covers a point near the top; the second is darkened and
		// covers a point near the right edge.
		assertEquals(STPathFillMode.LIGHTEN_LESS, faces.get(0).getOutline().getFill());
		assertTrue(faces.get(0).getOutline().getPath().contains(50, 10));
		assertEquals(STPathFillMode.DARKEN_LESS, faces.get(1).getOutline().getFill());
		assertTrue(faces.get(1).getOutline().getPath().contains(90, 50));
	}

	@Test
	void drawsAVmlShapeAndWordArtThroughTheStandInDrawer() throws Exception {
		WordprocessingMLPackage pkg = TestPackages.pkg("");
		HTMLConversionContext context = new HTMLConversionContext(new HTMLSettings(), pkg, null);
		// The context is set to the main document part as the current part before any shape is
		// drawn.
		context.setCurrentPartMainDocument();
		// vml returns a result whose fragment holds one element, and that element contains exactly
		// one svg element.
		DocumentFragment box = HtmlShapes.vml(context, pict("<v:shape " + V + " type=\"#_x0000_t1\""
				+ " style=\"width:72pt;height:36pt\"/>"), XmlUtils.neww3cDomDocument()).fragment;
		assertEquals(1, ((Element) box.getFirstChild()).getElementsByTagNameNS("*", "svg").getLength());
		// The textpath string "Hello" becomes the aria-label of the element vmlWordArt returns.
		DocumentFragment art = HtmlShapes.vmlWordArt(context, pict("<v:shape " + V + " type=\"#_x0000_t136\""
				+ " style=\"width:144pt;height:36pt\"><v:textpath string=\"Hello\"/></v:shape>"));
		assertEquals("Hello", ((Element) art.getFirstChild()).getAttribute("aria-label"));
	}

	private static Pict pict(String shape) throws Exception {
		// Wraps shape markup in a w:pict with the w namespace, then unwraps the parsed result.
		return (Pict) XmlUtils.unwrap(XmlUtils.unmarshalString("<w:pict " + TestPackages.W + ">" + shape + "</w:pict>"));
	}
}
