/*
 * Computes a day-weighted average of a value across a date interval, counting only days whose
 * selector is not FALSE. The sub-expressions are start date, end date, value and selector.
 * getTemporalSliceMask marks the two dates for outer slicing, and evaluateSliceInterval then walks
 * value and selector with a TemporalSlicer inside the interval, weighting each piece by its length
 * in days. A qualifying piece that reaches EARLIEST or LATEST returns that piece's value directly
 * instead of an average.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.temporal.TemporalSlicer;
import com.oracle.determinations.util.LongDouble;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionIntervalAverage extends IntervalExpression
{
    public ExpressionIntervalAverage (Expression startDate, Expression endDate, Expression averageParam, Expression selector)
    {
        super (startDate, endDate, averageParam, selector);
        
        // The averaged value's type must be compatible with type code 12.
        if (!AttributeType.isCompatible (averageParam.getValueType(), (byte) 12))
            throw new IllegalArgumentException ("Cannot perform IntervalAverage on value with type " + AttributeType.toString(averageParam.getValueType()) + ": " + averageParam.toString());
        // The selector must have exactly the BOOLEAN type, not merely share its bit.
        if (selector.getValueType() != AttributeType.BOOLEAN)
            throw new IllegalArgumentException ("Cannot perform IntervalAverage for selector with type " + AttributeType.toString(selector.getValueType()) + ": " + selector.toString());
        
        byte    startType = startDate.getValueType();
        byte    endType = endDate.getValueType();
        
        // Both date arguments pass if their type shares any bit with AttributeType.DATE.
        if (0 == (startType & AttributeType.DATE))
            throw new IllegalArgumentException ("Cannot perform IntervalAverage for start date with type " + AttributeType.toString(startType) + ": " + startDate.toString());
        if (0 == (endType & AttributeType.DATE))
            throw new IllegalArgumentException ("Cannot perform IntervalAverage for end date with type " + AttributeType.toString(endType) + ": " + endDate.toString());
    }
    
    public byte    getValueType()
    {
        return AttributeType.NUMBER;
    }

    public Object evaluateSliceInterval (   EntityInstance   instance,
                                            YearMonthDay    sliceStart,
                                            YearMonthDay    sliceEnd,
                                            YearMonthDay    intervalStart,
                                            YearMonthDay    intervalEnd,
                                            Object[]        params,
                                            Relevance[]     relevance)
    {
        // An empty or reversed interval, where the start is not before the end, gives
        // Uncertain.INSTANCE.
        if (!intervalStart.before (intervalEnd))
            return Uncertain.INSTANCE;

        boolean         fastMath = instance.getEntity().getRulebase().isFastMath();
        SumEvaluator    eval = new SumEvaluator (fastMath);
        int             totalWeight = 0;
        boolean         earliestFound = false;
        Object          earliestValue = null;
        boolean         latestFound = false;
        Object          latestValue = null;
        // The mask slices only indexes 2 and 3 (value and selector), since the dates are already
        // fixed for this call.
        TemporalSlicer  slicer = new TemporalSlicer (params, new boolean[] {false,false,true,true});
        
        slicer.resetToInterval (intervalStart, intervalEnd);

        while (slicer.next())
        {
            int     sliceLength = slicer.getSliceEnd().dayDelta (slicer.getSliceStart());
            Object  qualifier = slicer.getValue (3);
            
            // The denominator counts days whose selector is anything but FALSE, so 10 true days
            // and 5 unknown days give a weight of 15.
            if (qualifier != Boolean.FALSE)
                totalWeight += sliceLength;
            if (qualifier == Boolean.TRUE)
            {
                // Identity checks against the EARLIEST and LATEST constants record the value of a
                // qualifying piece that is unbounded at either end.
                if (slicer.getSliceStart() == YearMonthDay.EARLIEST)
                {
                    earliestFound = true;
                    earliestValue = slicer.getValue(2);
                }
                if (slicer.getSliceEnd() == YearMonthDay.LATEST)
                {
                    latestFound = true;
                    latestValue = slicer.getValue(2);
                }
            }
            // Each piece is fed with its day length as weight, and a false return stops the walk.
            if ( !eval.feedValue (slicer.getValue(2), slicer.getValue(3), sliceLength) )
                break;
        }
        
        if (relevance != null)
        {
            // The slicer is reset so the relevance pass revisits every piece, marking indexes 2
            // and 3 piece by piece.
            slicer.resetToInterval(intervalStart, intervalEnd);
            while (slicer.next())
            {
                eval.setRelevance (slicer.getValue(2), slicer.getValue(3), slicer.getSliceStart(), slicer.getSliceEnd(), relevance[2], relevance[3]);
            }
        }
        
        // Unbounded pieces win over the average; when both ends are unbounded their values must
        // match by identity or equals, otherwise the result is uncertain.
        if (earliestFound)
        {
            if (latestFound)
            {
                if (earliestValue != latestValue && (earliestValue == null || !earliestValue.equals(latestValue)))
                    return Uncertain.INSTANCE;
                else
                    return earliestValue;
            }
            else
                return earliestValue;
        }
        else if (latestFound)
            return latestValue;

        Object      result = eval.getResult();
        
        // Only a numeric sum is divided, so an uncertain or null result passes through; a sum of
        // 150 with a total weight of 15 gives 10.0.
        if (result instanceof Number)
        {
            // Zero weight, as when every piece's selector is FALSE, gives Uncertain.INSTANCE
            // instead of a division.
            if (totalWeight == 0)
                return Uncertain.INSTANCE;
            LongDouble  bd_sum = new LongDouble (((Number) result).doubleValue());
            LongDouble  bd_totalWeight = new LongDouble (totalWeight);
            result = new Double(bd_sum.divide (bd_totalWeight).doubleValue());
        }
        return result;
    }
    
    public boolean[] getTemporalSliceMask ()
    {
        // Marks indexes 0 and 1, the start and end dates, for the outer slicing.
        return new boolean[]{true,true,false,false};
    }

    @Override
    public String toString() {
        return "ExpressionIntervalAverage { startDate = " + m_SubExpressions[0]
                + " ; endDate = " + m_SubExpressions[1]
                + " ; averageParam = " + m_SubExpressions[2]
                + " ; selector = " + m_SubExpressions[3]
                + " }";
    }
}
