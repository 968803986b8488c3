package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * Represents a generic type that has a uniquely defined associated 
 * relationship.
 * 
 */
public interface RelationshipInterviewControl 
{
  
  /**
   * 
   * @return Returns the uniquely identified Relationship in the rule model
   * associated with this control.
   */
  Relationship getRelationship();
  
  
  /**
   * 
   * @return The name of the display style.
   */
  String getDisplayStyle();
  
  /**
   * 
   * @return The source entity instance context definition.
   */
  public InterviewInstanceIdentifier getContext();
  
 
  /**
   * ReferenceRelationshipInterviewControl does not declare this itself; it is satisfied by the
   * method inherited from InterviewControl.
   */
  public InterviewScreen getScreen();
}
