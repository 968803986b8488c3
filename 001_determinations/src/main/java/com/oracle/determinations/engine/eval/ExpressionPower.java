/*
 * Raises the left operand to the power of the right for number or currency operands. It handles
 * unknown (null) and uncertain operands, and records in relevance which operands influenced each
 * time slice. A zero exponent is decided first, then an uncertain exponent, and then the remaining
 * cases, which need both operands.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;

public final class ExpressionPower extends SimpleBinaryExpression {
	public ExpressionPower(Expression left, Expression right) {
		super(left, right);
		byte type = left.getValueType();
		// type bits 0xc are the numeric types
		if ((type & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("Cannot perform numeric expression on left expression with type " +
			                                   AttributeType.toString(type));
		type = right.getValueType();
		if ((type & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("Cannot perform numeric expression on right expression with type " +
			                                   AttributeType.toString(type));
	}

	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
	                            Object[] params, Relevance[] relevance) {
		final Object lv = params[0];
		final Object rv = params[1];
		final boolean lvUnknown = (lv == null);
		final boolean lvUncertain = (lv == Uncertain.INSTANCE);
		final boolean rvUnknown = (rv == null);
		final boolean rvUncertain = (rv == Uncertain.INSTANCE);

		//x^0 = 1, even if x is unknown or uncertain
		if (!rvUnknown && !rvUncertain && ((Number) rv).doubleValue() == 0.0) {
			// Only the exponent decided this result, so the base stays irrelevant; for example,
			// x^0 with x unknown yields 1.0 with only index 1 marked.
			if (relevance != null) {
				relevance[1].setRelevance(startDate, endDate);
			}
			return 1.0;
		}
		else if (rvUncertain) {
			// An unknown base is left irrelevant, while a known or uncertain base is marked, since
			// it would matter once the exponent is known.
			if (relevance != null) {
				relevance[1].setRelevance(startDate, endDate);
				if (!lvUnknown) {
					relevance[0].setRelevance(startDate, endDate);
				}
			}

			//mark value as uncertain because we need to know whether rv was 0 BEFORE
			//checking whether lv was unknown
			return Uncertain.INSTANCE;
		}

		//both operands are relevant from here on

		if (relevance != null) {
			relevance[0].setRelevance(startDate, endDate);
			relevance[1].setRelevance(startDate, endDate);
		}

		// Unknown wins over uncertain here: an uncertain base with an unknown exponent gives null.
		if (lvUnknown || rvUnknown) {
			return null;
		}
		else {
			if (lvUncertain) {
				return Uncertain.INSTANCE;
			}
		}

		//now we've eliminated uncertain values

		final double ld = ((Number) lv).doubleValue();
		final double rd = ((Number) rv).doubleValue();
		// Math.pow(-8, 0.5) gives NaN and Math.pow(10, 400) gives Infinity; both become uncertain
		// below.
		final double result = Math.pow(ld, rd);
		// Guard against non-finite results such as imaginary values.
		if (!DoubleUtil.isFinite(result)) {
			return Uncertain.INSTANCE;
		}
		// Reached only with a finite result, labelled "Power".
		ExpressionEvaluation.checkArithmeticResult(result, "Power");
		return new Double(result);
	}

	/**
	 * Keeps only the number/currency bits of the left operand's type, so a currency base gives a
	 * currency result.
	 */
	public byte getValueType() {
		return (byte) (m_Left.getValueType() & AttributeType.NUMBER_OR_CURRENCY);
	}

	public String toString() {
		return "ExpressionPower { left = " + m_Left + " ; right = " + m_Right + " }";
	}

	private Object readResolve() throws ObjectStreamException {
		return new ExpressionPower(m_Left, m_Right);
	}
}
