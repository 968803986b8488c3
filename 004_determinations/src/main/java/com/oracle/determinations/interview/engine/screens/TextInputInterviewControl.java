/*
 * Reads text-input settings from the control template, falling back to an empty input mask and
 * five rows when a property is unset.
 */
package com.oracle.determinations.interview.engine.screens;

public class TextInputInterviewControl extends InputInterviewControl {

  public String getInputMask() {
    return (String) controlTemplate.getControlProperty("input-mask", "");
  }
    
  public int getMultiLineRows() {
    return ((Integer) controlTemplate.getControlProperty("multi-line-rows", 5)).intValue();
  }  
}
