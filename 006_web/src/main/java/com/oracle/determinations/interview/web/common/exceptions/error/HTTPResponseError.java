/*
 * An unchecked exception that is also an interview Error, so it can both stop request handling and
 * sit in an error list. Being tied to no control, it shows as a screen-level error.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * An error that ends a request with the HTTP status it carries, for example 404 for a path that
 * names nothing the runtime serves.
 */
public class HTTPResponseError extends RuntimeException implements Error, Serializable
{
    private static final long serialVersionUID = -3871240986120652411L;

    /**
     * Any int is kept as given; the caller chooses a valid HTTP status.
     */
    private final int statusCode;

    public HTTPResponseError(String message, int statusCode)
    {
        super(message);
        this.statusCode = statusCode;
    }

    public HTTPResponseError(String message, Throwable cause, int statusCode)
    {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * The HTTP status the response is sent with.
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        return false;
    }
}
