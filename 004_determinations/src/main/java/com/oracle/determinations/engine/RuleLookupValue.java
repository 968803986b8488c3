/*
 * Concludes an attribute by evaluating a lookup expression for an instance and mapping its value
 * through a table, falling back to an otherwise value. think evaluates the expression in a context
 * carrying the scope id. It hands the value to temporal slice evaluation, which calls
 * evaluateSlice, and infers the result onto the concluded attribute. Backward chaining and
 * expression visits cover only the lookup expression.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.eval.SliceEvaluator;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.HashMap;
import java.util.Map;

/**
* Rule concluding an attribute by looking up the value of an expression in a table of values,
* falling back to an otherwise value when no entry matches.
*/
final class RuleLookupValue extends AbstractAttributeRule implements SliceEvaluator
{
    private Expression m_LookupExpr;
    /**
     * Keys match by equals and hashCode, so lookup values must compare equal to the expression's
     * results.
     */
    private Map<Object,Object> m_LookupValues = new HashMap<Object, Object>();
    private Object m_OtherwiseValue;
    private String m_ScopeId;

    public RuleLookupValue(Attribute concludedAttr, Expression lookupExpr) {
        super(concludedAttr);
        m_LookupExpr = lookupExpr;
    }

    public void setScopeId(String scopeId) {
        m_ScopeId = scopeId;
    }

    public void setOtherwiseValue(Object value) {
        m_OtherwiseValue = value;
    }

    public void addValue(Object lookup, Object value) {
        // The first value added for a key wins; later entries for the same key are ignored.
        if (m_LookupValues.containsKey(lookup))
            return;

        m_LookupValues.put(lookup, value);
    }

    @Override
    protected void think(EntityInstance instance)
    {
        EvaluationContext ctx = new EvaluationContext( null, m_ScopeId, instance );
        // A one-element parameter array; evaluateSlice reads the lookup value from params[0].
        Object[] params = new Object[] { m_LookupExpr.evaluate(ctx, instance) };
        Object result = TemporalEvaluation.evaluateWithSlices( params, this );
        m_Attribute.inferValue( instance, result );
    }

    @Override
    public void backwardChain( EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance ) {
        EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
        m_LookupExpr.backwardChain(ctx, instance, reporter, ruleRelevance);
    }

    @Override
    public void visitExpressions(ExpressionVisitor visitor, Object arg) {
        visitor.visitExpression(m_LookupExpr, arg);
    }

    @Override
    public Object evaluateSlice( EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance ) {
        // Null and uncertain values are passed through unchanged instead of being looked up or
        // replaced by the otherwise value.
        if (params[0] == null || params[0] == Uncertain.INSTANCE)
            return params[0];

        Object result = m_LookupValues.get(params[0]);
        // A key stored with a null value also yields the otherwise value. With table {1 to "a"}
        // and otherwise "z", input 1 gives "a" and input 2 gives "z".
        return result != null ? result : m_OtherwiseValue;
    }
}
