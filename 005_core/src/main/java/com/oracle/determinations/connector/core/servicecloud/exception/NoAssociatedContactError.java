package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * Thrown when an Interview cannot be started because no Contact associated to the
 * given table was found via the given relationship.
 */
public class NoAssociatedContactError extends ServiceCloudConnectorError implements Serializable
{
   private static final long serialVersionUID = 1053958845866394640L;

   private static final String MESSAGE_TEMPLATE = "The Interview cannot be started: a Contact associated to '%s' was not found via '%s'";
   
   /**
    * Package-private, and inputTable() reads this field. The message and the accessors both come
    * from the same two constructor arguments.
    */
   final String inputTableName;
   final String relationshipName;

   /**
    * Always uses error code "OPA-RN-5".
    */
   public NoAssociatedContactError(String rootTableId, String rootRelationToIdentity)
   {
      super("OPA-RN-5", String.format(MESSAGE_TEMPLATE, rootTableId, rootRelationToIdentity));
      
      inputTableName = rootTableId;
      relationshipName = rootRelationToIdentity;
   }

   public String inputTable()
   {
      return inputTableName;
   }

   public String relationshipName()
   {
      return relationshipName;
   }
}
