/*
 * Evaluates an Exists or ForAll premise over the instances of a relationship, applying a boolean
 * sub-premise to each one. For each slice, the selector values are merged by combineSelectors and
 * combined with PremiseAndOr.evaluateSlice. For ForAll the conditions are merged negated, and the
 * combined result is negated again. Relevance is gathered in a merged array and then mapped back
 * to the caller's parameters.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class PremiseQuantify extends ExpressionWithRelationship
{
	private final boolean m_Exists;
	
	public PremiseQuantify(EntityExpression relationship, Expression expression, boolean bExists)
	{
		super(relationship, expression);
		m_Exists = bExists;
		
		// Both constructors test only the BOOLEAN bit, so a value type carrying other bits as well
		// still passes.
		if ((expression.getValueType() & AttributeType.BOOLEAN) == 0)
			throw new IllegalArgumentException("Subpremise for quantify premise must be boolean");
	}

	public PremiseQuantify(EntityExpression relationship, Expression expression, boolean bExists, String scopeId)
	{
		super(relationship, expression, scopeId);
		m_Exists = bExists;
		
		if ((expression.getValueType() & AttributeType.BOOLEAN) == 0)
			throw new IllegalArgumentException("Subpremise for quantify premise must be boolean");
	}
	
	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance)
	{
		// ForAll is evaluated as the negation of "exists an instance where the condition is false".
		boolean negateCondition = !m_Exists;
		Object[] mergedParams = combineSelectors(params, 0, negateCondition);
		// The merged relevance array is created only when the caller asks for relevance, so plain
		// evaluation skips that work.
		Relevance[] mergedRelevance = (relevance == null) ? null : Relevance.create(mergedParams.length);
		Object result = PremiseAndOr.evaluateSlice(2, startDate, endDate, mergedParams, mergedRelevance);

		// PremiseNot.evaluate leaves null and Uncertain unchanged, so a ForAll over undecided
		// instances stays undecided.
		if (negateCondition)
			result = PremiseNot.evaluate(result);

		// Copies the merged relevance back into the caller's per-parameter slots, using the same
		// negation flag that was used to merge them.
		if (relevance != null)
			extractSelectorRelevance(params, 0, negateCondition, mergedRelevance, relevance);
		return result;
	}
	
	public byte getValueType()
		{ return AttributeType.BOOLEAN; }

	public String toString()
	{
		String aType = ( (m_Exists) ? "Exists" : "ForAll" );
		return "PremiseQuantify" + aType + " { relationship = '" + m_EntityExpression + " }";
	}
}
