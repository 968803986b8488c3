/*
 * Points to a boolean query parameter by index. optimisedQuery swaps it for ExpressionAll.INSTANCE
 * or null once the value is known.
 */
package com.oracle.determinations.connector.core.mapping;

/**
 * Matches every row when the boolean parameter is true and none when it is false.
 */
public final class ExpressionBoolean extends QueryExpression
{
	private final int paramIndex;

	public ExpressionBoolean(int paramIndex)
	{
		this.paramIndex = paramIndex;
	}

	public int getParamIndex()
	{
		return paramIndex;
	}

	@Override
	public String getOperatorName()
	{
		return "PARAM";
	}
}
