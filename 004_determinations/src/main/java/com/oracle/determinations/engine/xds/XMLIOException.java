package com.oracle.determinations.engine.xds;

import java.io.IOException;

/**
 * Sometimes we need to trap Exceptions that occur when parsing literal strings in XML - we can use this
 * exception as a replacement for the normal IOException that gets thrown in XML parsing.
 */
public class XMLIOException extends IOException {

  /** Version used for Serialization */
  private static final long serialVersionUID = -8924298860661978671L;

  /**
   * Default Constructor.
   */
  public XMLIOException() {
    super();
  }

  /**
   * Constructor passing a string message.
   * 
   * @param message - message describing the exception
   */
  public XMLIOException(String message) {
    super(message);
  }

  /**
   * Constructor passing a string message and a root exception.
   * 
   * @param message - message describing the exception
   * @param cause - Throwable runtime exception.
   */
  public XMLIOException(String message, Throwable cause) {
    super(message);
    // initCause succeeds only on a cause not yet set; the message-only constructor leaves it
    // unset, so this call is allowed once here.
    this.initCause(cause);
  }
}
