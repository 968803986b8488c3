package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports a session to XML
 */
public final class SessionExporter
{
	/**
	 * The default XML namespace for the 10.2 version of the XDS.
	 *
	 * @see SessionExporter
	 * @see SessionImporter
	 */
	public static final String DEFAULT_NAMESPACE = "http://oracle.com/determinations/engine/sessiondata/10.2";

	/**
	 * Instantiate an exporter which only exports sharable attributes
	 */
	public SessionExporter()
	{
		// Same behaviour as SessionExporter(false).
		m_Filter = DefaultExportFilter.INSTANCE;
	}

	/**
	 * Create an exporter with a verbosity flag.
	 * 
	 * @param   verbose  if <code><strong>true</strong></code> then all attributes will be exported. If <code><strong>false</strong></code> then 
	 *                   only attributes which are marked as shared will be exported.
	 */
	public SessionExporter( final boolean verbose )
	{
		/*
		 * Depending on mode select the correct filter
		 */
		if (verbose)
		{
			/*
			 * Verbose mode we export everything
			 */
			m_Filter = VerboseExportFilter.INSTANCE;
		}
		else
		{
			/*
			 * Otherwise export only shared stuff
			 */
			m_Filter = DefaultExportFilter.INSTANCE;
		}

	}

	/**
	 * Create an instance of an exporter with a custom filter.
	 * 
	 * @param   exportFilter  an object instance which implements the {@link SessionExportFilter} interface.
	 */
	public SessionExporter( final SessionExportFilter exportFilter )
	{
		/*
		 * Check for error case
		 */
		if (exportFilter==null)
		{
			// A null filter is rejected here rather than failing on the first accept call partway
			// through a document.
			throw new NullPointerException("Filter cannot be null");
		}

		//record the filter instance for future use
		m_Filter = exportFilter;
	}

	/**
	 * Write a session as an XML stream.
	 * 
	 * @param   writer   the writer to send the output to.
	 * @param   session   the session containing the data to serialize as XML.
	 * @throws XMLStreamException any underlying writer exceptions.
	 */
	public void writeSessionData( final XMLStreamWriter writer, final Session session ) throws XMLStreamException
	{
		/*
		 * Start off by writing the header and root element 
		 */
		writer.writeStartDocument();
		// setDefaultNamespace must come before writeStartElement so the root element is bound to
		// DEFAULT_NAMESPACE; it only binds the prefix in the writer's context and emits nothing
		// itself.
		writer.setDefaultNamespace(DEFAULT_NAMESPACE);
		writer.writeStartElement("session-data");
		// This writes the xmlns declaration on session-data, and it must follow writeStartElement.
		// Without it a non-repairing writer leaves the output undeclared.
		writer.writeNamespace("", DEFAULT_NAMESPACE);

		/*
		 * Now access the global entity instance data
		 */
		final EntityInstance globalEI = session.getGlobalEntityInstance();
		// The global entity's name becomes the root id, which the importer requires to equal its
		// rulebase's global entity name.
		final Entity global = globalEI.getEntity();

		/*
		 * Start a serialisation of a global entity
		 *
		 * Note that we write out the entity here despite the limitation that there can only be ONE global entity instance
		 * This is to "look" like a proper entity
		 */
		writer.writeStartElement("entity");

		/*
		 * Write out name of the global entity
		 */
		writer.writeAttribute("id", global.getName());

		/*
		 * Write out the global entity level itself
		 */
		writeEntityInstance( writer, global, globalEI, m_Filter, false );

		/*
		 * Finish off as we are done here
		 */
		writer.writeEndElement();

		writer.writeEndElement();

		// Closes any elements still open and ends the document; flush then pushes buffered output.
		writer.writeEndDocument();

		/*
		 * Ensure it is written
		 */
		writer.flush();

	}

