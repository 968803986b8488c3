/*
 * Reads one case from JSON into a BatchCase holding AssessData, and writes a sample case of the
 * same shape from a rulebase. parseCase checks the case's "@id" and builds the global instance.
 * parseInstanceContent then matches each key against the entity's attributes and relationships,
 * recursing through containment relationships so that child objects become entity instances in the
 * same AssessData. Most bad input is recorded as error events on the BatchCase rather than thrown,
 * so one case can report several problems. The writeExample helpers follow the same layout:
 * attributes as keys, containment as arrays of child objects with "@id", and references as arrays
 * of ids.
 */
package com.oracle.determinations.assess.batch.v12_2_7;

import com.oracle.determinations.assess.batch.BatchCase;
import com.oracle.determinations.assess.batch.JsonCaseParser;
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
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Case parser implementation for the v12.2.7 specification format
 */

public class JsonCaseParser1227 implements JsonCaseParser
{
    public JsonCaseParser1227() {
    }

    /**
     * Reads test case data from a JSON object
     *
     * @param json json object representation
     * @return batch case with the parsed input data and/or any error events
     */

    @Override
    public BatchCase parseCase(JSONObject json, Rulebase rulebase) {
        BatchCase batchCase = new BatchCase();
        // An absent key and an explicit JSON null both lead to the same missing-id error.
        Object id = json.opt("@id");

        if (id == null || JSONObject.NULL.equals(id)) {
            // Each early return still attaches an empty AssessData, and no other property of the
            // case is read.
            batchCase.setInputData(new AssessData());
            batchCase.addErrorEvent(new BatchEntityReadErrorEvent("global", null, "Missing property '@id'"));

            return batchCase;
        }
        else if (id instanceof JSONObject || id instanceof JSONArray) {
            batchCase.setInputData(new AssessData());
            // Only scalars are accepted as ids; objects and arrays give a property error instead
            // of being turned into a string.
            batchCase.addErrorEvent(new BatchPropertyReadErrorEvent("global", null, "@id", "Invalid value for property '@id'. Value must be a boolean, string or number"));

            return batchCase;
        }

        // The raw JSON scalar is passed to setId, and the global instance takes its instance id
        // from getId().
        batchCase.setId(id);

        AssessEntityInstance globalInstance = new AssessEntityInstance("global", batchCase.getId());
        batchCase.setInputData(new AssessData(globalInstance));

        // Fills the global instance; nested instances are added by the recursion in
        // parseContainmentRelationship.
        parseInstanceContent(batchCase, json, rulebase, globalInstance);

        return batchCase;
    }

    /**
     * Called recursively, with a given entity instance
     */

    private static void parseInstanceContent(BatchCase batchCase, JSONObject json, Rulebase rulebase, AssessEntityInstance instance) {
        // The entity name comes from the instance's identifier: "global" at the top, and the
        // target entity's name for contained children.
        String entityName = instance.getIdentifier().getEntityId();

        Entity entity = rulebase.getEntity(entityName);

        // An unknown entity gives one error for the whole object, and none of its keys are
        // examined.
        if (entity == null) {
            batchCase.addErrorEvent(
                new BatchEntityReadErrorEvent(entityName, instance.getIdentifier().getInstanceId(), "Entity does not exist in the target project")
            );
            return;
        }

        // Each key is tried first as an attribute, then as a relationship, and is otherwise
        // reported as unmatched; a name that is both is read as an attribute.
        for (String key : json.keySet()) {
            // "@id" has already been consumed as the instance id and must not be reported as an
            // unknown property.
            if (key.equals("@id")) {
                continue;
            }

            Attribute attr = entity.getAttribute(key);

            if (attr != null) {
                // Any exception from parsing or storing the value becomes an attribute error
                // event, so one bad value does not stop the remaining keys.
                try {
                    Object v = parseAttributeValue(json.get(key), attr, rulebase.getTimeZone());
                    instance.addAttribute(attr.getName(), v);
                }
                catch (Exception ex) {
                    batchCase.addErrorEvent(
                        new BatchAttributeReadErrorEvent(instance, attr, ex.getMessage())
                    );
                }

                continue;
            }

            Relationship rel = entity.getRelationship(key);

            if (rel != null) {
                // Containment relationships carry child objects and recurse; other relationships
                // carry only target ids.
                if (rel.isContainmentRelationship()) {
                    parseContainmentRelationship(batchCase, rel, json.get(key), instance);
                }
                else {
                    parseReferenceRelationship(batchCase, rel, json.get(key), instance);
                }
                continue;
            }

            // Unmatched keys do not stop parsing; each one adds its own event.
            batchCase.addErrorEvent(new BatchPropertyReadErrorEvent(entityName, instance.getIdentifier().getInstanceId(), key, "Property does not match the name of an attribute or relationship in the entity"));
        }
    }

