package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.exception.UnknownEntityException;
import com.oracle.determinations.assess.exception.UnknownEntityInstanceException;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;

/**
 * An identifier of a given entity instances for the run.
 * This identifier uses the ID of the entity and the ID of
 * the entity instance inside that entity.
 * 
 */
public final class AssessEntityInstanceIdentifier
{
    /**
     * Both the entity ID and the instance name are "global"; AssessData relies on this value to
     * find its global instance.
     */
    public static final AssessEntityInstanceIdentifier GLOBAL_IDENTIFIER = new AssessEntityInstanceIdentifier( "global", "global" );
    
    private String entityId;
    private Object instanceId;
    private String instanceName;
    
    /**
     * Create an identifier from a given entity instance
     * @param inst A non-null instance, from which this identifier is derived
     */
    public AssessEntityInstanceIdentifier( EntityInstance inst )
    {
        // This constructor sets no instanceId, so getInstanceId returns null for identifiers made
        // this way.
        this.entityId = inst.getEntity().getName();
        this.instanceName = inst.getName();
        this.instanceName = inst.getName();
    }
    
    /**
     * Constructor
     * @param entityId The ID of the entity that contains the instance
     * @param instanceId The ID of this instance.
     * <br/>This is passed through {@link String#valueOf(Object)} to give the instance name.
     */
    public AssessEntityInstanceIdentifier( String entityId, Object instanceId )
    {
        this.entityId = entityId;
        this.instanceId = instanceId;
        // A null instanceId becomes the name "null". Instance IDs 5 and "5" give the same name and
        // so equal identifiers.
        this.instanceName = String.valueOf( instanceId );
    }
    
    /**
     * @return The ID of the entity being referred to
     */
    public String getEntityId() 
    {
        return this.entityId;
    }
    
    /**
     * @return The unique name of the instance to identify 
     */
    public String getInstanceName()
    {
        return this.instanceName;
    }
    
    
    /**
     * @return The raw instance ID as designated by the caller
     */
    public Object getInstanceId()
    {
        return this.instanceId;
    }
    
    /**
     * Return the actual entity instance object for this identifier
     * @param session A valid session to search for the instance
     * @return The entity instance or throws an exception.
     * @throws UnknownEntityException if the entity ID of this identifier cannot be found in the given session
     * @throws UnknownEntityInstanceException if the instance name in this identifier cannot be found in the given session
     */
    public EntityInstance getEntityInstance( Session session )
    {
        // A missing entity throws UnknownEntityException and a missing instance throws
        // UnknownEntityInstanceException; null is never returned.
        Entity ent = session.getRulebase().getEntity( entityId );
        if( ent == null )
        {
            throw new UnknownEntityException( entityId ); 
        }
        EntityInstance inst = ent.getEntityInstance( session, instanceName );
        if( inst == null )
        {
            throw new UnknownEntityInstanceException( this.toString() );
        }
        return inst;
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the "entity[name]" form, for example "person[3]", built from the same two fields
        // that equals compares.
        return this.toString().hashCode();
    }
    
    @Override
    public boolean equals( Object obj )
    {
        // Equality uses the entity ID and instance name only; the raw instance ID is ignored.
        return obj instanceof AssessEntityInstanceIdentifier && this.entityId.equals( ( (AssessEntityInstanceIdentifier)obj ).getEntityId() ) && this.instanceName.equals( ( (AssessEntityInstanceIdentifier)obj ).getInstanceName() );
    }
    
    @Override
    public String toString()
    {
        return entityId + "[" + instanceName + "]";
    }

    /**
     * Is the instance given also the identifier instance for this identifier
     * @param instance instance to compare with identifier
     * @return True if the instance is for the same entity and has the same name for the instance as this identifier
     */
    public boolean isIdentifier( EntityInstance instance )
    {
        return isEntity( instance.getEntity() ) && instance.getName().equals( instanceName );
    }

    /**
     * Is the given entity the entity for this identifier instance
     * @param entity The entity to compare with 
     * @return True if the entity is the same as the entity ID for this identifier instance
     */
    public boolean isEntity(Entity entity)
    {
        return entity.getName().equals( entityId );
    }
}
