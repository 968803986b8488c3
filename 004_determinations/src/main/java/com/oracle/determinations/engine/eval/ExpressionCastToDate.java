/*
 * Parses a text sub-expression into a YearMonthDay date and turns any failure into
 * Uncertain.INSTANCE instead of an exception.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionCastToDate extends NonConditionalSimpleUnaryExpression {

	public ExpressionCastToDate(Expression subExpression) {
		super(subExpression);
		final byte t = subExpression.getValueType();
		// The constructor accepts only a sub-expression whose type has the 2 bit set.
		if ((t & 2) == 0) {
			throw new IllegalArgumentException("Cannot cast non-text values to dates: " + subExpression.toString());
		}
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		Object result = params[0];
		try {
			result = YearMonthDay.fromString((String)result);
		} catch (Exception ex) {
			result = Uncertain.INSTANCE;
		}
		return result;
	}

	@Override
	public byte getValueType() {
		return AttributeType.DATE;
	}

	@Override
	public String toString() { return "ExpressionCastToDate {}"; }

}
