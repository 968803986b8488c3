/*
 * Unchecked base for the engine's exceptions, so callers need not declare them; its four
 * constructors mirror RuntimeException's forms with and without a message and a cause.
 */
package com.oracle.determinations.engine.exceptions;

import java.io.Serializable;

public class DeterminationsEngineException extends RuntimeException implements Serializable {
    private static final long serialVersionUID = 595209957472287002L;

    public DeterminationsEngineException()
    {
    }

    public DeterminationsEngineException(String message)
    {
        super(message);
    }

    public DeterminationsEngineException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DeterminationsEngineException(Throwable cause)
    {
        super(cause);
    }
}
