/*
 * An unchecked exception, so callers need not declare it; the constructor hands the message and
 * cause straight to RuntimeException.
 */
package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * Saved adaptor mapping data (such as the entity instance mappings) can not be read.
 */
public class MappingException extends RuntimeException
{
  private static final long serialVersionUID = 1785230614479290458L;

  public MappingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
