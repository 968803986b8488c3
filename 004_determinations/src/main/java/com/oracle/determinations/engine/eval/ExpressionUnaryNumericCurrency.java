package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;

/**
 * Applies ABS, NEGATE or SQRT to a number or currency operand and returns a double, or Uncertain
 * when the result is not finite.
 */
public final class ExpressionUnaryNumericCurrency extends NonConditionalSimpleUnaryExpression
{
  /**
   * Only ABS, NEGATE or SQRT (1 to 3) over a number or currency operand is accepted, so bad input
   * fails at construction rather than at evaluation.
   */
  public ExpressionUnaryNumericCurrency(byte op, Expression subExpression)
  {
    super(subExpression);

    if ((op < ABS) || (op > SQRT))
      throw new IllegalArgumentException("Cannot decipher unary arithmetic operator " + op);

    byte type = subExpression.getValueType();

    // the sub-expression must be a number or a currency
    if ((type & 0xc) == 0)
    {
      throw new IllegalArgumentException("Cannot perform numeric unary expression on expression with type " +
                                         AttributeType.toString(type));
    }

    m_Op = op;
  }

  @Override
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
  {
    double result;
    // Number and currency values both arrive as a Number, so both are computed as double.
    double d = ((Number)params[0]).doubleValue();
    switch (m_Op)
    {
      case ABS:
        result = Math.abs(d);
        break;
      case NEGATE:
        result = -d;
        break;
      case SQRT:
        result = Math.sqrt(d);
        break;
      default:
        // don't worry about translating for the default case
        throw new IllegalArgumentException("Unknown operator specified for unary arithmetic numeric expression: " + m_Op);
    }
    // A non-finite result becomes Uncertain instead of a value; for example, Math.sqrt(-4) is NaN.
    if (!DoubleUtil.isFinite(result))
      return Uncertain.INSTANCE;
    else
    {
      ExpressionEvaluation.checkArithmeticResult(result, describeOp(m_Op));
      return result;
    }
  }

  /**
   * Keeps only the number and currency bits, so an operand typed -1 (all bits set) yields 0xc.
   */
  @Override
  public byte getValueType()
  {
    // keeps the number or currency type of the sub-expression
    return (byte)(m_Left.getValueType() & 0xc);
  }

  @Override
  public String toString()
  {
    // No need to translate the string as it is developer facing
    String opName = describeOp(m_Op);
    return "ExpressionyNumeric" + opName + " { number = " + m_Left + " }";
  }

  /**
   * Used by both toString and the arithmetic check, so both name the operator the same way.
   */
  private static String describeOp(byte op)
  {
    String opName;
    switch (op)
    {
      case ABS:
        opName = "Abs"; // NOTRANS
        break;
      case NEGATE:
        opName = "Negate"; // NOTRANS
        break;
      case SQRT:
        opName = "Sqrt"; // NOTRANS
        break;
      default:
        opName = "Unknown"; //NOTRANS
    }
    return opName;
  }

  private final byte m_Op;

  /**
   * Returns absolute value of the specified expression.
   */
  public static final byte ABS = 1;

  /**
   * Returns the negated value of the specified expression.
   */
  public static final byte NEGATE = 2;

  /**
   * Returns a square root of the specified expression.
   * The result will always be 'double'
   */
  public static final byte SQRT = 3;
}
