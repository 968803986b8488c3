/*
 * Pairs an entity instance with whether it is a target of a relationship. The constructor limits
 * that answer to null for unknown, Boolean.TRUE, Boolean.FALSE or Uncertain.INSTANCE.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;

import java.io.Serializable;

public final class RelationshipTarget implements Serializable
{
	public final EntityInstance instance;
	public final Object         isTarget;

	private static final long serialVersionUID = 3089347250916729840L;

	public RelationshipTarget(EntityInstance instance, Object isTarget)
	{
		// The checks compare by reference, so a Boolean object other than the shared TRUE and
		// FALSE constants is rejected.
		if (    isTarget != null
			 && isTarget != Boolean.TRUE
			 && isTarget != Uncertain.INSTANCE
			 && isTarget != Boolean.FALSE
		   )
			throw new IllegalArgumentException("Relationship targets can only be true, false, unknown, or uncertain");

		this.instance = instance;
		this.isTarget = isTarget;
	}

}
