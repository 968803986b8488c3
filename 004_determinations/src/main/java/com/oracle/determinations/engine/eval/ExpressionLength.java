/*
 * Returns the character count of a text value as a double, for example 3.0 for "abc".
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

public final class ExpressionLength
	extends NonConditionalSimpleUnaryExpression
{
	public ExpressionLength(Expression textExpression) {
		super(textExpression);

		if ((textExpression.getValueType() & AttributeType.TEXT) == 0) {
			throw(new IllegalArgumentException("Length expression needs a text expression as its parameter, got " + AttributeType.toString(textExpression.getValueType())));
		}
	}
	
	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		Object	textv = params[0];
		// The operand is cast straight to String, so the value arriving in params[0] must be one.
		String	refText = ((String) textv);
		
		double	textLength = refText.length();

		return(textLength);
	}

	@Override
	public byte getValueType() {
		return(4);
	}

	@Override
	public String toString() {
		return("ExpressionLength { Text = " + m_Left + " }");
	}
	
	/**
	 * Rebuilding through the constructor on deserialization reruns the text-type check on the
	 * operand.
	 */
	private Object readResolve()
		throws ObjectStreamException
	{
		return(new ExpressionLength(m_Left));
	}
}
