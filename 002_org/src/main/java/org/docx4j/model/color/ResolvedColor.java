package org.docx4j.model.color;

/**
 * An immutable concrete sRGB colour with an opacity. Channels are 8-bit ({@code [0,255]}); {@code alpha}
 * is in thousandths of a percent ({@code [0,100000]}, {@code 100000} = opaque). Out-of-range inputs are
 * clamped.
 */
public final class ResolvedColor
{
    /** {@code alpha} value for a fully opaque colour. */
    public static final int OPAQUE = 100_000;

    /** Opaque black ({@code #000000}, alpha {@link #OPAQUE}). */
    public static final ResolvedColor BLACK = new ResolvedColor( 0, 0, 0, OPAQUE );

    /** Opaque white ({@code #FFFFFF}, alpha {@link #OPAQUE}). */
    public static final ResolvedColor WHITE = new ResolvedColor( 255, 255, 255, OPAQUE );

    private final int red;
    private final int green;
    private final int blue;
    private final int alpha;

    private ResolvedColor( int red, int green, int blue, int alpha )
    {
        // The constructor clamps, so every factory and withAlpha produce only in-range channels
        // and alpha.
        this.red = clamp( red, 255 );
        this.green = clamp( green, 255 );
        this.blue = clamp( blue, 255 );
        this.alpha = clamp( alpha, OPAQUE );
    }

    private static int clamp( int v, int max )
    {
        return v < 0 ? 0 : ( v > max ? max : v );
    }

    /** An opaque colour from 8-bit channels. */
    public static ResolvedColor rgb( int red, int green, int blue )
    {
        return new ResolvedColor( red, green, blue, OPAQUE );
    }

    /** A colour from a {@code RRGGBB} hex string (optional leading {@code #}); {@code null} if unparseable. */
    public static ResolvedColor ofHex( String hex )
    {
        if ( hex == null )
        {
            return null;
        }
        // Only one leading # is stripped; anything other than exactly six characters after that
        // gives null.
        String h = hex.startsWith( "#" ) ? hex.substring( 1 ) : hex;
        if ( h.length() != 6 )
        {
            return null;
        }
        try
        {
            // A sign such as "+12345" gets past the length check but still parses, so it is read
            // as a number.
            int v = Integer.parseInt( h, 16 );
            return rgb( ( v >> 16 ) & 0xFF, ( v >> 8 ) & 0xFF, v & 0xFF );
        }
        catch ( NumberFormatException e )
        {
            return null;
        }
    }

    /** This colour with a different {@code alpha} ({@code [0,100000]}), the channels unchanged. */
    public ResolvedColor withAlpha( int alpha )
    {
        return new ResolvedColor( this.red, this.green, this.blue, alpha );
    }

    /** The 8-bit red channel, {@code [0,255]}. */
    public int getRed()
    {
        return this.red;
    }

    /** The 8-bit green channel, {@code [0,255]}. */
    public int getGreen()
    {
        return this.green;
    }

    /** The 8-bit blue channel, {@code [0,255]}. */
    public int getBlue()
    {
        return this.blue;
    }

    /** The opacity in thousandths of a percent ({@code [0,100000]}, {@link #OPAQUE} = opaque). */
    public int getAlpha()
    {
        return this.alpha;
    }

    /** True when {@code alpha} is {@link #OPAQUE}. */
    public boolean isOpaque()
    {
        return this.alpha == OPAQUE;
    }

    /** The uppercase {@code RRGGBB} hex of the channels (alpha not encoded). */
    public String toHex()
    {
        // Alpha is not encoded, so two colours that differ only in alpha share a hex string.
        return String.format( "%02X%02X%02X", this.red, this.green, this.blue );
    }

    /**
     * True when {@code other} is close per channel: {@code |Δr,Δg,Δb| ≤ tolerance} (8-bit units). Alpha is
     * not compared. Returns {@code false} for a {@code null} other.
     */
    public boolean within( ResolvedColor other, int tolerance8bit )
    {
        return other != null
                && Math.abs( this.red - other.red ) <= tolerance8bit
                && Math.abs( this.green - other.green ) <= tolerance8bit
                && Math.abs( this.blue - other.blue ) <= tolerance8bit;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( !( o instanceof ResolvedColor ) )
        {
            return false;
        }
        ResolvedColor c = (ResolvedColor) o;
        return this.red == c.red && this.green == c.green && this.blue == c.blue && this.alpha == c.alpha;
    }

    @Override
    public int hashCode()
    {
        // Combines all four fields that equals compares, so equal colours have equal hashes.
        return ( ( ( this.red * 31 + this.green ) * 31 + this.blue ) * 31 ) + this.alpha;
    }

    @Override
    public String toString()
    {
        return isOpaque() ? toHex() : toHex() + "/" + this.alpha;
    }
}
