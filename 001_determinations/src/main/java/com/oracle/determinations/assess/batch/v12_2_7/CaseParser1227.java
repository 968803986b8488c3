package com.oracle.determinations.assess.batch.v12_2_7;

import com.oracle.determinations.assess.batch.BatchCase;
import com.oracle.determinations.assess.batch.CaseParser;
import com.oracle.determinations.assess.batch.event.BatchAttributeReadErrorEvent;
import com.oracle.determinations.assess.batch.event.BatchEntityReadErrorEvent;
import com.oracle.determinations.assess.batch.event.BatchPropertyReadErrorEvent;
import com.oracle.determinations.assess.batch.event.BatchRelationshipReadErrorEvent;
import com.oracle.determinations.assess.data.AssessData;
import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.assess.exception.AssessRequestException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWalkerException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implementation of the {@link CaseParser} interface.
 */
public class CaseParser1227 implements CaseParser {

	/**
	 * {@inheritDoc}
	 * 
	 * @param jsonWalker
	 *            the JSON walker to read the case data from
	 * @param rulebase
	 *            the rulebase to parse the case data against
	 * @param timeZone
	 *            the time zone to use for parsing date/time values
	 * @return the BatchCase instance generated from the case data
	 */
	@Override
	public BatchCase parseCase(JSONWalker jsonWalker, Rulebase rulebase, TimeZone timeZone) {
		BatchCase batchCase = new BatchCase();
		// A case without '@id' as its first property is still returned, with empty input data and
		// an error, so the batch goes on to the next case. The rest of the object is skipped so
		// that read() can leave it.
		if (!jsonWalker.enterProperty("@id")) {
			batchCase.setInputData(new AssessData());
			batchCase.addErrorEvent(new BatchEntityReadErrorEvent("global", null, "The first property of the instance must be '@id'"));
			jsonWalker.skipObjectContent();
			return batchCase;
		}
		try {
			batchCase.setId(jsonWalker.getValue());
			jsonWalker.leaveProperty();
		} catch (JSONWalkerException ex) {
			// The value of the id property cannot be parsed.
			batchCase.setInputData(new AssessData());
			batchCase.addErrorEvent(new BatchPropertyReadErrorEvent("global", null, "@id", ex.getMessage()));
			jsonWalker.skipPropertyContent();
			jsonWalker.leaveProperty();
			jsonWalker.skipObjectContent();
			return batchCase;
		}
		// The global instance takes the case id as its own id.
		AssessEntityInstance globalInstance = new AssessEntityInstance("global", batchCase.getId());
		batchCase.setInputData(new AssessData(globalInstance));
		parseInstanceContent(batchCase, jsonWalker, rulebase, globalInstance, batchCase.getId(), timeZone);
		return batchCase;
	}

	/**
	 * Parses an entity instance present in the case data.
	 * 
	 * @param batchCase
	 *            the case object that is being populated while the case data is
	 *            being parsed
	 * @param jsonWalker
	 *            the JSON walker reading the case data
	 * @param rulebase
	 *            the rulebase to parse the case data against
	 * @param instance
	 *            the current instance being populated
	 * @param instanceId
	 *            the id of the current instance
	 * @param timeZone
	 *            the time zone to use for parsing date/time values
	 */
	private static void parseInstanceContent(BatchCase batchCase, JSONWalker jsonWalker, Rulebase rulebase, AssessEntityInstance instance, Object instanceId,
			TimeZone timeZone) {
		String entityName = instance.getIdentifier().getEntityId();
		Entity entity = rulebase.getEntity(entityName);
		if (entity == null) {
			batchCase.addErrorEvent(new BatchEntityReadErrorEvent(entityName, instanceId, "Entity does not exist in the target project"));
			return;
		}
		String propertyName = null;
		// Properties may come in any order. Each name is matched against attributes first, so an
		// attribute wins over a relationship of the same name. Unknown names are reported and
		// skipped without stopping the instance.
		while ((propertyName = jsonWalker.enterProperty()) != null) {
			Attribute attribute = entity.getAttribute(propertyName);
			if (attribute != null) {
				parseAttribute(batchCase, jsonWalker, instance, attribute, timeZone);
				jsonWalker.leaveProperty();
				continue;
			}
			Relationship relationship = entity.getRelationship(propertyName);
			if (relationship != null) {
				parseRelationship(batchCase, jsonWalker, rulebase, instance, relationship, timeZone);
				jsonWalker.leaveProperty();
				continue;
			}
			batchCase.addErrorEvent(
					new BatchPropertyReadErrorEvent(entityName, instanceId, propertyName, "Property does not match the name of an attribute or relationship in the entity"));
			jsonWalker.skipPropertyContent();
			jsonWalker.leaveProperty();
		}
	}

