/*
 * Connector error with the fixed code OPA-RN-113; callers choose only the message, so every
 * contact save failure reports the same code.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * A contact could not be saved, for example because an email address supplied is already in use.
 */
public class ContactSaveError extends ServiceCloudConnectorError implements Serializable
{
   private static final long serialVersionUID = -3320813372624914352L;

   public ContactSaveError(String message)
   {
      super("OPA-RN-113", message);
   }
}
