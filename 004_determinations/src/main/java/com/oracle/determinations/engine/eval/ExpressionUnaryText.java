package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

/**
 * Converts a text operand to upper or lower case.
 */
public final class ExpressionUnaryText extends NonConditionalSimpleUnaryExpression
{
  /**
   * Only UPPER or LOWER (1 or 2) is accepted, and only over an operand whose type has the text bit
   * set.
   */
  public ExpressionUnaryText(byte op, Expression subExpression)
  {
    super(subExpression);

    if ((op < UPPER) || (op > LOWER))
      throw new IllegalArgumentException("Cannot decipher unary string operator " + op);

    byte type = subExpression.getValueType();

    // the sub-expression must be text
    if ((type & AttributeType.TEXT) == 0)
    {
      throw new IllegalArgumentException("Cannot perform text unary expression on expression with type " +
                                         AttributeType.toString(type));
    }

    m_Op = op;
  }

  @Override
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
  {
    String in = (String)params[0];
    String out = in;
    // Any other operator leaves the text unchanged, but the constructor admits only UPPER and
    // LOWER.
    switch (m_Op)
    {
      case UPPER:
        // toUpperCase and toLowerCase without a locale use the JVM default locale, so results can
        // differ between installations.
        out = in.toUpperCase();
        break;
      case LOWER:
        out = in.toLowerCase();
        break;
    }
    return out;
  }

  /**
   * Always text, whatever the operand type.
   */
  @Override
  public byte getValueType()
  {
    // text type
    return AttributeType.TEXT;
  }

  @Override
  public String toString()
  {
    // No need to translate the string as it is developer facing
    String opName;
    switch (m_Op)
    {
      case UPPER:
        opName = "Upper"; // NOTRANS
        break;
      case LOWER:
        opName = "Lower"; // NOTRANS
        break;
      default:
        opName = "Unknown"; //NOTRANS
    }
    return "ExpressionUnaryText" + opName + " { text = " + m_Left + " }";
  }

  private final byte m_Op;

  /**
   * Returns upper case of the specified expression. The specified expression must return a text.
   */
  public static final byte UPPER = 1;

  /**
   * Returns lower case of the specified expression. The specified expression must return a text.
   */
  public static final byte LOWER = 2;
}
