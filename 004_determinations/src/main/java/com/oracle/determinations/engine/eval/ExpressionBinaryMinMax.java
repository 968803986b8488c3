/*
 * Picks the larger or smaller of two sub-expression values by natural ordering. The constructor
 * allows operands that share a type bit, or two differing numeric types, and fixes the result type
 * from them. Evaluation compares using the left value's compareTo.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

public final class ExpressionBinaryMinMax extends NonConditionalSimpleBinaryExpression {

	public static final byte MAXIMUM = 0x0001;
	public static final byte MINIMUM = 0x0002;

	private final byte m_Op;
	private final byte m_Type;

	public ExpressionBinaryMinMax(byte op, Expression left, Expression right) {
		super(left, right);
		if ((op < MAXIMUM) || (op > MINIMUM)) {
			throw new IllegalArgumentException("Cannot decipher operator " + op);
		}
		byte leftType = left.getValueType();
		byte rightType = right.getValueType();
		// Types with no shared bit are accepted only if both are numeric, and the result type then
		// becomes 0x8.
		if ((leftType & rightType) == 0) {
			// If the left and right are of different types, and numeric, return decimal type
			if ( (leftType & AttributeType.NUMBER_OR_CURRENCY) == 0 || (rightType & AttributeType.NUMBER_OR_CURRENCY) == 0 ) {
				throw new IllegalArgumentException("Cannot perform min/max expression on expression with mixed types "
						+ AttributeType.toString(leftType) + " and " + AttributeType.toString(rightType));
			}
			m_Type = 0x8;
		} else {
			m_Type = (byte) (leftType & rightType);
		}
		m_Op = op;
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params ) {
		Object lv = params[0];
		Object rv = params[1];

		@SuppressWarnings("unchecked")
		int cmp = ((Comparable)lv).compareTo(rv);
		Object result;
		switch (m_Op) {
		case MAXIMUM:
			// Example: left 3 and right 5 give cmp below zero, so maximum returns 5 and minimum
			// returns 3. On a tie maximum returns the left value and minimum the right.
			result = (cmp < 0)? rv : lv;
			break;
		case MINIMUM:
			result = (cmp < 0)? lv : rv;
			break;
		default:
			// Should never reach here
			throw new IllegalArgumentException("Unknown operator specified for arithmetic date expression: " + m_Op);
		}
		return result;
	}

	@Override
	public byte getValueType() {
		return m_Type;
	}

	@Override
	public String toString() {
		String type = (m_Op == MINIMUM? "Min" : "Max");
		return "ExpressionDate" + type + " { left = " + m_Left + " ; right = " + m_Right + " }";
	}

	/**
	 * Rebuilding through the constructor repeats the operator and type checks for deserialized
	 * objects.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new ExpressionBinaryMinMax(this.m_Op, this.m_Left, this.m_Right);
	}

}
