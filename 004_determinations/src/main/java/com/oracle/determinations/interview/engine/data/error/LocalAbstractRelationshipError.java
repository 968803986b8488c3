/*
 * Base for errors tied to a named relationship, carrying the source and target instance
 * identifiers involved. The message and optional code go to GenericError. isRelated matches
 * relationship controls by relationship name and, when a source is set, by the control's context.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipInterviewControl;

import java.io.Serializable;

/**
 * Local Abstract implementation of {@link com.oracle.determinations.interview.engine.data.error.Error Error}
 * related to a specific relationship.
 * 
 */
public abstract class LocalAbstractRelationshipError extends GenericError
                                                     implements RelationshipError, CodedMessage, Serializable {
  private static final long serialVersionUID = -3264325963107106571L;
  
  protected final String relId;
  protected final InterviewInstanceIdentifier src;
  protected final InterviewInstanceIdentifier target;

  protected LocalAbstractRelationshipError(String message, String relId, 
                                           InterviewInstanceIdentifier src,
                                           InterviewInstanceIdentifier target) {
    // Passes a null message code, so getMessageCode returns null for errors built this way.
    this(message, relId, src, target,  null);
  }

  protected LocalAbstractRelationshipError(String message, String relId, 
                                           InterviewInstanceIdentifier src, InterviewInstanceIdentifier target,
                                           String messageCode) {
    super(message, messageCode);
    this.relId = relId;
    this.src = src;
    this.target = target;
  }

  @Override
  public String getRelationshipId() {
    return relId;
  }

  @Override
  public InterviewInstanceIdentifier getSource() {
    return src;
  }

  /**
   * Has no override marker, unlike getSource. Target may be null; for example,
   * InvalidRelationshipInstanceError's source-only constructors pass null here.
   */
  public InterviewInstanceIdentifier getTarget() {
    return target;
  }

  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // The target is never checked. A null src matches any relationship control with the same
    // relationship name, whatever its context instance.
    return  ctrl instanceof RelationshipInterviewControl &&
            ((RelationshipInterviewControl) ctrl).getRelationship().getName().equals(relId) &&
            (src == null || ctrl.getContext().equals(src));
  }
}
