/*
 * Control whose only addition is an id built from its context.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

public final class CaptchaInterviewControl extends InterviewControl
{
    private String id;

    @Override
    void initialise()
    {
        super.initialise();
        final InterviewInstanceIdentifier context = getContext();
        // Uses the id property, else the template index: entity "e", instance "i" and index 4 give
        // "e_i_g_4".
        this.id = context.getEntityId() + "_" + context.getInstanceName() + "_g_" + controlTemplate.getControlProperty("id", controlTemplate.getIndex());
    }

    @Override
    public String getId()
    {
         return id;
    }
}
