/*
 * Template for an explanation control, naming the attribute to explain and whether rule tags are
 * shown; its setters are public and the flag starts false.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;

public final class ExplanationControlTemplate extends ControlTemplate {

	ExplanationControlTemplate(ScreenTemplate screen) {
		super(screen, ControlType.EXPLANATION);
	}

	public Attribute getAttribute() {
		return attr;
	}

	public void setAttribute(Attribute attr) {
		this.attr = attr;
	}

	public boolean getShowRuleTags() {
		return showRuleTags;
	}

	public void setShowRuleTags(boolean showRuleTags) {
		this.showRuleTags = showRuleTags;
	}

	private Attribute attr;
	private boolean showRuleTags;
}
