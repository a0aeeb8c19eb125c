package org.docx4j.model.chart;

import org.docx4j.dml.CTShapeProperties;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.StyleFill;
import org.docx4j.model.color.ThemeColors;

/**
 * What a chart element is filled or stroked with, read from its
 * {@code c:spPr} as a view of {@link StyleFill}.
 */
public final class ChartFill {

    /** The kind of fill. */
    public enum Kind {
        /** Nothing said. */
        AUTOMATIC,
        /** Explicit "no fill". */
        NONE,
        /** A solid colour. */
        SOLID,
        /** A gradient. */
        GRADIENT,
        /** A pattern. */
        PATTERN,
        /** A picture. */
        PICTURE,
        /** {@code <a:grpFill/>}: the fill of the group. */
        GROUP
    }

    /** Nothing said. */
    static final ChartFill AUTO =  new ChartFill(Kind.AUTOMATIC, null, null);

    private final Kind kind;
    private final ResolvedColor color;
    private final Object source;

    private ChartFill(Kind kind, ResolvedColor color, Object source) {
        this.kind = kind;
        this.color = color;
        this.source = source;
    }

    /**
     * The fill of a {@code c:spPr}; {@link #AUTO} when there is none.
     */
    static ChartFill fill(CTShapeProperties spPr, ThemeColors theme) {
        if (spPr == null) {
            return AUTO;
        }
        // The first fill element present wins, in this order; none present gives AUTO.
        Object f = spPr.getNoFill() != null ?  spPr.getNoFill()
                 : spPr.getSolidFill() != null ? spPr.getSolidFill()
                 : spPr.getGradFill() != null ? spPr.getGradFill()
                 : spPr.getPattFill() != null ? spPr.getPattFill()
                 : spPr.getBlipFill() != null ? spPr.getBlipFill()
                 : spPr.getGrpFill();
        return f == null ? AUTO :  of(DrawingMLColors.fill(f, theme), f);
    }

    /**
     * The line of a {@code c:spPr}; {@link #AUTO} when there is none.
     */
    static ChartFill line(CTShapeProperties spPr, ThemeColors theme) {
        if ((spPr == null) || (spPr.getLn() == null)) {
            return AUTO;
        }
        StyleFill sf =  DrawingMLColors.lineFill(spPr.getLn(), theme);
        // A line element yields a fill object even when the line kind is automatic; of() then maps
        // it to AUTO.
        return of(sf, spPr.getLn());
    }

    private static ChartFill of(StyleFill sf, Object source) {
        switch  (sf.getKind()) {
            case NONE:
                return new ChartFill(Kind.NONE, null, source);
            case SOLID:
                return new ChartFill(Kind.SOLID, sf.getColor(), source);
            case GRADIENT:
                return new ChartFill(Kind.GRADIENT, null, source);
            case PATTERN:
                return new ChartFill(Kind.PATTERN, null, source);
            case PICTURE:
                return new ChartFill(Kind.PICTURE, null, source);
            case GROUP:
                return new ChartFill(Kind.GROUP, null, source);
            // Any other StyleFill kind counts as nothing said and drops the source.
            default:
                return AUTO;
        }
    }

    /** The kind. */
    public Kind getKind() {
        return kind;
    }

    /** True when nothing was said. */
    public boolean isAutomatic() {
        return kind == Kind.AUTOMATIC;
    }

    /** The resolved colour; set only when the kind is {@link Kind#SOLID}. */
    public ResolvedColor getColor() {
        return color;
    }

    /** The source element; null when nothing was said. */
    public Object getSource() {
        return source;
    }
}
