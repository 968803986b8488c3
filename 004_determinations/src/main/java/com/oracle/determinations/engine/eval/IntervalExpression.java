package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Represents an expression with a start and end date along with some condition that might be true
 * over that interval. The expression is parameterized as follows:
 * <ol>
 *   <li>Start date [MUST BE A DATE]</li>
 *   <li>End date [MUST BE A DATE]</li>
 *   <li>Interval condition</li>
 *   <li>Period condition [OPTIONAL]</li>
 * </ol>
 * <br />
 * If either date is uncertain, the result is uncertain; if either date is unknown, the result is
 * unknown. An end date before the start date also yields an uncertain result.
 */
public abstract class IntervalExpression extends SimpleExpression {
    public IntervalExpression(Expression startDateExpression, Expression endDateExpression, Expression subExpression1,
            Expression subExpression2) {
        // The optional period condition makes the sub-expression array 3 or 4 long; the two dates
        // are always at indexes 0 and 1.
        super(new Expression[] { startDateExpression, endDateExpression, subExpression1, subExpression2 });
    }

    public IntervalExpression(Expression startDateExpression, Expression endDateExpression,
            Expression subExpression1) {
        super(new Expression[] { startDateExpression, endDateExpression, subExpression1 });
    }

    @Override
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params,
            Relevance[] relevance) {
        boolean[] temporalSliceMask = getTemporalSliceMask();
        // Open-ended defaults stand in for an unknown date, so condition relevance still gets a
        // range. For example, a known start with an unknown end spans start..LATEST.
        YearMonthDay intervalStartDate = YearMonthDay.EARLIEST;
        YearMonthDay intervalEndDate = YearMonthDay.LATEST;
        if (params[0] != null && params[0] != Uncertain.INSTANCE)
            intervalStartDate = (YearMonthDay)params[0];
        if (params[1] != null && params[1] != Uncertain.INSTANCE)
            intervalEndDate = (YearMonthDay)params[1];

        // If one or both of the range parameters are uncertain, the result is uncertain
        if (params[0] == Uncertain.INSTANCE || params[1] == Uncertain.INSTANCE) {
            // An uncertain date alone decides the result, so only the uncertain date or dates are
            // marked relevant, and the conditions are not.
            if (relevance != null) {
                if (params[0] == Uncertain.INSTANCE)
                    relevance[0].setRelevance(startDate, endDate);
                if (params[1] == Uncertain.INSTANCE)
                    relevance[1].setRelevance(startDate, endDate);
            }
            return Uncertain.INSTANCE;
        }

        // From here both dates are certain, and each one has influenced the outcome.
        if (relevance != null) {
            relevance[0].setRelevance(startDate, endDate);
            relevance[1].setRelevance(startDate, endDate);
        }

        // If either of the range parameters are unknown, the result is unknown
        if (params[0] == null || params[1] == null) {
            if (relevance != null) {
                for (int i = 2; i < m_SubExpressions.length; i++) {
                    // With this class's own mask, the conditions (indexes 2 and up) are never
                    // sliced, so they take the interval range rather than the slice range.
                    if (temporalSliceMask[i])
                        relevance[i].setRelevance(startDate, endDate);
                    else
                        relevance[i].setRelevance(intervalStartDate, intervalEndDate);
                }
            }
            return null;
        }

        // At this point, the parameters are both dates
        if (intervalEndDate.before(intervalStartDate))
            return Uncertain.INSTANCE;

        return evaluateSliceInterval(instance, startDate, endDate, intervalStartDate,
                intervalEndDate, params, relevance);
    }

    @Override
    public boolean[] getTemporalSliceMask() {
        boolean[] sliceMask = new boolean[m_SubExpressions.length];
        // Only the dates are evaluated per slice; the conditions are judged over the interval the
        // dates describe.
        sliceMask[0] = true;
        sliceMask[1] = true;
        for (int i = 2; i < m_SubExpressions.length; i++)
            sliceMask[i] = false;
        return sliceMask;
    }

    /**
     * Evaluate an interval (and optional period) expression given the parameters, the overlapping
     * slice, and the actual range of dates that specify the interval. The actual start/end dates
     * are guaranteed to be non-null and #1 is before/equal to #2.
     * @param instance is the evaluated entity instance
     * @param startDate is the start date of the requested evaluation slice
     * @param endDate is the end date of the requested evaluation slice
     * @param intervalStartDate is the start date to realize the interval basis for the expression
     * @param intervalEndDate is the end date to realize the interval basis for the expression
     * @param params is the set of evaluated parameters
     * @param relevance is the array of relevance statements to fill out
     * @return an object containing the interval evaluation
     */
    public abstract Object evaluateSliceInterval(EntityInstance instance, YearMonthDay startDate,
            YearMonthDay endDate, YearMonthDay intervalStartDate, YearMonthDay intervalEndDate, Object[] params,
            Relevance[] relevance);
}
