package com.oracle.determinations.interview.engine.data.event;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * Represents a generic rule event which is the result of 
 * inferencing on a rule.
 *
 */
public interface RuleEvent {
    public String getName() ;
    public String getParameters() ;
    public String[] getParasedParams() ;
    public InterviewInstanceIdentifier getContext();

}
