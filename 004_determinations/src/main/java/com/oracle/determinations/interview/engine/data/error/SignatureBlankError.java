package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.io.Serializable;

/**
 * This error is thrown by a {@link com.oracle.determinations.interview.engine.screens.SignatureInterviewControl signature control}
 * whenever a mandatory signature is missing.
 * 
 */
public class SignatureBlankError extends GenericError implements ControlError, Serializable {
  private static final long serialVersionUID = -1821227197384467558L;

  private String ctrlId;

  /**
   * Creates a new SignatureBlankError for a given signature interview control. 
   *  
   * @param ctrl The signature control with the missing signature.
   */
  public SignatureBlankError(SignatureInterviewControl ctrl) {
    super("Missing mandatory signature");
    // The control is reduced to its id. Later matching is done by id alone.
    ctrlId = ctrl.getId();
  }

  /**
   * Creates a new SignatureBlankError for a given signature interview control. The identifier
   * information and the signature control Template are provided to compute the control Id.
   * 
   * @param ident The identifier of the signature instance.
   * @param ctrl The control for which this error is generated.
   */
  public SignatureBlankError(InterviewInstanceIdentifier ident, ControlTemplate ctrl) {
    super("Missing mandatory signature");
    // Computes the id the signature control would generate for this identifier and template. This
    // lets the error match that control without holding it.
    ctrlId = SignatureInterviewControl.generateId(ident, ctrl);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getControlId() {
    return ctrlId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRelated(InterviewControl otherCtrl) {
    // A null control is never related. Otherwise only the ids are compared.
    return otherCtrl != null && otherCtrl.getId().equals(ctrlId);
  }
}
