package com.oracle.determinations.interview.engine.screens;

/**
 * <p>A label interview control is simply a screen component for displaying zero or more pieces of static text to
 * the user. There is nothing else displayed to the user regarding a label control, and so would typically be
 * used to display an entity group caption or a paragraph of introductory text.</p>
 */
public final class LabelInterviewControl extends InterviewControl {
}
