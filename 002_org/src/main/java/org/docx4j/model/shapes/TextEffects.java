/*
 * Turns the Word 2010 text effects of a run into DrawingML objects by a round trip through XML.
 * Each public converter wraps its w14 object in a JAXBElement. convert then marshals it to a DOM
 * and copies the tree into a fresh document, moving w14 names into the a: namespace. It adjusts
 * root attributes by rule and unmarshals the result as the matching a: class. Failures are logged
 * and returned as null rather than thrown. The other methods are plain arithmetic on the converted
 * effect list: font-size scale factors, how far shadow, glow and reflection reach past the glyph
 * box, and a list with its sizes rescaled.
 */
package org.docx4j.model.shapes;

import jakarta.xml.bind.JAXBElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTEffectList;
import org.docx4j.dml.CTGlowEffect;
import org.docx4j.dml.CTInnerShadowEffect;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNoFillProperties;
import org.docx4j.dml.CTOuterShadowEffect;
import org.docx4j.dml.CTPositiveFixedPercentage;
import org.docx4j.dml.CTReflectionEffect;
import org.docx4j.dml.CTScene3D;
import org.docx4j.dml.CTShape3D;
import org.docx4j.jaxb.Context;
import org.docx4j.w14.CTFillTextEffect;
import org.docx4j.w14.CTGlow;
import org.docx4j.w14.CTGradientFillProperties;
import org.docx4j.w14.CTProps3D;
import org.docx4j.w14.CTReflection;
import org.docx4j.w14.CTShadow;
import org.docx4j.w14.CTSolidColorFillProperties;
import org.docx4j.w14.CTTextOutlineEffect;
import org.docx4j.w14.STRectAlignment;
import org.docx4j.wml.RPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Converts the Word 2010 (w14) text effects of a run (fill, outline, glow,
 * shadow, reflection, props3d, scene3d) into their DrawingML (a:)
 * counterparts, by marshalling the w14 element and copying it into the
 * DrawingML namespace.
 */
public final class TextEffects {

	private TextEffects() {}

	private static final Logger log = LoggerFactory.getLogger( TextEffects.class );

	/**
	 * Namespace URIs used by copy: an element in W14 is re-created in A, and an element in any
	 * other namespace keeps its own.
	 */
	static final String W14 = "http://schemas.microsoft.com/office/word/2010/wordml";
	static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
	/**
	 * Fraction of the scaled glow radius counted as room beyond the glyphs.
	 */
	public static final double GLOW_ROOM = 0.75;
	/**
	 * Factor applied to the reflection distance and the font descent to get
	 * the reflection's downward move.
	 */
	public static final double REFLECTION_MOVE = 0.2664;

	/**
	 * The w14:textFill of a text effect as an a:solidFill / a:gradFill
	 * object, or an empty CTNoFillProperties for w14:noFill. Null when there
	 * is none of these, or when the copy fails (logged).
	 */
	public static Object fill( CTFillTextEffect f ) {
		if ( f == null ) {
			return null;
		}
		// noFill is tested first, so it wins even when a solid or gradient fill is also set; after
		// that, solid is preferred to gradient.
		if ( f.getNoFill() != null ) {
			return new CTNoFillProperties();
		}
		try {
			if ( f.getSolidFill() != null ) {
				return convert( new JAXBElement<CTSolidColorFillProperties>(
						new QName( W14, "solidFill" ),
						CTSolidColorFillProperties.class, f.getSolidFill() ),
						org.docx4j.dml.CTSolidColorFillProperties.class );
			}
			if ( f.getGradFill() != null ) {
				return convert( new JAXBElement<CTGradientFillProperties>(
						new QName( W14, "gradFill" ),
						CTGradientFillProperties.class, f.getGradFill() ),
						org.docx4j.dml.CTGradientFillProperties.class );
			}
		} catch ( Exception e ) {
			// Only the two conversions can throw here; the message is logged and the method falls
			// through to null.
			log.warn( "A w14:textFill couldn't be read: " + e.getMessage() );
		}
		return null;
	}

