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

/**
 * The definition of an entity.
 */
public class Entity implements ModelItem
{
    private final String     m_Name;
    private final int        m_Slot;
    private final List<Attribute>    m_Attributes = new ArrayList<Attribute>();
    private final List<Relationship> m_Relationships = new ArrayList<Relationship>(5);
    private final Rulebase   m_Rulebase;

    /**
     * Transient, so readObject recounts it from the attribute list. m_RuleTableCount is not
     * transient and is kept as stored.
     */
    private transient int m_BooleanCount;
    private transient int m_ValueCount;
    private int m_RuleTableCount = 0;
    
    /**
     * These arrays are filled only by rebuild(). After deserialization they stay null until
     * rebuild() runs, so slot lookups before then fail.
     */
    private transient Attribute[] m_BooleanAttributes;
    private transient Attribute[] m_ValueAttributes;
    
    private String  m_Text;
    private boolean m_HasPublicName;

    private transient Map<String, Relationship> m_RelationshipsByName;
    private transient Map<String, Attribute> m_AttributesByName;
    
    private final Map<String, UploadGroup> m_UploadGroups = new HashMap<String, UploadGroup>();

    private List<AbstractRule> m_InstanceCreationRules = null;
    private Attribute m_IdentifyingAttribute = null;
    private Relationship m_IdentifyingRelationship = null;

    /**
     * Both flags are set only by rebuild() and read false until it has run.
     */
    private transient boolean m_HasProvingRules;
    private transient boolean m_HasRelationshipRules; 
    
    private boolean   m_TimeAttribute = false;

    private Entity       m_ParentEntity;
    private List<Entity> m_ChildEntities;
    private Relationship m_ContainingRelationship;
    private boolean      m_LoadedExternally = false;
    
    /**
     * Constructs the definition of an entity.
     *
     * @param name Name of the entity to create.
     * @param slot Slot of the entity to create.
     * @param rulebase The rulebase to which this entity belongs.
     */
    protected Entity(String name, int slot, Rulebase rulebase)
    {
        m_Name        = name;
        m_BooleanCount= 0;
        m_ValueCount  = 0;
        m_RuleTableCount = 0;
        m_Slot        = slot;
        m_Rulebase    = rulebase;
        
        // These maps are transient, so readObject recreates them in the same way after
        // deserialization.
        m_AttributesByName = new HashMap<String, Attribute>();
        m_RelationshipsByName = new HashMap<String, Relationship>();

        m_ChildEntities = new ArrayList<Entity>();
    }


    /**
     * Constructs the internal structure of the entity after the entity has been loaded.
     */
    protected void rebuild()
    {
        // First, construct some arrays for fast access to attribute definitions based on their internal value type and slot.
        m_BooleanAttributes = new Attribute[m_BooleanCount];
        m_ValueAttributes = new Attribute[m_ValueCount];

        int count = m_Attributes.size();
        for (int i = 0; i < count; i++)
        {
            Attribute attribute = m_Attributes.get(i);

            // value type 1 is Boolean
            if (1 == attribute.getValueType())
            {
                // Slots were handed out densely per value type by addAttribute, so every index
                // fits the array sized by the matching count.
                m_BooleanAttributes[attribute.getSlot()] = attribute;
            }
            else
            {
                m_ValueAttributes[attribute.getSlot()] = attribute;
            }
        }
        
        // Determine whether or not this entity has any proving or relationship rules
        
        AbstractRule[] rules = m_Rulebase.getOrderedRules();
        for (int i = 0; i < rules.length; i++)
        {
        	AbstractRule rule = rules[i];
        	
        	if (this == rule.getEntity())
        	{
        		m_HasProvingRules = true;
        	}
        	
            if (rule instanceof RelationshipRule && !m_HasRelationshipRules)
            {
            	Relationship rel = ((RelationshipRule) rule).getRelationship();
            	// The guard above means a later unrelated rule can never turn this back to false
            	// once it is true.
            	m_HasRelationshipRules = rel.getSourceEntity().equals(this) || rel.getTargetEntity().equals(this);
            }
            
            // Stopping early is only possible because neither flag can revert to false within the
            // loop.
            if (m_HasProvingRules && m_HasRelationshipRules)
            {
            	// no need to continue since we have both types of rule
            	break;
            }
        }
    }

