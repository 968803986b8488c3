/*
 * Groups child expressions under one operator. optimisedQuery never changes a group: it returns a
 * single survivor, ExpressionAll, null or a new group of the surviving children.
 */
package com.oracle.determinations.connector.core.mapping;

import java.util.List;

/**
 * Joins child expressions with AND (operator 0) or OR (operator 1).
 */
public final class ExpressionAndOr extends QueryExpression
{
	public static final byte AND = 0;
	public static final byte OR = 1;

	private final byte operator;
	private final List<QueryExpression> childExprs;

	public ExpressionAndOr(byte operator, List<QueryExpression> childExprs)
	{
		this.operator = operator;
		this.childExprs = childExprs;
	}

	public byte getOperator()
	{
		return operator;
	}

	public List<QueryExpression> getChildExprs()
	{
		return childExprs;
	}

	@Override
	public String getOperatorName()
	{
		// Every operator other than AND, not only OR, is named "OR".
		return (operator == AND) ? "AND" : "OR";
	}
}
