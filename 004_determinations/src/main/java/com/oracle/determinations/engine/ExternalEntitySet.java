package com.oracle.determinations.engine;

public class ExternalEntitySet
{
	private final Object completeness;
	private final String[] identifyingAttrVals;

	/**
	 * Constructs an ExternalEntitySet instance.
	 *
	 * @param completeness the completeness of the set.
	 * Must be <code>null</code> (unknown), {@link Uncertain#INSTANCE} or
	 * {@link Boolean#TRUE}.
	 * @param identifyingAttrVals the set of identifying values of the entities
	 * in this set.
	 */
	public ExternalEntitySet(Object completeness, String[] identifyingAttrVals)
	{
		// The check compares references, so Boolean.FALSE and any Boolean other than the TRUE
		// constant are rejected.
		if (completeness != Boolean.TRUE &&
		    completeness != null &&
		    completeness != Uncertain.INSTANCE)
			throw new IllegalArgumentException("completeness can only be true, unknown or uncertain");
		this.completeness = completeness;
		// The array is kept without copying, so later changes by the caller show through.
		this.identifyingAttrVals = identifyingAttrVals;
	}

	/**
	 * Returns the completeness of this set.
	 *
	 * @return the completeness.
	 */
	public Object getCompleteness()
	{
		return completeness;
	}

	/**
	 * Returns the identifying values of the entities contained in this set.
	 *
	 * @return the identifying values of the entities. May be <code>null</code>.
	 */
	public String[] getIdentifyingAttrVals()
	{
		return identifyingAttrVals;
	}
}
