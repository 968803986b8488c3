/*
 * Wraps an interview engine screen together with the mobile session context, exposing the screen's
 * id, a copy of its properties and a reduced set of screen actions. It also builds the matching
 * InterviewSession wrapper from the same context.
 */
package com.oracle.determinations.mobile.model;

import com.oracle.determinations.mobile.platform.controller.local.AbstractMobileSessionContext;

import java.util.HashMap;
import java.util.Map;

public class InterviewScreen
{
    public enum ScreenAction
    {
        NEXT,
        SUBMIT,
        STOP
    };

    /**
     * Fully qualified because this class has the same simple name as the engine type.
     */
    private com.oracle.determinations.interview.engine.screens.InterviewScreen interviewScreen;
    private AbstractMobileSessionContext sessionContext;

    public InterviewScreen(com.oracle.determinations.interview.engine.screens.InterviewScreen interviewScreen,
                           AbstractMobileSessionContext sessionContext)
    {
        this.interviewScreen = interviewScreen;
        this.sessionContext = sessionContext;
    }

    public String getIdentifier()
    {
    	return interviewScreen.getId();
    }
    
    /**
     * Builds a new wrapper on every call, and each wrapper starts with its own empty listener
     * list.
     */
    public InterviewSession getSession()
    {
        return new InterviewSession(interviewScreen.getInterviewSession(), sessionContext);
    }

    /**
     * Returns a copy, so callers can modify the map without touching the engine screen's
     * properties.
     */
    public Map getProperties()
    {
        return new HashMap(interviewScreen.getProperties());
    }

    /**
     * NEXT and SUBMIT map directly; any other engine action, including null, becomes STOP.
     */
    public ScreenAction getScreenAction()
    {
        com.oracle.determinations.interview.engine.screens.ScreenAction underlyingAction = interviewScreen.getScreenAction();
        
        if (underlyingAction == com.oracle.determinations.interview.engine.screens.ScreenAction.NEXT) {
            return ScreenAction.NEXT;
        }
        else if (underlyingAction == com.oracle.determinations.interview.engine.screens.ScreenAction.SUBMIT) {
            return ScreenAction.SUBMIT;
        }
        else {
            return ScreenAction.STOP;
        }
    }
}
