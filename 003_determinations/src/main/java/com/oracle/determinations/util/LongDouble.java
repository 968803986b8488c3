/*
 * Wraps a BigDecimal and returns a new instance from every operation, so values can be shared and
 * chained without one result changing another.
 */
package com.oracle.determinations.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * An immutable number with more precision than a double, for chains of arithmetic whose
 * intermediate results should not each be rounded to a double: in a * b + c only the final
 * {@link #doubleValue()} rounds. Sums and products are exact; quotients keep 34 significant
 * digits. Each value starts from the exact value of the double or integer it is made from, so NaN
 * and infinities are rejected with NumberFormatException, and division by zero throws
 * ArithmeticException.
 */
public final class LongDouble {

    private static final MathContext DIVISION_CONTEXT = MathContext.DECIMAL128;

    private final BigDecimal value;

    private LongDouble(BigDecimal value) {
        this.value = value;
    }

    public LongDouble(double value) {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
        this(new BigDecimal(value));
    }

    public LongDouble(long value) {
        this(BigDecimal.valueOf(value));
    }

    public LongDouble(int value) {
        this(BigDecimal.valueOf(value));
    }

    public LongDouble add(LongDouble other) {
        return new LongDouble(this.value.add(other.value));
    }

    public LongDouble multiply(LongDouble other) {
        return new LongDouble(this.value.multiply(other.value));
    }

    public LongDouble divide(LongDouble other) {
        // DECIMAL128 rounds half-even to 34 significant digits, so 1 / 3 gives 0.333… with 34
        // threes instead of failing on a non-terminating expansion.
        return new LongDouble(this.value.divide(other.value, DIVISION_CONTEXT));
    }

    /**
     * The double nearest to this value.
     */
    public double doubleValue() {
        // A value beyond the double range converts to an infinity.
        return this.value.doubleValue();
    }
}
