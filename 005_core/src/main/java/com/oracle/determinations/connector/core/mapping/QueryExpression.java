/*
 * The base of the query expression tree, and the home of the routine that simplifies a tree for
 * given parameter values. optimisedQuery recurses through AND/OR groups. It swaps boolean
 * parameters for ExpressionAll.INSTANCE or null, and keeps the other parameterised expressions
 * only while all their values are usable. Each result carries a completeness that
 * worstCompleteness merges upward.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.engine.Uncertain;

import java.util.ArrayList;
import java.util.List;

/**
 * An expression of the query that selects the rows of a dynamically queried entity. Fields are
 * named by the table's field names; values come from the query parameters by index.
 */
public abstract class QueryExpression
{
	/**
	 * @return the name of this kind of expression, used in cache keys
	 */
	public abstract String getOperatorName();

	/**
	 * Simplifies an expression for a set of parameter values. Boolean parameters are resolved,
	 * branches that can match nothing are dropped and branches that match everything collapse.
	 * A comparison whose value is unknown or uncertain can not be run: it matches nothing and makes
	 * the result incomplete.
	 *
	 * @param expr the query of the entity
	 * @param params the values of the query parameters
	 * @return the expression to run (null when no row can match) with the completeness of its result
	 */
	public static OptimisedQuery optimisedQuery(QueryExpression expr, Object[] params)
	{
		if (expr instanceof ExpressionAndOr)
		{
			ExpressionAndOr group = (ExpressionAndOr)expr;
			boolean isAnd = group.getOperator() == ExpressionAndOr.AND;
			List<QueryExpression> exprs = new ArrayList<QueryExpression>();
			// Starts as complete and can only get worse as the children are merged in.
			Object completeness = Boolean.TRUE;
			// Cleared when an AND child matches nothing only because its value is missing. The
			// loop still goes on, so the completeness of later children is merged.
			boolean runnable = true;
			for (QueryExpression child : group.getChildExprs())
			{
				OptimisedQuery opt = optimisedQuery(child, params);
				// An identity test against Boolean.TRUE, the value every complete branch here
				// returns.
				boolean complete = opt.getCompleteness() == Boolean.TRUE;
				if (opt.getExpr() == null)
				{
					// a branch that surely matches nothing empties an AND and drops out of an OR
					if (isAnd && complete)
						return new OptimisedQuery(null, Boolean.TRUE);
					if (isAnd)
						runnable = false;
				}
				else if (opt.getExpr() == ExpressionAll.INSTANCE)
				{
					// a branch that surely matches everything decides an OR and drops out of an AND
					if (!isAnd && complete)
						return new OptimisedQuery(ExpressionAll.INSTANCE, Boolean.TRUE);
				}
				else
					exprs.add(opt.getExpr());
				// Runs for every child that did not return early, dropped ones included. For
				// example, an OR of an uncertain comparison and a known one keeps the known one,
				// with completeness Uncertain.
				completeness = worstCompleteness(completeness, opt.getCompleteness());
			}
			if (!runnable)
				return new OptimisedQuery(null, completeness);
			// Every child dropped out. An AND whose children all matched everything matches
			// everything; an OR whose children all matched nothing matches nothing.
			if (exprs.isEmpty())
				return new OptimisedQuery(isAnd ? ExpressionAll.INSTANCE : null, completeness);
			// A single survivor is returned on its own rather than in a one-child group.
			if (exprs.size() == 1)
				return new OptimisedQuery(exprs.get(0), completeness);
			return new OptimisedQuery(new ExpressionAndOr(group.getOperator(), exprs), completeness);
		}
		else if (expr instanceof ExpressionBoolean)
		{
			Object val = params[((ExpressionBoolean)expr).getParamIndex()];
			// A null or uncertain value is passed on as the completeness, with no expression.
			if (val == null || val == Uncertain.INSTANCE)
				return new OptimisedQuery(null, val);
			// Any known value other than Boolean.TRUE, Boolean.FALSE among them, matches nothing
			// with a complete result.
			return new OptimisedQuery(Boolean.TRUE.equals(val) ? ExpressionAll.INSTANCE : null, Boolean.TRUE);
		}
		else if (expr instanceof ExpressionComparator || expr instanceof ExpressionString)
		{
			int idx = (expr instanceof ExpressionComparator) ? ((ExpressionComparator)expr).getParamIndex() : ((ExpressionString)expr).getParamIndex();
			Object val = params[idx];
			if (val == null || val == Uncertain.INSTANCE)
				return new OptimisedQuery(null, val);
			return new OptimisedQuery(expr, Boolean.TRUE);
		}
		else if (expr instanceof GenericIntegrationQueryExpression)
		{
			// The first null or uncertain parameter decides the result, and later ones are not
			// read.
			for (GenericIntegrationQueryParameter param : ((GenericIntegrationQueryExpression)expr).getQueryParameters())
			{
				Object val = params[param.getParamIdx()];
				if (val == null || val == Uncertain.INSTANCE)
					return new OptimisedQuery(null, val);
			}
			return new OptimisedQuery(expr, Boolean.TRUE);
		}
		// ExpressionAll and ExpressionNull need no parameter
		return new OptimisedQuery(expr, Boolean.TRUE);
	}

	/**
	 * Unknown (null) outweighs uncertain, which outweighs complete (true).
	 */
	private static Object worstCompleteness(Object a, Object b)
	{
		// For example, merging Uncertain with null gives null, and merging TRUE with Uncertain
		// gives Uncertain.
		if (a == null || b == null)
			return null;
		if (a == Uncertain.INSTANCE || b == Uncertain.INSTANCE)
			return Uncertain.INSTANCE;
		return Boolean.TRUE;
	}
}
