package org.docx4j.model.images;

/**
 * A picture's a:srcRect as fractions of the picture: how much is cut from each edge. A negative
 * fraction extends the picture on that edge, leaving an empty band in the frame.
 */
public final class PictureCrop {

	/** No crop on any edge. */
	public static final PictureCrop NONE = new PictureCrop(0, 0, 0, 0);

	public final double left;
	public final double top;
	public final double right;
	public final double bottom;

	public PictureCrop(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/** Whether no edge is cut or extended. */
	public boolean isNone() {
		return left == 0 && top == 0 && right == 0 && bottom == 0;
	}

	/** Whether some edge is extended, so the picture doesn't fill its frame. */
	public boolean pads() {
		return left < 0 || top < 0 || right < 0 || bottom < 0;
	}

	/**
	 * The empty bands the extended edges leave, {left, top, right, bottom}, as fractions of the
	 * frame: the shown window is 1 - left - right of the picture wide, of which -left is empty.
	 */
	public double[] framePadding() {
		double w = 1 - left - right;
		double h = 1 - top - bottom;
		return new double[] {
			Math.max(0, -left) / w, Math.max(0, -top) / h, Math.max(0, -right) / w, Math.max(0, -bottom) / h };
	}
}
