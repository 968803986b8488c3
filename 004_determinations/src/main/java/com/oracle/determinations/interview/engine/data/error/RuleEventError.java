package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.interview.engine.data.event.GenericRuleEvent;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Extension of the GenericRuleEvent class that states that this
 * error is caused by an inferencing engine userEvent call.
 * 
 */
public class RuleEventError extends GenericRuleEvent implements LocalisedError, Serializable {
  private static final long serialVersionUID = 8695596513365331244L;

  /**
   * Creates a new rule event error for a given inferencing event.
   * @param event The engine inferencing event.
   */
  public RuleEventError(InferencingEvent event) {
    super(event);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMessage() {
    // Drops the first and last character of params, so a seven-character params yields its middle
    // five. Params shorter than two characters throw StringIndexOutOfBoundsException.
    return params.substring(1, params.length() - 1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // Rule event errors are never tied to a control.
    return false;
  }
}
