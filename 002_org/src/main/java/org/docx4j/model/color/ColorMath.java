package org.docx4j.model.color;

/**
 * Colour arithmetic for the DrawingML colour transforms: RGB↔HSL, sRGB↔linear conversion and clamping.
 *
 * <p>Channels of the floating-point routines are normalised to {@code [0.0, 1.0]}.</p>
 */
final class ColorMath
{

    /** The scale of the integer HLS routines. */
    static final int HLSMAX = 240;
    private static final int RGBMAX = 255;

    private ColorMath()
    {
    }

    /** sRGB-encoded channel → linear RGB. */
    static double toLinear( double c )
    {
        // The sRGB transfer curve: below the 0.04045 knee it is linear, above it a 2.4 power; 0.5
        // maps to about 0.214.
        return c <= 0.04045 ? c / 12.92 : Math.pow( ( c + 0.055 ) / 1.055, 2.4 );
    }

    /** Linear RGB channel → sRGB-encoded (the inverse of {@link #toLinear}); the input is clamped first. */
    static double toSrgb( double l )
    {
        double c = clamp01( l );
        // The input is clamped before encoding, so values pushed out of range by transforms still
        // land in [0,1].
        return c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow( c, 1.0 / 2.4 ) - 0.055;
    }

    /** Clamp to {@code [0,1]}. */
    static double clamp01( double v )
    {
        return v < 0.0 ? 0.0 : ( v > 1.0 ? 1.0 : v );
    }

    /** {@code [0,1]} channel → 8-bit, rounding half up. */
    static int channel( double v )
    {
        // Adding 0.5 before floor rounds half up: 0.5·255 = 127.5 becomes 128.
        return (int) Math.floor( clamp01( v ) * RGBMAX + 0.5 );
    }

    /** {@code [0,1]} channel → 8-bit, rounding <em>down on the 0.5 boundary</em>. */
    static int channelHalfDown( double v )
    {
        // Subtracting 0.5 before ceil rounds half down: 127.5 becomes 127, while 127.6 still
        // becomes 128.
        return (int) Math.ceil( clamp01( v ) * RGBMAX - 0.5 );
    }

    /**
     * RGB → HSL. Hue is returned in {@code [0,1)} (i.e. degrees/360), saturation and luminance in
     * {@code [0,1]}.
     *
     * @return {@code { hue, sat, lum }}
     */
    static double[] rgbToHsl( double r, double g, double b )
    {
        double max = Math.max( r, Math.max( g, b ) );
        double min = Math.min( r, Math.min( g, b ) );
        double l = ( max + min ) / 2.0;
        double h;
        double s;
        if ( max == min )
        {
            h = 0.0;
            s = 0.0;
        }
        else
        {
            double d = max - min;
            s = l <= 0.5 ? d / ( max + min ) : d / ( 2.0 - max - min );
            if ( max == r )
            {
                // For a red maximum the sector can come out negative, so the modulo and the
                // correction below keep hue in [0,6).
                h = ( g - b ) / d % 6.0;
                if ( h < 0 )
                {
                    h += 6.0;
                }
            }
            else if ( max == g )
            {
                h = ( b - r ) / d + 2.0;
            }
            else
            {
                h = ( r - g ) / d + 4.0;
            }
        }
        // Dividing the sector by 6 gives a fraction of a turn; pure green, sector 2, returns 1/3.
        return new double[] { h / 6.0, s, l };
    }

    /**
     * HSL → RGB, evaluated per channel: {@code k(n) = (n + 12·h) mod 12}, then
     * {@code channel = l − a·f(k)}. Returns {@code { r, g, b }} in {@code [0,1]}.
     */
    static double[] hslToRgb( double h, double s, double l )
    {
        return new double[] { hslChannel( 0, h, s, l ), hslChannel( 8, h, s, l ), hslChannel( 4, h, s, l ) };
    }

    /**
     * HSL → RGB by the two-midpoint ({@code m1}/{@code m2}) method. Hue is wrapped modulo 1, so hue
     * offsets outside {@code [0,1]} are accepted. Returns {@code { r, g, b }}.
     */
    static double[] hslToRgbFoley( double h, double s, double l )
    {
        double m2 = ( l <= 0.5 ) ? l * ( 1.0 + s ) : ( l + s ) - ( l * s );
        double m1 = 2.0 * l - m2;
        return new double[] { foley( m1, m2, h + 1.0 / 3.0 ), foley( m1, m2, h ), foley( m1, m2, h - 1.0 / 3.0 ) };
    }

    private static double foley( double m1, double m2, double h )
    {
        // Offsets of ±1/3 from the caller can leave [0,1); subtracting the floor wraps −0.2 to
        // 0.8.
        h -= Math.floor( h ); // h mod 1.0
        if ( h < 1.0 / 6.0 )
        {
            return m1 + ( m2 - m1 ) * 6.0 * h;
        }
        if ( h < 1.0 / 2.0 )
        {
            return m2;
        }
        if ( h < 2.0 / 3.0 )
        {
            return m1 + ( m2 - m1 ) * ( 2.0 / 3.0 - h ) * 6.0;
        }
        return m1;
    }