	/**
	 * Parses an attribute present in the case data.
	 * 
	 * @param batchCase
	 *            the case object that is being populated while the case data is
	 *            being parsed
	 * @param jsonWalker
	 *            the JSON walker reading the case data
	 * @param instance
	 *            the current instance being populated
	 * @param attribute
	 *            the current attribute being populated
	 * @param timeZone
	 *            the time zone to use for parsing date/time values
	 */
	private static void parseAttribute(BatchCase batchCase, JSONWalker jsonWalker, AssessEntityInstance instance, Attribute attribute, TimeZone timeZone) {
		try {
			// Requests can set uncertain value properties at the top level - currently only 1 extra level is supported
			instance.addAttribute(attribute.getName(), parseAttributeValue(jsonWalker, attribute, timeZone, 1));
		} catch (AssessRequestException ex) {
			// A failed attribute is recorded as an error and is not added to the instance. Parsing
			// continues with the next property.
			batchCase.addErrorEvent(new BatchAttributeReadErrorEvent(instance, attribute, ex.getMessage()));
		}
	}

	/**
	 * Parses an attribute present in the case data.
	 * 
	 * @param jsonWalker
	 *            the JSON walker reading the case data
	 * @param attribute
	 *            the current attribute being populated
	 * @param timeZone
	 *            the time zone to use for parsing date/time values
	 * @param recursiveLevelsPermitted
	 *            the number levels of recursion into the objects that have been
	 *            parsed so far that are allowed, within this method
	 * @return the object generated from the attribute value
	 */
	private static Object parseAttributeValue(JSONWalker jsonWalker, Attribute attribute, TimeZone timeZone, int recursiveLevelsPermitted) {
		// Requests can pass a single value or a list of change points - currently only 1 extra level is supported
		if (jsonWalker.hasArray()) {
			// Arrays are never valid attribute values, at any level. The content is skipped so the
			// caller's leaveProperty still lines up.
			jsonWalker.skipPropertyContent();
			throw new AssessRequestException("Attribute value cannot be an array");
		}
		if (jsonWalker.hasObject()) {
			jsonWalker.enterObject();
			String propertyName = jsonWalker.enterProperty();
			// The empty object is checked before the depth limit, so {} is accepted as uncertain
			// at any level.
			if (propertyName == null) {
				jsonWalker.leaveObject();
				// Empty object represents an uncertain value
				return Uncertain.INSTANCE;
			}
			// At recursiveLevelsPermitted 0 only a scalar or an empty object is accepted. So
			// {"value": {"value": 1}} fails here, while {"value": {}} yields a temporal value
			// whose base value is uncertain.
			if (recursiveLevelsPermitted < 1) {
				// The nested parsing rules only support one explicit level of encoding for anything more complex will be invalid - generate an error
				jsonWalker.skipPropertyContent();
				jsonWalker.leaveProperty();
				jsonWalker.skipObjectContent();
				jsonWalker.leaveObject();
				throw new AssessRequestException("Expected value or empty object in attribute value, but found complex object");
			}
			// The base value must come first. Change points may only follow it.
			if (!propertyName.equals("value")) {
				jsonWalker.skipPropertyContent();
				jsonWalker.leaveProperty();
				jsonWalker.skipObjectContent();
				jsonWalker.leaveObject();
				throw new AssessRequestException("Expected first property of attribute object to be 'value' but found '" + propertyName + "'");
			}
			// The base value and every change point value are parsed one level down, which limits
			// nesting to a single object layer.
			Object value;
			try {
				value = parseAttributeValue(jsonWalker, attribute, timeZone, recursiveLevelsPermitted - 1);
			} catch (Exception ex) {
				jsonWalker.leaveProperty();
				jsonWalker.skipObjectContent();
				jsonWalker.leaveObject();
				throw new AssessRequestException(ex.getMessage());
			}
			jsonWalker.leaveProperty();
			List<ChangePoint> cpList = new ArrayList<>();
			while ((propertyName = jsonWalker.enterProperty()) != null) {
				YearMonthDay cpDate = null;
				try {
					// Change point property names are dates
					cpDate = (YearMonthDay) parseValue(AttributeType.DATE, propertyName, timeZone);
				} catch (IllegalArgumentException ex) {
					jsonWalker.skipPropertyContent();
					jsonWalker.leaveProperty();
					jsonWalker.skipObjectContent();
					jsonWalker.leaveObject();
					throw new AssessRequestException("Cannot parse change point date. " + ex.getMessage());
				}
				try {
					Object cpValue = parseAttributeValue(jsonWalker, attribute, timeZone, recursiveLevelsPermitted - 1);
					cpList.add(new ChangePoint(cpDate, cpValue));
				} catch (Exception ex) {
					jsonWalker.leaveProperty();
					jsonWalker.skipObjectContent();
					jsonWalker.leaveObject();
					throw new AssessRequestException(ex.getMessage());
				}
				jsonWalker.leaveProperty();
			}
			// Change points keep their request order. An object holding only "value" gives a
			// temporal value with an empty change point list.
			jsonWalker.leaveObject();
			return new TemporalValue(value, cpList);
		} else {
			// No recursive parsing required - just treat it as a regular value
			try {
				// Scalars are converted by the attribute's declared value type. A parse failure
				// becomes an AssessRequestException so it is reported against the attribute rather
				// than ending the case.
				return parseValue(attribute.getValueType(), jsonWalker.getValue(), timeZone);
			} catch (IllegalArgumentException ex) {
				throw new AssessRequestException("Cannot parse attribute value: " + ex.getMessage());
			}
		}
	}

