/*
 * Builds a date from three numeric sub-expressions giving year, month and day. At construction
 * each operand's type must share a bit with mask 0xc. At evaluation the values are cut to ints and
 * passed to the YearMonthDay constructor. Any exception that constructor throws turns into
 * Uncertain instead of escaping.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;

public final class ExpressionMakeDate
	extends NonConditionalSimpleExpression
{
	public ExpressionMakeDate(Expression yearExpression, Expression monthExpression, Expression dayExpression) {
		super(yearExpression, monthExpression, dayExpression);
		
		if ((yearExpression.getValueType() & 0xc) == 0) {
			throw(new IllegalArgumentException("MakeDate expression needs a number as its year parameter, got " + AttributeType.toString(yearExpression.getValueType())));
		}
		if ((monthExpression.getValueType() & 0xc) == 0) {
			throw(new IllegalArgumentException("MakeDate expression needs a number as its month parameter, got " + AttributeType.toString(monthExpression.getValueType())));
		}
		if ((dayExpression.getValueType() & 0xc) == 0) {
			throw(new IllegalArgumentException("MakeDate expression needs a number as its day parameter, got " + AttributeType.toString(dayExpression.getValueType())));
		}
	}
	
	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		Object				yearv = params[0];
		Object				monthv = params[1];
		Object				dayv = params[2];
		int					refYear;
		int					refMonth;
		int					refDay;
		
		// intValue truncates fractional parts, so for Double operands 2024.0, 2.9 and 30.5 become
		// 2024, 2 and 30 before the date is built.
		refYear = ((Number) yearv).intValue();
		refMonth = ((Number) monthv).intValue();
		refDay = ((Number) dayv).intValue();
		
		try {
			return(new YearMonthDay(refYear, refMonth, refDay));
		} catch (Exception ex) {
			return(Uncertain.INSTANCE);
		}
	}

	@Override
	public byte getValueType() {
		return(16);
	}

	@Override
	public String toString() {
		return("ExpressionMakeDate { YearExpression = " + m_SubExpressions[0] + " ; MonthExpression = " + m_SubExpressions[1] + " ; DayExpression = " + m_SubExpressions[2] + " }");
	}
	
	/**
	 * Deserialization goes back through the constructor, so all three operand type checks run
	 * again.
	 */
	private Object readResolve()
		throws ObjectStreamException
	{
		return(new ExpressionMakeDate(m_SubExpressions[0], m_SubExpressions[1], m_SubExpressions[2]));
	}
}
