package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;

/**
 * Represents a single value in a list control.
 */
public final class ListOption {

    /**
     * All fields are final, so an option never changes after construction and can be shared
     * between lists.
     */
    private final Object value;
    private final String displayText;
    private final boolean isVisible;
    private final String rawDisplayText;
    /**
     * Stays 0 for options from flat enumerations or template lists.
     */
    private final int nodeDepth;


    /**
     * Create a new list display option.
     *
     * @param value The actual list option value.
     * @param displayText The text to be displayed to the user.
     * @param rawDisplayText The raw display text string
     * @param isVisible Indicates whether this option is to be permanently visible, or visible to the user if chosen.
     */
    public ListOption(Object value, String displayText, String rawDisplayText, boolean isVisible){
        // Defaults the depth to 0, for options outside an enumeration tree.
        this(value, displayText, rawDisplayText, isVisible, 0);
    }

    /**
     * Create a new list display option.
     *
     * @param value The actual list option value.
     * @param displayText The text to be displayed to the user.
     * @param rawDisplayText The raw display text string
     * @param isVisible Indicates whether this option is to be permanently visible, or visible to the user if chosen.
     * @param nodeDepth The depth in the enumeration tree hierarchy of this option.
     */
    public ListOption(Object value, String displayText, String rawDisplayText, boolean isVisible, int nodeDepth){

        this.value = value;
        this.displayText = displayText;
        this.isVisible = isVisible;
        this.rawDisplayText = rawDisplayText;
        this.nodeDepth = nodeDepth;
    }

    /**
     * Create a list display option that will always be visible to the user.
     *
     * @param value The actual list option value.
     * @param displayText The text to be displayed to the user.
     * @param rawDisplayText The raw display text string
     */
    public ListOption(Object value, String displayText, String rawDisplayText){
        // Equivalent to a visible option at depth 0.
        this(value, displayText, rawDisplayText, true, 0);
    }

    /**
     * Gets the text to be displayed for the list option.
     *
     * @return The text to be displayed.
     */
    public String getDisplayText() {
        return this.displayText;
    }

    /**
     * Gets the actual value of the option.
     *
     * @return The value.
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * Gets the raw (possibly unsubstituted) display text for this list option.
     *
     * @return The raw display text.
     */
    public String getRawDisplayText(){
        return this.rawDisplayText;
    }

    /**
     * Get the depth in the enumeration tree hierarchy of this option. This will be
     * zero if the enumeration to which this option belongs, is not a tree.
     *
     * @return The depth, starting at 0.
     */
    public int getNodeDepth(){
        return nodeDepth;
    }

    /**
     * Both arguments are ignored. The result is always the fixed flag set at construction.
     */
    public boolean isVisible(InterviewEntityInstance entityInstance, InterviewSession session) {
        return isVisible();
    }

    /**
     * Determines whether the associated setting can be displayed to the user or not.
     *
     * @return True if the setting should be displayed to the user, false otherwise.
     */
    public boolean isVisible(){
        return this.isVisible;
    }

}
