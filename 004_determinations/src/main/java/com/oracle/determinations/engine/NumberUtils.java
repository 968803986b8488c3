/*
 * Converts numbers, single or time-varying, to Double so stored numeric values share one type.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;

public final class NumberUtils
{
	private NumberUtils()
	{
	}

	public static Double normalizeNumber(Number num)
	{
		// Check if already normalized
		if (num instanceof Double)
		{
			return (Double) num;
		}

		return num.doubleValue();
	}

	/**
	 * Index 0 holds the base value and later indices are dated change points. Each value is
	 * converted unless null or uncertain, and a new TemporalValue is built.
	 */
	public static TemporalValue normalizeTemporalNumber(TemporalValue tv)
	{
		Object baseValue = tv.getValue(0);

		if (baseValue != null && baseValue != Uncertain.INSTANCE)
		{
			baseValue = normalizeNumber((Number) baseValue);
		}

		List<ChangePoint> changes = new ArrayList<ChangePoint>(tv.size() - 1);

		for (int idx = 1; idx < tv.size(); ++idx)
		{
			Object changeValue = tv.getValue(idx);

			if (changeValue != null && changeValue != Uncertain.INSTANCE)
			{
				changeValue = normalizeNumber((Number) changeValue);
			}

			changes.add(new ChangePoint(tv.getDate(idx), changeValue));
		}

		return new TemporalValue(baseValue, changes);
	}
}
