/*
 * Records a four-state membership (none, true, false, uncertain) for each instance of one entity,
 * as a byte array indexed by instance identifier, together with a completeness value. withTarget
 * and withoutTarget never change the array in place: each returns this when nothing changes, and
 * otherwise returns a new set built on a copied, possibly grown array. isTarget reads the array
 * and treats a missing entry as false only when the set is complete. trueTargets and
 * possibleTargets iterate lazily, resolving identifiers to instances through the session.
 * isEquivalent compares completeness and treats a missing array tail as zeros.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.RelationshipTarget;

import java.util.Collections;
import java.util.Iterator;

/**
 * A set of entity instances.
 * 
 * The set is stored as a byte array keyed to the entity instance's 
 * identifier.
 */
public class EntityInstanceSet implements EntityInstanceCollection 
{
    private Session                  m_Session;
    private Entity                   m_Entity;
    /**
     * One byte per instance identifier, using the codes from isTargetToEnum. A null array, or an
     * identifier past the end, reads as 0 (no value).
     */
    private byte[]                   m_Targets;

    /**
     * The completeness of the entity. This can be:
     * 
     * - Boolean.TRUE (there is no other value).
     * - null (unknown).
     * - Uncertain.INSTANCE (uncertain).
     */
    protected     Object               m_Completeness;
    
    
    public EntityInstanceSet( Session session, Entity entity, byte[] targets, Object completeness )
    {
        m_Session = session;
        m_Entity = entity;
        m_Targets = targets;
        // The check compares references, so only Boolean.TRUE, null or Uncertain.INSTANCE is
        // accepted.
        if ( completeness != Boolean.TRUE && completeness != null && completeness != Uncertain.INSTANCE )
            throw new IllegalArgumentException( "completeness can only be true, unknown or uncertain" );
        m_Completeness = completeness;
    }
        
    @Override
    public Object isTarget( EntityInstance targetInstance )
    {
        // Example: with an array of length 5 and complete TRUE, identifier 7 reads as no value and
        // becomes FALSE. With unknown completeness, the same lookup returns null.
        Object result = null;
        if ( m_Targets != null && targetInstance.getIdentifier() < m_Targets.length )
            result = enumToIsTarget( m_Targets[targetInstance.getIdentifier()] );
        if ( result == null && m_Completeness == Boolean.TRUE )
        	result = Boolean.FALSE;
        return result;
    }

    @Override
    public Object isComplete()
    {
        return m_Completeness;
    }

    public EntityInstanceSet withTarget( EntityInstance targetInstance, Object isTarget )
    {
        byte targetVal = isTargetToEnum( isTarget );
        // An identifier past the end already reads as no value, so setting null there returns
        // this. Otherwise the same byte returns this, and any change copies the array.
        if ( m_Targets == null || targetInstance.getIdentifier() >= m_Targets.length )
        {
        	// if it's null, nothing has happened to this array - don't need to go through the work
        	if ( isTarget == null ) return this;
        }
        else
        {
        	if ( m_Targets[targetInstance.getIdentifier()] == targetVal )
        		return this;
        }

        // Example: for an array of length 3, identifier 5 and TRUE, the copy has length 6, and
        // index 5 is set to 1.
        byte[] targets = copyTargets( m_Targets, targetInstance.getIdentifier() );
        targets[ targetInstance.getIdentifier()] = targetVal;
        return new EntityInstanceSet(m_Session,m_Entity,targets,m_Completeness);
    }
    

    @Override
    public EntityInstanceSet withoutTarget( EntityInstance targetInstance )
    {
        return withTarget( targetInstance, null );
    }

    /**
     * Completeness is compared by reference. Two different arrays are equivalent when their common
     * prefix matches and the longer array's extra entries are all 0. Example: [1,0] equals
     * [1,0,0,0], but [1] does not equal [1,0,2].
     */
    public boolean isEquivalent( EntityInstanceCollection otherCollection )
    {
        // quick check - is the other collection an entity set?
        if ( !(otherCollection instanceof EntityInstanceSet ) )
            return false;

        // completeness values must be equal
        EntityInstanceSet otherSet = (EntityInstanceSet)otherCollection;
        Object otherCompleteness = otherSet != null ? otherSet.m_Completeness : null;
        if ( m_Completeness != otherCompleteness )
            return false;
        
        // now down to the specifics
        byte[] otherTargets = otherSet != null ? otherSet.m_Targets : null;
        if ( m_Targets != otherTargets )
        {
            int compareUpTo = Math.min( otherTargets != null ? otherTargets.length : 0, m_Targets != null ? m_Targets.length : 0 );
            
            // make sure all the common stuff is the same
            for ( int idx=0; idx<compareUpTo; idx++ )
                if ( m_Targets[idx] != otherTargets[idx] ) 
                    return false;
            
            if ( m_Targets != null && m_Targets.length > compareUpTo )
            {
                // make sure the rest is "0"
                for ( int idx=compareUpTo; idx<m_Targets.length; idx++ )
                    if ( m_Targets[idx] != 0 )
                        return false;
            }
            else if ( otherTargets != null && otherTargets.length > compareUpTo )
            {
                // make sure the rest is "0"
                for ( int idx=compareUpTo; idx<otherTargets.length; idx++ )
                    if ( otherTargets[idx] != 0 )
                        return false;
            }
        }
        
        // if we're here, everything passed to be the same
        return true;
    }

