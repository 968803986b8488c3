/*
 * Builds a fresh screen instance for one entity instance and sorts its data-collecting controls
 * into lists of ControlInfo. The kind of each control decides where its editable, mandatory and
 * what-if values come from. Read-only controls and anything that does not collect data are
 * dropped. Every kept control goes into the full list and into exactly one of the what-if list or
 * the plain input list. All three lists are filled only in the constructor, so the analysis is a
 * snapshot of the session at that moment.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReadOnlyAttributeControl;
import com.oracle.determinations.interview.engine.screens.ReadOnlyRelationshipControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data-collecting controls of a screen for one screen instance, worked out from the session's
 * current state: the screen is built afresh, so visibility, read-only and optional states reflect
 * the latest think. Controls whose instance does not exist yet (blank rows of an entity collect)
 * are left out. The lists keep the order of the controls on the screen.
 */
public final class ControlAnalysis {

	private final EntityInstance screenInst;
	private final List<ControlInfo> whatIfInputs = new ArrayList<>();
	private final List<ControlInfo> inputs = new ArrayList<>();
	private final List<ControlInfo> allCtrlInfo = new ArrayList<>();

	public ControlAnalysis(InterviewSession session, ScreenTemplate template, EntityInstance screenInst) {
		this.screenInst = screenInst;
		InterviewScreen screen = session.getScreenService().createScreenInstance(template, new InterviewInstanceIdentifier(screenInst));
		for (InterviewControl ctrl : screen.getAllControls()) {
			boolean editable;
			boolean mandatory = false;
			WhatIfType whatIf = WhatIfType.NONE;
			// The read-only control types are ruled out here, so they reach the final continue
			// even when they also match the broader input or relationship type.
			if (ctrl instanceof InputInterviewControl && !(ctrl instanceof ReadOnlyAttributeControl)) {
				editable = ((InputInterviewControl) ctrl).isEditable();
				mandatory = ((InputInterviewControl) ctrl).isMandatory();
				whatIf = ((InputInterviewControl) ctrl).getControlWhatIfUse();
			} else if (ctrl instanceof ReferenceRelationshipInterviewControl && !(ctrl instanceof ReadOnlyRelationshipControl)) {
				editable = ((ReferenceRelationshipInterviewControl) ctrl).isEditable();
				whatIf = ((ReferenceRelationshipInterviewControl) ctrl).getControlWhatIfUse();
			} else if (ctrl instanceof EntityCollectInterviewControl) {
				// An entity collect has no editable flag of its own to read. It counts as editable
				// when visible and not READ_ONLY, so a hidden collect is never editable.
				editable = ctrl.isVisible() && ctrl.getControlState() != ControlState.READ_ONLY;
				whatIf = ((EntityCollectInterviewControl) ctrl).getControlWhatIfUse();
			} else if (ctrl instanceof AttachmentInterviewControl) {
				editable = ((AttachmentInterviewControl) ctrl).isEditable();
				mandatory = ((AttachmentInterviewControl) ctrl).isMandatory();
			} else if (ctrl instanceof SignatureInterviewControl) {
				editable = ((SignatureInterviewControl) ctrl).isEditable();
				mandatory = ((SignatureInterviewControl) ctrl).isMandatory();
			} else {
				// Any other control type, including the read-only ones, gets no ControlInfo at
				// all.
				continue;
			}

			EntityInstance inst = ctrl.getContext().findEntityInstance(session);
			// Either missing piece leaves the control out of all three lists, so the lists can be
			// shorter than the screen's control count.
			if (inst == null || ctrl.getControlTemplate() == null) {
				continue;
			}
			ControlInfo info = new ControlInfo(this, ctrl.getControlTemplate(), inst, ctrl.getContext(), editable, mandatory);
			this.allCtrlInfo.add(info);
			// A control whose value other controls' states depend on is applied on its own, so the
			// next one is looked at in a state that reflects it.
			if (whatIf != null && whatIf != WhatIfType.NONE) {
				this.whatIfInputs.add(info);
			} else {
				this.inputs.add(info);
			}
		}
	}

	/**
	 * @return the instance the screen was built for
	 */
	public EntityInstance getScreenInst() {
		return this.screenInst;
	}

	public List<ControlInfo> getWhatIfInputs() {
		// Each getter returns a read-only view of the internal list; the lists are not changed
		// after the constructor, so the views are stable.
		return Collections.unmodifiableList(this.whatIfInputs);
	}

	public List<ControlInfo> getInputs() {
		return Collections.unmodifiableList(this.inputs);
	}

	public List<ControlInfo> getAllCtrlInfo() {
		return Collections.unmodifiableList(this.allCtrlInfo);
	}
}
