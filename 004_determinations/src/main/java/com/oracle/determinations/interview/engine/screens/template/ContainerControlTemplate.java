/*
 * Template for a control that groups child control templates under an entity context, optionally
 * tied to a relationship and narrowed by a filter condition. Children are added through
 * addControl, and getControls returns the live list in the order they were added.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;

import java.util.ArrayList;
import java.util.List;

public final class ContainerControlTemplate extends ControlTemplate implements ControlTemplateContainer {

	private ArrayList<ControlTemplate> controls;
	private Entity context;
	private Relationship rel;
	private WhatIfType controlWhatIfUse = WhatIfType.NONE;
	private ConditionalExpressionTemplate filter = null;

	ContainerControlTemplate(ScreenTemplate screen, ControlType type, Entity context) {
		super(screen, type);
		this.controls = new ArrayList<>();
		this.context = context;
	}

	@Override
	public Entity getContext() {
		return context;
	}

	@Override
	public List<ControlTemplate> getControls() {
		return this.controls;
	}

	public Relationship getRelationship() {
		return rel;
	}

	public ConditionalExpressionTemplate getFilter() {
		return filter;
	}

	public WhatIfType getControlWhatIfUse() {
		return controlWhatIfUse;
	}

	void setControlWhatIfUse(WhatIfType controlWhatIfUse) {
		this.controlWhatIfUse = controlWhatIfUse;
	}

	void setFilter(ConditionalExpressionTemplate filter) {
		this.filter = filter;
	}

	void setRelationship(Relationship rel) {
		this.rel = rel;
	}

	/**
	 * The back-reference is set before the add, so a child's getContainer names this container
	 * from the moment it joins the list.
	 */
	void addControl(ControlTemplate template) {
		template.setContainer(this);
		controls.add(template);
	}
}
