package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * Callback object used to format values as strings and to parse strings as
 * values.
 */
public interface Formatter extends Serializable
{
	/**
	 * Formats attribute value <code>value</code> that is of attribute datatype
	 * <code>type</code> as a string.
	 * 
	 * @param type the attribute datatype of <code>value</code>.
	 * @param value the value to be formatted.
	 * @param attribute the attribute whose value is formatted.
	 * @param context the entity instance the value belongs to.
	 */
	public String format(byte type, Object value, Attribute attribute, EntityInstance context);

	/**
	 * Parses the string <code>value</code> as a value of attribute datatype
	 * <code>type</code>.
	 * 
	 * @param type the expected attribute datatype of string <code>value</code>.
	 * @param value the string to be parsed as a value.
	 * @param attribute the attribute whose value is parsed.
	 */
	public Object parse(byte type, String value, Attribute attribute);
}
