package com.oracle.determinations.assess.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to store data relating to an entity isntance, this holds all attribute values and relationship values,
 * as well as the outcomes for the entity instance for the run.
 * EntityInstances can contain other EntityInstances as children.
 * 
 */
public final class AssessEntityInstance
{
    /**
     * children is keyed by entity ID. relationships maps a relationship ID to the target instance
     * IDs. Outcomes are keyed by outcome ID.
     */
    private final AssessEntityInstanceIdentifier ident;
    private final HashMap<String, Object> attrs = new HashMap<String, Object>();
    private final HashMap<String, List<AssessEntityInstance>> children = new HashMap<String, List<AssessEntityInstance>>();
    private final HashMap<String, RelationshipOutcome> relOutcomes = new HashMap<String, RelationshipOutcome>();
    private final HashMap<String, AttributeOutcome> attrOutcomes = new HashMap<String, AttributeOutcome>();
    private final HashMap<String, List<String>> relationships = new HashMap<String, List<String>>();
    private AssessData owner = null;
    private AssessEntityInstance parent = null;
    
    /**
     * @param entityId Entity ID this instance refers to
     * @param instanceId The ID of this instance
     * @see AssessEntityInstanceIdentifier
     */
    public AssessEntityInstance( String entityId, Object instanceId )
    {
        this.ident = new AssessEntityInstanceIdentifier( entityId, instanceId );
    }

    /**
     * @param identifier identifier to use for this instance
     */
    public AssessEntityInstance( AssessEntityInstanceIdentifier identifier )
    {
        this.ident = identifier;
    }
    
    /**
     * @return This instance identifier, contains an entity ID and instance ID
     */
    public AssessEntityInstanceIdentifier getIdentifier()
    {
        return this.ident;
    }
    
    /**
     * @return All available attributes of this entity instance
     */
    public Map<String, Object> getAttributes()
    {
        return Collections.unmodifiableMap(attrs);
    }
    
    /**
     * @return Map of lists of child instances, key is the entity ID in each case and value is the list of child instances
     */
    public Map<String, List<AssessEntityInstance>> getChildren()
    {
        return Collections.unmodifiableMap(this.children);
    }
    
    /**
     * Set that there are no child instances in the relationship with the given entity ID
     * @param entId The entity ID to add no children for to the mapping
     */
    public void setNoKnownChildren( String entId )
    {
        // An empty list records that there are known to be no children, unlike an absent key. It
        // replaces any list already held for that entity ID.
        this.children.put( entId, new ArrayList<AssessEntityInstance>( 0 ) );
    }
    
    /**
     * @return Map of RelationshipOutcome entries for this instance
     */
    public Map<String, RelationshipOutcome> getRelationOutcomes()
    {
        return Collections.unmodifiableMap(this.relOutcomes);
    }
    
    /**
     * @return Map of AttributeOutcome entries for this instance
     */
    public Map<String, AttributeOutcome> getAttributeOutcomes()
    {
        return Collections.unmodifiableMap(this.attrOutcomes);
    }
    
    /**
     * @return Map of lists of relationship instance values. Key is the relationship ID and the list contains the instance IDs that should be in the relationship.
     */
    public Map<String, List<String>> getRelationships()
    {
        return Collections.unmodifiableMap(this.relationships);
    }
    
    /**
     * @return The {@link AssessData} instance that this instance has been added to
     */
    public AssessData getOwner()
    {
        return this.owner;
    }
    
    /**
     * @return The parent instance that owns this child, or null if this is the global instance under which all others fall
     */
    public AssessEntityInstance getParent()
    {
        return this.parent;
    }
    
    /**
     * Add a mapping from an attribute ID to a value held for it
     * @param attributeId ID of the attribute to add a value for
     * @param value The value of the attribute
     */
    public void addAttribute( String attributeId, Object value )
    {
        this.attrs.put( attributeId, value );
    }
    
    /**
     * Add an outcome to this entity instance. Sets the parent on the new outcome and adds it to the data owner for this instance.
     * @param outcome The outcome to add to this entity instance
     */
    public void addOutcome( AssessOutcome outcome )
    {
        // A second outcome with the same ID replaces the map entry, but the owner's list keeps
        // both.
        if( outcome instanceof RelationshipOutcome )
        {
            this.relOutcomes.put( outcome.getId(), (RelationshipOutcome)outcome );
        }
        else
        {
            this.attrOutcomes.put( outcome.getId(), (AttributeOutcome)outcome );
        }
        outcome.setParent( this );
        // Until this instance is added to an AssessData, outcomes are held only here.
        // addEntityInstance collects them when it is attached.
        if( this.owner != null )
        {
            this.owner.addOutcome(outcome);
        }
    }
    
    /**
     * Remove an outcome from this instance and from the owner of this instance, also removes the parent on the outcome object.
     * @param outcome The outcome to remove from this instance
     */
    public void removeOutcome( AssessOutcome outcome )
    {
        // The map entry is removed by ID, while the owner's list removes the object passed.
        if( outcome instanceof RelationshipOutcome )
        {
            this.relOutcomes.remove( outcome.getId() );
        }
        else
        {
            this.attrOutcomes.remove( outcome.getId() );
        }
        outcome.setParent( null );
        if( this.owner != null )
        {
            this.owner.removeOutcome(outcome);
        }
    }
    
    /**
     * Set all relationship values for a given relationship. Any existing relationship values will be replaced.
     * @param id ID of the relationship
     * @param targets The IDs of the target instances for this relationship
     */
    public void setRelationships( String id, List<String> targets )
    {
        // The list is stored as given, so later changes by the caller show through
        // getRelationships.
        this.relationships.put( id, targets );
    }
    
    void setParent( AssessEntityInstance parent )
    {
        this.parent = parent;
    }
    
    void setOwner( AssessData data )
    {
        this.owner = data;
    }

    void addChildInstance( AssessEntityInstance child )
    {
        // The parent link is set before grouping. Children are appended under their entity ID
        // without any duplicate check.
        child.setParent(this);
        List<AssessEntityInstance> insts = this.children.get( child.getIdentifier().getEntityId() );
        if( insts == null )
        {
            insts = new ArrayList<AssessEntityInstance>();
            this.children.put( child.getIdentifier().getEntityId(), insts );
        }
        insts.add( child );
    }
}
