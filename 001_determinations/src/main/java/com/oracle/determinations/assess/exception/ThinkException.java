package com.oracle.determinations.assess.exception;

/**
 * The {@code ThinkException} exception indicates that a problem occurred while 
 *          executing the assessment for a specific set of data.
 * 
 */
public class ThinkException extends AssessException
{

    public ThinkException(Throwable ex)
    {
        // ex must not be null. A cause without a message yields "Reason: null".
        super("Error during assessment.  Reason: " + ex.getMessage(), ex);
    }

}
