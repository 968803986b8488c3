package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

/**
 * Scope select expressions are used to select/traverse into different scopes (rather than instances).
 * These expressions
 * have a single sub-expression which must be evaluated with respect to a specific scope
 * (the scope is obtained from the {@link EvaluationContext context} using a scope id).
 *
 */
public final class ExpressionScopeSelect implements Expression
{


   /**
    * Creates a new scope selection expression for the specified scope id
    * and sub-expression.
    *
    * @param scopeId the scope id where the sub-expression must be
    *                evaluated.
    * @param subExpr the sub-expression to evaluate with respect to
    *                a different scope.
    */
   public ExpressionScopeSelect (String scopeId, Expression subExpr)
   {
      // Both arguments are required here because evaluation and backward chaining use them without
      // further checks.
      if (scopeId == null)
         throw new IllegalArgumentException ("ScopeId cannot be null");

      if (subExpr == null)
         throw new IllegalArgumentException ("Sub-expression of scope select cannot be null");

      m_ScopeRef = scopeId;
      m_SubExpr  = subExpr;
   }


   /**
    * enterScope and leaveScope bracket the visit so the visitor sees the child from the selected
    * scope.
    */
   public void acceptChildren(ExpressionVisitor visitor, Object arg)
   {
      visitor.enterScope(arg);              // stand at scope ...
      visitor.visitExpression(m_SubExpr, arg); // use the value right there
      visitor.leaveScope(arg);              // and then leave scope
   }


   public void backwardChain(EvaluationContext evalContext,
                             EntityInstance    instance,
                             BackwardChainReporter   bcReporter,
                             Relevance         expressionRelevance)
   {
      // Lookup must match evaluate. With a context, the scope comes from it. Without one, only a
      // global scope id resolves, through the instance's session, so instance must then be
      // non-null.
      final EntityInstance scope;
      if (evalContext != null)
         scope = evalContext.getScopeInstance(m_ScopeRef);
      else if (EvaluationContext.isGlobalScopeId(m_ScopeRef))
         scope = instance.getSession().getGlobalEntityInstance();
      else
         scope = null;

      if (scope == null)
         throw new IllegalStateException ("Could not find scope instance");

      // The child chains against the selected scope instance, not the caller's instance.
      m_SubExpr.backwardChain(evalContext, scope, bcReporter, expressionRelevance);
   }


   public Object evaluate(EvaluationContext evalContext, EntityInstance instance)
   {
      final EntityInstance scope;
      if (evalContext != null)
         scope = evalContext.getScopeInstance(m_ScopeRef);
      else if (EvaluationContext.isGlobalScopeId(m_ScopeRef))
         scope = instance.getSession().getGlobalEntityInstance();
      else
         scope = null;

      // An unresolved scope is an error, never an unknown result.
      if (scope == null)
         throw new IllegalStateException ("Could not find scope instance");

      // The child is evaluated against the scope instance, so the caller's instance plays no
      // further part.
      return m_SubExpr.evaluate(evalContext, scope);
   }


   /**
    * Always returns the same value type as the sub-expression of scope selection.
    *
    * @return the value type of the sub-expression
    */
   public byte getValueType()
   {
      return m_SubExpr.getValueType();
   }


   public String toString ()
   {
      return "ExpressionScopeSelect { subExpr = " + m_SubExpr +
                                   " ; scopeId = " + m_ScopeRef + " }";
   }


   // ======================================================================
   // Private Members
   // ======================================================================

   private final String m_ScopeRef;
   private final Expression m_SubExpr;

}
