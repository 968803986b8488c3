/*
 * Attribute rule built as a table of ordered condition/value rows plus an optional false value for
 * when no row applies. think walks the rows and infers the value of the first true row, stopping
 * early on an unknown or uncertain condition; once a condition is a TemporalValue, the rows are
 * gathered as condition/value pairs and resolved per time slice through evaluateSlice, which this
 * class supplies as the SliceEvaluator. backwardChain reports each expression with the relevance
 * those slices give it and merges the rule tags of the deciding row. optimise can replace the
 * table with an equivalent RuleLookupValue.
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
 * A rule with conditions and corresponding values.
 */

final class RuleTableValue extends AbstractAttributeRule implements SliceEvaluator
{
   /**
    * m_Values, m_Conditions and m_ValuesRuleTags are parallel lists: index i of each belongs to
    * row i, and addRow appends to all three together.
    */
   private final List<Expression>       m_Values = new ArrayList<Expression>(5);
   private final List<Expression>       m_Conditions = new ArrayList<Expression>(5);
   
   private final List<RuleTagCollection> m_ValuesRuleTags = new ArrayList<RuleTagCollection>(5);
   
   /**
    * Used when no condition holds; when it is null the attribute is inferred as null in that case.
    */
   private Expression                   m_FalseValue;
   private RuleTagCollection             m_FalseValueRuleTags;
   
   private String                       m_ScopeId = null;

   public RuleTableValue(Attribute attr)
   {
      super(attr);
   }
   
   public void setScopeId(String scopeId)
   {
      m_ScopeId = scopeId;
   }
   
   /**
    * Add condition row.
    * @param condition the condition
    * @param value the value
    * @param valueRuleTags the value's rule tags
    */
   public void addRow(Expression condition, Expression value,RuleTagCollection valueRuleTags)
   {
      // The condition's value type must have its lowest bit set.
      if((condition.getValueType() & 1) == 0) {
         throw new IllegalArgumentException("Condition for table rule value must be boolean");
      }
      final byte attrType = m_Attribute.getValueType();
      // If the attribute type has any bit of 0xc set, the value only needs one of those bits;
      // otherwise the two types must share at least one bit.
      if((attrType & 0xc) != 0) {
         if((value.getValueType() & 0xc) == 0) {
            throw new IllegalArgumentException("Cannot set table row value to given expression, type incompatible with the attribute " +
                                               m_Attribute.getName() + ": " + AttributeType.toString(attrType) + " cannot be set from " +
                                               AttributeType.toString(value.getValueType()));
         }
      }
      else if((attrType & value.getValueType()) == 0) {
         throw new IllegalArgumentException("Cannot set table row value to given expression, type incompatible with the attribute " +
                                            m_Attribute.getName() + ": " + AttributeType.toString(attrType) + " cannot be set from " +
                                            AttributeType.toString(value.getValueType()));
      }

      m_Values.add(value);
      m_ValuesRuleTags.add(valueRuleTags);
      m_Conditions.add(condition);

   }
   
   public void setFalseValue(Expression falseValue,RuleTagCollection falseValueRuleTags) {
   
    final byte attrType = m_Attribute.getValueType();
     if((attrType & 0xc) != 0) {
       if((falseValue.getValueType() & 0xc) == 0) {
         throw new IllegalArgumentException("Cannot set false value to given expression, type incompatible with the attribute " +
                                            m_Attribute.getName());
       }
     }
     else if((attrType & falseValue.getValueType()) == 0) {
         throw new IllegalArgumentException("Cannot set false value to given expression, type incompatible with the attribute " +
                                            m_Attribute.getName());
     }
   
     m_FalseValue = falseValue;
     m_FalseValueRuleTags = falseValueRuleTags;
   }

   protected void think(EntityInstance instance)
   {
      if(m_Attribute.isUserSet(instance))return;
      
      int nCount = m_Conditions.size();
      Object[] temporalAcc = null;
      int temporalCount = 0;
      boolean bHasTemporal = false;
      
      EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);

