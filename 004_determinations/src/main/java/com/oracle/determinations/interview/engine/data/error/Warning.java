package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * Represents a generic warning class.
 * A warning is any condition in the interview engine
 * that leads to a potential inconsistency. Such as failure to 
 * resolve a relationship while executing a rule or some other generally transient 
 * condition which user action can resolve easily.
 */
public interface Warning {
    
    String getMessage();
    
    /**
     * Tells whether this warning concerns the given interview control. Callers can use it to match
     * warnings to controls.
     */
    boolean isRelated(InterviewControl context);

}
