/*
 * Connector error with the fixed code OPA-RN-110 that also carries the wait Service Cloud asked
 * for, so a caller can delay before calling again.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * Service Cloud is unavailable (503) and asked to be called again after the given number of
 * seconds.
 */
public class RetryAfterTimeError extends ServiceCloudConnectorError implements Serializable
{
   private static final long serialVersionUID = 5806331356925870811L;

   /**
    * Whole seconds, kept exactly as passed to the constructor and never changed afterwards.
    */
   private final int tryAfterSeconds;

   public RetryAfterTimeError(String message, int tryAfterSeconds)
   {
      super("OPA-RN-110", message);
      this.tryAfterSeconds = tryAfterSeconds;
   }

   public int getTryAfterSeconds()
   {
      return tryAfterSeconds;
   }
}
