package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.exception.AssessException;
import com.oracle.determinations.assess.exception.UnknownEntityInstanceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main data object holding all entity instances and outcomes of a run.
 * 
 */
public final class AssessData 
{
    /**
     * Flat list of the outcomes of every registered instance. AssessEntityInstance keeps it in
     * step through addOutcome and removeOutcome once its owner is set. allInsts never holds the
     * global instance; that one is only in globalInst.
     */
    private final List<AssessOutcome> allOutcomes = new ArrayList<>();
    private final Map<AssessEntityInstanceIdentifier, AssessEntityInstance> allInsts = new HashMap<AssessEntityInstanceIdentifier, AssessEntityInstance>();
    private final Map<String, List<AssessEntityInstance>> instsByEntity = new HashMap<String, List<AssessEntityInstance>>();
    private final AssessEntityInstance globalInst;
    
    /**
     * Constructor, creates a new instance with a new global instance
     */
    public AssessData()
    {
        // Setting the owner makes outcomes added to the global instance later also reach
        // allOutcomes.
        this.globalInst = new AssessEntityInstance( AssessEntityInstanceIdentifier.GLOBAL_IDENTIFIER );
        this.globalInst.setOwner(this);
    }
    
    /**
     * Constructor
     * @param globalInst The global instance to use in this instance, all children will be added/searched
     */
    public AssessData( AssessEntityInstance globalInst )
    {
        // The global instance is recognised by its entity ID "global" alone; the instance name is
        // not checked.
        if( !globalInst.getIdentifier().getEntityId().equals( "global" ) )
        {
            throw new AssessException( "Invalid global instance: " + globalInst.getIdentifier().toString() );
        }
        this.globalInst = globalInst;
        this.globalInst.setOwner(this);
        // Only outcomes held directly on the global instance are collected here.
        this.allOutcomes.addAll( globalInst.getAttributeOutcomes().values() );
        this.allOutcomes.addAll( globalInst.getRelationOutcomes().values() );
    }
    
    /**
     * Return the global instance, all other instances must be children of this instance
     * @return The global instance
     */
    public AssessEntityInstance getGlobalEntityInstance()
    {
        return this.globalInst;
    }
    
    /**
     * Add an entity instance to this outcome data
     * @param parent Identifier of the parent instance
     * @param inst The instance itself
     * @return The entity instance object passed in
     */
    public AssessEntityInstance addEntityInstance( AssessEntityInstanceIdentifier parent, AssessEntityInstance inst )
    {
        // The parent is resolved first, so an unknown parent throws UnknownEntityInstanceException
        // before anything is changed.
        AssessEntityInstance parentInst = this.getInstance( parent );
        inst.setOwner(this);
        parentInst.addChildInstance(inst);
        // Adding a second instance with an equal identifier replaces the map entry, but the
        // per-entity list and the parent's children both keep a second entry.
        this.allInsts.put( inst.getIdentifier(), inst );
        List<AssessEntityInstance> list = this.instsByEntity.get( inst.getIdentifier().getEntityId() );
        if( list == null )
        {
            list = new ArrayList<AssessEntityInstance>();
            this.instsByEntity.put( inst.getIdentifier().getEntityId(), list );
        }
        list.add( inst );
        // Outcomes already on the instance are collected now. Outcomes added afterwards arrive
        // through the owner set above.
        this.allOutcomes.addAll( inst.getAttributeOutcomes().values() );
        this.allOutcomes.addAll( inst.getRelationOutcomes().values() );
        return inst;
    }
    
    /**
     * Create and add an entity instance to this outcome data 
     * @param parent Identifier of the parent instance
     * @param entityId The ID of the entity for the instance
     * @param instId The name of the instance to add
     * @return The instance added
     */
    public AssessEntityInstance addEntityInstance( AssessEntityInstanceIdentifier parent, String entityId, Object instId )
    {
        return this.addEntityInstance( parent, new AssessEntityInstance( entityId, instId ) );
    }

    /**
     * Return all outcomes
     * @return All attribute and relationship outcomes for every instance under all entities
     */
    public List<AssessOutcome> getAllOutcomes()
    {
        return Collections.unmodifiableList(this.allOutcomes);
    }
    
    /**
     * Return all instances of the entity
     * @param entityId The ID of the entity to get instances for
     * @return A list of instances for the given entity
     * @throws AssessException if no instance can be found for the given entity ID
     */
    public List<AssessEntityInstance> getInstances( String entityId )
    {
        List<AssessEntityInstance> list = null;
        // "global" yields a one-element list with the global instance. Any other entity with no
        // added instances throws rather than returning an empty list.
        if( entityId.equals( "global" ) )
        {
            list = new ArrayList<>(1);
            list.add( globalInst );
        }
        else
        {
            list = instsByEntity.get( entityId );
        }
        if( list == null )
        {
            throw new AssessException( "Cannot find any instances of entity: " + entityId );
        }
        return Collections.unmodifiableList( list );
    }
    
    /**
     * Return all entity instances as a map
     * @return A map from the entity instance identifier to the instance itself
     */
    public Map<AssessEntityInstanceIdentifier, AssessEntityInstance> getAllInstances()
    {
        // A fresh copy is built on each call so the global instance can be included without
        // storing it in allInsts.
        HashMap<AssessEntityInstanceIdentifier, AssessEntityInstance> map = new HashMap<>( allInsts );
        map.put( globalInst.getIdentifier(), globalInst );
        return Collections.unmodifiableMap( map );
    }

    /**
     * @param ident Entity instance identifier to check
     * @return True if this outcome data contains the given identifier, false if not
     */
    public boolean hasInstance( AssessEntityInstanceIdentifier ident )
    {
        // Unlike findInstance, this returns false for the global identifier, because allInsts
        // never holds it.
        return this.allInsts.containsKey( ident );
    }

    /**
     * Return the entity instance with the given identifier contained in this outcome data
     * @param ident Entity instance identifier to search for
     * @return The corresponding entity instance for the identifier
     * @throws UnknownEntityInstanceException if the identifier cannot be matched to any exsiting instances in this outcome data
     */
    public AssessEntityInstance getInstance( AssessEntityInstanceIdentifier ident )
    {
        AssessEntityInstance inst = this.findInstance( ident );
        if( inst == null )
        {
            throw new UnknownEntityInstanceException( ident.toString() );
        }
        else
        {
            return inst;
        }
    }
    
    /**
     * Return the entity instance with the given identifier contained in this outcome data
     * @param ident Entity instance identifier to search for
     * @return The corresponding entity instance for the identifier or null if not found
     */
    public AssessEntityInstance findInstance( AssessEntityInstanceIdentifier ident )
    {
        // The global instance matches on entity ID and instance name, both "global" for
        // GLOBAL_IDENTIFIER.
        if( ident.equals( globalInst.getIdentifier() ) )
        {
            return globalInst;
        }
        AssessEntityInstance inst = allInsts.get( ident );
        return inst;
    }
    
    void addOutcome( AssessOutcome outcome )
    {
        this.allOutcomes.add( outcome );
    }
    
    void removeOutcome( AssessOutcome outcome )
    {
        // List.remove drops only the first element equal to the outcome.
        this.allOutcomes.remove( outcome );
    }
}
