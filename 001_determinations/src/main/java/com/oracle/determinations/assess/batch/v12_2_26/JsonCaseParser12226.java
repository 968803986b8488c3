/*
 * Converts one JSON case object into a BatchCase whose AssessData holds a tree of entity instances
 * rooted at the global instance, and writes an example case shaped the same way. parseCase checks
 * the case '@id', then parseInstanceContent walks each key, sending attribute keys through
 * parseAttributeValue and parseValue and relationship keys to the reference or containment
 * handler. The containment handler creates child instances and calls back into
 * parseInstanceContent, so nesting can go to any depth. Most bad input is recorded as error events
 * on the BatchCase rather than thrown, so one case can collect many errors and still keep the data
 * that did parse. writeExample mirrors this read format for the input side of the model.
 */
package com.oracle.determinations.assess.batch.v12_2_26;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds no state: every helper is static and all results go into the BatchCase or JSONWriter
 * passed in, so one instance can serve many cases.
 */
public class JsonCaseParser12226 implements JsonCaseParser {
    @Override
    public BatchCase parseCase(JSONObject json, Rulebase rulebase) {
        final BatchCase batchCase = new BatchCase();
        // opt gives null for a missing key instead of throwing, and an explicit JSON null is then
        // treated the same as a missing one.
        final Object id = json.opt("@id");
        if (id == null || JSONObject.NULL.equals(id)) {
            // Input data is still set, empty, so the returned case always carries a non-null
            // AssessData; no other key of the object is read once the id is rejected.
            batchCase.setInputData(new AssessData());
            batchCase.addErrorEvent(new BatchEntityReadErrorEvent("global", null, "Missing property '@id'"));
            return batchCase;
        }

        // Only scalars are accepted as the id: an object or array is rejected, while a boolean,
        // string or number is stored unchanged as the case id.
        if (id instanceof JSONObject || id instanceof JSONArray) {
            batchCase.setInputData(new AssessData());
            batchCase.addErrorEvent(new BatchPropertyReadErrorEvent("global", null, "@id", "Invalid value for property '@id'. Value must be a boolean, string or number"));
            return batchCase;
        }

        // Populate case-ID
        batchCase.setId(id);

        // Create data structure
        final AssessEntityInstance globalInstance = new AssessEntityInstance("global", batchCase.getId());
        // The global instance is identified by the case id, and that instance id is what the error
        // events below report for global-level problems.
        batchCase.setInputData(new AssessData(globalInstance));

        // Parse over JSON for remaining attributes
        parseInstanceContent(batchCase, json, rulebase, globalInstance);

        return batchCase;
    }

    /**
     * Fills one instance from its JSON object; it runs for the global case and again for every
     * contained child. Each key is tried first as an attribute and then as a relationship, so a
     * name found as an attribute is never treated as a relationship. A problem with one key adds
     * an event and moves on to the next, so the other keys still populate the instance.
     */
    private static void parseInstanceContent(BatchCase batchCase, JSONObject json, Rulebase rulebase, AssessEntityInstance instance) {
        // Get Entity
        final String entityName = instance.getIdentifier().getEntityId();
        final Entity entity = rulebase.getEntity(entityName);
        // With no matching entity in the rulebase, nothing in the object is read and the instance
        // keeps only its identifier.
        if (entity == null) {
            batchCase.addErrorEvent(new BatchEntityReadErrorEvent(entityName, instance.getIdentifier().getInstanceId(), "Entity does not exist in the target project"));
            return;
        }

        for (String k : json.keySet()) {
            if (k.equals("@id")) {
                // @id is a reserved field, skip.
                continue;
            }

            // Check key against attributes and relationships
            final Attribute attr = entity.getAttribute(k);
            if (attr != null) {
                // Any exception from value parsing becomes an attribute error event carrying its
                // message, and that attribute is left unset on the instance.
                try {
                    final Object v = parseAttributeValue(json.get(k), attr, rulebase.getTimeZone());
                    instance.addAttribute(attr.getName(), v);
                } catch (Exception ex) {
                    batchCase.addErrorEvent(new BatchAttributeReadErrorEvent(instance, attr, ex.getMessage()));
                }
                continue;
            }

            final Relationship rel = entity.getRelationship(k);
            if (rel != null) {
                // Containment relationships create new child instances from nested objects; other
                // relationships only record target ids.
                if (rel.isContainmentRelationship()) {
                    parseContainmentRelationship(batchCase, rel, json.get(k), instance);
                } else {
                    parseReferenceRelationship(batchCase, rel, json.get(k), instance);
                }
                continue;
            }

            // Attribute/relationship not found
            batchCase.addErrorEvent(new BatchPropertyReadErrorEvent(entityName, instance.getIdentifier().getInstanceId(), k, "Property does not match the name of an attribute or relationship in the entity"));
        }
    }

