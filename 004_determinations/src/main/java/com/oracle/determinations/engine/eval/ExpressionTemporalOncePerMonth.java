/*
 * Builds a Boolean timeline that is true on one chosen day of each month and false on all other
 * days, from a start date up to an end date. The base class evaluates the three subexpressions in
 * constructor order into params[0..2]. The evaluation method jumps between matching days instead
 * of visiting every date. When the chosen day is past the end of a month, the last day of that
 * month counts instead. Outside the range the value is uncertain.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Temporal supports once per month trinary expression
 */
public final class ExpressionTemporalOncePerMonth extends NonConditionalSimpleExpression
{
	/**
	 * Constructs
	 * @param startDateExpr - the start date expression
	 * @param endDateExpr - the end date expression
	 * @param dayExpr - the day of the month expression
	 */
	public ExpressionTemporalOncePerMonth(final Expression startDateExpr, final Expression endDateExpr, final Expression dayExpr)
	{
		// The order of the arguments here sets the indices read in evaluateSliceNonConditional:
		// start date, end date, then day of month.
		super(startDateExpr,endDateExpr,dayExpr);

	    if ( ( startDateExpr.getValueType() & AttributeType.DATE ) == 0 )
	      throw new IllegalArgumentException(
	        "Cannot perform temporal once per month with a start-date expression with type " +
	         AttributeType.toString( startDateExpr.getValueType() ) +
	        ": "+startDateExpr.toString() );

	    if ( ( endDateExpr.getValueType() & AttributeType.DATE ) == 0)
	    	throw new IllegalArgumentException(
	    		"Cannot perform temporal once per month with an end-date expression with type " +
	    		AttributeType.toString( endDateExpr.getValueType() ) +
	    		": "+endDateExpr.toString() );

	    if ( ( dayExpr.getValueType() & AttributeType.NUMBER ) == 0)
	    	throw new IllegalArgumentException(
	    		"Cannot perform temporal once per month with a day of month expression with type " +
	    		AttributeType.toString( dayExpr.getValueType() ) +
	    		": "+dayExpr.toString() );
	}

	@Override
	public Object evaluateSliceNonConditional(final EntityInstance entityInstance, final Object[] params)
	{
		YearMonthDay changeTime = (YearMonthDay) params[0];
		final YearMonthDay endTime = (YearMonthDay) params[1];
	
		// The day value is cast to Number with no null or uncertainty check, so a value must be
		// present here.
		final int dayOfMonth = ((Number) params[2]).intValue();
	
		// A range whose start is not before its end yields only an uncertain value.
		if ( !changeTime.before(endTime) )
			return Uncertain.INSTANCE;
	
		final ArrayList<ChangePoint> changes = new ArrayList<ChangePoint>();
	
		while ( true ) 
		{
			final int mn = changeTime.getMonth();
			final int yr = changeTime.getYear();
			final int day = changeTime.getDay();
			final int numDaysInMonth = YearMonthDay.daysInMonth(yr,mn);
	
			// The second test handles short months. For example, with dayOfMonth 31, 30 April is
			// the matching day because April has only 30 days.
			if ( ( day == dayOfMonth ) || ( day == numDaysInMonth && dayOfMonth > numDaysInMonth ) )
			{
				changes.add( new ChangePoint(changeTime,Boolean.TRUE) );				
				// A match is true for one day only, so the next day gets its own change point,
				// which will be false.
				changeTime = changeTime.add( Calendar.DATE, 1 );
			}
			else
			{
				changes.add( new ChangePoint(changeTime,Boolean.FALSE) );
				
				// Find the next matching day, in this month or the next
				int nextMonth = mn;
				
				// If this month's target day has already passed, the search moves to the next
				// month, wrapping December to January of the next year. For example, with
				// dayOfMonth 15 and a date of 20 January, the next change point is 15 February.
				if ( day > dayOfMonth )
					nextMonth++;
				
				int nextYear = yr;
				
				if ( nextMonth > 12 )
				{
					nextMonth = 1;
					nextYear ++;
				}
				
				// Boil down to when we need it to be true.
				int dayToMatch = dayOfMonth;
				
				final int numDaysInNextMonth = YearMonthDay.daysInMonth(nextYear,nextMonth);
	
				// Clipping keeps the constructed date valid. For example, with dayOfMonth 31 and
				// 10 February, the jump lands on 28 or 29 February.
				if ( dayToMatch > numDaysInNextMonth ) // Clip to the last day of that month
					dayToMatch = numDaysInNextMonth;
	
				changeTime = new YearMonthDay( nextYear, nextMonth, dayToMatch );
			}
			
			if ( !changeTime.before(endTime) )
				break;
		}
		
		// From the end date onward, the value is uncertain, matching the uncertain default before
		// the start.
		changes.add( new ChangePoint(endTime,Uncertain.INSTANCE) );
		
		return new TemporalValue(Uncertain.INSTANCE,changes);
	}

	@Override
	public byte getValueType()
	{
		return AttributeType.BOOLEAN;
	}

	@Override
	public String toString()
	{
		return "ExpressionTemporalOncePerMonth{ startdate = "+m_SubExpressions[0]+" ; endDate = "+m_SubExpressions[1]+" ; dayOfMonth = "+m_SubExpressions[2]+" }"; 
	}
}
