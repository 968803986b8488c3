/*
 * Adds no fields to DeterminationsEngineException, only the message, so callers can tell a refused
 * JSON request from other engine errors by type.
 */
package com.oracle.determinations.engine.json;

import com.oracle.determinations.engine.exceptions.DeterminationsEngineException;

/**
 * Thrown when a JSON request is refused by the code that runs it, with that code's message.
 */
public class InvalidRequestException extends DeterminationsEngineException {

    private static final long serialVersionUID = 3816042599157102334L;

    public InvalidRequestException(String message) {
        super(message);
    }
}
