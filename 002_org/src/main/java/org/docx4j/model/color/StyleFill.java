package org.docx4j.model.color;

/**
 * What a shape fills with: the kind of fill, the colour to draw with where there is one, and the fill itself.
 */
public final class StyleFill {

	/**
	 * What the fill is.
	 *
	 * <ul>
	 * <li>{@link #NONE}: no fill.</li>
	 * <li>{@link #SOLID} carries a colour.</li>
	 * <li>{@link #UNKNOWN}: the kind of fill isn't known.</li>
	 * </ul>
	 */
	public enum Kind {
		/**
		 * Only NONE, SOLID and UNKNOWN have shared instances here; the other kinds are built with
		 * their fill element.
		 */
		NONE, SOLID, GRADIENT, PATTERN, PICTURE, GROUP, UNKNOWN
	}

	/** A shared, immutable instance for no fill.*/
	static final StyleFill NONE = new StyleFill(Kind.NONE, null, null);

	/** A shared, immutable instance — see {@link Kind#UNKNOWN}.*/
	static final StyleFill UNKNOWN = new StyleFill(Kind.UNKNOWN, null, null);

	private final Kind kind;
	private final ResolvedColor color;
	private final Object fill; // the fill element, when one is to hand


	StyleFill(Kind kind, ResolvedColor color, Object fill) {
		this.kind = kind;
		this.color = color;
		this.fill = fill;
	}


	public Kind getKind() {
		return kind;
	}


	/**
	 * The colour to draw with, or <code>null</code> where there is none to give.
	 */
	public ResolvedColor getColor() {
		return color;
	}


	/**
	 * The fill itself, where one is to hand.
	 */
	public Object getFill() {
		return fill;
	}


	@Override
	public String toString() {
		// Only a solid fill prints its colour; every other kind prints its lower-case name.
		return kind == Kind.SOLID ? "solid " + color : kind.name().toLowerCase();
	}


}
