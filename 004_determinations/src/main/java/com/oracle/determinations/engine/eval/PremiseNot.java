/*
 * Negates a single boolean-typed sub-expression; the constructor rejects any child whose value
 * type lacks the BOOLEAN bit. The static evaluate helper is also called by PremiseQuantify.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

public final class PremiseNot extends NonConditionalSimpleUnaryExpression
{
	public PremiseNot(Expression subExpression)
	{
		super(subExpression);
		if ((subExpression.getValueType() & AttributeType.BOOLEAN) == 0)
			throw new IllegalArgumentException("Child premise of Not operator must be boolean");
	}
	
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
	{
		Boolean b = (Boolean)params[0];
		
		return !b;
	}
	
	public static Object evaluate(Object param)
	{
		// Only Boolean values are flipped. Null or the Uncertain marker pass through unchanged, so
		// NOT of an unknown stays unknown.
		if (param instanceof Boolean)
		{
			Boolean b = (Boolean)param;
			return !b;
		}
		return param;
	}
	
	public byte getValueType()
		{ return AttributeType.BOOLEAN; }
	
	public String toString()
		{ return "PremiseNot { value = " + m_Left + " }"; }
	
}