    /**
     * Cached (during rebuild) per entity boolean on whether or not rules are defined proving attributes in this entity.
     *  
     * @return true if there are proving rules in this entity, otherwise false.
     */
    protected boolean hasProvingRules()
    {
    	return m_HasProvingRules;
    }
    
    
    /**
     * Returns the entity's inferencing type.  Inferred entities are GOAL_ATTR, all others are STANDALONE_ATTR.
     * @return The inferencing type of the entity.
     */
    public InferencingType getInferencingType()
    {
        if (isInferred())
        {
            return InferencingType.GOAL_ATTR;
        }
        else 
        {
            return InferencingType.STANDALONE_ATTR;
        }
        
    }

    /**
     * Cached (during rebuild) per entity boolean on whether or not there are rules referencing this entity's relationships.
     * @return true if a relationship rule refers to a relationship with this entity as its source or target, otherwise false.
     */
    protected boolean hasRelationshipRules()
    {
    	return m_HasRelationshipRules;
    }
    
    /**
     * Retrieves the rulebase to which this entity belongs.
     *
     * @return The rulebase to which this entity belongs.
     */
    public Rulebase getRulebase()
    {
        return m_Rulebase;
    }

    /**
     * Adds a new attribute definition to the entity.
     *
     * @param name The name of the attribute to add.
     * @param valueType The type of the attribute to add.
     * @return The new attribute that was added.
     */
    Attribute addAttribute(String name, byte valueType)
    {
        int nSlot;
        
        // The duplicate check comes before the counters move, so a rejected name uses up no slot.
        if (m_AttributesByName.containsKey(name))
        {
            throw new IllegalArgumentException("An attribute with the name "+name+" already exists in this entity");
        }

        // Boolean and other attributes are numbered separately. Adding a Boolean, then a number,
        // then a Boolean gives slots 0, 0 and 1, with a Boolean count of 2 and a value count of 1.
        if (1 == valueType)
        {
            nSlot = m_BooleanCount++;
        }
        else
        {
            nSlot = m_ValueCount++;
        }

        Attribute attribute = new Attribute(name, valueType, this, nSlot);
        m_Attributes.add(attribute);
        m_AttributesByName.put(name, attribute);
        
        // The flag only ever goes from false to true. Value types 64 and -128 set it, and no other
        // type does.
        m_TimeAttribute = m_TimeAttribute || valueType == AttributeType.DATETIME ||
        								     valueType == AttributeType.TIME_OF_DAY;
        
        
        return attribute;
    }

    /**
     * Adds a new relationship to the entity.
     *
     * @param rel Relationship to be added to the entity.
     */
    void addRelationship(Relationship rel)
    {
        // Only relationships sourced at this entity are accepted. The relationship's slot in the
        // entity is its index in m_Relationships, so the first one added gets 0.
        if (this != rel.getSourceEntity())
        {
            throw new IllegalStateException("Relationship must have this entity as the source entity");
        }

        // This is checked before anything is stored, so a rejected relationship leaves the map,
        // the list and the slot untouched.
        if (m_RelationshipsByName.containsKey(rel.getName()))
        {
            throw new IllegalArgumentException("A relationship named "+rel.getName()+" already exists for this entity");
        }

        m_RelationshipsByName.put(rel.getName(), rel);
        rel.setSlotInEntity(m_Relationships.size());
        m_Relationships.add(rel);
    }

    /**
     * Add an upload definition to the list of known uploads.
     *
     * @param name The name of the upload.
     * @param maxFiles The maximum number of files associated with the named upload.
     * @param filePrefix The optional upload file prefix
     * @param extFilter a set of file extensions that are allowed to uploaded by this UploadGroup 
     * @return the UploadGroup that was added.
     */
    UploadGroup addUploadGroup(String name, int maxFiles, String filePrefix, HashSet<String> extFilter)
    {
        if (m_UploadGroups.containsKey(name))
        {
            throw new IllegalArgumentException("Duplicate uploads named for entity: "+name);
        }

        // The group's index is the number of groups already present, so groups are numbered 0, 1,
        // 2 and so on in insertion order. The duplicate check above runs first, so a rejected name
        // consumes no index.
        UploadGroup upload = new UploadGroup(this, m_UploadGroups.size(), name, maxFiles, filePrefix, extFilter);
        m_UploadGroups.put(upload.getName(), upload);
        return upload;
    }

    /**
     * Retrieve the next available table rule cache slot out of those available for rule tables.
     * @return The next available cache slot for assignment.
     */
    protected int nextTableRuleSlot()
    {
        // The post-increment returns the slot before counting it. Three calls return 0, 1 and 2
        // and leave getRuleTableCount() at 3.
        return m_RuleTableCount++;
    }

