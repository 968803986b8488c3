/*
 * Moves a Session between external formats. XML import and export go through StAX readers and
 * writers, and the Session itself parses or produces the data. JSON export walks the global entity
 * instance recursively. Stream-layer failures are rethrown as XMLIOException with the original
 * cause attached. toJsonValue converts one attribute value, and writeInstanceJSON applies it to
 * every public attribute while descending through containment relationships.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.xds.XMLIOException;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Static methods for importing and exporting <code>Session</code> objects
 */
public final class SessionUtils
{
	
	/**
	 * Key for a temporal value's first value; each later change point uses its converted date text
	 * as the key instead.
	 */
	public static final String JsonValueProperty = "value";
	/**
	 * Key holding the identifier of each contained instance nested inside a containment
	 * relationship's array.
	 */
	public static final String JsonIdProperty = "@id";
	
	private SessionUtils()
	{
	}
	
	/**
	 * The caller owns the Reader: it is only wrapped and handed to the session, never closed here.
	 */
	public static void importSession(Session session, Reader xmlReader) throws IOException {
		try {
			XMLStreamReader xmlStreamReader = XMLStreamUtils.createReader(xmlReader);
			session.importSessionData(xmlStreamReader);
		} catch (XMLStreamException e) {
			throw new XMLIOException(e.getMessage(), e);
		}
	}
	
	public static void importSession(Session session, File xmlFile) throws IOException
	{
		// The file is decoded as UTF-8 and closed in the finally block even when parsing fails; an
		// error from close is swallowed so it cannot replace the original exception.
		FileInputStream fis = new FileInputStream(xmlFile);
		try {
			XMLStreamReader xmlStreamReader = XMLStreamUtils.createReader(fis, "utf-8");
			session.importSessionData(xmlStreamReader);
		} catch (XMLStreamException e) {
			throw new XMLIOException(e.getMessage(), e);
		}
		finally
		{
			try { fis.close(); } catch(IOException ignored) {}
		}
	}

	/**
	 * Writes the non-verbose form and ignores any failure while closing the file.
	 */
	public static void exportSession(Session session, File file) throws IOException
	{
		XMLOutputFactory xof = XMLOutputFactory.newInstance();		
		FileOutputStream fos = new FileOutputStream(file);
		try {
			
			XMLStreamWriter xsw = xof.createXMLStreamWriter(fos, "utf-8");
			session.exportSessionData(xsw, false);
			
		} catch (XMLStreamException e) {
			throw new XMLIOException(e.getMessage(), e);
		}
		finally
		{
			try { fos.close(); } catch(IOException ignored) {}
		}
	}
	
	public static void exportSession(Session session, File file, boolean verbose) throws IOException
	{
		XMLOutputFactory xof = XMLOutputFactory.newInstance();		
		FileOutputStream fos = new FileOutputStream(file);
		try {
			XMLStreamWriter xsw = xof.createXMLStreamWriter(fos, "utf-8");
			session.exportSessionData(xsw, verbose);
		} catch (XMLStreamException e) {
			throw new XMLIOException(e.getMessage(), e);
		}
		finally
		{
			// Unlike the non-verbose file overload, an IOException from close propagates to the
			// caller.
			fos.close();
		}
	}
	
	/**
	 * The Writer stays open after export; closing it is left to the caller.
	 */
	public static void exportSession(Session session, Writer xmlWriter) throws IOException
	{
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		
		try {
			XMLStreamWriter xsw = xof.createXMLStreamWriter(xmlWriter);
			session.exportSessionData(xsw, false);
			
		} catch (XMLStreamException e) {
			throw new XMLIOException(e.getMessage(), e);
		}
	}
	
	public static void exportSession(Session session, Writer xmlWriter, boolean verbose) throws IOException
	{
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		
		try {
			XMLStreamWriter xsw = xof.createXMLStreamWriter(xmlWriter);
			session.exportSessionData(xsw, verbose);
			
		} catch (XMLStreamException e) {
			throw new XMLIOException(e.getMessage(), e);
		}
	}

