/*
 * Two sort directions, each with a display name from getName; toString wraps that name in braces.
 */
package com.oracle.determinations.engine;

enum SortOrder
{
	ASCENDING("Ascending"), DESCENDING("Descending");
	private final String m_Value;
	
	SortOrder(final String value)
	{
		m_Value = value;
	}
	
	public String getName()
	{
		return m_Value;
	}
	
	public String toString()
	{
		return "SortOrder {" + m_Value + '}';
	}
}
