/*
 * Sorts the instances produced by a source entity expression by one or more sort expressions, each
 * evaluated with the scope id bound to the instance being sorted. Evaluation first collects every
 * true target with its array of sort values. It then sorts with a comparator that also records
 * whether any compared value was uncertain or unknown, and those flags choose between an empty
 * uncertain list, null and the sorted list. Backward chaining covers the source and then every
 * sort expression for each possible target. Visitors see the source relationship and each sort
 * expression.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.EntityInstanceList;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.engine.Internals;
import com.oracle.determinations.engine.Uncertain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntitySortExpression implements EntityExpression {

	public static class SortParameter {
		public final Expression expression;
		public final boolean ascending;
		public SortParameter(Expression expr, boolean ascending) {
			this.expression = expr;
			this.ascending = ascending;
		}
	}

	private EntityExpression m_InstancesExpresion;
	private String m_ScopeId;
	/**
	 * Order matters: earlier parameters take priority and later ones only break ties.
	 */
	private SortParameter[] m_SortParameters;

	public EntitySortExpression(
		EntityExpression instanceExpr, String scopeId,
		SortParameter... criteria
	) {
		m_InstancesExpresion = instanceExpr;
		m_ScopeId = scopeId;
		m_SortParameters = criteria;
	}

	@Override
	public EntityInstanceCollection evaluate(EvaluationContext evalContext, EntityInstance instance) {
		EntityInstanceCollection sourceInstances = m_InstancesExpresion.evaluate(evalContext, instance);
		// A null collection or null completeness means the source is unknown, so the sorted result
		// is unknown too.
		if (sourceInstances == null || sourceInstances.isComplete() == null) {
			// No targets - also unknown
			return null;
		}
		if (sourceInstances.isComplete() == Uncertain.INSTANCE) {
			return new EntityInstanceList(new EntityInstance[0], Uncertain.INSTANCE);
		}
		List<EntityInstance> instances = new ArrayList<EntityInstance>();
		final Map<EntityInstance, Object[]> instanceValues = new HashMap<EntityInstance, Object[]>();
		for (EntityInstance targetInst : sourceInstances.trueTargets()) {
			instances.add(targetInst);
			// A child context binds m_ScopeId to this target, so sort expressions that resolve
			// that scope see the instance being ranked.
			EvaluationContext instanceCtx = new EvaluationContext(evalContext, m_ScopeId, targetInst);
			Object[] values = new Object[m_SortParameters.length];
			for (int i=0; i<m_SortParameters.length; ++i) {
				values[i] = m_SortParameters[i].expression.evaluate(instanceCtx, targetInst);
			}
			instanceValues.put(targetInst, values);
		}
		// Sort
		final boolean[] isUnknown = new boolean[] { false };
		final boolean[] isUncertain = new boolean[] { false };
		Collections.sort(instances, new Comparator<EntityInstance>() {
			@Override
			public int compare(EntityInstance o1, EntityInstance o2) {
				Object[] v1 = instanceValues.get(o1);
				Object[] v2 = instanceValues.get(o2);
				for (int i=0; i<v1.length; ++i) {
					if (v1[i] == Uncertain.INSTANCE || v2[i] == Uncertain.INSTANCE) {
						isUncertain[0] = true;
						// Shouldn't really make a difference what we're returning
						return (v1[i] == v2[i]? 0 : (v1[i] == Uncertain.INSTANCE? -1 : 1));
					}
					if (v1[i] == null || v2[i] == null) {
						isUnknown[0] = true;
						// Shouldn't really make a difference what we're returning
						return (v1[i] == v2[i]? 0 : (v1[i] == null? -1 : 1));
					}
					int cmp = ExpressionUtils.compare(v1[i], v2[i]);
					if (cmp != 0) {
						// Example with two parameters, the first ascending and the second
						// descending: values [1, a] and [1, b] tie on the first, then a compares
						// below b, and the negated result puts [1, b] first.
						return (m_SortParameters[i].ascending? cmp : -cmp);
					}
				}
				return 0;
			}
		});
		// Uncertain is checked before unknown, so a sort that hit both returns the uncertain empty
		// list. With fewer than two instances compare is never called, so neither flag can be set.
		if (isUncertain[0]) {
			return new EntityInstanceList(new EntityInstance[0], Uncertain.INSTANCE);
		}
		if (isUnknown[0]) {
			return null;
		}
		return new EntityInstanceList(instances, Boolean.TRUE);
	}

	@Override
	public void backwardChain(EvaluationContext evalContext,
			EntityInstance instance, BackwardChainReporter reporter,
			Relevance expressionRelevance) {
		// The source is chained before it is evaluated for the list of possible targets.
		m_InstancesExpresion.backwardChain(evalContext, instance, reporter, expressionRelevance);
		EntityInstanceCollection sourceInstances = m_InstancesExpresion.evaluate(evalContext, instance);
		List<RelationshipTarget> targets = Internals.getPossibleTargets(sourceInstances, instance.getSession(),
			m_InstancesExpresion.getTargetEntity(), false
		);
		for (RelationshipTarget target : targets) {
			EvaluationContext targetCtx = new EvaluationContext(evalContext, m_ScopeId, target.instance);
			for (SortParameter param : m_SortParameters) {
				param.expression.backwardChain(targetCtx, target.instance, reporter, expressionRelevance);
			}
		}
	}

	@Override
	public void backwardChainTargets(EvaluationContext evalContext,
			EntityInstance instance, BackwardChainReporter reporter,
			Relevance expressionRelevance, EntityInstance[] items,
			Relevance[] itemRelevance) {
		m_InstancesExpresion.backwardChainTargets(evalContext, instance, reporter, expressionRelevance, items, itemRelevance);
	}

	@Override
	public void enterRelationship(ExpressionVisitor visitor, Object arg) {
		m_InstancesExpresion.enterRelationship(visitor, arg);
		for (SortParameter param : m_SortParameters) {
			visitor.visitExpression(param.expression, arg);
		}
	}

	@Override
	public void leaveRelationship(ExpressionVisitor visitor, Object arg) {
		m_InstancesExpresion.leaveRelationship(visitor, arg);
	}

	@Override
	public Entity getTargetEntity() {
		return m_InstancesExpresion.getTargetEntity();
	}

}
