/*
 * Boolean test that is true when its single operand is uncertain or unknown (null) and false for
 * any actual value.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class PremiseIsNull extends SimpleUnaryExpression {
	public PremiseIsNull(Expression subExpression) {
		super(subExpression);
	}

	/**
	 * uncertain -> true
	 * unknown -> true
	 * anything else -> false
	 */

	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance) {
		final Object obj = params[0];
		// The operand decides the result in every case, so it is marked relevant for the whole
		// slice even when the answer is false.
		Relevance.setRelevance(relevance, 0, startDate, endDate);
		return (obj == Uncertain.INSTANCE || obj == null) ? Boolean.TRUE : Boolean.FALSE;
	}

	public byte getValueType() {
		return AttributeType.BOOLEAN;
	}

	public String toString() {
		return "PremiseUncertain { expression = " + m_Left + " }";
	}

}