	/**
	 * A null value gives null and Uncertain gives an empty JSONObject, whatever the type. Other
	 * values must match attributeType or an IllegalArgumentException is raised, as it is for an
	 * unlisted type.
	 */
	public static Object toJsonValue(byte attributeType, Object value, TimeZone timeZone, boolean writeTimeZone)
	{
		if( value == null )
			return null;
		if( value == Uncertain.INSTANCE )
			return new JSONObject();
		if( value instanceof TemporalValue )
		{
			JSONObject result = new JSONObject();
			TemporalValue tv = (TemporalValue)value;
			// Index 0 holds the value before the first change point, so a TemporalValue of size 3
			// yields an object with "value": v0 plus d1: v1 and d2: v2, where d1 and d2 are the
			// converted change dates.
			result.put(JsonValueProperty, toJsonValue(attributeType, tv.getValue(0), timeZone, writeTimeZone));
			// change points are keyed by their ISO date
			for(int i = 1; i < tv.size(); i++)
				result.put(String.valueOf(toJsonValue((byte) 16, tv.getDate(i), timeZone, writeTimeZone)), toJsonValue(attributeType, tv.getValue(i), timeZone, writeTimeZone));
			return result;
		}
		switch(attributeType)
		{
		case AttributeType.BOOLEAN:
			if( false == (value instanceof Boolean) )
				throw new IllegalArgumentException("Expected Boolean value");
			return value;
		case AttributeType.NUMBER:
		case AttributeType.CURRENCY:
			// There is no instanceof check here, so a value that is not a Double fails the cast
			// with ClassCastException.
			return (Double)value;
		case AttributeType.TEXT:
			if( false == (value instanceof String) )
				throw new IllegalArgumentException("Expected String value");
			return value;
		case AttributeType.DATE:
			if( false == (value instanceof YearMonthDay) )
				throw new IllegalArgumentException("Expected YearMonthDay value");
			return YearMonthDayFormatter.ISO_FORMATTER.format((YearMonthDay)value);
		case AttributeType.TIME_OF_DAY:
			if( false == (value instanceof TimeOfDay) )
				throw new IllegalArgumentException("Expected TimeOfDay value");
			return ((TimeOfDay)value).toString();
		case AttributeType.DATETIME:
			if( false == (value instanceof Date) )
				throw new IllegalArgumentException("Expected Date value");
			// The XXX pattern adds the zone offset; either way the time is rendered in the
			// supplied timeZone.
			String format = writeTimeZone ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss";
			return DateTimeFormatter.format(format, timeZone, Locale.US, ((Date)value));
		}
		throw new IllegalArgumentException("Unsupported data type: " + AttributeType.toString(attributeType));
	}
	
	/**
	 * Writes members into a JSON object that the caller has already opened and will close.
	 */
	private static void writeInstanceJSON(JSONWriter writer, EntityInstance instance, TimeZone timeZone, boolean writeTimeZone, boolean includeAttachments)
	{
		final Entity entity = instance.getEntity();
		for(Attribute attr : entity.getAttributes())
		{
			// Attributes with no public name or an unknown value are left out, not written as
			// null.
			if( attr.hasPublicName() && !attr.isUnknown(instance) )
			{
				writer.key(attr.getName());
				writer.value(toJsonValue(attr.getValueType(), attr.getValue(instance), timeZone, writeTimeZone));
			}
		}		
		if( includeAttachments )
		{
			for(UploadGroup group : entity.getUploadGroups())
			{
				List<UploadFile> files = group.getFiles(instance);
				// A null list writes no key; a non-null list, even an empty one, writes an array
				// of name/data objects with the data Base64-encoded.
				if( files != null )
				{
					writer.key(group.getName()).array();
					for(UploadFile f : files)
					{
						writer.object();
						writer.key("name").value(f.getFileName());
						writer.key("data").value(Base64.encodeToString(f.getData()));
						writer.endObject();
					}
					writer.endArray();
				}
			}
		}
		for(Relationship relationship : entity.getRelationships())
		{
			if( relationship.isPrimaryDirection() && relationship.hasPublicName() )
			{
				List<EntityInstance> targets = relationship.getKnownTargets(instance);
				// A relationship known to have no targets still gives an empty array; an unknown
				// one with no known targets is omitted.
				if( relationship.isKnown(instance) || targets.size() > 0 )
				{
					writer.key(relationship.getName()).array();
					// Contained targets are written inline through recursion; other targets appear
					// only as identifiers.
					if( relationship.isContainmentRelationship() )
					{
						for(EntityInstance target : relationship.getKnownTargets(instance))
						{
							writer.object();
							writer.key(JsonIdProperty);
							writer.value(target.getIdentifier());
							writeInstanceJSON(writer, target, timeZone, writeTimeZone, includeAttachments);
							writer.endObject();
						}
					}
					else
					{
						for(EntityInstance target : relationship.getKnownTargets(instance))
							writer.value(target.getIdentifier());
					}
					writer.endArray();
				}
			}
		}
	}
	
	/**
	 * Wraps the global instance's members in one JSON object, so the writer must be at a point
	 * where a value is allowed.
	 */
	public static void exportSessionJSON(JSONWriter writer, Session session, TimeZone timeZone, boolean writeTimeZone, boolean includeAttachments)
	{
		writer.object();
		JSONObject result = new JSONObject();
		writeInstanceJSON(writer, session.getGlobalEntityInstance(), timeZone, writeTimeZone, includeAttachments);
		writer.endObject();
	}

}
