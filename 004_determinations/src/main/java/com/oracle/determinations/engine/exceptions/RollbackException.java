/*
 * Transaction failure for rollbacks, carrying only a message.
 */
package com.oracle.determinations.engine.exceptions;

public class RollbackException extends TransactionException
 {
  public RollbackException(String message)
   {
    super(message);
   }

 }
