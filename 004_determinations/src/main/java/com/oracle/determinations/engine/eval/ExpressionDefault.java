/*
 * Yields the base expression's value (params[0]), or falls back to the default expression's value
 * (params[1]) when the base is uncertain, or when it is unknown and m_UseDefaultIfUnknown is set.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

public class ExpressionDefault
	extends SimpleBinaryExpression
{
	/**
	 * When false, an unknown (null) base stays unknown, and only an uncertain base falls back to
	 * the default.
	 */
	protected final boolean		m_UseDefaultIfUnknown;

	public ExpressionDefault(Expression baseExpr, Expression defaultExpr, boolean useDefaultIfUnknown)
	{
		super(baseExpr, defaultExpr);
		m_UseDefaultIfUnknown = useDefaultIfUnknown;
	}


	@Override
	public byte getValueType()
	{
		byte		leftType = m_Left.getValueType();

		// Falls back to the default's type only when the base's type is UNCERTAIN.
		return leftType != AttributeType.UNCERTAIN ? leftType : m_Right.getValueType();
	}


	@Override
	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
			Object [] params, Relevance [] relevance)
	{
		// The base is always relevant; the default is marked relevant only in the cases that
		// consult it.
		Relevance.setRelevance(relevance, 0, startDate, endDate);

		if (params [0] == Uncertain.INSTANCE)
		{
			Relevance.setRelevance(relevance, 1, startDate, endDate);
			return params [1];
		}
		else if (params [0] == null)
		{
			Relevance.setRelevance(relevance, 1, startDate, endDate);
			// The default is marked relevant here even when the flag makes this return null.
			return m_UseDefaultIfUnknown ? params [1] : null;
		}
		else
			return params [0];
	}
}
