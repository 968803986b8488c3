/*
 * Exposes a code for a message; DataAdaptorError returns null when no code was given.
 */
package com.oracle.determinations.interview.engine.data.error;

public interface CodedMessage
{
  public String getMessageCode();
}
