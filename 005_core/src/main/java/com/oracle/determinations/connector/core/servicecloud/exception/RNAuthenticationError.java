/*
 * Connector error for failed token verification; unlike its sibling errors it lets the caller pick
 * the code, except for hashing failures, which always report OPA-RN-201.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * The user token of a portal contact could not be verified.
 */
public class RNAuthenticationError extends ServiceCloudConnectorError implements Serializable
{
   private static final long serialVersionUID = -2154460215532591087L;

   /**
    * The code is passed through unchanged, so the caller decides which code a verification failure
    * reports.
    */
   public RNAuthenticationError(String errorCode, String message)
   {
      super(errorCode, message);
   }

   /**
    * For failures of the hashing itself; the code is "OPA-RN-201".
    */
   public RNAuthenticationError(String message, Throwable cause)
   {
      super("OPA-RN-201", message, cause);
   }
}
