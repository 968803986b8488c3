/*
 * Builds a TimeOfDay from three numeric sub-expressions giving hour, minute and second. At
 * construction each operand's type must overlap NUMBER_OR_CURRENCY. At evaluation each value is
 * truncated to an int and range-checked before the TimeOfDay is built. Unlike ExpressionMakeDate,
 * which returns Uncertain for a rejected date, an out-of-range component here throws
 * IllegalArgumentException.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.TimeOfDay;

import java.io.ObjectStreamException;

public final class ExpressionMakeTimeOfDay
	extends NonConditionalSimpleExpression
{
	public ExpressionMakeTimeOfDay(Expression hourExpression, Expression minuteExpression, Expression secondExpression) {
		super(hourExpression, minuteExpression, secondExpression);
		
		if ((hourExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0) {
			throw(new IllegalArgumentException("MakeTimeOfDay expression needs a number as its hour parameter, got " + AttributeType.toString(hourExpression.getValueType())));
		}
		if ((minuteExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0) {
			throw(new IllegalArgumentException("MakeTimeOfDay expression needs a number as its minute parameter, got " + AttributeType.toString(minuteExpression.getValueType())));
		}
		if ((secondExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0) {
			throw(new IllegalArgumentException("MakeTimeOfDay expression needs a number as its second parameter, got " + AttributeType.toString(secondExpression.getValueType())));
		}
	}
	
	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		Object				hourObject = params[0];
		Object				minuteObject = params[1];
		Object				secondObject = params[2];
		int					hourInteger;
		int					minuteInteger;
		int					secondInteger;
		
		// Truncation happens before the range checks, so for Double operands 23.9 passes as hour
		// 23, and -0.5 becomes 0 and also passes.
		hourInteger = ((Number) hourObject).intValue();
		minuteInteger = ((Number) minuteObject).intValue();
		secondInteger = ((Number) secondObject).intValue();
		
		// Allowed ranges are 0-23 for hours and 0-59 for minutes and seconds; hour 24 or second 60
		// throws, with the same message for every component.
		if (hourInteger < 0 || hourInteger > 23) {
			throw(new IllegalArgumentException("Invalid time of day specified in MakeTimeOfDay"));
		}
		if (minuteInteger < 0 || minuteInteger > 59) {
			throw(new IllegalArgumentException("Invalid time of day specified in MakeTimeOfDay"));
		}
		if (secondInteger < 0 || secondInteger > 59) {
			throw(new IllegalArgumentException("Invalid time of day specified in MakeTimeOfDay"));
		}
		
		return(new TimeOfDay(hourInteger, minuteInteger, secondInteger));
	}

	@Override
	public byte getValueType() {
		return(-128);
	}

	@Override
	public String toString() {
		return("ExpressionMakeTimeOfDay { HourExpression = " + m_SubExpressions[0] + " ; MinuteExpression = " + m_SubExpressions[1] + " ; SecondExpression = " + m_SubExpressions[2] + " }");
	}
	
	/**
	 * Deserialization rebuilds the object through the constructor, which repeats the operand type
	 * checks.
	 */
	private Object readResolve()
		throws ObjectStreamException
	{
		return(new ExpressionMakeTimeOfDay(m_SubExpressions[0], m_SubExpressions[1], m_SubExpressions[2]));
	}
}
