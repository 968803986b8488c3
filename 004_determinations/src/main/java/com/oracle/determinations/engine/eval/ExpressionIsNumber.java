/*
 * Tests whether a text value parses as a number that DoubleUtil.isFinite accepts, and returns the
 * answer as a Boolean.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.util.DoubleUtil;

import java.io.ObjectStreamException;

public final class ExpressionIsNumber
	extends NonConditionalSimpleUnaryExpression
{
	public ExpressionIsNumber(Expression textExpression) {
		super(textExpression);

		if ((textExpression.getValueType() & 2) == 0) {
			throw(new IllegalArgumentException("IsNumber expression needs a text expression as its parameter, got " + AttributeType.toString(textExpression.getValueType())));
		}
	}
	
	/**
	 * Double.parseDouble decides the syntax: "12.5" or " 1e3 " parses and goes on to the
	 * finiteness check, while "abc" throws NumberFormatException and yields false.
	 */
	static boolean isFiniteNumber(String refText) {
		try {
			double	v = Double.parseDouble(refText);
			return(DoubleUtil.isFinite(v));
		} catch (NumberFormatException ex) {
			return(false);
		}
	}
	
	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		return(isFiniteNumber((String) params[0]));
	}

	@Override
	public byte getValueType() {
		return(1);
	}

	@Override
	public String toString() {
		return("ExpressionIsNumber { Text = " + m_Left + " }");
	}
	
	/**
	 * Deserialization returns an instance built through the constructor, so the operand type is
	 * checked again.
	 */
	private Object readResolve()
		throws ObjectStreamException
	{
		return(new ExpressionIsNumber(m_Left));
	}
}
