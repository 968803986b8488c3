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

/**
 * <p>The rule that infers relationships to entity instances that must exist,
 * such as the entity instances in a foreign key relationship, where the
 * target entity can only be externally queried and does not exist in the
 * same entity model</p>
 * 
 */
public class ExternalEntityInstanceRule extends AbstractRule
{
    /**
     * <p>The inferred entity instance</p>
     */
    private final Entity m_InstantiatedEntity;


    /**
     * <p>The query parameters</p>
     */
    private final Expression[] m_Parameters;


    /**
     * <p>The scope Id of the rule</p>
     */
    private String m_ScopeId;


    /**
     * <p>The relationship to the entity</p>
     */
    private Relationship m_Relationship;


    /**
     * <p>Creates a new external entity instance rule</p>
     *
     * @param instantiatedEntity the entity to be instantiated
     * @param queryParameters the query parameters
     */
    public ExternalEntityInstanceRule(Entity instantiatedEntity, Expression[] queryParameters)
    {
        // The rule runs over parent instances of the instantiated entity.
        super(instantiatedEntity.getParentEntity());
        m_InstantiatedEntity = instantiatedEntity;
        m_Relationship = instantiatedEntity.getContainingRelationship();
        // Value type 2 is text
        if (m_InstantiatedEntity.getIdentifyingAttribute() == null || m_InstantiatedEntity.getIdentifyingAttribute().getValueType() != AttributeType.TEXT)
        {
            throw new IllegalArgumentException("Externally inferred instances must have an identifying attribute of type text: " + m_InstantiatedEntity);
        }
        m_Parameters = queryParameters;
    }


    /**
     * <p>Returns the entity proved by the instantiated entity rule</p>
     *
     * @return the instantiated entity
     */
    public Entity getConcludingEntity()
    {
        return m_InstantiatedEntity;
    }


    @Override
    public List<Object> getProvedObjects()
    {
        return Arrays.asList(m_InstantiatedEntity, m_Relationship);
    }


    /**
     * <p>Sets the scope for options appearing in the rule</p>
     *
     * @param scopeId
     *           the ID of the option in the scope or <code>null</code>
     *           if the rule is global
     */
    public void setScopeId(String scopeId)
    {
        m_ScopeId = scopeId;
    }


    /**
     * Empty on purpose: all work happens in the batch think, so one query covers every dirty
     * parent.
     */
    @Override
    protected void think(EntityInstance parentInstance)
    {
        // This is a special rule because of a requirement to batch query results
    }


    @Override
    public int think(Session session, List<EntityInstance> instances)
    {
        int thinkCount = 0;
        int ruleId = getID();
        ExternalEntityHandler handler = session.getExternalEntityHandler();
        // Without a handler, dirty flags are only cleared. No instances are created or deleted,
        // but collection state is still updated below.
        if (handler == null)
        {
            // The session does not have a handler for external entities
            for (EntityInstance instance : instances)
            {
                if (instance.isDirty(ruleId))
                {
                    instance.clearDirty(ruleId);
                }
            }
        }
        else
        {
            // Builds a list of dirty instances and query parameters
            int icount = instances.size();
            List<EntityInstance> dirtyInstances = new ArrayList<>(icount);
            List<Object[]> parameterSets = new ArrayList<>(icount);
            for (EntityInstance instance : instances)
            {
                if (instance.isDirty(ruleId))
                {
                    ++thinkCount;

                    // Computes the parameter values in the instance context
                    EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
                    Object[] paramValues = new Object[m_Parameters.length];
                    for (int i = 0; i < m_Parameters.length; i++)
                    {
                        paramValues[i] = m_Parameters[i].evaluate(ctx, instance);
                    }

                    // Adds the parameter values to the list of values for the query
                    dirtyInstances.add(instance);
                    parameterSets.add(paramValues);

                    // Marks as not dirty
                    instance.clearDirty(ruleId);
                }
            }

            // Queries the external entity
            int dirtyCount = dirtyInstances.size();
            if (dirtyCount > 0)
            {
                // Performs the query over this set of instances and parameter values
                List<ExternalEntitySet> batchResult = handler.getExternalInstances(m_InstantiatedEntity.getName(), dirtyInstances, parameterSets);

                // Processes the result of the query
                for (int i = 0; i < dirtyCount; i++)
                {
                    processExternalEntitySet(dirtyInstances.get(i), session, batchResult.get(i));
                }
            }
        }
        session.updateEntityCollected(m_InstantiatedEntity);
        session.processDirtyEntitiesAndRelationships();

        return thinkCount;
    }


