package com.oracle.determinations.interview.engine.screens;

/**
 * Represents whether a screen should be displayed, will display if relevant, or will never display.
 * 
 */
public final class ShowScreenState 
{
  /**
   * The only three instances, since the constructor is private; compare them by identity. The
   * strings are only what toString returns.
   */
  public static final ShowScreenState SHOW = new ShowScreenState("Show");
  public static final ShowScreenState HIDE = new ShowScreenState("Hide");
  public static final ShowScreenState RELEVANT = new ShowScreenState("Show if relevant");

  private String state;
  
  private ShowScreenState(String state)
  {
    this.state = state;
  }
  
  @Override
  public String toString()
  {
    return state;
  }
  
}
