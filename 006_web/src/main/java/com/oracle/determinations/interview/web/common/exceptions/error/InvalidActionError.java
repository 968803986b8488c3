package com.oracle.determinations.interview.web.common.exceptions.error;

import java.io.Serializable;

/**
 * Exposed when API is called with an invalid action, such as an action that does not match an existing REST API endpoint.
 * 
 *
 */
public class InvalidActionError extends FourOhFourError implements Serializable
{
    private static final long serialVersionUID = -2463479020977430216L;

    private final String action;

    public InvalidActionError(String action, String requestPath)
    {
        // The message becomes "Invalid Action: <action>", and the parent then adds the request
        // path line.
        super("Invalid Action: " + action, requestPath);

        this.action = action;
    }
    
    /**
     * Here cause is reason text, not a Throwable, so it only goes into the message and no cause is
     * chained.
     */
    public InvalidActionError(String action, String requestPath, String cause)
    {
        super("Invalid Action: " + action + ". Reason: " + cause, requestPath);

        this.action = action;
    }

    public String getAction()
    {
        return action;
    }
}
