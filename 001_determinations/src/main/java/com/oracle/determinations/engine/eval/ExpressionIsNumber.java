/*
 * Boolean test of whether a text value parses as a finite double; the constructor rejects operands
 * lacking the text type bit.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.util.DoubleUtil;

import java.io.ObjectStreamException;

public final class ExpressionIsNumber extends NonConditionalSimpleUnaryExpression {
	public ExpressionIsNumber (Expression textExpression) {
		super(textExpression);

		// type bit 2 is text
		if ((textExpression.getValueType() & AttributeType.TEXT) == 0)
			throw new IllegalArgumentException("IsNumber expression needs a text expression as its parameter, got " +
			                                   AttributeType.toString(textExpression.getValueType()));
	}

	/**
	 * Double.parseDouble accepts forms such as " 12 " or "1e3", which give true. "NaN" and
	 * "Infinity" parse but fail the finiteness check, and "abc" throws NumberFormatException; all
	 * three give false.
	 */
	static boolean isFiniteNumber(String refText) {
		try {
			double v = Double.parseDouble(refText);
			return DoubleUtil.isFinite(v);
		}
		catch (NumberFormatException ex) { return Boolean.valueOf(false); }
	}

	public Object evaluateSliceNonConditional(EntityInstance instance, Object params[]) {
		final String refText = (String) params[0];
		return isFiniteNumber(refText);
	}

	public byte getValueType() {
		return AttributeType.BOOLEAN;
	}

	public String toString() {
		return "ExpressionIsNumber { Text = " + m_Left + " }";
	}

	/**
	 * Deserialization rebuilds the object through the constructor, so the text-type check runs
	 * again.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new ExpressionIsNumber(m_Left);
	}
}