    /**
     * Retrieve the number of table rule cache slots that are in use by the entity.
     * @return The number of slots in use for table rule caching.
     */
    protected int getRuleTableCount()
    {
        return m_RuleTableCount;
    }

    /**
     * Sets a flag indicating whether or not the entiy has any public attribute or relationship.
     *
     * @param hasPublicName A flag indicating whether or not the entiy has any public attribute or relationship.
     */
    void setHasPublicName(boolean hasPublicName)
    {
        m_HasPublicName = hasPublicName;
    }

    /**
     * Retrieves the name of the entity.
     *
     * @return The name of the entity.
     */
    @Override
    public String getName()
    {
        return m_Name;
    }

    /**
     * Returns this instance (used to satisfy the ModelItem interface).
     *
     * @return The current instance.
     */
    @Override
    public Entity getEntity()
    {
        return this;
    }


    /**
     * Retrieves a flag indicating whether or not the entity has one or more public attributes or relationships.
     *
     * @return true if the parent entity exposes one or more public attributes or relationships.
     */
    @Override
    public boolean hasPublicName()
    {
        return m_HasPublicName;
    }

    /**
     * Retrieves an unmodifiable list of the attributes defined for the entity.
     *
     * @return An unmodifiable list of the attributes defined for the entity.
     */
    public List<Attribute> getAttributes()
    {
        return Collections.unmodifiableList(m_Attributes);
    }

    /**
     * Retrieves the number of attributes associated with the entity.
     *
     * @return The number of attributes associated with the entity.
     */
    public int getAttributeCount()
    {
        return m_Attributes.size();
    }

    /**
     * Retrieves an attribute by name.
     *
     * @param name The name of the attribute to be retrieved.
     * @return The corresponding attribute.
     */
    public Attribute getAttribute(String name)
    {
        return m_AttributesByName.get(name);
    }

    /**
     * Retrieves the identifying attribute for the entity.
     *
     * @return The identifying attribute for the entity.
     */
    public Attribute getIdentifyingAttribute()
    {
        return m_IdentifyingAttribute;
    }


    /**
     * Set the identifying attribute for the entity.
     *
     * @param identifyingAttribute The attribute being assigned to the entity as the identifying attribute.
     */
    void setIdentifyingAttribute(Attribute identifyingAttribute)
    {
        // The attribute can be set once only. A second call throws even if it passes the same
        // attribute, but a first call with null leaves it open to be set later.
        if (m_IdentifyingAttribute == null)
        {
            m_IdentifyingAttribute = identifyingAttribute;
        }
        else
        {
            throw new IllegalStateException("The identifying attribute cannot be overridden once set.");
        }
    }

    /**
     * Retrieves the identifying relationship for the entity.
     * @return The identifying relationship for the entity.
     */
    public Relationship getIdentifyingRelationship()
    {
        return m_IdentifyingRelationship;
    }

    /**
     * Sets the identifying relationship for the entity.
     * @param identifyingRelationship The relationship being assigned to this entity as the identifying relationship.
     */
    void setIdentifyingRelationship(Relationship identifyingRelationship)
    {
        m_IdentifyingRelationship = identifyingRelationship;
    }

    /**
     * Retrieves the entity's internal slot used for the entity tables.
     *
     * @return The entity's internal slot used for the entity tables.
     */
    protected int getSlot()
    {
        return m_Slot;
    }

    /**
     * Retrieves the number of Boolean slots defined for the entity.
     *
     * @return The number of Boolean slots defined for the entity.
     */
    protected int getBooleanCount()
    {
        return m_BooleanCount;
    }

    /**
     * Retrieves the number of value slots defined for the entity.
     * @return The number of value slots defined for the entity.
     */
    protected int getValueCount()
    {
        return m_ValueCount;
    }

    /**
     * Returns a value of true if this entity is the global entity.
     */
    public boolean isGlobal()
    {
        return this == m_Rulebase.getGlobalEntity();
    }

    /**
     * Returns a value of true if this entity is inferred from rules (was defined using an instance rule or is the target entity to a relationship which has an initial value script).
     * @return the inferred value.
     */
    public boolean isInferred()
    {
        // Inferred means at least one instance-creation rule exists, or the containing
        // relationship has a proving script. An empty rule list counts as none.
        return ((m_InstanceCreationRules != null && m_InstanceCreationRules.size() > 0) || (m_ContainingRelationship != null && m_ContainingRelationship.getProvingScript() != null));
    }

    @Override
    public boolean canLoadExternally() 
    {
        return m_LoadedExternally;
    }
    
