/*
 * Captures a relationship's explanation state from a decision report node. The constructor
 * resolves the node's entity instance in the screen's interview session once. It reads whether the
 * relationship is known, user-set, uncertain and base-level, plus its substituted and raw text.
 * The getters return those stored values, so later changes in the session are not reflected.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.ScreenException;

import java.util.List;

/**
 * Wraps the Relationship version of Explanation node.
 * 
 */
public final class RelationshipExplanationNodeInterviewControl extends ExplanationNodeInterviewControl 
{
  private final Relationship rel;
  private final boolean isKnown;
  private final boolean isUserSet;
  private final boolean isBaseLevel;
  private final boolean isUncertain;
  /**
   * Visibility comes from the caller rather than being worked out from the relationship.
   */
  private final boolean visible;
  private final List<RuleTag> ruleTags;
  
  RelationshipExplanationNodeInterviewControl(InterviewScreen screen,InterviewControlContainer parent,boolean visible,String id,DecisionReportNode node)
  {
   
    // The context built from the node's entity instance is what the constructor later uses to find
    // that instance in the session.
    super(screen,id,parent,new InterviewInstanceIdentifier(node.getEntityInstance()));
    
    // Precondition: the node must carry a relationship, otherwise construction fails with
    // ScreenException.
    if ( node.getRelationship() == null )
      throw new ScreenException("Explanation node does not contain a relationship");
    
    rel = node.getRelationship();
    EntityInstance inst = getContext().findEntityInstance(this.screen.getInterviewSession());
    isKnown = rel.isKnown(inst);
    isUserSet = rel.isUserSet(inst);
    // Base-level means the relationship's inferencing type is BASE_LEVEL_ATTR.
    isBaseLevel = rel.getInferencingType() == InferencingType.BASE_LEVEL_ATTR;
    isUncertain = rel.isUncertain(inst);
    String subTxt = rel.getSubstitutedText(inst);
    // Falls back to the unsubstituted relationship text when substitution returns null.
    substitutedText =  subTxt == null ? rel.getText() : subTxt;
    rawText = rel.getText();
    this.visible = visible;
    this.ruleTags = node.getRuleTags();
  } 
  
  
  @Override
  public boolean isBaseLevel()
  {
    return isBaseLevel;
  }
  
  @Override
  public boolean isUserSet()
  {
   return isUserSet;
  }
  
  @Override
  public boolean isKnown()
  {
    return isKnown;
  }
  
  @Override
  public boolean isUncertain()
  {
    return isUncertain;
  }
  
  @Override
  public boolean isVisible()
  {
    return visible;
  }
  
  @Override
  public List<RuleTag> getRuleTags()
  {
    return ruleTags;
  }
  
  public Relationship getRelationship()
  {
    return rel;
  }
}
