/*
 * Holds the date range over which a value matters; the range only grows as further ranges are
 * merged into it. A new instance has null bounds and so has no range yet. The static helpers build
 * arrays of empty instances, one per parameter. They write into an array only when it is non-null,
 * which lets callers skip relevance tracking by passing null.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.Objects;

public final class Relevance implements Serializable
{
	private YearMonthDay m_StartDate;
	private YearMonthDay m_EndDate;
	
	/**
	 * Spans EARLIEST to LATEST; the expression classes pass it when every child must be chained
	 * regardless of value.
	 */
	public static final Relevance ALWAYS = new Relevance(YearMonthDay.EARLIEST, YearMonthDay.LATEST);
	
	private static final long serialVersionUID = 5993579016302281974L;

	public Relevance()
	{
		m_StartDate = null;
		m_EndDate = null;
	}
	
	public Relevance(YearMonthDay startRelevance, YearMonthDay endRelevance)
	{
		m_StartDate = startRelevance;
		m_EndDate   = endRelevance;
	}
	
	/**
	 * Extends any existing relevance range.
	 */
	public void setRelevance(YearMonthDay startDate, YearMonthDay endDate)
	{
		// Widens to cover both ranges, including any gap between them. For example, existing
		// [D1,D5] plus [D3,D8] gives [D1,D8], and [D1,D5] plus [D10,D12] gives [D1,D12].
		if (m_StartDate != null && m_EndDate != null)
		{
			if (startDate.before(m_StartDate))
				m_StartDate = startDate;
			
			if (endDate.after(m_EndDate))
				m_EndDate = endDate;
		}
		else
		{
			// If either bound is still null, the incoming range replaces the current one outright.
			m_StartDate = startDate;
			m_EndDate   = endDate;
		}
	}
	
	public boolean hasRelevance()
		{ return (m_StartDate != null && m_EndDate != null && m_StartDate.before(m_EndDate)); }
	
	public void mergeRelevance(Relevance relevance)
	{
		// Ranges without relevance are skipped, so they never widen or initialise this one.
		if (relevance.hasRelevance())
			setRelevance(relevance.m_StartDate, relevance.m_EndDate);
	}
	
	public YearMonthDay getStartDate()
		{ return m_StartDate; }

	public YearMonthDay getEndDate()
		{ return m_EndDate; }

	
	public int hashCode()
		{ return (m_StartDate == null ? 0 : m_StartDate.hashCode()) + (m_EndDate == null ? 0 : m_EndDate.hashCode()); }
	
	public boolean equals(Object o)
	{
		if (o instanceof Relevance)
			return Objects.equals(m_StartDate, ((Relevance)o).m_StartDate) && Objects.equals(m_EndDate, ((Relevance)o).m_EndDate);
		
		// For an object that is not a Relevance this falls back to identity, which is always false
		// here.
		return super.equals(o);
	}
	
	public String toString()
		{ return "Relevance {" + m_StartDate + " - " + m_EndDate + '}'; }

	/**
	 * Sets relevance for a given time slice into the output relevance array.
	 * @param relevance If null, the operation has no effect.
	 */
	public static void setRelevance(Relevance[] relevance, int index, YearMonthDay startDate, YearMonthDay endDate)
	{
		// The entry at index must exist and be non-null; arrays from create meet this.
		if (relevance != null)
			relevance[index].setRelevance(startDate, endDate);
	}
	
	public static Relevance[] create(int length)
	{
		Relevance[] relevance = new Relevance[length];
		for (int i = 0; i < length; ++i)
			relevance[i] = new Relevance();
		
		return relevance;
	}
	
}
