package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.EntityInstanceList;
import com.oracle.determinations.engine.Internals;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.List;

/**
 * Represents an expression that consists of retrieving an expression's value
 * for the target of a relationship.
 */
public final class EntityForExpression
    implements EntityExpression
{
    private EntityExpression m_RelationshipExpression;
    private EntityExpression m_ValueExpression;
    private String m_ScopeId;
    
    /**
     * Creates a new instance.
     * 
     * @param   relationship        The expression for the relationship.
     * @param   subexpression       The expression.
     * @param   scopeId             The scope identifier of the subexpression.
     */
    public EntityForExpression(EntityExpression relationship, 
            EntityExpression subexpression, String scopeId)
    {
        m_RelationshipExpression = relationship;
        m_ValueExpression = subexpression;
        m_ScopeId = scopeId;
    }
    
    @Override
    public EntityInstanceCollection evaluate(EvaluationContext evalContext, EntityInstance instance)
    {
        // Compute the value for this relationship
        EntityInstanceCollection relValue = m_RelationshipExpression.evaluate(evalContext, instance);
        // A null relationship value, or a completeness of null, means the relationship is not
        // known yet, so the caller gets null rather than a value.
        if (relValue == null || relValue.isComplete() == null)
        {
            // Cannot return a value because it is not yet ready
            return null;
        }
        if (relValue.isComplete() == Uncertain.INSTANCE)
        {
            // Cannot return a value because this could be valid for multiple
            // targets
            return EntityInstanceList.UNCERTAIN_VALUE;
        }
        
        // Return the value of the subexpression when applied to the target if 
        // and only if there is a single target for this value that is true
        boolean anyTrue = false;
        EntityInstanceCollection value = null;
        // Only a single true target yields a value. With no true targets the last line returns
        // UNCERTAIN_VALUE. A second true target returns UNCERTAIN_VALUE at once, without
        // evaluating the subexpression for it.
        for (EntityInstance targetInst : relValue.trueTargets())
        {
            if (anyTrue)
            {
                return EntityInstanceList.UNCERTAIN_VALUE;
            }
            anyTrue = true;
            
            // The subexpression runs in a child context that binds m_ScopeId to the target, not in
            // the caller's context.
            EvaluationContext targetContext = new EvaluationContext(evalContext, 
                    m_ScopeId, targetInst);
            value = m_ValueExpression.evaluate(targetContext, targetInst);
        }
        return (anyTrue) ? value : EntityInstanceList.UNCERTAIN_VALUE;
    }
    
    @Override
    public void backwardChain(EvaluationContext evalContext, EntityInstance instance,
            BackwardChainReporter reporter, Relevance expressionRelevance)
    {
        // Compute the value for this relationship
        m_RelationshipExpression.backwardChain(evalContext, instance, reporter, 
                expressionRelevance);
        // Targets are derived from the relationship's value after the relationship has been
        // backward chained above, so that call must stay first.
        List<RelationshipTarget> targets = Internals.getPossibleTargets(
                m_RelationshipExpression.evaluate(evalContext, instance), 
                instance.getSession(), m_RelationshipExpression.getTargetEntity(), false);
        
        // Backward chain the value for all calculated targets
        for (RelationshipTarget target : targets)
        {
            EvaluationContext targetContext = new EvaluationContext(evalContext,
                    m_ScopeId, target.instance);
            m_ValueExpression.backwardChain(targetContext, target.instance, 
                    reporter, expressionRelevance);
        }
    }
    
    @Override
    public void backwardChainTargets(EvaluationContext evalContext, EntityInstance instance, 
            BackwardChainReporter reporter,  Relevance expressionRelevance,
            EntityInstance[] items, Relevance[] itemRelevance)
    {
        // Merge the relevance of the given expression and the given items to
        // form a set of expression relevance for backward chaining
        Relevance combinedRelevance = new Relevance();
        // The items themselves are not used; only their relevance widens the relevance passed to
        // backwardChain.
        combinedRelevance.mergeRelevance(expressionRelevance);
        for (Relevance currentRelevance : itemRelevance)
        {
            combinedRelevance.mergeRelevance(currentRelevance);
        }
        
        // Backward chain this expression using the combined relevance
        backwardChain(evalContext, instance, reporter, combinedRelevance);
    }
    
    @Override
    public void enterRelationship(ExpressionVisitor visitor, Object arg)
    {
        // Entering visits the relationship before the value, and leaving visits them in reverse,
        // so visitor callbacks nest.
        m_RelationshipExpression.enterRelationship(visitor, arg);
        m_ValueExpression.enterRelationship(visitor, arg);
    }
    
    @Override
    public void leaveRelationship(ExpressionVisitor visitor, Object arg)
    {
        m_ValueExpression.leaveRelationship(visitor, arg);
        m_RelationshipExpression.leaveRelationship(visitor, arg);
    }
    
    /**
     * Params come in pairs: an even index holds a target's condition and the next odd index holds
     * that target's value, and relevance uses the same indexes. Examples: [TRUE, 5, FALSE, 7]
     * gives 5, [TRUE, 5, TRUE, 7] gives Uncertain, [TRUE, 5, null, 7] gives null, and [FALSE, 5]
     * gives Uncertain because trueValue keeps its initial value.
     */
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, 
            YearMonthDay endDate, Object[] params, Relevance[] relevance)
    {
        if (params.length == 0)
        {
            return Uncertain.INSTANCE;
        }
        
        boolean anyUncertain = false;
        boolean anyUnknown = false;
        boolean anyTrue = false;
        boolean multipleTrue = false;
        Object trueValue = Uncertain.INSTANCE;
        for (int i = 0; i < params.length; i += 2)
        {
            if (params[i] == null)
            {
                anyUnknown = true;
            }
            else if (params[i] == Uncertain.INSTANCE)
            {
                anyUncertain = true;
            }
            else if (Boolean.TRUE.equals(params[i]))
            {
                // trueValue is returned only when exactly one condition is true, so overwriting it
                // on a second true match does not reach the result.
                trueValue = params[i + 1];
                if (anyTrue)
                {
                    multipleTrue = true;
                }
                else
                {
                    anyTrue = true;
                }
            }
        }
        
        // Compute relevance for all values
        // If any are uncertain or there are multiple true values then the
        // relevance for all values consists of those that are uncertain or 
        // those that are T else the relevance is for that value being T
        if (relevance != null)
        {
            for (int i = 0; i < params.length; i += 2)
            {
                // In the uncertain or multiple-true case only condition slots are marked, never
                // value slots.
                if (anyUncertain || multipleTrue)
                {
                    if ((params[i] == Uncertain.INSTANCE) ||
                            (multipleTrue && Boolean.TRUE.equals(params[i])))
                    {
                        relevance[i].setRelevance(startDate, endDate);
                    }
                }
                else
                {
                    if (Boolean.TRUE.equals(params[i]))
                    {
                        relevance[i].setRelevance(startDate, endDate);
                        relevance[i + 1].setRelevance(startDate, endDate);
                    }
                    else if (params[i] == null)
                    {
                        // An unknown condition is marked relevant, while its value slot is not.
                        relevance[i].setRelevance(startDate, endDate);
                    }
                }
            }
        }
        
        // The result of taking the value of this expression for the item 
        // only if T is uncertain if there are any uncertain /or/ if there  
        // are multiple true, unknown if there are any unknown, or the value 
        // of the true item otherwise
        return (anyUncertain || multipleTrue) ? Uncertain.INSTANCE : ((anyUnknown) ? null : trueValue); 
    }
    
    @Override
    public Entity getTargetEntity()
    {
        // The target entity is the value expression's, not the relationship's.
        return m_ValueExpression.getTargetEntity();
    }
    
    @Override
    public String toString()
    {
        return "EntityForExpression { relationship = " + m_RelationshipExpression + 
                ", subexpression = " + m_ValueExpression + " }";
    }
}
