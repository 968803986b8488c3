package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 *
 * Utility for handling attribute value elements ({@code xxx-val}) in the XML store dialect
 */

public final class AttributeValueXmlUtils
{
    // -----------------------------------------------------------------------------
    //
    //  Constants
    //
    // -----------------------------------------------------------------------------

    // XML element names for each attribute type.

    public static final String XmlBooleanValEl = "boolean-val";

    /**
     * These element names are the same literals ValueSerialization uses in writeValueXml and
     * readValueXml. Both classes must change together.
     */
    public static final String XmlDateValEl = "date-val";

    public static final String XmlDateTimeValEl = "datetime-val";

    public static final String XmlTimeValEl = "time-val";

    public static final String XmlNumberValEl = "number-val";

    public static final String XmlTextValEl = "text-val";

    public static final String XmlChangePointEl = "change-point";

    public static final String XmlUnknownValEl = "unknown-val";

    public static final String XmlUncertainValEl = "uncertain-val";

    // XML attribute names
    public static final String XmlCPDateAttr = "date";

    // =========================================================================
    //
    // Private Static Fields
    //
    // =========================================================================
    private static final String UNCERTAIN_VALUE = "uncertain";

    // =========================================================================
    //
    // Public Static Methods
    //
    // =========================================================================

    /**
     * Returns a native java representation of scalar from an xml string.
     *
     * @param type the type of the value
     * @param value string representation of the value in xml format
     * @param currentTz Current timezone setting in the engine.
     *
     * @return the parsed value, or null if the given string is null
     */
    public static Object fromXmlString ( final byte type,
                                         final String value,
                                         final TimeZone currentTz )
    {
        // Null is returned before any trim, so a missing value never reaches the type switch.
        if ( value == null )
        {
            return null;
        }

        // "uncertain" is checked before trimming and for every type, including text. A text value
        // that is exactly "uncertain" therefore reads back as Uncertain.
        if ( value.equals( UNCERTAIN_VALUE ) )
            return Uncertain.INSTANCE;

        final String v = value.trim();

        switch ( type )
        {
            case AttributeType.BOOLEAN:
                // After trimming, true and false are matched in any case, and 1 and 0 are also
                // accepted.
                if ( v.toLowerCase()
                      .equals( "true" ) || v.equals( "1" ) )
                {
                    return Boolean.TRUE;
                }
                else if ( v.toLowerCase()
                                .equals( "false" ) || v.equals( "0" ) )
                {
                    return Boolean.FALSE;
                }
                else
                {
                    throw new IllegalArgumentException( "value '" + value + "' is not a valid xml boolean value" );
                }

            case AttributeType.TEXT:
                // Text is returned untrimmed, so surrounding whitespace is kept.
                return value;

            case AttributeType.TIME_OF_DAY:
                try
                {
                    // A null from truncateTime and a parse failure both end in the same
                    // IllegalArgumentException. The original cause is not attached.
                    final String normTime = TimeFormatter.truncateTime( v );

                    if ( normTime == null )
                        throw new IllegalArgumentException( "value '" + value + "' is not a valid xml time value." );

                    return TimeOfDay.parse( normTime );
                }
                catch ( final Exception ex )
                {
                    throw new IllegalArgumentException( "value '" + value + "' is not a valid xml time value." );
                }

            case AttributeType.NUMBER:
            case AttributeType.CURRENCY:
                try
                {
                    // Codes 4 and 8 parse the same way.
                    return DoublePrecisionFormatter.CANONICAL_ROUNDED.parse( v );
                }
                catch ( final Exception ex )
                {
                    throw new IllegalArgumentException( "value '" + value + "' is not a valid xml decimal value" );
                }

            case AttributeType.DATE:
                try
                {
                    final String normDate = YearMonthDayFormatter.truncateDate( v );

                    if ( normDate == null )
                        throw new IllegalArgumentException( "value '" + value + "' is not a valid xml date value" );

                    return YearMonthDayFormatter.ISO_FORMATTER.parse( normDate );
                }
                catch ( final Exception ex )
                {
                    throw new IllegalArgumentException( "value '" + value + "' is not a valid xml date value" );
                }

            case AttributeType.DATETIME:
                try
                {
                    // currentTz is passed along with the text to parseWithTimezone.
                    final Date dt = DateTimeFormatter.parseWithTimezone( currentTz, v );
                    return dt;
                }
                catch ( final Exception ex )
                {
                    throw new IllegalArgumentException( "value '" + value + "' is not a valid xml datetime value" );
                }
            default:
                throw new IllegalArgumentException( "invalid type specified" );
        }
    }

