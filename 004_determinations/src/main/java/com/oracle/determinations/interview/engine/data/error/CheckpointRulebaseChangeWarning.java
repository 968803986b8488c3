package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Warning indicating that the rulebase which was used to create the checkpoint
 * is different to the rulebase that was associated with the checkpoint being
 * restored. This indicates that the current state of the questionnaire may
 * differ significantly from the original.
 */
public class CheckpointRulebaseChangeWarning implements Warning, Serializable
{
  private static final long serialVersionUID = -6688666051578621298L;

  /**
   * Fixed text; it names neither rulebase.
   */
  @Override
  public String getMessage()
  {
    return ("The rulebase the snapshot was created from is not the same as "
          + "the one being restored to. This may result in significant "
          + "differences to the state and behavior of the restored session.");
  }

  @Override
  public boolean isRelated(InterviewControl ctrl)
  {
    // Applies to the whole restored session, so it is never tied to a control.
    return false;
  }
}