    /**
     * Returns either a plain value or a TemporalValue. An object with a 'value' key is read as
     * temporal: 'value' is the base value and every other key is an ISO date string whose value
     * applies from that date on. Any other JSON value, including an empty object, goes straight to
     * parseValue.
     */
    private static Object parseAttributeValue(Object jsonVal, Attribute attribute, TimeZone timeZone) {
        try {
            if (jsonVal instanceof JSONObject && ((JSONObject) jsonVal).has("value")) {
                final JSONObject jsonTv = (JSONObject) jsonVal;
                if (!jsonTv.has("value")) {
                    throw new AssessRequestException("Temporal values missing mandatory property 'value'");
                }

                // The base and change-point values use the attribute's own type while every key is
                // parsed as DATE, so one key that is not an ISO date fails the whole attribute.
                final Object tvBase = parseValue(attribute.getValueType(), jsonTv.get("value"), timeZone);
                // Sized one below the key count because the 'value' key is not a change point.
                final List<ChangePoint> cp = new ArrayList<>(jsonTv.length() - 1);

                for (String jsonCPKey : jsonTv.keySet()) {
                    if (!jsonCPKey.equals("value")) {
                        final YearMonthDay cpDate = (YearMonthDay) parseValue(AttributeType.DATE, jsonCPKey, timeZone);
                        final Object cpValue = parseValue(attribute.getValueType(), jsonTv.get(jsonCPKey), timeZone);
                        cp.add(new ChangePoint(cpDate, cpValue));
                    }
                }

                // Sort change point ascending
                Collections.sort(cp, new Comparator<ChangePoint>() {
                    @Override
                    public int compare(ChangePoint o1, ChangePoint o2) {
                        return o1.getDate().compareTo(o2.getDate());
                    }
                });

                // Change points reach the TemporalValue in date order whatever order the keys came
                // in; a later-dated key listed first still ends up last.
                return new TemporalValue(tvBase, cp);
            }

            return parseValue(attribute.getValueType(), jsonVal, timeZone);
        } catch (IllegalArgumentException ex) {
            // Type mismatches that parseValue reports as IllegalArgumentException are turned into
            // an AssessRequestException with a common prefix, which parseInstanceContent records
            // as an error event.
            throw new AssessRequestException("Cannot parse attribute value: " + ex.getMessage());
        }
    }

