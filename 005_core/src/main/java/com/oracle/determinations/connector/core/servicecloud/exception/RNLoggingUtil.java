/*
 * Static helpers only; the private constructor keeps the class from being instantiated, and both
 * methods just format their arguments.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

/**
 * Formats connector errors for the logs as "code:message", followed by " - policy model: name"
 * when the policy model is known.
 */
public final class RNLoggingUtil
{
   public static String getLoggableErrorMessage(String errorCode, String message)
   {
      return String.format("%s:%s", errorCode, message);
   }

   /**
    * For example, code OPA-RN-108, message "Bad row" and model "Benefits" give "OPA-RN-108:Bad row
    * - policy model: Benefits"; a null identifier prints as "null".
    */
   public static String getLoggableErrorMessage(String errorCode, String message, String rulebaseIdentifier)
   {
      return String.format("%s:%s - policy model: %s", errorCode, message, rulebaseIdentifier);
   }

   private RNLoggingUtil()
   {
   }
}
