/*
 * Tests whether the first text operand ends with the second, ignoring case, and yields a Boolean.
 * The constructor requires both operand types to include the TEXT bit. Evaluation lower-cases both
 * strings and compares suffixes, and readResolve rebuilds the object through the constructor so
 * the checks also run after deserialization.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

public final class ExpressionEndsWith
	extends NonConditionalSimpleBinaryExpression
{
	public ExpressionEndsWith(Expression textExpression, Expression substringExpression)
	{
		super(textExpression, substringExpression);
		if ((textExpression.getValueType() & AttributeType.TEXT) == 0)
			throw new IllegalArgumentException
				("EndsWith expression needs a text expression as its first parameter, got " +
					AttributeType.toString(textExpression.getValueType()));
		if ((substringExpression.getValueType() & AttributeType.TEXT) == 0)
			throw new IllegalArgumentException
				("EndsWith expression needs a text expression as its second parameter, got " +
					AttributeType.toString(substringExpression.getValueType()));
	}


	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object [] params)
	{
		boolean		endsWith = false;
		Object		textValue = params [0],
					substringValue = params [1];

		// We know by this point that params aren't null or uncertain
		String		refText = (String) textValue, subText = (String) substringValue;

		// toLowerCase uses the default locale. An empty substring always matches, and "ABC" ends
		// with "bc" is true.
		if (refText.toLowerCase().endsWith(subText.toLowerCase()))
			endsWith = true;
		return endsWith;
	}


	@Override
	public byte getValueType()
	{
		// Always BOOLEAN, whatever the operand types.
		return AttributeType.BOOLEAN;
	}


	@Override
	public String toString()
	{
		return "ExpressionEndsWith { Text = " + m_Left + " ; substring = " + m_Right + " }";
	}

	private Object readResolve()
		throws ObjectStreamException
	{
		return new ExpressionEndsWith(m_Left, m_Right);
	}
}
