package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;

/**
 * One option of an inferred-entity rule. Both expressions are required. The rule tags may be null
 * and are reported only when the condition is true.
 */
final class EntityInstanceRuleOption
{
	/**
	 * The identifying value of an inferred entity instance.
	 */
	public final Expression identityExpression;

	/**
	 * The condition of an entity instance. If not true, don't create the entity instance with the given identity value.
	 * If null, create the instance.
	 */
	public final Expression conditionExpression;
	
	public final RuleTagCollection identityRuleTags;


	public EntityInstanceRuleOption(
		Expression identityExpression,
		Expression conditionExpression)
	{
	    // The two-argument form leaves the rule tags null.
	    this( identityExpression, conditionExpression, null );
	}
	
	
	public EntityInstanceRuleOption(
	    Expression identityExpression,
	    Expression conditionExpression,
	    RuleTagCollection identityRuleTags )
	{
		if( identityExpression == null )
			throw new IllegalArgumentException( "Identity of entity instance is required in an entity instance conclusion" );
		if( conditionExpression == null )
			throw new IllegalArgumentException( "Condition is required in an entity instance conclusion" );

		this.identityExpression = identityExpression;
		this.conditionExpression = conditionExpression;
		this.identityRuleTags = identityRuleTags;
	}


}
