/*
 * Adds or subtracts two numeric sub-expressions, either in plain double arithmetic or through
 * BigDecimal with DECIMAL128 and back to double. The constructor checks the operator code and that
 * both operand types fall in NUMBER_OR_CURRENCY, and it fixes the result type once. Evaluation
 * converts both parameters to double and passes the result with the operator name to
 * checkArithmeticResult.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.math.MathContext;

public final class ExpressionAddSubtract extends NonConditionalSimpleBinaryExpression {

	private final byte m_Op;
	private final byte m_Type;

	public static final byte ADD = 0x0001;
	public static final byte SUBTRACT = 0x0002;
	public static final byte PRECISE_ADD     = 0x0003; // big decimals
	public static final byte PRECISE_SUBTRACT = 0x0004;


	public ExpressionAddSubtract(byte op, Expression left, Expression right) {
		super(left, right);
		// Accepted codes are the contiguous range ADD to PRECISE_SUBTRACT, that is 1 to 4.
		if (op < ADD || op > PRECISE_SUBTRACT) {
			throw new IllegalArgumentException("Cannot decipher operator " + op);
		}
		byte leftType = left.getValueType();
		if ((leftType & AttributeType.NUMBER_OR_CURRENCY) == 0) {
			throw new IllegalArgumentException("Cannot perform numeric expression on left expression with type "
					+ AttributeType.toString(leftType) + ": " + left.toString());
		}
		byte rightType = right.getValueType();
		if ((rightType & AttributeType.NUMBER_OR_CURRENCY) == 0) {
			throw new IllegalArgumentException("Cannot perform numeric expression on right expression with type "
					+ AttributeType.toString(rightType));
		}
		// Example: two operands reporting the same type byte keep it, since its AND with itself is
		// unchanged, while types sharing no bit fall to 0x8.
		if ((leftType & rightType) == 0) {
			// If left and right are of different types, return a decimal type
			m_Type = 0x8;
		} else {
			m_Type = (byte) (leftType & rightType);
		}
		m_Op = op;
	}

	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		double result = 0.0d;
		// Compute using double
		double ld = ((Number)params[0]).doubleValue();
		double rd = ((Number)params[1]).doubleValue();
		switch (m_Op) {
		case ADD:
			result = ld + rd;
			break;
		case SUBTRACT:
			result = ld - rd;
			break;
		case PRECISE_ADD:
			// BigDecimal.valueOf uses each double's shortest decimal string, so 0.1 plus 0.2 gives
			// exactly 0.3 here, while the plain double sum under ADD gives 0.30000000000000004.
			result = BigDecimal.valueOf(ld).add(BigDecimal.valueOf(rd), MathContext.DECIMAL128).doubleValue();
			break;
		case PRECISE_SUBTRACT:
			result = BigDecimal.valueOf(ld).subtract(BigDecimal.valueOf(rd), MathContext.DECIMAL128).doubleValue();
			break;
		default:
			// Should never reach here
			throw new IllegalArgumentException("Unknown operator specified for arithmetic numeric expression: " + m_Op);
		}
		ExpressionEvaluation.checkArithmeticResult(result, describeOp(m_Op));
		return result;
	}

	@Override
	public byte getValueType() {
		return m_Type;
	}

	@Override
	public String toString() {
		String type = describeOp(m_Op);
		return "Expression" + type + " { left = " + m_Left + " ; right = " + m_Right + " }";
	}

	private static String describeOp(byte op) {
		String type;
		switch (op) {
		case ADD:
			type = "Add"; break;
		case SUBTRACT:
			type = "Subtract"; break;
		case PRECISE_ADD:
			type = "PreciseAdd"; break;
		case PRECISE_SUBTRACT:
			type = "PreciseSubtract"; break;
		default:
			type = "Unknown";
			break;
		}
		return type;
	}


	/**
	 * Rebuilding through the constructor repeats every check and recomputes m_Type for
	 * deserialized objects.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new ExpressionAddSubtract(this.m_Op, this.m_Left, this.m_Right);
	}
}
