/*
 * Provides a single shared expression node whose evaluation returns Uncertain.INSTANCE for every
 * slice, whatever the parent or dates. Because the constructor is private and readResolve swaps
 * any deserialized copy for INSTANCE, every reference is the same object.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;

/**
 * This class implements a simple expression that returns an uncertain result.
 */
public final class ExpressionUncertain extends SimpleExpression
{
  /**
   * Private, so INSTANCE, built once below, is the only node of this class.
   */
  private ExpressionUncertain()
  {
  }

  @Override
  public Object evaluateSlice(EntityInstance evaluationParent,
                              YearMonthDay startDate, YearMonthDay endDate,
                              Object[] childSlices, Relevance[] relevance)
  {
    return Uncertain.INSTANCE;
  }

  @Override
  public byte getValueType()
  {
    // matches any type
    return AttributeType.UNCERTAIN;
  }

  @Override
  public String toString()
  {
    // This is developer level string
    return "ExpressionUncertain {}"; //NON-NLS
  }

  /**
   * Java serialization calls this after reading the object and substitutes INSTANCE, so identity
   * comparisons with INSTANCE keep working.
   */
  private Object readResolve()
    throws ObjectStreamException
  {
    return INSTANCE;
  }

  public static final ExpressionUncertain INSTANCE = new ExpressionUncertain();
}
