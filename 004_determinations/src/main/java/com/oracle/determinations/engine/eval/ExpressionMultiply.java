package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.math.BigDecimal;

/**
 * The multiply numeric expression provides numeric multiplication
 * of two child numeric expressions. If either operand is zero the result
 * is zero. Otherwise, if one of the operating expressions
 * is unknown then the result is {@code  null}. If one of the expressions
 * is {@code Uncertain} then the result is {@code Uncertain}.
 *
 */
public final class ExpressionMultiply extends SimpleBinaryExpression
{


	/**
	 * Creates a new multiplication expression on the two specified sub-expressions.
	 * If either one of the specified sub-expressions is not of a numeric type (either
	 * float or integer) then an {@code IllegalArgumentException} is thrown.
	 * The precise flag specifies whether {@code BigDecimal} should be used for fixed-point
	 * multiplication at each step (rather than the regular "floating" point arithmetic).
	 *
	 * @param left   the first operand
	 * @param right  the second operand
	 * @param precise the boolean flag
	 */
	public ExpressionMultiply(Expression left, Expression right, boolean precise)
	{
		// Each operand must share a bit with mask 0xc, which the error messages call a numeric
		// check. Any other type is rejected here at construction rather than during evaluation.
		super(left, right);

		byte leftType = left.getValueType();

		if ((leftType & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("Cannot perform numeric expression on left expression with type " +
									   AttributeType.toString(leftType));

		byte rightType = right.getValueType();
		if ((rightType & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("Cannot perform numeric expression on right expression with type " +
									   AttributeType.toString(rightType));

		// The result type is the bits both operands share within 0xc, or 8 when they share none.
		// For example, 4 and 4 give 4, while 4 and 8 give 8.
		if ((leftType & rightType) == 0)
			m_Type = 8;
		else
			m_Type = (byte) (leftType & rightType & AttributeType.NUMBER_OR_CURRENCY);

		m_Precise = precise;
	}


	@Override
	public Object evaluateSlice(EntityInstance instance,
								YearMonthDay startDate,
								YearMonthDay endDate,
								Object params[],
								Relevance relevance[])
	{
		// Zero wins over unknown and uncertain, so 0 times null gives 0.0. In that case only the
		// zero side is marked relevant.
		final Object lv = params[0];
		final Object rv = params[1];
		boolean lvUnknown   = lv == null;
		boolean lvUncertain = lv == Uncertain.INSTANCE;
		boolean rvUnknown   = rv == null;
		boolean rvUncertain = rv == Uncertain.INSTANCE;

		// Zero is tested only on actual values, so null and Uncertain are never cast to Number
		// here. A value of -0.0 also counts as zero and yields 0.0.
		boolean lvZero = !lvUnknown && !lvUncertain && ((Number) lv).doubleValue() == 0.0;
		boolean rvZero = !rvUnknown && !rvUncertain && ((Number) rv).doubleValue() == 0.0;

		// short cut if either one is zero
		if (lvZero || rvZero)
		{
			// if we have relevance we have to state we depended on the value
			// which is zero
			if (relevance != null)
			{
				if (lvZero) relevance[0].setRelevance(startDate, endDate);
				if (rvZero) relevance[1].setRelevance(startDate, endDate);
			}
			// return the 0.0
			return 0.0;
		}

		// set relevance for both
		if (relevance != null)
		{
			relevance[0].setRelevance(startDate, endDate);
			relevance[1].setRelevance(startDate, endDate);
		}

		// if one of them is unknown
		if (lvUnknown || rvUnknown)
			return null;
		// if one of them is uncertain
		if (lvUncertain || rvUncertain)
			return Uncertain.INSTANCE;

		// both non zero, non null, non uncertain
		double ld = ((Number) lv).doubleValue();
		double rd = ((Number) rv).doubleValue();

		final double result;

		// BigDecimal.valueOf goes through each double's shortest decimal form. So 0.1 times 3
		// gives 0.3 rather than the 0.30000000000000004 of plain double multiplication.
		if (m_Precise)
			result = BigDecimal.valueOf(ld).multiply(BigDecimal.valueOf(rd)).doubleValue();
		else
			result = ld * rd;

		ExpressionEvaluation.checkArithmeticResult(result, "Multiply");

		return result;
	}


	@Override
	public byte getValueType()
	{
		return m_Type;
	}


	@Override
	public String toString()
	{
		return "ExpressionMultiply {left = " + m_Left +
								   " ; right = " + m_Right + " }";
	}


	// ======================================================================
	// Private Members
	// ======================================================================

	private Object readResolve() throws ObjectStreamException
	{
	    // Deserialization rebuilds through the constructor, so operand types are checked again and
	    // m_Type is recomputed.
	    return new ExpressionMultiply (m_Left, m_Right, m_Precise);
	}
	
	
	private final byte m_Type;
	private final boolean m_Precise;

}