    /**
     * <p>Processes the external entity set for one parent entity instance</p>
     *
     * @param parentInstance the parent entity instance
     * @param session the session
     * @param result the result of the query
     */
    private void processExternalEntitySet(EntityInstance parentInstance, Session session, ExternalEntitySet result)
    {
        // A null list yields no instances: every existing child is deleted and the relationship
        // becomes empty with the result's completeness.
        String[] definingAttrVals = result.getIdentifyingAttrVals();

        // Queries the existing instances of the entity
        Map<Object, EntityInstance> existingInstances = new HashMap<>();
        Attribute identAttr = m_InstantiatedEntity.getIdentifyingAttribute();
        for (EntityInstance existingInst : parentInstance.getChildren(m_InstantiatedEntity))
        {
            Object value = identAttr.getValue(existingInst);
            // Keyed by identifying value. A later child with the same value replaces an earlier
            // one in the map.
            existingInstances.put(value, existingInst);
        }

        Set<EntityInstance> newInstances = new HashSet<>();
        List<EntityInstance> orderedInstances = new ArrayList<>();
        if (definingAttrVals != null)
        {
            // For each returned entity instance, either find an existing one 
            // or create a new one
            for (String identity : definingAttrVals)
            {
                // Only null is rejected. Identities are strings here, so there is no uncertain
                // value to test.
                if (identity == null)
                {
                    throw new IllegalArgumentException("unknown and uncertain are illegal identity values for entity instances");
                }

                // Ensures that the target entity instance exists
                EntityInstance instance = existingInstances.get(identity);
                if (instance == null)
                {
                    // Create a new instance of the inferred entity
                    instance = session.createEntityInstanceInternal(m_InstantiatedEntity, parentInstance);
                    instance.getEntity().getIdentifyingAttribute().inferValue(instance, identity);
                }
                if (newInstances.add(instance))
                {
                    orderedInstances.add(instance);
                }
            }
        }

        // Deletes any other instance that is not referenced in this context
        for (EntityInstance oldInstance : parentInstance.getChildren(m_InstantiatedEntity))
        {
            if (!newInstances.contains(oldInstance))
            {
                session.deleteEntityInstanceInternal(oldInstance);
            }
        }

        // Marks items to be populated
        session.markEntitiesToPopulate(newInstances);

        // Sets the value of the relationship
        EntityInstanceList newRelationshipValue = new EntityInstanceList(orderedInstances, result.getCompleteness());
        // An equivalent result leaves the stored relationship value untouched.
        if (!newRelationshipValue.isEquivalent(parentInstance.getRelationshipValue(m_Relationship)))
        {
            parentInstance.setRelationship(m_Relationship, newRelationshipValue);
        }
    }


    @Override
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
    {
    }


    @Override
    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
    {
        // Visit all the parameters
        EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
        // The query parameters are the only expressions, so they are all that can affect the
        // result.
        for (int i = 0; i < m_Parameters.length; i++)
        {
            m_Parameters[i].backwardChain(ctx, instance, reporter, ruleRelevance);
        }
    }


    @Override
    public void visitExpressions(ExpressionVisitor visitor, Object arg)
    {
        // Visits all the parameters
        for (int i = 0; i < m_Parameters.length; i++)
        {
            visitor.visitExpression(m_Parameters[i], arg);
        }
    }
}
