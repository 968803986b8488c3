/*
 * Tests whether its single sub-expression has no definite value. Each slice yields TRUE when the
 * value is null or the Uncertain marker and FALSE otherwise, so the result itself is never
 * unknown.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Determines if the value of the expression is unknown or uncertain.
 */
public final class PremiseIsNull extends SimpleUnaryExpression
{
	public PremiseIsNull(Expression subExpression)
		{ super(subExpression); }

	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance)
	{
		Object obj = params[0];
		// The sub-expression is marked relevant over the whole slice because the result depends on
		// its value throughout.
		Relevance.setRelevance(relevance, 0, startDate, endDate);
		return (obj == Uncertain.INSTANCE || obj == null) ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public byte getValueType()
		{ return 1; }
	
	public String toString()
		{ return "PremiseIsNull { expression = " + m_Left + " }"; }
}