    /**
     * Convert a scalar value to its XML string form, without a time zone on date time values.
     *
     * @param value scalar value
     * @param type type of the attribute
     * @param tz time zone to use
     */
    public static String toXmlString ( final Object value,
                                       final byte type,
                                       final TimeZone tz)
    {
        return toXmlString( value, type, tz, false);
    }


    /**
     * Convert a scalar value to its XML string form.
     *
     * @param value scalar value
     * @param type type of the attribute
     * @param tz time zone to use
     * @param writeTimeZone if a time zone offset should be written on date time values
     */
    public static String toXmlString ( final Object value,
                                       final byte type,
                                       final TimeZone tz,
                                       final boolean writeTimeZone)
    {
        if ( value == null )
        {
            return null;
        }
        else if ( value == Uncertain.INSTANCE )
        {
            return UNCERTAIN_VALUE;
        }
        else
        {
            switch ( type )
            {
                case AttributeType.BOOLEAN:
                    if ( !(value instanceof Boolean) )
                        throw new IllegalArgumentException( "expected Boolean value" );

                    // The comparison is by identity, so only the Boolean.TRUE instance yields
                    // "true". Autoboxing and Boolean.valueOf return that instance.
                    return value == Boolean.TRUE ? "true" : "false";

                case AttributeType.TEXT:
                    if ( !(value instanceof String) )
                        throw new IllegalArgumentException( "expected String value" );

                    return (String) value;

                case AttributeType.TIME_OF_DAY:
                    if ( !(value instanceof TimeOfDay) )
                        throw new IllegalArgumentException( "expected TimeOfDay value" );

                    return ( (TimeOfDay) value ).toString();

                case AttributeType.NUMBER:
                case AttributeType.CURRENCY:
                    // There is no instanceof check here, so a non-Double value fails with
                    // ClassCastException rather than IllegalArgumentException.
                    return DoublePrecisionFormatter.CANONICAL_ROUNDED.format( (Double) value );

                case AttributeType.DATE:
                    if ( !(value instanceof YearMonthDay) )
                        throw new IllegalArgumentException( "expected YearMonthDay value" );

                    return YearMonthDayFormatter.ISO_FORMATTER.format( (YearMonthDay) value );

                case AttributeType.DATETIME:
                    if ( !(value instanceof Date) )
                        throw new IllegalArgumentException( "expected Date value" );

                    // Without writeTimeZone the text carries no offset, so reading it back needs
                    // the same tz. "XXX" appends an ISO offset such as +10:00, or Z for a zero
                    // offset.
                    String format = "yyyy-MM-dd'T'HH:mm:ss";
                    if(writeTimeZone)
                    {
                        format += "XXX";
                    }
                    return DateTimeFormatter.format(format, tz, Locale.US, (Date)value);
                default:
                    throw new IllegalArgumentException( "unrecognised type: " + type );
            }
        }
    }

    /**
     * Codes 4 and 8 share number-val, and getAttrTypeForVal maps number-val back to 4 only.
     */
    public static String getTypeXmlElement ( final byte valueType )
    {
        final String type;
        switch ( valueType )
        {
            case AttributeType.BOOLEAN:
                type = AttributeValueXmlUtils.XmlBooleanValEl;
                break;
            case AttributeType.NUMBER:
            case AttributeType.CURRENCY:
                type = AttributeValueXmlUtils.XmlNumberValEl;
                break;
            case AttributeType.DATE:
                type = AttributeValueXmlUtils.XmlDateValEl;
                break;
            case AttributeType.DATETIME:
                type = AttributeValueXmlUtils.XmlDateTimeValEl;
                break;
            case AttributeType.TIME_OF_DAY:
                type = AttributeValueXmlUtils.XmlTimeValEl;
                break;
            case AttributeType.TEXT:
                type = AttributeValueXmlUtils.XmlTextValEl;
                break;
            default:
                throw new IllegalArgumentException( "invalid type: " + valueType );
        }

        return type;
    }

