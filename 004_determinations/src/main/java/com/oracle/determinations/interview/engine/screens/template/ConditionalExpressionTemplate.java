/*
 * Describes a screen condition in one of two forms, fixed at construction: an attribute compared
 * by an operator against a list of values, or a relationship alone. Fields that the chosen form
 * does not use stay null, so callers should check getExprType or test for null first.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;

import java.util.List;

public final class ConditionalExpressionTemplate {

	public WhatIfType getWhatIfType() {
		return whatIfType;
	}

	public Relationship getRelationship() {
		return rel;
	}

	private final ExpressionType type;

	public ExpressionType getExprType() {
		return type;
	}

	public Attribute getAttribute() {
		return attr;
	}

	private final Attribute attr;
	private final List<Object> vals;
	public ExpressionOperator getOp() {
		return op;
	}

	
		public List<Object> getValues() {
		return vals;
	}

	private final ExpressionOperator op;
	private final Relationship rel;
	private final WhatIfType whatIfType;

	ConditionalExpressionTemplate(ExpressionType type, WhatIfType whatIfType, Attribute attr, ExpressionOperator op, List<Object> vals) {
		this.type = type;
		this.attr = attr;
		// The values list is kept as passed, not copied, so later changes to it show here.
		this.vals = vals;
		this.op = op;
		this.rel = null;
		this.whatIfType = whatIfType;
	}

	ConditionalExpressionTemplate(ExpressionType type, WhatIfType whatIfType, Relationship rel) {
		this.type = type;
		this.rel = rel;
		this.attr = null;
		this.vals = null;
		this.op = null;
		this.whatIfType = whatIfType;
	}

}
