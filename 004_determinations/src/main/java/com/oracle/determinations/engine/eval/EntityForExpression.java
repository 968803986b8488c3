/*
 * Evaluates a FOR EACH expression. A relationship expression picks targets, and the value
 * expression is evaluated in a child EvaluationContext that binds the target under m_ScopeId.
 * Evaluation requires exactly one true target; none or more than one makes the result uncertain.
 * backwardChain reports the relationship and then the value expression for each possible target.
 * evaluateSlice applies the same single-true rule to (condition, value) pairs over one date range
 * and marks relevance on the pairs that decided the outcome.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.EntityInstanceList;
import com.oracle.determinations.engine.Internals;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.List;

/*
 * This class represents For expressions, such as:
 *  "x FOR EACH y"
 */
public final class EntityForExpression implements EntityExpression {
	private EntityExpression m_RelationshipExpression;
	/**
	 * Scope name under which each target instance is bound in the child context.
	 */
	private String m_ScopeId;
	private EntityExpression m_ValueExpression;

	public EntityForExpression(EntityExpression relationship,
			EntityExpression subexpression, String scopeId) {
		m_RelationshipExpression = relationship;
		m_ValueExpression = subexpression;
		m_ScopeId = scopeId;
	}

	@Override
	public EntityInstanceCollection evaluate(EvaluationContext ctx, EntityInstance contextEntity) {
		EntityInstanceCollection relValue = m_RelationshipExpression.evaluate(ctx, contextEntity);
		// An unknown relationship makes the whole result unknown (null).
		if ((relValue == null) || (relValue.isComplete() == null))
			return null;
		// An incomplete relationship result makes the value uncertain before any target is
		// evaluated.
		if (relValue.isComplete() == Uncertain.INSTANCE)
			return EntityInstanceList.UNCERTAIN_VALUE;

		boolean anyTrue = false;
		EntityInstanceCollection value = null;
		// Only one pass completes: a second true target returns uncertain at once. So targets {A}
		// evaluate the value for A, while {A, B} return uncertain without evaluating B.
		for (EntityInstance targetInst : relValue.trueTargets()) {
			if (anyTrue)
				return EntityInstanceList.UNCERTAIN_VALUE;

			anyTrue = true;
			// The child context binds the target under m_ScopeId, and the value expression is
			// evaluated against it.
			EvaluationContext targetContext = new EvaluationContext(ctx, m_ScopeId, targetInst);
			value = m_ValueExpression.evaluate(targetContext, targetInst);
		}

		// With no true targets the result is uncertain, not unknown.
		return anyTrue ? value : EntityInstanceList.UNCERTAIN_VALUE;
	}

	@Override
	public void backwardChain(EvaluationContext ctx, EntityInstance contextInstance
	                         , BackwardChainReporter reporter
	                         , Relevance expressionRelevance ) {
		// The relationship is chained first, and then evaluated again to list the targets whose
		// value expressions are chained.
		m_RelationshipExpression.backwardChain(ctx, contextInstance, reporter, expressionRelevance);
		List<RelationshipTarget> targets = Internals.getPossibleTargets(m_RelationshipExpression.evaluate(ctx, contextInstance),
				contextInstance.getSession(), m_RelationshipExpression.getTargetEntity(), false);

		for (RelationshipTarget target : targets) {
			// Each possible target gets its own child context, so the value expression is chained
			// once per target with that target bound under m_ScopeId.
			EvaluationContext targetContext = new EvaluationContext(ctx, m_ScopeId, target.instance);
			m_ValueExpression.backwardChain(targetContext, target.instance, reporter, expressionRelevance);
		}
	}

	@Override
	public void backwardChainTargets(EvaluationContext ctx
	                               , EntityInstance owner
	                               , BackwardChainReporter reporter
	                               , Relevance expressionRelevance
	                               , EntityInstance[] resultItems
	                               , Relevance[] resultItemsRelevance) {
		// Builds one fresh Relevance by merging the expression's relevance and every entry of
		// resultItemsRelevance, then chains with that combined value.
		Relevance combinedRelevance = new Relevance();
		combinedRelevance.mergeRelevance(expressionRelevance);

		for (Relevance currentRelevance : resultItemsRelevance)
			combinedRelevance.mergeRelevance(currentRelevance);

		backwardChain(ctx, owner, reporter, combinedRelevance);
	}

