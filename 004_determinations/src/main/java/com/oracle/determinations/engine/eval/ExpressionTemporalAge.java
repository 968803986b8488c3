package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;

/**
 * Temporal age binary expression
 */
public final class ExpressionTemporalAge extends NonConditionalSimpleBinaryExpression
{
	/**
	 * Calculate temporal age in years
	 */
	public static final int YEARS = 0x01;

	/**
	 * Calculate temporal age in months
	 */
	public static final int MONTHS = 0x02;

	/**
	 * Calculate temporal age in weeks
	 */
	public static final int WEEKS = 0x03;

	/**
	 * Calculate temporal age in days
	 */
	public static final int DAYS = 0x05;

	/**
	 * Temporal age calculation mode 
	 */
	protected final int m_Mode;
	
	/**
	 * Construct
	 * @param mode - the temporal age calculation mode
	 * @param subexp - the subexpression
	 * @param endDateExpr - the end date expression
	 */
	public ExpressionTemporalAge(final int mode, final Expression subexp, final Expression endDateExpr)
	{
		super(subexp, endDateExpr);
		
		// Only these four codes are accepted. Each is passed unchanged to YearMonthDay.add as its
		// unit, so toString's default branch is never reached for a constructed instance.
		if ((mode != YEARS) && (mode != MONTHS) && (mode != WEEKS) && (mode != DAYS) )
			throw new IllegalArgumentException("Cannot decipher temporal age mode: " + mode);
		
	    // Both operands must have bit 0x10 set in their value type, because
	    // evaluateSliceNonConditional casts them straight to YearMonthDay.
	    if ( (subexp.getValueType() & AttributeType.DATE) == 0)
	    	throw new IllegalArgumentException(
	        "Cannot perform temporal age with a start-date expression with type " +
	         AttributeType.toString(subexp.getValueType()) +
	         ": "+subexp.toString() );

	    if ( (endDateExpr.getValueType() & AttributeType.DATE) == 0 )
	      throw new IllegalArgumentException(
	        "Cannot perform temporal age with an end-date expression with type " +
	         AttributeType.toString(endDateExpr.getValueType()) +
	         ": "+endDateExpr.toString() );

	    m_Mode = mode;
	}

	@Override
	public Object evaluateSliceNonConditional(final EntityInstance instance, final Object[] params)
	{
		final YearMonthDay startTime = (YearMonthDay) params[0];
		final YearMonthDay endTime = (YearMonthDay) params[1];

		// If either sub-expression is uncertain, the assessment
		// is also uncertain.
	
		if (startTime.equals(YearMonthDay.EARLIEST) || startTime.equals(YearMonthDay.LATEST) || 
			endTime.equals(YearMonthDay.EARLIEST) || endTime.equals(YearMonthDay.LATEST) )
			return Uncertain.INSTANCE;
	
		final ArrayList<ChangePoint> changes = new ArrayList<ChangePoint>();
	
		// idx counts whole units. Each change point is placed idx units after the start, computed
		// from the start rather than from the previous point.
		int idx = 1;
	
		while ( true )
		{
			final YearMonthDay ymd = startTime.add(m_Mode, idx);
			
			// Strictly before, so a boundary landing exactly on endTime is dropped. Example in
			// YEARS mode, start 2000-03-15, end 2003-01-01: the points are 2001-03-15 at 1 and
			// 2002-03-15 at 2, and 2003-03-15 stops the loop. If endTime is not after the start,
			// the list stays empty and the age is 0 throughout.
			if ( ymd.before(endTime) )
				changes.add( new ChangePoint(ymd,Double.valueOf(idx)) );
			else
				break;
			
			idx++;
		}

		return new TemporalValue(Double.valueOf(0d),changes); // the age is zero before the first change point
	}

	@Override
	public byte getValueType()
	{
		return AttributeType.NUMBER;
	}
	
	@Override
	public String toString()
	{
		final String type;
		switch ( m_Mode )
		{
		case YEARS:
			type = "Years";
			break;
		case MONTHS:
			type = "Months";
			break;
		case WEEKS:
			type = "Weeks";
			break;
		case DAYS:
			type = "Days";
			break;
		default:
			type = "Unknown";
			break;
		}
		return "ExpressionTemporalAge" + type + " { subexpression = "+m_Left + " ; endDate = " + m_Right+ " }"; 
	}
}
