/*
 * Pairs one interview screen instance with its screen order template and holds three flags that
 * decide and describe its place in the flow. The flags start false and are set only by
 * ScreenOrderInstance while it builds the flow. Context and text come straight from the underlying
 * screen.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderScreen;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;

/**
 * ScreenOrderScreenInstance
 * <p/>
 * <p/>
 * Tracks the actual instances of a screen order screen flow for an open interview session
 *
 */
public class ScreenOrderScreenInstance extends ScreenOrderItemInstance {


    // Instance data ----------------------------------------------------------

    // Our screen instance data
    private InterviewScreen screen;

    // and associated screen data
    private boolean hasAnyRelevant = false;
    /**
     * True when a relevant control on the screen still lacks a value and can be edited; it is
     * always set together with hasAnyRelevant.
     */
    private boolean hasEditableUnknownRelevant = false;
    /**
     * Set when a visible mandatory input is unknown, uncertain or empty, whether or not it is
     * relevant.
     */
    private boolean hasUncollectedMandatory = false;

    // Constructors -----------------------------------------------------------


    public ScreenOrderScreenInstance(InterviewScreen screen, ScreenOrderScreen template) {
        super(template);
        this.screen = screen;
    }


    @Override
    public InterviewInstanceIdentifier getContext() {
        return screen.getContext();
    }

    @Override
    public String getText() {
        return screen.getTitle();
    }

    @Override
    public String getRawText() {
        return screen.getRawTitle();
    }

    public InterviewScreen getScreen() {
        return screen;
    }

    /**
     * A SHOW state always shows the screen, RELEVANT shows it only when at least one relevant
     * control was found, and any other state hides it.
     */
    public boolean shouldShow() {
        return screen.getShowScreenState() == ShowScreenState.SHOW || (screen.getShowScreenState() == ShowScreenState.RELEVANT && hasAnyRelevant);
    }

    public boolean isHasAnyRelevant() {
        return hasAnyRelevant;
    }

    public void setHasAnyRelevant(boolean hasAnyRelevant) {
        this.hasAnyRelevant = hasAnyRelevant;
    }

    public boolean hasEditableUnknownRelevant() {
        return hasEditableUnknownRelevant;
    }


    public boolean isHasUncollectedMandatory() {
        return hasUncollectedMandatory;
    }

    /**
     * Package-private so only the flow builder in this package sets these two flags.
     */
    void setHasUncollectedMandatory(boolean hasUncollectedMandatory) {
        this.hasUncollectedMandatory = hasUncollectedMandatory;
    }

    void setHasEditableUnknownRelevant(boolean hasEditableUnknownRelevant) {
        this.hasEditableUnknownRelevant = hasEditableUnknownRelevant;
    }
}
