package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;
import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Represents a relationship where the targets already exist within the model and are simply being "referenced" - either
 * established with/dis-associated from the source entity.
 * 
 */
public class ReferenceRelationshipInterviewControl extends InterviewControl  implements RelationshipInterviewControl
{
  private Relationship relationship = null;
  
  
  //The target entity of the relationship, whose instances are collected at initialisation of the control.
  private Entity targetEntity = null;
  
  
  //The display style of the control, as configured by the template.
  private String selectStyle;
  
  /**
   * Names of every instance of the target entity. Used to validate names passed to setTargets and
   * hasRelationshipForTarget.
   */
  private HashSet<String> allTargetsHash = new HashSet<String>();
  /**
   * Subset of the names in allTargetsHash that pass the template filter.
   */
  private ArrayList<String> filteredTargets = new ArrayList<String>();
  private String displayItemTemplate;
  private WhatIfType controlWhatIfUse;
  /**
   * Names of targets currently related to the source instance. setTargets replaces the list;
   * populateTargets clears and refills it.
   */
  private List<String> currentlySetTargets = new ArrayList<String>();
  private InterviewInstanceIdentifier context;
  private String id;
  
  @Override
  void initialise()
  {
    super.initialise();
    
    RelationshipControlTemplate template = (RelationshipControlTemplate)getControlTemplate();
    
    relationship = template.getRelationship();
    // Must be set before filterTargets and populateTargets, which both find the source instance
    // through this context.
    context = InputInterviewControl.determineContext(relationship.getSourceEntity(),this,getInterviewSession());
    // For example, entity id "person", instance "p1" and relationship "children" give "person_p1_
    // r_children".
    id  = context.getEntityId() + "_" + context.getInstanceName() + "_ r_" + relationship.getName();
    
    // Without a caption of its own, the relationship text serves as both the substituted and the
    // raw caption.
    if ( template.getCaption() == null )
    {
      substitutedText = template.getRelationship().getText();
      rawText = template.getRelationship().getText();
    }
    
    displayItemTemplate = template.getDisplayItemTemplate();
    // With no display template, the identifying attribute becomes one. For example, attribute
    // "name" gives "%name%", so each target is captioned by its name value.
    if ( displayItemTemplate == null && template.getIdentifyingAttribute() != null )
      displayItemTemplate = "%" + template.getIdentifyingAttribute().getName() + "%";
    
    // True whenever a display template exists, whether it came from the template or from the
    // identifying attribute.
    isUserSetCaption  = displayItemTemplate != null ;
    targetEntity = relationship.getTargetEntity();
    selectStyle = template.getSelectStyle();
    controlWhatIfUse = template.getControlWhatIfUse();
    
    Session rbSession = getInterviewSession().getRuleSession();
    
    for ( EntityInstance targetInst : targetEntity.getEntityInstances(getInterviewSession().getRuleSession()) )
    {
      String instName = targetInst.getName();
      allTargetsHash.add(instName);
    }
    
    // This local list hides the field of the same name; its names are copied into the field below.
    List<EntityInstance> filteredTargets  =
      filterTargets(this,targetEntity.getEntityInstances(rbSession), template.getFilter(),template.getFilterExcludeSelf());

    for ( EntityInstance inst : filteredTargets )
    {
      this.filteredTargets.add(inst.getName());
    }
    
    // Runs last, once context and relationship are set.
    populateTargets();
  }

  @Override
  public String getId()
  {
    return id;
  }
  
  @Override
  public InterviewInstanceIdentifier getContext()
  {
    return context;
  }

  /**
   * Adds a new possible target instance, and to the filtered targets if it passes the filter.
   * @param instanceName
   */
  void addNewTarget(String instanceName)
  {
    // Names already known are ignored, so a name is never added to filteredTargets twice.
    if (! allTargetsHash.contains(instanceName))
    {
      allTargetsHash.add(instanceName);
      
      ConditionalExpressionTemplate filter   = ((RelationshipControlTemplate)getControlTemplate()).getFilter();
      
      // A new name joins the filtered list in three cases: there is no filter; an attribute filter
      // evaluates true against a null value; or the filter type is IF.
      if ( filter == null || filter.getAttribute() != null && ClientEvalExpression.evaluateExpression(filter,(Object)null) || filter.getExprType() == ExpressionType.IF)
      {
        filteredTargets.add(instanceName);
      }
    }
  }

