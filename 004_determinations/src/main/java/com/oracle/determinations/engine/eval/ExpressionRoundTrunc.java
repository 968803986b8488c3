package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.LongDouble;

import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * The round expression provides rounding and truncation for numeric floating
 * point values.  This expression takes numberOfDigits rather than
 * instances of a NumericalAttribute.
 *
 *
 */
public final class ExpressionRoundTrunc extends NonConditionalSimpleBinaryExpression
{

    /**
     * The constructor rejects any code outside ROUND..TRUNCATE, and m_Op is final, so it always
     * holds one of these two.
     */
    public static final byte ROUND         = 1;
    public static final byte TRUNCATE      = 2;

    /**
     * Creates a new round expression on the two specified sub-expressions.
     * If either one of the specified sub-expressions is not of a numeric type (either
     * float or integer) then an {@code IllegalArgumentException} is thrown.
     *
     * @param op   the operation code ({@link #ROUND} or {@link #TRUNCATE})
     * @param left   the first operand
     * @param right  the second operand
     *
     * @exception IllegalArgumentException
     * if either expression is not of a numeric type, or the operation type is invalid
     *
     * @throws NullPointerException if either of {@code left} or {@code right} is
     *         {@code null}
     *
     * @see     #ROUND
     * @see     #TRUNCATE
     */
    public ExpressionRoundTrunc(byte op, Expression left, Expression right)
    {
        super(left, right);

        // we have to make sure we support the operator
        if (op < ROUND || op > TRUNCATE)
            throw new IllegalArgumentException("Cannot decipher operator " + op);

        byte valueType = left.getValueType();

        if ((valueType & AttributeType.NUMBER_OR_CURRENCY) == 0)
            throw new IllegalArgumentException("Cannot perform numeric expression on left expression with type "
                                               + AttributeType.toString(valueType) + ": " + left.toString());

        valueType = right.getValueType();
        if ((valueType & AttributeType.NUMBER_OR_CURRENCY) == 0)
            throw new IllegalArgumentException("Cannot perform numeric expression on right expression with type "
                                               + AttributeType.toString(valueType));

        m_Op = op;
    }


    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance,
                                              Object params[])
    {
        // The right operand is the number of decimal places. The left value must be a Double,
        // since it is cast to Double rather than Number.
        double rd  = ((Number) params[1]).doubleValue();
        final double result;
        // Convert the double to BigDecimal rounded to 13 significant digits to avoid double representation error.
        final double rounded = new BigDecimal(((Double)params[0]).doubleValue(), new MathContext(13)).doubleValue();

        // The 13-digit pass removes tails such as 1.0000000000000002, which becomes 1.0 before
        // scaling.
        final LongDouble norm_bd_ld  = new LongDouble(rounded);
        final LongDouble bd_rd     = new LongDouble(rd);

        switch (m_Op)
        {
            // Example: 1.25 to 1 place scales to 12.5, adds 0.5 to make 13 and divides back to
            // 1.3. -1.25 adds -0.5 and gives -1.3. Exactly 0 takes the -0.5 delta but still
            // truncates to 0.
            case ROUND:
            {
                // round half away from zero: add +/-0.5, then drop the fraction
                LongDouble bd_delta = norm_bd_ld.doubleValue() > 0.0 ? new LongDouble(0.5) : new LongDouble(-0.5);

                // The place count becomes a power of ten held as a long, so 2 places give 100.
                long precision = (long) Math.pow(10, bd_rd.doubleValue());

                LongDouble bd_precision = new LongDouble(precision);

                // Unscale the double and add the delta for round.
                LongDouble bd_numerator = norm_bd_ld.multiply(bd_precision).add(bd_delta);
                // Drops the fractional part.
                bd_numerator = new LongDouble((long) bd_numerator.doubleValue());

                // scale it back
                result = bd_numerator.divide(bd_precision).doubleValue();
                break;
            }

            // The long cast truncates toward zero, so 1.29 to 1 place gives 1.2 and -1.29 gives
            // -1.2.
            case TRUNCATE:
            {
                long precision = (long) Math.pow(10, bd_rd.doubleValue());
                LongDouble bd_precision = new LongDouble(precision);

                // Just truncate the unscaled double
                LongDouble bd_numerator = new LongDouble((long) norm_bd_ld.multiply(bd_precision).doubleValue());
                // scale it back
                result = bd_numerator.divide(bd_precision).doubleValue();

                break;
            }

            default:
                throw new IllegalArgumentException("Unknown operator specified for arithmetic numeric expression: " + m_Op);
        }

        ExpressionEvaluation.checkArithmeticResult(result, "Trunc");

        return result;
    }


    @Override
    public byte getValueType()
    {
        // The result type follows the left operand's bits within 0xc.
        return (byte) (m_Left.getValueType() & AttributeType.NUMBER_OR_CURRENCY);
    }


    @Override
    public String toString()
    {
        final String type;
        switch (m_Op)
        {
            case ROUND:    type = "Round";    break;
            case TRUNCATE: type = "Truncate"; break;
            // Not reachable through the constructor, which rejects other codes.
            default: type = "Unknown";        break;
        }
        return "Expression" + type + " { left = " + m_Left +
                                      " ; right = " + m_Right + " }";
    }


    // ======================================================================
    // Private Members
    // ======================================================================

    private final byte m_Op;


    private Object readResolve() throws ObjectStreamException
    {
        // Rebuilding through the constructor re-checks the operator code and both operand types.
        return new ExpressionRoundTrunc (m_Op, m_Left, m_Right);
    }

}
