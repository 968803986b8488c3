/*
 * Infers an attribute's value from an ordered table of condition/value rows plus an optional
 * fallback value, working like an if/else-if chain. Rows are added with addRow and the fallback
 * with setFalseValue, and each is checked against the attribute's type. think then tests the
 * conditions in row order for an entity instance and infers the value of the first matching row.
 * When a condition yields a temporal value, the condition/value pairs go to TemporalEvaluation,
 * which calls back into evaluateSlice for each date slice. backwardChain reports the contributing
 * expressions and rule tags, and optimise may replace the table with an equivalent
 * RuleLookupValue.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionEvaluation;
import com.oracle.determinations.engine.eval.ExpressionNumberConstant;
import com.oracle.determinations.engine.eval.ExpressionTextConstant;
import com.oracle.determinations.engine.eval.ExpressionUnaryNumericCurrency;
import com.oracle.determinations.engine.eval.ExpressionUncertain;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.PremiseCompare;
import com.oracle.determinations.engine.eval.PremiseConstant;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.eval.SliceEvaluator;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are kept in three parallel lists indexed by row number, so a row's condition, value and
 * tags sit at the same index; the optional false value acts as the final else.
 */
final class RuleTableValue extends AbstractAttributeRule implements SliceEvaluator
{
   /**
    * Value expressions, one per row, aligned with m_Conditions.
    */
   private final List<Expression> m_Values;
   private final List<Expression> m_Conditions;
   /**
    * Rule tags of each row's value; a null entry counts as empty in optimise.
    */
   private final List<RuleTagCollection> m_ValuesRuleTags;
   /**
    * Null when no fallback is set, in which case think infers null once every condition is false.
    */
   private Expression m_FalseValue;
   private RuleTagCollection m_FalseValueRuleTags;

   /**
    * Passed into each EvaluationContext that think and backwardChain build.
    */
   private String m_ScopeId = null;

   /**
    * Shared by all instances and incremented once per think call, including calls that return
    * early for user-set values.
    */
   public static int thinkCount = 0;

   public RuleTableValue(Attribute attr)
   {
      super(attr);
      m_Values = new ArrayList<Expression>(5);
      m_Conditions = new ArrayList<Expression>(5);
      m_ValuesRuleTags = new ArrayList<RuleTagCollection>(5);
   }

   public void setScopeId(String scopeId)
   {
      m_ScopeId = scopeId;
   }

