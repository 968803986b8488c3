package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.temporal.TemporalWindow;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Calendar;

/**
 * Attribute consecutive days expression
 */
public final class ExpressionTemporalConsecutiveDays extends SimpleExpression
{
	/**
	 * Construct with three subexpressions
	 * @param minDays - the minimum number of days
	 * @param days - the consecutive number of days
	 * @param tv - the boolean temporal value
	 */
	public ExpressionTemporalConsecutiveDays(final Expression minDays, final Expression days, final Expression tv)
	{
		// Subexpressions are stored as value, days, minDays, which is the reverse of the
		// constructor's parameters. params and relevance are indexed in this order, so params[1]
		// is the window size and params[2] the minimum.
		super(tv, days, minDays);

		if (tv.getValueType() != AttributeType.BOOLEAN)
			throw new IllegalArgumentException(
				"Cannot perform temporal consecutive days with a temporal value expression with type "+
				AttributeType.toString(tv.getValueType())+
				": "+tv.toString() );

	    if ( ( days.getValueType() & AttributeType.NUMBER_OR_CURRENCY ) == 0 )
	      throw new IllegalArgumentException(
	        "Cannot perform temporal consecutive days with a days expression with type "+
	       AttributeType.toString( days.getValueType() )+
	        ": "+days.toString() );

	    if ( ( minDays.getValueType() & AttributeType.NUMBER_OR_CURRENCY ) == 0 )
	    	throw new IllegalArgumentException(
	    		"Cannot perform temporal consecutive days with a minDays expression with type "+
	    		AttributeType.toString( minDays.getValueType() )+
	    		": "+minDays.toString() );
	}

	/**
	 * In params, null marks a value that is not known and Uncertain.INSTANCE one that is
	 * uncertain. A known window size or minimum must be a Double. Relevance entries are set only
	 * when relevance is non-null.
	 */
	@Override
	public Object evaluateSlice( final EntityInstance instance, final YearMonthDay startDate, final YearMonthDay endDate,
		final Object[] params, final Relevance[] relevance )
	{
		boolean minDaysKnown = false;
		int windowSize = 0;
		int minDays = 0;
		
		// What we don't want to do if possible, is resolve all the temporal
		// instances needed to calculate the value at every point in time - just
		// where, or over where those values are true.
	
		// If we know the window size to be zero over the slice or the minDays restriction
		// to be zero, the calculation is simple.

		if ( ( params[2] != null ) && ( params[2] != Uncertain.INSTANCE ) )
		{
			// intValue truncates, so 2.9 becomes 2.
			minDays = ((Double) params[2]).intValue();
			minDaysKnown = true;
			
			// This is checked before the window size, so a zero minimum answers TRUE even when the
			// window size is null or uncertain.
			if ( minDays == 0 ) // Doesn't matter what the window size is
			{
				if ( relevance != null )
					relevance[2].setRelevance(startDate,endDate);
	
				return Boolean.TRUE;
			}
		}
	
		if ( (params[1] != null) && (params[1] != Uncertain.INSTANCE) )
		{
			windowSize = ((Double) params[1]).intValue();
	
			if ( windowSize == 0 )
			{
				// But note the window size changes with regard to the value and minDays, so set their relevance too.
				if ( relevance != null )
				{
					relevance[1].setRelevance(startDate,endDate); // The window size determined to be zero
					relevance[2].setRelevance(startDate,endDate); // The true number of windows needed will vary with the minDays over this slice
				}
				
				// minDays is known and non-zero here, since zero returned above, so a window of
				// zero days cannot satisfy it.
				if ( minDaysKnown )
					return Boolean.FALSE;
				else
					return params[2]; // As the window size is zero, the consecutive days result will equal the minDays, which is unknown.
			}
		}
	
		// Determine the relevance of the value which itself depends upon the window size
		
		if ( ( params[1] == Uncertain.INSTANCE ) || ( params[2] == Uncertain.INSTANCE ) )
		{
			if ( relevance != null )
			{
				// The value's relevance spans all time, not just the slice, because an uncertain
				// window size or minimum gives no bound on which dates matter.
				if ( params[0] != null ) // If these are null, their value is never needed
				{
					final Relevance rel = relevance[0];
					final YearMonthDay extendedStart = YearMonthDay.EARLIEST;
					final YearMonthDay extendedEnd = YearMonthDay.LATEST;
					
					rel.setRelevance(extendedStart,extendedEnd);
				}
	
				if ( params[1] != null ) // Calculating windowSize relies on the temporal value over all potential windows in the slice
					relevance[1].setRelevance(startDate,endDate);
							
				if ( params[2] != null ) // Calculating minDays relies on the temporal value over all potential windows in the slice
					relevance[2].setRelevance(startDate,endDate);
			}
			
			return Uncertain.INSTANCE;
		}
		else if (( params[1] == null ) || ( params[2] == null ) )
		{
			if ( relevance != null )
			{
				// We know we want only the boolean if we know it fully - any uncertain data is enough
				final Relevance rel = relevance[0];
				
				rel.setRelevance(YearMonthDay.EARLIEST,YearMonthDay.LATEST);

				// We need now to know when from now on the values will be unknown, which is all points where there isn't at least minDays uncertainty over
				// the window - but we also know it will be unknown if the window size is uncertain
				
				relevance[1].setRelevance(startDate,endDate);
				relevance[2].setRelevance(startDate,endDate);
			}
			
			return null;
		}
			
		// Check how much data is needed about boolean values to determine whether the minimum number of windows occur in the slice
		
		if ( relevance != null )
		{
			relevance[1].setRelevance(startDate,endDate);
			relevance[2].setRelevance(startDate,endDate);
		}

		// From here on both are known and minDays is non-zero.
		if ( minDays > windowSize ) // This can never be satisfied for any amount of data
			return Boolean.FALSE;

		// Get the window counts over the period where there is sufficient boolean data.
	
		// As these calculations involve up to window size points before the start of this temporal slice, we need some
		// extra data at the beginning.
	
		if ( relevance != null )
		{
			final Relevance rel = relevance[0];
			
			// Example with windowSize 7 and a slice starting 10 March: relevance starts on 3 March
			// and ends one day before endDate.
			final YearMonthDay extendedStart = startDate.add(Calendar.DATE,-windowSize);
			final YearMonthDay extendedEnd = endDate.add(Calendar.DATE,-1);
			
			rel.setRelevance(extendedStart,extendedEnd);
		}

		// Now we have the window size and minDays, get the value

		final Object v = params[0];
		
		if ( v instanceof TemporalValue )
			return TemporalWindow.consecutiveDays( (TemporalValue) v, minDays, windowSize);
		else
			return v; // Any non-temporal value is returned as is
	}

	@Override
	public byte getValueType()
	{
		return AttributeType.BOOLEAN;
	}

	@Override
	public boolean[] getTemporalSliceMask()
	{
		// There is one flag per subexpression in constructor order, and the value is the only one
		// not flagged.
		return new boolean[] { false, true, true };
	}

	@Override
	public String toString()
	{
		return "ExpressionTemporalConsecutiveDays { value = "+m_SubExpressions[0]+" ; days = "+m_SubExpressions[1]+" ; minDays = "+m_SubExpressions[2]+" }"; 
	}
}
