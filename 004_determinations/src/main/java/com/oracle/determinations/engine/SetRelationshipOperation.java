/*
 * Records a relationship's previous targets for one source instance so that rollback can restore
 * them; commit does nothing. The instance is held by identifier and looked up again in the session
 * passed to rollback.
 */
package com.oracle.determinations.engine;

/*package*/ final class SetRelationshipOperation implements Operation
{
	private final Relationship rel;
	private final int srcInstId;
	private final EntityInstanceCollection oldInst;
	
	public SetRelationshipOperation(Relationship rel, EntityInstance srcInst, EntityInstanceCollection oldInst)
	{
		this.rel = rel;
		this.oldInst = oldInst;
		this.srcInstId = srcInst.getIdentifier();
	}
	
	public String getSourceEntityName()
	{
		return rel.getSourceEntity().getName();
	}
	
	public int getSourceEntityInstanceId()
	{
		return srcInstId;
	}

	@Override
	public void commit(Session session) 
	{
	}

	@Override
	public void rollback(Session session) 
	{
		EntityInstance srcInst = session.getEntityInstanceById(rel.getSourceEntity(),srcInstId);
		srcInst.setRelationship(rel,oldInst);
	}

}
