package org.docx4j.model.text;

import org.docx4j.openpackaging.parts.Part;

/**
 * An image within a block.
 *
 * <p>The essential information is whether the fragment actually displays an image
 * and what the alternative text says. Everything needed for that is pure data. In
 * addition, a live reference to the underlying object is provided in case the
 * caller wants to work further with it.
 */
public final class TextImage {


	/** The alternative text, or null. */
	final String descr;

	/** The object name, or null. */
	final String name;

	/** The tooltip title, or null. */
	final String title;

	/** Whether the image is purely decorative. */
	final boolean decorative;

	/** True for a legacy VML picture, false for DrawingML. */
	final boolean vml;

	/** The related image part, if any. */
	final Part part;

	/** The underlying live object, as a convenience. Not pure-data. */
	final Object source;


	/**
	 * All values are kept as given; decorative does not depend on descr, so an image can have
	 * alternative text and still be decorative.
	 */
	TextImage(final String descr, final String name, final String title,
			final boolean decorative, final boolean vml, final Part part, final Object source) {
		this.descr = descr;
		this.name = name;
		this.title = title;
		this.decorative = decorative;
		this.vml = vml;
		this.part = part;
		// The source is held by reference, so changes to the live object show through getSource
		// while the other fields stay fixed.
		this.source = source;
	}


	/**
	 * Returns the alternative text, or null.
	 *
	 * @return the alternative text, or null
	 */
	public String getDescr() {
		return descr;
	}

	/**
	 * Returns the object name, or null.
	 *
	 * @return the object name, or null
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the tooltip title, or null.
	 *
	 * @return the tooltip title, or null
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns whether the image is purely decorative.
	 *
	 * @return whether the image is purely decorative
	 */
	public boolean isDecorative() {
		return decorative;
	}

	/**
	 * Returns whether this is a legacy VML picture rather than DrawingML.
	 *
	 * @return true for a legacy VML picture, false for DrawingML
	 */
	public boolean isVml() {
		return vml;
	}

	/**
	 * Returns the related image part, if any.
	 *
	 * @return the related image part, if any
	 */
	public Part getPart() {
		return part;
	}

	/**
	 * Returns the underlying live object, as a convenience.
	 *
	 * @return the underlying live object, as a convenience
	 */
	public Object getSource() {
		return source;
	}

}