    /**
     * Set a private data member during rulebase loading.
     * @param loadExternal Whether instances of the entity can be loaded externally.
     */
    void setCanLoadExternally(boolean loadExternal)
    {
        m_LoadedExternally = loadExternal;

    }
    
    /**
     * Gets the instance creation rules for the entity.
     * @return The instance creation rules for the entity.
     */
    protected List<AbstractRule> getInstanceCreationRules()
    {
        // The list is created lazily, so callers get an empty list instead of null when no rule
        // was added.
        if (m_InstanceCreationRules == null)
        {
            return Collections.emptyList();
        }

        return Collections.unmodifiableList(m_InstanceCreationRules);
    }

    /**
     * Adds a rule that can create instances of the entity.
     * @param rule The rule that can create instances of the entity.
     */
    protected void addInstanceCreationRule(AbstractRule rule)
    {
        // Any other rule type is rejected before the list is created or any flag changes.
        if ((rule instanceof EntityInstanceRule) ||
            (rule instanceof AssociativeEntityInstanceRule) ||
            (rule instanceof ExternalEntityInstanceRule) ||
            (rule instanceof ModuleRule))
        {
            if (m_InstanceCreationRules == null)
            {
                m_InstanceCreationRules = new ArrayList<AbstractRule>();
            }

            // An external instance rule also marks the entity as loadable externally.
            // setCanLoadExternally can still clear this afterwards.
            if (rule instanceof ExternalEntityInstanceRule)
            {
                m_LoadedExternally = true;
            }
            
            m_InstanceCreationRules.add(rule);
        }
        else
        {
            throw new IllegalArgumentException("not a rule that infers instances of entities");
        }
    }

    /**
     * Retrieves a Boolean attribute based on its internal slot.
     * @param slot The internal slot of the Boolean attribute to be retrieved.
     * @return The corresponding attribute.
     */
    protected Attribute getBooleanAttributeBySlot(int slot)
    {
        return m_BooleanAttributes[slot];
    }

    /**
     * Retrieves a value attribute by its internal slot.
     *
     * @param slot The internal slot of the value attribute to be retrieved.
     * @return The corresponding value attribute.
     */
    protected Attribute getValueAttributeBySlot(int slot)
    {
        return m_ValueAttributes[slot];
    }

    /**
     * Retrieves the set of entity instances associated with the entity.
     * @param session The session being opened.
     * @return The set of entity instances associated with the entity.
     */
    public List<EntityInstance> getEntityInstances(Session session)
    {
        //
        // Return a copy of the list so they can't add to the session's list.
        //
        return new ArrayList<EntityInstance>(session.getEntityInstances(this));
    }

    /**
     * Retrieves a single entity instance by its identifier.
     *
     * @param session The session containing the entity instance to be retrieved.
     * @param identifier Identifier of the instance to be retrieved.
     * @return The corresponding entity instance or null if none exists.
     */
    public EntityInstance getEntityInstance(Session session, int identifier)
    {
        List<EntityInstance> instances = session.getEntityInstances(this);
        int count = instances.size();

        // Short lists use a linear scan. From ten instances upward a binary search is used, which
        // relies on the same ascending order.
        if (count < 10)
        {
            for (int i = 0; i < count; i++)
            {
                EntityInstance ei = instances.get(i);
                int currentId = ei.getIdentifier();

                // The list is assumed sorted by ascending identifier, so the scan stops at the
                // first identifier not below the target. With identifiers 2, 5 and 9, looking for
                // 6 stops at 9 and returns null without checking further.
                if (currentId >= identifier)
                {
                    return currentId == identifier ? ei : null;
                }
            }
        }
        else
        {
            EntityInstanceComparator comparator = new EntityInstanceComparator(identifier);
            // The key is null because the comparator already holds the identifier being sought. A
            // negative index means no match, and the method falls through to return null.
            int index = Collections.binarySearch(instances, null, comparator);

            if (index >= 0)
            {
                return instances.get(index);
            }
        }

        return null;
    }

    /**
     * Retrieves a single entity instance by its identifying instance id.
     *
     * @param session The session containing the instance being searched for.
     * @param name Identifying instance name of instance being looked up.
     *
     * @return The corresponding entity instance if found, otherwise null.
     */
    public EntityInstance getEntityInstance(Session session, String name)
    {
        return session.getEntityInstanceByName(m_Name, name);
    }

