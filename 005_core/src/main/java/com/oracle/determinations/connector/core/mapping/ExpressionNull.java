/*
 * Tests one field for null or not null and uses no parameter. optimisedQuery therefore returns it
 * unchanged with a complete result.
 */
package com.oracle.determinations.connector.core.mapping;

/**
 * Tests a field for null (operator 0) or not null (operator 1).
 */
public final class ExpressionNull extends QueryExpression
{
	public static final byte IS_NULL = 0;
	public static final byte IS_NOT_NULL = 1;

	private final byte operator;
	private final String fieldName;

	public ExpressionNull(byte operator, String fieldName)
	{
		this.operator = operator;
		this.fieldName = fieldName;
	}

	public byte getOperator()
	{
		return operator;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	@Override
	public String getOperatorName()
	{
		// Every operator other than IS_NULL is named "IS_NOT_NULL".
		return (operator == IS_NULL) ? "IS_NULL" : "IS_NOT_NULL";
	}
}
