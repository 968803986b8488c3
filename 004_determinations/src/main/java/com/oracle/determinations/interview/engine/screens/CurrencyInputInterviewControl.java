package com.oracle.determinations.interview.engine.screens;

/**
 * Relies wholly on InputInterviewControl behaviour.
 */
public final class CurrencyInputInterviewControl extends InputInterviewControl
{
  // Intentionally Left Blank
}
