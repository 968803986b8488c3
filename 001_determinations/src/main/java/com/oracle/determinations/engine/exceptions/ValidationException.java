/*
 * Adds only a message to DeterminationsEngineException, with no cause or value attached, for
 * values an attribute's input rules refuse.
 */
package com.oracle.determinations.engine.exceptions;

/**
 * Thrown when a value is rejected by the input restrictions of an attribute. Unchecked, like the
 * other engine exceptions.
 */
public class ValidationException extends DeterminationsEngineException {

    private static final long serialVersionUID = 4402177913657260912L;

    public ValidationException(String message) {
        super(message);
    }
}