    /**
     * Parses an attribute value from the JSON content.
     *
     * For temporal values, the JSON will be an object containing the base value
     * and its change points
     * <pre>
     *     "prop": {
     *          "value": 2.43,
     *          "2016-01-01": 4.35,
     *          "2016-05-20": 9.86
     *      }
     * </pre>
     *
     * @param jsonVal attribute value of the JSON property
     * @param attribute attribute definition
     * @param timeZone date/time time zone
     * @return attribute value
     */

    private static Object parseAttributeValue(Object jsonVal, Attribute attribute, TimeZone timeZone) {
        // An object with a "value" key is read as a temporal value. An object without it falls to
        // the plain branch, where parseValue turns an empty object into uncertain and rejects any
        // other object.
        try {
            // temporal value?
            if (jsonVal instanceof JSONObject && ((JSONObject) jsonVal).has("value")) {
                JSONObject jsonTv = (JSONObject) jsonVal;

                if (!jsonTv.has("value")) {
                    throw new AssessRequestException("Temporal values missing mandatory property 'value'");
                }

                // parse the base value
                Object tvBase = parseValue(attribute.getValueType(), jsonTv.get("value"), timeZone);

                // parse the change points
                List<ChangePoint> cp = new ArrayList<>(jsonTv.length() - 1);

                // Every key other than "value" is parsed and cast to YearMonthDay, and its value
                // is parsed with the attribute's own type; in the documented example, "2016-01-01"
                // and "2016-05-20" become two change points holding 4.35 and 9.86.
                for (String jsonCPKey : jsonTv.keySet()) {
                    if (!jsonCPKey.equals("value")) {
                        // change point keys are dates
                        YearMonthDay cpDate = (YearMonthDay) parseValue((byte) 16, jsonCPKey, timeZone);
                        Object cpValue = parseValue(attribute.getValueType(), jsonTv.get(jsonCPKey), timeZone);

                        cp.add(new ChangePoint(cpDate, cpValue));
                    }
                }

                // Sorting by date puts the change points in ascending order regardless of the
                // order of keys in the JSON object.
                Collections.sort(cp, new Comparator<ChangePoint>() {
                    @Override
                    public int compare(ChangePoint o1, ChangePoint o2)
                    {
                        return o1.getDate().compareTo(o2.getDate());
                    }
                });
                return new TemporalValue(tvBase, cp);
            }
            else {
                // standard (non-temporal) value
                return parseValue(attribute.getValueType(), jsonVal, timeZone);
            }
        }
        catch (IllegalArgumentException ex) {
            // Conversion failures reported as IllegalArgumentException are rethrown with a common
            // prefix; other exceptions pass unchanged to the caller's catch.
            throw new AssessRequestException("Cannot parse attribute value: " + ex.getMessage());
        }
    }


