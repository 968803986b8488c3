/*
 * Divides two numeric operands or takes their remainder, using a plain double divide, a BigDecimal
 * divide at DECIMAL128 precision, or Java's floating-point remainder. The constructor checks the
 * operator code and that both operand types are numeric, and fixes the result type. evaluateSlice
 * first settles zero operands, then relevance, unknown and uncertain inputs, and only then
 * computes. Zero divisors, non-finite results and any exception during the computation all give
 * Uncertain rather than an error.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.math.MathContext;

public final class ExpressionDivMod
	extends SimpleBinaryExpression
{
	private final byte		m_Op,
							m_Type;

	public static final byte DIVIDE         = 1,
							 PRECISE_DIVIDE = 2,
							 MODULUS        = 4;

	public ExpressionDivMod(byte op, Expression left, Expression right)
	{
		super(left, right);

		if (op < DIVIDE || op > MODULUS)
			throw new IllegalArgumentException("Cannot decipher operator " + op);

		byte leftType = left.getValueType();
		if ((leftType & 0xc) == 0)
			throw new IllegalArgumentException
				("Cannot perform numeric expression on left expression with type "
				+ AttributeType.toString(leftType) + ": " + left.toString());

		byte rightType = right.getValueType();
		if ((rightType & 0xc) == 0)
			throw new IllegalArgumentException
				("Cannot perform numeric expression on right expression with type "
				+ AttributeType.toString(rightType));

		// Operands of the same type keep that type for MODULUS, but both divides give type 4;
		// operands of different types give type 8.
		if (leftType == rightType)
			m_Type = op == DIVIDE || op == PRECISE_DIVIDE ? 4 : leftType;
		else
			m_Type = 8;

		m_Op = op;
	}


	@Override
	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
					Object [] params, Relevance [] relevance)
	{
		Object		left = params [0],
					right = params [1];
		boolean		leftNull = (left == null), leftUncertain = (left == Uncertain.INSTANCE),
					rightNull = (right == null), rightUncertain = (right == Uncertain.INSTANCE),
					leftIsZero = false, rightIsZero = false;

		// doubleValue() == 0 also holds for -0.0, so a negative zero counts as zero.
		if (!leftNull && !leftUncertain && ((Number) left).doubleValue() == 0)
			leftIsZero = true;

		if (!rightNull && !rightUncertain && ((Number) right).doubleValue() == 0)
			rightIsZero = true;

		// A zero divisor wins over every other case, even a null or uncertain left operand, and
		// only the right operand is marked relevant.
		if (rightIsZero)
		{
			// All the ops divide by the right value, so a zero right value is uncertain
			Relevance.setRelevance(relevance, 1, startDate, endDate);
			return Uncertain.INSTANCE;
		}
		else if (leftIsZero)
		{
			// 0/x and 0%x are zero when left is zero.
			Relevance.setRelevance(relevance, 0, startDate, endDate);
			// A zero left operand with a nonzero right gives 0.0 whatever the right is, even null
			// or uncertain, so only the left is marked relevant.
			return Double.valueOf(0.0);
		}
		else if (relevance != null)
		{
			// Neither operand settled the result on its own, so both are relevant.
			relevance [0].setRelevance(startDate, endDate);
			relevance [1].setRelevance(startDate, endDate);
		}

		// Unknown wins over uncertain: a null operand paired with Uncertain returns null.
		if (leftNull || rightNull)
			return null;
		else if (leftUncertain || rightUncertain)
			return Uncertain.INSTANCE;
		else
		{
			double		leftDouble = ((Number) left).doubleValue(),
						rightDouble = ((Number) right).doubleValue(),
						result = 0;

		    try
		    {
				switch (m_Op)
				{
				case DIVIDE:
					// Plain double division: 0.3 / 0.1 gives 2.9999999999999996.
					result = leftDouble / rightDouble;
					break;
				case PRECISE_DIVIDE:
					// BigDecimal.valueOf uses each double's shortest decimal form, so 0.3 / 0.1
					// divides 0.3 by 0.1 exactly and gives 3.0. Non-terminating quotients such as
					// 1/3 are rounded to 34 digits before converting back to double.
					result = BigDecimal.valueOf(leftDouble).divide(BigDecimal.valueOf(rightDouble), MathContext.DECIMAL128).doubleValue();
					break;
				case MODULUS:
					// The remainder takes the sign of the left operand: -7 % 3 gives -1.0, and 7 %
					// -3 gives 1.0.
					result = leftDouble % rightDouble;
					break;
				default:
					throw new IllegalArgumentException("Unknown operator specified for arithmetic numeric expression: " + m_Op);
				}

                // If the result is not finite then return uncertain. This can happen if an input is
                // quiet NaN (zero by zero is the most vivid example) or if an input is positive or
                // negative infinity
				if (!DoubleUtil.isFinite(result))
					return Uncertain.INSTANCE;

				// Arithmetic results should always be finite at this point.
				ExpressionEvaluation.checkArithmeticResult(result, describeOp(m_Op));

				return result;

			}
			catch (Exception e)
			{
				// Any exception from the switch or the check, including the one for an unknown
				// operator code, becomes Uncertain.
				return Uncertain.INSTANCE;
			}

		}
	}


	@Override
	public byte getValueType()
	{
		return m_Type;
	}


	@Override
	public String toString()
	{
		String		type = describeOp(m_Op);

		return "ExpressionNumeric" + type + " { left = " + m_Left + " ; right = " + m_Right +
			" }";
	}


	/**
	 * Shared by toString and by the operation name passed to checkArithmeticResult.
	 */
	private static String describeOp(byte op)
	{
		String		type;

		switch (op)
		{
		case DIVIDE         : type = "Divide";			break;
		case PRECISE_DIVIDE : type = "PreciseDivide";	break;
		case MODULUS        : type = "Modulus";			break;
		default             : type = "Unknown";			break;
		}

		return type;
	}

	private Object readResolve()
		throws ObjectStreamException
	{
		// Deserialization rebuilds the object through the constructor, so the checks rerun and
		// m_Type is recomputed.
		return new ExpressionDivMod(m_Op, m_Left, m_Right);
	}
}
