/*
 * Builds a Boolean timeline that is true on Monday to Friday and false on Saturday and Sunday, for
 * dates from the start date up to the end date. The base class supplies the two evaluated dates as
 * params[0] and params[1]. The loop emits one change point per weekday block and one per weekend
 * block. Outside that range the value is uncertain.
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
 * Temporal Is weekday binary expression.
 */
public final class ExpressionTemporalIsWeekday extends NonConditionalSimpleBinaryExpression
{
	public ExpressionTemporalIsWeekday(final Expression startDateExpr, final Expression endDateExpr)
	{
		super(startDateExpr, endDateExpr);
		
		// The type tests use bit masks, so any type that includes the DATE bit is accepted.
		if ( ( startDateExpr.getValueType() & AttributeType.DATE ) == 0 )
			throw new IllegalArgumentException(
				"Cannot perform temporal is weekday with a start-date expression with type " +
				AttributeType.toString( startDateExpr.getValueType() ) +
				": "+startDateExpr.toString() );
	
		if ( ( endDateExpr.getValueType() & AttributeType.DATE ) == 0 )
			throw new IllegalArgumentException(
					"Cannot perform temporal is weekday with an end-date expression with type " +
					AttributeType.toString( endDateExpr.getValueType() ) +
					": "+endDateExpr.toString() );
	}

	@Override
	public Object evaluateSliceNonConditional(final EntityInstance instance, final Object[] params)
	{
		YearMonthDay changeTime = (YearMonthDay) params[0];
		final YearMonthDay endTime = (YearMonthDay) params[1];
		
		// An empty or reversed range gives no timeline, only an uncertain value.
		if ( !changeTime.before(endTime) )
			return Uncertain.INSTANCE;
	
		final ArrayList<ChangePoint> changes = new ArrayList<ChangePoint>();
				
		while ( true ) 
		{
			// Find the weekday
			final Calendar cal = changeTime.getGMTCalendar();
			final int day = cal.get(Calendar.DAY_OF_WEEK);
	
			final Boolean isWeekday;
			final int daysToAdd;
			// The day is read from a GMT calendar, so the weekday does not depend on the local
			// time zone.
			switch ( day )
			{
			case Calendar.SATURDAY:
				isWeekday = Boolean.FALSE;
				daysToAdd = 2; // To Monday
				break;
			case Calendar.SUNDAY:
				isWeekday = Boolean.FALSE;
				daysToAdd = 1; // To Monday
				break;
			default:
				isWeekday = Boolean.TRUE;
				// This jumps straight to the coming Saturday. For example, Wednesday (4) adds 3
				// days and Monday (2) adds 5, so one change point covers the whole Monday–Friday
				// block.
				daysToAdd = Calendar.SATURDAY - day;
				break;
			}					
	
			// Add the change point and recalculate
			changes.add( new ChangePoint(changeTime,isWeekday) );			
			changeTime = changeTime.add(Calendar.DATE,daysToAdd);
			
			if ( !changeTime.before(endTime) )
				break;
		}
		
		// Both before the start date (the TemporalValue default) and from the end date onward, the
		// value is uncertain.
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
		return "ExpressionTemporalIsWeekday{ startdate = " + m_Left + " ; endDate = " + m_Right + " }";
	}
}
