/*
 * Fixed set of control kinds, each one shared instance identified by a name string. The
 * constructor is private, so these constants are the only instances and can be compared by
 * reference. valueOf maps a name back to its constant, and getName gives the name.
 */
package com.oracle.determinations.interview.engine.screens.template;

public final class ControlType {

	private final String m_Value;
	
	public static final ControlType ENTITY_COLLECT = new ControlType("Entity");
	public static final ControlType ENTITY_GROUP = new ControlType("EntityGroup");
	public static final ControlType STATEMENT = new ControlType("Statement");
	public static final ControlType DATE = new ControlType("Date");
	public static final ControlType DATETIME = new ControlType("DateTime");
	public static final ControlType TIME_OF_DAY = new ControlType("TimeOfDay");
	public static final ControlType NUMBER = new ControlType("Number");
	public static final ControlType CURRENCY = new ControlType("Currency");
	public static final ControlType TEXT = new ControlType("Text");
	public static final ControlType LABEL = new ControlType("Label");
	public static final ControlType GOAL = new ControlType("Goal");
	public static final ControlType DOCUMENT = new ControlType("Document");
	public static final ControlType EXPLANATION = new ControlType("Explanation");
	public static final ControlType REFERENCE_RELATIONSHIP = new ControlType("ReferenceRelationship");
	public static final ControlType CAPTCHA = new ControlType("Captcha");
	public static final ControlType ATTACHMENT = new ControlType("Attachment");
	public static final ControlType SIGNATURE = new ControlType("Signature");
	public static final ControlType CONTAINER = new ControlType("Container");
	public static final ControlType IMAGE = new ControlType("Image");
	public static final ControlType READONLY_ATTRIBUTE = new ControlType("ReadOnlyAttribute");
	public static final ControlType READONLY_RELATIONSHIP = new ControlType("ReadOnlyReferenceRelationship");

	private ControlType(String value) {
	
		m_Value = value;
	}

	/**
	 * Returns the bare name, such as "TimeOfDay", which is the form valueOf accepts.
	 */
	public String getName() {
	
		return m_Value;
	}

	@Override
	public String toString() {
	
		// For example, DATE prints as "ControlType {Date}", which valueOf would not accept.
		return "ControlType {" + this.m_Value + "}";
	}

	/**
	 * Matching is exact and case-sensitive: "Currency" gives CURRENCY, while "currency" throws
	 * IllegalArgumentException. A null argument throws NullPointerException from the first equals
	 * call.
	 */
	public static ControlType valueOf(String stringVal) {
		
		if (stringVal.equals(ENTITY_COLLECT.m_Value)) {
			return ENTITY_COLLECT;
		} else if (stringVal.equals(STATEMENT.m_Value)) {
			return STATEMENT;
		} else if (stringVal.equals(DATE.m_Value)) {
			return DATE;
		} else if (stringVal.equals(DATETIME.m_Value)) {
			return DATETIME;
		} else if (stringVal.equals(TIME_OF_DAY.m_Value)) {
			return TIME_OF_DAY;
		} else if (stringVal.equals(NUMBER.m_Value)) {
			return NUMBER;
		} else if (stringVal.equals(CURRENCY.m_Value)) {
			return CURRENCY;
		} else if (stringVal.equals(TEXT.m_Value)) {
			return TEXT;
		} else if (stringVal.equals(LABEL.m_Value)) {
			return LABEL;
		} else if (stringVal.equals(GOAL.m_Value)) {
			return GOAL;
		} else if (stringVal.equals(ENTITY_GROUP.m_Value)) {
			return ENTITY_GROUP;
		} else if (stringVal.equals(REFERENCE_RELATIONSHIP.m_Value)) {
			return REFERENCE_RELATIONSHIP;
		} else if (stringVal.equals(DOCUMENT.m_Value)) {
			return DOCUMENT;
		} else if (stringVal.equals(CAPTCHA.m_Value)) {
			return CAPTCHA;
		} else if (stringVal.equals(ATTACHMENT.m_Value)) {
			return ATTACHMENT;
		} else if (stringVal.equals(SIGNATURE.m_Value)) {
			return SIGNATURE;
		} else if (stringVal.equals(IMAGE.m_Value)) {
			return IMAGE;
		} else if (stringVal.equals(CONTAINER.m_Value)) {
			return CONTAINER;
		} else if (stringVal.equals(READONLY_ATTRIBUTE.m_Value)) {
			return READONLY_ATTRIBUTE;
		} else if (stringVal.equals(READONLY_RELATIONSHIP.m_Value)) {
			return READONLY_RELATIONSHIP;
	    } else {
			throw new IllegalArgumentException("unrecognised control type: " + stringVal);
		}
	}
}