	/**
	 * Writes an instance to xml
	 * 
	 * @param   writer          the writer to send the output to
	 * @param   entity          the entity containing the data to serialize as XML
	 * @param   instance        the instance to export
	 * @param   filter          the filter which determines what is exported
	 * @param   includeAttrText if set to <code><strong>true</strong></code> then exports raw attribute text.
	 * @throws XMLStreamException any underlying errors raised by writer
	 */
	public static void writeEntityInstance( final XMLStreamWriter writer, final Entity entity, final EntityInstance instance, final SessionExportFilter filter, final boolean includeAttrText ) throws XMLStreamException
	{
		writer.writeStartElement("instance");
		// The importer keys instances by this id within each entity, so two instances of one
		// entity with the same name collide when read back.
		writer.writeAttribute("id", instance.getName() );

		final List<Attribute> attributes = entity.getAttributes();
		for ( int i = 0; i < attributes.size(); i++ )
		{
			//grab attribute
			final Attribute attr = attributes.get(i);

			//check if ok to export
			if (filter.accept(instance, attr))
			{
				//get value
				final Object o = attr.getValue( instance );

				//get type
				final byte type = attr.getValueType();

				//write start element
				writer.writeStartElement( "attribute" );
				writer.writeAttribute( "id", attr.getName() );
				writer.writeAttribute( "type", AttributeType.toString( type ) );
				// The importer skips any attribute marked inferred="true", so inferred values are
				// exported but never read back in.
				writer.writeAttribute("inferred", attr.isInferred(instance) ? "true" : "false");
				if( includeAttrText == true ) {
					// Written only on request; the importer never reads it.
					writer.writeAttribute("attribute-text", attr.getRawText(instance, SentenceForm.BASIC ) );
				}

				//write the attribute value
				if ( o instanceof TemporalValue )
				{
					//convert to temporal value so we can extract change points
					final TemporalValue tv = ( (TemporalValue) o );

					/*
					 * The initial value is written first.
					 */
					writeObjectValue(writer, type, tv.getValue(0), attr);

					/*
					 * For a temporal value we have a number of change points.
					 */
					writeChangePoints(writer, type, tv, attr);

				}
				else
				{
					writeObjectValue(writer, type, o, attr);
				}

				writer.writeEndElement();
			}//end if

		}// end for

		/*
		 * Write all relationships of this entity type
		 */
		final List<Relationship> relationships = entity.getRelationships();
		// Containment relationships are never written here, whatever the filter says; only
		// non-containment relationships the filter accepts are exported. Contained instances are
		// written as nested entity elements instead.
		for ( int i = 0; i < relationships.size(); i++ )
		{
			//grab rel
			final Relationship rel = relationships.get(i);

			//check if relationsip is shareable
			if (!(rel.isContainmentRelationship() == false && filter.accept(instance, rel)))
				continue; // if we cannot export then we skip

			//write the relationship definition
			writer.writeStartElement( "relationship");
			writer.writeAttribute( "id", rel.getName());
			// The importer skips the relationship's data unless both known and user-set are true.
			writer.writeAttribute("known", rel.isKnown(instance) ? "true":"false");
			writer.writeAttribute("user-set", rel.isUserSet(instance) ? "true":"false");

			/*
			 * Write definite (or known) target part
			 */
			writer.writeStartElement("known-targets");
			// known-targets is written even when the list is empty.
			final List<EntityInstance> knownTargets = rel.getKnownTargets(instance);
			for ( int j = 0; j < knownTargets.size(); j++ )
			{
				//get target
				final EntityInstance targetEI = knownTargets.get(j);

				//serialise it
				writer.writeStartElement("target");
				// The importer reads only instance-id and looks it up under the relationship's own
				// target entity.
				writer.writeAttribute( "entity-id", rel.getTargetEntity().getName());
				writer.writeAttribute( "instance-id", targetEI.getName());
				writer.writeEndElement();

			}//end for
			writer.writeEndElement();

			/*
			 * Write not known targets (only present when currently "not known")
			 */
			if (rel.isKnown(instance)==false)
			{
				// Written only for relationships that are not known; the importer skips these
				// targets.
				writer.writeStartElement("known-not-targets");
				final List<EntityInstance> knownNotTargets = rel.getKnownNotTargets(instance);
				for ( int j = 0; j < knownNotTargets.size(); j++ )
				{
					final EntityInstance targetEI = knownNotTargets.get(j);

					//serialise it
					writer.writeStartElement("target");
					writer.writeAttribute( "entity-id", rel.getTargetEntity().getName());
					writer.writeAttribute( "instance-id", targetEI.getName());
					writer.writeEndElement();
				}//end for
				writer.writeEndElement();
			}

			writer.writeEndElement();

		}//end for

		/*
		 * Next serialise the child entities
		 */
		final List<Entity> childEntities = entity.getChildEntities();
		// Each accepted child entity is nested inside this instance element, one entity element
		// per child entity.
		for ( int i = 0; i < childEntities.size(); i++ )
		{
			final Entity childEnt = childEntities.get(i);

			/*
			 * If entity name not shared move on
			 */
			if(!filter.accept(instance, childEnt))
				continue; //if ent cannot be included then skip it

			/*
			 * Otherwise serialise it
			 */
			writeChildEntity( writer, childEnt, instance, filter );
		}

		// Closes the instance element opened above, so all attributes, relationships and child
		// entities must already be written.
		writer.writeEndElement();
	}

