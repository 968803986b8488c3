/*
 * Serializable enum-style type with seven singleton constants, each holding a short code from 0 to
 * 6 and a text name derived from that code. fromValue and fromString turn a code or name back into
 * its constant, and getText turns a code into its name; unknown input to any of the three throws
 * IllegalArgumentException. readResolve replaces each deserialized copy with the matching
 * constant, so comparing with == still works after serialization.
 */
package com.oracle.determinations.connector.core.mapping;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class MappingType implements Serializable
{
	public static final MappingType INPUT = new MappingType((short)0);
	public static final MappingType OUTPUT = new MappingType((short)1);
	public static final MappingType IDENTITY = new MappingType((short)2);
	public static final MappingType IDENTITY_OUTPUT = new MappingType((short)3);
	public static final MappingType QUERY = new MappingType((short)4);
	public static final MappingType GET_CHECKPOINT = new MappingType((short)5);
	public static final MappingType SET_CHECKPOINT = new MappingType((short)6);

	private static final long serialVersionUID = 3658824395897153650L;
	
	/**
	 * Only the code is stored; getText, fromValue and fromString each hold their own copy of the
	 * code-to-name table, so adding a type means editing all three.
	 */
	private final short value;
	
	private MappingType(short vl)
	{
		value = vl;
	}
	
	
	public static MappingType fromValue(short val)
	{
		switch(val)
		{
			case 0:
				return INPUT;
	
			case 1:
				return OUTPUT;
	
			case 2:
				return IDENTITY;
	
			case 3:
				return IDENTITY_OUTPUT;
				
			case 4:
				return QUERY;

			case 5:
				return GET_CHECKPOINT;

			case 6:
				return SET_CHECKPOINT;

			default:
				throw new IllegalArgumentException();
		}
	}

	public static MappingType fromString(String val)
	{
		// Case-sensitive; null also falls through to the exception because each literal is the
		// equals receiver.
		if ("Input".equals(val))
			return INPUT;
		else
		if ("Output".equals(val))
			return OUTPUT;
		else
		if ("Identity".equals(val))
			return IDENTITY;
		else
		if ("IdentityOutput".equals(val))
			return IDENTITY_OUTPUT;
		else
		if ("Query".equals(val))
			return QUERY;
		else
		if ("GetCheckpoint".equals(val))
			return GET_CHECKPOINT;
		else
		if ("SetCheckpoint".equals(val))
			return SET_CHECKPOINT;
		else
			throw new IllegalArgumentException();
	}

	public short getValue()
	{
		return value;
	}


	public String getText()
	{
		switch(value)
		{
			case 0:
				return "Input";
	
			case 1:
				return "Output";
	
			case 2:
				return "Identity";
	
			case 3:
				return "IdentityOutput";
	
			case 4:
				return "Query";
				
			case 5:
				return "GetCheckpoint";
				
			case 6:
				return "SetCheckpoint";
				
			default:
				throw new IllegalArgumentException();
		}
	}


	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("MappingType ");
		// Example: QUERY prints as MappingType {'Query'}.
		sb.append("{'").append(getText()).append('\'');
		sb.append('}');
		return sb.toString();
	}
	
	private Object readResolve() throws ObjectStreamException
	{
		return fromValue(value);
	}
}
