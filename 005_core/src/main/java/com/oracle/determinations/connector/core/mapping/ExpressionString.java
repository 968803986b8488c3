/*
 * Holds a text match between a field and a parameter chosen by index. optimisedQuery keeps the
 * match only when that parameter's value is neither null nor Uncertain.INSTANCE.
 */
package com.oracle.determinations.connector.core.mapping;

/**
 * Matches a text field that starts with (operator 0), ends with (1) or contains (2) the value of a
 * parameter.
 */
public final class ExpressionString extends QueryExpression
{
	public static final byte STARTS_WITH = 0;
	public static final byte ENDS_WITH = 1;
	public static final byte CONTAINS = 2;

	/**
	 * Indexed by operator code, so this order must match the constants above. Operators other than
	 * 0, 1 or 2 make getOperatorName throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] OPERATOR_NAMES = { "STARTS_WITH", "ENDS_WITH", "CONTAINS" };

	private final String fieldName;
	private final byte operator;
	private final int paramIndex;

	public ExpressionString(String fieldName, byte operator, int paramIndex)
	{
		this.fieldName = fieldName;
		this.operator = operator;
		this.paramIndex = paramIndex;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public byte getOperator()
	{
		return operator;
	}

	public int getParamIndex()
	{
		return paramIndex;
	}

	@Override
	public String getOperatorName()
	{
		return OPERATOR_NAMES[operator];
	}
}