	/**
	 * The w14:textOutline of a text effect, as a CTLineProperties. Null when
	 * there is none or the copy fails.
	 */
	public static CTLineProperties line( CTTextOutlineEffect o ) {
		if ( o == null ) {
			return null;
		}
		try {
			// Uses the two-argument convert, so no attribute rules apply and the root keeps the
			// local name textOutline, now in the a: namespace, before it is read as
			// CTLineProperties.
			return convert( new JAXBElement<CTTextOutlineEffect>(
					new QName( W14, "textOutline" ),
					CTTextOutlineEffect.class, o ), CTLineProperties.class );
		} catch ( Exception e ) {
			log.warn( "A w14:textOutline couldn't be read: " + e.getMessage() );
			return null;
		}
	}

	/**
	 * Does a solid fill paint a translucent colour? True when its colour has
	 * an alpha transform below 100%.
	 */
	public static boolean hasAlpha( org.docx4j.dml.CTSolidColorFillProperties sf ) {
		// The six colour choices are tried in this order and only the first non-null one is
		// examined, so a fill carrying several colours is judged by that one alone.
		Object c = sf.getSrgbClr() != null ? sf.getSrgbClr()
				: sf.getSchemeClr() != null ? sf.getSchemeClr()
				: sf.getPrstClr() != null ? sf.getPrstClr()
				: sf.getSysClr() != null ? sf.getSysClr()
				: sf.getScrgbClr() != null ? sf.getScrgbClr()
				: sf.getHslClr();
		if ( c == null ) {
			return false;
		}
		try {
			// Reflection reaches getEGColorTransform on whichever colour class was picked, and any
			// reflective failure makes the answer false. Example: an alpha val of 50000 (50%)
			// returns true, while 100000 is fully opaque and does not count.
			for ( Object t : (List<?>) c.getClass().getMethod( "getEGColorTransform" ).invoke( c ) ) {
				if ( t instanceof JAXBElement
						&& "alpha".equals( ( (JAXBElement<?>) t ).getName().getLocalPart() ) ) {
					final Object v = ( (JAXBElement<?>) t ).getValue();
					if ( v instanceof CTPositiveFixedPercentage
							&& ( (CTPositiveFixedPercentage) v ).getVal() < 100000 ) {
						return true;
					}
				}
			}
		} catch ( Exception e ) {
			return false;
		}
		return false;
	}

	/**
	 * The run's text effects (w14:glow/shadow/reflection) as a CTEffectList
	 * rebuilt from the matching a: element copies, or null when it has none.
	 */
	public static CTEffectList effects( RPr r ) {
		return r == null ? null
				: effects( r.getGlow(), r.getShadow14(), r.getReflection() );
	}

