/*
 * Carries the fixed code OPA-RN-205, so the caller supplies only the message text and the failure
 * reaches callers unchecked through its base class.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * The connector was asked to authenticate a user while it already holds another.
 */
public class AlreadyAuthenticatedError extends ServiceCloudConnectorError implements Serializable
{
   private static final long serialVersionUID = 7394217302811526148L;

   public AlreadyAuthenticatedError(String message)
   {
      super("OPA-RN-205", message);
   }
}
