package com.oracle.determinations.interview.engine.screens;

/**
 * 
 * Represents an input control that collects input from the user that are numbers.
 * 
 */
public final class NumberInputInterviewControl  extends InputInterviewControl 
{
}