	/**
	 * The three w14 effect elements assembled as a CTEffectList, or null when
	 * none is present or none could be converted.
	 */
	public static CTEffectList effects( CTGlow glow, CTShadow shadow,
			CTReflection reflection ) {
		if ( glow == null && shadow == null && reflection == null ) {
			return null;
		}
		final CTEffectList list = new CTEffectList();
		boolean any = false;
		// Each effect has its own try block, so one unreadable effect is logged and skipped while
		// the others are still added. any is set only after a setter has run, so a list where
		// every conversion failed gives null.
		try {
			if ( glow != null ) {
				list.setGlow( convert( new JAXBElement<CTGlow>(
						new QName( W14, "glow" ), CTGlow.class, glow ),
						CTGlowEffect.class, null, NO_ATTRIBUTES ) );
				any = true;
			}
		} catch ( Exception e ) {
			log.warn( "A w14:glow couldn't be read: " + e.getMessage() );
		}
		try {
			if ( shadow != null ) {
				final JAXBElement<CTShadow> el = new JAXBElement<CTShadow>(
						new QName( W14, "shadow" ), CTShadow.class, shadow );
				// A shadow with sx and sy both zero and algn none becomes a:innerShdw, with its
				// scale, skew and alignment attributes removed. Any other shadow becomes
				// a:outerShdw, where an algn of none is rewritten to ctr. The root is renamed
				// because the w14 local name shadow is not either a: element name.
				if ( isInner( shadow ) ) {
					list.setInnerShdw( convert( el, CTInnerShadowEffect.class,
							"innerShdw", INNER_DROPS ) );
				} else {
					list.setOuterShdw( convert( el, CTOuterShadowEffect.class,
							"outerShdw", NONE_ALIGNMENT ) );
				}
				any = true;
			}
		} catch ( Exception e ) {
			log.warn( "A w14:shadow couldn't be read: " + e.getMessage() );
		}
		try {
			if ( reflection != null ) {
				// The reflection keeps its root name, and an algn of none is rewritten to b before
				// unmarshalling.
				list.setReflection( convert( new JAXBElement<CTReflection>(
						new QName( W14, "reflection" ), CTReflection.class, reflection ),
						CTReflectionEffect.class, null, REFLECTION_NONE ) );
				any = true;
			}
		} catch ( Exception e ) {
			log.warn( "A w14:reflection couldn't be read: " + e.getMessage() );
		}
		return any ? list : null;
	}

	/** The run's w14:props3d as a CTShape3D (the a:sp3d twin), or null. */
	public static CTShape3D shape3d( CTProps3D p ) {
		if ( p == null ) {
			return null;
		}
		try {
			// The root is renamed to sp3d so that it unmarshals as the a: element that matches
			// w14:props3d.
			return convert( new JAXBElement<CTProps3D>(
					new QName( W14, "props3d" ), CTProps3D.class, p ),
					CTShape3D.class, "sp3d", NO_ATTRIBUTES );
		} catch ( Exception e ) {
			log.warn( "A w14:props3d couldn't be read: " + e.getMessage() );
			return null;
		}
	}

	/** The run's w14:scene3d as an a:scene3d copy, or null. */
	public static CTScene3D scene3d( org.docx4j.w14.CTScene3D s ) {
		if ( s == null ) {
			return null;
		}
		try {
			return convert( new JAXBElement<org.docx4j.w14.CTScene3D>(
					new QName( W14, "scene3d" ),
					org.docx4j.w14.CTScene3D.class, s ), CTScene3D.class );
		} catch ( Exception e ) {
			log.warn( "A w14:scene3d couldn't be read: " + e.getMessage() );
			return null;
		}
	}

	/**
	 * A w14:shadow with zero horizontal and vertical scale and no alignment
	 * is treated as an inner shadow.
	 */
	public static boolean isInner( CTShadow s ) {
		// A null sx or sy counts as non-zero, so a shadow that omits either scale is treated as
		// outer.
		return s != null && s.getSx() != null && s.getSx().intValue() == 0
				&& s.getSy() != null && s.getSy().intValue() == 0
				&& s.getAlgn() == STRectAlignment.NONE;
	}

	/** Scale of effect sizes for a font size, relative to 72pt. */
	public static double scale( double fontPt ) {
		// Grows more slowly than the font size. For example, 72pt gives 1, 36pt gives 0.5^0.7
		// (about 0.616) and 144pt about 1.62. Zero or negative sizes give 0.
		return fontPt > 0 ? Math.pow( fontPt / 72.0d, 0.7d ) : 0d;
	}

	/** A reflection's downward move for its distance and the font descent. */
	public static double reflectionMove( double distPt, double desPt ) {
		// The distance and the descent are multiplied together, so the move is zero when either of
		// them is zero.
		return REFLECTION_MOVE * distPt * desPt;
	}

	/** Scale of the reflection blur radius: the font size over 72pt. */
	public static double reflectionScale( double fontPt ) {
		// Linear, unlike scale: 36pt gives 0.5 and 144pt gives 2.
		return fontPt > 0 ? fontPt / 72.0d : 0d;
	}

