package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Local abstract implementation of {@link com.oracle.determinations.interview.engine.data.error.Error Error}
 * related to a specific attribute.
 * 
 */
public abstract class LocalAbstractAttributeError extends GenericError
                                                  implements AttributeError, CodedMessage, Serializable {
  private static final long serialVersionUID = -4126978019026079193L;

  protected final String attrId;

  protected final InterviewInstanceIdentifier ident;

  /**
   * Creates a new AttributeError instance.
   * 
   * @param msg      The message that describes the error.
   * @param attr     The {@link Attribute attribute} that caused the error.
   * @param context  The entity instance related to the error.
   */
  protected LocalAbstractAttributeError(String msg, Attribute attr, InterviewInstanceIdentifier context) {
    // Only the attribute name is kept, not the Attribute object.
    this(msg, attr.getName(), context);
  }

  /**
   * Creates a new AttributeError instance.
   * 
   * @param msg         The message that describes the error.
   * @param attr        The {@link Attribute attribute} that caused the error.
   * @param context     The entity instance related to the error.
   * @param messageCode The associated message code of the error.
   */
  protected LocalAbstractAttributeError(String msg, Attribute attr, InterviewInstanceIdentifier context,
      String messageCode) {
    // Only the attribute name is kept, and the message code is passed on.
    this(msg, attr.getName(), context, messageCode);
  }

  /**
   * Generic AttributeError constructor. This can be used in cases where the entity instance context cannot
   * be resolved, such as for local errors.
   * 
   * @param msg The message that describes the error.
   * @param attrId The attribute name that caused the error.
   * @param context The entity instance related to the error. May be null.
   */
  protected LocalAbstractAttributeError(String msg, String attrId, InterviewInstanceIdentifier context) {
    // This form leaves the message code null.
    super(msg);
    this.attrId = attrId;
    this.ident = context;
  }

  /**
   * Creates a new AttributeError instance.
   * 
   * @param msg         The message that describes the error.
   * @param attrId      The attribute name that caused the error.
   * @param context     The entity instance related to the error.
   * @param messageCode The associated message code of the error.
   */
  protected LocalAbstractAttributeError(String msg, String attrId, InterviewInstanceIdentifier context,
      String messageCode) {
    // Same as the three-argument form, but it records a message code.
    super(msg, messageCode);
    this.attrId = attrId;
    this.ident = context;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InterviewInstanceIdentifier getEntityInstanceIdentifier() {
    return ident;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAttributeId() {
    return attrId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // An input control is related only if the attribute name and the context both match. By the
    // equals contract a null ident never matches, so context-less errors relate to no control.
    return ctrl instanceof InputInterviewControl
           && ((InputInterviewControl) ctrl).getAttribute().getName().equals(attrId)
           && ctrl.getContext().equals(ident);
  }
}
