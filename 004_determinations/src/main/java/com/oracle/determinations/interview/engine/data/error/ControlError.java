/*
 * Error tied to one interview control, found by its control id.
 */
package com.oracle.determinations.interview.engine.data.error;

public interface ControlError extends Error
{
  String getControlId();
}
