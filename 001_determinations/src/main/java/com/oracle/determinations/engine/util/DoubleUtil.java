/*
 * Numeric helper: isFinite returns true unless the value is NaN or positive or negative infinity.
 */
package com.oracle.determinations.engine.util;

public class DoubleUtil {
    public static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }
}
