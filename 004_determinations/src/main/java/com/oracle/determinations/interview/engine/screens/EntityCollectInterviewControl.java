package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.DuplicateEntityInstanceException;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;

/**
 * Represents an entity collect control.
 */
public final class EntityCollectInterviewControl extends GroupInterviewControl implements RelationshipInterviewControl
{
  static final String ENTITY_NAME_PREFIX  = "defining-attr-prefix";
  static final String ENTITY_DISPLAY_STYLE = "display-style";
  static final String BUTTON_POSITION = "button-position";
  static final String ADD_INSTANCE_TEXT = "add-btn-text";   
  static final String REMOVE_INSTANCE_TEXT = "rem-inst-text";   
  static final String SHOW_ADD_REMOVE     = "show-add-remove";
  // Property names for default blank instances
  static final String BLANK_INSTANCES     = "blank-instances";
  static final String DYN_BLANK_INSTANCES = "dynamic-blank-instances";
  // Property name for default blank instances whatif setting
  static final String BLANK_INST_WHAT_IF = "blank-instance-what-if-type";
  private Relationship relationship; 
  private String instanceNamePrefix = "";
  private String displayStyle;
  private String buttonPosition;
  private String addInstanceButtonText = "";
  private String removeInstanceButtonText = "";
  private boolean showAddRemove = true;
  private int defaultBlankInstances = 0; 
  private int staticBlankInstances = 0;
  private Attribute blankInstanceAttribute = null;
  private WhatIfType controlWhatIfUse;
  private WhatIfType blankInstWhatIFType = WhatIfType.NONE;
  
  private int entIdx = 0;
  private EntityInstanceInterviewControl templateControl = null;
  private HashSet<String> instNames;  
  private InterviewInstanceIdentifier context;
  private String id;
    
