/*
 * Models one entity of a rulebase. It registers the entity's attributes, relationships, upload
 * groups and instance-creation rules, handing each a slot from a per-kind counter and indexing
 * them by name. After attributes are added, rebuild has to run: it fills the slot-indexed boolean
 * and value attribute arrays and scans the rulebase's ordered rules to set two flags. readObject
 * recomputes the name maps and counts after deserialization but leaves the arrays and flags for
 * rebuild. Instance queries go through a Session. Containment ties the entity to a parent through
 * a one-to-many relationship, which backwardChainContainment follows up through parent entities
 * until it reaches the global entity.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.Relevance;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Entity implements ModelItem {
  
  private final String m_Name;

  private final int m_Slot;
  
  private final List<Attribute> m_Attributes = new ArrayList<Attribute>();
  
  private final List<Relationship> m_Relationships = new ArrayList<Relationship>(5);
  
  private final Rulebase m_Rulebase;
  
  /**
   * Number of attributes counted as boolean (value type 1), which is also the next free boolean
   * slot; m_ValueCount plays the same role for every other type.
   */
  private transient int m_BooleanCount;

  private transient int m_ValueCount;
  
  /**
   * Unlike the attribute counts this is not transient, so slots handed out by nextTableRuleSlot
   * survive serialization.
   */
  private int m_RuleTableCount;

  private transient Attribute[] m_BooleanAttributes;

  private transient Attribute[] m_ValueAttributes;
  
  private String m_Text;

  private boolean m_HasPublicName;

  private transient Map<String, Relationship> m_RelationshipsByName;

  private transient Map<String, Attribute> m_AttributesByName;

  private final Map<String, UploadGroup> m_UploadGroups = new HashMap<String, UploadGroup>();

  private List<AbstractRule> m_InstanceCreationRules = null;

  private Attribute m_IdentifyingAttribute = null;

  private Relationship m_IdentifyingRelationship = null;

  private transient boolean m_HasProvingRules;

  private transient boolean m_HasRelationshipRules;

  private boolean m_TimeAttribute = false;

  private Entity m_ParentEntity;

  private List<Entity> m_ChildEntities;

  private Relationship m_ContainingRelationship;

  private boolean m_LoadedExternally = false;
  
  protected Entity(String name, int slot, Rulebase rulebase) {
    m_Name = name;
    m_BooleanCount = 0;
    m_ValueCount = 0;
    m_RuleTableCount = 0;
    m_Slot = slot;
    m_Rulebase = rulebase;
    m_AttributesByName = new HashMap<String, Attribute>();
    m_RelationshipsByName = new HashMap<String, Relationship>();
    m_ChildEntities = new ArrayList<Entity>();
  }
  
  protected void rebuild() {
    // addAttribute numbers each kind from 0 upward, so every index gets exactly one attribute;
    // adding a boolean, a value and a boolean gives boolean slots 0 and 1 and value slot 0, so the
    // arrays have lengths 2 and 1.
    m_BooleanAttributes = new Attribute[m_BooleanCount];
    m_ValueAttributes = new Attribute[m_ValueCount];
    int count = m_Attributes.size();
    for (int i = 0; i < count; i++) {
      Attribute attribute = m_Attributes.get(i);
      // Same type-1 test that addAttribute applies to choose the boolean counter, so an attribute
      // lands in the array whose slot numbering it was given.
      if (1 == attribute.getValueType()) {
        m_BooleanAttributes[attribute.getSlot()] = attribute; 
      }
      else {
        m_ValueAttributes[attribute.getSlot()] = attribute; 
      }
    }
    // Both flags are only ever set to true here and never cleared, and the scan stops early once
    // both are true.
    AbstractRule[] rules = m_Rulebase.getOrderedRules();
    for (int i=0; i<rules.length; i++) {
      AbstractRule rule = rules[i];
      if (this == rule.getEntity()) {
        m_HasProvingRules = true;
      }
      // Once the flag is true the check is skipped, so a later rule on an unrelated relationship
      // cannot reset it to false.
      if (rule instanceof RelationshipRule && !m_HasRelationshipRules) {
        Relationship rel = ((RelationshipRule)rule).getRelationship();
        m_HasRelationshipRules = rel.getSourceEntity().equals(this) || rel.getTargetEntity().equals(this);
      }
      if (m_HasProvingRules && m_HasRelationshipRules) break;
    }
  }
  
   protected boolean hasProvingRules() {
    return m_HasProvingRules;
  }

   /**
    * An entity is treated as a goal whenever isInferred holds, otherwise as standalone.
    */
   public InferencingType getInferencingType() {
     if(isInferred()) {
       return InferencingType.GOAL_ATTR;
     }
     else {
       return InferencingType.STANDALONE_ATTR ;
     }
   }

   protected boolean hasRelationshipRules() {
    return m_HasRelationshipRules;
  }

  public Rulebase getRulebase() {
    return m_Rulebase;
  }
  
   Attribute addAttribute(String name, byte ruleburstType) {
    int nSlot;
    // The duplicate check comes before either counter is incremented, so a rejected name uses up
    // no slot.
    if (m_AttributesByName.containsKey(name)) {
      throw new IllegalArgumentException("An attribute with the name " + name + " already exists in this entity");
    }
    if (1 == ruleburstType) {
      nSlot = m_BooleanCount++;
    }
    else {
      nSlot = m_ValueCount++;
    }
    Attribute attribute = new Attribute(name, ruleburstType, this, nSlot);
    m_Attributes.add(attribute);
    m_AttributesByName.put(name, attribute);
    // Sticky flag: it turns true when any attribute of type 64 or -128 is added and stays true for
    // later additions.
    m_TimeAttribute = m_TimeAttribute || ruleburstType == 64 || ruleburstType == -128;

    return attribute;
  }

   void addRelationship(Relationship rel) {
    if (this != rel.getSourceEntity()) throw new IllegalStateException("Relationship must have this entity as the source entity");
    if (m_RelationshipsByName.containsKey(rel.getName())) {
      throw new IllegalArgumentException("A relationship named " + rel.getName() + " already exists for this entity");
    }
    m_RelationshipsByName.put(rel.getName(), rel);
    // The slot equals the relationship's index in m_Relationships, so the first relationship gets
    // slot 0.
    rel.setSlotInEntity(m_Relationships.size());
    m_Relationships.add(rel);
  }
  
  UploadGroup addUploadGroup(String name, int maxFiles, String filePrefix, HashSet<String> extFilter) {
    if (m_UploadGroups.containsKey(name)) {
      throw new IllegalArgumentException("Duplicate uploads named for entity: " + name);
    }
    // The index is the map size before insertion, so groups are numbered 0, 1, 2 in the order they
    // are added.
    UploadGroup upload = new UploadGroup(this, m_UploadGroups.size(), name, maxFiles, filePrefix, extFilter);
    m_UploadGroups.put(upload.getName(), upload);
    return upload;
  }

   protected int nextTableRuleSlot() {
    // Post-increment: the first call returns 0 and leaves the count at 1.
    return m_RuleTableCount++;
  }

   protected int getRuleTableCount() {
    return m_RuleTableCount;
  }

   void setHasPublicName(boolean hasPublicName) {
    m_HasPublicName = hasPublicName;
  }

   /* (non-Javadoc)
	 * @see com.oracle.determinations.engine.ModelItem#getName()
	 */
  @Override
