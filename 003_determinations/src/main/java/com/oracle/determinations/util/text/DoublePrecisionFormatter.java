/*
 * Converts between Double values and canonical decimal text through BigDecimal. One MathContext is
 * shared by format and parse, so both round to the same precision. The constructor is private, so
 * CANONICAL_ROUNDED is the only configuration.
 */
package com.oracle.determinations.util.text;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Formats and parses numbers in a canonical text form: rounded to a number of significant
 * digits, plain decimal notation with '.' and no exponent, no grouping and no trailing zeros.
 * Rounding to fewer digits than a double holds drops binary representation noise, so
 * 0.1 + 0.2 formats as "0.3", and text read back gives the same value as the number it was
 * written from.
 */
public final class DoublePrecisionFormatter {

    /**
     * Rounds half-even to 15 significant digits, the most a double always keeps: 3.0 gives "3",
     * -0.5 gives "-0.5", 1.0E20 gives "100000000000000000000".
     */
    public static final DoublePrecisionFormatter CANONICAL_ROUNDED = new DoublePrecisionFormatter(15);

    /**
     * Holds both the precision and the half-even rounding used in both directions; it is fixed at
     * construction and never changed afterwards.
     */
    private final MathContext context;

    private DoublePrecisionFormatter(int significantDigits) {
        this.context = new MathContext(significantDigits, RoundingMode.HALF_EVEN);
    }

    /**
     * NaN and infinities have no canonical form and throw IllegalArgumentException.
     */
    public String format(Double value) {
        // A null value throws NullPointerException here, when it is unboxed.
        double d = value.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new IllegalArgumentException("Can not format non-finite number: " + value);
        }
        // -0.0 compares equal to 0.0, so negative zero is also written as "0".
        if (d == 0.0) {
            return "0";
        }
        // new BigDecimal(d) is the exact binary value, for example 0.3000000000000000444 for 0.1 +
        // 0.2. Rounding to 15 digits gives 0.300000000000000 and stripping gives 0.3.
        // toPlainString avoids the "1E+20" form that stripTrailingZeros leaves for 1.0E20.
        return new BigDecimal(d).round(this.context).stripTrailingZeros().toPlainString();
    }

    /**
     * Reads a decimal number, optionally signed, with an optional exponent ("1.5", "-2", "1e3");
     * surrounding blanks are ignored. Other text throws NumberFormatException.
     */
    public Double parse(String text) {
        BigDecimal value = new BigDecimal(text.trim());
        // Digits past the fifteenth are rounded away before conversion, matching the precision
        // format writes.
        return Double.valueOf(value.round(this.context).doubleValue());
    }
}