  /**
   * Reads the relationship and display settings and records the names of existing target entity
   * instances. It sets entIdx to one past the highest numeric suffix, then builds the instance
   * controls and resolves the button text and the blank instance count.
   */
  @Override
  void initialise()
  {
    super.initialise();
    ContainerControlTemplate template = (ContainerControlTemplate)this.controlTemplate;
    this.relationship=template.getRelationship();
    this.context = InputInterviewControl.determineContext(relationship.getSourceEntity(), this, getInterviewSession());
    // For example, context entity "person", instance "p1" and relationship "children" give
    // "person_p1_e_children".
    this.id = context.getEntityId() + "_" + context.getInstanceName() + "_e_" + relationship.getName();
    if (template.getCaption()== null) 
    {
      rawText = substitutedText=template.getRelationship().getTargetEntity().getText();
    }
    controlWhatIfUse = ((ContainerControlTemplate)controlTemplate).getControlWhatIfUse();
    // add the entity name prefix if there is one
    instanceNamePrefix=controlTemplate.getControlProperty(ENTITY_NAME_PREFIX, this.substitutedText).toString();
    
    // strip any special characters of the instance identifier from the prefix
    StringBuffer sb = new StringBuffer();
    // Drops every character listed in InterviewInstanceIdentifier.SpecialChars, so names built as
    // prefix plus index never contain them.
    for(char c : instanceNamePrefix.toCharArray())
    {
      boolean found = false;
      for (char sub : InterviewInstanceIdentifier.SpecialChars)
      {
        if (c == sub)
        {
          found = true;
          break;
        }        
      }
      if (!found) sb.append(c);
    }
    instanceNamePrefix = sb.toString();
    displayStyle = controlTemplate.getControlProperty(ENTITY_DISPLAY_STYLE,"").toString();
    buttonPosition = controlTemplate.getControlProperty(BUTTON_POSITION,"BL").toString();
    
    // work out the next instance index
    // the existing instance names are kept and compared to the candidate instance when creating new ones.
    
    List<EntityInstance> entInsts = this.relationship.getTargetEntity().getEntityInstances(this.screen.getInterviewSession().getRuleSession());
   
    // Holds every instance of the target entity in the rule session, not only the targets of this
    // relationship. New names are checked against this set.
    instNames = new HashSet<String>(entInsts.size()+10);
    for(EntityInstance inst : entInsts)
    {
      String name = inst.getName();
      instNames.add(name);
      // if name has the prefix, strip it off and test for numeric
      if (name.startsWith(instanceNamePrefix))
      {
        try
        {
          int idx = Integer.parseInt(name.substring(instanceNamePrefix.length() ,name.length()));
          if (idx > entIdx) entIdx = idx;
        }
        catch (Exception ex)
        {  
          LogManager.getLogger(this.getClass()).debug("entity instance name doesn't follow the naming convention for this entity collect.",ex);
        }
      }
    }
    // need to add one to leave us pointing at the next one.
    entIdx+=1;
    populateInstances();
    EntityInstance subInstance = null;
    InterviewControlContainer container = this;
    // Walks up the container chain to the first context whose entity instance exists, falling back
    // to the screen context. That instance is used to substitute the button text and to evaluate
    // the blank instance attribute.
    while (subInstance == null && container != null)
    {
      subInstance = container.getContext().findEntityInstance(this.getScreen().getInterviewSession());
      container = container instanceof GroupInterviewControl?
        ((GroupInterviewControl)container).getParent():null;
    }
    if (subInstance == null) subInstance = screen.getContext().findEntityInstance(screen.getInterviewSession());    
    showAddRemove = (boolean)controlTemplate.getControlProperty(SHOW_ADD_REMOVE, Boolean.TRUE);
    // When the buttons are hidden, both button texts stay empty.
    if (showAddRemove) 
    {
      this.addInstanceButtonText = SubstitutionUtils.getSubstitutedText(
        (String)controlTemplate.getControlProperty(ADD_INSTANCE_TEXT, ""), subInstance);
      this.removeInstanceButtonText = SubstitutionUtils.getSubstitutedText(
        (String)controlTemplate.getControlProperty(REMOVE_INSTANCE_TEXT, ""), subInstance);
    }
    
    // Get the default blank instances from the dynamic variable if specified, or fallback to static specification
    staticBlankInstances = defaultBlankInstances = Integer.parseInt(controlTemplate.getControlProperty(BLANK_INSTANCES, "0").toString());
    // Examine the blank instance attribute
    this.blankInstanceAttribute = (Attribute)controlTemplate.getControlProperty(DYN_BLANK_INSTANCES, null);
    
    // Retrieve the attribute value from the entity instance under the blank instance attribute
    if (blankInstanceAttribute != null) 
    {
      Object val = RuleSessionUtils.evaluateAttribute(subInstance, blankInstanceAttribute);
      // Read the WhatIfType setting for the blank instances
      blankInstWhatIFType = WhatIfType.fromString(
          (String)controlTemplate.getControlProperty(BLANK_INST_WHAT_IF, WhatIfType.NONE.toString()));
      
      // Only a whole, non-negative Double replaces the static count. For example 2.0 gives 2,
      // while 2.5, -1 or a non-numeric value keeps the static count.
      if (val instanceof Double) 
      {
        double d = (Double)val;
        // Must be a whole number greater than or equal to 0
        if (d >= 0 && d == Math.floor(d)) 
        {
          defaultBlankInstances = (int)d;
        }
      }
    }
    // If this is a single-target relationship, reduce the number of blank instances to a maximum of one.
    // Otherwise don't allow any more than 99 blank instances to be generated
    if (this.relationship.getRelationshipType().isSingleTarget() && defaultBlankInstances > 1) defaultBlankInstances = 1; 
    else if (defaultBlankInstances > 99) defaultBlankInstances = 99;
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
   * Rebuilds the child controls from the known targets of the source instance. It leaves the list
   * empty when the source instance does not exist.
   */
  void populateInstances()
  { 
  	controls.clear();
    EntityInstance screenInst = getScreen().getContext().getEntityInstance(getInterviewSession());
    // get the source instance of this container context
    EntityInstance srcInst = context.getEntityInstance(getScreen().getInterviewSession());
    // only populate when the source instance exists
    if ( srcInst != null)      
    {
      List<EntityInstance> targets = relationship.getKnownTargets(srcInst);
      for (EntityInstance inst : targets)
      {
        EntityInstanceInterviewControl instCtrl = createInstance(inst.getName());
        controls.add(instCtrl);      
        // check to see if instance is read only i.e. found in current context and
        // therefore the control should not be modifiable
        EntityInstance e = screenInst;
        while(e != null )
        {
          if (e == inst) 
          {
            instCtrl.setControlState(ControlState.READ_ONLY);
            break;
          }
          e = e.getParent();
        } 
      }
    }
  }
  
  public EntityInstanceInterviewControl getTemplateControl()
  {
    // Created once on first use and then cached. It uses the instance name "##Template##" and no
    // parent context, and rules and filters are set up for its own controls only.
    if (templateControl == null)
    {
      InterviewInstanceIdentifier containerContext = new InterviewInstanceIdentifier( 
                                                                this.relationship.getTargetEntity().getName(), "##Template##");
      templateControl= new EntityInstanceInterviewControl(containerContext, null, this, getScreen(), getControlTemplate());
      templateControl.initialise();
      templateControl.setControlState(ControlState.ENABLED);
      List<InterviewControl> ctrls = new ArrayList<InterviewControl>();
      InterviewScreen.gatherControls(templateControl, ctrls);
      
      screen.initRulesAndFilters(ctrls,new ArrayList<>(),new ArrayList<>());
    }
    return templateControl;
  }
  
  /**
   * @return the controlWhatIfUse
   */
  public WhatIfType getControlWhatIfUse() 
  {
    return controlWhatIfUse;
  }
  /**
   * @return the what-if type for the blank instances
   */
  public WhatIfType getBlankInstanceWhatIfType() 
  {
    return blankInstWhatIFType;
  }
  
  /**
   * Returns the default, fallback, or static number of blank instances this entity collect control should
   * render. 
   */
  public int getStaticBlankInstances()
  {
    return staticBlankInstances;
  }
  
  public Attribute getBlankInstanceAttribute()
  {
    return blankInstanceAttribute;
  }
  
  /**
   * Refreshes the instances of this container against the current known targets of the relationship,
   * adding new targets and removing those that are no longer present.
   * @return true if any instance was added or removed
   */
  public boolean resetTargets()
  {
    ArrayList<String> instToDelete = new ArrayList<String>();
    HashSet<String> currentTargets = new HashSet<String>();
    for (EntityInstance inst : relationship.getKnownTargets(getContext().getEntityInstance(this.getInterviewSession())))
    {
      currentTargets.add(inst.getName());
    }
    for(String instName : instNames)
    {
      if (!currentTargets.contains(instName))
      {
        instToDelete.add(instName);
      }
    }
    ArrayList<String> instToAdd = new ArrayList<String>();
    for(String instName : currentTargets)
    {
      if (!instNames.contains(instName))
      {
        instToAdd.add(instName);
      }      
    }
    // Additions and removals are applied together, and only when the known targets differ from the
    // recorded names.
    if (instToAdd.size() + instToDelete.size() > 0)
    {
      addRemoveInstances(instToAdd,instToDelete);
      return true;
    }
    return false;
  }
  
  /**
   * Adds controls for new names and removes controls for dropped ones, then reinitialises the
   * screen caches. Either list may be null.
   */
  public void addRemoveInstances(List<String> instToAdd, List<String> instsToRemove)
  {
    if (instToAdd!= null)
    {
      // Every name is checked before any control is created. One clash throws
      // DuplicateEntityInstanceException, and nothing from the list is added.
      for(String name : instToAdd)
      {
        if (this.instNames.contains(name)) throw new DuplicateEntityInstanceException(this.getContext().getEntityId(), name);    
      }
      for(String name : instToAdd)
      {
        EntityInstanceInterviewControl inst = createInstance(name);
        instNames.add(name);
        addControl(inst);
        // Keeps entIdx ahead of added numeric names. With entIdx 5, adding "child9" sets it to 10,
        // and adding "child2" still advances it to 6.
        if (name.startsWith(this.instanceNamePrefix))
        {
          // try and parse the suffix and increment the index to speed up the next insert
          String subStr = name.substring(this.instanceNamePrefix.length(),name.length());
          try
          {
            int idx = Integer.parseInt(subStr);
            if (idx >= entIdx)
            {
              entIdx = idx;
            }        
            entIdx++;
          }
          catch(NumberFormatException e)
          {
          }
        }
      }    
    }
    if (instsToRemove != null)
    {
      for(String name: instsToRemove)
      {
        // Names that have no control in this container are skipped.
        EntityInstanceInterviewControl instCtrl = findInstance(name);
        if (instCtrl != null)
        {
          // Attachments in the instance and in all nested groups are cleared before its control is
          // deleted.
          deleteInstanceAttachments(instCtrl);
          this.deleteControl(instCtrl);
          instNames.remove(name);
          // JSON interviews only
          if (this.getInterviewSession().useJSONInterview())
          {
            // Need to add the deleted instances to the deletions map
            HashMap<String, List<String>> deleted = new HashMap<String, List<String>>();
            List<String> instNames = new ArrayList<String>();
            instNames.add(name);
            deleted.put(this.relationship.getTargetEntity().getName(), instNames);
            // Be sure to get any additional children from the entity instance of this control
            EntityInstance inst = instCtrl.getContext().findEntityInstance(this.getInterviewSession());
            if (inst != null) 
            {
              ArrayList<EntityInstance> parentInsts = new ArrayList<EntityInstance>(1);
              parentInsts.add(inst);
              calculateCascadeDeletion(parentInsts, deleted);
            }
          }
        }
      }
    }
    if (screen != null ) screen.initCaches();
  }
  
  /**
   * Recursive method that gathers up all child instances from the originally deleted instances.
   * The map key is the entity name, and each value is a list of entity instance IDs that belong to 
   * that entity.
   * @param parentInsts
   * @param deleted
   */
  private void calculateCascadeDeletion(List<EntityInstance> parentInsts, HashMap<String, List<String>> deleted) 
  {
    // Works level by level. The children of all current parents are recorded under their entity
    // name and become the next level. Recursion stops at the first level with no children, so its
    // depth follows the depth of the entity tree.
    List<EntityInstance> nextParents = new ArrayList<EntityInstance>();
    for(EntityInstance inst: parentInsts) 
    {
      // Recurse through every child and add to the map
      for (Entity childEnt:inst.getEntity().getChildEntities()) 
      {
        for (EntityInstance childInst: inst.getChildren(childEnt)) 
        {
          List<String> instNames = deleted.get(childEnt.getName());
          if (instNames == null) 
          {
            instNames = new ArrayList<String>();
            deleted.put(childEnt.getName(), instNames);
          }
          instNames.add(childInst.getName());
          
          nextParents.add(childInst);
        }
      }
    }
    // If any parent instances were found, recurse to their children
    if (nextParents.size() > 0) 
    {
      calculateCascadeDeletion(nextParents, deleted);
    }
  }
  
  public void deleteInstance(String name)
  {
    List<String> list = new ArrayList<String>(1);
    list.add(name);
    addRemoveInstances(null,list);
  }
  
  /**
   * Recurses into nested groups so that attachments at any depth are removed.
   */
  private void deleteInstanceAttachments( GroupInterviewControl inst)
  {
    for (InterviewControl ctrl : inst.getControls())
    {
      if (ctrl instanceof AttachmentInterviewControl)
      {
        ((AttachmentInterviewControl)ctrl).removeAllAttachments();
      }
      else if(ctrl instanceof GroupInterviewControl)
      {
        deleteInstanceAttachments( (GroupInterviewControl)ctrl);
      }
    }
  }
  
  public void deleteInstance(EntityInstanceInterviewControl instance)
  {
    this.deleteInstance(instance.getContext().getInstanceName());
  }
  
  public EntityInstanceInterviewControl addNewInstance()
  {    
    // Builds the name from the prefix and the current index, so "child" and 4 give "child4".
    // Adding that name then advances the index.
    return this.addNewInstance(instanceNamePrefix+entIdx);
  }
  
  /**
   * Generates the default blank instances for the entity collect control based on the specified static count,
   * or dynamic count if specified and discovered for the initial entity.
   * If the relationship has one or more assigned targets already, this method will not generate the default 
   * blank instances specified for this collect control.
   * @return the number of blank instances generated
   */
  public int generateDefaultBlankInstances()
  {
    // Blank instances are generated only when this control has no instances and the relationship
    // is neither known nor has known targets. With a count of 3, prefix "child" and entIdx 1, this
    // adds "child1" to "child3".
    EntityInstance source = getContext().getEntityInstance(getScreen().getInterviewSession());
    // If there aren't any of this collect instance already in the context, there aren't any targets assigned to the relationship yet,
    // and if there remain any specified default blank instances to generate, do it now
    if (this.getInstances().size() == 0 && 
        !this.getRelationship().isKnown(source) && this.getRelationship().getKnownTargets(source).size() == 0) 
    { 
      // Generate a new instance for each specified default blank instance
      for (int i=0; i < this.defaultBlankInstances; i++) 
      {
        this.addNewInstance();
      }
      return this.defaultBlankInstances;
    }
    return 0;
  }

  public EntityInstanceInterviewControl addNewInstance(String name)
  {
    ArrayList<String> list = new ArrayList<String>(1);
    list.add(name);
    this.addRemoveInstances(list, null);
    // Returns the control just created; a name already in use throws instead.
    return findInstance(name);
  }
  
  public List<EntityInstanceInterviewControl> getInstances()
  {
  	List<EntityInstanceInterviewControl> insts = new ArrayList<EntityInstanceInterviewControl>(controls.size());
  	// Every child control is cast, so controls must only ever hold EntityInstanceInterviewControl
  	// objects.
  	for (InterviewControl ctrl : controls) insts.add((EntityInstanceInterviewControl)ctrl);
  	return insts;	
  }
  
  public EntityInstanceInterviewControl getInstance(String name)
  {
    // Unlike findInstance, a missing name throws instead of returning null.
    EntityInstanceInterviewControl inst = findInstance(name);
    if (inst == null) throw new IllegalArgumentException("Instance does not exist: " + name );
    return inst;
  }
  
  @Override
  public Relationship getRelationship()
  {
    return relationship;
  }

  void setRelationship(Relationship relationship) 
  {
    this.relationship = relationship;
  }
  
  public String getInstanceNamePrefix()
  {
    return instanceNamePrefix;
  }
  
  public int getInstanceIndex()
  {
    return entIdx;
  }
  
  @Override
  public String getDisplayStyle()
  {
    return displayStyle;
  }
  
  public String getButtonPosition()
  {
    return buttonPosition; 
  }
  
  /**
   * The effective count after the dynamic lookup and the cap, unlike getStaticBlankInstances.
   */
  public int getBlankInstancesCount()
  {
    return defaultBlankInstances;
  }

  public InterviewInstanceIdentifier getSource()
  {
    return this.getContext();
  }
  
  private EntityInstanceInterviewControl createInstance(String name)
  {
  	InterviewInstanceIdentifier containerContext = new InterviewInstanceIdentifier( 
  		this.relationship.getTargetEntity().getName(), name);
  	// New instance controls take the parent container's context, unlike the template control.
  	EntityInstanceInterviewControl ctrl = new EntityInstanceInterviewControl(containerContext, parent.getContext(), this, getScreen(), getControlTemplate());
    ctrl.initialise();
    return ctrl;
  }
  
  public EntityInstanceInterviewControl findInstance(String name)
  {
    for (InterviewControl obj : controls)
    {
      EntityInstanceInterviewControl ctrl = (EntityInstanceInterviewControl)obj;
      // Linear scan over the child controls; the name must not be null.
      if (name.equals( ctrl.getContext().getInstanceName())) return ctrl;
    }
    return null;
  }

  public boolean showAddRemoveButtons()
  {
    return showAddRemove;
  }

  public String getAddInstanceButtonText()
  {
    return addInstanceButtonText;
  }
  
  /**
   * Unsubstituted template text, unlike getAddInstanceButtonText, which is substituted and stays
   * empty when the buttons are hidden.
   */
  public String getRawAddInstanceButtonText() 
  {
    return (String)controlTemplate.getControlProperty(ADD_INSTANCE_TEXT, "");
  }

  public String getRemoveInstanceButtonText()
  {
    return removeInstanceButtonText;
  }
  
  /**
   * Unsubstituted template text; the substituted form is empty when the buttons are hidden.
   */
  public String getRawRemoveInstanceButtonText() {
    return (String)controlTemplate.getControlProperty(REMOVE_INSTANCE_TEXT, "");
  }

}