	/**
	 * How far an effect list reaches above and below the baseline, as
	 * {@code {up, down}}; never less than {@code {ascentPx, descentPx}},
	 * which is also the result for a null list.
	 */
	public static double[] reach( CTEffectList fx, double fontPt, double ascentPx,
			double descentPx, double widthPx ) {
		// The baseline is at y = 0 and y grows downward, so the glyph box runs from -ascentPx to
		// descentPx. Each effect can only raise top and bottom, never lower them.
		double top = ascentPx, bottom = descentPx;
		if ( fx == null ) {
			return new double[] { top, bottom };
		}
		final double s = scale( fontPt );
		final CTOuterShadowEffect sh = fx.getOuterShdw();
		if ( sh != null ) {
			// The text box corners mapped through the shadow's vertical skew
			// and scale about its alignment anchor, then moved by the
			// vertical part of the offset.
			final double[] a = alignment( sh.getAlgn() );
			final double ox = a[0] * widthPx;
			// a[1] = 0 puts the anchor at the top of the box (-ascentPx) and a[1] = 1 puts it at
			// the bottom (descentPx).
			final double oy = -ascentPx + a[1] * ( ascentPx + descentPx );
			final double vsx = sh.getSx() / 100000d;
			final double vsy = sh.getSy() / 100000d;
			// Angles are in 60000ths of a degree and sizes in EMU, 12700 per point. The distance
			// and blur are also multiplied by the font scale s.
			final double kx = Math.tan( Math.toRadians( sh.getKx() / 60000d ) );
			final double ky = Math.tan( Math.toRadians( sh.getKy() / 60000d ) );
			final double dir = Math.toRadians( sh.getDir() / 60000d );
			final double dist = s * sh.getDist() / 12700d;
			final double blur = s * sh.getBlurRad() / 12700d;
			// Only the vertical part of the offset matters here. A dir of 5400000 (90 degrees)
			// moves the shadow straight down by dist, while a dir of 0 moves it sideways only.
			final double dy = dist * Math.sin( dir );
			double t = Double.MAX_VALUE, b = -Double.MAX_VALUE;
			final double[][] corners = { {0, -ascentPx}, {widthPx, -ascentPx},
					{0, descentPx}, {widthPx, descentPx} }; // {x, y}
			for ( double[] c : corners ) {
				final double wy = oy + ky * ( c[0] - ox ) + vsy * ( c[1] - oy ) + dy;
				t = Math.min( t, wy );
				b = Math.max( b, wy );
			}
			// Worked example: a 72pt font (s = 1) with ascent 50, descent 10, bottom alignment, sy
			// 100000, no skew, dist 38100 (3pt) at 90 degrees and no blur. Then oy = 10, the top
			// corners map to -47 and the bottom corners to 13, so top stays at 50 and bottom grows
			// to 13.
			top = Math.max( top, blur - t );
			bottom = Math.max( bottom, b + blur );
		}
		final CTGlowEffect gl = fx.getGlow();
		// A glow with zero radius adds nothing; otherwise it pads above and below by the same
		// amount. For example, rad 127000 (10pt) at 72pt adds 0.75 * 10 = 7.5 to each side.
		if ( gl != null && gl.getRad() > 0 ) {
			final double g = GLOW_ROOM * s * gl.getRad() / 12700d;
			top = Math.max( top, ascentPx + g );
			bottom = Math.max( bottom, descentPx + g );
		}
		final CTReflectionEffect rf = fx.getReflection();
		if ( rf != null ) {
			// dist is converted to points but descentPx is used as given. The sine of dir keeps
			// only the downward component, so a reflection at 0 degrees does not move.
			final double move = reflectionMove( rf.getDist() / 12700d, descentPx )
					* Math.sin( Math.toRadians( rf.getDir() / 60000d ) );
			final double sy = Math.abs( rf.getSy() / 100000d );
			final double blur = reflectionScale( fontPt ) * rf.getBlurRad() / 12700d;
			// The reflection hangs below the text. Its height is the ascent times the absolute
			// vertical scale and the endPos fraction, pushed down by move and extended by blur. It
			// reaches above the box only when the scaled descent exceeds the move.
			bottom = Math.max( bottom,
					move + sy * rf.getEndPos() / 100000d * ascentPx + blur );
			top = Math.max( top, sy * descentPx - move );
		}
		return new double[] { top, bottom };
	}