    private static void parseReferenceRelationship(BatchCase batchCase, Relationship relationship, Object jsonVal, AssessEntityInstance sourceInstance) {
        // JSON null sets the relationship's targets to null, an array sets them to its elements,
        // and anything else adds an error event and leaves the relationship unset.
        if (JSONObject.NULL.equals(jsonVal)) {
            sourceInstance.setRelationships(relationship.getName(), null);
            return;
        }
        if (!(jsonVal instanceof JSONArray)) {
            batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "Expected null value or array'"));
            return;
        }

        JSONArray jsonTargets = (JSONArray) jsonVal;
        List<String> targets = new ArrayList<>();

        for (int i = 0; i < jsonTargets.length(); i++) {
            // Elements are converted with String.valueOf, so a number element 5 becomes the target
            // id "5".
            targets.add(String.valueOf(jsonTargets.get(i)));
        }

        sourceInstance.setRelationships(relationship.getName(), targets);
    }

    private static void parseContainmentRelationship(BatchCase batchCase, Relationship relationship, Object jsonVal, AssessEntityInstance sourceInstance) {
        // Only the primary direction is read; a containment relationship given from its other end
        // adds an error event, and its value is ignored.
        if (!relationship.isPrimaryDirection()) {
            batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "Relationship must be populated in the primary direction"));
            return;
        }
        if (JSONObject.NULL.equals(jsonVal)) {
            sourceInstance.setRelationships(relationship.getName(), null);
            return;
        }
        if (!(jsonVal instanceof JSONArray)) {
            batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "Expected null value or array'"));
            return;
        }
        JSONArray jsonTargets = (JSONArray) jsonVal;

        // An empty array is recorded as having no known children, which is distinct from null,
        // where the relationship's targets are set to null.
        if (jsonTargets.length() == 0) {
            sourceInstance.setNoKnownChildren(relationship.getTargetEntity().getName());
        }
        else {
            for (int i = 0; i < jsonTargets.length(); i++) {
                // optJSONObject gives null for a non-object element; that element is skipped with
                // an error while the remaining children are still read.
                JSONObject jsonChildInst = jsonTargets.optJSONObject(i);

                if (jsonChildInst == null) {
                    batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "expected object"));
                    continue;
                }

                Object id = jsonChildInst.opt("@id");

                // The same id checks as for the case itself; a failing child is skipped whole,
                // nested content included.
                if (id == null || JSONObject.NULL.equals(id)) {
                    batchCase.addErrorEvent(new BatchEntityReadErrorEvent(relationship.getTargetEntity().getName(), null, "Missing property '@id'"));

                    continue;
                }
                else if (id instanceof JSONObject || id instanceof JSONArray) {
                    batchCase.addErrorEvent(new BatchPropertyReadErrorEvent(relationship.getTargetEntity().getName(), null, "@id", "Invalid value for property '@id'. Value must be a boolean, string or number"));

                    continue;
                }

                // The child is added to the same AssessData as its parent, under the parent's
                // identifier, with the target entity name and the raw id; the recursion then fills
                // it using the rulebase reached through the relationship.
                AssessEntityInstance targetInstance = sourceInstance.getOwner().addEntityInstance(sourceInstance.getIdentifier(), relationship.getTargetEntity().getName(), id);

                parseInstanceContent(batchCase, jsonChildInst, relationship.getEntity().getRulebase(), targetInstance);
            }
        }
    }

    /**
     * Parses a JSON value and returns its representation as an object that matches the attribute type.
     *
     * Throws an exception if the value does not correspond to an appropriate type.
     *
     * @param attributeType type from {@link AttributeType}
     * @param value JSON attribute value
     * @return attribute value in the data type denoted by {@code attributeType}
     * @throws java.lang.IllegalArgumentException if value cannot be converted
     */

    private static Object parseValue(byte attributeType, Object value, TimeZone timeZone)
        throws IllegalArgumentException
    {
        // Structural checks run before the type switch: arrays fail, JSON null gives null, an
        // empty object gives Uncertain.INSTANCE, and any other object fails. So {} for a number
        // attribute gives uncertain rather than an error.
        if (value instanceof JSONArray) {
            throw new AssessRequestException("Attribute value cannot be an array");
        }
        else if (JSONObject.NULL.equals(value)) {
            return null;
        }
        else if (value instanceof JSONObject) {
            if (((JSONObject) value).length() == 0) {
                return Uncertain.INSTANCE;
            }
            else {
                throw new AssessRequestException("Expected value or empty object in attribute value, but found complex object");
            }
        }

        switch (attributeType) {            
            case AttributeType.BOOLEAN: { // boolean
                if (value instanceof Boolean) {
                    return value;
                }

                // Besides real booleans, the value's string form is compared case-insensitively,
                // so "TRUE" gives Boolean.TRUE while 1 or "yes" fail.
                String string = value.toString().toLowerCase();

                if (string.equals("true")) {
                    return Boolean.TRUE;
                }
                else if (string.equals("false")) {
                    return Boolean.FALSE;
                }

                throw new IllegalArgumentException("Value '" + value + "' is not a valid boolean");      
            }
            case AttributeType.TEXT: { // text
                // Any scalar is accepted as text; the number 42 becomes "42".
                return value.toString();
            }
            case AttributeType.NUMBER:
            case AttributeType.CURRENCY: { // numeric
                try {
                    // Parsing goes through the value's string form, so both the number 2.43 and
                    // the string "2.43" are accepted; any failure becomes an
                    // IllegalArgumentException naming the original value.
                    return DoublePrecisionFormatter.CANONICAL_ROUNDED.parse(value.toString());
                }
                catch (Exception ex) {
                    throw new IllegalArgumentException("Value '" + value + "' is not a valid decimal");
                }
            }
            case AttributeType.TIME_OF_DAY: { // time of day
                try {
                    String time = TimeFormatter.truncateTime(value.toString());
                    return TimeOfDay.parse(time);
                }
                catch (Exception ex) {
                    throw new IllegalArgumentException("Value '" + value + "' is not a valid time");
                }
            }
            case AttributeType.DATE: { // date
                try {
                    // Date and time-of-day strings first pass through the formatter's truncate
                    // helper and are then parsed; a failure in either step is reported as an
                    // invalid value.
                    String string = YearMonthDayFormatter.truncateDate(value.toString());
                    return YearMonthDayFormatter.ISO_FORMATTER.parse(string);
                }
                catch (Exception ex) {
                    throw new IllegalArgumentException("Value '" + value + "' is not a valid date");
                }
            }
            case AttributeType.DATETIME: { // date/time
                try {
                    // The rulebase time zone, handed down from parseInstanceContent, is used to
                    // interpret the date/time string.
                    return DateTimeFormatter.parseWithTimezone(timeZone, value.toString());
                }
                catch (Exception ex) {
                    throw new IllegalArgumentException("Value '" + value + "' is not a valid datetime");
                }
            }
            default: {
                // Types outside the six handled ones are reported by name through
                // AttributeType.toString.
                throw new IllegalArgumentException("Unsupported attribute type in session data: " + AttributeType.toString(attributeType));
            }
        }
    }

    @Override
    public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
        // Writes one sample case whose id is "example-id" and whose top-level properties belong to
        // the global entity.
        jsonWriter.object();
        jsonWriter.key("@id").value("example-id");

        // the properties of the object are defined directly in the global entity
        writeExampleEntityContent(jsonWriter, rulebase.getGlobalEntity());

        jsonWriter.endObject();
    }

    private static void writeExampleEntityContent(JSONWriter jsonWriter, Entity entity) {
        // Only public, non-inferred attributes are written, each with a sample value from
        // getExampleAttributeValue.
        for (Attribute attribute : entity.getAttributes()) {
            if (attribute.hasPublicName() && !attribute.getInferencingType().isInferred()) {
                jsonWriter.key(attribute.getName());
                jsonWriter.value(getExampleAttributeValue(attribute));
            }
        }

        for (Relationship relationship : entity.getRelationships()) {
            // Relationships must be public, primary-direction and not inferred. A reference
            // relationship is written only when its target entity's containing relationship has a
            // public name, because the sample id is built from that name.
            if (relationship.hasPublicName() && relationship.isPrimaryDirection() && !relationship.getInferencingType().isInferred()) {
                if (relationship.isContainmentRelationship()) {
                    writeExampleContainmentRelationship(jsonWriter, relationship);
                }
                else if (relationship.getTargetEntity().getContainingRelationship().hasPublicName()) {
                    writeExampleReferenceRelationship(jsonWriter, relationship);
                }
            }
        }
    }

    /**
     * Each containment relationship gets exactly one sample child whose id is the relationship
     * name plus "-1", for example "persons-1" for a relationship named "persons"; its content
     * recurses into the target entity.
     */
    private static void writeExampleContainmentRelationship(JSONWriter jsonWriter, Relationship relationship) {
        jsonWriter.key(relationship.getName());
        jsonWriter.array();

        jsonWriter.object();
        jsonWriter.key("@id").value(relationship.getName() + "-1");

        writeExampleEntityContent(jsonWriter, relationship.getTargetEntity());

        jsonWriter.endObject();

        jsonWriter.endArray();
    }

    private static void writeExampleReferenceRelationship(JSONWriter jsonWriter, Relationship relationship) {
        jsonWriter.key(relationship.getName());
        jsonWriter.array();

        // The sample id is built like the containment sample id, from the target's containing
        // relationship, so it matches the "@id" given to that relationship's sample child.
        jsonWriter.value(relationship.getTargetEntity().getContainingRelationship().getName() + "-1");

        jsonWriter.endArray();
    }

    private static Object getExampleAttributeValue(Attribute attribute) {
        // Date and datetime samples use the current moment, so the output changes between runs;
        // the datetime is formatted in the default time zone with no offset. Unhandled types fall
        // back to the text sample.
        switch (attribute.getValueType()) {
            case AttributeType.BOOLEAN:
                return true;
            case AttributeType.TEXT:
                return "text value";
            case AttributeType.NUMBER:
            case AttributeType.CURRENCY:
                return 1;
            case AttributeType.TIME_OF_DAY:
                return new TimeOfDay(10, 33, 45).toString();
            case AttributeType.DATE:
                return YearMonthDayFormatter.ISO_FORMATTER.format(YearMonthDay.fromLocalDate(new Date()));
            case AttributeType.DATETIME:
                String format = "yyyy-MM-dd'T'HH:mm:ss";
                return DateTimeFormatter.format(format, TimeZone.getDefault(), Locale.US, new Date());
        }

        return "text value";
    }
}
