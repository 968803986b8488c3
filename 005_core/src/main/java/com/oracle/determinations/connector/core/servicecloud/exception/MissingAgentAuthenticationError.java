/*
 * Connector error with the fixed code OPA-RN-206; only the message varies between raises, and it
 * passes unchecked through its base class.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * No enabled account was found for the login of the agent.
 */
public class MissingAgentAuthenticationError extends ServiceCloudConnectorError implements Serializable
{
   private static final long serialVersionUID = -6645318226367208212L;

   public MissingAgentAuthenticationError(String message)
   {
      super("OPA-RN-206", message);
   }
}