	/** Effect alignment as {x, y}, 0 = start, 1 = end; null reads as b. */
	static double[] alignment( org.docx4j.dml.STRectAlignment a ) {
		// Works from the value string: ctr is the centre, a leading t or b picks the top or
		// bottom, and a trailing l or r picks the left or right; anything else gives 0.5. For
		// example, tl gives {0, 0}, br {1, 1}, r {1, 0.5}, and null or b {0.5, 1}.
		final String v = a == null ? "b" : a.value();
		if ( v.equals( "ctr" ) ) {
			return new double[] { 0.5d, 0.5d };
		}
		return new double[] {
				v.endsWith( "l" ) ? 0 : v.endsWith( "r" ) ? 1 : 0.5d,
				v.startsWith( "t" ) ? 0 : v.startsWith( "b" ) ? 1 : 0.5d };
	}

	/**
	 * A copy of an effect list with the shadow and glow sizes scaled by
	 * glowScale, the reflection blur by reflectionBlur and the reflection
	 * distance by reflectionDist.
	 */
	public static CTEffectList scaled( CTEffectList fx, double glowScale,
			double reflectionBlur, double reflectionDist ) {
		if ( fx == null ) {
			return null;
		}
		final CTEffectList out = XmlUtils.deepCopy( fx );
		// Each size is multiplied and then rounded to whole EMU; for example, a blurRad of 50800
		// with glowScale 0.5 becomes 25400. Both shadows share glowScale with the glow.
		if ( out.getOuterShdw() != null ) {
			out.getOuterShdw().setBlurRad(
					Math.round( out.getOuterShdw().getBlurRad() * glowScale ) );
			out.getOuterShdw().setDist(
					Math.round( out.getOuterShdw().getDist() * glowScale ) );
		}
		if ( out.getInnerShdw() != null ) {
			out.getInnerShdw().setBlurRad(
					Math.round( out.getInnerShdw().getBlurRad() * glowScale ) );
			out.getInnerShdw().setDist(
					Math.round( out.getInnerShdw().getDist() * glowScale ) );
		}
		if ( out.getGlow() != null ) {
			out.getGlow().setRad(
					Math.round( out.getGlow().getRad() * glowScale ) );
		}
		if ( out.getReflection() != null ) {
			final CTReflectionEffect r = out.getReflection();
			r.setBlurRad( Math.round( r.getBlurRad() * reflectionBlur ) );
			r.setDist( Math.round( r.getDist() * reflectionDist ) );
		}
		return out;
	}

	/**
	 * Rule sets passed to convert, in the name, name=value and name=value:replacement forms its
	 * comment describes.
	 */
	private static final Set<String> NO_ATTRIBUTES =
			Collections.emptySet();
	// An inner shadow has no scale, skew or alignment attributes.
	private static final Set<String> INNER_DROPS = new HashSet<String>(
			Arrays.asList( "sx", "sy", "kx", "ky", "algn" ) );
	// An outer shadow aligned none is given ctr alignment.
	private static final Set<String> NONE_ALIGNMENT =
			Collections.singleton( "algn=none:ctr" );
	// A reflection aligned none is given b alignment.
	private static final Set<String> REFLECTION_NONE =
			Collections.singleton( "algn=none:b" );

	private static <T> T convert( JAXBElement<?> w14, Class<T> as )
			throws Exception {
		// Uses no rename and no attribute rules, so the root keeps its w14 local name in the a:
		// namespace.
		return convert( w14, as, null, NO_ATTRIBUTES );
	}

