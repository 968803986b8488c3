/*
 * Input control that adds nothing to the inherited input initialisation.
 */
package com.oracle.determinations.interview.engine.screens;

public final class BooleanInputInterviewControl extends InputInterviewControl
{
    @Override
    void initialise()
    {
        super.initialise();
    }
}