    /**
     * Accepts null or an array of target ids. Each element is stored as its String.valueOf form,
     * so a numeric id 7 becomes "7", and elements are kept in array order with duplicates as
     * given.
     */
    private static void parseReferenceRelationship(BatchCase batchCase, Relationship relationship, Object jsonVal, AssessEntityInstance sourceInstance) {
        // A JSON null calls setRelationships with null, whereas a key left out of the object never
        // calls it at all.
        if (JSONObject.NULL.equals(jsonVal)) {
            // Null must be a valid relationship value
            sourceInstance.setRelationships(relationship.getName(), null);
            return;
        }

        if (!(jsonVal instanceof JSONArray)) {
            batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "Expected null value or array'"));
            return;
        }

        final JSONArray jsonTargets = (JSONArray) jsonVal;
        final List<String> targets = new ArrayList<>();
        for (int i = 0; i < jsonTargets.length(); i++) {
            targets.add(String.valueOf(jsonTargets.get(i)));
        }
        sourceInstance.setRelationships(relationship.getName(), targets);
    }

    /**
     * Children can only be supplied from the parent side, so a non-primary direction is rejected
     * before the value is even inspected.
     */
    private static void parseContainmentRelationship(BatchCase batchCase, Relationship relationship, Object jsonVal, AssessEntityInstance sourceInstance) {
        if (!relationship.isPrimaryDirection()) {
            batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "Relationship must be populated in the primary direction"));
            return;
        }

        // null sets the relationship to null, which is kept apart from the empty array handled
        // below.
        if (JSONObject.NULL.equals(jsonVal)) {
            sourceInstance.setRelationships(relationship.getName(), null);
            return;
        }

        if (!(jsonVal instanceof JSONArray)) {
            batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "Expected null value or array'"));
            return;
        }

        final JSONArray jsonTargets = (JSONArray) jsonVal;
        if (jsonTargets.length() == 0) {
            // Empty array: mark the target entity as having no known children
            sourceInstance.setNoKnownChildren(relationship.getTargetEntity().getName());
        } else {
            // A bad element only skips itself: for [{"@id":1}, 5, {}] the first becomes a child,
            // the number gets an 'expected object' event and the empty object gets a missing '@id'
            // event.
            for (int i = 0; i < jsonTargets.length(); i++) {
                final JSONObject jsonChildInst = jsonTargets.optJSONObject(i);
                if (jsonChildInst == null) {
                    batchCase.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, "expected object"));
                    continue;
                }

                final Object id = jsonChildInst.opt("@id");
                if (id == null || JSONObject.NULL.equals(id)) {
                    // No instance id can be reported because none was read, and the child's
                    // content is skipped.
                    batchCase.addErrorEvent(new BatchEntityReadErrorEvent(relationship.getTargetEntity().getName(), null, "Missing property '@id'"));
                    continue;
                }

                if (id instanceof JSONObject || id instanceof JSONArray) {
                    batchCase.addErrorEvent(new BatchPropertyReadErrorEvent(relationship.getTargetEntity().getName(), null, "@id", "Invalid value for property '@id'. Value must be a boolean, string or number"));
                    continue;
                }

                // The child is added to the same AssessData as its parent, linked to the parent's
                // identifier, and then filled by recursing into parseInstanceContent.
                final AssessEntityInstance targetInstance = sourceInstance.getOwner().addEntityInstance(sourceInstance.getIdentifier(), relationship.getTargetEntity().getName(), id);
                parseInstanceContent(batchCase, jsonChildInst, relationship.getEntity().getRulebase(), targetInstance);
            }
        }
    }

    /**
     * Converts one scalar JSON value to the engine value for the given attribute type. JSON null
     * gives null and an empty object {} gives Uncertain.INSTANCE for every type; arrays and
     * non-empty objects are rejected with AssessRequestException, and a value of the wrong JSON
     * type with IllegalArgumentException.
     */
    private static Object parseValue(byte attributeType, Object value, TimeZone timeZone) throws IllegalArgumentException {
        if (value instanceof JSONArray) {
            throw new AssessRequestException("Attribute value cannot be an array");
        }

        if (JSONObject.NULL.equals(value)) {
            return null;
        }

        if (value instanceof JSONObject) {
            if (((JSONObject) value).length() == 0) {
                // Empty value object, set as uncertain
                return Uncertain.INSTANCE;
            }
            throw new AssessRequestException("Expected value or empty object in attribute value, but found complex object");
        }

        switch (attributeType) {
        case AttributeType.BOOLEAN:
            if (value instanceof Boolean) {
                return value;
            }
            throw new IllegalArgumentException("Value '" + value + "' is not a valid boolean");

        case AttributeType.TEXT:
            if (value instanceof String) {
                return value;
            }
            throw new IllegalArgumentException("Value '" + value + "' is not string number");

        // Number and currency share one path that always yields a Double, so an integer 5 from the
        // JSON becomes 5.0.
        case AttributeType.NUMBER:
        case AttributeType.CURRENCY:
            if (value instanceof Double) {
                return value;
            } else if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else {
                throw new IllegalArgumentException("Value '" + value + "' is not a valid number");
            }

        case AttributeType.DATE:
            // A non-string value fails the cast, and the catch turns that into the same 'not a
            // valid date' message as a badly formatted string.
            try {
                final String s = (String) value;
                return YearMonthDayFormatter.ISO_FORMATTER.parse(s);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Value '" + value + "' is not a valid date");
            }

        case AttributeType.DATETIME:
            try {
                final String dateTimeStr = (String) value;
                // RFC 3339 is tried first; only if it fails is the string read as ISO in the
                // rulebase time zone, and only if both fail is the value reported invalid.
                try {
                    return DateTimeFormatter.parseRFC3339DateTime(dateTimeStr);
                } catch (Exception ex) {
                    return DateTimeFormatter.parseISO(timeZone, dateTimeStr);
                }
            } catch (Exception ex) {
                throw new IllegalArgumentException("Value '" + value + "' is not a valid datetime");
            }

        case AttributeType.TIME_OF_DAY:
            try {
                final String timeStr = (String) value;
                return TimeFormatter.parseRFC3339(timeStr);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Value '" + value + "' is not a valid time");
            }

        default:
            throw new IllegalArgumentException("Unsupported attribute type in session data: " + AttributeType.toString(attributeType));
        }
    }

    /**
     * Writes one case object in the layout parseCase reads, under the fixed id 'example-id',
     * starting from the global entity.
     */
    @Override
    public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
        // Write JSON object with example instance data from global entity
        jsonWriter.object();
        jsonWriter.key("@id").value("example-id");
        writeExampleEntityContent(jsonWriter, rulebase.getGlobalEntity());
        jsonWriter.endObject();
    }

    /**
     * Writes one example value for each public attribute that is not inferred, then handles
     * relationships that are public, primary-direction and not inferred.
     */
    private static void writeExampleEntityContent(JSONWriter jsonWriter, Entity entity) {
        for (Attribute attribute: entity.getAttributes()) {
            if (attribute.hasPublicName() && !attribute.getInferencingType().isInferred()) {
                jsonWriter.key(attribute.getName());
                jsonWriter.value(getExampleAttributeValue(attribute));
            }
        }

        for (Relationship relationship: entity.getRelationships()) {
            if (!relationship.hasPublicName() ||
                !relationship.isPrimaryDirection() ||
                relationship.getInferencingType().isInferred()) {

                // Not a public primary reletionship, skip
                continue;
            }

            // Containment recurses into the child entity; a reference is written only when the
            // target entity's containing relationship has a public name.
            if (relationship.isContainmentRelationship()) {
                writeExampleContainmentRelationship(jsonWriter, relationship);
            } else if (relationship.getTargetEntity().getContainingRelationship().hasPublicName()) {
                writeExampleReferenceRelationship(jsonWriter, relationship);
            }
        }
    }

    private static void writeExampleContainmentRelationship(JSONWriter jsonWriter, Relationship relationship) {
        jsonWriter.key(relationship.getName()).array();
        jsonWriter.object();
        jsonWriter.key("@id").value(relationship.getName() + "-1");
        writeExampleEntityContent(jsonWriter, relationship.getTargetEntity());
        jsonWriter.endObject();
        jsonWriter.endArray();
    }

    private static void writeExampleReferenceRelationship(JSONWriter jsonWriter, Relationship relationship) {
        jsonWriter.key(relationship.getName()).array();
        // The id is built the same way as the child '@id' in writeExampleContainmentRelationship,
        // so if the target's containing relationship is named 'children' this writes
        // ["children-1"].
        jsonWriter.value(relationship.getTargetEntity().getContainingRelationship().getName() + "-1");
        jsonWriter.endArray();
    }

    /**
     * Date and datetime examples use the current clock, so the output differs from run to run; the
     * datetime carries a numeric offset in the rulebase time zone, and number and currency are
     * written as the integer 1.
     */
    private static Object getExampleAttributeValue(Attribute attribute) {
        switch (attribute.getValueType()) {
        case AttributeType.BOOLEAN:
            return true;
        case AttributeType.TEXT:
            return "text value";
        case AttributeType.CURRENCY:
            return 1;
        case AttributeType.NUMBER:
            return 1;
        case AttributeType.DATE:
            return YearMonthDayFormatter.ISO_FORMATTER.format(YearMonthDay.fromLocalDate(new Date()));
        case AttributeType.DATETIME:
            final String format = "yyyy-MM-dd'T'HH:mm:ssXXX";
            return DateTimeFormatter.format(format, attribute.getEntity().getRulebase().getTimeZone(), Locale.US, new Date());
        case AttributeType.TIME_OF_DAY:
            return (new TimeOfDay(10, 33, 45)).toString();
        default:
            throw new IllegalArgumentException("Unrecognised attribute type: " + attribute.getValueType());
        }
    }
}
