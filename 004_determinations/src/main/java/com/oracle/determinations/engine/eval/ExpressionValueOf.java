/*
 * Wraps an attribute reference and passes its evaluated value straight through, using the
 * reference's value type captured at construction.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

public final class ExpressionValueOf extends NonConditionalSimpleUnaryExpression
{
  public ExpressionValueOf(Expression subExpression)
  {
    super(subExpression);
    m_Type = subExpression.getValueType();

    if (!(subExpression instanceof ExpressionAttributeRef))
      throw new IllegalArgumentException("ValueOf expression expects an attribute reference");
  }

  @Override
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
  {
    // params[0] holds the evaluated reference's slice value.
    return params[0];
  }

  @Override
  public byte getValueType()
  {
    return m_Type;
  }

  private final byte m_Type;
}
