/*
 * Reports whether its sub-expression holds the Uncertain marker. The result is TRUE for Uncertain,
 * FALSE for any other known value, and null when the value itself is unknown, so unlike
 * PremiseIsNull its result can be unknown. The sub-expression counts as relevant across each whole
 * slice.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Determines if the value of the expression is uncertain.
 */
public final class PremiseUncertain extends SimpleUnaryExpression
{
	public PremiseUncertain(Expression subExpression)
		{ super(subExpression); }

	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance)
	{
		Object obj = params[0];
		Relevance.setRelevance(relevance, 0, startDate, endDate);

		   // An identity comparison, so only the shared Uncertain.INSTANCE counts as uncertain.
		   if (obj == Uncertain.INSTANCE) return Boolean.TRUE;
		else if (obj != null)             return Boolean.FALSE;
		else                              return null;
	}
	
	public byte getValueType()
		{ return AttributeType.BOOLEAN; }
	
	public String toString()
		{ return "PremiseUncertain { expression = " + m_Left + " }"; }
}
