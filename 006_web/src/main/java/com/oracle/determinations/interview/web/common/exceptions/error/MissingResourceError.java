/*
 * Signals that a requested resource does not exist. ServletResourceLoader and TemplatingEngine
 * throw it, and MessageService and ResourceManager catch it to fall back to other sources.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * A configuration file, template or resource that the runtime needs does not exist.
 */
public class MissingResourceError extends RuntimeException implements Error, Serializable
{
    private static final long serialVersionUID = 2650924404914131263L;

    public MissingResourceError(String message)
    {
        super(message);
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        return false;
    }
}
