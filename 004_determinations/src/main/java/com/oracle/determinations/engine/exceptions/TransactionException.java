/*
 * Base for transaction failures that takes only a message; RollbackException extends it.
 */
package com.oracle.determinations.engine.exceptions;

public class TransactionException extends DeterminationsEngineException
 {
  public TransactionException(String message)
   {
    super(message);
   }

 }