    /**
     * Retrieves a singleton instance from the session for entities marked as global.
     * @param session The session being used to retrieve the instance.
     * @return The single instance for the global entity or null.
     */
    public EntityInstance getEntityInstance(Session session) throws IllegalStateException
    {
        // Only the global entity has a single instance, so any other entity throws rather than
        // picking one.
        if (!isGlobal())
        {
            throw new IllegalStateException("Cannot retrieve a single entity instance for a non-global entity");
        }

        List<EntityInstance> instances = session.getEntityInstances(this);

        if (instances.isEmpty())
        {
            return null;
        }

        // An empty session gives null. Otherwise the first instance in the session's list is
        // returned.
        return instances.get(0);
    }

    /**
     * Retrieves the relationships associated with the entity.
     *
     * @return An unmodifiable list of the relationships associated with the entity.
     */
    public List<Relationship> getRelationships()
    {
        return Collections.unmodifiableList(m_Relationships);
    }

    /**
     * Retrieves a relationship by name.
     *
     * @param name The name of the relationship to be retrieved.
     * @return The corresponding relationship or null if no relationship has the name.
     */
    public Relationship getRelationship(String name)
    {
        return m_RelationshipsByName.get(name);
    }

    /**
     * Retrieves an unmodifiable collection of upload groups defined for the entity.
     *
     * @return The upload groups defined for the entity.
     */
    public Collection<UploadGroup> getUploadGroups()
    {
        return Collections.unmodifiableCollection(m_UploadGroups.values());
    }

    /**
     * Retrieves an upload group by name.
     *
     * @param name The name of the upload group to be retrieved.
     * @return The corresponding upload group.
     */
    public UploadGroup getUploadGroup(String name)
    {
        return m_UploadGroups.get(name);
    }

    /**
     * Retrieves the global relationship (if it exists) associated with the entity.
     * @return The global relationship that is associated with the entity or null if it does not exist.
     */
    protected Relationship getGlobalRelationship()
    {
        Entity globalEntity = m_Rulebase.getGlobalEntity();

        int size = m_Relationships.size();

        for (int i = 0; i < size; i++)
        {
            Relationship rel = m_Relationships.get(i);

            // This compares by identity, and the first matching relationship in insertion order
            // wins.
            if (rel.getTargetEntity() == globalEntity)
            {
                return rel;
            }
        }

        return null;
    }

    /**
     * Retrieves the number of relationships associated with the entity.
     *
     * @return The number of relationships associated with the entity.
     */
    public int getRelationshipCount()
    {
        return m_Relationships.size();
    }

    /**
     * Gets the text for the Entity.
     * @return The entity text.
     */
    public String getText()
    {
        return m_Text;
    }

    /**
     * Sets the text for the Entity.
     * @param text The new text for the entity.
     */
    void setText(String text)
    {
        m_Text = text;
    }

    /**
     * Returns a basic description of the entity.
     *
     * @return A basic description of the entity.
     */
    @Override
    public String toString()
    {
        return "Entity {" + getDescription() + '}';
    }

    /**
     * Returns the entity description to be used in lists.  If text is available, the text is
     * used, otherwise the item name is used.
     *
     * @return Entity description to be used in lists.
     */
    String getDescription()
    {
        // The entity text, when present, takes priority; the name is used only when the text is
        // null.
        return m_Text != null ? m_Text : m_Name;
    }

    /**
     * This method is called during deserialization to rebuild the name lookups and slot counts.
     *
     * @param stream The input stream used to read custom information.
     *
     * @throws IOException                     Thrown if an I/O exception occurs during the read.
     * @throws ClassNotFoundException          Thrown if the class can't be found.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();

        // The name maps are transient, so they are rebuilt here from the deserialized lists.
        m_AttributesByName = new HashMap<String, Attribute>();

        // The counts are recomputed from the attributes, which assumes slots were dense per value
        // type when stored. The slot arrays still wait for rebuild().
        int nCount = m_Attributes.size();
        m_BooleanCount = 0;
        m_ValueCount = 0;

        for (int i = 0; i < nCount; i++)
        {
            Attribute attr = m_Attributes.get(i);
            m_AttributesByName.put(attr.getName(), attr);

            if (1 == attr.getValueType())
            {
                ++m_BooleanCount;
            }
            else
            {
                ++m_ValueCount;
            }
        }

        m_RelationshipsByName = new HashMap<String, Relationship>();
        nCount = m_Relationships.size();

        for (int i = 0; i < nCount; i++)
        {
            Relationship rel = m_Relationships.get(i);
            m_RelationshipsByName.put(rel.getName(), rel);
        }
    }

    /** 
     * Returns the parent entity connected by a containment relationship
     * @return the parent Entity
     */
    public Entity getParentEntity()
    {
        return m_ParentEntity;

    }
    
