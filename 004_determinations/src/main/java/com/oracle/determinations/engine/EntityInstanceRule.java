/*
 * Infers which instances of a relationship's target entity a source instance is related to, and
 * creates or reuses those target instances under the right containing instance. Each option added
 * through addOption pairs a boolean condition with an identity expression. think evaluates every
 * option against a source instance, merges the conditions of options that share an identity, and
 * stores the result as an EntityInstanceList with a completeness value. For a containment
 * relationship, targets that are no longer wanted are deleted. The backward-chain methods walk the
 * same options to report which expressions bear on the inferred identifying attribute, on the
 * relationship, or on its symmetric relationship. setScopeId must be called before any evaluation
 * for the scope to be used in the EvaluationContext objects that are built.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.PremiseAndOr;
import com.oracle.determinations.engine.eval.RelationshipTarget;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EntityInstanceRule extends AbstractRule
{
	/**
	 * The concluded relationship. Its source entity is the entity this rule runs on, and its
	 * target entity is the inferred entity whose instances are created and whose identifying
	 * attribute is set.
	 */
	private final Relationship   m_Relationship;
	/**
	 * Options are kept in the order they were added. That order decides the order of identities,
	 * and so of instances, in the relationship value that think builds.
	 */
	private final List<EntityInstanceRuleOption> m_Options  = new ArrayList<EntityInstanceRuleOption>();
	/**
	 * Stays null until setScopeId is called, and is passed to every EvaluationContext this rule
	 * creates.
	 */
	private       String         m_ScopeId  = null;


	public EntityInstanceRule( Relationship relationship )
	{
		super( relationship.getSourceEntity() );
		m_Relationship = relationship;

		// think creates target instances as children of a containing instance, so a containment
		// relationship is accepted only from parent to child.
		if( m_Relationship.isContainmentRelationship() && !m_Relationship.isPrimaryDirection() )
			throw new IllegalArgumentException( "Can only infer the containment relationships in the primary direction (ie. parent to child)" );

		if( m_Relationship.getTargetEntity().getIdentifyingAttribute() == null )
			throw new IllegalArgumentException( "An inferred entity must have an identifying attribute" );

		// Walks up from the source entity until it reaches the inferred entity's parent. For
		// example, if the source is a grandchild of that parent, the loop takes two steps; if the
		// source is the parent itself, it takes none. This guarantees that think can always find
		// the containing instance by walking up from a source instance. A target entity with no
		// parent is always rejected, because the walk reaches null first.
		Entity inferrableEntity = m_Relationship.getTargetEntity();
		Entity containingEntity = m_Relationship.getSourceEntity();
		while( containingEntity != inferrableEntity.getParentEntity() )
		{
			containingEntity = containingEntity.getParentEntity();
			if ( containingEntity == null )
				throw new IllegalArgumentException( "Entity cannot be inferred from this context" );
		}
	}


	public Relationship getConcludingRelationship()
	{
		return m_Relationship;
	}


	@Override
	public List<Object> getProvedObjects()
	{
		List<Object> provedObjects = new ArrayList<Object>();

		provedObjects.add( m_Relationship );

		Entity inferredEntity = m_Relationship.getTargetEntity();
		provedObjects.add( inferredEntity.getIdentifyingAttribute() );

		provedObjects.add( m_Relationship.getTargetEntity() );

		return Collections.unmodifiableList( provedObjects );
	}


	/**
	 * Set the scope ID used when evaluating the expressions of this rule.
	 * @param scopeId
	 *            The scope ID.
	 */
	public void setScopeId( final String scopeId )
	{
		m_ScopeId = scopeId;
	}


	@Override
	public void think( Session session, List<EntityInstance> instances )
	{
		// For a containment relationship, the target entity's collected state is updated after the
		// base processing. Dirty entities and relationships are then processed once, at the end,
		// after any per-instance work.
		super.think( session, instances );

		// start off with a clean slate.
		if ( m_Relationship.isContainmentRelationship() )
			session.updateEntityCollected( m_Relationship.getTargetEntity() );

		session.processDirtyEntitiesAndRelationships();
	}


	@Override
	protected void think( EntityInstance instance )
	{
		// containing entity instance
	    EntityInstance containingInstance = instance;
        // Climbs from the source instance to the instance of the inferred entity's parent. The
        // constructor's check ensures this ancestor entity exists, so the loop ends. New targets
        // are created under this instance.
        while ( containingInstance.getEntity() != m_Relationship.getTargetEntity().getParentEntity() )
        {
            containingInstance = containingInstance.getContainingEntityInstance();
        }

        // now - add stuff...
	    Session session = containingInstance.getSession();
		Entity inferredEntity = m_Relationship.getTargetEntity();
		Attribute definingAttr = m_Relationship.getTargetEntity().getIdentifyingAttribute();
		// The context is built on the source instance, not the containing one, so expressions are
		// evaluated relative to the source.
		EvaluationContext ctx = new EvaluationContext( null, m_ScopeId, instance );
		   // Map from an identity value to its condition, kept with the identities in order.
		List<Object> orderedValues = new ArrayList<Object>();
		// Example: the options (true, "A"), (false, "B") and (unknown, "A") give orderedValues
		// ["A"]. "A" maps to the OR of true and unknown. "B" never appears, because false options
		// are skipped before they are recorded.
		Map<Object,Object> referencedValues = new HashMap<Object, Object>();
		for( EntityInstanceRuleOption option : m_Options )
		{
			Object condition = option.conditionExpression.evaluate( ctx, instance );
			Object identity = option.identityExpression.evaluate( ctx, instance );
			// A temporal condition or identity aborts the whole evaluation. No partial result is
			// stored.
			if ( condition instanceof TemporalValue || identity instanceof TemporalValue )
				throw new IllegalArgumentException( "Time-based reasoning is not supported with inferred entity instances" );
			if ( Boolean.FALSE.equals(condition) )
				continue;
			// When an identity repeats, its conditions are combined with PremiseAndOr.or, and it
			// keeps the position where it first appeared.
			if ( referencedValues.containsKey( identity ) )
			{
				// need to perform a logical "or" between conditions here...
				Object existingCondition = referencedValues.get( identity );
				condition = PremiseAndOr.or( existingCondition, condition );
			}
			else
			{
				orderedValues.add( identity );
			}
			referencedValues.put( identity, condition );
		}

		Set<EntityInstance> instances = new HashSet<EntityInstance>();
		List<EntityInstance> orderedInstances = new ArrayList<EntityInstance>();
		// Starts as TRUE (the list is known to be complete). An unknown condition, or a true
		// condition with an unknown identity, sets it to null, and null is never overwritten.
		// Uncertainty only lowers TRUE to Uncertain. Example: the sequence TRUE, Uncertain, null
		// ends as null; Uncertain after null stays null.
		Object completeness = Boolean.TRUE;
		for( Object identity : orderedValues )
		{
	        Object condition = referencedValues.get( identity );
			// Only a true condition yields an instance. A true condition whose identity is unknown
			// or uncertain affects only completeness.
			if ( Boolean.TRUE.equals( condition ) )
			{
			    if ( identity == null )
				{
					completeness = null;
				}
				else if ( identity == Uncertain.INSTANCE )
				{
					if ( completeness != null )
						completeness = Uncertain.INSTANCE;
				}
				else
				{
					// now... does this entity instance already exist?
					EntityInstance targetInstance = findExistingInstance(containingInstance,inferredEntity,identity);
					if ( targetInstance == null )
					{
                        targetInstance = session.createEntityInstanceInternal(inferredEntity,containingInstance);
                        definingAttr.inferValue( targetInstance, identity );
					}
					// Different identity objects can compare equal to the same existing child. The
					// set drops such repeats, while the list keeps the first-seen order.
					if ( instances.add(targetInstance) )
						orderedInstances.add( targetInstance );
				}
			}
			else if ( condition == null )
			{
				completeness = null;
			}
			else if ( condition == Uncertain.INSTANCE )
			{
				if( completeness != null )
					completeness = Uncertain.INSTANCE;
			}
		}

		// For containment, any current true target that is not in the newly derived set is
		// deleted. The targets are collected first, so deletion does not happen while the
		// relationship's targets are being iterated.
		if ( m_Relationship.isContainmentRelationship() )
		{
		    // delete existing stuff lying around that we no longer want.
		    List<EntityInstance> targetsToRemove = new ArrayList<EntityInstance>();
	        for ( EntityInstance targetInst : m_Relationship.iterateTrueTargets( instance ) )
	        {
	            if ( !instances.contains(targetInst) )
	                targetsToRemove.add(targetInst);
	        }
	        for ( int i=0; i<targetsToRemove.size(); i++ )
	        {
	            session.deleteEntityInstanceInternal( targetsToRemove.get(i) );
	        }
		}

		// A null completeness is stored as OTHER_TARGETS_POSSIBLE.
		if( completeness == null )
			completeness = EntityInstanceList.OTHER_TARGETS_POSSIBLE;
		EntityInstanceList relInst = new EntityInstanceList(orderedInstances,completeness);
		// The relationship is set only when the new list differs from the current value, so an
		// unchanged result leaves the instance untouched.
		if( !relInst.isEquivalent(instance.getRelationshipValue(m_Relationship)) )
		    instance.setRelationship(m_Relationship, relInst);
	}


	/**
	 * Scans the children of the given entity under parentInstance and returns the first whose
	 * identifying value compares equal to identityValue, or null if none does. Children whose
	 * identifying value is unknown or uncertain are never matched.
	 */
	private static EntityInstance findExistingInstance( EntityInstance parentInstance, Entity entity, Object identityValue )
	{
		for( EntityInstance childEntityInstance : parentInstance.getChildren(entity))
		{
			Object currentIdentifyingValue = entity.getIdentifyingAttribute().getValue( childEntityInstance );
			if ( currentIdentifyingValue != null && currentIdentifyingValue != Uncertain.INSTANCE )
			{
				if ( ExpressionUtils.compare(currentIdentifyingValue,identityValue) == 0 )
					return childEntityInstance;
			}
		}
		// couldn't find it
		return null;
	}


	/**
	 * Both checks run before the option is stored, so an option with an incompatible identity type
	 * or a non-boolean condition is never added.
	 */
	public void addOption( EntityInstanceRuleOption option )
	{
		Entity inferredEntity = m_Relationship.getTargetEntity();
		Attribute identityAttribute = inferredEntity.getIdentifyingAttribute();

		if( !AttributeType.isCompatible(identityAttribute.getValueType(), option.identityExpression.getValueType() ) )
			throw new IllegalArgumentException( "Inferred entity instance identity is not compatible with the identifying attribute of the inferred entity" );

		// value type 1 is boolean
		if ( option.conditionExpression.getValueType() != 1 )
			throw new IllegalArgumentException( "Condition for inferred entity instance should be boolean" );

		m_Options.add( option );
	}


	@Override
	public void backwardChain( EntityInstance backwardChainInstance, BackwardChainReporter reporter, Relevance ruleRelevance )
	{
		if ( backwardChainInstance.getEntity() == m_Relationship.getTargetEntity() )
		{
			Object backwardChainValue = m_Relationship.getTargetEntity().getIdentifyingAttribute().getValue(backwardChainInstance);
			Relationship revRelationship = m_Relationship.getSymmetricRelationship();
			int nCount = m_Options.size();
			List<RelationshipTarget> possibleSources = revRelationship.getPossibleTargets( backwardChainInstance, false );
			for ( RelationshipTarget possibleSource : possibleSources )
		    {
				EntityInstance evalInstance = possibleSource.instance;
		        EvaluationContext ctx = new EvaluationContext( null, m_ScopeId, evalInstance );
		        for ( int i=0; i<nCount; i++ )
		        {
		            EntityInstanceRuleOption option = m_Options.get(i);
		            // With the ALL flag, both expressions of every option are chained without
		            // being evaluated.
		            if ( reporter.getFlags() == BackwardChainFlags.ALL )
		            {
                        option.conditionExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                        option.identityExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
		            }
		            else
		            {
    	                Object identity = option.identityExpression.evaluate( ctx, evalInstance );
    	                Object condition = option.conditionExpression.evaluate( ctx, evalInstance );
    	                // The identity being sought is unknown, so only options that could still
    	                // produce it are chained: those whose condition is not false and whose
    	                // identity is itself unknown or uncertain.
    	                if ( backwardChainValue == null )
    	                {
    	                    if ( !Boolean.FALSE.equals(condition) && ( identity == null || identity == Uncertain.INSTANCE ) )
    	                    {
                                option.conditionExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                                option.identityExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
    	                    }
    	                }
    	                else
    	                {
    	                    // The identity is known, so only an option that already produces
    	                    // exactly this identity under a true condition is chained.
    	                    if ( identity != null && identity != Uncertain.INSTANCE )
    	                    {
    	                        if ( ExpressionUtils.compare(identity,backwardChainValue) == 0 )
    	                        {
    	                            if ( Boolean.TRUE.equals(condition) )
    	                            {
                                        option.conditionExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                                        option.identityExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
    	                            }
    	                        }
    	                    }
    	                }
		            }
		        }
		    }
		}
		else
		{
		    throw new IllegalArgumentException( "cannot backward chain this value - this rule only infers the identifying attribute of an inferred entity instance" );
		}
	}


	@Override
	public void backwardChainRelationship( EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance )
	{
	    RuleTagCollection ruleTags = null;

	    if ( relationship == m_Relationship )
	    {
            // containing entity instance
            EntityInstance containingInstance;
            // A hypothetical instance has no real container, so the session's hypothetical
            // instance of the inferred entity's parent is used instead.
            if ( instance.isHypothetical() )
            {
                containingInstance = instance.getSession().getHypotheticalEntityInstance( m_Relationship.getTargetEntity().getParentEntity() );
            }
            else
            {
                containingInstance = instance;
                while ( containingInstance.getEntity() != m_Relationship.getTargetEntity().getParentEntity() )
                {
                    containingInstance = containingInstance.getContainingEntityInstance();
                }
            }

            // now - add stuff...
            EvaluationContext ctx = new EvaluationContext( null, m_ScopeId, instance );
            int nCount = m_Options.size();
            for ( int i=0; i<nCount; i++ )
            {
                EntityInstanceRuleOption option = m_Options.get(i);
                if ( reporter.getFlags() == BackwardChainFlags.ALL )
                {
                    option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                    option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                }
                else
                {
                    Object condition = option.conditionExpression.evaluate( ctx, instance );
                    // A true condition makes both expressions relevant, and the option's identity
                    // rule tags are merged in.
                    if ( Boolean.TRUE.equals(condition) )
                    {
                        option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        ruleTags = RuleTagCollection.merge( ruleTags, option.identityRuleTags );
                    }
                    else if ( Boolean.FALSE.equals(condition) )
                    {
                        option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                    }
                    else
                    {
                        // need to backward chaining into identity here - could tell us the condition is true already
                        // (ie. if the target entity instance already exists)
                        Object identity = option.identityExpression.evaluate( ctx, instance );
                        if ( identity != null && identity != Uncertain.INSTANCE )
                        {
                            EntityInstance existingInstance = findExistingInstance( containingInstance, m_Relationship.getTargetEntity(), identity );
                            // If a child with this identity already exists and is a TRUE target of
                            // the instance, the condition cannot change the outcome, so only the
                            // identity is chained.
                            if ( existingInstance == null || m_Relationship.isTarget( instance, existingInstance ) != Boolean.TRUE )
                                option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                            option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        }
                        else
                        {
                            // cannot infer stuff from unknown
                            option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                            option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        }
                    }
                }
            }
	    }
	    else if ( relationship == m_Relationship.getSymmetricRelationship() )
	    {
	        // we need to get all potential source instances here 
	        Entity inferredSourceEntity = m_Relationship.getTargetEntity();
	        Entity targetEntity = m_Relationship.getSourceEntity();
	        Object identity = m_Relationship.getTargetEntity().getIdentifyingAttribute().getValue( instance );
	        
	        // Example: if the inferred entity's parent P contains C, and C contains the source
	        // entity S, the chain is [P→C, C→S], ordered from the top down.
	        List<Relationship> chainList = getContainmentRelationshipChain(inferredSourceEntity.getParentEntity(),targetEntity);
	        List<EntityInstance>   possibleTargetInstances = new ArrayList<EntityInstance>();
	        // The search starts from the inferred instance's container, or from the session's
	        // hypothetical parent instance when the inferred instance is hypothetical.
	        if ( instance.isHypothetical() )
	        {
	            EntityInstance hypotheticalParent = instance.getSession().getHypotheticalEntityInstance( inferredSourceEntity.getParentEntity() );
	            possibleTargetInstances.add( hypotheticalParent );
	        }
	        else
	           possibleTargetInstances.add( instance.getContainingEntityInstance() );
	        // follow the parents up until we're there.
	        for ( Relationship currentContainmentRel : chainList )
	        {
	            List<EntityInstance> nextInstances = new ArrayList<EntityInstance>();
	            boolean complete = true;
	            // At each level, the containment relationship is backward chained for every
	            // current parent, and its known children are collected. If any parent's children
	            // are not fully known, the session's hypothetical instance of the next entity is
	            // added to cover the ones that are not yet known.
	            for ( EntityInstance currentParent : possibleTargetInstances )
	            {
	                currentContainmentRel.backwardChainInternal(currentParent, reporter, false, false, ruleRelevance, null);
	                nextInstances.addAll( currentContainmentRel.getKnownTargets(currentParent) );
	                if ( !currentContainmentRel.isKnown( currentParent ) )
	                    complete = false;
	            }   
	            if ( !complete )
	                nextInstances.add( instance.getSession().getHypotheticalEntityInstance( currentContainmentRel.getTargetEntity()) );
	            possibleTargetInstances = nextInstances;
	        }
	        
	        int nCount = m_Options.size();
	        for ( EntityInstance targetInstance : possibleTargetInstances )
	        {
	            EvaluationContext ctx = new EvaluationContext( null, m_ScopeId, targetInstance );
	            for ( int i=0; i<nCount; i++ )
	            {
	                EntityInstanceRuleOption option = m_Options.get(i);
	                Object currentIdentity = option.identityExpression.evaluate( ctx, targetInstance );
	                // An option is considered when either identity is unknown or uncertain, or
	                // when the two identities compare equal. It is then chained unless its
	                // condition is false.
	                if ( identity == null || identity == Uncertain.INSTANCE || currentIdentity == null || currentIdentity == Uncertain.INSTANCE ||
	                        ExpressionUtils.compare(identity,currentIdentity) == 0 )
	                {
	                    Object currentCondition = option.conditionExpression.evaluate( ctx, targetInstance );
	                    if ( !Boolean.FALSE.equals(currentCondition) )
	                    {
	                        option.conditionExpression.backwardChain(ctx, targetInstance, reporter, ruleRelevance);
	                        option.identityExpression.backwardChain(ctx, targetInstance, reporter, ruleRelevance);
	                    }
	                }
	            }
	        }
	    }
	    else
	    {
	        throw new IllegalArgumentException( "this rule does not prove this relationship" );
	    }
	    
	    // Receives the tags merged from options with a true condition, or null when none were
	    // merged.
	    reporter.mergRuleTags( ruleTags );
	}

	   /**
	    * Builds the containment chain from sourceEntity down to targetEntity by walking up from
	    * the target and inserting each step at the front. sourceEntity must be targetEntity or one
	    * of its ancestors. Equal entities give an empty list.
	    */
	   private static List<Relationship> getContainmentRelationshipChain( Entity sourceEntity, Entity targetEntity )
	    {
	        List<Relationship> chain = new ArrayList<Relationship>( 5 );
	        while ( targetEntity != sourceEntity )
	        {
	            chain.add( 0, targetEntity.getContainingRelationship() );
	            targetEntity = targetEntity.getParentEntity();
	        }
	        return chain;
	    }


	@Override
	public void visitExpressions( ExpressionVisitor visitor, Object arg )
	{
		int nCount = m_Options.size();
		for( int i=0; i<nCount; i++ )
		{
			EntityInstanceRuleOption option = m_Options.get(i);
			visitor.visitExpression( option.conditionExpression, arg );
			visitor.visitExpression( option.identityExpression, arg );
		}
	}


}