    @Override
    public Iterable<EntityInstance> trueTargets()
    {
        if ( m_Targets == null )
        {
            return Collections.emptyList();
        }
        else
        {
            return new Iterable<EntityInstance>()
                    {

                        public Iterator<EntityInstance> iterator()
                        {
                            return new Iterator<EntityInstance>()
                            {
                                // The instance initializer moves idx to the first true entry, so
                                // hasNext is correct before the first call to next.
                                private int idx = 0;
                                {
                                    findNext();
                                }
                                
                                public void remove()
                                {
                                    throw new UnsupportedOperationException();
                                }

                                public boolean hasNext()
                                {
                                    return idx < m_Targets.length;
                                }

                                public EntityInstance next()
                                {
                                    EntityInstance next = m_Session.getEntityInstanceById(m_Entity, idx);
                                    idx++;
                                    findNext();
                                    return next;
                                }
                                
                                private void findNext()
                                {
                                    // Only code 1 (true) is yielded. False, uncertain and empty
                                    // entries are skipped.
                                    while( idx<m_Targets.length && m_Targets[idx] != 1 )
                                        idx++;
                                }

                            };
                        }

                    };
        }
    }

    public Iterable<RelationshipTarget> possibleTargets( final boolean evenFalseOnes )
    {
        return new Iterable<RelationshipTarget>()
                {
                    public Iterator<RelationshipTarget> iterator()
                    {
                        return new Iterator<RelationshipTarget>()
                        {
                            private Iterator<EntityInstance> instances = m_Session.getEntityInstances(m_Entity).iterator();
                            // The next result is computed ahead of time, when the iterator is
                            // created and again after each call to next, so hasNext only checks it
                            // for null.
                            private RelationshipTarget next = findNext();

                            public void remove()
                            {
                                throw new UnsupportedOperationException();
                            }

                            public boolean hasNext()
                            {
                                return next != null;
                            }

                            public RelationshipTarget next()
                            {
                                RelationshipTarget ret = next;
                                next = findNext();
                                return ret;
                            }

                            private RelationshipTarget findNext()
                            {
                                while ( instances.hasNext() )
                                {
                                    EntityInstance next = instances.next();
                                    byte enumIsTarget = m_Targets != null && next.getIdentifier() < m_Targets.length ? m_Targets[next.getIdentifier()] : 0;
                                    if ( enumIsTarget != 2 || evenFalseOnes )
                                        return new RelationshipTarget( next, enumToIsTarget(enumIsTarget) );
                                }
                                return null;
                            }
                          
                        };
                    }
                    
                };
    }
    
    /**
     * The new length is the larger of maxId + 1 and the existing length. Example: existing length
     * 8 and maxId 2 keep length 8, while existing length 3 and maxId 5 give 6. New slots start at
     * 0.
     */
    static byte[] copyTargets( byte[] existingTargets, int maxId )
    {
        // create a new array large enough to hold maxId and all existing targets.
        int length = maxId + 1;
        if ( existingTargets != null && existingTargets.length > length )
            length = existingTargets.length;
        byte[] newTargets = new byte[ length ];
        if ( existingTargets != null )
        {
            for ( int idx=0; idx<existingTargets.length; idx++ )
                newTargets[idx] = existingTargets[idx];
        }
        return newTargets;
    }
    
    protected static byte isTargetToEnum( Object isTarget )
    {
        // The comparisons are by reference, so any object other than null, Boolean.TRUE or
        // Boolean.FALSE maps to 3.
        if ( isTarget == null )
            return 0;
        if ( isTarget == Boolean.TRUE )
            return 1;
        if ( isTarget == Boolean.FALSE )
            return 2;
        else
            return 3;
    }
    
    protected static Object enumToIsTarget( byte enumValue )
    {
    	// This is the reverse of isTargetToEnum. Any byte other than 0, 1 or 2 reads as uncertain.
    	if( enumValue == 0 )
    		return null;
    	if( enumValue == 1 )
    		return Boolean.TRUE;
    	if( enumValue == 2 )
    		return Boolean.FALSE;
    	return Uncertain.INSTANCE;
    }
    
    protected static boolean isComplete( EntityInstanceSet inst )
    {
        // A null set counts as not complete.
        return inst != null && inst.isComplete() == Boolean.TRUE;
    }



}