    /**
     * Infer the attribute value type from the Object value type.
     *
     * @param val value
     * @return int type of the value, or <code>-1</code> if no type could be inferred.
     */
    public static byte inferAttributeType ( final Object val )
    {
        // Null and Uncertain carry no type and yield -1. The writers handle both before the type
        // is ever used.
        if ( val == null || val == Uncertain.INSTANCE )
            return -1;

        if ( val instanceof Double )
        {
            // Every Double is inferred as 4, never 8.
            return 4;
        }
        else if ( val instanceof String )
        {
            return 2;
        }
        else if ( val instanceof YearMonthDay)
        {
            return 16;
        }
        else if ( val instanceof java.util.Date )
        {
            return 64;
        }
        else if ( val instanceof TimeOfDay )
        {
            return -128;
        }
        else if ( val instanceof Boolean )
        {
            return 1;
        }

        throw new IllegalArgumentException( "Invalid attribute value type: " + val.getClass().getName() );
    }

    public static Object parseAttributeValue ( final XMLWalker xr,
                                               final TimeZone tz)
    {
        // Expects exactly one value element, then zero or more change-point siblings. Any other
        // element after the value throws.
        Object val = getVal(xr, tz);

        String elName;
        ArrayList<ChangePoint> cp = new ArrayList<>(  );
        while ( (elName = xr.enterElement()) != null )
        {
            if(!elName.equals(XmlChangePointEl))
            {
                throw new IllegalArgumentException( "Unexpected element. Expected: " +
                                                  XmlChangePointEl +
                                                  ". Actual: " +
                                                  elName );
            }
            final String dateStr = xr.getAttribute( "date" );
            final YearMonthDay d;
            try
            {
                // A parse failure is replaced by a message that names the date attribute, and the
                // cause is dropped.
                d = (YearMonthDay)fromXmlString((byte) 16, dateStr, tz );
            }
            catch ( final Exception ex )
            {
                throw new IllegalArgumentException
                    (
                      "Invalid xml date value in attribute '" +
                      XmlCPDateAttr +
                      "' of element '" +
                      XmlChangePointEl +
                      "': " +
                      dateStr
                    );
            }

            // Each change point holds one value element. Change points nested inside it are not
            // read here, unlike in readValueXml.
            final Object cpVal = getVal( xr, tz);

            cp.add( new ChangePoint( d, cpVal ) );

            xr.leaveElement();
        }

        // An empty list leaves the plain value unwrapped.
        if ( cp.size() > 0 )
        {
            val = new TemporalValue( val, cp );
        }

        return val;
    }

    public static byte getAttrTypeForVal(final String valElement)
    {
        if(valElement.equals( XmlBooleanValEl ))
        {
            return 1;
        }
        else if (valElement.equals( XmlNumberValEl ))
        {
            return 4;
        }
        else if (valElement.equals( XmlDateValEl ))
        {
            return 16;
        }
        else if (valElement.equals( XmlDateTimeValEl ))
        {
            return 64;
        }
        else if (valElement.equals( XmlTimeValEl ))
        {
            return -128;
        }
        else if (valElement.equals( XmlTextValEl ))
        {
            return 2;
        }
        throw new IllegalArgumentException( "can not find haley type for value element: " + valElement );
    }

    /**
     * Write an attribute value, where type is inferred from the value.
     *
     * @param value value
     * @param xw XML writer to which the value should be written
     * @param tz time zone used to format date values
     */
    public static void writeAttributeValue ( final Object value, final XMLWriter xw, final TimeZone tz )
    {
        // Types are inferred here, so a TemporalValue throws because inferAttributeType has no
        // branch for it. Null and Uncertain pass -1, which is never used.
        writeAttributeValue( value,
            inferAttributeType(value), xw, tz, false);
    }

