/*
 * Builds a 404 error from a message and the request path that could not be served. The path is
 * appended on its own line, and the status 404 is passed to HTTPResponseError.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import java.io.Serializable;

/**
 * Exposed with HTTP status 404 when a request path cannot be served.
 * 
 *
 */
public class FourOhFourError extends HTTPResponseError implements Serializable
{
    private static final long serialVersionUID = 7289500185166635434L;

    public FourOhFourError(String message, String requestPath)
    {
        // For message "Not found" and path "/x", the text becomes "Not found\nRequest path: /x".
        super(message + "\nRequest path: " + requestPath, 404);
    }

    public FourOhFourError(String message, String requestPath, Throwable cause)
    {
        // Same text as above, with the cause also handed to the parent.
        super(message + "\nRequest path: " + requestPath, cause, 404);
    }
}
