/*
 * Applies one of nine numeric functions, chosen by the byte code in m_Op, to a single number or
 * currency operand, and always reports a NUMBER result. Evaluation maps the code through a switch
 * and turns any NaN or infinite result into uncertain. Finite results go to
 * ExpressionEvaluation.checkArithmeticResult under the name describeOp gives for the code.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;
import com.oracle.determinations.util.LongDouble;

/**
 * Applies an arithmetic unary operation to a numeric value.
 */

public final class ExpressionUnaryNumeric extends NonConditionalSimpleUnaryExpression {
	/**
	 * Operation code, one of the constants below; set once in the constructor.
	 */
	private final byte m_Op;
	public static final byte EXP = 1;
	public static final byte LOG = 2;
	public static final byte LOG10 = 3;
	public static final byte SIN = 4;
	public static final byte COS = 5;
	public static final byte TAN = 6;
	public static final byte ASIN = 7;
	public static final byte ACOS = 8;
	public static final byte ATAN = 9;

	public ExpressionUnaryNumeric(byte op, Expression subExpression) {
		super(subExpression);

		if (op < EXP || op > 12)
			throw new IllegalArgumentException("Cannot decipher unary arithmetic operator " + op);

		// Only the operand's number/currency bits are checked; the result type is NUMBER
		// regardless.
		byte type = subExpression.getValueType();
		// type bits 0xc are the numeric types
		if ((type & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("Cannot perform numeric unary expression on expression with type " +
			                                   AttributeType.toString(type));

		m_Op = op;
	}

	public Object evaluateSliceNonConditional(EntityInstance instance, Object params[]) {
		final Object lv = params[0];
		final double ld = ((Number) lv).doubleValue();
		double result = 0.0;
		switch (m_Op) {
			case EXP:
				result = Math.exp(ld);
				break;
			case LOG:
				result = Math.log(ld);
				break;
			case LOG10:
				// Takes the natural log first; for ld = 0 it is -Infinity and for negative ld it
				// is NaN, and both are returned as uncertain before the division.
				final double v = Math.log(ld);
				if (!DoubleUtil.isFinite(v)) {
					return Uncertain.INSTANCE;
				}
				LongDouble bd_logld = new LongDouble(v);
				// log10(x) is computed as ln(x) / ln(10) in LongDouble; for x = 1000 that is about
				// 6.9078 / 2.3026 = 3.
				LongDouble bd_intermediate = bd_logld.divide(new LongDouble(Math.log(10)));
				result = bd_intermediate.doubleValue();

				break;
			case SIN:
				result = Math.sin(ld);
				break;
			case COS:
				result = Math.cos(ld);
				break;
			case TAN:
				result = Math.tan(ld);
				break;
			case ASIN:
				result = Math.asin(ld);
				break;
			case ACOS:
				result = Math.acos(ld);
				break;
			case ATAN:
				result = Math.atan(ld);
				break;
			// Reached only if m_Op holds a code with no case above.
			default:
				throw new IllegalArgumentException("Unknown operator specified for unary arithmetic numeric expression: " + m_Op);
		}
		if (!DoubleUtil.isFinite(result)) {
			// When these operations give a non-finite result, treat it as uncertain.
			return Uncertain.INSTANCE;
		}
		ExpressionEvaluation.checkArithmeticResult(result, describeOp(m_Op));
		return result;
	}

	/**
	 * Unlike the abs/negate/sqrt expression, a currency operand still yields NUMBER here.
	 */
	public byte getValueType() {
		return AttributeType.NUMBER;
	}

	public String toString() {
		final String aType = describeOp(m_Op);
		return "ExpressionyNumeric" + aType + " { number = " + m_Left + " }";
	}

	/**
	 * Shared by toString and the arithmetic-check label; codes with no case map to "Unknown".
	 */
	private static String describeOp(byte op) {
		String aType;
		switch (op) {
			case EXP:
				aType = "Exp";
				break;
			case LOG:
				aType = "Log";
				break;
			case LOG10:
				aType = "Log10";
				break;
			case SIN:
				aType = "Sin";
				break;
			case COS:
				aType = "Cos";
				break;
			case TAN:
				aType = "Tan";
				break;
			case ASIN:
				aType = "ASin";
				break;
			case ACOS:
				aType = "ACos";
				break;
			case ATAN:
				aType = "ATan";
				break;
			default:
				aType = "Unknown";
		}
		return aType;
	}
}
