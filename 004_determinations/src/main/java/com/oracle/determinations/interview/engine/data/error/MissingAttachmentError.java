package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.io.Serializable;

/**
 * Error thrown when a certain {@link com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl attachment control} was found missing at validation.
 * 
 */
public class MissingAttachmentError extends GenericError implements ControlError, Serializable {
  private static final long serialVersionUID = -4549091258578673639L;
  private final String ctrlId;

  /**
   * Creates a new MissingAttachmentError for the general attachment control. 
   */
  public MissingAttachmentError() {
    super("Attachment control is mandatory");
    // With no control id, isRelated can only succeed for a control whose id equals null.
    ctrlId = null;
  }

  /**
   * Creates a new MissingAttachmentError for a given attachment control. 
   *  
   * @param ctrl The attachment control that generated this error.
   */
  public MissingAttachmentError(InterviewControl ctrl) {
    super("Attachment control is mandatory");
    // The control is reduced to its id. Later matching is done by id alone.
    ctrlId = ctrl.getId();
  }

  /**
   * Creates a new MissingAttachmentError for a given attachment control specifying
   * the interview context and the mandatory control's Template. A new Control ID is calculated
   * based on the identifier information provided. 
   * 
   * @param context The InterviewInstanceIdentifier for this attachment control.
   * @param ctrl The ControlTemplate for this control.
   */
  public MissingAttachmentError(InterviewInstanceIdentifier context, ControlTemplate ctrl) {
    super("Attachment control is mandatory");
    // Computes the id the attachment control would generate for this context and template. This
    // lets the error match that control without holding it.
    ctrlId = AttachmentInterviewControl.generateId(context, ctrl);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRelated(InterviewControl otherCtrl) {
    // A null control is never related. Otherwise only the ids are compared.
    return otherCtrl != null && otherCtrl.getId().equals(ctrlId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getControlId() {
    return ctrlId;
  }
}
