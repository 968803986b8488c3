/*
 * Applies absolute value, negation or square root to a number or currency operand, keeping the
 * operand's number/currency type for the result. The byte code selects the operation in a switch.
 * Non-finite results become uncertain, and finite ones go through
 * ExpressionEvaluation.checkArithmeticResult, labelled by describeOp.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;

/**
 * Applies an arithmetic unary operation to a numeric value.
 */

public final class ExpressionUnaryNumericCurrency extends NonConditionalSimpleUnaryExpression {
	private final byte m_Op;
	public static final byte ABS = 1;
	public static final byte NEGATE = 2;
	public static final byte SQRT = 3;

	public ExpressionUnaryNumericCurrency(byte op, Expression subExpression) {
		super(subExpression);

		// Codes outside ABS to SQRT (1 to 3) are rejected when the expression is built.
		if (op < ABS || op > SQRT)
			throw new IllegalArgumentException("Cannot decipher unary arithmetic operator " + op);

		final byte type = subExpression.getValueType();
		// type bits 0xc are the numeric types
		if ((type & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("Cannot perform numeric unary expression on expression with type " +
			                                   AttributeType.toString(type));

		m_Op = op;
	}

	public Object evaluateSliceNonConditional(EntityInstance instance, Object params[]) {
		final double ld = ((Number) params[0]).doubleValue();
		double result;

		switch (m_Op) {

			case ABS:
				result = Math.abs(ld);
				break;
			case NEGATE:
				result = -ld;
				break;
			case SQRT:
				result = Math.sqrt(ld);
				break;
			default:
				throw new IllegalArgumentException("Unknown operator specified for unary arithmetic numeric expression: " + m_Op);
		}
		if (!DoubleUtil.isFinite(result)) {
			// For example Math.sqrt returns NaN for a negative parameter.
			return Uncertain.INSTANCE;
		}
		ExpressionEvaluation.checkArithmeticResult(result, describeOp(m_Op));
		return result;
	}

	public byte getValueType() {
		// Masks the operand type to its number/currency bits, so negating or taking abs of a
		// currency value still yields currency.
		return (byte) (m_Left.getValueType() & AttributeType.NUMBER_OR_CURRENCY);
	}

	public String toString() {
		final String aType = describeOp(m_Op);
		return "ExpressionyNumeric" + aType + " { number = " + m_Left + " }";
	}

	/**
	 * Gives the label used by toString and by the arithmetic check; unmatched codes read
	 * "Unknown".
	 */
	private static String describeOp(byte op) {
		String aType;
		switch (op) {
			case ABS:
				aType = "Abs";
				break;
			case NEGATE:
				aType = "Negate";
				break;
			case SQRT:
				aType = "Sqrt";
				break;
			default:
				aType = "Unknown";
		}
		return aType;
	}
}
