/*
 * Fills a child relationship from an external source. Each parent instance marked dirty for this
 * rule has its parameter expressions evaluated, and all such parents go to the session's
 * ExternalEntityHandler in one batch call. Each returned set of identity strings is matched
 * against the existing children by identifying attribute, so children are reused, created or
 * deleted. The parent's relationship is then replaced with the ordered list. Backward chaining and
 * expression visiting walk the same parameter expressions that think evaluates.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExternalEntityInstanceRule extends AbstractRule
{
	private final Entity m_InstantiatedEntity;

	private final Expression[] m_Parameters;

	/**
	 * Scope given to every EvaluationContext built for the parameters; it stays null unless
	 * setScopeId is called before think or backwardChain.
	 */
	private String m_ScopeId;

	private Relationship m_Relationship;

	/**
	 * Throws IllegalArgumentException when the entity has no identifying attribute or that
	 * attribute is not value type 2, because identity strings from the handler are written
	 * straight into it.
	 */
	public ExternalEntityInstanceRule(Entity instantiatedEntity, Expression[] queryParameters)
	{
		super(instantiatedEntity.getParentEntity());
		m_InstantiatedEntity = instantiatedEntity;
		m_Relationship = m_InstantiatedEntity.getContainingRelationship();
		// value type 2 is text
		if (m_InstantiatedEntity.getIdentifyingAttribute() == null ||
		    m_InstantiatedEntity.getIdentifyingAttribute().getValueType() != 2)
			throw new IllegalArgumentException("Externally inferred instances must have an identifying attribute of type text: " +
			                                   m_InstantiatedEntity);
		m_Parameters = queryParameters;
	}

	public Entity getConcludingEntity()
	{
		return m_InstantiatedEntity;
	}

	@Override
	public List<Object> getProvedObjects()
	{
		return Arrays.asList(m_InstantiatedEntity,
		                     m_Relationship);
	}

	public void setScopeId(String scopeId)
	{
		m_ScopeId = scopeId;
	}

	@Override
	protected void think(EntityInstance parentInstance)
	{
	}

	@Override
	public void think(Session session, List<EntityInstance> instances)
	{
		final int ruleId = getID();
		ExternalEntityHandler handler = session.getExternalEntityHandler();
		// With no handler nothing is looked up, but dirty flags are still cleared so these
		// instances are not revisited; the session updates at the end still run.
		if (handler == null)
			for (EntityInstance instance : instances)
			{
				if (instance.isDirty(ruleId))
					instance.clearDirty(ruleId);
			}
		else
		{
			int icount = instances.size();
			// dirtyInstances and parameterSets are parallel lists, and the handler's result at
			// index i is applied to dirtyInstances.get(i).
			List<EntityInstance> dirtyInstances = new ArrayList<>(icount);
			List<Object[]> parameterSets = new ArrayList<>(icount);
			for (EntityInstance instance : instances)
			{
				if (instance.isDirty(ruleId))
				{
					EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
					Object[] paramValues = new Object[m_Parameters.length];
					for (int i = 0; i < m_Parameters.length; i++)
						paramValues[i] = m_Parameters[i].evaluate(ctx, instance);
					dirtyInstances.add(instance);
					parameterSets.add(paramValues);
					instance.clearDirty(ruleId);
				}
			}
			int dirtyCount = dirtyInstances.size();
			// The handler is called only when at least one parent was dirty; an empty or fully
			// clean list skips it.
			if (dirtyCount > 0)
			{
				List<ExternalEntitySet> batchResult = handler.getExternalInstances(m_InstantiatedEntity.getName(),
				                                                                   dirtyInstances,
				                                                                   parameterSets);
				for (int i = 0; i < dirtyCount; i++)
					processExternalEntitySet(dirtyInstances.get(i), session, batchResult.get(i));
			}
		}
		// These run on every path, with or without a handler, so collected state and pending
		// entity and relationship changes are processed after this rule.
		session.updateEntityCollected(m_InstantiatedEntity);
		session.processDirtyEntitiesAndRelationships();
	}

	private void processExternalEntitySet(EntityInstance parentInstance, Session session, ExternalEntitySet result)
	{
		String[] definingAttrVals = result.getIdentifyingAttrVals();
		// Existing children keyed by identifying attribute value; if two children share a value,
		// the later one in getChildren order holds the key.
		Map<Object, EntityInstance> existingInstances = new HashMap<>();
		Attribute identAttr = m_InstantiatedEntity.getIdentifyingAttribute();
		for (EntityInstance existingInst : parentInstance.getChildren(m_InstantiatedEntity))
		{
			Object value = identAttr.getValue(existingInst);
			existingInstances.put(value, existingInst);
		}
		// Example: existing children a and b with result [b, c, b] reuses b, creates c, skips the
		// second b through the set, deletes a, and yields the list [b, c].
		Set<EntityInstance> newInstances = new HashSet<>(); // for determining if an entity was deleted
		List<EntityInstance> orderedInstances = new ArrayList<>();
		// A null identity array means no instances, so every existing child is deleted and the new
		// list is empty.
		if (definingAttrVals != null)
			for (String identity : definingAttrVals)
			{
				if (identity == null)
					throw new IllegalArgumentException("unknown and uncertain are illegal identity values for entity instances");
				EntityInstance instance = existingInstances.get(identity);
				if (instance == null)
				{
					instance = session.createEntityInstanceInternal(m_InstantiatedEntity, parentInstance);
					instance.getEntity().getIdentifyingAttribute().inferValue(instance, identity);
				}
				if (newInstances.add(instance))
					orderedInstances.add(instance);
			}
		for (EntityInstance oldInstance : parentInstance.getChildren(m_InstantiatedEntity))
			if (!newInstances.contains(oldInstance))
				session.deleteEntityInstanceInternal(oldInstance);
		session.markEntitiesToPopulate(newInstances);
		EntityInstanceList newRelationshipValue = new EntityInstanceList(orderedInstances, result.getCompleteness());
		// Reassigned only when isEquivalent reports a difference from the current value; the
		// result's completeness travels with the list.
		if (!newRelationshipValue.isEquivalent(parentInstance.getRelationshipValue(m_Relationship)))
			parentInstance.setRelationship(m_Relationship, newRelationshipValue);
	}

	@Override
	public void backwardChainRelationship(EntityInstance instance,
	                                      Relationship relationship,
	                                      BackwardChainReporter reporter,
	                                      Relevance ruleRelevance)
	{
	}

	@Override
	public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
		for (int i = 0; i < m_Parameters.length; i++)
			m_Parameters[i].backwardChain(ctx, instance, reporter, ruleRelevance);
	}

	@Override
	public void visitExpressions(ExpressionVisitor visitor, Object arg)
	{
		for (int i = 0; i < m_Parameters.length; i++)
			visitor.visitExpression(m_Parameters[i], arg);
	}
}
