/*
 * Holds a field name, an operator code and a parameter index. The value to compare is read from
 * the parameter array only inside optimisedQuery, which drops the comparison when that value is
 * null or Uncertain.INSTANCE.
 */
package com.oracle.determinations.connector.core.mapping;

/**
 * Compares a field with the value of a parameter: equals (operator 0), not equals (1), greater
 * than (2), less than (3), greater than or equal (4) or less than or equal (5).
 */
public final class ExpressionComparator extends QueryExpression
{
	public static final byte EQUALS = 0;
	public static final byte NOT_EQUALS = 1;
	public static final byte GREATER_THAN = 2;
	public static final byte LESS_THAN = 3;
	public static final byte GREATER_THAN_EQUALS = 4;
	public static final byte LESS_THAN_EQUALS = 5;

	/**
	 * Indexed by operator code, so this order must match the constants above. An operator outside
	 * 0 to 5 makes getOperatorName throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] OPERATOR_NAMES = { "EQUALS", "NOT_EQUALS", "GREATER_THAN", "LESS_THAN", "GREATER_THAN_EQUALS", "LESS_THAN_EQUALS" };

	private final String fieldName;
	private final byte operator;
	private final int paramIndex;

	public ExpressionComparator(String fieldName, byte operator, int paramIndex)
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