  void deleteTargetInstance(String instanceName)
  {
    // Only known names are removed; an unknown name leaves all three lists unchanged.
    if ( allTargetsHash.remove(instanceName) )
    {
      currentlySetTargets.remove(instanceName);
      filteredTargets.remove(instanceName);
    }
  }
  
  
  void populateTargets()
  {
   
    // Cleared first, so the list stays empty when the source instance cannot be found.
    currentlySetTargets.clear();
    
    EntityInstance srcInst = context.findEntityInstance(getInterviewSession());
    if ( srcInst != null )
    {
      List<EntityInstance> targetsForSource = relationship.getKnownTargets(srcInst);
    
      for ( EntityInstance setTargetInst : targetsForSource )
      {
        currentlySetTargets.add(setTargetInst.getName());
      }
    }
  }
  
  
  /**
   * Filters the targets in all possible targets, according to the filter or exclude self condition specified by
   * the template. Returns a modifiable list representing the remaining targets.
   */
  static List<EntityInstance> filterTargets(InterviewControl ctrl,Collection<EntityInstance> allPossibleTargets,ConditionalExpressionTemplate filter,boolean excludeSelf)
  {
    // May be null. Then exclude-self never matches, and a relationship filter yields an empty
    // list.
    EntityInstance ctrlInst = ctrl.getContext().findEntityInstance(ctrl.getInterviewSession());
    
    List<EntityInstance> targets = new ArrayList<EntityInstance>();
    // A null collection gives an empty result.
    if ( allPossibleTargets != null )
    {
      if ( filter == null )
        if ( ! excludeSelf )
          targets.addAll(allPossibleTargets);
        else 
        {
          for ( EntityInstance inst : allPossibleTargets )
          {
            if ( !isSameInst(ctrlInst,inst)) 
            {
              targets.add(inst);
            }     
          }
        }
    
      else if ( filter.getAttribute() != null )
      {
        for ( EntityInstance targetInst : allPossibleTargets )
        {
          if ( excludeSelf && isSameInst(ctrlInst,targetInst) )
            continue;
          
          EntityInstance evalCtx = RuleSessionUtils.getEvaluationContext(targetInst, filter.getAttribute());
          
          // Targets for which the attribute filter evaluates true are left out; those evaluating
          // false are kept.
          if ( ! ClientEvalExpression.evaluateExpression(filter,evalCtx) )
          {  
            targets.add(targetInst);
          }
        }
      }
      else if ( ctrlInst != null )
      {
        Relationship filterRel  = filter.getRelationship();
        InterviewInstanceIdentifier evalCtxId = RuleSessionUtils.getEvaluationContextIdentifier(ctrl,filterRel);
        EntityInstance evalContext = evalCtxId.findEntityInstance(ctrl.getInterviewSession());
        
        // With no evaluation context instance, the filter relationship has no known targets.
        List<EntityInstance> relTargets = evalContext != null ? filterRel.getKnownTargets(evalContext) : new ArrayList<EntityInstance>(0);
        
        // With UNLESS, the result is the filter relationship's known targets. Otherwise it is
        // every possible target not among them.
        if ( filter.getExprType() == ExpressionType.UNLESS )
        {
          targets.addAll(relTargets);
        }
        else
        {
        
          for ( EntityInstance targetInst : allPossibleTargets)
          {
            if ( ! relTargets.contains(targetInst))
            {
              targets.add(targetInst);
            }
          }
        
        }
      
        // Removal here relies on EntityInstance equality, not the entity-name and instance-name
        // comparison in isSameInst.
        if (excludeSelf)
          targets.remove(ctrlInst);
        
      }
    }
    
    // Always a new, modifiable list, never null.
    return targets;
    
  }
  
  public ConditionalExpressionTemplate getTargetFilter()
  {
    return ((RelationshipControlTemplate)controlTemplate).getFilter();
  }
  
  public boolean isFilterExcludeSelf()
  {
    return ((RelationshipControlTemplate)controlTemplate).getFilterExcludeSelf();
  }
  
