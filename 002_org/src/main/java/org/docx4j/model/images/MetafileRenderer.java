package org.docx4j.model.images;

import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A hook for rendering vector metafiles (EMF/WMF), measuring them,
 * drawing them onto a graphics context or rasterising them.
 */
public interface MetafileRenderer {

	/**
	 * Other methods expect content types accepted here.
	 */
	boolean canRender(String contentType);

	/**
	 * The image size in points (72 per inch).
	 */
	Dimension2D getSizeInPoints(byte[] metafile);

	/** Paints the metafile into the box. */
	void draw(byte[] metafile, Graphics2D g, Rectangle2D box);

	/**
	 * Rasterises the metafile at the given resolution.
	 */
	BufferedImage toImage(byte[] metafile, double dpi);
}
