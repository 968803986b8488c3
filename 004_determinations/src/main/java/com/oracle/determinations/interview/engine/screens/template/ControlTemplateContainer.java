package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Entity;

import java.util.List;

/**
 * Anything that holds child control templates together with the entity they belong to.
 */
public interface ControlTemplateContainer {

	public Entity getContext();
	public List<ControlTemplate> getControls();
	
}
