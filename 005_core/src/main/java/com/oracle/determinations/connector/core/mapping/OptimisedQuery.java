/*
 * An unchangeable pair returned by QueryExpression.optimisedQuery. Its completeness is
 * Boolean.TRUE, null or Uncertain.INSTANCE, the last two meaning some parameter value could not be
 * used.
 */
package com.oracle.determinations.connector.core.mapping;

/**
 * A query expression simplified for one set of parameter values, with the completeness its result
 * will have: true, unknown (null) or uncertain.
 */
public final class OptimisedQuery
{
	private final QueryExpression expr;
	private final Object completeness;

	public OptimisedQuery(QueryExpression expr, Object completeness)
	{
		this.expr = expr;
		this.completeness = completeness;
	}

	/**
	 * @return the expression to run, or null if no row can match
	 */
	public QueryExpression getExpr()
	{
		return expr;
	}

	public Object getCompleteness()
	{
		return completeness;
	}
}
