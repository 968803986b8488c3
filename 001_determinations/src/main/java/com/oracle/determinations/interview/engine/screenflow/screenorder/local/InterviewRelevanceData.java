/*
 * Implementations answer relevance queries for one fixed rule session state, which
 * getSessionStateCount identifies so a holder can tell when the data must be rebuilt.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

/**
 * Which attributes and relationships of which entity instances are relevant to the interview's
 * goals, as of one state of the rule session.
 */
public interface InterviewRelevanceData {

	/**
	 * @return the rule session's state count when this data was made; data made at another count
	 *         is out of date
	 */
	long getSessionStateCount();

	/**
	 * True when this attribute of this instance matters to a goal.
	 */
	boolean isAttributeRelevant(EntityInstance instance, Attribute attr);

	boolean isRelationshipRelevant(EntityInstance instance, Relationship rel);
}
