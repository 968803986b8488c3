/*
 * Caches the minute and second step sizes from the control template in initialise, each defaulting
 * to 1; the getters return these cached values, so initialise must run first.
 */
package com.oracle.determinations.interview.engine.screens;

public class TimeOfDayInputInterviewControl extends InputInterviewControl {

  private int minuteIncrement, secondIncrement;

  @Override
  void initialise() {
    super.initialise();
		minuteIncrement = ((Integer)controlTemplate.getControlProperty("minute-increment", 1));
		secondIncrement = ((Integer)controlTemplate.getControlProperty("second-increment", 1));
	}
  
  public int getMinuteIncrement() {
		return minuteIncrement;
	}
	
	public int getSecondIncrement() {
		return secondIncrement;
	}
}