public String getName() {
    return m_Name;
  }

   /* (non-Javadoc)
	 * @see com.oracle.determinations.engine.ModelItem#getEntity()
	 */
  @Override
public Entity getEntity() {
    return this;
  }
  
   /* (non-Javadoc)
	 * @see com.oracle.determinations.engine.ModelItem#hasPublicName()
	 */
  @Override
public boolean hasPublicName() {
    return m_HasPublicName;
  }

  public List<Attribute> getAttributes() {
    return Collections.unmodifiableList(m_Attributes);
  }
  
  public int getAttributeCount() {
    return m_Attributes.size();
  }
  
  public Attribute getAttribute(String name) {
    return m_AttributesByName.get(name);
  }

  public Attribute getIdentifyingAttribute() {
    return m_IdentifyingAttribute;
  }

  void setIdentifyingAttribute(Attribute identifyingAttribute) {
    // Set-once: a second call throws even when it passes the same attribute, while passing null
    // leaves the field open for a later call.
    if((m_IdentifyingAttribute == null)) {
      m_IdentifyingAttribute = identifyingAttribute;
    } else {
      throw new IllegalStateException("The identifying attribute cannot be overridden once set.");
    }

  }

  public Relationship getIdentifyingRelationship() {
    return m_IdentifyingRelationship;
  }

  void setIdentifyingRelationship(Relationship identifyingRelationship) {
      // Unlike the identifying attribute, this can be replaced at any time, including with null.
      m_IdentifyingRelationship = identifyingRelationship;
  }

  protected int getSlot() {
    return m_Slot;
  }
  
  protected int getBooleanCount() {
    return m_BooleanCount;
  }
  
  protected int getValueCount() {
    return m_ValueCount;
  }

   public boolean isGlobal() {
    return this == m_Rulebase.getGlobalEntity();
   }

  public boolean isInferred() {
    // Inferred when at least one instance-creation rule exists, or when the containing
    // relationship has a proving script.
    return (m_InstanceCreationRules != null && m_InstanceCreationRules.size() > 0)
      || (m_ContainingRelationship != null && m_ContainingRelationship.getProvingScript() != null);
  }

  @Override
  public boolean canLoadExternally() {
    return m_LoadedExternally;
  }

  void setCanLoadExternally(boolean loadExternal) {
    this.m_LoadedExternally = loadExternal;
  }

  protected List<AbstractRule> getInstanceCreationRules() {
    return m_InstanceCreationRules == null ? Collections.<AbstractRule>emptyList()
      : Collections.unmodifiableList(m_InstanceCreationRules);
  }

  protected void addInstanceCreationRule(AbstractRule rule) {
    // Only these four rule kinds are accepted; anything else throws before the list is touched.
    if (!(rule instanceof EntityInstanceRule)
      && !(rule instanceof AssociativeEntityInstanceRule)
      && !(rule instanceof ExternalEntityInstanceRule)
      && !(rule instanceof ModuleRule)) throw new IllegalArgumentException("not a rule that infers instances of entities");
    // Created lazily, which is why getInstanceCreationRules substitutes an empty list while this
    // is null.
    if (m_InstanceCreationRules == null) {
      m_InstanceCreationRules = new ArrayList<AbstractRule>();
    }
    if(rule instanceof ExternalEntityInstanceRule) {
      // An external instance rule also switches on canLoadExternally.
      m_LoadedExternally = true ;
    }
    m_InstanceCreationRules.add(rule);
  }

  protected Attribute getBooleanAttributeBySlot(int slot) {
    // Valid only after rebuild has run since construction or deserialization, and only for slots
    // below the boolean count.
    return m_BooleanAttributes[slot];
  }

  protected Attribute getValueAttributeBySlot(int slot) {
    return m_ValueAttributes[slot];
  }

  public List<EntityInstance> getEntityInstances(Session session) {
    return new ArrayList<EntityInstance>(session.getEntityInstances(this));
  }

  public EntityInstance getEntityInstance(Session session, int identifier) {
    List<EntityInstance> instances = session.getEntityInstances(this);
    int count = instances.size();
    // Both branches assume the session lists instances in ascending identifier order. Below 10
    // instances a linear scan stops at the first identifier not below the target; with identifiers
    // 1, 3, 5 and target 4 it stops at 5 and returns null.
    if (count < 10) {
      for (int i=0; i<count; i++) {
        EntityInstance ei = instances.get(i);
        int currentId = ei.getIdentifier();
        if (currentId >= identifier) return currentId == identifier ? ei : null;
      }
    } else {
      EntityInstanceComparator comparator = new EntityInstanceComparator(identifier);
      // The search key is null, so the comparator built around the identifier does the matching; a
      // negative index means no match and falls through to null.
      int index = Collections.<EntityInstance>binarySearch(instances, null, comparator);
      if (index >= 0) return instances.get(index);      
    }
    return null;
  }

  public EntityInstance getEntityInstance(Session session, String name) {
    return session.getEntityInstanceByName(m_Name, name);
  }

  public EntityInstance getEntityInstance(Session session) throws IllegalStateException {
    // Only the global entity may be asked for a single instance. It returns the first instance, or
    // null when the session holds none.
    if (!this.isGlobal()) {
      throw new IllegalStateException("Cannot retrieve a single entity instance for a non-global entity");
    }
    List<EntityInstance> instances = session.getEntityInstances(this);
    return instances.isEmpty() ? null : instances.get(0);
  }
  
  public List<Relationship> getRelationships() {
    return Collections.unmodifiableList(m_Relationships);
  }
  
  public Relationship getRelationship(String name) {
    return m_RelationshipsByName.get(name);
  }

  public Collection<UploadGroup> getUploadGroups() {
    return Collections.unmodifiableCollection(m_UploadGroups.values());
  }
  
  public UploadGroup getUploadGroup(String name) {
    return m_UploadGroups.get(name);
  }
  
  protected Relationship getGlobalRelationship() {
    Entity globalEntity = m_Rulebase.getGlobalEntity();
    int size = m_Relationships.size();
    for (int i=0; i<size; i++) {
      Relationship rel = m_Relationships.get(i);
      // Returns the first relationship targeting the global entity, or null when there is none.
      if (rel.getTargetEntity() == globalEntity) return rel;
    }
    return null;
  }
  
  public int getRelationshipCount() {
    return m_Relationships.size();
  }

  public String getText() {
    return m_Text;
  }
  
   void setText(String text) {
    m_Text = text;
  }
  
  @Override
