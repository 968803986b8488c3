/*
 * Callback contract a backward chain uses to report what it visits. It covers the start and end of
 * a chain from a root instance and relationship and attribute instances, each either marked once
 * or bracketed by matching enter and leave methods. It also covers the owner-to-target items
 * inside a relationship, expression failures, and expression and rule-tag scopes. getFlags tells
 * the chain which BackwardChainFlags mode the reporter wants.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTagCollection;

/*
 * It is used to report the results of a backwardchain.
 * It has a broad set of methods to enable different pieces of information to be reported.
 */
public interface BackwardChainReporter {

	/**
	 * Receives the instance the chain starts from, and endBackwardChain closes that chain.
	 */
	void startBackwardChain(EntityInstance rootInstance);

  void endBackwardChain();

  void markRelationshipInstance(
     EntityInstance instance
     , Relationship relationship
     , boolean isNegated
     , Relevance relevance, RuleTagCollection ruleTags );

  /**
   * Unlike the mark form, the enter form carries isUsed and returns a boolean to the chain; the
   * matching leave call repeats the instance, relationship and flags but not relevance or tags.
   */
  boolean enterRelationshipInstance(
      EntityInstance instance
    , Relationship relationship
    , boolean isNegated
    , boolean isUsed
    , Relevance relevance
    , RuleTagCollection ruleTags
  );

  void leaveRelationshipInstance(
      EntityInstance instance
    , Relationship relationship
    , boolean isNegated
    , boolean isUsed
  );

  /**
   * Reports a single owner-to-target link within a relationship, with both ends passed along with
   * the relationship's flags and relevance.
   */
  boolean enterRelationshipInstanceItem(
      EntityInstance owner
    , EntityInstance target
    , Relationship relationship
    , boolean isNegated
    , boolean isUsed
    , Relevance relevance
  );

  void leaveRelationshipInstanceItem(
      EntityInstance owner
    , EntityInstance target
    , Relationship relationship
    , boolean isNegated
    , boolean isUsed
  );


	void markAttributeInstance(
		EntityInstance instance
		, Attribute attribute
		, boolean isNegated
		, Relevance relevance, RuleTagCollection ruleTags );

  /**
   * Attribute counterpart of enterRelationshipInstance, with the same parameters except that an
   * Attribute takes the place of the Relationship.
   */
  boolean enterAttributeInstance(
      EntityInstance instance
    , Attribute attribute
    , boolean isNegated
    , boolean isUsed
    , Relevance relevance
    , RuleTagCollection ruleTags
  );

  void leaveAttributeInstance(
      EntityInstance instance
    , Attribute attribute
    , boolean isNegated
    , boolean isUsed
  );

  // used to indicate an expression returned false
  void markExpressionFailure(
      EntityInstance instance
  );

  /**
   * Mode the reporter asks for; BackwardChainFlags.isAll groups ALL with ALL_WITH_RELEVANCE.
   */
  BackwardChainFlags getFlags();
	/**
	 * Receives the expression marker, the instance it is evaluated against, the evaluation context
	 * and the relevance to apply; leaveExpression takes no arguments.
	 */
	void enterExpression( ExpressionMarker marker, EntityInstance contextInstance, EvaluationContext ctx
			, Relevance relevance);

	void leaveExpression( );

	void enterTaggedExpression(RuleTagCollection ruleTags);

	void leaveTaggedExpression();

	void mergRuleTags(RuleTagCollection ruleTags);
}
