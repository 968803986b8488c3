package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * A generic error object
 */
public class GenericError implements Error, CodedMessage, Serializable {
    /** The message */
    private final String msg;
    /** The message code */
    private final String messageCode;
    private static final long serialVersionUID = 3437136094986510704L;

    /**
     * Creates a generic Error object from the specified Throwable
     * @param t The Throwable
     *
     * @return A new GenericError object from the message and code of the provided error, or if it's already an Error,
     * then it just returns that
     */
    public static Error fromException(Throwable t) {
        // An existing Error is returned as is, so its own class, code and isRelated behaviour are
        // kept rather than reduced to a message.
        if (t instanceof Error) {
            return (Error)t;
        } else if (t instanceof CodedMessage) {
            return new GenericError(t.getMessage(), ((CodedMessage)t).getMessageCode());
        } else {
            // Throwables that are not CodedMessage get a null message code.
            return new GenericError(t.getMessage());
        }
    }

    /**
     * Creates a new GenericError with the specified message, with no error code
     * @param message The message
     */
    public GenericError(String message) {
        msg = message;
        messageCode = null;
    }

    /**
     * Creates a new GenericError with the specified message and code
     * @param message The message
     * @param messageCode The message code
     */
    public GenericError(String message, String messageCode) {
        msg = message;
        this.messageCode = messageCode;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public String getMessage() {
        return msg;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
        return false;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public String getMessageCode() {
        return messageCode;
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public int hashCode() {
        // Hashes only the message and the concrete class, matching equals, which never compares
        // the message code.
        int hash = msg == null ? 0 : msg.hashCode();
        hash += getClass().hashCode();
        return hash;
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Two errors are equal only when they have the same concrete class and equal non-null
        // messages. Errors that differ only by code are equal.
        if (obj instanceof Error) {
            Error err = (Error)obj;
            if (getClass().equals(obj.getClass())) {
                if (getMessage() == null) {
                    return false;
                } else {
                    return getMessage().equals(err.getMessage());
                }
            } else {
                return false;
            }
        } else {
            // obj is not an Error here while this is, so Object's identity test always gives
            // false.
            return super.equals(obj);
        }
    }
}
