/*
 * Computes the two-argument arctangent of two numeric sub-expressions, with the left value as y
 * and the right value as x, and always reports the NUMBER type.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

public final class ExpressionAtan2 extends NonConditionalSimpleBinaryExpression {

	public ExpressionAtan2(Expression left, Expression right) {
		super(left, right);
		// Check Left/Right type
		byte type = left.getValueType();
		if ((type & AttributeType.NUMBER_OR_CURRENCY) == 0) {
			throw new IllegalArgumentException(
				"Cannot perform numeric expression on left expression with type "
				+ AttributeType.toString(type) + ": " + left.toString());
		}
		type = right.getValueType();
		if ((type & AttributeType.NUMBER_OR_CURRENCY) == 0) {
			throw new IllegalArgumentException(
				"Cannot perform numeric expression on right expression with type "
				+ AttributeType.toString(type));
		}
		// Not checking integer types - just double against double
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		Object lv = params[0];
		Object rv = params[1];

		// Both parameters are converted to double whatever their numeric class.
		double ld = ((Number)lv).doubleValue();
		double rd = ((Number)rv).doubleValue();

		// Math.atan2 returns radians between -pi and pi. For example, left 1 and right 1 give
		// pi/4, about 0.785, and left 1 with right -1 gives about 2.356.
		double result = Math.atan2(ld,rd);
		ExpressionEvaluation.checkArithmeticResult(result, "Atan2");

		return Double.valueOf(result);
	}

	@Override
	public byte getValueType() {
		return AttributeType.NUMBER;
	}

	@Override
	public String toString() {
		return "ExpressionAtan2 { left = " + m_Left + " ; right = " + m_Right + " }";
	}

	/**
	 * Rebuilding through the constructor repeats the operand type checks for deserialized objects.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new ExpressionAtan2(this.m_Left, this.m_Right);
	}

}
