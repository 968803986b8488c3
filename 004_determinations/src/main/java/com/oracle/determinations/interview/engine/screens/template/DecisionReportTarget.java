/*
 * Identifies what a decision report targets: either an attribute id or a relationship id, chosen
 * by the type string given to the constructor, plus a relevant-only flag that stays false until
 * set.
 */
package com.oracle.determinations.interview.engine.screens.template;

public final class DecisionReportTarget {

	public static final String ATTRIBUTE_TARGET = "attribute";

	public static final String RELATIONSHIP_TARGET = "relationship";


	private final String targetType;

	private final String relationshipId;

	private final String attributeId;

	private boolean relevantOnly = false;

	public DecisionReportTarget(String targetId, String targetTypeParam) {
		super();

		// Exactly one of attributeId and relationshipId is set and the other stays null; any other
		// type string throws IllegalArgumentException, and a null one throws NullPointerException.
		if (targetTypeParam.equals(ATTRIBUTE_TARGET)) {
			this.targetType  = ATTRIBUTE_TARGET;
			this.attributeId = targetId;
			this.relationshipId = null;

		} else if (targetTypeParam.equals(RELATIONSHIP_TARGET)) {
			this.targetType = RELATIONSHIP_TARGET;
			this.attributeId = null;
			this.relationshipId = targetId;
		} else {
			throw new IllegalArgumentException("Invalid target type '" + targetTypeParam + "' - expected either '" + ATTRIBUTE_TARGET + "' or '" + RELATIONSHIP_TARGET + "'.");
		}
	}

	public boolean isRelevantOnly() {
		return relevantOnly;
	}

	public void setRelevantOnly(boolean relevantOnly) {
		this.relevantOnly = relevantOnly;
	}

	public String getTargetType() {
		return targetType;
	}

	public String getAttributeId() {
		return attributeId;
	}

	public String getRelationshipId() {
		return relationshipId;
	}
}
