package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.Map;

/**
 * Represents a runtime user interface control that can be displayed on a screen.
 */
public abstract class InterviewControl {

    /**
     * Control property for text CSS.
     */
    public final static String TEXT_STYLE_PROP = "text-style";

    /**
     * Control property for custom controls rendering.
     */
    public final static String CUSTOM_RENDER_URL_PROP = "custom-render-url";

    /**
     * This property retrieves possibility to change the control width not using the default value.
     */
    public final static String CONTROL_WIDTH_PROP = "control-width";

    /**
     * Template, parent and screen are set through the package setters and must all be present
     * before initialise() runs.
     */
    ControlTemplate controlTemplate;
    InterviewControlContainer parent;
    InterviewScreen screen;
    /**
     * Both texts start as "" so they are non-empty-safe when the template has no caption and no
     * subclass assigns one.
     */
    String substitutedText = "";
    String rawText = "";
    String textStyle;
    String rawCustomRenderURL;
    String customRenderURL;
    int controlWidth;
    /** Indicates if the caption has been explicitly defined by the user or assigned internally by the engine. */
    boolean isUserSetCaption = true;
    ControlState controlState;
    ControlStateRule controlStateRule;


    void setControlTemplate(ControlTemplate controlTemplate) {
        this.controlTemplate = controlTemplate;
    }
    void setParent(InterviewControlContainer parent) {
        this.parent = parent;
    }
    void setScreen(InterviewScreen screen) {
        this.screen = screen;
    }

    /**
     * Once the control template, parent and screen have been assigned all values are assigned here.
     */
    void initialise(){

        this.textStyle = (String)controlTemplate.getControlProperty(TEXT_STYLE_PROP, "");
        this.rawCustomRenderURL = (String)controlTemplate.getControlProperty(CUSTOM_RENDER_URL_PROP,null);
        // The defaults are "" for the style, null for the URL and 250 for the width. A stored
        // width that is not an Integer fails with a ClassCastException.
        this.controlWidth = (Integer) controlTemplate.getControlProperty(CONTROL_WIDTH_PROP,250);

        // Assign the caption.
        EntityInstance subInst = RuleSessionUtils.getSubstitutionContext(this);
        // Only an explicit caption is assigned here. Otherwise the "" defaults stay until a
        // subclass sets them.
        if (controlTemplate.getCaption() != null){
            this.rawText = controlTemplate.getCaption();
            this.substitutedText = SubstitutionUtils.getSubstitutedText(controlTemplate.getCaption(), subInst);
        }

        // With no raw URL, customRenderURL stays null rather than being substituted.
        if (this.rawCustomRenderURL != null){
            this.customRenderURL = SubstitutionUtils.getSubstitutedText(this.rawCustomRenderURL, subInst);
        }
    }

    /**
     * Identifier of this screen control.
     *
     * @return The identifier.
     */
    public String getId(){
        InterviewInstanceIdentifier context = getContext();
        // For example, entity "person", instance "p1" and template index 3 give "person_p1_g_3".
        return context.getEntityId() + "_" + context.getInstanceName() + "_g_" + controlTemplate.getIndex();
    }

    /**
     * Returns the unsubstituted control text.
     *
     * @return the raw text, can be null.
     */
    public String getRawText() {
        return rawText;
    }
    /**
     * Returns the substituted control text.
     *
     * @return the text, can be null.
     */
    public String getText() {
        return this.substitutedText;
    }

    /**
     * Retrieves the style defined for the text of the control.
     *
     * @return the style defined for any text control.
     */
    public String getTextStyle() {
        return this.textStyle;
    }

    public String getRawCustomRenderURL() {
        return this.rawCustomRenderURL;
    }

    public String getCustomRenderURL() {
        return this.customRenderURL;
    }


    public ControlStateRule getControlStateRule(){
        return this.controlStateRule;
    }

    public ControlState getControlState(){
        return this.controlState;
    }

    public InterviewInstanceIdentifier getContext() {
        // Requires the parent to be set. Controls inherit their container's context unless a
        // subclass overrides this.
        return parent.getContext();
    }


    /**
     * Specifies whether the control is visible to the user or not.
     * @return true if visible.
     */
    public boolean isVisible() {
        // A hidden state always wins. Otherwise visibility is inherited up the chain of enclosing
        // controls, and a container that is not a control (such as a screen) ends the chain as
        // visible.
        if (controlState == ControlState.HIDDEN) {
            return false;
        }
        // If this control is itself of a parent container, then this
        // control is also not visible if the parent is not visible.
        return !(parent instanceof InterviewControl)
            || ((InterviewControl)parent).isVisible();
    }

    /**
     * Returns the parent container in which is contained the screen element.
     *
     * @return The parent container.
     */
    public InterviewControlContainer getParent(){
        return this.parent;
    }

    /**
     * Returns the screen on which this control will be shown.
     *
     * @return The screen.
     */
    public InterviewScreen getScreen() {
        return this.screen;
    }

    /**
     * Returns the interview session in which this control will appear.
     *
     * @return The interview session.
     */
    public InterviewSession getInterviewSession() {
        // Requires the screen to be set. Subclass initialisation calls this repeatedly.
        return this.screen.getInterviewSession();
    }

    /**
     * Returns all properties of this control. Note that any properties modified in the map
     * will persist for all users of the interview application.
     *
     * @return the map of all control property values.
     * The keys of any entry in the map is the name of the property
     * and the value of the entry is the string value of the property.
     * If this control has no properties, then an empty map is returned.
     */
    public Map<String, String> getProperties(){
        return this.controlTemplate.getCustomProperties();
    }

    /**
     * Get the value of the given custom property.
     *
     * @param key The property key.
     *
     * @return The value of the key or null if the key has no value.
     */
    public String getPropertyValue(String key) {
        return this.controlTemplate.getCustomProperties().get(key);
    }

    /**
     * Get the value of the given custom property.
     *
     * @param key The property key.
     * @param defaultValue The default value to apply if no values are specified for the key.
     *
     * @return The value of the key or defaultValue if the key has no value.
     */
    public String getPropertyValue(String key, String defaultValue) {
        String val = getPropertyValue(key);

        // Only a null value triggers the default. An empty string is returned as it is.
        return val != null ? val : defaultValue;
    }

    public ControlTemplate getControlTemplate(){
        return this.controlTemplate;
    }

    /**
      * Indicates if the caption has been explicitly defined by the user or assigned internally by the engine.
      */
    public boolean isUserSetCaption(){
        return this.isUserSetCaption;
    }

    void setControlState(ControlState controlState){
        this.controlState = controlState;
    }

    void setControlStateRule(ControlStateRule controlStateRule){
        this.controlStateRule = controlStateRule;
    }

    public int getControlWidth() {
        return this.controlWidth;
    }

    @Override
    public String toString() {
        return getClass() + " { controlTemplate = " + controlTemplate + " ; parent = " + parent + " }";
    }
}