  /**
   * Instances match when both entity name and instance name are equal. A null source never
   * matches.
   */
  private static boolean isSameInst(EntityInstance srcInst,EntityInstance targetInst)
  {
    if ( srcInst == null )
      return false;
    
    
    return srcInst.getEntity().getName().equals(targetInst.getEntity().getName()) && srcInst.getName().equals(targetInst.getName());
    
  }
    
  public boolean isReadOnly()
  {
    return getControlState() == ControlState.READ_ONLY;
  }
  
  public boolean isEditable()
  {
    return isVisible() && ! isReadOnly();
  }

  /**
   * Allows control to set the relationship targets. Allow relationship targets to be set even if
   * filtered. (e.g. for explanation)
   * @param targetInstanceNames
   */
  public void setTargets(List<String> targetInstanceNames)
  {
    // Every name is checked before any change, so one invalid name leaves the current targets
    // untouched. Names outside the filtered list are allowed.
    for ( String instName : targetInstanceNames )
    {
      if ( ! allTargetsHash.contains(instName) )
      {
        throw new IllegalArgumentException("Invalid target instance: " + instName);
      }
    }
    
    // Copied, so later changes to the caller's list do not affect this control.
    currentlySetTargets = new ArrayList<String>(targetInstanceNames);
  }
  
  /**
   * 
   * @param targetName Returns true if the target name is valid for this relationship (i.e. belongs to the target entity) - not necessarily visible on screen.
   */
  public boolean targetExists(String targetName)
  {
    return allTargetsHash.contains(targetName);
  }
  
  /**
   * 
   * @return Returns the collection containing the names of all of the possible targets for this control.
   */
  public Collection<String> getAllPossibleTargets()
  {
    // Returns the internal set itself, so callers see later additions and deletions.
    return allTargetsHash;
  }
  
  @Override
  public Relationship getRelationship()
  {
    return relationship;
  }
  
  /**
   * 
   * @param targetInstanceName
   * @return Returns true if there is a relationship between the main instance of relationship source entity and the target instance specified.
   * Note - this method will throw an IllegalArgumentException if the target instance name is not actually a target for the Relationship specified.
   */
  public boolean hasRelationshipForTarget(String targetInstanceName)
  {
    if ( ! allTargetsHash.contains(targetInstanceName) )
    {
      throw new IllegalArgumentException("Invalid target instance: " + targetInstanceName);
    }
    return currentlySetTargets.contains(targetInstanceName);
  }
  
  @Override
  public String getDisplayStyle()
  {
    return selectStyle;
  }
  
  
  public boolean getButtonLayoutHorizontal()
  {
    return (Boolean)controlTemplate.getControlProperty("button-horizontal",false);
  }
  
  /**
   * 
   * @return Returns all of the non filtered targets.
   */
  public List<String> getAllFilteredTargets()
  {
    // Read-only view over the live list, so it reflects later additions and deletions.
    return Collections.unmodifiableList(filteredTargets);
  }
  
  /**
   * Returns the caption for the correct instance name. Either returns the target instance name by default or
   * if the display template is specified the substituted value
   * @param targetInstanceName
   */
  public String getCaptionForTarget(String targetInstanceName)
  {
    //Attempt to retrieve a 'substitute' instance for performing the template substitution
    //where the instance name does not match any of the target instances.
    EntityInstance inst = relationship.getTargetEntity().getEntityInstance(screen.getInterviewSession().getRuleSession(),targetInstanceName);
    // When no target instance has that name, the control's own context instance is used for
    // substitution instead.
    if ( inst == null )
      inst = getContext().getEntityInstance(getInterviewSession());
    // Without a display template, the instance name itself is the caption.
    return displayItemTemplate != null ? SubstitutionUtils.getSubstitutedText(displayItemTemplate,inst) : targetInstanceName;
  }
  
  /**
   * 
   * @return Returns all of the targets which are currently set.
   */
  public List<String> getAllSet()
  {
    // View over the current list. After setTargets swaps in a new list, views taken earlier still
    // show the old one.
    return Collections.unmodifiableList(currentlySetTargets);
  }
  
  
  public String getDisplayItemTemplate()
  {
    return displayItemTemplate;
  }
  
  public WhatIfType getControlWhatIfUse()
  {
    return controlWhatIfUse;
  }
}
