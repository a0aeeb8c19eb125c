/*
 * Checks three things. A blip with a grayscl child makes PictureRecolour turn a red pixel into
 * equal red, green and blue. A negative PictureCrop becomes frame padding.
 * DataUriConversionImageHandler gives a PNG image part as a base64 data URI.
 */
package org.docx4j.model.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.Theme;
import org.docx4j.jaxb.Context;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.junit.jupiter.api.Test;

/** Picture recolouring and pictures as data URIs. */
class ImageJobsTest {

	@Test
	void recoloursAPictureToGreyAndCropsItsFrame() throws Exception {
		CTBlip blip = (CTBlip) XmlUtils.unmarshalString(
				"<a:blip xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:grayscl/></a:blip>",
				Context.jc, CTBlip.class);
		// The theme is null, and the grayscl effect is still applied.
		PictureRecolour grey = PictureRecolour.of(blip, ThemeColors.of((Theme) null));
		assertFalse(grey.isNone());
		BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		red.setRGB(0, 0, 0xFFFF0000);
		int p = grey.apply(red, 1).getRGB(0, 0);
		// The shifts pull red, green and blue out of the packed ARGB int, and equal channels mean
		// a grey pixel.
		assertEquals((p >> 16) & 0xFF, (p >> 8) & 0xFF);
		assertEquals((p >> 8) & 0xFF, p & 0xFF);

		// A crop that extends the left edge by a tenth leaves that band of the frame empty.
		double[] pad = new PictureCrop(-0.1, 0, 0, 0).framePadding();
		// Extending the left edge by 0.1 makes the frame 1.1 wide, so the empty band is 0.1 / 1.1
		// of it.
		assertEquals(0.1 / 1.1, pad[0], 1e-9);
		assertTrue(PictureCrop.NONE.isNone() && !PictureCrop.NONE.pads());
	}

	@Test
	void givesAPictureAsADataUri() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		BufferedImage im = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(im, "png", png);
		BinaryPartAbstractImage part = BinaryPartAbstractImage.createImagePart(pkg, png.toByteArray());
		// The same PNG bytes as the part are passed, and the result must start with the PNG media
		// type and the base64 marker.
		String uri = new DataUriConversionImageHandler().createStoredImage(part, png.toByteArray());
		assertTrue(uri.startsWith("data:image/png;base64,"), uri);
	}
}
