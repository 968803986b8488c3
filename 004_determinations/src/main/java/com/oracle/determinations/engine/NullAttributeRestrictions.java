/*
 * Attribute restrictions that accept every value: validation never throws, there are no bounds or
 * pattern, and integerOnly is false. One shared INSTANCE exists, and readResolve stops
 * deserialization from creating another.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;

import java.io.ObjectStreamException;
import java.io.Serializable;

final class NullAttributeRestrictions implements AttributeValueRestrictions, Serializable
{
	public static final NullAttributeRestrictions	INSTANCE = new NullAttributeRestrictions();

	private static final long			serialVersionUID = 256056249726907204L;

	private NullAttributeRestrictions()
	{
	}

	/**
	 * Empty body, so no value is ever rejected.
	 */
	@Override
	public void doCheckInputValidation(String attrName, Object value) throws ValidationException {
	}

	@Override
	public Object getMinValue() {
		return null;
	}

	@Override
	public Object getMaxValue() {
		return null;
	}

	@Override
	public boolean isIntegerOnly() {
		return false;
	}

	@Override
	public String getRegExp() {
		return null;
	}

	@Override
	public String toString()
	{
		return "NullAttributeRestrictions { }";
	}

	/**
	 * {@code readResolve} method to preserve singleton property.
	 *
	 * @return Singleton instance
	 */
	private Object readResolve() throws ObjectStreamException
	{
		// Original instance with same UID is returned.
		return INSTANCE;
	}
}
