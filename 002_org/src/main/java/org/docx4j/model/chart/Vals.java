package org.docx4j.model.chart;

import java.lang.reflect.Method;

import org.docx4j.dml.chart.CTBoolean;
import org.docx4j.dml.chart.CTDouble;
import org.docx4j.dml.chart.CTUnsignedInt;

/**
 * Null-safe readers for the {@code val} attribute of chart elements.
 *
 * <p>Enum-valued {@code val}s are read reflectively, so no spec enum class needs importing.
 * {@code null} always means "absent".</p>
 */
final class Vals
{

    private Vals()
    {
    }

    /** The {@code val} of a {@code CT_Boolean}, or {@code null} when absent. */
    static Boolean bool( CTBoolean b )
    {
        // A missing element gives null; Boolean.valueOf is not used, so a null isVal() would pass
        // through as null.
        return b == null ? null : b.isVal();
    }

    /** The {@code val} of a {@code CT_UnsignedInt}, or {@code null} when absent. */
    static Long unsigned( CTUnsignedInt u )
    {
        return u == null ? null : Long.valueOf( u.getVal() );
    }

    /** The {@code val} of a {@code CT_Double}, or {@code null} when absent. */
    static Double dbl( CTDouble d )
    {
        return d == null ? null : Double.valueOf( d.getVal() );
    }

    /**
     * The {@code val} of any element with a {@code getVal()} accessor, read via reflection: returns the
     * result of the value's {@code value()} method when it has one (the schema token of an enum), else the
     * value's string form. Returns {@code null} when the element or its {@code val} is absent, or when it
     * cannot be read.
     */
    static String str( Object ct )
    {
        if ( ct == null )
        {
            return null;
        }
        try
        {
            // Any element class works as long as it has a public no-argument getVal; a missing
            // accessor or a throwing getter ends in the outer catch and yields null.
            Object v = ct.getClass().getMethod( "getVal" ).invoke( ct );
            if ( v == null )
            {
                return null;
            }
            try
            {
                // Enum-valued vals expose their schema token through value(); asking the value for
                // that method keeps this class free of spec enum imports.
                Method value = v.getClass().getMethod( "value" );
                return String.valueOf( value.invoke( v ) );
            }
            catch ( NoSuchMethodException noValue )
            {
                // Without value(), the value's own string form is used, so numbers and strings
                // come back as written.
                return String.valueOf( v );
            }
        }
        catch ( ReflectiveOperationException ex )
        {
            return null;
        }
    }

    /** The {@code val} of a numeric element, or {@code null} when absent or not a number. */
    static Double num( Object ct )
    {
        String s = str( ct );
        if ( s == null )
        {
            return null;
        }
        try
        {
            // Parses the string form, so an enum token such as a word gives null here rather than
            // an exception.
            return Double.valueOf( s );
        }
        catch ( NumberFormatException e )
        {
            return null;
        }
    }
}
