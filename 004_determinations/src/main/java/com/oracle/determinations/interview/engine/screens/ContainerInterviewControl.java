/*
 * Group control that, after the group's own initialisation, builds one child control per template
 * child in template order through the local control factory and adds each to the inherited control
 * list.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;

public final class ContainerInterviewControl extends GroupInterviewControl
{
    private boolean horizontalLayout;

    @Override
    void initialise()
    {
        super.initialise();
        // Only the exact value "horizontal" selects horizontal layout; a missing property defaults
        // to horizontal.
        horizontalLayout = controlTemplate.getControlProperty("layout-direction", "horizontal").equals("horizontal");
        ControlTemplateContainer template = (ControlTemplateContainer) getControlTemplate();
        for(ControlTemplate obj : template.getControls())
        {
            InterviewControl ctrl = LocalControlFactory.INSTANCE.createAndInitControlInstance(obj, this, screen);
            controls.add(ctrl);
        }
    }

    public boolean isHorizontalLayout()
    {
        return this.horizontalLayout;
    }

    public String getQuestionLayout()
    {
        return (String) controlTemplate.getControlProperty("question-layout", "");
    }

    public int getQuestionWidth()
    {
        // The width 150 is used when the property is absent.
        return (Integer) controlTemplate.getControlProperty("question-width", 150);
    }
}