   /**
    * Rows are tested in the order they are added, so an earlier true row wins over any later one.
    */
   public void addRow(Expression condition, Expression value, RuleTagCollection valueRuleTags)
   {
      // 1 is the boolean type bit
      if ((condition.getValueType() & AttributeType.BOOLEAN) == 0)
         throw new IllegalArgumentException("Condition for table rule value must be boolean");

      // Number and currency attributes accept a value of either numeric type; any other attribute
      // type needs at least one type bit in common with the value.
      byte attrType = m_Attribute.getValueType();
      // 0xc covers the numeric type bits
      if ((attrType & AttributeType.NUMBER_OR_CURRENCY) != 0)
      {
         if ((value.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
            throw new IllegalArgumentException("Cannot set table row value to given expression, type incompatible with the attribute " + m_Attribute.getName() + ": " + AttributeType.toString(attrType) +
                  " cannot be set from " + AttributeType.toString(value.getValueType()));
      }
      else
      {
         if ((attrType & value.getValueType()) == 0)
            throw new IllegalArgumentException("Cannot set table row value to given expression, type incompatible with the attribute " + m_Attribute.getName() + ": " + AttributeType.toString(attrType) +
                  " cannot be set from " + AttributeType.toString(value.getValueType()));
      }

      // All three lists grow together only after both checks pass, so a rejected row leaves them
      // aligned.
      m_Values.add(value);
      m_ValuesRuleTags.add(valueRuleTags);
      m_Conditions.add(condition);
   }

   /**
    * Uses the same type rule as addRow; a second call replaces the earlier fallback and its tags.
    */
   public void setFalseValue(Expression falseValue, RuleTagCollection falseValueRuleTags)
   {
      byte attrType = m_Attribute.getValueType();
      if ((attrType & AttributeType.NUMBER_OR_CURRENCY) != 0)
      {
         if ((falseValue.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
            throw new IllegalArgumentException("Cannot set false value to given expression, type incompatible with the attribute " + m_Attribute.getName());
      }
      else
      {
         if ((attrType & falseValue.getValueType()) == 0)
            throw new IllegalArgumentException("Cannot set false value to given expression, type incompatible with the attribute " + m_Attribute.getName());
      }

      m_FalseValue = falseValue;
      m_FalseValueRuleTags = falseValueRuleTags;
   }

   @Override
   protected void think(EntityInstance instance)
   {
      thinkCount++;

      // A value set by the user takes precedence, so the rule infers nothing.
      if (m_Attribute.isUserSet(instance))
         return;

      int nCount = m_Conditions.size();
      Object[] temporalAcc = null;
      int temporalCount = 0;
      boolean bHasTemporal = false;
      EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
      for (int idx = 0; idx < nCount; idx++)
      {
         Expression condition = m_Conditions.get(idx);
         Object v = condition.evaluate(ctx, instance);
         // The accumulator has room for every row plus the else pair; for example, 3 rows give 8
         // slots. Rows before the first temporal condition are not recorded, because the loop
         // passed them only when their condition was none of true, uncertain, unknown or temporal.
         if (v instanceof TemporalValue && !bHasTemporal)
         {
            temporalAcc = new Object[nCount * 2 + 2];
            bHasTemporal = true;
         }

         // From the first temporal condition on, each row stores its condition and its evaluated
         // value as an adjacent pair for evaluateWithSlices.
         if (bHasTemporal && temporalAcc != null && temporalAcc.length > temporalCount + 1)
         {
            temporalAcc[temporalCount++] = v;
            temporalAcc[temporalCount++] = m_Values.get(idx).evaluate(ctx, instance);
         }

         // A temporal condition matches none of the three checks here, so the loop moves on. Once
         // a temporal condition has been seen, a later true, uncertain or unknown row ends the
         // scan with the slice-wise result instead of its own value.
         if (Boolean.TRUE == v)
         {
            if (bHasTemporal)
               m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance, temporalAcc, null, this));
            else
               m_Attribute.inferValue(instance, m_Values.get(idx).evaluate(ctx, instance));

            return;
         }
         else if (v == Uncertain.INSTANCE)
         {
            if (bHasTemporal)
            {
               m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance, temporalAcc, null, this));
            }
            else if (isHeuristicRule())
            {
               // A heuristic rule concludes unknown rather than uncertain.
               m_Attribute.inferValue(instance, null);
            }
            else
            {
               m_Attribute.inferValue(instance, v);
            }

            return;
         }
         else if (v == null)
         {
            // An unknown condition stops the scan, because no later row can be shown to be the
            // first true one, so the result is unknown.
            if (bHasTemporal)
               m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance, temporalAcc, null, this));
            else
               m_Attribute.inferValue(instance, v);

            return;
         }
      }

      if (bHasTemporal)
      {
         if (temporalAcc.length > temporalCount + 1)
         {
            // The else row is added as an always-true condition paired with the fallback value, or
            // null when there is none, so slices where no row holds get the fallback.
            temporalAcc[temporalCount++] = Boolean.TRUE;
            if (m_FalseValue != null)
               temporalAcc[temporalCount++] = m_FalseValue.evaluate(ctx, instance);
            else
               temporalAcc[temporalCount++] = null;
         }

         m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance, temporalAcc, null, this));
      }
      else if (m_FalseValue != null)
        m_Attribute.inferValue(instance, m_FalseValue.evaluate(ctx, instance));
      else
         m_Attribute.inferValue(instance, null);
   }

   // SliceEvaluator interface

   @Override
   public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance)
   {
      // params holds condition/value pairs in row order, so its length is even. The result is the
      // value of the first true condition, unless an unknown condition came before it (then null).
      // An uncertain condition met before any true or unknown one gives Uncertain, or null for a
      // heuristic rule.
      int len = params.length;

      boolean foundConclusion = false;
      Object conclusion = null;
      // Relevance is marked for each visited condition, and for a value only when its condition is
      // true or unknown.
      for (int idx = 0; idx < len; )
      {
         Relevance.setRelevance(relevance, idx, startDate, endDate);
         Object v = params[idx];
         if (v == Boolean.TRUE)
         {
            Relevance.setRelevance(relevance, idx + 1, startDate, endDate);
            if (!foundConclusion)
            {
               // we did not encounter any unknown before so lock in
               // the conclusion to this idx value
               conclusion = params[idx + 1];
            }

            // we dont care about anything past a true value
            break;
         }

         if (v == null)
         {
            Relevance.setRelevance(relevance, idx + 1, startDate, endDate);
            if (!foundConclusion)
            {
               // we did not encounter any unknown before so lock in
               // the conclusion to this null value
               conclusion = null;
               foundConclusion = true;

               if (relevance == null)
               {
                  // with no relevance desired, no need to evaluate any further conditions
                  break;
               }
            }
         }
         else if (v == Uncertain.INSTANCE)
         {
            // an uncertain condition makes the conclusion uncertain, except after
            // an unknown condition or for a heuristic rule, which concludes nothing
            if (foundConclusion || isHeuristicRule())
            {
               conclusion = null;
               break;
            }

            conclusion = Uncertain.INSTANCE;
            break;
         }

         // in order to skip the current condition we have to add two
         idx += 2;
      }

      // Example: params {FALSE, 5, null, 7, TRUE, 9} with relevance null stops at index 2 and
      // returns null. With a relevance array the loop continues to index 4, marks indices 4 and 5,
      // keeps null as the conclusion and returns it.
      return conclusion;
   }

   @Override
   public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
   {
      EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
      int count = m_Conditions.size();
      // One relevance slot per condition and per value, plus two for the else pair, matching the
      // params layout that evaluateSlice reads.
      Relevance[] relevance = Relevance.create(2 * count + 2);

      // Fast path when the reporter needs all chains
      if (reporter.getFlags() == BackwardChainFlags.ALL)
      {
         // When every chain is requested, each condition, each value and the fallback are chained
         // as always relevant, without evaluating anything or reporting rule tags.
         for (int idx = 0; idx < count; idx++)
         {
            m_Conditions.get(idx).backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
            m_Values.get(idx).backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
         }

         if (m_FalseValue != null)
            m_FalseValue.backwardChain(ctx, instance, reporter, Relevance.ALWAYS);

         return;
      }

      Object[] params = new Object[2 * count + 2];
      boolean foundConclusion = false;
      int trueConclusionIndex = -1;

      for (int idx = 0; idx < count; idx++)
      {
         // A value is evaluated only when its condition is true; the other value slots stay null.
         params[idx * 2] = ExpressionUtils.checkedEvaluate(ctx, m_Conditions.get(idx), instance);
         Object conditionValue = params[idx * 2];

         if (conditionValue == Boolean.TRUE)
         {
            params[idx * 2 + 1] = ExpressionUtils.checkedEvaluate(ctx, m_Values.get(idx), instance);
            if (!foundConclusion)
            {
               /* The first true condition decides which value's rule tags are reported */
               trueConclusionIndex = idx;
               foundConclusion = true;
            }
         }
         else if (conditionValue == null || conditionValue == Uncertain.INSTANCE)
         {
            // An unknown or uncertain condition before any true one stops a later true row from
            // being chosen for tag reporting. Example: conditions {null, TRUE} leave
            // trueConclusionIndex at -1, so no row's tags are merged.
            foundConclusion = true;
         }
      }

      params[count * 2] = Boolean.TRUE; // else condition is always true

      if (m_FalseValue != null)
      {
         params[count * 2 + 1] = ExpressionUtils.checkedEvaluate(ctx, m_FalseValue, instance); // else value
         if (!foundConclusion)
         {
            /* None of the main rule alternatives are satisfied, so the rule tags of the */
            /* default value are reported.                                               */
            trueConclusionIndex = count;
            foundConclusion = true;
         }
      }

      // The relevance array passed here is what the loop below reads, one entry per condition and
      // per value.
      TemporalEvaluation.backwardChainWithSlices(instance, ruleRelevance, params, null, this, relevance);

      for (int idx = 0; idx < count; idx++)
      {
         // Only the row chosen above has its tags merged, and it is merged before its expressions
         // are chained.
         if (idx == trueConclusionIndex)
            reporter.mergRuleTags(m_ValuesRuleTags.get(idx));

         ExpressionEvaluation.backwardChain(ctx, m_Conditions.get(idx), instance, reporter, relevance[idx * 2]);
         ExpressionEvaluation.backwardChain(ctx, m_Values.get(idx), instance, reporter, relevance[idx * 2 + 1]);
      }

      if (m_FalseValue != null)
      {
         // The fallback's tags are merged only when no row was true, unknown or uncertain; index
         // count stands for the else row.
         ExpressionEvaluation.backwardChain(ctx, m_FalseValue, instance, reporter, relevance[count * 2 + 1]);
         if (count == trueConclusionIndex)
            reporter.mergRuleTags(m_FalseValueRuleTags);
      }
   }

   @Override
   public void visitExpressions(ExpressionVisitor visitor, Object arg)
   {
      // Visits each row's condition and then its value, in row order, and then the fallback if one
      // is set.
      final int nCount = m_Conditions.size();
      for (int i = 0; i < nCount; i++)
      {
         Expression condition = m_Conditions.get(i);
         Expression value = m_Values.get(i);
         visitor.visitExpression(condition, arg);
         visitor.visitExpression(value, arg);
      }

      if (m_FalseValue != null)
         visitor.visitExpression(m_FalseValue, arg);
   }

   // Replaces the table with a lookup rule when every row compares the same attribute to a text constant
   public AbstractAttributeRule optimise()
   {
       ExpressionAttributeRef lookupAttrRef = null;
       RuleLookupValue lookupRule = null;
       // The otherwise value starts as the fallback's constant, and a catch-all row later in the
       // loop can replace it.
       Object alternativeValue = getLookupValue(m_FalseValue);

       for (int i = 0; i < m_Conditions.size(); i++)
       {
          // Any row with tags keeps the table unchanged.
          if (!RuleTagCollection.isEmpty(m_ValuesRuleTags.get(i)))
              return this;

          // A constant true condition catches every later case, so its value becomes the otherwise
          // value and the remaining rows are ignored. If it is the first row, no lookup rule
          // exists yet and the table is kept.
          if (m_Conditions.get(i) == PremiseConstant.TRUE_VALUE)
          {
              alternativeValue = getLookupValue(m_Values.get(i));
              break;
          }

          if (!(m_Conditions.get(i) instanceof PremiseCompare))
              return this;

          PremiseCompare comparison = (PremiseCompare)m_Conditions.get(i);
          // operator 1 is an equality comparison
          if ((comparison.getOp() != 1) ||
              !(comparison.getChild(0) instanceof ExpressionAttributeRef && comparison.getChild(1) instanceof ExpressionTextConstant))
          {
              return this;
          }

          ExpressionAttributeRef attrRef = (ExpressionAttributeRef)comparison.getChild(0);

          // The first compared attribute fixes the lookup key, and every later row must compare an
          // equivalent attribute.
          if (lookupAttrRef == null)
          {
              lookupAttrRef = attrRef;
              lookupRule = new RuleLookupValue(m_Attribute, attrRef);
          }
          else if (!lookupAttrRef.isEquivalent(attrRef))
          {
              return this;
          }

          // The row's value must fold to a constant; otherwise the table is kept.
          Object concludedValue = getLookupValue(m_Values.get(i));

          if (concludedValue == null)
              return this;

          if (lookupRule != null)
          {
              Object lookupValue = ((ExpressionTextConstant)comparison.getChild(1)).getValue();
              lookupRule.addValue(lookupValue, concludedValue);
          }
       }

       if (lookupRule == null)
          return this;

       // The rewrite also needs a constant otherwise value and an untagged fallback. Example: rows
       // x = "a" → 1 and x = "b" → 2 with fallback 0 become a lookup on x that maps "a" to 1, "b"
       // to 2 and anything else to 0.
       if (alternativeValue != null && RuleTagCollection.isEmpty(m_FalseValueRuleTags))
       {
           lookupRule.setOtherwiseValue(alternativeValue);
           return lookupRule;
       }
       else
       {
           return this;
       }
   }

   /**
    * Folds number, text, premise and uncertain constants, and unary numeric/currency operations
    * over such constants, recursively. Any other expression, or a constant whose value is null,
    * gives null, which callers treat as not foldable.
    */
   private static Object getLookupValue(Expression expression)
   {
      if (expression instanceof ExpressionNumberConstant)
         return ((ExpressionNumberConstant)expression).getValue();
      else if (expression instanceof ExpressionTextConstant)
         return ((ExpressionTextConstant)expression).getValue();
      else if (expression instanceof PremiseConstant)
         return ((PremiseConstant)expression).getValue();
      else if (expression instanceof ExpressionUncertain)
         return Uncertain.INSTANCE;
      else if (expression instanceof ExpressionUnaryNumericCurrency)
      {
         ExpressionUnaryNumericCurrency unaryExpr = (ExpressionUnaryNumericCurrency)expression;
         Object innerValue = getLookupValue(((ExpressionUnaryNumericCurrency)expression).getChildExpression());
         if (innerValue == null)
            return null;

         // The operation is applied once to the folded child, with no entity instance.
         return unaryExpr.evaluateSliceNonConditional(null, new Object[] { innerValue });
      }

      return null;
   }

   // Object interface

   @Override
   public String toString()
   {
      // Prints each row's condition and value in order, then the fallback, which appears as null
      // when it is unset.
      StringBuffer buffer = new StringBuffer(120);

      buffer.append("RuleTableValue { Entity = ");
      buffer.append(m_Entity);
      buffer.append(" ; attribute = ");
      buffer.append(m_Attribute);
      int count = m_Conditions.size();
      for (int i = 0; i < count; i++)
      {
         buffer.append(" ; condition = ");
         buffer.append(m_Conditions.get(i));

         buffer.append(" ; true value = ");
         buffer.append(m_Values.get(i));
      }
      buffer.append(" ; false value = ");
      buffer.append(m_FalseValue);
      buffer.append(" }");

      return buffer.toString();
   }
}
