/*
 * Base of every connector error: it stores an OPA-RN code next to the message and exposes that one
 * code both as the error code and as the interview message code. Being a RuntimeException, it
 * passes through methods that declare no exceptions. Subclasses fix or forward their own code
 * through these constructors, and ROQLBuilder and CSVParser raise it directly with OPA-RN-108.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.interview.engine.data.error.CodedMessage;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Error raised by the Service Cloud connector. It is unchecked, and it is also an interview
 * {@link Error}, so it can be added to a TransactionResult as it is. The code (for example
 * "OPA-RN-108") is the message code.
 */
public class ServiceCloudConnectorError extends RuntimeException implements Error, CodedMessage, Serializable
{
   private static final long serialVersionUID = 2939547745925434436L;

   /**
    * Set once in the constructor; both getters return it, so the error code and the message code
    * can never disagree.
    */
   private final String errorCode;

   public ServiceCloudConnectorError(String errorCode, String message)
   {
      super(message);
      this.errorCode = errorCode;
   }

   public ServiceCloudConnectorError(String errorCode, String message, Throwable cause)
   {
      super(message, cause);
      this.errorCode = errorCode;
   }

   public String getErrorCode()
   {
      return errorCode;
   }

   @Override
   public String getMessageCode()
   {
      return errorCode;
   }

   /**
    * A connector error concerns the whole transaction, never a single control.
    */
   @Override
   public boolean isRelated(InterviewControl ctrl)
   {
      return false;
   }

   /**
    * Service Cloud reports a value that breaks a field's constraints (length, pattern, range,
    * required) as an INVALID_REQUEST fault.
    */
   public static boolean isErrorDueToConstraints(String error)
   {
      // A null text gives false rather than an exception; the test is a plain substring match, so
      // any text containing INVALID_REQUEST anywhere counts as a constraint failure.
      return error != null && error.contains("INVALID_REQUEST");
   }
}
