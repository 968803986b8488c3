/*
 * Holds a fixed date that evaluate returns unchanged, typed as a date. The public constructors
 * taking year, month and day or a YearMonthDay go through a private constructor that rejects null
 * and, when asked, values on or beyond the EARLIEST and LATEST bounds. The TemporalValue
 * constructor stores its argument after only a null check.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionDateConstant
   implements Expression
{
   // Construction

   public ExpressionDateConstant(int year, int month, int day)
   {
      this(new YearMonthDay(year, month, day), true);
   }

   public ExpressionDateConstant(YearMonthDay value)
   {
      this(value, true);
   }

   private ExpressionDateConstant(YearMonthDay value, boolean rangeCheck)
   {
      if (value == null)
         throw new NullPointerException("Constant date expression should not be null");

      // The bounds themselves are excluded: a value passes only when it is strictly after EARLIEST
      // and strictly before LATEST.
      if (rangeCheck &&
          (value.equals(YearMonthDay.EARLIEST)      ||
           value.before(YearMonthDay.EARLIEST)      ||
           value.equals(YearMonthDay.LATEST)        ||
           value.after(YearMonthDay.LATEST)))
         throw new IllegalArgumentException("Date constant is outside the allowable range of 0001-01-02 to 9999-09-08");

      m_Value = value;
   }

   public ExpressionDateConstant(TemporalValue value)
   {
      if (value == null)
         throw new NullPointerException("Constant date expression should not be null");

      m_Value = value;
   }

   // Expression interface

   public Object evaluate(EvaluationContext evalContext, EntityInstance entityInstance)
   {
      // The same stored object is returned on every evaluation, whatever the entity instance.
      return m_Value;
   }

   public void backwardChain(EvaluationContext            evalContext,
                             EntityInstance               entityInstance,
                             BackwardChainReporter        reporter,
                             Relevance                    expressionRelevance)
   {
   }

   public void acceptChildren(ExpressionVisitor pVisitor, Object defaultAnswer) {}

   public byte getValueType()
   {
      // date value type
      return AttributeType.DATE;
   }

   // Statics

   public static final ExpressionDateConstant EARLIEST = new ExpressionDateConstant(YearMonthDay.EARLIEST, false);
   /**
    * EARLIEST and LATEST pass false to skip the range check, because each equals a bound that the
    * check would reject.
    */
   public static final ExpressionDateConstant LATEST = new ExpressionDateConstant(YearMonthDay.LATEST, false);

   // Attributes

   private final Object m_Value;

   public String toString()
   {
      return "ExpressionDateConstant { value = " + m_Value + " }";
   }
}