	/**
	 * Serialises a child entity
	 *
	 * @param   writer			The writer which will be used for the output.
	 * @param   ent				The entity which will be exported.
	 * @param   parentEI			The parent entity instance for which children are serialised.
	 * @param   filter			The filter used to determine whether instance and attribute data must be exported.
	 * 
	 * @throws XMLStreamException any underlying errors raised by writer
	 */
	public static void writeChildEntity( final XMLStreamWriter writer, final Entity ent, final EntityInstance parentEI, final SessionExportFilter filter ) throws XMLStreamException
	{
		/*
		 * Serialise the child ent
		 */

		writer.writeStartElement("entity");
		writer.writeAttribute("id", ent.getName());
		// The completeness flag belongs to the parent instance, not to the child entity.
		writer.writeAttribute("complete", parentEI.isContainmentComplete(ent)?"true":"false");
		writer.writeAttribute("inferred", ent.isInferred() ? "true" : "false");

		/*
		 * Next serialise the child instances
		 */
		final List<EntityInstance> children = parentEI.getChildren(ent);
		// With no children an empty entity element is still written so its complete flag is kept.
		for ( int i = 0; i < children.size(); i++ )
		{
			final EntityInstance childEI = children.get(i);

			// Child instances never get attribute text, whatever the caller passed to the
			// enclosing writeEntityInstance; recursion depth follows the containment hierarchy.
			writeEntityInstance(writer, ent, childEI, filter, false);

		}

		writer.writeEndElement();

	}

	/**
	 * Serialise the change points from a temporal value.
	 * 
	 * @param   writer   the writer used to write the data.
	 * @param   type     the type of the temporal value.
	 * @param   tv   	 the temporal value which will hold the data.
	 * @param   attr      the attribute owning the value.
	 * @throws XMLStreamException any underling writer errors
	 */
	public static void writeChangePoints(final XMLStreamWriter writer, final byte type, final TemporalValue tv, final Attribute attr) throws XMLStreamException
	{
		/*
		 * Iterate over each change point inside the temporal value
		 * and export each
		 */
		for (int i = 1; i < tv.size(); i++)
		{
			/* Start the change point element */
			writer.writeStartElement("change-point");

			/* Write the date of the change point */
			writer.writeAttribute("date", tv.getDate(i).toString() );

			/* Write the object value */
			writeObjectValue(writer,type,tv.getValue(i),attr);

			// The loop starts at index 1 because index 0 was already written as the initial value
			// before this call, so a temporal value of size 1 writes no change-point elements.
			writer.writeEndElement();

		}//end for
	}