    /** One HSL channel at offset {@code n} (0=R, 8=G, 4=B). */
    private static double hslChannel( int n, double h, double s, double l )
    {
        // Channel offsets are in twelfths of a turn: 0 for red, 8 for green, 4 for blue.
        double k = ( n + h * 12.0 ) % 12.0;
        if ( k < 0.0 )
        {
            k += 12.0; // Java's % keeps the sign of a negative hue
        }
        double a = s * Math.min( l, 1.0 - l );
        // The clamp on k−3 and 9−k gives a trapezoid of −1 to 1, and clamp01 absorbs saturations
        // above 1 from satOff/satMod.
        return clamp01( l - a * Math.max( -1.0, Math.min( Math.min( k - 3.0, 9.0 - k ), 1.0 ) ) );
    }

    // ---- integer HLS on a 0–HLSMAX scale, with 8-bit RGB channels -------------------------------------

    /** 8-bit RGB → 0–240 HLS, in integer arithmetic. Achromatic colours get hue 160 and saturation 0. */
    static int[] rgbToHls240( int red, int green, int blue )
    {
        int max = Math.max( red, Math.max( green, blue ) );
        int min = Math.min( red, Math.min( green, blue ) );
        int hue;
        // Adding RGBMAX before dividing by 2·RGBMAX rounds to nearest; white gives
        // (510·240+255)/510 = 240.
        int lum = ( ( ( max + min ) * HLSMAX ) + RGBMAX ) / ( 2 * RGBMAX );
        int sat;
        if ( max == min )
        {
            sat = 0;
            // Achromatic hue is fixed at 160, two thirds of the scale, and saturation at 0.
            hue = HLSMAX * 2 / 3;
        }
        else
        {
            if ( lum <= ( HLSMAX / 2 ) )
            {
                sat = ( ( ( max - min ) * HLSMAX ) + ( ( max + min ) / 2 ) ) / ( max + min );
            }
            else
            {
                sat = ( ( ( max - min ) * HLSMAX ) + ( ( 2 * RGBMAX - max - min ) / 2 ) )
                        / ( 2 * RGBMAX - max - min );
            }
            int delta = max - min;
            // Half of delta is added before each division so the integer result rounds to nearest
            // rather than truncating.
            int r = ( ( ( max - red ) * ( HLSMAX / 6 ) ) + ( delta / 2 ) ) / delta;
            int g = ( ( ( max - green ) * ( HLSMAX / 6 ) ) + ( delta / 2 ) ) / delta;
            int b = ( ( ( max - blue ) * ( HLSMAX / 6 ) ) + ( delta / 2 ) ) / delta;
            if ( red == max )
            {
                hue = b - g;
            }
            else if ( green == max )
            {
                hue = ( HLSMAX / 3 ) + r - b;
            }
            else
            {
                hue = ( HLSMAX * 2 / 3 ) + g - r;
            }
            if ( hue < 0 )
            {
                hue += HLSMAX;
            }
            // After the negative wrap, hue can equal HLSMAX exactly, and only values above it are
            // reduced.
            if ( hue > HLSMAX )
            {
                hue -= HLSMAX;
            }
        }
        return new int[] { hue, lum, sat };
    }

    /** 0–240 HLS → 8-bit RGB, in integer arithmetic. */
    static int[] hls240ToRgb( int hue, int lum, int sat )
    {
        int red;
        int green;
        int blue;
        if ( sat == 0 )
        {
            // With no saturation the three channels are the luminance rescaled to 255 with
            // rounding; lum 120 gives 128.
            red = green = blue = ( lum * RGBMAX + HLSMAX / 2 ) / HLSMAX;
        }
        else
        {
            int m2;
            if ( lum <= ( HLSMAX / 2 ) )
            {
                m2 = ( lum * ( HLSMAX + sat ) + ( HLSMAX / 2 ) ) / HLSMAX;
            }
            else
            {
                m2 = lum + sat - ( ( lum * sat ) + ( HLSMAX / 2 ) ) / HLSMAX;
            }
            int m1 = 2 * lum - m2;
            red = ( hueToRgb( m1, m2, hue + ( HLSMAX / 3 ) ) * RGBMAX + ( HLSMAX / 2 ) ) / HLSMAX;
            green = ( hueToRgb( m1, m2, hue ) * RGBMAX + ( HLSMAX / 2 ) ) / HLSMAX;
            blue = ( hueToRgb( m1, m2, hue - ( HLSMAX / 3 ) ) * RGBMAX + ( HLSMAX / 2 ) ) / HLSMAX;
        }
        return new int[] { red, green, blue };
    }

    private static int hueToRgb( int n1, int n2, int hue )
    {
        // The ±80 offsets for red and blue can take hue outside 0–240, so it is wrapped back once.
        if ( hue < 0 )
        {
            hue += HLSMAX;
        }
        if ( hue > HLSMAX )
        {
            hue -= HLSMAX;
        }
        if ( hue < ( HLSMAX / 6 ) )
        {
            return n1 + ( ( ( n2 - n1 ) * hue + ( HLSMAX / 12 ) ) / ( HLSMAX / 6 ) );
        }
        if ( hue < ( HLSMAX / 2 ) )
        {
            return n2;
        }
        if ( hue < ( HLSMAX * 2 / 3 ) )
        {
            return n1 + ( ( ( n2 - n1 ) * ( ( HLSMAX * 2 / 3 ) - hue ) + ( HLSMAX / 12 ) ) / ( HLSMAX / 6 ) );
        }
        return n1;
    }
}
