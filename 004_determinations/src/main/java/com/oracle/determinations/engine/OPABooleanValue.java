/*
 * Translates between byte codes and the boolean object forms null, Boolean.TRUE, Boolean.FALSE and
 * Uncertain.INSTANCE. Each code indexes the two lookup arrays directly.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;

final class OPABooleanValue
{
	public static final byte UNKNOWN = 0;
	public static final byte TRUE = 1;
	public static final byte FALSE = 2;
	public static final byte UNCERTAIN = 3;
	public static final byte TEMPORAL = 4;

	private static final String[] stringValues = new String[] {"Unknown", "True", "False", "Uncertain", "Temporal"};
	/**
	 * There is no entry for TEMPORAL, so getObjectFromByteValue accepts only codes 0 to 3, while
	 * toString also accepts 4.
	 */
	private static final Object[] objectValues = new Object[] {null, Boolean.TRUE, Boolean.FALSE, Uncertain.INSTANCE};
	private OPABooleanValue()
	{
	}
	static String toString(byte v)
	{
		if (v < UNKNOWN || v > TEMPORAL) {
			throw new IllegalArgumentException("Unrecognised boolean values: " + v);
		}
		return stringValues[v];
	}
	static byte getFromBoolean(Boolean v)
	{
		if (v == null) {
			return UNKNOWN;
		}
		if (v) {
			return TRUE;
		} else {
			return FALSE;
		}
	}
	static byte getFromBoolean(boolean v)
	{
		if (v) {
			return TRUE;
		} else {
			return FALSE;
		}
	}
	static Object getObjectFromByteValue(byte v)
	{
		if (v < UNKNOWN || v > UNCERTAIN) {
			throw new IllegalArgumentException("Unrecognised boolean values: " + v);
		}
		return objectValues[v];
	}
	/**
	 * Identity is checked first. Other Boolean instances fall back to their content, so a
	 * separately created Boolean true still maps to TRUE; any other type throws.
	 */
	static byte getByteValueFromObject(Object v)
	{
		byte retval;

		if (v == null) {
			retval = UNKNOWN;
		} else if (v == Uncertain.INSTANCE) {
			retval = UNCERTAIN;
		} else if (v == Boolean.TRUE) {
			retval = TRUE;
		} else if (v == Boolean.FALSE) {
			retval = FALSE;
		} else if (v instanceof Boolean) {
			retval = (((Boolean) v).booleanValue()) ? TRUE : FALSE;
		} else {
			throw new IllegalArgumentException("Cannot translate object of type " + v.getClass() + " to a boolean");
		}

		return retval;
	}
	/**
	 * Replaces any Boolean with the shared Boolean.TRUE or Boolean.FALSE so identity checks like
	 * those in getByteValueFromObject match. Null and uncertain pass through.
	 */
	static Object normalizeBoolean(Object v) {
		// Check if already normalized
		if (v == null || v == Uncertain.INSTANCE || v == Boolean.TRUE || v == Boolean.FALSE)
		{
			return v;
		}

		if (v instanceof Boolean) {
			return ( (Boolean) v ).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
		}

		throw new IllegalArgumentException("Cannot translate object of type " + v.getClass() + " to a boolean");
	}
	/**
	 * Works like NumberUtils.normalizeTemporalNumber. The base value and each dated change point
	 * are normalized, keeping null and uncertain, into a new TemporalValue.
	 */
	static TemporalValue normalizeTemporalBoolean(TemporalValue tv)
	{
		Object baseValue = tv.getValue(0);

		if (baseValue != null && baseValue != Uncertain.INSTANCE)
		{
			baseValue = normalizeBoolean(baseValue);
		}

		List<ChangePoint> changes = new ArrayList<ChangePoint>(tv.size() - 1);

		for (int idx = 1; idx < tv.size(); ++idx)
		{
			Object changeValue = tv.getValue(idx);

			if (changeValue != null && changeValue != Uncertain.INSTANCE)
			{
				changeValue = normalizeBoolean(changeValue);
			}

			changes.add(new ChangePoint(tv.getDate(idx), changeValue));
		}

		return new TemporalValue(baseValue, changes);
	}
}