    /**
     * Write an attribute's value for an entity instance, using the attribute's value type.
     *
     * @param attr attribute to write the value of
     * @param inst instance for which the value applies.
     * @param xw XML writer to which the value should be written
     */
    public static void writeAttributeValue ( final Attribute attr, final EntityInstance inst, final XMLWriter xw )
    {
        // Dates are formatted in the rulebase's time zone, without an offset.
        writeAttributeValue( attr.getValue( inst ), attr.getValueType(), xw,
            inst.getEntity().getRulebase().getTimeZone(), false);
    }

    /**
     * Write an attribute value with a given type.
     *
     * @param value the value
     * @param type explicit type
     * @param xw XML writer to which the value will be written
     * @param tz time zone used to format date values
     */
    public static void writeAttributeValue ( final Object value, final byte type, final XMLWriter xw, final TimeZone tz)
    {
        writeAttributeValue(value, type, xw, tz, false);
    }


    /**
     * Write an attribute value with a given type.
     *
     * @param value the value
     * @param type explicit type
     * @param xw XML writer to which the value will be written
     * @param tz time zone used to format date values
     * @param writeTimezone if the time zone should be written out on date time values.
     */
    public static void writeAttributeValue ( final Object value, final byte type, final XMLWriter xw, final TimeZone tz,
                                             boolean writeTimezone)
    {
        try
        {
            if ( value == null )
            {
                xw.writeElement(XmlUnknownValEl, (String) null );
            }
            else if ( value == Uncertain.INSTANCE )
            {
                xw.writeElement(XmlUncertainValEl, (String) null );
            }
            else if ( value instanceof TemporalValue )
            {
                final TemporalValue tv = (TemporalValue) value;

                // The base value uses the same type and the same writeTimezone flag as the
                // change-point values.
                writeAttributeValue( tv.getValue( 0 ), type, xw, tz, writeTimezone);

                for ( int i = 1; i < tv.size(); i++ )
                {
                    // Change-point dates are always written as plain ISO dates, whatever the value
                    // type or writeTimezone.
                    final String dateStr = toXmlString( tv.getDate( i ), (byte) 16, tz);
                    xw.openElement(XmlChangePointEl, new String[] {XmlCPDateAttr}, new String[] {dateStr});
                    writeAttributeValue( tv.getValue( i ), type, xw, tz, writeTimezone);
                    xw.closeElement( XmlChangePointEl );
                }
            }
            else
            {
                // getTypeXmlElement runs first, so an unknown type code throws before any
                // formatting is done.
                xw.writeElement(getTypeXmlElement(type), toXmlString( value, type, tz, writeTimezone));
            }
        }
        catch ( final Exception ex )
        {
            // Every failure, including IllegalArgumentException, reaches the caller wrapped in a
            // RuntimeException.
            throw new RuntimeException( ex );
        }
    }

    /**
     * Parse a single attribute value element from an XML stream.
     *
     * @param xr XML walker from which the value will be read
     * @param tz the current timezone to use if reading date time values.
     * @return attribute value
     */
    private static Object getVal ( final XMLWalker xr, final TimeZone tz)
    {
        // enterElement returns null when no child element follows, and isAttributeValueStart
        // rejects null.
        final String elName = xr.enterElement();
        if ( !isAttributeValueStart( elName ) )
        {
            throw new IllegalArgumentException( "expected the start of an attribute value element" );
        }

        Object val = null;

        if ( elName.equals( XmlUncertainValEl ) )
        {
            val = Uncertain.INSTANCE;
        }
        else if ( !elName.equals( XmlUnknownValEl ) )
        {
            // The element name, not the caller, decides the type code, so number-val is always
            // parsed as type 4.
            val = AttributeValueXmlUtils.fromXmlString( getAttrTypeForVal(elName), xr.getString(), tz );
        }

        // The element is left for unknown and uncertain values too, which keeps the walker's
        // nesting balanced.
        xr.leaveElement();
        return val;
    }

    private static boolean isAttributeValueStart ( final String elName )
    {
        return elName != null &&
               (elName.equals( XmlUncertainValEl )
                || elName.equals( XmlUnknownValEl )
                || elName.equals( XmlBooleanValEl )
                || elName.equals( XmlNumberValEl )
                || elName.equals( XmlDateValEl )
                || elName.equals( XmlDateTimeValEl )
                || elName.equals( XmlTimeValEl )
                || elName.equals( XmlTextValEl ));
    }

}
