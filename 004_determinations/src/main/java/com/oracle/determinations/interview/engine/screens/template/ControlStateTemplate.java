/*
 * Describes how a control's state is decided: a default state plus optional conditions for hiding
 * it, making it read-only or making it optional, each null when absent.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.interview.engine.screens.ControlState;

public final class ControlStateTemplate {
	private ControlState defaultState = ControlState.ENABLED;
	private ConditionalExpressionTemplate hideIfExpr = null;
	private ConditionalExpressionTemplate readOnlyIfExpr = null;
	private ConditionalExpressionTemplate optionalIfExpr = null;

	ControlStateTemplate(ControlState defaultState) {
		
		this.defaultState = defaultState;
	}

	public ControlState getDefaultState() {
		return defaultState;
	}

	public ConditionalExpressionTemplate getHideIfExpression() {
		return hideIfExpr;
	}

	void setHideIfExpression(ConditionalExpressionTemplate hideIfExpr) {
		this.hideIfExpr = hideIfExpr;
	}

	public ConditionalExpressionTemplate getReadOnlyIfExpression() {
		return readOnlyIfExpr;
	}

	void setReadOnlyIfExpression(ConditionalExpressionTemplate readOnlyIfExpr) {
		this.readOnlyIfExpr = readOnlyIfExpr;
	}

	public ConditionalExpressionTemplate getOptionalIfExpression() {
		return optionalIfExpr;
	}

	void setOptionalIfExpression(ConditionalExpressionTemplate optionalIfExpr) {
		this.optionalIfExpr = optionalIfExpr;
	}

	/**
	 * An ENABLED default, or any read-only-if expression (even with a READ_ONLY default), gives
	 * false, since the state then depends on evaluation.
	 */
	boolean isAlwaysReadOnly() {
		return this.defaultState == ControlState.READ_ONLY && this.readOnlyIfExpr == null; 
	}
}
