/*
 * Builds interview controls from screen templates through one shared registry that maps each
 * ControlType to a ClassWrapper around a concrete control class. createAndInitControlInstance
 * looks up the template's type, has the wrapper create an instance, wires in the template, screen
 * and parent, and then calls initialise. The registry is filled once in the private constructor,
 * so a control type only works if it has an entry there.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.util.reflection.ClassWrapper;

import java.util.HashMap;

/**
 * Simple registry class that associates Interview control instances to control template types.
 * 
 */
final class LocalControlFactory 
{
  /**
   * The only instance the shown code creates, because the constructor is private; it is built when
   * the class is first loaded.
   */
  public static LocalControlFactory INSTANCE = new LocalControlFactory();
  
  /**
   * Holds one ClassWrapper per ControlType, twenty entries in all; it is written only in the
   * constructor, so lookups later just read it.
   */
  private final HashMap<ControlType,ClassWrapper> registry;
 
  private LocalControlFactory()
  {
    registry = new HashMap<ControlType,ClassWrapper>();
    registry.put(ControlType.TEXT, new ClassWrapper(TextInputInterviewControl.class));
    // STATEMENT templates are backed by the boolean input control.
    registry.put(ControlType.STATEMENT, new ClassWrapper(BooleanInputInterviewControl.class));
    registry.put(ControlType.CURRENCY, new ClassWrapper(CurrencyInputInterviewControl.class)); 
    registry.put(ControlType.NUMBER, new ClassWrapper(NumberInputInterviewControl.class));
    registry.put(ControlType.DATE, new ClassWrapper(DateInputInterviewControl.class));
    registry.put(ControlType.DATETIME, new ClassWrapper(DateTimeInputInterviewControl.class));
    registry.put(ControlType.TIME_OF_DAY, new ClassWrapper(TimeOfDayInputInterviewControl.class));
    registry.put(ControlType.LABEL, new ClassWrapper(LabelInterviewControl.class));
    registry.put(ControlType.ENTITY_COLLECT, new ClassWrapper(EntityCollectInterviewControl.class));
    registry.put(ControlType.DOCUMENT, new ClassWrapper(DocumentInterviewControl.class));
    registry.put(ControlType.REFERENCE_RELATIONSHIP, new ClassWrapper(ReferenceRelationshipInterviewControl.class));
    registry.put(ControlType.ENTITY_GROUP, new ClassWrapper(EntityGroupInterviewControl.class));
    registry.put(ControlType.EXPLANATION, new ClassWrapper(ExplanationInterviewControl.class));
    registry.put(ControlType.CAPTCHA, new ClassWrapper(CaptchaInterviewControl.class));
    registry.put(ControlType.ATTACHMENT, new ClassWrapper(AttachmentInterviewControl.class));
    registry.put(ControlType.SIGNATURE, new ClassWrapper(SignatureInterviewControl.class));
    registry.put(ControlType.CONTAINER, new ClassWrapper(ContainerInterviewControl.class)); 
    registry.put(ControlType.IMAGE, new ClassWrapper(ImageInterviewControl.class));
    // Read-only template types get the read-only control classes, which throw when asked to change
    // their value.
    registry.put(ControlType.READONLY_ATTRIBUTE,new ClassWrapper(ReadOnlyAttributeControl.class));
    registry.put(ControlType.READONLY_RELATIONSHIP,new ClassWrapper(ReadOnlyRelationshipControl.class));
  }
  
  /**
   * Throws IllegalArgumentException when the template's type has no entry; that message names the
   * template's class, not its control type. Any exception raised while creating or initialising
   * the control is wrapped in a RuntimeException that keeps the cause.
   */
  InterviewControl createAndInitControlInstance(ControlTemplate template,InterviewControlContainer parent,InterviewScreen screen)
  {
    ClassWrapper instanceClass = registry.get(template.getControlType());
    if ( instanceClass == null )
      throw new IllegalArgumentException("Can not find control instance that handles abstract control: " + template.getClass().toString());
   
    try 
    {
      InterviewControl ctrl = (InterviewControl)instanceClass.createInstance();
      // Template, screen and parent are set before initialise because initialise implementations
      // read the template and the interview session, so initialise must stay the last call.
      ctrl.setControlTemplate(template);
      ctrl.setScreen(screen);
      ctrl.setParent(parent);
      ctrl.initialise();
      return ctrl;
    } 
    catch (Exception ex) 
    {
      // The lookup failure above is thrown outside the try, so it is not wrapped here; unchecked
      // exceptions from initialise are.
      throw new RuntimeException("Error trying to create control instance: " + instanceClass.toString() + " " + ex.getMessage() ,ex);
    }
  } 
}
