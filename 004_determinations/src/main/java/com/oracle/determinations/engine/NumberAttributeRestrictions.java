/*
 * Numeric restrictions with optional inclusive bounds and a whole-number flag.
 * doCheckInputValidation checks maximum, minimum, then wholeness, and throws ValidationException
 * on the first one broken. equals and hashCode both compare all three settings.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;

import java.io.Serializable;
import java.util.Objects;

final class NumberAttributeRestrictions implements AttributeValueRestrictions, Serializable
{
	private final Double		m_MinValue;
	private final Double		m_MaxValue;
	private final boolean		m_IntegerOnly;

	private static final long	serialVersionUID = 1227646496445015820L;

	public NumberAttributeRestrictions(Double minValue, Double maxValue, boolean integerOnly)
	{
		m_MinValue = minValue;
		m_MaxValue = maxValue;
		m_IntegerOnly = integerOnly;
	}

	/**
	 * value must be a Double, as it is cast without a check, and a null bound is skipped. Bounds
	 * are inclusive: with min 0 and max 10, 10.0 passes, and 12.0 fails the maximum check. With
	 * integerOnly set, 2.5 fails the whole-number check.
	 */
	@Override
	public void doCheckInputValidation(String attrName, Object value) throws ValidationException
	{
		if (m_MaxValue != null)
		{
			if (m_MaxValue.compareTo((Double) value) < 0)
			{
				throw new ValidationException("The value for attribute '" + attrName + "' can not be greater than " + m_MaxValue.toString());
			}
		}

		if (m_MinValue != null)
		{
			if (m_MinValue.compareTo((Double) value) > 0)
			{
				throw new ValidationException("The value for attribute '" + attrName + "' can not be less than " + m_MinValue.toString());
			}
		}

		if (m_IntegerOnly)
		{
			// A remainder of zero modulo 1 means no fractional part, so 4.0 passes and 4.5 fails.
			if (((Double) value).doubleValue() % 1 != 0)
			{
				throw new ValidationException("The value for attribute '" + attrName + "' must be a whole number");
			}
		}
	}

	@Override
	public Object getMinValue()
	{
		return m_MinValue;
	}

	@Override
	public Object getMaxValue()
	{
		return m_MaxValue;
	}

	@Override
	public boolean isIntegerOnly()
	{
		return m_IntegerOnly;
	}

	@Override
	public String getRegExp()
	{
		return null;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		NumberAttributeRestrictions that = (NumberAttributeRestrictions) o;

		if (m_IntegerOnly != that.m_IntegerOnly)
		{
			return false;
		}
		if (m_MaxValue != null ? !m_MaxValue.equals(that.m_MaxValue) : that.m_MaxValue != null)
		{
			return false;
		}
		if (m_MinValue != null ? !m_MinValue.equals(that.m_MinValue) : that.m_MinValue != null)
		{
			return false;
		}

		return true;
	}

	/**
	 * Uses the same fields as equals, so equal restrictions share a hash code.
	 */
	@Override
	public int hashCode()
	{
		int result = Objects.hashCode(m_MinValue);
		result = 31 * result + Objects.hashCode(m_MaxValue);
		result = 31 * result + (m_IntegerOnly ? 1 : 0);
		return result;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("NumberAttributeRestrictions { minValue = ").append(m_MinValue)
				.append(", maxValue = ").append(m_MaxValue).append(", integerOnly = ").append(m_IntegerOnly).append(" }");

		return sb.toString();
	}
}
