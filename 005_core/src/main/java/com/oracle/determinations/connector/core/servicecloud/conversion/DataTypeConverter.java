/*
 * Converts single field values between the string form of a Service Cloud field (HubField) and the
 * typed values of a determinations engine Attribute. rnToOPA and opaToRN are the entry points.
 * Each first handles empty or uncertain values and enumerated fields through the table's
 * EnumMapping, then switches on the attribute's value type to a helper per type. Each helper
 * checks the hub field's type and throws TypeMismatchError for an unsupported pairing, or
 * DataConversionError when the value cannot be parsed or formatted. toRNString is a separate
 * formatter keyed only by field type. The class is stateless apart from the shared logger.
 */
package com.oracle.determinations.connector.core.servicecloud.conversion;

import com.oracle.determinations.connector.core.servicecloud.DataConstraints;
import com.oracle.determinations.connector.core.servicecloud.exception.DataConversionError;
import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.TypeMismatchError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.EnumMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField.HubFieldConstraint;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.RNFieldType.FieldType;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataTypeConverter {
	/**
	 * Named logger, written to only when an incoming enumerated value has no mapping.
	 */
	private static final Logger logger = LogManager.getLogger("DataAdapterErrorLogger");

	/**
	 * A null or empty Service Cloud value becomes Uncertain, not an error. An enumerated field
	 * whose mapped value is found returns that mapped string when the attribute is enumerated or
	 * TEXT. Otherwise it falls through to the type switch with the raw rnValue, not the mapped
	 * one.
	 */
	public static Object rnToOPA(HubField rnField, String rnValue, Attribute opaAttr) {
		if (rnValue == null || rnValue.length() == 0) {
			return Uncertain.INSTANCE;
		}

		if (rnField.hasEnumeration()) {
			EnumMapping map = rnField.getTable().getMapping().getEnumMapping(rnField.getEnumMappingId());
			String attrEnumVal = map.toAttrEnumVal(rnValue);

			// Unlike opaToRN, an unmapped enumeration value here is only logged, and null is
			// returned to the caller.
			if (attrEnumVal == null) {
				logger.error(RNLoggingUtil.getLoggableErrorMessage("OPA-RN-1", "The value '" + rnValue + "' of attribute '" + opaAttr.getName() + "' has no mapping with an enumerated value."));
				return null;
			}

			if (opaAttr.getEnumeration() != null) {
				return attrEnumVal;
			}
			else if (attrEnumVal != null && opaAttr.getValueType() == AttributeType.TEXT) {
				return attrEnumVal;
			}
		}
		
		// NUMBER and CURRENCY share one parser, because reading a number does not depend on its
		// currency meaning.
		switch (opaAttr.getValueType()) {
			case AttributeType.BOOLEAN:
				return rnToOPABoolean(rnField, rnValue, opaAttr);
			case AttributeType.DATE:
			   return rnToOPAYmd(rnField, rnValue, opaAttr);
			case AttributeType.NUMBER:
			    return rnToOPANumber(rnField, rnValue, opaAttr);
			case AttributeType.CURRENCY:
				return rnToOPANumber(rnField, rnValue, opaAttr);
			case AttributeType.DATETIME:
				return rnToOPADateTime(rnField, rnValue, opaAttr);
			case AttributeType.TEXT:
				return rnToOPAText(rnField, rnValue, opaAttr);
			case AttributeType.TIME_OF_DAY:
				return rnToOPATimeOfDay(rnField, rnValue, opaAttr);                                        
			default:
				throw new DataConversionError(AttributeType.toString(opaAttr.getValueType()) +
											  " is not a supported type by the Service Cloud Connector.");
		}
	}
	
	/**
	 * Null and Uncertain both yield null. Temporal values are rejected outright, and enumerated
	 * fields are resolved before the type switch.
	 */
	public static String opaToRN(Attribute opaAttr, Object opaValue, HubField rnField, DataConstraints constraints) {
		assert constraints != null;
		
		if (opaValue == null || opaValue == Uncertain.INSTANCE) {
			return null;
		}
		else if (opaValue instanceof TemporalValue) {
			throw new DataConversionError("OPA-RN-301", rnField, opaValue, opaAttr);
		}
		else if (rnField.hasEnumeration()) {
			EnumMapping enumMapping = rnField.getTable().getMapping().getEnumMapping(rnField.getEnumMappingId());
			String attrEnumVal,
				   dataSourceId;

			if (Double.class.isAssignableFrom(opaValue.getClass())) {
				// A Double is rendered with at most eight fraction digits and no trailing zeros,
				// so 3.0 gives "3" and 2.5 gives "2.5". The string is used as the data source id
				// only if the mapping already holds that id.
				attrEnumVal = new DecimalFormat("#.########").format(opaValue);
				dataSourceId = enumMapping.hasId(attrEnumVal) ? attrEnumVal : null;
			}
			else {
				attrEnumVal = (String)opaValue;
				if (attrEnumVal.length() == 0) {
					return null;
				} 

				dataSourceId = enumMapping.toDataSourceId(attrEnumVal);
				// For a pre-122 enumeration with no mapping, a numeric string such as "42" is
				// passed through unchanged. A non-numeric one is rejected.
				if (opaAttr.getEnumeration() != null && opaAttr.getEnumeration().isPre122() && dataSourceId == null) {
					try {
						Double.parseDouble(attrEnumVal);
						return attrEnumVal;
					}
					catch (Exception e) {
						throw new DataConversionError("The value '" + attrEnumVal + "' for attribute '" + opaAttr.getName() + "' is not a valid NAMED_ID or NAMED_ID_HIERARCHY.");
					}
				}
			} 

			// Any other value that did not resolve to a data source id ends the write with an
			// error.
			if (dataSourceId == null) {
				throw new DataConversionError("The value '" + attrEnumVal + "' for attribute '" + opaAttr.getName() + "' is not a valid NAMED_ID or NAMED_ID_HIERARCHY.");
			}
			
			return dataSourceId;
		}

		// Only the NUMBER and CURRENCY helpers receive the DataConstraints, since they need the
		// integer bounds.
		switch (opaAttr.getValueType()) {
			case AttributeType.BOOLEAN:
				return opaToRNBoolean(opaAttr, opaValue, rnField);
			case AttributeType.DATE:
				return opaToRNDate(opaAttr, opaValue, rnField);
			case AttributeType.NUMBER:
				return opaToRNNumber(opaAttr, opaValue, rnField, constraints);
			case AttributeType.CURRENCY:
				return opaToRNCurrency(opaAttr, opaValue, rnField, constraints);
			case AttributeType.DATETIME:
				return opaToRNDateTime(opaAttr, opaValue, rnField);    
			case AttributeType.TEXT:
				return opaToRNText(opaAttr, opaValue, rnField);
			case AttributeType.TIME_OF_DAY:
				return opaToRNTimeOfDay(opaAttr, opaValue, rnField);                                        
			default:
				throw new DataConversionError(AttributeType.toString(opaAttr.getValueType()) +
											  " is not a supported type by the Service Cloud Connector.");
		}
	}
	/**
	 * Converts value to String as follows
	 *  
	 * BOOLEAN    'true' / 'false'
	 * DATE       YearMonthDay string
	 * TEXT       text as is (a TimeOfDay is converted to its string)
	 * DECIMAL    convert to string
	 * INTEGER, LONG       rounded and converted to string
	 * FIXEDPOINT_DECIMAL  decimal value is enclosed in ''
	 * DATETIME            ISO GMT format
	 * 
	 * @param val - value to convert
	 * @param type - type to convert to
	 * @return the converted string, or null for a null or uncertain value
	 */
	public static String toRNString(Object val, FieldType type){
		if (val == null || val == Uncertain.INSTANCE) {
			return null;
		}
		switch(type){
		case BOOLEAN:
			return (Boolean)val ? "true" : "false";
		case DATE:
			return ((YearMonthDay)val).toString();			
		case STRING:
			if (val instanceof TimeOfDay)
				return ((TimeOfDay)val).toString();
			
			return (String)val;
		case INTEGER:
		case LONG:
			// The value must be a Double. Math.round rounds halves upward, so 2.5 gives "3" and
			// -2.5 gives "-2".
			return Long.toString(Math.round((Double)val));
		case DECIMAL:
			return val.toString();
		case FIXEDPOINT_DECIMAL:
			return "'" + val.toString() + "'";
		case DATETIME:
			return DateTimeFormatter.formatISOGMT((Date)val);
		default:
			throw new IllegalArgumentException("can not convert value: " + type);
		}
	}
	
	/**
	 * Only "1", "0" and a case-insensitive "true" or "false" are accepted, so "yes" raises
	 * DataConversionError. Any field type other than BOOLEAN is a type mismatch.
	 */
	private static Boolean rnToOPABoolean(HubField rnField, String rnValue, Attribute opaAttr) {
		if (rnField.getRnFieldType().getValue() == FieldType.BOOLEAN) {
			if (rnValue.equals("1") || rnValue.equalsIgnoreCase("true")) {
				return true;
			}
			else if (rnValue.equals("0") || rnValue.equalsIgnoreCase("false")) {
				return false;
			}
			else {
				throw new DataConversionError(rnField, rnValue, opaAttr);
			}
		}
		else {
			throw new TypeMismatchError(rnField, opaAttr);
		}
	}

	private static String opaToRNBoolean(Attribute opaAttr, Object opaValue, HubField rnField) {
		if (rnField.getRnFieldType().getValue() == FieldType.BOOLEAN) {
			// Anything other than Boolean.TRUE, including a non-Boolean object, is written as
			// "false".
			return Boolean.TRUE.equals(opaValue) ? "true" : "false";
		}
		else {
			throw new TypeMismatchError(rnField, opaAttr);
		}		
	}
	
	/**
	 * STRING and both decimal types are parsed as a double. INTEGER and LONG are parsed as a long,
	 * so "3.5" fails. Every NumberFormatException is rewrapped as DataConversionError, which
	 * carries the field, value and attribute.
	 */
	public static Double rnToOPANumber(HubField rnField, String rnValue, Attribute opaAttr) {
		try {
		switch (rnField.getRnFieldType().getValue()) {
			case STRING:
			case DECIMAL:
			case FIXEDPOINT_DECIMAL:
				return Double.parseDouble(rnValue);
			case INTEGER:
			case LONG:
				return Long.valueOf(Long.parseLong(rnValue)).doubleValue();
			default:
				throw new TypeMismatchError(rnField, opaAttr);
		}
		}
		catch (NumberFormatException ne) {
			throw new DataConversionError(rnField, rnValue, opaAttr, ne);
		}
	}

	/**
	 * The value must be a Double. STRING and DECIMAL use Double.toString, so 5.0 gives "5.0" and
	 * 1e7 gives "1.0E7". Only INTEGER is range-checked, after rounding; LONG is rounded without a
	 * check.
	 */
	public static String opaToRNNumber(Attribute opaAttr, Object opaValue, HubField rnField, DataConstraints constraints) {
		Double value = (Double)opaValue;
		
		switch (rnField.getRnFieldType().getValue()) {
			case STRING:
			case DECIMAL:
				return value.toString();
			case INTEGER: {
				long val = Math.round(value);

				// Rounding happens before the check, so with a maximum of 2147483647 the value
				// 2147483647.4 passes. The value 2147483647.6 rounds to 2147483648 and is reported
				// as higher.
				if (val < constraints.getIntegerMinValue() || val > constraints.getIntegerMaxValue()) {
					// The flag picks both the wording and which bound is quoted in the message.
					boolean lower = val < constraints.getIntegerMinValue();
					throw new DataConversionError("The value '" + val + "' for attribute '" + opaAttr.getName() + "' mapped out to '" + 
												  rnField.getName() + "' is " + (lower ? "lower" : "higher") + " than the allowed value '" +
												  (lower ? constraints.getIntegerMinValue() : constraints.getIntegerMaxValue()) + "'.");
				}
				else {
					return Long.toString(val);
				}
			}
			case LONG:
				return Long.toString(Math.round(value));
			case FIXEDPOINT_DECIMAL:
				return toRNFixedPointDecimal(rnField, value);
			default:
				throw new TypeMismatchError(rnField, opaAttr);
		}
	}	

	/**
	 * Applies the same rules as opaToRNNumber, case for case, to currency values.
	 */
	public static String opaToRNCurrency(Attribute opaAttr, Object opaValue, HubField rnField, DataConstraints constraints) {
		Double value = (Double)opaValue;
		
		switch (rnField.getRnFieldType().getValue()) {
			case STRING:
			case DECIMAL:
				return value.toString();
			case INTEGER: {
				long val = Math.round(value);

				if (val < constraints.getIntegerMinValue() || val > constraints.getIntegerMaxValue()) {
					boolean lower = val < constraints.getIntegerMinValue();
					throw new DataConversionError("The value '" + val + "' for attribute '" + opaAttr.getName() + "' mapped out to '" + 
												  rnField.getName() + "' is " + (lower ? "lower" : "higher") + " than the allowed value '" +
												  (lower ? constraints.getIntegerMinValue() : constraints.getIntegerMaxValue()) + "'.");
				}
				else {
					return Long.toString(val);
				}
			}
			case LONG:
				return Long.toString(Math.round(value));
			case FIXEDPOINT_DECIMAL:
				return toRNFixedPointDecimal(rnField, value);
			default:
				throw new TypeMismatchError(rnField, opaAttr);
		}
	}

	/**
	 * The scale comes from the field's "scale" constraint. With no such constraint, -1 is passed,
	 * which leaves the value unscaled. A non-numeric scale makes parseInt throw
	 * NumberFormatException.
	 */
	private static String toRNFixedPointDecimal (HubField field, Double value) {
		int scale = -1;    
		HashMap<String, HubFieldConstraint> constraints = field.getConstraints();

		if (constraints.containsKey("scale")) { 
			scale = Integer.parseInt(constraints.get("scale").getValue());
		}

		return toRNFixedPointDecimal(scale, value);
	}

	public static String toRNFixedPointDecimal(int scale, Double value) {
	    // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its long
	    // binary expansion.
	    BigDecimal decimal = BigDecimal.valueOf(value);

	    if (scale >= 0) {
	    	// HALF_UP rounding: 2.345 at scale 2 gives 2.35, and 2 at scale 2 gives 2.00.
	    	decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
	    }

	    // Plain form avoids exponents, so an unscaled 1e10 gives "10000000000" rather than
	    // "1.0E10".
	    return decimal.toPlainString();
	}

	private static YearMonthDay rnToOPAYmd(HubField rnField,
			String rnValue, Attribute opaAttr) {
		if (rnField.getRnFieldType().getValue() == FieldType.DATE) {
			// A single trailing "Z" is dropped so that a date sent with a zone marker still splits
			// into three parts.
			if(rnValue.endsWith("Z")){
			    rnValue = rnValue.substring(0,rnValue.length()-1);
			}
			StringTokenizer tokenizer = new StringTokenizer(rnValue, "-");
			// StringTokenizer skips empty tokens, so a doubled dash counts as one separator and
			// leaves too few parts. A value that also carries a time still yields three tokens,
			// but the third holds the time, so parseInt fails below.
			if (tokenizer.countTokens() != 3) {
				throw new DataConversionError(rnField, rnValue, opaAttr);
			}
			String year = tokenizer.nextToken();
			String mon = tokenizer.nextToken();
			String day = tokenizer.nextToken();
			try {
				int iYear = Integer.parseInt(year);
				int iMon = Integer.parseInt(mon);
				int iDay = Integer.parseInt(day);
				return new YearMonthDay(iYear, iMon, iDay);
			}
			catch(IllegalArgumentException ie){
				throw new DataConversionError(rnField, rnValue, opaAttr, ie);
			}
			catch (RuntimeException re) {
			    throw new DataConversionError(rnField, rnValue, opaAttr, re);
			}
		}
		else {
			throw new TypeMismatchError(rnField, opaAttr);
		}
	}

	/**
	 * The value must be a YearMonthDay, and its own toString is what gets written.
	 */
	private static String opaToRNDate(Attribute opaAttr, Object opaValue, HubField rnField) {
		if (rnField.getRnFieldType().getValue() == FieldType.DATE) {
			YearMonthDay ymd = (YearMonthDay)opaValue;
			return ymd.toString();
		}
		else {
			throw new TypeMismatchError(rnField, opaAttr);
		}		
	}

	/**
	 * Expects date, 'T', time, with a 'Z' somewhere. The text is split at the first 'T', the date
	 * into three '-' parts and the time into three ':' parts. The result is a Date in GMT with
	 * whole seconds.
	 */
	private static Date rnToOPADateTime(HubField rnField, String rnValue, Attribute opaAttr) {
		if (rnField.getRnFieldType().getValue() == FieldType.DATETIME){
			int spaceIndex = rnValue.indexOf('T');
			if (spaceIndex == -1) {
				throw new DataConversionError(rnField, rnValue, opaAttr);
			}
			
			String dateComp = rnValue.substring(0, spaceIndex);
			String timeComp = rnValue.substring(spaceIndex + 1);
			
			StringTokenizer dateTok = new StringTokenizer(dateComp, "-");
			if (dateTok.countTokens() != 3) {
				throw new DataConversionError(rnField, rnValue, opaAttr);
			}
			String year = dateTok.nextToken();
			String mon = dateTok.nextToken();
			String day = dateTok.nextToken();
			int iYear = Integer.parseInt(year);
			int iMon = Integer.parseInt(mon) - 1;  // subtract one for a 0 based month value.
			int iDay = Integer.parseInt(day);
			
			
			StringTokenizer timeTok = new StringTokenizer(timeComp, ":");
			// An offset such as "+01:00" adds another colon-separated part, so only the Z form
			// passes this count.
			if (timeTok.countTokens() != 3) {
				throw new DataConversionError(rnField, rnValue, opaAttr);
			}
			int zIndex = rnValue.indexOf('Z');
			if (zIndex == -1) {
				throw new DataConversionError(rnField, rnValue, opaAttr);
			}
			
			try {
				String hour = timeTok.nextToken();
				String min = timeTok.nextToken();
				String sec = timeTok.nextToken();
				int iHour = Integer.parseInt(hour);
				int iMin = Integer.parseInt(min);
				// A fraction is cut at the '.'; without one, the last character (the Z) is
				// dropped. Both "05.123Z" and "05Z" give 5, so milliseconds are discarded.
				int iSec = Integer.parseInt(sec.substring(0, (sec.contains(".") ? sec.indexOf('.') : sec.length() - 1) ));

				Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				// Non-lenient mode makes out-of-range parts such as month 13 or minute 61 throw
				// IllegalArgumentException when getTime runs, and that is wrapped below. Clearing
				// first zeroes the milliseconds that the constructor set from the current time.
				cal.setLenient(false);
				cal.clear();
				cal.set(iYear, iMon, iDay, iHour, iMin, iSec);
				return cal.getTime();
			}
			catch(IllegalArgumentException ie){
				throw new DataConversionError(rnField, rnValue, opaAttr, ie);
			}			
		}else{
			throw new TypeMismatchError(rnField, opaAttr);
		}
	}

	/**
	 * The fields are read in GMT to match how rnToOPADateTime parses them. Each is zero-padded, so
	 * year 5 becomes "0005", and milliseconds are not written.
	 */
	private static String opaToRNDateTime(Attribute opaAttr, Object opaValue, HubField rnField) {
		if (rnField.getRnFieldType().getValue() == FieldType.DATETIME) {
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));  
			cal.setTime((Date)opaValue);
			int year = cal.get(Calendar.YEAR);
	        int mon = cal.get(Calendar.MONTH) + 1;  // add one for a 1 based month value.
	        int day = cal.get(Calendar.DAY_OF_MONTH);
	        int hour = cal.get(Calendar.HOUR_OF_DAY);
	        int min = cal.get(Calendar.MINUTE);
	        int sec = cal.get(Calendar.SECOND);
	        return MessageFormat.format("{0,number,0000}-{1,number,00}-{2,number,00}T{3,number,00}:{4,number,00}:{5,number,00}Z", 
	        		                    year, mon, day, hour, min, sec);
		}else{
			throw new TypeMismatchError(rnField, opaAttr);
		}		
	}

	/**
	 * Times are stored in STRING fields as hour:minute:second, and exactly three non-empty parts
	 * are required. Any IllegalArgumentException from parsing or from the TimeOfDay constructor
	 * becomes a DataConversionError.
	 */
	private static TimeOfDay rnToOPATimeOfDay(HubField rnField,
			String rnValue, Attribute opaAttr) {
		if (rnField.getRnFieldType().getValue() == FieldType.STRING) {
			StringTokenizer tokenizer = new StringTokenizer(rnValue, ":");
			if (tokenizer.countTokens() != 3) {
				throw new DataConversionError(rnField, rnValue, opaAttr);
			}
			String hour = tokenizer.nextToken();
			String min = tokenizer.nextToken();
			String sec = tokenizer.nextToken();
			try {
				int iHour = Integer.parseInt(hour);
				int iMin = Integer.parseInt(min);
				int iSec = Integer.parseInt(sec);
				return new TimeOfDay(iHour, iMin, iSec);
			} catch (IllegalArgumentException ie) {
				throw new DataConversionError(rnField, rnValue, opaAttr, ie);
			}
		} else {
			throw new TypeMismatchError(rnField, opaAttr);
		}
	}

	private static String opaToRNTimeOfDay(Attribute opaAttr, Object opaValue, HubField rnField) {
		if (rnField.getRnFieldType().getValue() == FieldType.STRING) {
			TimeOfDay tod = (TimeOfDay)opaValue;
			// Each part is padded to two digits, so 9:5:0 is written as "09:05:00".
			return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", tod.getHour(), tod.getMinute(), tod.getSecond());
		} else {
			throw new TypeMismatchError(rnField, opaAttr);
		}
	}

	/**
	 * Text is read only from STRING fields and is returned unchanged.
	 */
	private static String rnToOPAText(HubField rnField, String rnValue, Attribute opaAttr) {	
		if (rnField.getRnFieldType().getValue() == FieldType.STRING){
			return rnValue;
		}else{
			throw new TypeMismatchError(rnField, opaAttr);
		}		
	}

	private static String opaToRNText(Attribute opaAttr, Object opaValue, HubField rnField) {	
		if (rnField.getRnFieldType().getValue() == FieldType.STRING) {
			// Any value object is written as its toString() form.
			return opaValue.toString();
		}else{
			throw new TypeMismatchError(rnField, opaAttr);
		}		
	}
}
