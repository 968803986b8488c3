/*
 * Base for errors tied to one entity, or to one instance of it. It stores the entity id and an
 * optional instance name, and passes the message and code up to GenericError. isRelated uses these
 * two values to decide which entity instance controls the error belongs to.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Local Abstract implementation of {@link com.oracle.determinations.interview.engine.data.error.Error Error}
 * related to a specific entity.
 * 
 */
public abstract class LocalAbstractEntityError extends GenericError implements EntityError, CodedMessage, Serializable {
  protected final String entId;

  protected final String instName;

  private static final long serialVersionUID = 7522072727901161445L;

  /**
   * Delegates with a null message code, so getMessageCode returns null for errors built this way.
   */
  protected LocalAbstractEntityError(String message, String entId, String instName) {
    this(message, entId, instName, null);
  }

  protected LocalAbstractEntityError(String message, String entId, String instName, String messageCode) {
    super(message, messageCode);
    this.entId = entId;
    this.instName = instName;
  }

  @Override
  public String getEntityId() {
    return entId;
  }

  @Override
  public String getInstanceName() {
    return instName;
  }

  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // A null instName acts as a wildcard: the error then relates to every entity instance control
    // whose context has the same entity id, whatever its instance name.
    return ctrl instanceof EntityInstanceInterviewControl
           && ((EntityInstanceInterviewControl) ctrl).getContext().getEntityId().equals(entId)
           && (instName == null ||
               ((EntityInstanceInterviewControl) ctrl).getContext().getInstanceName().equals(instName));
  }
}
