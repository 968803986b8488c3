package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * Basic relationship error interface.
 * 
 */
public interface RelationshipError extends Error {
  /**
   * Returns the relationship id related to this error.
   * 
   * @return a String.
   */
  public String getRelationshipId();

  /**
   * Returns the interview instance identifier source of the this relationship. 
   * 
   * @return an InterviewInstanceIdentifier.
   */
  public InterviewInstanceIdentifier getSource();
}