	@Override
	public void enterRelationship(ExpressionVisitor visitor, Object context) {
		// The value expression is visited inside the relationship, and leaveRelationship undoes
		// the two in reverse order so the visitor calls stay nested.
		m_RelationshipExpression.enterRelationship(visitor, context);
		m_ValueExpression.enterRelationship(visitor, context);
	}

	@Override
	public void leaveRelationship(ExpressionVisitor visitor, Object context) {
		m_ValueExpression.leaveRelationship(visitor, context);
		m_RelationshipExpression.leaveRelationship(visitor, context);
	}

	// params holds (condition, value) pairs
	public Object evaluateSlice(EntityInstance contextInstance,
			                        YearMonthDay startDate,
			                        YearMonthDay endDate,
			                        Object[] params,
			                        Relevance[] relevance) {
		// Even indexes of params hold conditions and odd indexes hold values, with relevance
		// indexed in parallel when it is non-null; an empty params array gives uncertain.
		if (params.length == 0)
			return Uncertain.INSTANCE;

		boolean anyUncertain = false;
		boolean anyUnknown = false;

		boolean anyTrue = false;
		boolean multipleTrue = false;
		Object trueValue = Uncertain.INSTANCE;

		// A null condition is unknown and Uncertain is uncertain. A TRUE condition records its
		// value, and the last true pair wins. FALSE or any other condition is skipped.
		for (int i = 0; i < params.length; i += 2) {
			if (params[i] == null) {
				anyUnknown = true;
			} else if (params[i] == Uncertain.INSTANCE) {
				anyUncertain = true;
			} else if (Boolean.TRUE.equals(params[i])) {
				trueValue = params[i + 1];
				if (anyTrue)
					multipleTrue = true;
				else
					anyTrue = true;
			}
		}

		// merging of relevance

		// we merge only the things that caused the uncertainty

		if (relevance != null)
			for (int i = 0; i < params.length; i += 2) {

				// cases:
				// 1 anyUncertain -> we merge anything that is Uncertain
				// 2 multipleTrue - we merge anything that is true
				// 3 all else things that are true or null
				if (anyUncertain || multipleTrue) {
					// In the uncertain or multiple-true case, only uncertain conditions are
					// marked, plus true conditions when more than one was true; values are not
					// marked.
					if (params[i] == Uncertain.INSTANCE)
						relevance[i].setRelevance(startDate, endDate);
					else if (multipleTrue && Boolean.TRUE.equals(params[i]))
						relevance[i].setRelevance(startDate, endDate);
				} else {
					// Otherwise a true condition marks both itself and its value, an unknown
					// condition marks only itself, and false conditions are not marked.
					if (Boolean.TRUE.equals(params[i])) {
						relevance[i].setRelevance(startDate, endDate);
						relevance[i + 1].setRelevance(startDate, endDate);
					}
					else if (params[i] == null)
						relevance[i].setRelevance(startDate, endDate);
				}
			}

		// Uncertain or multiple true outranks unknown, which outranks a single true value. So
		// [TRUE, 5, null, 7] gives null and marks relevance 0, 1 and 2, [TRUE, 5, FALSE, 7] gives
		// 5, [TRUE, 5, TRUE, 7] gives uncertain, and all FALSE falls through to the initial
		// uncertain trueValue.
		if (anyUncertain || multipleTrue)
			return Uncertain.INSTANCE;

		if (anyUnknown)
	     return null;

	   return trueValue;
	}

	@Override
	public Entity getTargetEntity() {
		// The target entity comes from the value expression, not from the relationship.
		return m_ValueExpression.getTargetEntity();
	}

	@Override
	public String toString() {
		return "EntityForExpression { relationship = " + m_RelationshipExpression + ", subexpression = " + m_ValueExpression + " }";
	}
}