	/**
	 * Parses a relationship present in the case data.
	 * 
	 * @param batchCase
	 *            the case object that is being populated while the case data is
	 *            being parsed
	 * @param jsonWalker
	 *            the JSON walker reading the case data
	 * @param rulebase
	 *            the rulebase to parse the case data against
	 * @param sourceInstance
	 *            the owner of the relationship instance
	 * @param relationship
	 *            the relationship being parsed
	 * @param timeZone
	 *            the time zone to use for parsing date/time values
	 */
	private static void parseRelationship(BatchCase batchCase, JSONWalker jsonWalker, Rulebase rulebase, AssessEntityInstance sourceInstance,
			Relationship relationship, TimeZone timeZone) {
		if (relationship.isContainmentRelationship()) {
			parseContainmentRelationship(batchCase, jsonWalker, rulebase, sourceInstance, relationship, timeZone);
		} else {
			parseReferenceRelationship(batchCase, jsonWalker, rulebase, sourceInstance, relationship, timeZone);
		}
	}

	/**
	 * Parses a reference relationship present in the case data.
	 * 
	 * @param batchCase
	 *            the case object that is being populated while the case data is
	 *            being parsed
	 * @param jsonWalker
	 *            the JSON walker reading the case data
	 * @param rulebase
	 *            the rulebase to parse the case data against
	 * @param sourceInstance
	 *            the owner of the relationship instance
	 * @param relationship
	 *            the relationship being parsed
	 * @param timeZone
	 *            the time zone to use for parsing date/time values
	 */
	private static void parseReferenceRelationship(BatchCase batchCase, JSONWalker jsonWalker, Rulebase rulebase, AssessEntityInstance sourceInstance,
			Relationship relationship, TimeZone timeZone) {
		// A JSON null sets the relationship with a null target list. Any other scalar is reported
		// and leaves the relationship unset.
		if (jsonWalker.hasValue()) {
			Object value = jsonWalker.getValue();
			if (value != null) {
				// We expect null value or array, but a single reference value is being provided - generate an error
				batchCase.addErrorEvent(
						new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "Expected null value or array, but found value '" + value + "'"));
			} else {
				sourceInstance.setRelationships(relationship.getName(), null);
			}
			return;
		}
		try {
			jsonWalker.enterRequiredArray();
		} catch (JSONWalkerException ex) {
			// Read error - no array found
			jsonWalker.skipPropertyContent();
			batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, ex.getMessage()));
			return;
		}
		List<String> targets = new ArrayList<>();
		// The loop runs for every remaining array element of any kind, so invalid entries are
		// consumed and reported one by one.
		while (jsonWalker.hasValue() || jsonWalker.hasObject() || jsonWalker.hasArray()) {
			try {
				// String.valueOf(Object) makes numeric ids text (7 becomes "7") and a null element
				// the string "null".
				targets.add(String.valueOf(jsonWalker.getValue()));
			} catch (JSONWalkerException ex) {
				// covers both the missing value element and objects and arrays (which cannot be converted to a String)
				jsonWalker.skipPropertyContent();
				batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, ex.getMessage()));
			}
		}
		jsonWalker.leaveArray();
		// An empty array sets an empty target list, which is distinct from the null list set for a
		// JSON null.
		sourceInstance.setRelationships(relationship.getName(), targets);
	}

	/**
	 * Parses a containment relationship present in the case data.
	 * 
	 * @param batchCase
	 *            the case object that is being populated while the case data is
	 *            being parsed
	 * @param jsonWalker
	 *            the JSON walker reading the case data
	 * @param rulebase
	 *            the rulebase to parse the case data against
	 * @param sourceInstance
	 *            the owner of the relationship instance
	 * @param relationship
	 *            the relationship being parsed
	 * @param timeZone
	 *            the time zone to use for parsing date/time values
	 */
	private static void parseContainmentRelationship(BatchCase batchCase, JSONWalker jsonWalker, Rulebase rulebase, AssessEntityInstance sourceInstance,
			Relationship relationship, TimeZone timeZone) {
		// Containment is only accepted from the primary direction and from the parent, because
		// child instances are created under the source instance.
		if (!relationship.isPrimaryDirection()) {
			// The user has tried to populate a multi-valued secondary direction - generate an error
			jsonWalker.skipPropertyContent();
			batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "Relationship must be populated in the primary direction"));
			return;
		}
		if (!sourceInstance.getIdentifier().isEntity(relationship.getSourceEntity())) {
			// Containment relationships must be populated in the parent->child direction
			jsonWalker.skipPropertyContent();
			batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "The parent entity must be the source of the relationship"));
			return;
		}

		if (jsonWalker.hasValue()) {
			Object value = jsonWalker.getValue();
			if (value != null) {
				// We expect null value or array, but a single reference value is being provided - generate an error
				batchCase.addErrorEvent(
						new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "Expected null value or array, but found value '" + value + "'"));
			} else {
				sourceInstance.setRelationships(relationship.getName(), null);
			}
			return;
		}
		try {
			jsonWalker.enterRequiredArray();
		} catch (JSONWalkerException ex) {
			// Read error - no array found
			jsonWalker.skipPropertyContent();
			batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, ex.getMessage()));
			return;
		}
		boolean instancesFound = false;
		Entity targetEntity = relationship.getTargetEntity();
		while (jsonWalker.hasValue() || jsonWalker.hasObject() || jsonWalker.hasArray()) {
			try {
				jsonWalker.enterRequiredObject();
			} catch (JSONWalkerException ex) {
				// Each entry of the array must be an object - generate an error
				jsonWalker.skipPropertyContent();
				batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, ex.getMessage()));
				continue;
			}
			// As for the case itself, '@id' must be the first property of each child. Without it
			// the whole child, including its nested content, is skipped.
			if (!jsonWalker.enterProperty("@id")) {
				batchCase.addErrorEvent(new BatchEntityReadErrorEvent(targetEntity.getName(), null, "The first property of the instance must be '@id'"));
				jsonWalker.skipObjectContent();
				jsonWalker.leaveObject();
				continue;
			}
			Object instanceId = null;
			try {
				instanceId = jsonWalker.getValue();
				jsonWalker.leaveProperty();
			} catch (JSONWalkerException ex) {
				// The value of the id property cannot be parsed.
				batchCase.addErrorEvent(new BatchPropertyReadErrorEvent(targetEntity.getName(), null, "@id", ex.getMessage()));
				jsonWalker.skipPropertyContent();
				jsonWalker.leaveProperty();
				jsonWalker.skipObjectContent();
				jsonWalker.leaveObject();
				continue;
			}
			// The child is registered in the same AssessData as its parent, under the parent's
			// identifier. Its content is then parsed recursively with the same rules as the global
			// instance.
			AssessEntityInstance targetInstance = sourceInstance.getOwner().addEntityInstance(sourceInstance.getIdentifier(), targetEntity.getName(), instanceId);
			parseInstanceContent(batchCase, jsonWalker, rulebase, targetInstance, instanceId, timeZone);
			jsonWalker.leaveObject();
			// Only entries that get this far count. An empty array, or one whose entries all fail
			// the object or '@id' checks, marks the parent as having no known children of the
			// target entity. For example, [] sets the flag and [{"@id": "a"}] does not.
			instancesFound = true;
		}
		jsonWalker.leaveArray();
		if (!instancesFound) {
			// No instances of the relationship target exist - set the no-known-children flag in the owning instance
			sourceInstance.setNoKnownChildren(targetEntity.getName());
		}
	}

	/**
	 * Converts a JSON get value into an object value of the appropriate type
	 * for the attribute to populate the session data. The value is expected to
	 * be of the appropriate type.
	 * 
	 * @param attributeType
	 *            the type of the attribute
	 * @param value
	 *            the value to parse into an object for session data
	 * @param timeZone
	 *            the time zone to use for parsing date/time values
	 * @return the value in object format
	 */
	private static Object parseValue(byte attributeType, Object value, TimeZone timeZone) throws IllegalArgumentException {
		// A null input yields null for every attribute type, before the type is checked.
		if (value == null) {
			return null;
		}
		switch (attributeType) {
		case AttributeType.NUMBER:
		case AttributeType.CURRENCY:
			try {
				// Both JSON numbers and numeric strings are accepted, since the value is parsed
				// from its text form.
				return DoublePrecisionFormatter.CANONICAL_ROUNDED.parse(value.toString());
			} catch (Exception ex) {
				throw new IllegalArgumentException("Value '" + value + "' is not a valid decimal");
			}
		case AttributeType.BOOLEAN:
			// Besides JSON booleans, the text forms "true", "false", "1" and "0" are accepted in
			// any letter case. The number 1 gives TRUE, and "Yes" is rejected.
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			String string = value.toString().toLowerCase();
			if (string.equals("true") || string.equals("1")) {
				return Boolean.TRUE;
			} else if (string.equals("false") || string.equals("0")) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException("Value '" + value + "' is not a valid boolean");
		case AttributeType.TEXT:
			return value.toString();
		case AttributeType.DATE:
			try {
				String string2 = YearMonthDayFormatter.truncateDate(value.toString());
				return YearMonthDayFormatter.ISO_FORMATTER.parse(string2);
			} catch (Exception ex) {
				throw new IllegalArgumentException("Value '" + value + "' is not a valid date");
			}
		case AttributeType.TIME_OF_DAY:
			try {
				String string3 = TimeFormatter.truncateTime(value.toString());
				return TimeOfDay.parse(string3);
			} catch (Exception ex) {
				throw new IllegalArgumentException("Value '" + value + "' is not a valid time");
			}
		case AttributeType.DATETIME:
			try {
				// Date-times are read in the time zone passed in, which read() takes from the
				// rulebase.
				return DateTimeFormatter.parseWithTimezone(timeZone, value.toString());
			} catch (Exception ex) {
				throw new IllegalArgumentException("Value '" + value + "' is not a valid datetime");
			}
		default:
			// Any type code without a branch above is rejected for every non-null value.
			throw new IllegalArgumentException("Unsupported attribute type in session data: " + AttributeType.toString(attributeType));
		}
	}

	/**
	 * Writes a JSON example of the case data that the parser can process.
	 * 
	 * @param jsonWriter
	 *            the JSON writer to write the example case data into
	 * @param rulebase
	 *            the rulebase to retrieve the rulebase structure from
	 */
	@Override
	public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
		jsonWriter.object();
		jsonWriter.key("@id").value("example-id");
		writeExampleEntityContent(jsonWriter, rulebase.getGlobalEntity());
		jsonWriter.endObject();
	}

	/**
	 * Writes the example value within an example entity.
	 * 
	 * @param jsonWriter
	 *            the JSON writer to write the example case data into
	 * @param entity
	 *            the entity to write example data for
	 */
	private static void writeExampleEntityContent(JSONWriter jsonWriter, Entity entity) {
		// Attributes
		for (Attribute attribute : entity.getAttributes()) {
			// Only attributes that can be supplied as input appear in the example: those with a
			// public name that are not inferred.
			if (attribute.hasPublicName() && !attribute.getInferencingType().isInferred()) {
				jsonWriter.key(attribute.getName());
				jsonWriter.value(getExampleAttributeValue(attribute));
			}
		}
		// Relationships
		for (Relationship relationship : entity.getRelationships()) {
			if (relationship.hasPublicName() && relationship.isPrimaryDirection() && !relationship.getInferencingType().isInferred()) {
				if (relationship.isContainmentRelationship()) {
					writeExampleContainmentRelationship(jsonWriter, relationship);
				} else if (relationship.getTargetEntity().getContainingRelationship().hasPublicName()) {
					// We only write reference relationships for which instance ids have been provided in the case data
					writeExampleReferenceRelationship(jsonWriter, relationship);
				}
			}
		}
	}

	/**
	 * Writes the example value for a containment relationship.
	 * 
	 * @param jsonWriter
	 *            the JSON writer to write the example case data into
	 * @param relationship
	 *            the relationship to write example data for
	 */
	private static void writeExampleContainmentRelationship(JSONWriter jsonWriter, Relationship relationship) {
		jsonWriter.key(relationship.getName()).array();
		jsonWriter.object();
		// Child ids follow the pattern "<relationship name>-1", which reference examples rely on.
		jsonWriter.key("@id").value(relationship.getName() + "-1");
		writeExampleEntityContent(jsonWriter, relationship.getTargetEntity());
		jsonWriter.endObject();
		jsonWriter.endArray();
	}

	/**
	 * Writes the example value for a reference relationship.
	 * 
	 * @param jsonWriter
	 *            the JSON writer to write the example case data into
	 * @param relationship
	 *            the relationship to write example data for
	 */
	private static void writeExampleReferenceRelationship(JSONWriter jsonWriter, Relationship relationship) {
		jsonWriter.key(relationship.getName()).array();
		jsonWriter.value(relationship.getTargetEntity().getContainingRelationship().getName() + "-1");
		jsonWriter.endArray();
	}

	/**
	 * Creates an example value for the supplied attribute.
	 * 
	 * @param attribute
	 *            the attribute to create an example value for
	 * @return a sample value for the attribute
	 */
	private static Object getExampleAttributeValue(Attribute attribute) {
		switch (attribute.getValueType()) {
		case AttributeType.NUMBER:
		case AttributeType.CURRENCY:
			// Decimal types get the integer 1, which parseValue reads back through its text form.
			return 1;
		case AttributeType.BOOLEAN:
			return true;
		case AttributeType.DATE:
			// The current date is used, so the example changes from day to day.
			return YearMonthDayFormatter.ISO_FORMATTER.format(YearMonthDay.fromLocalDate(new Date()));
		case AttributeType.TIME_OF_DAY:
			return new TimeOfDay(10, 33, 45).toString();
		case AttributeType.DATETIME:
			String format = "yyyy-MM-dd'T'HH:mm:ss";
			// The value is formatted in the JVM default time zone, and the pattern carries no
			// offset.
			return DateTimeFormatter.format(format, TimeZone.getDefault(), Locale.US, new Date());
		default:
			return "text value";
		}
	}
}