    /**
     * Returns the child entities connected by containment relationships
     * @return a list of Entity objects that are child entities of this Entity
     */
    public List<Entity> getChildEntities()
    {
        // This returns a copy, so callers cannot change the stored children.
        return new ArrayList<Entity>(m_ChildEntities);
    }
    
    /**
     * During rulebase loading add an entity as a child entity when that entity is connected
     * to this Entity via a containment relationship
     * @param entity the entity to add
     */
    protected void addChildEntity(Entity entity)
    {
        m_ChildEntities.add(entity);

    }
    
    /** Returns the relationship by which instances of this entity are connected to a parent instance.  
     * Returns null if this entity has no parent entity or if this entity is the global enity
     * @return the containment relationship for the entity. 
     */
    public Relationship getContainingRelationship()
    {
        return m_ContainingRelationship;

    }
    
    /**
     * During rulebase loading associate a One-To-Many relationship whose target is this entity with the entity as the containment relationship.
     * @param rel the containment relationship
     * @throws IllegalStateException if the containment relationship is incorrectly associated
     */
    protected void setContainingRelationship(Relationship rel)
    {
        // This check comes first so that a relationship from the entity to itself is rejected with
        // the source message.
        if (rel.getSourceEntity() == this)
        {
            throw new IllegalStateException("An entity's containment relationship cannot have that entity as its source");
        }
        
        if (rel.getTargetEntity() != this)
        {
            throw new IllegalStateException("An entity's containment relationship should must have that entity as its target");
        }
        
        // Only single-source relationships qualify, which gives each child instance at most one
        // parent instance.
        if (!rel.getRelationshipType().isSingleSource())
        {
            throw new IllegalStateException("Only One-To-Many relationships may be set as containment relationships");
        }
        
        m_ContainingRelationship = rel;
        // The parent entity always comes from the containing relationship's source, so the two are
        // set together here.
        m_ParentEntity = rel.getSourceEntity();

    }
    
    /**
     * Return an ordered list of containment relationships for this Entity.  Returns an  empty list when there are no child entities
     * @return ordered list of containment relationships
     */
    public List<Relationship> getChildContainmentRelationships()
    {
        // The order follows the order in which addChildEntity was called, one entry per child
        // entity.
        List<Relationship> containmentRels = new ArrayList<Relationship>(m_ChildEntities.size());
        for (int i = 0; i < m_ChildEntities.size(); i++)
        {
            Entity childEntity = m_ChildEntities.get(i);
            containmentRels.add(childEntity.getContainingRelationship());
        }
        
        return containmentRels;
    }
    
    /**
     * Backward chains the containment relationships from the global entity down to this entity.
     */
    protected void backwardChainContainment(Session session, BackwardChainReporter reporter, Relevance ruleRelevance)
    {
        // The recursion walks up through the parents and ends at the global entity. Ancestors are
        // therefore chained before this level's containment relationship.
        if (!isGlobal())
        {
            Relationship containmentRel = getContainingRelationship(); 
            // The source entity is chained first, so its instances are settled before they are
            // iterated below.
            containmentRel.getSourceEntity().backwardChainContainment(session, reporter, ruleRelevance);
            
            for (EntityInstance sourceInstance : session.getEntityInstances(containmentRel.getSourceEntity()))
            {
                // Visibility and silence defaults are worked out per source instance, since they
                // may differ between instances.
                boolean isInvisible = containmentRel.isInvisibleByDefault(sourceInstance);
                boolean isSilent = containmentRel.isSilentByDefault(sourceInstance);
                containmentRel.backwardChainInternal(sourceInstance, reporter, isSilent, isInvisible, ruleRelevance, null);
                
            }
            
            // While the source entity is not yet collected, chain through a hypothetical instance of it
            if (!session.isEntityCollected(containmentRel.getSourceEntity()))
            {
                EntityInstance hypotheticalInstance = session.getHypotheticalEntityInstance(containmentRel.getSourceEntity());
                
                boolean isInvisible = containmentRel.isInvisibleByDefault(hypotheticalInstance);
                boolean isSilent = containmentRel.isSilentByDefault(hypotheticalInstance);
                containmentRel.backwardChainInternal(hypotheticalInstance, reporter, isSilent, isInvisible, ruleRelevance, null);
                
            }
        }
    }
    
}
