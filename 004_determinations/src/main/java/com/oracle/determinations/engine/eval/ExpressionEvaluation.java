/*
 * Static helpers shared by expressions. One gates a non-conditional function on its parameters
 * being known and certain while marking relevance, one forwards backward chaining only when
 * needed, and one rejects NaN and infinite arithmetic results.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionEvaluation
{
	/**
	 * A single shared zero-length array, so callers need not allocate empty ones.
	 */
	public static final Expression []	EMPTY_EXPRESSIONS = new Expression [0];

	private ExpressionEvaluation()
	{
	}


	public static Object evaluateNonConditionalFunction(EntityInstance instance,
			YearMonthDay start, YearMonthDay end, Object [] results, Relevance [] relevance,
			NonConditionalSliceEvaluator evaluator)
	{
		// If param is uncertain then the result is uncertain
		boolean		paramUncertain = false,
					paramUnknown = false;

		// The scan stops at the first Uncertain, so uncertainty outranks unknown: [null,
		// Uncertain] gives Uncertain.
		for (int i = 0; i < results.length; i++)
			if (results [i] == null)
				paramUnknown = true;
			else if (results [i] == Uncertain.INSTANCE)
			{
				paramUncertain = true;
				break;
			}

		if (paramUncertain)
		{
			// Only the uncertain parameters are marked relevant; for [null, Uncertain], just index
			// 1 is marked.
			if (relevance != null)
				for (int i = 0; i < results.length; i++)
					if (results [i] == Uncertain.INSTANCE)
						relevance [i].setRelevance(start, end);
			return Uncertain.INSTANCE;
		}
		else
		{
			// With no uncertain parameter, every one is marked relevant, and the evaluator runs
			// only when none is null.
			if (relevance != null)
				for (int i = 0; i < results.length; i++)
					relevance [i].setRelevance(start, end);

			if (paramUnknown)
				return null;
			else
				return evaluator.evaluateSliceNonConditional(instance, results);
		}
	}


	public static void backwardChain(EvaluationContext evalContext, Expression expression,
		EntityInstance instance, BackwardChainReporter reporter, Relevance relevance)
	{
		// Chaining is skipped when the relevance is empty, unless the reporter's flags are
		// ALL_WITH_RELEVANCE.
		if (relevance.hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE)
			expression.backwardChain(evalContext, instance, reporter, relevance);
	}


	public static void checkArithmeticResult(double result, String operation)
	{
		// Returns normally for every finite value; NaN and either infinity throw
		// ArithmeticException naming the operation.
		if (Double.isNaN(result))
            throw new ArithmeticException("Numeric operation (" + operation + ") resulted in a NaN value");
        if (result == Double.POSITIVE_INFINITY)
            throw new ArithmeticException("Numeric operation (" + operation + ") resulted in a positive infinite value");
        if (result == Double.NEGATIVE_INFINITY)
            throw new ArithmeticException("Numeric operation (" + operation + ") resulted in a negative infinite value");
	}

}
