/*
 * Stand-in renderer, not a real metafile renderer: it reads a WMF or EMF picture's size from
 * its header and draws that box, no more.
 */
package stubs.orgrenderers;

import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import org.apache.poi.util.Dimension2DDouble;
import org.docx4j.model.images.MetafileRenderer;

public class StandInMetafileRenderer implements MetafileRenderer {

	@Override
	public boolean canRender(String contentType) {
		return "image/x-wmf".equals(contentType) || "image/x-emf".equals(contentType);
	}

	/** A placeable WMF's bounding box over its units per inch; an EMF's frame in hundredths of a millimetre. */
	@Override
	public Dimension2D getSizeInPoints(byte[] metafile) {
		ByteBuffer b = ByteBuffer.wrap(metafile).order(ByteOrder.LITTLE_ENDIAN);
		if (metafile.length >= 22 && b.getInt(0) == 0x9AC6CDD7) {
			double inch = b.getShort(14) & 0xFFFF;
			return new Dimension2DDouble((b.getShort(10) - b.getShort(6)) * 72 / inch, (b.getShort(12) - b.getShort(8)) * 72 / inch);
		}
		if (metafile.length >= 40 && b.getInt(0) == 1) {
			return new Dimension2DDouble((b.getInt(32) - b.getInt(24)) * 72 / 2540.0, (b.getInt(36) - b.getInt(28)) * 72 / 2540.0);
		}
		return null;
	}

	@Override
	public void draw(byte[] metafile, Graphics2D g, Rectangle2D box) {
		g.translate(box.getX(), box.getY());
		StandInSvg.draw(g, box.getWidth(), box.getHeight(), null, Collections.<double[]>emptyList());
		g.translate(-box.getX(), -box.getY());
	}

	@Override
	public BufferedImage toImage(byte[] metafile, double dpi) {
		Dimension2D size = getSizeInPoints(metafile);
		if (size == null) return null;
		int w = Math.max(1, (int) Math.round(size.getWidth() * dpi / 72));
		int h = Math.max(1, (int) Math.round(size.getHeight() * dpi / 72));
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.scale(dpi / 72, dpi / 72);
		StandInSvg.draw(g, size.getWidth(), size.getHeight(), null, Collections.<double[]>emptyList());
		g.dispose();
		return im;
	}
}
