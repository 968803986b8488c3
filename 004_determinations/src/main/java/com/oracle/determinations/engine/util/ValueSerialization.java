/*
 * Converts engine values (null meaning unknown, the Uncertain marker, booleans, text, numbers,
 * date-times, day dates, times of day and temporal values) to and from three forms: a tagged
 * binary stream, XML elements, and plain strings. writeValue and readValue form a pair: every
 * value starts with one tag byte from the constants below, and a temporal value recursively writes
 * its base value and then each change point's date and value. writeValueXml and readValueXml pair
 * the same way over element names, with change-point elements following the base value element.
 * attributeValueToString and parseAttributeValue pair over strings, where the caller supplies the
 * type. All methods are static and share no state.
 */
package com.oracle.determinations.engine.util;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class ValueSerialization
{
    //-------------------------------------------------------------------------
    // Value tags
    //-------------------------------------------------------------------------

    public static final int UNKNOWN    = 0x00;
    /**
     * Each tag is written as a single byte and mapped back in readValue, so changing a value makes
     * earlier binary output unreadable.
     */
    public static final int UNCERTAIN  = 0x01;
    public static final int TRUE       = 0x02;
    public static final int FALSE      = 0x03;
    public static final int DATE       = 0x04;
    public static final int STRING     = 0x05;
    public static final int DOUBLE     = 0x06;
    public static final int TEMPORAL   = 0x07;
    public static final int YEARMONTHDAY = 0x08;

    // =========================================================================
    //
    // Public Static Methods
    //
    // =========================================================================

    public static void writeValue ( DataOutput output, Object value ) throws IOException
    {
        // Branches are tested in order and the first match wins; null and Uncertain.INSTANCE are
        // checked before any type test, and Uncertain is compared by identity.
        if ( value == null )
            output.write(UNKNOWN);
        else if( value == Uncertain.INSTANCE)
            output.write(UNCERTAIN);
        else if ( Boolean.TRUE.equals( value ) )
            output.write(TRUE);
        else if ( Boolean.FALSE.equals( value ) )
            output.write(FALSE);
        else if ( value instanceof String )
        {
            output.write(STRING);
            // writeUTF writes a two-byte length prefix followed by modified UTF-8, so a string
            // whose encoded form exceeds 65535 bytes throws UTFDataFormatException.
            output.writeUTF( (String) value );
        }
        else if ( value instanceof YearMonthDay )
        {
            output.write( YEARMONTHDAY );
            // Stores the int from getDateValue, which readValue turns back into a day date with
            // YearMonthDay.fromValue.
            output.writeInt( ( (YearMonthDay) value).getDateValue() );
        }  
        else if ( value instanceof Date )
        {
            output.write(DATE);
            // Only epoch milliseconds are stored, so no time zone travels with the value.
            output.writeLong( ( (Date) value).getTime() );
        }
        else if ( value instanceof Double)
        {
            output.write(DOUBLE);
            output.writeDouble( (Double)value);
        }
        else if ( value instanceof TemporalValue )
        {
            TemporalValue tv = (TemporalValue) value;
            output.write(TEMPORAL);
            // Entry 0 of a temporal value is its base value and has no date, so it is written
            // first without one.
            writeValue( output, tv.getValue(0));
            // The count excludes the base value: a temporal value of size 3 writes 2 here, then
            // two (date int, value) pairs.
            output.writeInt(tv.size() - 1);
            for( int i=1, sz = tv.size(); i < sz; i++)
            {
                output.writeInt(tv.getDate(i).getDateValue());
                writeValue(output, tv.getValue(i));
            }
        }
        else
        {
            // Any other type has no tag and is rejected, including TimeOfDay, which the XML form
            // does support.
            throw new IllegalArgumentException( "unsupported value type for serialisation" );
        }
    }

    /**
     * rbTimeZone is used only to format Date values; readValueXml must be given the same zone to
     * read them back.
     */
    public static void writeValueXml ( XMLStreamWriter writer, Object value, TimeZone rbTimeZone ) throws XMLStreamException
    {
        if ( value == null )
            writer.writeEmptyElement("unknown-val");
        else if( value == Uncertain.INSTANCE)
            writer.writeEmptyElement("uncertain-val");
        else if ( value instanceof TemporalValue )
        {
            TemporalValue tv = (TemporalValue) value;
            // The base value is written as a bare value element, and each later entry becomes a
            // change-point element with a date attribute wrapping its value. readValueXml expects
            // exactly this layout.
            writeValueXml( writer, tv.getValue(0), rbTimeZone );
            for ( int i = 1; i < tv.size(); i++)
            {
                writer.writeStartElement("change-point");
                writer.writeAttribute("date", tv.getDate(i).toString());
                writeValueXml( writer, tv.getValue( i ), rbTimeZone);
                writer.writeEndElement();
            }
        }
        else if ( value instanceof Double )
        {
            writer.writeStartElement("number-val");
            // Uses Double.toString, so ten million is written as "1.0E7"; Double.valueOf in
            // readValueXml accepts this form.
            String val = value.toString();
            writer.writeCharacters( val );
            writer.writeEndElement();
        }
        else if ( value instanceof Boolean )
        {
          writer.writeStartElement("boolean-val");
          if ( Boolean.TRUE.equals( value ) )
              writer.writeCharacters("true");
          else
              writer.writeCharacters("false");
          writer.writeEndElement();
        }
        else if ( value instanceof  Date )
        {
            Date dateVal = (Date) value;
            writer.writeStartElement("datetime-val");
            writer.writeCharacters( DateTimeFormatter.formatISO( rbTimeZone, dateVal ) );
            writer.writeEndElement();
        }
        else if ( value instanceof YearMonthDay )
        {
            YearMonthDay ymd = (YearMonthDay)value;
            writer.writeStartElement("date-val");
            writer.writeCharacters(ymd.toString());
            writer.writeEndElement();
        }
        else if ( value instanceof String )
        {
            writer.writeStartElement("text-val");
            writer.writeCharacters( value.toString());
            writer.writeEndElement();
        }
        else if ( value instanceof TimeOfDay )
        {
            TimeOfDay timeOfDay = (TimeOfDay) value;
            writer.writeStartElement("time-val");
            writer.writeCharacters(timeOfDay.toString());
            writer.writeEndElement();
        }
        else
        {
            // value cannot be null here, because null was handled by the first branch.
            throw new IllegalArgumentException( "Unable to write xml for " + value.getClass().toString() );
        }
    }

    public static Object readValue ( DataInput input ) throws IOException
    {
        // The tag is read as 0 to 255 and matched against the constants; any other tag reaches the
        // default branch and raises an IOException.
        int typeCode = ( input.readUnsignedByte() & 0xff );
        switch ( typeCode )
        {
            case UNKNOWN :
                return null;
            case UNCERTAIN:
                return Uncertain.INSTANCE;
            case TRUE :
                return Boolean.TRUE;
            case FALSE :
                return Boolean.FALSE;
            case STRING :
                return input.readUTF();
            case DATE :
                return new Date( input.readLong() );
            case DOUBLE:
                return input.readDouble();
            case TEMPORAL:
                // Mirrors writeValue: base value, then change-point count, then the pairs. A
                // negative count skips the loop, so only the base value remains.
                Object baseValue = readValue(input);
                List<ChangePoint> changePoints = new ArrayList<>();
                int changePointCount = input.readInt();
                for(int i = 0; i < changePointCount; i++)
                {
                    YearMonthDay changeDate = YearMonthDay.fromValue(input.readInt());
                    Object changeValue = readValue(input);
                    changePoints.add( new ChangePoint( changeDate, changeValue));
                }
                return new TemporalValue(baseValue, changePoints);
            case YEARMONTHDAY:
                return YearMonthDay.fromValue( input.readInt());
            default:
                throw new IOException("unrecognised value type in input");
        }
    }

    /**
     * Each value element name is tried in turn. The matching branch reads its text, converts it,
     * and leaves the element before any change points are looked for.
     */
    public static Object readValueXml ( XMLWalker parser, TimeZone rbTimeZone ) throws XMLStreamException
    {
        Object val;
        if( parser.enterElement("unknown-val"))
        {
            val = null;
            parser.leaveElement();
        }
        else if( parser.enterElement( "uncertain-val"))
        {
            val = Uncertain.INSTANCE;
            parser.leaveElement();
        }
        else if ( parser.enterElement("number-val"))
        {
            String numberText = parser.getString();
            try
            {
                // Double.valueOf also accepts "NaN" and "Infinity". Any parse failure is rethrown
                // as an XMLStreamException that quotes the text.
                val = Double.valueOf( numberText );
            }
            catch ( Exception ex )
            {
                throw new XMLStreamException( "Failed to parse '" + numberText + "' as a number in XML", ex );
            }
            parser.leaveElement();
        }
        else if ( parser.enterElement("boolean-val"))
        {
            val = Boolean.FALSE;
            // Only the exact text "true" gives TRUE, so "TRUE" or "1" are read as FALSE.
            if ( parser.getString().equals("true") )
            {
                val = Boolean.TRUE;
            }
            parser.leaveElement();
        }
        else if ( parser.enterElement("date-val"))
        {
            String ymdText = parser.getString();
            try
            {
                val = YearMonthDay.fromString( ymdText );
            }
            catch ( RuntimeException ex )
            {
                throw new XMLStreamException( "Failed to parse '" + ymdText + "' as a YearMonthDay in XML", ex );
            }
            
            parser.leaveElement();
        }
        else if ( parser.enterElement("datetime-val"))
        {
            String dateText = parser.getString();
            try
            {
                // Parses with the same zone the caller passes to writeValueXml for datetime-val
                // elements.
                val = com.oracle.determinations.util.text.DateTimeFormatter.parseISO( rbTimeZone, dateText );
            }
            catch ( IllegalArgumentException ex )
            {
                throw new XMLStreamException( "Failed to parse '" + dateText + "' as a date in XML", ex );
            }
            parser.leaveElement();
        }
        else if ( parser.enterElement("time-val"))
        {
            String timeText = parser.getString();
            try
            {
                val = TimeOfDay.parse( timeText );
            }
            catch ( IllegalArgumentException    ex )
            {
                throw new XMLStreamException( "Failed to parse '" + timeText + "' as a time in XML", ex );
            }
            parser.leaveElement();
        }
        else if ( parser.enterElement("text-val"))
        {
            val = parser.getString();
            parser.leaveElement();
        }
        else
        {
            throw new XMLStreamException( "Unable to read value from XML" );
        }

        // Stays null when no change-point elements follow. In that case the plain value is
        // returned instead of a TemporalValue with no change points.
        List<ChangePoint> changePoints = null;
        while( parser.enterElement( "change-point"))
        {
            if ( changePoints == null )
            {
                changePoints = new ArrayList<>();
            }
            // A malformed date attribute is not caught here, so the failure propagates from
            // YearMonthDay.fromString rather than as an XMLStreamException.
            YearMonthDay changeDate = YearMonthDay.fromString( parser.getAttribute( "date" ) );
            // Reads the value nested inside the change-point element by recursion. leaveElement
            // afterwards closes the change point itself.
            Object changeValue = readValueXml( parser, rbTimeZone );
            changePoints.add( new ChangePoint( changeDate, changeValue ) );
            parser.leaveElement();
        }
        if ( changePoints != null )
        {
            return new TemporalValue( val, changePoints );
        }
        return val;
    }

    /**
     * Null and Uncertain.INSTANCE are not handled and fall through to the
     * IllegalArgumentException, as do temporal values.
     */
    public static String attributeValueToString( final Object value )
    {
        if ( value instanceof String )
        {
            return (String) value;
        }
        else if ( value instanceof Boolean )
        {
            return ( (Boolean) value ).booleanValue() ? "true" : "false";
        }
        else if ( value instanceof Date )
        {
            Date dateVal = (Date) value;
            // Formats in GMT rather than a rulebase zone, which matches parseISOGMT in
            // parseAttributeValue.
            return DateTimeFormatter.formatISOGMT( dateVal );
        }
        else if ( value instanceof TimeOfDay )
        {
            return ( (TimeOfDay) value).toString();
        }
        else if ( value instanceof YearMonthDay )
        {
            return ( (YearMonthDay) value).toString();
        }
        else if ( value instanceof Number )
        {
            return value.toString();
        }
        else
            throw new IllegalArgumentException( "Unsupported value type" );
    }

    //-------------------------------------------------------------------------
    //  Static Utilities
    //-------------------------------------------------------------------------
    /**
     * Deserialise an attribute value from a string.
     *
     * @param type the serialised value is not self describing, the original type was given by this value
     *
     * @param valueStr the value string
     *
     * @return the deserialised value
     */
    public static Object parseAttributeValue ( byte type, String valueStr)
    {
        // type is an AttributeType code, not one of the tag constants above, because the string
        // form carries no tag.
        if ( type == AttributeType.TEXT )
        {
            return valueStr;
        }
        else if ( type == AttributeType.BOOLEAN )
        {
            // Matching is exact and case-sensitive: "True" and "1" are rejected.
            if ( valueStr.equals( "true" ) )
                return Boolean.TRUE;
            if ( valueStr.equals( "false" ) )
                return Boolean.FALSE;

            throw new IllegalArgumentException( "Unrecognised value for a boolean type" );
        }
        else if( type == AttributeType.DATE )
        {
            return YearMonthDay.fromString(valueStr);
        }
        else if ( type == AttributeType.DATETIME )
        {
            return DateTimeFormatter.parseISOGMT( valueStr );
        }
        else if ( type == AttributeType.TIME_OF_DAY )
        {
            return TimeOfDay.parse( valueStr );
        }
        else if ( type == AttributeType.NUMBER   ||
                  type == AttributeType.CURRENCY   ||
                  type == AttributeType.NUMBER_OR_CURRENCY  )
        {
            // Number, currency and number-or-currency values all parse to the same representation.
            return DoublePrecisionFormatter.CANONICAL_ROUNDED.parse( valueStr );
        }
        else
            throw new IllegalArgumentException( "Unsupported/unrecognised value type" );
    }

    //-------------------------------------------------------------------------
    //  Private Constructor to prevent instantiation
    //-------------------------------------------------------------------------
    private ValueSerialization()
    {
        ;
    }

}
