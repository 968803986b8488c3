/*
 * Carries what a screen submit produced back to the caller in one object: the screen, whether to
 * move on, the goal, and the errors and warnings. All fields are set once and only read.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;

import java.util.List;

/**
 * The outcome of submitting a screen: the screen as submitted, whether the interview moves on, the
 * goal of the screen after the submit and the errors and warnings.
 */
public class SubmitScreenResults
{
    private final InterviewScreen submittedScreen;
    private final boolean displayNextScreen;
    private final InterviewGoal screenGoal;
    private final List errors;
    private final List warnings;

    /**
     * The error and warning lists are kept as given, not copied, and are not checked for null.
     */
    public SubmitScreenResults(InterviewScreen submittedScreen, boolean displayNextScreen, InterviewGoal screenGoal,
            List errors, List warnings)
    {
        this.submittedScreen = submittedScreen;
        this.displayNextScreen = displayNextScreen;
        this.screenGoal = screenGoal;
        this.errors = errors;
        this.warnings = warnings;
    }

    public InterviewScreen getSubmittedScreen()
    {
        return submittedScreen;
    }

    /**
     * False when there were errors or warnings: the screen is shown again.
     */
    public boolean isDisplayNextScreen()
    {
        return displayNextScreen;
    }

    public InterviewGoal getScreenGoal()
    {
        return screenGoal;
    }

    public List getErrors()
    {
        return errors;
    }

    public List getWarnings()
    {
        return warnings;
    }
}
