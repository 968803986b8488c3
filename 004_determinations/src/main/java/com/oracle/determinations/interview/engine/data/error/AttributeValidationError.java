/*
 * Reports a value rejected by attribute validation, for one attribute in one entity instance. The
 * text users see is the attribute's own validation message for that instance when it is non-empty.
 * Otherwise it is the given reason or the exception message. The base class always receives the
 * raw reason.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;

public class AttributeValidationError extends LocalAbstractAttributeError implements AttributeValueError, LocalisedError, Serializable
{
  private static final long serialVersionUID = -8701085372557176206L;
  private final Object value;
  private final String msg;

  public AttributeValidationError(String reason, Attribute attribute, EntityInstance entInst, Object value)
  {
    super(reason,attribute.getName(), new InterviewInstanceIdentifier(entInst));
    this.value = value;
    String userDefinedMessage = attribute.getUserValidationMessage(entInst);
    // An empty user message ("") counts as absent, so the reason is shown instead.
    msg = (userDefinedMessage != null && userDefinedMessage.length() > 0) ? userDefinedMessage : reason;
  }

  public AttributeValidationError(ValidationException cause, Attribute attribute, EntityInstance entInst, Object value)
  {
    super(cause.getMessage(),attribute.getName(), new InterviewInstanceIdentifier(entInst));
    this.value = value;
    String userDefinedMessage = attribute.getUserValidationMessage(entInst);
    // Throwable.getMessage can return null, so msg is null when the exception has no message and
    // the attribute has no user message.
    msg = (userDefinedMessage != null && userDefinedMessage.length() > 0) ? userDefinedMessage : cause.getMessage();
  }

  @Override
  public Object getValue()
  {
    return value;
  }

  @Override
  public String getMessage()
  {
    return msg;
  }
}