public String toString() {
    return "Entity {" + getDescription() + '}'; 
  }
  
   String getDescription() {
    // Text is preferred when present; otherwise the name is used.
    return m_Text != null ? m_Text : m_Name;
  }

   private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException {
      stream.defaultReadObject();
      // The maps and counts are transient, so they are rebuilt from the deserialized lists. The
      // slot arrays and rule flags stay unset until rebuild runs.
      m_AttributesByName = new HashMap<String, Attribute>();
      int nCount = m_Attributes.size();
      m_BooleanCount = m_ValueCount = 0;
      for (int i=0; i<nCount; i++) {
        Attribute attr = m_Attributes.get(i);
        m_AttributesByName.put(attr.getName(), attr);
        // Counting by value type reproduces the totals that addAttribute reached, so later array
        // sizing stays consistent with the stored slots.
        if (1 == attr.getValueType()) m_BooleanCount++;
        else m_ValueCount++;
      }
      m_RelationshipsByName = new HashMap<String, Relationship>();
      nCount = m_Relationships.size();
      for (int i=0; i<nCount; i++) {
        Relationship rel = m_Relationships.get(i);
        m_RelationshipsByName.put(rel.getName(), rel);
      }
  }

  public Entity getParentEntity() {
    return m_ParentEntity;
  }

  public List<Entity> getChildEntities() {
    // Returns a copy, so callers cannot add children without addChildEntity.
    return new ArrayList<Entity>(m_ChildEntities);
  }

  protected void addChildEntity(Entity entity) {
    m_ChildEntities.add(entity);
  }

  public Relationship getContainingRelationship() {
    return m_ContainingRelationship;
  }

  protected void setContainingRelationship(Relationship rel) {
    // The relationship must point into this entity from another entity and must be single-source
    // (one-to-many).
    if(rel.getSourceEntity() == this) {
      throw new IllegalStateException("An entity's containment relationship cannot have that entity as its source");
    }

    if(rel.getTargetEntity() != this) {
      throw new IllegalStateException("An entity's containment relationship should must have that entity as its target");
    }

    if(! rel.getRelationshipType().isSingleSource()) {
      throw new IllegalStateException("Only One-To-Many relationships may be set as containment relationships");
    }

    this.m_ContainingRelationship = rel;
    // Only the parent side is recorded here; listing this entity among the parent's children takes
    // a separate addChildEntity call on the parent.
    this.m_ParentEntity = rel.getSourceEntity();

  }

  public List<Relationship> getChildContainmentRelationships() {
    // One entry per child, in child order, holding each child's containing relationship.
    List<Relationship> containmentRels = new ArrayList<Relationship>(m_ChildEntities.size());
    for(int i=0;i<m_ChildEntities.size(); i++){
      Entity childEntity = m_ChildEntities.get(i);
      containmentRels.add(childEntity.getContainingRelationship());
    }
    return containmentRels;
  }

  protected void backwardChainContainment(Session session, BackwardChainReporter reporter, Relevance ruleRelevance) {
    // nothing to do for global entity
    if (!this.isGlobal()) {
      Relationship containmentRel = getContainingRelationship();
      // The recursion runs first, so each ancestor's containment is backward-chained before this
      // entity's own.
      containmentRel.getSourceEntity().backwardChainContainment(session, reporter, ruleRelevance);
      for(EntityInstance sourceInstance : session.getEntityInstances(containmentRel.getSourceEntity())) {
        // Each collected parent instance is chained with the relationship's default silent and
        // invisible settings for that instance.
        boolean isInvisible = containmentRel.isInvisibleByDefault(sourceInstance);
        boolean isSilent = containmentRel.isSilentByDefault(sourceInstance);
        containmentRel.backwardChainInternal(sourceInstance, reporter, isSilent , isInvisible, ruleRelevance, null);
      }
      if (!session.isEntityCollected(containmentRel.getSourceEntity())) { // hypothetical instance
        EntityInstance hypotheticalInstance = session.getHypotheticalEntityInstance(containmentRel.getSourceEntity());
        boolean isInvisible = containmentRel.isInvisibleByDefault(hypotheticalInstance);
        boolean isSilent = containmentRel.isSilentByDefault(hypotheticalInstance);
        containmentRel.backwardChainInternal(hypotheticalInstance, reporter, isSilent, isInvisible, ruleRelevance, null);
      }
    }
  }
}
