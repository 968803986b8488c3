/*
 * Immutable record of one control from a ControlAnalysis: the control template, the entity
 * instance and identifier its data goes to, and the editable and mandatory flags as they stood
 * when the analysis was built. It links back to its owning analysis, so a caller holding one
 * control can reach the screen instance and the sibling lists.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

/**
 * One data-collecting control of a screen as it stands in the current session state: its
 * template, the entity instance its data is set on and whether it can be set and must be.
 */
public final class ControlInfo {

	private final ControlAnalysis owner;
	private final ControlTemplate ctrl;
	private final EntityInstance instance;
	private final InterviewInstanceIdentifier instanceIdentifier;
	private final boolean editable;
	private final boolean mandatory;

	/**
	 * The constructor is package-private, so only ControlAnalysis creates these. The identifier
	 * passed in is the control's context rather than one derived from instance.
	 */
	ControlInfo(ControlAnalysis owner, ControlTemplate ctrl, EntityInstance instance,
			InterviewInstanceIdentifier instanceIdentifier, boolean editable, boolean mandatory) {
		this.owner = owner;
		this.ctrl = ctrl;
		this.instance = instance;
		this.instanceIdentifier = instanceIdentifier;
		this.editable = editable;
		this.mandatory = mandatory;
	}

	/**
	 * @return the analysis this control belongs to
	 */
	public ControlAnalysis getOwner() {
		return this.owner;
	}

	public ControlTemplate getCtrl() {
		return this.ctrl;
	}

	/**
	 * @return the instance the control's data is set on; for an entity collect, the parent of the
	 *         collected instances
	 */
	public EntityInstance getInstance() {
		return this.instance;
	}

	public InterviewInstanceIdentifier getInstanceIdentifier() {
		return this.instanceIdentifier;
	}

	/**
	 * @return true when the control is visible and not read-only
	 */
	public boolean isEditable() {
		return this.editable;
	}

	/**
	 * @return true when the control is editable and has to be answered
	 */
	public boolean isMandatory() {
		return this.mandatory;
	}

	@Override
	public String toString() {
		// Prints the identifier rather than the EntityInstance to show where the data goes.
		return "ControlInfo { ctrl = " + this.ctrl + " ; instance = " + this.instanceIdentifier + " ; editable = "
				+ this.editable + " ; mandatory = " + this.mandatory + " }";
	}
}
