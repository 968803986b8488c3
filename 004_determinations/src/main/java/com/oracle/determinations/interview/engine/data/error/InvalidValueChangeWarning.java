package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;

import java.io.Serializable;

/**
 * This warning is issued when a control that is not visible or read only has received a value for one
 * of its attributes. 
 * 
 */
public class InvalidValueChangeWarning implements Warning, CodedMessage, Serializable {
  private static final long serialVersionUID = -7793606987176859137L;
  private final String message;
  private final String messageCode;
  private final InterviewInstanceIdentifier ctx;
  private final String attrId;
  private final Object currentVal;

  /**
   * Creates a new invalid value change warning for a specified interview control and value.
   * 
   * @param ctrl The disabled or read only control.
   * @param currentValue The value that was discarded.
   */
  public InvalidValueChangeWarning(InputInterviewControl ctrl, Object currentValue) {
    // Read only wins over not visible. A control that is both is reported as read only.
    StringBuffer buffer = new StringBuffer();
    buffer.append("There was an attempt to change the value of a control that is ");
    buffer.append(ctrl.isReadOnly() ? "read only" : "not visible");
    buffer.append(". The submitted value for this control has been discarded.");

    message = buffer.toString();
    ctx = ctrl.getContext();
    attrId = ctrl.getAttribute().getName();
    // The code follows the same read-only test as the message text.
    messageCode = (ctrl.isReadOnly() ? "InvalidReadOnlyChangeWarning" : "InvalidNotVisibleChangeWarning");
    currentVal = currentValue;
  }

  /**
   * Creates a new invalid value change warning for a specified interview control and value.
   * 
   * @param ctrl The disabled or read only control.
   * @param currentValue The value that was discarded.
   * @param messageCode A message code to be assigned to this warning.
   */
  public InvalidValueChangeWarning(InputInterviewControl ctrl, Object currentValue, String messageCode) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("There was an attempt to change the value of a control that is ");
    buffer.append(ctrl.isReadOnly() ? "read only" : "not visible");
    buffer.append(". The submitted value for this control has been discarded.");

    message = buffer.toString();
    ctx = ctrl.getContext();
    attrId = ctrl.getAttribute().getName();
    // The caller's code replaces the derived code. The message text is still built from the
    // control state.
    this.messageCode = messageCode;
    currentVal = currentValue;
  }

  /**
   * Creates a new invalid attachment change warning for a specified interview control.
   * 
   * @param ctrl The disabled or read only control.
   */
  public InvalidValueChangeWarning(AttachmentInterviewControl ctrl) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("There was an attempt to change the attachments of a control that is ");
    buffer.append(ctrl.isReadOnly() ? "read only" : "not visible");
    buffer.append(". The submitted attachments for this control has been discarded.");

    message = buffer.toString();
    ctx = ctrl.getContext();
    // Attachment controls carry no attribute, so attrId and currentVal stay null. The
    // attribute-name test in isRelated then cannot succeed against a non-null name.
    attrId = null;
    messageCode = (ctrl.isReadOnly() ? "InvalidReadOnlyChangeWarning" : "InvalidNotVisibleChangeWarning");
    currentVal = null;
  }

  /**
   * Creates a new invalid signature change warning for a specified interview control.
   * 
   * @param ctrl The disabled or read only control.
   */
  public InvalidValueChangeWarning(SignatureInterviewControl ctrl) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("There was an attempt to change the signature of a control that is ");
    buffer.append(ctrl.isReadOnly() ? "read only" : "not visible");
    buffer.append(". The submitted signature for this control has been discarded.");

    message = buffer.toString();
    ctx = ctrl.getContext();
    // Signature controls carry no attribute, so attrId and currentVal stay null.
    attrId = null;
    messageCode = (ctrl.isReadOnly() ? "InvalidReadOnlyChangeWarning" : "InvalidNotVisibleChangeWarning");
    currentVal = null;
  }

  /**
   * Creates a new invalid value change warning for a specified reference relationship interview control.
   * 
   * @param ctrl The disabled or read only control.
   */
  public InvalidValueChangeWarning(ReferenceRelationshipInterviewControl ctrl) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("There was an attempt to change the targets of a reference relationship control that is ");
    buffer.append(ctrl.isReadOnly() ? "read only" : "not visible");
    buffer.append(". The submitted targets for this control has been discarded.");

    message = buffer.toString();
    ctx = ctrl.getContext();
    // Reference relationship controls carry no attribute, so attrId and currentVal stay null.
    attrId = null;
    messageCode = (ctrl.isReadOnly() ? "InvalidReadOnlyChangeWarning" : "InvalidNotVisibleChangeWarning");
    currentVal = null;
  }

  /**
   * Creates a invalid value change warning for a specified entity collect interview control.
   * 
   * @param ctrl The entity collect interview control that is not visible.
   */
  public InvalidValueChangeWarning(EntityCollectInterviewControl ctrl) {
    StringBuffer buffer = new StringBuffer();
    // Entity collect controls are reported only as not visible. The code is always
    // InvalidNotVisibleChangeWarning.
    buffer.append("There was an attempt to change child instances of an entity collect control that is not visible. ");
    buffer.append("The submitted values for this control have been discarded.");
    
    message = buffer.toString();
    ctx = ctrl.getContext();
    attrId = null;
    messageCode = "InvalidNotVisibleChangeWarning";
    currentVal = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMessage() {
    return message;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // Matches only input controls that have both the same attribute name and the same entity
    // context.
    return ctrl instanceof InputInterviewControl && ((InputInterviewControl) ctrl).getAttribute().getName().equals(attrId) &&
           ctrl.getContext().equals(ctx);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMessageCode() {
    return messageCode;
  }

  /**
   * Returns the value of the control that triggered this warning. This value was dropped.
   * 
   * @return An Object.
   */
  public Object getCurrentValue() {
    // Null for every constructor except the two that take an InputInterviewControl.
    return currentVal;
  }

  /**
   * Returns the entity instance identifier of this error. May be null.
   * 
   * @return the entityInstanceIdentifier.
   */
  public InterviewInstanceIdentifier getEntityInstanceIdentifier() {
    return ctx;
  }

  /**
   * Returns the attribute name related to this error. May be null.
   * 
   * @return a String.
   */
  public String getAttributeId() {
    return attrId;
  }

  /**
   * Determines if this warnings is related to a specified control.
   * 
   * @param attributeId The attribute ID of the control if applicable or null.
   * @param entityId The entity ID.
   * @param entityInstanceName The entity name.
   * @return true if related.
   */
  public boolean isRelated(String attributeId, String entityId, String entityInstanceName) {
    // Compares against an identifier rebuilt from the entity id and instance name. The
    // identifier's equals decides the match.
    return (attrId == null ? attributeId == null : attrId.equals(attributeId)) &&
           ctx.equals(new InterviewInstanceIdentifier(entityId, entityInstanceName));
  }
}
