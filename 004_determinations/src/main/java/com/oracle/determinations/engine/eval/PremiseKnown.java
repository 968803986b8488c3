package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Determines if the value of the expression is known.
 */
public final class PremiseKnown extends SimpleUnaryExpression
{
	public PremiseKnown(Expression subExpression)
		{ super(subExpression); }

	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance)
	{
		Object obj = params[0];
		Relevance.setRelevance(relevance, 0, startDate, endDate);
		// A null value gives FALSE, so the result is always true or false; an uncertain value
		// counts as known.
		return (obj != null) ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public byte getValueType()
		{ return AttributeType.BOOLEAN; }
	
	public String toString()
		{ return "PremiseKnown { value = " + m_Left + " }"; }
}
