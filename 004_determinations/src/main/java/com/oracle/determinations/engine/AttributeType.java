package com.oracle.determinations.engine;

public final class AttributeType {

	
	/**
	 * Each type is one bit, so combined types such as NUMBER_OR_CURRENCY can be tested with
	 * bitwise AND in isCompatible.
	 */
	public static final byte BOOLEAN = 0x1;
	public static final byte STATEMENT = BOOLEAN;
	public static final byte TEXT = 0x2;
	public static final byte NUMBER = 0x4;
	public static final byte CURRENCY = 0x8;
	public static final byte DATE = 0x10;
	public static final byte DATETIME = 0x40;
	/**
	 * 0x80 is outside the byte range, so the cast makes this -128.
	 */
	public static final byte TIME_OF_DAY = (byte)0x80;

	public static final byte NUMBER_OR_CURRENCY = (NUMBER | CURRENCY);	// used in number expressions
	
	public static final byte RELATIONSHIP = 0x20;	// no corresponding string type
	/**
	 * 0xff as a byte is -1, with all bits set, so isCompatible treats it as compatible with any
	 * nonzero type.
	 */
	public static final byte UNCERTAIN = (byte)0xff; // there may be more than one type here

	public static final byte DATE_OR_DATETIME = (DATE | DATETIME);
	
	private AttributeType() { /* noop */ }
	
	/**
	 * Returns the type of attribute expected by the string. If not known, throws an IllegalArgumentException to indicate that the type can't be converted to an instance.
	 * @param type the string that encodes the attribute type
	 * @return the attribute constant representing the specified type
	 * @throws IllegalArgumentException if the string is not recognised as a valid attribute type.
	 */
	public static byte fromString(String type) throws IllegalArgumentException {
		// Matching ignores case. A null or unknown string throws IllegalArgumentException. No
		// string maps to a combined type, RELATIONSHIP or UNCERTAIN.
		if ("boolean".equalsIgnoreCase(type))
			return BOOLEAN;
		
		if ("text".equalsIgnoreCase(type))
			return TEXT;
		
		if ("number".equalsIgnoreCase(type))
			return NUMBER;
		
		if ("currency".equalsIgnoreCase(type))
			return CURRENCY;
		
		if ("date".equalsIgnoreCase(type))
			return DATE;
		
		if ("datetime".equalsIgnoreCase(type))
			return DATETIME;
		
		if ("time of day".equalsIgnoreCase(type) || "timeofday".equalsIgnoreCase(type))
			return TIME_OF_DAY;
		
		throw new IllegalArgumentException("Unknown type '"+type+"'");
	}
	
	/**
	 * Whether the specified type constant is valid
	 * @param type a type constant
	 * @return true if it is valid, false if not recognised
	 */
	public static boolean isValidType(byte type) {
		// NUMBER_OR_CURRENCY is valid, but DATE_OR_DATETIME, RELATIONSHIP and UNCERTAIN are not.
		return 
				BOOLEAN==type ||
				TEXT==type || 
				NUMBER==type || 
				CURRENCY==type ||
				DATE==type ||
				DATETIME==type ||
				TIME_OF_DAY==type ||
				NUMBER_OR_CURRENCY==type;
	}
	
	/**
	 * Converts an attribute type constant into a display string for that type.
	 * @param type A valid type constant
	 * @return string version of this type for errors etc.
	 */
	public static String toString(byte type) { 
		// RELATIONSHIP and any unlisted byte give "invalid".
		switch (type) {
		case UNCERTAIN:
			return "uncertain";
		
		case BOOLEAN:
			return "boolean";
			
		case DATE:
			return "date";
			
		case DATETIME:
			return "datetime";
			
		case TEXT:
			return "text";
			
		case NUMBER:
			return "number";
			
		case CURRENCY:
			return "currency";
			
		case DATE_OR_DATETIME:
			return "date or datetime";
			
		case NUMBER_OR_CURRENCY:
			return "number or currency";
			
		case TIME_OF_DAY:
			return "time of day";
			
		default:
			return "invalid";
		}
	}
	
	/**
	 * Whether a type is compatible with another type. For instance, NUMBER is compatible with CURRENCY, but TEXT is not compatible with DATE.
	 * @param baseType A type
	 * @param typeCompatibleWith Another type
	 * @return true if the AttributeType should be interpreted as compatible with this particular type.
	 */
	public static boolean isCompatible(byte baseType, byte typeCompatibleWith) { 
		// want to do apples to apples
		if (baseType==NUMBER || baseType==CURRENCY)  // any singular type should be converted to the plural version
			baseType = NUMBER_OR_CURRENCY;
		// Widening both sides makes NUMBER and CURRENCY compatible (0x0C & 0x0C). DATE against
		// DATETIME is 0x10 & 0x40 = 0, so not compatible, while DATE against DATE_OR_DATETIME is
		// 0x10 & 0x50, which is nonzero.
		if (typeCompatibleWith==NUMBER || typeCompatibleWith==CURRENCY) 
			typeCompatibleWith = NUMBER_OR_CURRENCY;
		
		// Any shared bit counts, so the result does not depend on argument order.
		return (typeCompatibleWith & baseType) != 0;
	}
	
}
