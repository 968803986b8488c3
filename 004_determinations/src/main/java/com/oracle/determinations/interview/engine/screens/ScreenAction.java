/*
 * Defines the three screen-level actions as fixed constants, each carrying its display name, and
 * turns a string back into one of them.
 */
package com.oracle.determinations.interview.engine.screens;

/**
 * Represents different types of screen level actions. For e.g. submit, and move to next.
 * 
 */
public final class ScreenAction 
{
  public static final ScreenAction SUBMIT = new ScreenAction("Submit");
  public static final ScreenAction NEXT = new ScreenAction("Next");
  public static final ScreenAction STOP = new ScreenAction("Stop");

  private final String action;
  
  private ScreenAction(String action)
  {
    this.action = action;
  }
  
  @Override
  public String toString()
  {
    return action;
  }
  
  public static ScreenAction fromString(String action)
  {
    // Both sides are lowercased, so "submit" and "SUBMIT" both give SUBMIT. Unknown text throws
    // IllegalArgumentException, and a null argument throws NullPointerException at toLowerCase.
    if ( action.toLowerCase().equals(SUBMIT.action.toLowerCase()) )
      return SUBMIT;
    if ( action.toLowerCase( ).equals(NEXT.action.toLowerCase()))
      return NEXT;
    if ( action.toLowerCase().equals(STOP.action.toLowerCase() ) )
      return STOP;
    throw new IllegalArgumentException("Invalid screen action: " + action);
  }
}
