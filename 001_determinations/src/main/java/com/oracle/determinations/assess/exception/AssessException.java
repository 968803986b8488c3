package com.oracle.determinations.assess.exception;

/**
 * A programming error or other exception occurred during the execution
 * of AssessRuntime APIs.
 *
 */
public class AssessException extends RuntimeException
{
    /**
     * Unchecked, so API methods need not declare it; the cause is kept so its stack trace shows
     * beneath this one.
     */
    public AssessException(String sMessage, Throwable oException)
    {
        super(sMessage, oException);
    }

    public AssessException(String sMessage)
    {
        super(sMessage);
    }
}
