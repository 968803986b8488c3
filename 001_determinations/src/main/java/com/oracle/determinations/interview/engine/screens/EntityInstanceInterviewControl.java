package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;

/**
 * <p>
 * Encapsulates an entity instance to be rendered on a given screen. It has
 * attributes and entity instances of it's own (possibly) and also has the 
 * capability of holding other EntityInstanceInterviewControls.
 * </p>
 */
public final class EntityInstanceInterviewControl extends GroupInterviewControl {

	/**
	 * The context of the parent of the entity instance represented by this control.
	 */
    private final InterviewInstanceIdentifier parentContext;
	/**
	 * The context of the entity instance represented by this controlTemplate.
	 */
	private final InterviewInstanceIdentifier context;
    
	
	/**
	 * The ID.
	 */
	private final String id;
	
	/**
	 * Constructs this EntityInstanceInterviewControl. It is package private so only classes
	 * within the same package can create an instance.
	 * 
	 * @param context the context for this control
	 * @param parentContext the context for this control's parent
	 * @param parent the parent control
	 * @param screen the screen this control is on
	 * @param template the controlTemplate template for this control
	 */
	EntityInstanceInterviewControl(InterviewInstanceIdentifier context, InterviewInstanceIdentifier parentContext, InterviewControlContainer parent,
							InterviewScreen screen, ControlTemplate template) {
		this.context = context;
		this.parent = parent;
		this.screen = screen;
		this.controlTemplate = template;
		
		// A new entity instance control always starts enabled, with a state rule built for the
		// enabled state.
		super.setControlState(ControlState.ENABLED);
		super.setControlStateRule(new ControlStateRule(this, ControlState.ENABLED));
		
		// For entity id "person" and instance name "p1", the id is "person_p1_ei".
		id = context.getEntityId() + "_" + context.getInstanceName() + "_ei";
		this.parentContext = parentContext;
	}

	/**
	 * The template must be a ControlTemplateContainer. Child controls are created and added in
	 * template order.
	 */
	@Override
	void initialise() {
		super.initialise();
		
		// Both raw and substituted text are the plain instance name, with no substitution applied.
		rawText = context.getInstanceName();
		substitutedText = context.getInstanceName();
		
		for (ControlTemplate obj : ((ControlTemplateContainer)controlTemplate).getControls()) {
            InterviewControl ctrl = LocalControlFactory.INSTANCE.createAndInitControlInstance(obj, this, screen);
            controls.add(ctrl);
		}
	}
	
	/**
	 * @return The context of this instance's parent.
	 */
	public InterviewInstanceIdentifier getParentContext() {
		return parentContext;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public InterviewInstanceIdentifier getContext() {
		return context;
	}

}
