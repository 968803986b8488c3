package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * This is a more generic Error implementation class. It represents basically a wrapper
 * for a message. Some errors extends this to provide a more detailed context specific error information.
 * 
 */
public class GenericError implements Error, CodedMessage, Serializable {
  private final String msg;

  private final String messageCode;

  private static final long serialVersionUID = 3437136094986510704L;

  /**
   * Converts an {@link Exception exception} into a {@link Error instance}.
   * 
   * @param t The {@link Exception exception}, not null.
   * @return A {@link Error instance}.
   */
  public static Error fromException(Throwable t) {
    // A throwable that already implements Error is returned as is, not wrapped.
    if (t instanceof Error) {
      return (Error) t;
    }

    // Keeps the message code of coded exceptions. Other throwables get only their message and a
    // null code.
    if (t instanceof CodedMessage) {
      return new GenericError(t.getMessage(), ((CodedMessage) t).getMessageCode());
    }

    return new GenericError(t.getMessage());
  }

  /**
   * Creates a new Error instance with the specified message.
   * 
   * @param message The message for this error.
   */
  public GenericError(String message) {
    msg = message;
    messageCode = null;
  }

  /**
   * Creates a new Error instance with the specified message and message code.
   * 
   * @param message The message for this error.
   * @param messageCode The message code for this error.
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
    // Mixes in the runtime class so the hash agrees with equals, which needs the exact same class.
    // The message code plays no part in either.
    int hash = (msg == null) ? 0 : msg.hashCode();
    return hash + getClass().hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (obj instanceof Error) {
      Error err = (Error) obj;

      // Subclasses never equal their parent, or each other, even with the same message.
      if (!(this.getClass().equals(obj.getClass()))) {
        return false;
      }

      if (getMessage() == null) {
        return false;
      }

      return this.getMessage().equals(err.getMessage());
    } else {
      return super.equals(obj);
    }
  }
}
