package com.oracle.determinations.engine;

/**
 * Operation interface - that which is to be completed on commit or rollback
 */
interface Operation
{
	/**
	 * The source instance is identified by entity name and instance id together.
	 */
	String getSourceEntityName();
	int getSourceEntityInstanceId();
	void rollback(Session session);
	void commit(Session session);
}
