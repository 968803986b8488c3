package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.Internals;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.List;

/**
 * This class is used as a base class where the context for evaluating an expression causes a relationship
 * context to be traversed - thereby picking up one or more instances of the child entity. Other arbitrary
 * expressions exist as part of this aggregate expression structure at the same level as the dot expression;
 * these non-relationship expressions are evaluated on the source instance, while the relationship
 * sub-expressions are evaluated once per relationship target instance.
 */
public abstract class ExpressionWithRelationship implements Expression, SliceEvaluator {
    /**
     * Values evaluated on the source instance; they fill the first slots of the expanded parameter
     * array.
     */
    protected final Expression[] m_NonRelationshipExpressions;
    protected final EntityExpression m_EntityExpression;
    /**
     * Evaluated once per relationship target, in a context scoped to that target.
     */
    protected final Expression[] m_RelationshipSubExpressions;
    /**
     * May be null; it is passed unchanged into each target's nested evaluation context.
     */
    protected final String m_ScopeId;

    public ExpressionWithRelationship(EntityExpression entityExpression, Expression subExpression) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, entityExpression, new Expression[] {subExpression}, null);
    }

    public ExpressionWithRelationship(EntityExpression entityExpression, Expression subExpression,
            String scopeId) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, entityExpression, new Expression[] {subExpression}, scopeId);
    }

    public ExpressionWithRelationship(EntityExpression entityExpression, Expression subExpression1,
            Expression subExpression2) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, entityExpression, new Expression[] {subExpression1, subExpression2},
                null);
    }

    public ExpressionWithRelationship(EntityExpression entityExpression, Expression subExpression1,
            Expression subExpression2, String scopeId) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, entityExpression, new Expression[] {subExpression1, subExpression2},
                scopeId);
    }

    public ExpressionWithRelationship(EntityExpression entityExpression, Expression[] subExpressions) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, entityExpression, subExpressions, null);
    }

    public ExpressionWithRelationship(EntityExpression entityExpression, Expression[] subExpressions,
            String scopeId) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, entityExpression, subExpressions, scopeId);
    }

    public ExpressionWithRelationship(Expression[] nonRelationshipExpressions, EntityExpression entityExpression,
            Expression[] relationshipSubExpressions) {
        this(nonRelationshipExpressions, entityExpression, relationshipSubExpressions, null);
    }

    /**
     * All other constructors funnel here. The arrays are stored as given, without a copy, so
     * callers must not modify them afterwards. Either array may be empty, but no element may be
     * null.
     */
    public ExpressionWithRelationship(Expression[] nonRelationshipExpressions, EntityExpression entityExpression,
            Expression[] relationshipSubExpressions, String scopeId) {
        if (nonRelationshipExpressions == null || entityExpression == null || relationshipSubExpressions == null)
            throw new IllegalArgumentException("illegal null parameter");

        for (int i = 0; i < nonRelationshipExpressions.length; i++) {
            if (nonRelationshipExpressions[i] == null)
                throw new NullPointerException("Non-relationship expression " + i + " cannot be null");
        }

        for (int i = 0; i < relationshipSubExpressions.length; i++) {
            if (relationshipSubExpressions[i] == null)
                throw new NullPointerException("Relationship subexpression " + i + " cannot be null");
        }

        m_NonRelationshipExpressions = nonRelationshipExpressions;
        m_EntityExpression = entityExpression;
        m_RelationshipSubExpressions = relationshipSubExpressions;
        m_ScopeId = scopeId;
    }

    @Override
    public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {
        // The parameter layout built here is the one evaluateSlice receives: N non-relationship
        // values, then for each target its flag followed by R sub-expression values.
        EntityInstanceCollection relValue = m_EntityExpression.evaluate(evalContext, instance);
        List<RelationshipTarget> targets = Internals.getPossibleTargets(relValue, instance.getSession(),
                m_EntityExpression.getTargetEntity(), false);
        Object[] p = getExpandedParameters(evalContext, instance, targets);
        boolean[] sliceMask = getExpandedSliceMask(targets.size());
        return TemporalEvaluation.evaluateWithSlices(instance, p, sliceMask, this);
    }

    @Override
    public void backwardChain(EvaluationContext evalContext, EntityInstance instance,
            BackwardChainReporter reporter, Relevance expressionRelevance) {
        EntityInstanceCollection relValue = m_EntityExpression.evaluate(evalContext, instance);
        List<RelationshipTarget> targets = Internals.getPossibleTargets(relValue, instance.getSession(),
                m_EntityExpression.getTargetEntity(), true);
        int idx;    // current parameter index
        Relevance[] relevance = null;   // relevance array, computed from sub-expressions
        Object[] p;

        // Under ALL no relevance is computed, so every sub-expression is chained with
        // Relevance.ALWAYS. Otherwise the relevance array has exactly the expanded parameter
        // layout.
        if (reporter.getFlags() != BackwardChainFlags.ALL) {
            // Evaluate the expanded parameters and compute their relevance over the temporal slices
            p = getExpandedParameters(evalContext, instance, targets);
            boolean[] sliceMask = getExpandedSliceMask(targets.size());
            relevance = Relevance.create(p.length);
            TemporalEvaluation.backwardChainWithSlices(instance, expressionRelevance, p, sliceMask, this, relevance);
            idx = 0;
        }
        else {
            idx = 0;
        }

        // Process the non-relationship parameters on the way
        for (int i = 0; i < m_NonRelationshipExpressions.length; i++, idx++) {
            // relevance[idx] walks the same slots as the expanded parameters, so idx must advance
            // in step with getExpandedParameters.
            Relevance itemRelevance = (relevance == null ? Relevance.ALWAYS : relevance[idx]);

            if (itemRelevance.hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE) {
                m_NonRelationshipExpressions[i].backwardChain(evalContext, instance, reporter, itemRelevance);
            }
        }

        // Backward chain into the relationship
        EntityInstance[] targetInstances = new EntityInstance[targets.size()];
        for (int i = 0; i < targets.size(); i++)
            targetInstances[i] = targets.get(i).instance;

        Relevance[] targetRelevance = null;
        if (reporter.getFlags() != BackwardChainFlags.ALL) {
            targetRelevance = new Relevance[targetInstances.length];
            if (relevance != null) {
                // Each target occupies its flag slot plus R sub-expression slots. After the
                // non-relationship loop, idx points at the first target's flag. For example, with
                // N=1 and R=2, the flags for targets 0, 1 and 2 sit at 1, 4 and 7.
                int relevancePerInstance = m_RelationshipSubExpressions.length + 1;
                for (int i = 0; i < targetRelevance.length; i++)
                    targetRelevance[i] = relevance[idx + (relevancePerInstance * i)];
            }
        }
        m_EntityExpression.backwardChainTargets(evalContext, instance, reporter, expressionRelevance, targetInstances,
                targetRelevance);

        // Process the relationship parameters on the way
        for (RelationshipTarget target : targets) {
            // Relationship sub-expressions are chained against the target instance, not the source
            // instance.
            EvaluationContext targetContext = new EvaluationContext(evalContext, m_ScopeId, target.instance);
            // Skips the target flag slot; the flag's relevance was handed to backwardChainTargets
            // above.
            idx++;

            for (int i = 0; i < m_RelationshipSubExpressions.length; i++, idx++) {
                Relevance itemRelevance = (relevance == null ? Relevance.ALWAYS : relevance[idx]);

                if (itemRelevance.hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE)
                    m_RelationshipSubExpressions[i].backwardChain(targetContext, target.instance, reporter,
                        itemRelevance);
            }
        }

        // Sanity checks
        if (relevance != null && idx != relevance.length)
            throw new IllegalStateException("Should have processed all of the parameters at this point");
    }

    @Override
    public abstract byte getValueType();

    @Override
    public abstract Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
            Object[] params, Relevance[] relevance);

    /**
     * Slice mask for overriding in concrete classes.
     * @return mask indicating which of the sub-expressions participate in a temporal context.
     */
    public boolean[] getTemporalSliceMask() {
        // A subclass mask is indexed with the N non-relationship entries first and then R
        // relationship entries, so it needs at least N+R entries.
        return null;
    }

    /**
     * Return the expanded temporal slice mask - effectively, the concatenation of the non-relationship
     * parameter temporal mask with the relationship parameter temporal mask many times over.
     * @param instanceCount the number of relationship targets instances.
     * @return combined slice mask
     */
    protected boolean[] getExpandedSliceMask(int instanceCount) {
        boolean[] sliceMask = getTemporalSliceMask();
        int idx;

        // With no subclass mask there is nothing to expand, so null is passed through.
        if (sliceMask == null)
            return null;

        idx = 0;
        int expandedLength = m_NonRelationshipExpressions.length + ((1 + m_RelationshipSubExpressions.length) *
                instanceCount);
        boolean[] expandedSliceMask = new boolean[expandedLength];
        for (int i = 0; i < m_NonRelationshipExpressions.length; i++)
            expandedSliceMask[idx++] = sliceMask[i];

        // The relationship part of the subclass mask is repeated once per target, in target order.
        for (int i = 0; i < instanceCount; i++) {
            // The target flag slot comes first in each target block and may vary over time.
            expandedSliceMask[idx++] = true;
            for (int j = 0; j < m_RelationshipSubExpressions.length; j++)
                expandedSliceMask[idx++] = sliceMask[m_NonRelationshipExpressions.length + j];
        }
        return expandedSliceMask;
    }

    /**
     * Evaluate the parameters associated with this aggregate and return the expanded parameter array.
     * The array consists of the non-relationship parameters and then, for each relationship target, its
     * target flag followed by the relationship parameters evaluated in the nested context of that target.
     * @param evalContext is the scoped evaluation context
     * @param instance is the instance to evaluate on
     * @param targetInstances is a list of relationship target instances
     * @return the combined array of parameters.
     */
    protected Object[] getExpandedParameters(EvaluationContext evalContext, EntityInstance instance,
            List<RelationshipTarget> targetInstances) {
        int idx = 0;

        // For example, 1 non-relationship expression, 2 relationship sub-expressions and 3 targets
        // give 1 + 3*3 = 10 slots.
        int expandedLength = m_NonRelationshipExpressions.length + ((1 + m_RelationshipSubExpressions.length) *
                targetInstances.size());
        Object[] values = new Object[expandedLength];

        for (int i = 0; i < m_NonRelationshipExpressions.length; i++, idx++)
            values[idx] = m_NonRelationshipExpressions[i].evaluate(evalContext, instance);

        for (RelationshipTarget target : targetInstances) {
            // The flag comes first within each target block; combineSelectors, combineRelevance
            // and backwardChain all rely on that position.
            values[idx++] = target.isTarget;
            EvaluationContext targetContext = new EvaluationContext(evalContext, m_ScopeId, target.instance);

            for (int i = 0; i < m_RelationshipSubExpressions.length; i++, idx++)
                values[idx] = m_RelationshipSubExpressions[i].evaluate(targetContext, target.instance);
        }

        if (idx != values.length)
            throw new IllegalStateException("Value array should have been fully populated");

        return values;
    }

    /**
     * Merge each target's relationship selector into the condition sub-expression at the provided index
     * (via AND), optionally negating the condition first. The selector slots are dropped from the result.
     * @param params set of parameters to modify
     * @param conditionIndex is the specific index of the condition expression to combine.
     * @param negateCondition indicates that the condition should be negated before being combined.
     * @return a modified array of parameters
     */
    protected Object[] combineSelectors(Object[] params, int conditionIndex, boolean negateCondition) {
        // Reverses the expanded length. For example, with N=1 and R=2, a 10-element array holds
        // (10-1)/3 = 3 targets, and the result has 10-3 = 7 elements.
        int instanceCount = (params.length - m_NonRelationshipExpressions.length) /
                (m_RelationshipSubExpressions.length + 1);
        Object[] mergedParams = new Object[params.length - instanceCount];
        int sourceIndex = 0;
        int mergedIndex = 0;

        for (int i = 0; i < m_NonRelationshipExpressions.length; i++)
            mergedParams[mergedIndex++] = params[sourceIndex++];

        while (sourceIndex < params.length) {
            Object relationshipSelector = params[sourceIndex++];
            for (int i = 0; i < m_RelationshipSubExpressions.length; i++) {
                Object param = params[sourceIndex];
                // conditionIndex counts within a target's relationship sub-expressions (0..R-1).
                // If it is outside that range, no merge happens and the selectors are simply
                // dropped.
                if (i == conditionIndex) {
                    if (negateCondition)
                        param = PremiseNot.evaluate(param);
                    // The selector gates the condition, so a non-target instance cannot satisfy
                    // it.
                    param = PremiseAndOr.and(relationshipSelector, param);
                }
                mergedParams[mergedIndex++] = param;
                sourceIndex++;
            }
        }

        if (sourceIndex != params.length || mergedIndex != mergedParams.length)
            throw new IllegalStateException("Should have reached the end of both arrays");

        return mergedParams;
    }

    /**
     * Build the relevance array matching the layout produced by {@link #combineSelectors}: the selector
     * slots are dropped and the condition slot of every target gets a fresh relevance, while the other
     * slots share the incoming relevance.
     * @param relevance incoming set of parameter relevance
     * @param conditionIndex is the specific index of the condition expression to reset
     * @return a merged relevance array, or null if no relevance was provided
     */
    protected Relevance[] combineRelevance(Relevance[] relevance, int conditionIndex) {
        if (relevance == null)
            return null;

        // Uses the same instance-count arithmetic as combineSelectors, so the output lines up slot
        // for slot with the merged parameters.
        int instanceCount = (relevance.length - m_NonRelationshipExpressions.length) /
                (m_RelationshipSubExpressions.length + 1);
        Relevance[] mergedRelevance = new Relevance[relevance.length - instanceCount];
        int sourceIndex = 0;
        int mergedIndex = 0;

        for (int i = 0; i < m_NonRelationshipExpressions.length; i++)
            mergedRelevance[mergedIndex++] = relevance[sourceIndex++];

        while (mergedIndex < mergedRelevance.length) {
            // Skips the selector slot, which has no counterpart in the merged layout.
            sourceIndex++;
            for (int i = 0; i < m_RelationshipSubExpressions.length; i++) {
                // The condition slot gets a fresh relevance; the other slots are shared
                if (i == conditionIndex)
                    mergedRelevance[mergedIndex] = new Relevance();
                else
                    mergedRelevance[mergedIndex] = relevance[sourceIndex];
                sourceIndex++;
                mergedIndex++;
            }
        }

        return mergedRelevance;
    }

    /**
     * Map the relevance of each combined condition slot (see {@link #combineSelectors}) back onto the
     * relationship selector and the condition of the original, uncombined parameters.
     * @param params the set of original parameter values (used to compute the boolean AND)
     * @param conditionIndex is the specific index of the condition expression to merge (on all instances)
     * @param negateCondition negates the conditional value when calculating the AND
     * @param combinedRelevance the merged relevance
     * @param relevance the original (pre-merge) relevance to update
     */
    protected void extractSelectorRelevance(Object[] params, int conditionIndex, boolean negateCondition,
            Relevance[] combinedRelevance, Relevance[] relevance) {
        // The original layout steps R+1 per target and the combined layout steps R. Both start
        // after the N non-relationship slots.
        int extractIndex = m_NonRelationshipExpressions.length;    // Next parameter to extract
        int combinedIndex = m_NonRelationshipExpressions.length;   // Next combined slot to read

        while (combinedIndex < combinedRelevance.length) {
            Object relationshipSelector = params[extractIndex];
            Object instanceSelector = params[extractIndex + 1 + conditionIndex];
            if (negateCondition)
                instanceSelector = PremiseNot.evaluate(instanceSelector);
            Relevance relationshipSelectorRelevance = relevance[extractIndex];
            Relevance instanceSelectorRelevance = relevance[extractIndex + 1 + conditionIndex];
            Relevance combinedSelectorRelevance = combinedRelevance[combinedIndex + conditionIndex];

            // Nothing is pushed back when the combined condition was not relevant in any range.
            if (combinedSelectorRelevance.hasRelevance()) {
                // Re-running the AND over the combined slot's range lets it decide which of the
                // selector and the condition carried the result, and record relevance only on
                // those.
                PremiseAndOr.evaluateSlice(1, combinedSelectorRelevance.getStartDate(),
                        combinedSelectorRelevance.getEndDate(),
                        new Object[] { relationshipSelector, instanceSelector },
                        new Relevance[] { relationshipSelectorRelevance, instanceSelectorRelevance });
            }

            extractIndex += m_RelationshipSubExpressions.length + 1;
            combinedIndex += m_RelationshipSubExpressions.length;
        }

        if (extractIndex != relevance.length || combinedIndex != combinedRelevance.length)
            throw new IllegalStateException("Should have reached the end of both arrays");
    }

    @Override
    public void acceptChildren(ExpressionVisitor visitor, Object arg) {
        // Non-relationship expressions are visited outside the relationship; only the relationship
        // sub-expressions are bracketed by enter/leave, matching the scope they are evaluated in.
        for (int i = 0; i < m_NonRelationshipExpressions.length; i++)
            visitor.visitExpression(m_NonRelationshipExpressions[i], arg);
        m_EntityExpression.enterRelationship(visitor, arg);
        for (int i = 0; i < m_RelationshipSubExpressions.length; i++)
            visitor.visitExpression(m_RelationshipSubExpressions[i], arg);
        m_EntityExpression.leaveRelationship(visitor, arg);
    }

}
