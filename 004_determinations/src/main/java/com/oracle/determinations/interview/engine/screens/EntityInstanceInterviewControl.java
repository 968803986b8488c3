package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;

/**
 * This model class is a container for the controls of a single entity instance. It acts as a parent
 * for its sub-controls.
 */
@SuppressWarnings("unchecked")
public final class EntityInstanceInterviewControl extends GroupInterviewControl {
    private final InterviewInstanceIdentifier parentContext;
    private final InterviewInstanceIdentifier context;
    private final String id;

    EntityInstanceInterviewControl(final InterviewInstanceIdentifier context, final InterviewInstanceIdentifier parentContext,
                                   final InterviewControlContainer parent, final InterviewScreen screen,
                                   final ControlTemplate template) {
        // This control is ENABLED by default.

        this.context = context;
        this.parent = parent;
        this.screen = screen;
        controlTemplate = template;
        super.setControlState(ControlState.ENABLED);
        // The state rule is fixed to ENABLED. The owning group may still set the state to HIDDEN
        // afterwards.
        super.setControlStateRule(new ControlStateRule(this, ControlState.ENABLED));

        // For example, entity id "person" and instance name "p1" give "person_p1_ei". The ID is
        // unique only if that pair is unique.
        this.id = context.getEntityId() + "_" + context.getInstanceName() + "_ei";
        this.parentContext = parentContext;
    }

    void initialise() {
        super.initialise();

        // The caption is the bare instance name with no substitution, so the raw and substituted
        // text are the same.
        rawText = context.getInstanceName();
        substitutedText = context.getInstanceName();
        // Create a child control for each control template in the container template.
        for (ControlTemplate obj : ((ControlTemplateContainer)controlTemplate).getControls()) {
            InterviewControl ctrl = LocalControlFactory.INSTANCE.createAndInitControlInstance(obj, this, screen);
            controls.add(ctrl);
        }
    }

    public InterviewInstanceIdentifier getParentContext() {
        return parentContext;
    }

    /**
     * The unique ID of the control, built from the entity id and the instance name.
     */
    public String getId() {
        return id;
    }

    public InterviewInstanceIdentifier getContext() {
        return context;
    }
}
