package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;

/**
 * The number expression is constant. It returns the specified double
 * value on every evaluation. Evaluation time for this expression is O(1).
 * It is used for representing fixed double values in an expression tree.
 *
 */
public final class ExpressionNumberConstant implements Expression
{


   /**
    * Creates a new number expression, with the given double value.
    * The double value can be any valid double; infinity and NaN
    * are not allowed.
    *
    * @param v  the constant value of this expression.
    *
    * @exception IllegalArgumentException if value is Infinity or NaN
    */
   public ExpressionNumberConstant(double v)
   {
      // v != v is true only for NaN. Rejecting NaN and both infinities keeps every Double constant
      // finite.
      if (v!=v || v == Double.POSITIVE_INFINITY || v == Double.NEGATIVE_INFINITY)
         throw new IllegalArgumentException("Number value is an illegal value");

      // Boxed once, so every evaluation returns the same Double object.
      m_Value = Double.valueOf(v);
   }


   /**
     * Creates a new number expression, with the given Double value.
     * The double value can be any valid double; infinity and NaN
     * are not allowed.
     *
     * @param value The constant value of this expression
     * @exception IllegalArgumentException if value is Infinity or NaN
     */
    public ExpressionNumberConstant(Double value)
    {
        // A null value fails here with a NullPointerException from isNaN, not the
        // IllegalArgumentException.
        if (value.isNaN() || value.isInfinite())
           throw new IllegalArgumentException("Number value is an illegal value");

        m_Value = value;
    }


    /**
     * No finiteness check applies here. m_Value is typed Object, so evaluate and getValue return
     * this TemporalValue itself.
     */
    public ExpressionNumberConstant(TemporalValue value)
    {
        m_Value = value;
    }


   /**
    * This method returns the value that was passed to the constructor.
    *
    * @param evalContext The context in which the expression evaluation is performed.
    * @param instance    The instance with respect to which the expression is evaluated.
    *
    * @return            the constant value of this expression.
    */
   public Object evaluate(EvaluationContext evalContext, EntityInstance instance)
   {
      return m_Value;
   }


   /**
    * Starts Backward chaining the expression, this method will do
    * nothing since this expression has no other dependencies.
    *
    * @param bcReporter      The reported on which dependencies should
    *              be reported.
    * @param expressionRelevance The current relevance dates for this
    *              expression.
    */
   public void backwardChain(EvaluationContext      evalContext,
                             EntityInstance         instance,
                             BackwardChainReporter  bcReporter,
                             Relevance              expressionRelevance)
   {
      // do nothing, no dependency for this expression
   }


   /**
    * Accepts a visitor for evaluated children of this expression.
    *
    * @param visitor The visitor that visits the sub expressions.
    * @param arg     The argument presented to the visitor while visiting.
    */
   public void acceptChildren(ExpressionVisitor visitor, Object arg)
   {
      // no children
   }


   /**
    * Returns the value type for this number expression, the number type code.
    *
    * @return the value type code of this number expression
    */
   public byte getValueType()
   {
      // The type code is 4 even when the value is a TemporalValue.
      return AttributeType.NUMBER;
   }
   
   
   /**
    * Sometimes this may be replaced by a {@link com.oracle.determinations.engine.TemporalValue}.
    */
   public Object getValue() { return m_Value; }


   public String toString()
   {
      return "ExpressionNumberConstant { value = " + m_Value + " }";
   }


   // ======================================================================
   // Private members
   // ======================================================================

   private final Object m_Value;

   /**
    * One shared instance. Its only field is final and holds an immutable Double.
    */
   public static final ExpressionNumberConstant ONE =
     new ExpressionNumberConstant(1.0);

}
