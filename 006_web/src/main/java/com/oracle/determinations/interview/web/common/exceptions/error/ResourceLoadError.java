/*
 * Wraps a read or parse failure of an existing resource, such as a template Velocity could not
 * parse, in an unchecked interview Error.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * A configuration file, template or resource exists but could not be read or parsed. The cause is
 * kept.
 */
public class ResourceLoadError extends RuntimeException implements Error, Serializable
{
    private static final long serialVersionUID = -7716350285870433025L;

    public ResourceLoadError(String resourceName, Exception cause)
    {
        // The cause must not be null, since its message is put into this one's after the resource
        // name.
        super("Error loading resource '" + resourceName + "': " + cause.getMessage(), cause);
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        return false;
    }
}
