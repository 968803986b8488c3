/*
 * Reports whether its sub-expression is unknown, meaning null. The result is TRUE for null and
 * FALSE for any other value, including the Uncertain marker, so it is never itself unknown. The
 * sub-expression is marked relevant across each whole slice.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Determines if the value of the expression is unknown.
 */
public final class PremiseUnknown extends SimpleUnaryExpression
{
	public PremiseUnknown(Expression subExpression)
		{ super(subExpression); }

	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance)
	{
		Object obj = params[0];
		Relevance.setRelevance(relevance, 0, startDate, endDate);

		if (obj == null) return Boolean.TRUE;
		else            return Boolean.FALSE;
	}
	
	public byte getValueType()
		{ return AttributeType.BOOLEAN; }
	
	public String toString()
		{ return "PremiseUnknown { expression = " + m_Left + " }"; }
}
