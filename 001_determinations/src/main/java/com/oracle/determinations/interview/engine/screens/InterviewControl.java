package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.Map;

/**
 * Base for a control shown on an interview screen. The template, parent and screen are set through
 * the package-private setters, and initialise() then reads the template's properties and captions.
 * The template must therefore be set before initialise() runs.
 */
public abstract class InterviewControl {
  /** Property for text style attributes of a control */
  public static final String TEXT_STYLE_PROP = "text-style";
  /** Property for custom render of a control */
  public static final String CUSTOM_RENDER_URL_PROP = "custom-render-url";
  /** Property for control width */
  public static final String CONTROL_WIDTH_PROP = "control-width";
  ControlTemplate controlTemplate;
  InterviewControlContainer parent;
  InterviewScreen screen;
  String substitutedText = "";
  String rawText = "";
  String textStyle;
  String rawCustomRenderURL;
  String customRenderURL;
  int controlWidth;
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

  void initialise() {
    // Defaults when a property is absent: no text style, no custom render URL, and a width of 250.
    textStyle = (String)controlTemplate.getControlProperty(TEXT_STYLE_PROP, "");
    rawCustomRenderURL = (String)controlTemplate.getControlProperty(CUSTOM_RENDER_URL_PROP, null);
    controlWidth = (Integer)controlTemplate.getControlProperty(CONTROL_WIDTH_PROP, 250);

    EntityInstance subInst = RuleSessionUtils.getSubstitutionContext(this);
    // With no caption, rawText and substitutedText keep their initial "", so getRawText() and
    // getText() never return null.
    if (controlTemplate.getCaption() != null) {
      rawText = controlTemplate.getCaption();
      // Substitution runs once, here, against the substitution context of this control. Later
      // changes in that context are not reflected in the stored text.
      substitutedText = SubstitutionUtils.getSubstitutedText(controlTemplate.getCaption(), subInst);
    }
    // customRenderURL stays null when no raw URL is configured.
    if (rawCustomRenderURL != null) {
      customRenderURL = SubstitutionUtils.getSubstitutedText(rawCustomRenderURL, subInst);
    }
  }

  /**
   * Return the control ID, which is derived from the containing entity instance and the control template index.
   * @return control id
   */
  public String getId() {
    InterviewInstanceIdentifier context = getContext();
    // For entity id "person", instance name "p1" and template index 3, this gives "person_p1_g_3".
    // The parent must be set, because the context comes from it.
    return context.getEntityId() + "_" + context.getInstanceName() + "_g_" + controlTemplate.getIndex();
  }

  /**
   * Return raw text (with substitution variables).
   * @return the raw text
   */
  public String getRawText() {
    return rawText;
  }

  /**
   * Return substituted text (with substitution variables replaced).
   * @return the substituted text
   */
  public String getText() {
    return substitutedText;
  }

  /**
   * Return text style attributes.
   * @return text style attribute string
   */
  public String getTextStyle() {
    return textStyle;
  }

  /**
   * Return raw custom render URL (with substitution variables).
   * @return the raw custom render URL
   */
  public String getRawCustomRenderURL() {
    return rawCustomRenderURL;
  }

  /**
   * Return custom render URL.
   * @return the custom render URL
   */
  public String getCustomRenderURL() {
    return customRenderURL;
  }

  public ControlStateRule getControlStateRule() {
    return controlStateRule;
  }

  public ControlState getControlState() {
    return controlState;
  }

  /**
   * Return interview instance identifier for the context of the control.
   * @return InterviewInstanceIdentifier
   */
  public InterviewInstanceIdentifier getContext() {
    return parent.getContext();
  }

  public boolean isVisible() {
    if (controlState == ControlState.HIDDEN) {
      return false;
    } else {
      // A HIDDEN state hides the control whatever its parents are. Otherwise visibility follows
      // the chain of parents that are themselves controls. The first parent that is not a control
      // ends the walk as visible.
      return !(parent instanceof InterviewControl) || ((InterviewControl)parent).isVisible();
    }
  }

  public InterviewControlContainer getParent() {
    return parent;
  }

  public InterviewScreen getScreen() {
    return screen;
  }

  public InterviewSession getInterviewSession() {
    // The screen must be set first.
    return screen.getInterviewSession();
  }

  /**
   * Return all the custom properties for the control.
   * @return a map of custom properties
   */
  public Map<String, String> getProperties() {
    return controlTemplate.getCustomProperties();
  }

  /**
   * Return value of specified property.
   * @param key property key
   * @return value of property, null if not found
   */
  public String getPropertyValue(String key) {
    return controlTemplate.getCustomProperties().get(key);
  }

  /**
   * Return value of specified property.
   * @param key property key
   * @param defaultValue default value to return if property not found
   * @return value of property, otherwise default value if not found
   */
  public String getPropertyValue(String key, String defaultValue) {
    String val = getPropertyValue(key);
    // A key that is mapped to null is treated the same as a missing key.
    return val != null ? val : defaultValue;
  }

  public ControlTemplate getControlTemplate() {
    return controlTemplate;
  }

  /**
   * Is caption set by user.
   *
   * @return true if caption set by user, false otherwise
   */
  public boolean isUserSetCaption() {
    return isUserSetCaption;
  }

  void setControlState(ControlState controlState) {
    this.controlState = controlState;
  }

  void setControlStateRule(ControlStateRule controlStateRule) {
    this.controlStateRule = controlStateRule;
  }

  /**
   * Return the width of the control.
   * @return the width of the control.
   */
  public int getControlWidth() {
    return controlWidth;
  }

  @Override
  public String toString() {
    return this.getClass() + " { controlTemplate = " + controlTemplate + " ; parent = " + parent + " }";
  }
}