	/**
	 * Serialize the given primitive value as an XML fragment.
	 * 
	 * @param   writer   the writer used to write the object value.
	 * @param   type     the type of the primitive value.
	 * @param   obj      the value to write.
	 * @param   attr  	 the attribute of the object value.
	 * @throws XMLStreamException any underling writer errors
	 */
	public static void writeObjectValue( final XMLStreamWriter writer, final byte type, final Object obj, final Attribute attr ) throws XMLStreamException
	{

		// Null is tested first because every instanceof test below fails for null and the final
		// branch would then fail on obj.getClass().
		if (obj == null)
		{
			/*
			 * Export unknown value
			 */
			writer.writeEmptyElement("unknown-val");
		}
		else if (obj == Uncertain.INSTANCE)
		{
			/*
			 * Export uncertain value
			 */
			writer.writeEmptyElement("uncertain-val");
		}
		else if (obj instanceof Double)
		{
			/*
			 * Export a number or currency element with a text value
			 */
			if ( type == AttributeType.CURRENCY )
			{
				// The importer reads currency-val and number-val back as the same Double, so only
				// the element name keeps the distinction.
				writer.writeStartElement ("currency-val" );
			}
			else
			{
				writer.writeStartElement("number-val");
			}

			// The text must be accepted by Double.valueOf, which is how the importer reads it
			// back.
			writer.writeCharacters( DoublePrecisionFormatter.CANONICAL_ROUNDED.format((Double)obj));

			writer.writeEndElement();
		}
		else if (obj instanceof Boolean)
		{
			/*
			 * Export a boolean value extracting the tru/false out
			 */
			writer.writeStartElement ("boolean-val" );

			// Gives "true" or "false"; the importer treats only "true" (any case) as true.
			writer.writeCharacters( ((Boolean) obj).toString());

			writer.writeEndElement();
		}
		else if (obj instanceof YearMonthDay)
		{
			/*
			 * Export a date-val with the date text
			 */
			YearMonthDay ymd= (YearMonthDay)obj;

			writer.writeStartElement ("date-val");

			writer.writeCharacters( ymd.toString());

			writer.writeEndElement();
		}
		else if ( obj instanceof Date )
		{

			Date dateVal = (Date)obj;

			// only datetime attributes may hold a Date
			if (type == AttributeType.DATETIME)
			{
				writer.writeStartElement  ("datetime-val");

				// The importer parses this first as GMT and falls back to the rulebase time zone
				// only if that fails.
				writer.writeCharacters( DateTimeFormatter.formatISOGMT(dateVal));

				writer.writeEndElement();
			}
			else
			{
				// Throwing here leaves a partly written document in the writer; nothing already
				// written is rolled back.
				throw new RuntimeException( "Expecting a YearMonthDay for a Date attribute." );
			}
		}
		else if (obj instanceof String)
		{
			/*
			 * Export a text value
			 */
			writer.writeStartElement( "text-val" );

			// writeCharacters escapes markup characters in the text.
			writer.writeCharacters( obj.toString());

			writer.writeEndElement();
		}
		else if (obj instanceof TimeOfDay)
		{
			/*
			 * Export as a time only
			 */
			final TimeOfDay timeOfDay = (TimeOfDay)obj;

			writer.writeStartElement( "time-val" );

			writer.writeCharacters( timeOfDay.toString());

			writer.writeEndElement();

		}

		else
		{
			// Any value type not handled above aborts the export the same way, with earlier output
			// left in the stream.
			throw new RuntimeException("Unable to write xml for " + obj.getClass().toString());
		}//end if

	}

	/**
	 * Filter used to filter xml export of entity and attributes.
	 *
	 */
	private final SessionExportFilter m_Filter;
}
