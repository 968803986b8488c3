/*
 * An unchecked exception and interview Error that carries a failed transaction's result to whoever
 * catches it. Tied to no control, it counts as a screen-level error.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Ends a request whose transaction failed. The result holds the errors that are reported in its
 * place.
 */
public class TransactionError extends RuntimeException implements Error, Serializable
{
    private static final long serialVersionUID = 4459176240385118263L;

    /**
     * Kept as given; the constructor does not check it for null.
     */
    private final TransactionResult result;

    public TransactionError(String message, TransactionResult result)
    {
        super(message);
        this.result = result;
    }

    public TransactionResult getResult()
    {
        return result;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        return false;
    }
}