      // Rows are tried in order: the first condition that is TRUE, uncertain or null ends the
      // rule, and any other result moves on to the next row.
      for(int idx = 0; idx < nCount; idx++) {
         Expression condition = m_Conditions.get(idx);
         Object v = condition.evaluate(ctx, instance);
         // The buffer is created at the first temporal condition, with room for every row pair and
         // the false-value pair; earlier rows are not recorded because they reached this point
         // without deciding the result.
         if(v instanceof TemporalValue && !bHasTemporal) {
            temporalAcc = new Object[nCount * 2 + 2];
            bHasTemporal = true;
         }
         if(bHasTemporal && temporalAcc != null && temporalAcc.length > (temporalCount + 1)) {
            temporalAcc[temporalCount++] = v;
            // From the first temporal row on, each row's value is evaluated as well, since a
            // condition that holds only in some periods may decide the result there.
            temporalAcc[temporalCount++] = m_Values.get(idx).evaluate(ctx, instance);
         }
         if(Boolean.TRUE == v) {
            if(bHasTemporal) {
               // Example: a temporal condition c0 followed by a plain TRUE row, with values a and
               // b, gives pairs [c0, a, TRUE, b], and each time slice is then resolved through
               // evaluateSlice.
               m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance, temporalAcc, (YearMonthDay)null, this));
            }
            else {
               m_Attribute.inferValue(instance, m_Values.get(idx).evaluate(ctx, instance));
            }
            return;
         }
         else if(v == Uncertain.INSTANCE) {
            if(bHasTemporal) {
               m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance, temporalAcc, (YearMonthDay)null, this));
            }
            //heuristic rules should never infer the Uncertain value
            else if(isHeuristicRule()) {
              m_Attribute.inferValue(instance, null);
            }
            else {
              m_Attribute.inferValue(instance, v);
            }
            return;
         }
         else if(v == null) {
            if(bHasTemporal) {
               m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance, temporalAcc, (YearMonthDay)null, this));
            }
            else {
               m_Attribute.inferValue(instance, v);
            }
            return;
         }
      }
      if(bHasTemporal) {
         // The false value is appended as a last pair whose condition is TRUE, so slices where no
         // earlier condition holds take it, or null when there is no false value.
         if(temporalAcc.length > (temporalCount + 1)) {
            temporalAcc[temporalCount++] = Boolean.TRUE;
            if(m_FalseValue != null) {
               temporalAcc[temporalCount++] = m_FalseValue.evaluate(ctx, instance);
            }
            else {
               temporalAcc[temporalCount++] = null;
            }
         }
         m_Attribute.inferValue(instance, TemporalEvaluation.evaluateWithSlices(instance, temporalAcc, (YearMonthDay)null, this));
      }
      else if(m_FalseValue != null) {
         m_Attribute.inferValue(instance, m_FalseValue.evaluate(ctx, instance));
      }
      else {
         m_Attribute.inferValue(instance, null);
      }
   }

   /**
    * Scans params as condition/value pairs for one slice. A TRUE condition yields its value unless
    * an earlier null was seen; the first null fixes the result as null and stops the scan when
    * relevance is null, otherwise scanning goes on to mark later pairs. Example: [FALSE, a, null,
    * b, TRUE, c] gives null and marks every entry except a.
    */
   public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance)
   {
      int len = params.length;
      boolean foundConclusion = false;
      
      Object conclusion = null;
      int idx = 0;
      while(idx < len) {
         Relevance.setRelevance(relevance, idx, startDate, endDate);
         Object v = params[idx];
         if(v == Boolean.TRUE) {
            Relevance.setRelevance(relevance, idx + 1, startDate, endDate);
            if(!foundConclusion) {
               conclusion = params[idx + 1];
            }
            break;
         }
         else if(v == null) {
            Relevance.setRelevance(relevance, idx + 1, startDate, endDate);
            if(!foundConclusion) {
               foundConclusion = true;
               conclusion = null;
               if(relevance == null) {
                  break;
               }
            }
         }
         else if(v == Uncertain.INSTANCE) {
            // Uncertain ends the scan. After an earlier null condition the result stays null.
            if(foundConclusion || isHeuristicRule()) {
              //heuristic rules should never infer the Uncertain value
              conclusion = null;
            }
            else {
              conclusion = Uncertain.INSTANCE;
            }
            break;
         }
         idx = idx + 2;
      }
      return conclusion;
   }

   public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
   {
      int idx;
      EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);

      int count = m_Conditions.size();
      Relevance[] relevance = Relevance.create(2 * count + 2);
      // With ALL flags every expression is reported as always relevant, and nothing is evaluated.
      if(reporter.getFlags() == BackwardChainFlags.ALL) {
         for(idx = 0; idx < count; idx++)
         {
            m_Conditions.get(idx).backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
            m_Values.get(idx).backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
         }
         if(m_FalseValue != null) {
            m_FalseValue.backwardChain(ctx, instance, reporter, Relevance.ALWAYS);
         }
         return;
      }
      
      Object[] params = new Object[2 * count + 2];
      boolean foundConclusion = false;
      int trueConclusionIndex = -1;
      for(idx = 0; idx < count; idx++) {
         // Every condition is evaluated, but a row value only when its condition is TRUE; the
         // other value slots stay null.
         params[idx * 2] = ExpressionUtils.checkedEvaluate(ctx, m_Conditions.get(idx), instance);
         Object conditionValue = params[idx * 2];
         if(conditionValue == Boolean.TRUE) {
            params[idx * 2 + 1] = ExpressionUtils.checkedEvaluate(ctx, m_Values.get(idx), instance);
            // trueConclusionIndex is the first TRUE row only if no earlier condition was null or
            // uncertain, since those end the table first; otherwise it stays -1 and no row tags
            // are merged.
            if(!foundConclusion) {
               trueConclusionIndex = idx;
               foundConclusion = true;
            }
         }
         else if(conditionValue == null || conditionValue == Uncertain.INSTANCE){
            foundConclusion = true;
         }
      }
      // The false value closes the list as a pair with a TRUE condition, as in think; it is the
      // deciding row only when no condition was TRUE, null or uncertain.
      params[count * 2] = Boolean.TRUE;
      if(m_FalseValue != null) {
         params[count * 2 + 1] = ExpressionUtils.checkedEvaluate(ctx, m_FalseValue, instance);
         if(!foundConclusion) {
            trueConclusionIndex = count;
            foundConclusion = true;
         }
      }
      // Fills relevance for each slot, with this object's evaluateSlice as the slice evaluator.
      TemporalEvaluation.backwardChainWithSlices(instance, ruleRelevance, params, (YearMonthDay)null, this, relevance);
      for(idx = 0; idx < count; idx++)
      {
         if(idx == trueConclusionIndex) {
            reporter.mergRuleTags(m_ValuesRuleTags.get(idx));
         }
         ExpressionEvaluation.backwardChain(ctx, m_Conditions.get(idx), instance, reporter,relevance[idx * 2]);
         ExpressionEvaluation.backwardChain(ctx, m_Values.get(idx), instance, reporter, relevance[idx * 2 + 1]);
      }
      if(m_FalseValue != null) {
         // idx equals count after the loop, so this is the false value's slot, 2 * count + 1.
         ExpressionEvaluation.backwardChain(ctx, m_FalseValue, instance, reporter, relevance[idx * 2 + 1]);
         if(count == trueConclusionIndex) {
            reporter.mergRuleTags(m_FalseValueRuleTags);
         }
      }
   }
   public void visitExpressions(ExpressionVisitor visitor, Object arg)
   {
      int nCount = m_Conditions.size();
      for(int i=0;i<nCount;i++) {
         Expression condition = m_Conditions.get(i);
         Expression value = m_Values.get(i);
         
         visitor.visitExpression(condition, arg);
         visitor.visitExpression(value,arg);
      }

      if(m_FalseValue != null) {
         visitor.visitExpression(m_FalseValue, arg);
      }
   }

   /**
    * Turns the table into a RuleLookupValue when every row, up to the first constant TRUE
    * condition, compares the same attribute reference with a text constant using operator code 1
    * and concludes a constant, and no row or false value carries rule tags. Example: rows x
    * against 'A' giving 5 and x against 'B' giving 7, with false value 0, become a lookup from A
    * to 5 and B to 7, otherwise 0. Any other shape returns this unchanged.
    */
   public AbstractAttributeRule optimise()
   {
      ExpressionAttributeRef lookupAttrRef = null;
      RuleLookupValue lookupRule = null;
      Object alternativeValue = getLookupValue(m_FalseValue);
   
      for(int i=0;i<m_Conditions.size();i++)
      {
         if(!RuleTagCollection.isEmpty(m_ValuesRuleTags.get(i)))
         {
            return this;
         }
   
         // A constant TRUE row acts as the otherwise branch: its value replaces the false value
         // and later rows are never examined.
         if(m_Conditions.get(i) == PremiseConstant.TRUE_VALUE)
         {
            alternativeValue = getLookupValue(m_Values.get(i));
            break;
         }
   
         if(!(m_Conditions.get(i) instanceof PremiseCompare))
         {
            return this;
         }
   
         PremiseCompare comparison = (PremiseCompare)m_Conditions.get(i);
         if(comparison.getOp() != 1 ||
            !(comparison.getChild(0) instanceof ExpressionAttributeRef) ||
            !(comparison.getChild(1) instanceof ExpressionTextConstant))
         {
            return this;
         }
   
         ExpressionAttributeRef attrRef = (ExpressionAttributeRef)comparison.getChild(0);
         // The first comparison fixes the attribute; later rows must refer to an equivalent one.
         if(lookupAttrRef == null)
         {
            lookupAttrRef = attrRef;
            lookupRule = new RuleLookupValue(m_Attribute,attrRef);
         }
         else if(!lookupAttrRef.isEquivalent(attrRef))
         {
            return this;
         }
   
         Object concludedValue = getLookupValue(m_Values.get(i));
         if(concludedValue == null)
         {
            return this;
         }
         if(lookupRule != null)
         {
            Object lookupValue = ((ExpressionTextConstant)comparison.getChild(1)).getValue();
            lookupRule.addValue(lookupValue,concludedValue);
         }
      }
   
      // No comparison rows were found, for example when the first row is the constant TRUE.
      if(lookupRule == null)
      {
         return this;
      }
   
      // The otherwise value must itself be a constant, so a table with no false value or a
      // computed one keeps its row form.
      if(alternativeValue == null || !RuleTagCollection.isEmpty(m_FalseValueRuleTags))
      {
         return this;
      }
   
      lookupRule.setOtherwiseValue(alternativeValue);
      return lookupRule;
   }
   
   /**
    * Returns the constant that a value expression stands for, or null when it is not one of the
    * handled constant forms; callers treat null as not optimisable.
    */
   private static Object getLookupValue(Expression expression)
   {
      if(expression instanceof ExpressionNumberConstant)
      {
         return ((ExpressionNumberConstant)expression).getValue();
      }
      else if(expression instanceof ExpressionTextConstant)
      {
         return ((ExpressionTextConstant)expression).getValue();
      }
      else if(expression instanceof PremiseConstant)
      {
         return ((PremiseConstant)expression).getValue();
      }
      else if(expression instanceof ExpressionUncertain)
      {
        return Uncertain.INSTANCE;
      }
      else if(expression instanceof ExpressionUnaryNumericCurrency)
      {
         ExpressionUnaryNumericCurrency unaryExpr = (ExpressionUnaryNumericCurrency)expression;
         Object innerValue = getLookupValue(((ExpressionUnaryNumericCurrency)expression).getChildExpression());
         if(innerValue == null)
         {
            return null;
         }
         // The currency wrapper is folded by applying it directly to the inner constant, with no
         // entity instance.
         return unaryExpr.evaluateSliceNonConditional(null,new Object[]{innerValue});
      }
      else
      {
         return null;
      }
   }
   
   public String toString()
   {
      StringBuffer buffer = new StringBuffer(120);
      
      buffer.append("RuleTableValue { Entity = ");
      buffer.append(m_Entity);
      buffer.append(" ; attribute = ");
      buffer.append(m_Attribute);
   
      int count = m_Conditions.size();
      for(int i=0;i<count;i++) {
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
