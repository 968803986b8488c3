/*
 * Attribute error that also exposes the value that caused it.
 */
package com.oracle.determinations.interview.engine.data.error;

public interface AttributeValueError extends AttributeError
{
  Object getValue();
}