	/**
	 * Marshal a w14 element, copy it into the DrawingML namespace (renaming
	 * the root when asked), apply the attribute rules, unmarshal it as the
	 * a: type and unwrap any JAXBElement layer.
	 * <p>
	 * An attribute rule is {@code name} (remove it), {@code name=value}
	 * (remove it when it has that value) or {@code name=value:replacement}
	 * (replace that value).
	 */
	@SuppressWarnings("unchecked")
	private static <T> T convert( JAXBElement<?> w14, Class<T> as, String root,
			Set<String> deleteAttributes ) throws Exception {
		final Document src =
				XmlUtils.marshaltoW3CDomDocument( w14, Context.jc );
		final Document dst =
				XmlUtils.getNewDocumentBuilder().newDocument();
		final Element top = copy(
				src.getDocumentElement(), dst, root );
		// Rules apply to the root element only; nested elements keep their attributes. For
		// example, "algn=none:ctr" gives eq 4 and colon 9, so the name is algn, the expected value
		// none and the replacement ctr. "sx" has no '=' and so removes sx whatever its value.
		for ( String d : deleteAttributes ) {
			final int eq = d.indexOf( '=' );
			final int colon = d.indexOf( ':' );
			final String name = eq < 0 ? d : d.substring( 0, eq );
			final String expected =
					eq < 0 ? null : colon < 0 ? d.substring( eq + 1 )
					: d.substring( eq + 1, colon );
			// A rule is skipped when the attribute is absent, or when the rule names a value that
			// the attribute does not have.
			if ( !top.hasAttribute( name ) || ( expected != null
					&& !expected.equals( top.getAttribute( name ) ) ) ) {
				continue;
			}
			if ( colon < 0 ) {
				top.removeAttribute( name );
			} else {
				top.setAttributeNS( null, name, d.substring( colon + 1 ) );
			}
		}
		// The copy must become the document element before unmarshalling, because that step reads
		// dst.getDocumentElement().
		dst.appendChild( top );
		Object o = XmlUtils.unmarshal(
				dst.getDocumentElement(), Context.jc, as );
		// A result of any other type fails the cast with a ClassCastException, which the public
		// callers catch and log.
		return as.cast( XmlUtils.unwrap( o ) );
	}

	private static Element copy( Element from, Document into ) {
		return copy( from, into, null );
	}

	private static Element copy( Element from, Document into,
			String rename ) {
		// Every copied element gets the a: prefix, even one that keeps a namespace other than w14.
		final Element e = into.createElementNS(
				W14.equals( from.getNamespaceURI() ) ? A : from.getNamespaceURI(),
				"a:" + ( rename != null ? rename : from.getLocalName() ) );
		final NamedNodeMap attrs = from.getAttributes();
		for ( int i = 0; i < attrs.getLength(); i++ ) {
			final Attr at = (Attr) attrs.item( i );
			// Namespace declaration attributes are skipped, and every other attribute is written
			// with no namespace, under its local name.
			if ( XMLConstants.XMLNS_ATTRIBUTE_NS_URI
					.equals( at.getNamespaceURI() ) ) {
				continue;
			}
			String v = at.getValue();
			if ( "alpha".equals( from.getLocalName() )
					&& "val".equals( at.getLocalName() ) ) {
				// w14:alpha val is transparency, a:alpha its complement.
				try {
					// For example, a val of 30000 becomes 70000, a value above 100000 clamps to 0,
					// and a value that cannot be parsed is copied unchanged. This applies to any
					// element whose local name is alpha, whatever its namespace.
					v = Integer.toString( Math.max( 0,
							100000 - Integer.parseInt( v.trim() ) ) );
				} catch ( NumberFormatException ignore ) {
				}
			}
			e.setAttributeNS( null, at.getLocalName(), v );
		}
		// Only element children are copied, so text and other node kinds are dropped, and only the
		// root is ever renamed.
		for ( Node c = from.getFirstChild(); c != null; c = c.getNextSibling() ) {
			if ( c instanceof Element ) {
				e.appendChild( copy( (Element) c, into ) );
			}
		}
		return e;
	}

}
