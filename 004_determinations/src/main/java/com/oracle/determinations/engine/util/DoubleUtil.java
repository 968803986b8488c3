package com.oracle.determinations.engine.util;

/**
 *
 * A set of utilities used for double values.
 *
 */
public class DoubleUtil
{
    // -----------------------------------------------------------------------------
    //
    //  Static Methods
    //
    // -----------------------------------------------------------------------------

    /**
     * Returns true if the given value represents a finite real number (in other words it is not +Infinity, -Infinity or NaN).
     *
     * @param v the value to check
     *
     * @return true if and only if the given value represents a finite real number (in other words it is not +Infinity, -Infinity or NaN)
     */
    public static boolean isFinite ( double v )
    {
        // NaN and both infinities fail. Every other double counts as finite, including zero,
        // negative zero and subnormals.
        return !Double.isNaN ( v ) && !Double.isInfinite ( v );
    }
}
