/*
 * Applies one of the nine unary math functions the switch handles, chosen by an op code fixed at
 * construction, to a numeric operand. evaluateSliceNonConditional computes the result as a double,
 * turns any non-finite result into Uncertain.INSTANCE, and passes finite results through
 * ExpressionEvaluation.checkArithmeticResult with the operator's name from describeOp, which
 * toString also uses.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;
import com.oracle.determinations.util.LongDouble;

/**
 * Allows for operations on a single number.
 * <p>
 * A result that is not finite is returned as <code>Uncertain.INSTANCE</code>.
 */
public final class ExpressionUnaryNumeric extends NonConditionalSimpleUnaryExpression {
    /**
     * Holds one of the op constants below; it selects both the function in
     * evaluateSliceNonConditional and the name from describeOp.
     */
    private final byte m_Op;

    // Unary numeric operations:

    public static final byte EXP = 1;
    public static final byte LOG = 2;
    public static final byte LOG10 = 3;

    public static final byte SIN = 4;
    public static final byte COS = 5;
    public static final byte TAN = 6;

    public static final byte ASIN = 7;
    public static final byte ACOS = 8;
    public static final byte ATAN = 9;

    public ExpressionUnaryNumeric(final byte op, final Expression subExpression) {
        super( subExpression );

        if( (op >= 1 && op <= 12) == false ) {
            throw new IllegalArgumentException("Cannot decipher unary arithmetic operator " + op);
        }

        final byte type = subExpression.getValueType();
        if ((type & 0xc) == 0) {
            throw new IllegalArgumentException("Cannot perform numeric unary expression on expression with type " + AttributeType.toString(type));
        }
        m_Op = op;
    }

    @Override
    public Object evaluateSliceNonConditional(final EntityInstance instance, final Object[] params) {

        final Object lv = params[0];

        double result = 0d;
        // The operand is read through Number, so any Number subclass is accepted and converted to
        // double.
        final double ld = ((Number) lv).doubleValue();

        switch (m_Op) {
        case EXP:
            result = Math.exp(ld);
            break;
        // Natural logarithm: zero gives negative infinity and a negative operand gives NaN, and
        // both become Uncertain below.
        case LOG:
            result = Math.log(ld);
            break;
        // Base-10 log is ln(x) divided by ln(10), with the division done in LongDouble. For x =
        // 1000, ln(x) is about 6.9078 and ln(10) about 2.3026, giving about 3. A non-finite ln(x)
        // returns Uncertain at once, before LongDouble sees it.
        case LOG10:
            double v = Math.log(ld);
            if (!DoubleUtil.isFinite(v)) {
                return Uncertain.INSTANCE;
            }
            LongDouble bd_logld = new LongDouble(v);
            LongDouble bd_intermediate = bd_logld.divide(new LongDouble(Math.log(10)));
            result = bd_intermediate.doubleValue();
            break;

        case SIN:
            result = Math.sin(ld);
            break;
        case COS:
            result = Math.cos(ld);
            break;

        case TAN:
            result = Math.tan(ld);
            break;

        case ASIN:
            // Operands outside [-1, 1] give NaN for ASIN and ACOS, which the finite check below
            // turns into Uncertain.
            result = Math.asin(ld);
            break;
        case ACOS:
            result = Math.acos(ld);
            break;
        case ATAN:
            result = Math.atan(ld);
            break;
        default:
            throw new IllegalArgumentException("Unknown operator specified for unary arithmetic numeric expression: " + m_Op);
        }

        // Overflow is handled here too: EXP of 1000 is positive infinity and yields Uncertain
        // rather than an error.
        if ( ! DoubleUtil.isFinite(result)) {
            return Uncertain.INSTANCE;
        } else {
            // Only finite results reach this check, which receives the operator's name.
            ExpressionEvaluation.checkArithmeticResult(result, describeOp(m_Op));
            return result;
        }
    }

    @Override
    public byte getValueType() {
        return 4;
    }

    @Override
    public String toString() {
        final String aType = describeOp(m_Op);
        return "ExpressionyNumeric" + aType + " { number = " + m_Left + " }";

    }

    /**
     * Returns Unknown for any op without a case.
     */
    private static String describeOp(byte op) {
        final String aType;
        switch(op) {
        case ExpressionUnaryNumeric.EXP:
            aType = "Exp";
            break;
        case ExpressionUnaryNumeric.LOG:
            aType = "Log";
            break;
        case ExpressionUnaryNumeric.LOG10:
            aType = "Log10";
            break;

        case ExpressionUnaryNumeric.SIN:
            aType = "Sin";
            break;

        case ExpressionUnaryNumeric.COS:
            aType = "Cos";
            break;

        case ExpressionUnaryNumeric.TAN:
            aType = "Tan";
            break;

        case ExpressionUnaryNumeric.ASIN:
            aType = "ASin";
            break;

        case ExpressionUnaryNumeric.ACOS:
            aType = "ACos";
            break;

        case ExpressionUnaryNumeric.ATAN:
            aType = "ATan";
            break;


        default:
            aType = "Unknown";
        } // switch
        
        return aType;
    } // describeOp
} // class
