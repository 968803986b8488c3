/*
 * Stands for one entity instance as a node in an explanation tree. The constructor records the
 * instance's entity and sets the node's text once. The overrides then fix the node as a known,
 * user-set, base-level leaf that is never already proven and is never uncertain. It also has no
 * reference node, no rule tags and no child controls to search.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * Container to represent an entity instance within an explanation tree.
 */
public final class EntityExplanationNodeInterviewControl extends ExplanationNodeInterviewControl
{
  private final Entity ent;
  
  EntityExplanationNodeInterviewControl(EntityInstance inst, InterviewScreen screen, InterviewControlContainer parent, String id)
  {
    super(screen, id, parent, new InterviewInstanceIdentifier(inst));
    this.ent = inst.getEntity();
    InterviewSession session = this.screen.getInterviewSession(); 
    // The instance is looked up again through the node's context in the current session, and that
    // result supplies the text below.
    EntityInstance entInst = getContext().findEntityInstance(session);
    
    Attribute identifyingAttr = entInst.getEntity().getIdentifyingAttribute();
    // If the entity has an identifying attribute, the text is that attribute's formatted value for
    // this instance; otherwise it is the instance name. Raw and substituted text are the same, so
    // no substitution is applied.
    rawText = substitutedText = identifyingAttr != null ? identifyingAttr.getFormattedValue(entInst) : entInst.getName(); 
  }
  
  public Entity getEntity()
  {
    return ent;
  }

  /**
   * Overridden means that the entity will never be considered as already proven.
   */
  @Override
  public boolean isAlreadyProven()
  {
    return false;
  }

  @Override
  public ExplanationNodeInterviewControl getReferenceNode()
  {
    return null;
  }

  @Override
  public boolean isLeaf()
  {
    return true;
  }

  @Override
  public InterviewControl findControl(String id)
  {
    // This returns null for every id, so a control search never finds anything beneath this node.
    return null;
  }

  @Override
  public boolean isBaseLevel()
  {
    return true;
  }

  @Override
  public boolean isUserSet()
  {
    return true;
  }

  @Override
  public boolean isKnown()
  {
    return true;
  }

  @Override
  public boolean isUncertain()
  {
    return false;
  }

  @Override
  public List<RuleTag> getRuleTags()
  {
    // The returned list is immutable, so callers cannot add tags to it.
    return Collections.emptyList();
  }
  
  
}
