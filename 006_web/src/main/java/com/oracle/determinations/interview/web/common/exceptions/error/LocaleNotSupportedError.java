/*
 * An unchecked exception and interview Error for a locale the policy model rejects, tied to no
 * control.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * A session was asked for in a locale that the policy model does not support. It is thrown as well
 * as added to a transaction result.
 */
public class LocaleNotSupportedError extends RuntimeException implements Error, Serializable
{
    private static final long serialVersionUID = -1201556373839915634L;

    public LocaleNotSupportedError(String rulebaseName, String locale)
    {
        // For rulebase "Benefits" and locale "fr", the message reads: Locale 'fr' is not supported
        // by policy model 'Benefits'.
        super("Locale '" + locale + "' is not supported by policy model '" + rulebaseName + "'.");
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        return false;
    }
}
