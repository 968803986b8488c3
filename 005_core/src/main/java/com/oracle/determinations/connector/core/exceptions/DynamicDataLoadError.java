/*
 * Unchecked exception for failures loading dynamically queried rows into entity instances; the
 * two-argument form keeps the underlying failure as the cause.
 */
package com.oracle.determinations.connector.core.exceptions;

/**
 * The rows returned for a dynamically queried entity can not be loaded into its instances.
 */
public class DynamicDataLoadError extends RuntimeException
{
  private static final long serialVersionUID = -1282718385911347542L;

  public DynamicDataLoadError(String message)
  {
    super(message);
  }

  public DynamicDataLoadError(String message, Throwable cause)
  {
    super(message, cause);
  }
}
