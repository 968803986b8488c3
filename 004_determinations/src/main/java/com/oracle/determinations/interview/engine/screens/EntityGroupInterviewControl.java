package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This model class is a "top level" control that represents
 * a collection of instances of one entity.
 */
@SuppressWarnings("unchecked")
public class EntityGroupInterviewControl extends GroupInterviewControl {
    /**
     * Built lazily by getTemplateControl and stays null until that first call.
     */
    private EntityInstanceInterviewControl templateControl = null;
    /**
     * Identifiers of instances that already have a control in this group; addInstance uses it to
     * skip instances it has seen.
     */
    private HashSet<InterviewInstanceIdentifier> knownInstances = new HashSet();
    private String displayStyle;
    private Entity ent;

    void initialise() {
        super.initialise();

        ContainerControlTemplate containerTmpl = (ContainerControlTemplate)controlTemplate;
        
        // The empty default means displayStyle is the empty string, not null, when the template
        // has no "display-style" property.
        displayStyle = containerTmpl.getControlProperty("display-style", "").toString();
        ent = containerTmpl.getContext();

        InterviewSession iSession = super.getScreen().getInterviewSession();

        List<EntityInstance> allInstances = containerTmpl.getContext().getEntityInstances(iSession.getRuleSession());
        // When the filter is evaluated on the client, controls are created for all instances
        // and those that don't pass the filter are hidden.
        List<EntityInstance> filteredInsts = ReferenceRelationshipInterviewControl.filterTargets(this, allInstances, containerTmpl.getFilter(), false);
        List<EntityInstance> instances = filteredInsts;
        // Controls for every instance are kept only when the interview is JSON-based and the
        // filter is evaluated on the client. Otherwise only instances that pass the filter get a
        // control.
        boolean isDynamicFilter = iSession.useJSONInterview() && containerTmpl.getFilter() != null &&
                containerTmpl.getFilter().getWhatIfType() == WhatIfType.CLIENT;
        if (isDynamicFilter) {
            instances = allInstances;
        }

        for (EntityInstance inst : instances) {
            // When the filter is not dynamic, every instance iterated here passed it, so all start
            // ENABLED. With a client filter, instances outside filteredInsts start HIDDEN.
            boolean isVisible = filteredInsts.contains(inst);

            InterviewInstanceIdentifier containerContext = new InterviewInstanceIdentifier(inst);
            InterviewInstanceIdentifier parentContext = new InterviewInstanceIdentifier(inst.getParent());
            EntityInstanceInterviewControl ctrl = new EntityInstanceInterviewControl(containerContext, parentContext,
                    this, super.getScreen(), super.getControlTemplate());

            ctrl.initialise();

            ctrl.setControlState(isVisible ? ControlState.ENABLED : ControlState.HIDDEN);

            super.addControl(ctrl);
            // Recording the identifier makes a later addInstance for the same instance a no-op.
            knownInstances.add(containerContext);
        }
    }

    /*
     * Adds a control for a new instance, unless the instance is already known.
     */
    void addInstance(String instanceName) {
        final InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(ent.getName(), instanceName);
        // Set.add returns false for an identifier already present, so a repeated instance name
        // adds no second control.
        if (knownInstances.add(ident)) {
            // The parent context here is the group's parent context, not the instance's own parent
            // as used in initialise.
            final EntityInstanceInterviewControl ctrl = new EntityInstanceInterviewControl(ident, parent.getContext(),
                this, super.getScreen(), super.getControlTemplate());
            ctrl.initialise();
            super.addControl(ctrl);

            // Hidden unless there is no filter, the filter is an IF expression,
            // or its attribute-based expression evaluates to true.
            ConditionalExpressionTemplate filter = ((ContainerControlTemplate)getControlTemplate()).getFilter();
            if (filter != null && (filter.getAttribute() == null
                    || !ClientEvalExpression.evaluateExpression(filter, (Object) null))
                    && filter.getExprType() != ExpressionType.IF) {
                ctrl.setControlState(ControlState.HIDDEN);
            } else {
                ctrl.setControlState(ControlState.ENABLED);
            }
        }
    }

    /*
     * Removes the control of an existing instance.
     */
    void deleteInstance(String instanceName) {
        if (knownInstances.remove(new InterviewInstanceIdentifier(ent.getName(), instanceName))) {
            InterviewControl ctrl = null;
            // ctrl is reset to null on each non-matching pass, so after the loop it is non-null
            // only if a match ended the loop early. The cast assumes every child is an instance
            // control.
            for (Iterator iter = controls.iterator(); iter.hasNext(); ) {
                ctrl = (InterviewControl)iter.next();
                if (((EntityInstanceInterviewControl)ctrl).getContext().getInstanceName().equals(instanceName))
                    break;
                ctrl = null;
            }
            if (ctrl != null)
                super.deleteControl(ctrl);
        }
    }

    /**
     * Gets the entity instance that stores the default values to use when creating a new entity instance.
     */
    public EntityInstanceInterviewControl getTemplateControl() {
        if (templateControl == null) {
            // The fixed instance name keeps the template control apart from the controls of real
            // instances.
            InterviewInstanceIdentifier containerContext = new InterviewInstanceIdentifier(ent.getName(), "##Template##");
            // The template has no parent context and is never added to this group's controls.
            templateControl = new EntityInstanceInterviewControl(containerContext, null,
                    this, super.getScreen(), super.getControlTemplate());

            templateControl.initialise();
            templateControl.setControlState(ControlState.ENABLED);
            
	        // Initialise the rules and filters of the template control and its children.
	        List<InterviewControl> ctrls = new ArrayList();
	        InterviewScreen.gatherControls(templateControl, ctrls);
	        // Rules and filters are set up only for the template's own subtree. The other two
	        // arguments are fresh empty lists.
	        screen.initRulesAndFilters(ctrls, new ArrayList(), new ArrayList());
        }

        return templateControl;
    }

    /**
     * Retrieves the controls of the entity instances in this group.
     */
    public List<EntityInstanceInterviewControl> getInstances() {
        // The result is a copy, so changes to it do not affect this group's children. Every child
        // is cast, so a child of any other type throws ClassCastException.
        List insts = new ArrayList(controls.size());
        for (InterviewControl c : controls)
            insts.add((EntityInstanceInterviewControl)c);
        return insts;
    }

    /**
     * Retrieves the CSS display style. This is a hint to the UI on how to format the control's
     * layout. If no such hint has been specified, this method returns the empty string.
     */
    public String getDisplayStyle() {
        return displayStyle;
    }

    public Entity getEntity() {
        return ent;
    }

    public ConditionalExpressionTemplate getTargetFilter() {
        return ((ContainerControlTemplate)controlTemplate).getFilter();
    }
}
