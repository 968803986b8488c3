/*
 * A singleton expression for every row, which optimisedQuery tests against INSTANCE by identity.
 */
package com.oracle.determinations.connector.core.mapping;

/**
 * Matches every row of the table.
 */
public final class ExpressionAll extends QueryExpression
{
	public static final ExpressionAll INSTANCE = new ExpressionAll();

	private ExpressionAll()
	{
	}

	@Override
	public String getOperatorName()
	{
		return "ALL";
	}
}
