/*
 * Unchecked exception the schema classes throw when a value fails validation, with a readable
 * message.
 */
package com.oracle.determinations.util.contract;

public class SchemaValidationException extends RuntimeException {

  public SchemaValidationException(String message) {
    super(message);
  }
}
