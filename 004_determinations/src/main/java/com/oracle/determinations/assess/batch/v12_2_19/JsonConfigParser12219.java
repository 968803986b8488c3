/*
 * Turns a JSON array of outcome requests into outcomes registered on a BatchConfig, and writes a
 * sample array of the same shape from a rulebase. parseConfig accepts each item as either a plain
 * name, which gives a value-only outcome, or an object holding an id plus optional outcome styles
 * and report flags. The name is resolved against the rulebase, and the outcome is filed under the
 * name of the entity that owns it. writeExample starts at the global entity and walks through
 * primary-direction containment relationships, appending entries to one flat array.
 */
package com.oracle.determinations.assess.batch.v12_2_19;

import com.oracle.determinations.assess.AssessDecisionReportFlags;
import com.oracle.determinations.assess.batch.BatchConfig;
import com.oracle.determinations.assess.batch.JsonConfigParser;
import com.oracle.determinations.assess.data.AttributeOutcome;
import com.oracle.determinations.assess.data.DecisionReportConfig;
import com.oracle.determinations.assess.data.OutcomeStyle;
import com.oracle.determinations.assess.data.RelationshipOutcome;
import com.oracle.determinations.assess.exception.AssessRequestException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Config parser implementation for the v12.2.19 specification format
 */

public final class JsonConfigParser12219 implements JsonConfigParser {
    private static final Logger LOGGER = LogManager.getLogger(JsonConfigParser12219.class);

    public JsonConfigParser12219() {
    }


    /**
     * Stops at the first bad item: every failure in the loop, an unknown outcome name included, is
     * rethrown by the catch below as an AssessRequestException prefixed with the 'outcomes'
     * property name. Items before it have already been passed to batchConfig.
     */
    @Override
    public void parseConfig(JSONArray json, BatchConfig batchConfig, Rulebase rulebase) {
        LOGGER.debug("Parsing configuration");

        try {
            for (int i = 0; i < json.length(); i++) {
                Object item = json.get(i);

                final DecisionReportConfig config;
                String outcomeName;

                if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;

                    // Reset for each item, so an object without an "id" key is caught by the null
                    // check after the key loop.
                    outcomeName = null;
                    EnumSet<AssessDecisionReportFlags> flags = EnumSet.noneOf(AssessDecisionReportFlags.class);

                    // Both styles stay 0 when their keys are absent; for example
                    // {"id":"x","showSilent":true} gives styles 0 and 0 with only ShowSilent in
                    // the flag set.
                    byte knownOutcomeStyle = 0;
                    byte unknownOutcomeStyle = 0;

                    // Each present key is checked against the six accepted names, so any other key
                    // fails the whole parse. A flag given as false is accepted but adds nothing to
                    // the set.
                    for (String key : obj.keySet()) {
                        switch (key) {
                            case "id":
                                outcomeName = obj.getString("id");
                                break;
                            case "knownOutcomeStyle":
                                knownOutcomeStyle = OutcomeStyle.fromString(obj.getString("knownOutcomeStyle"));
                                break;
                            case "unknownOutcomeStyle":
                                unknownOutcomeStyle = OutcomeStyle.fromString(obj.getString("unknownOutcomeStyle"));
                                break;
                            case "showSilent":
                                if (obj.getBoolean("showSilent")) {
                                    flags.add(AssessDecisionReportFlags.ShowSilent);
                                }
                                break;
                            case "showInvisible":
                                if (obj.getBoolean("showInvisible")) {
                                    flags.add(AssessDecisionReportFlags.ShowInvisible);
                                }
                                break;
                            case "resolveIndecisionRelationships":
                                if (obj.getBoolean("resolveIndecisionRelationships")) {
                                    flags.add(AssessDecisionReportFlags.ResolveRels);
                                }
                                break;
                            default:
                                throw new Exception("Unknown property " + key);
                        }
                    }
                    
                    if (outcomeName == null) {
                        throw new Exception("Missing required property id");
                    }

                    config = new DecisionReportConfig(knownOutcomeStyle, unknownOutcomeStyle, flags);
                }
                else if (item instanceof String) {
                    outcomeName = (String) item;                    
                    // A bare string uses the shared DecisionReportConfig.VALUE_ONLY instead of a
                    // config built from styles and flags.
                    config = DecisionReportConfig.VALUE_ONLY;
                }
                else {
                    // This JSONException is also caught below and rewrapped with the common
                    // prefix.
                    throw new JSONException("Expected configuration items to either be a string or an object");
                }

                // One lookup covers both kinds of model item; anything that is not an Attribute is
                // registered as a RelationshipOutcome.
                ModelItem attrOrRel = rulebase.getAttributeOrRelationship(outcomeName);

                if (attrOrRel == null) {
                    throw new AssessRequestException("Outcome name '" + outcomeName + "' does not match a known attribute or relationship");
                }

                if (attrOrRel instanceof Attribute) {
                    batchConfig.addOutcomeForEntity(attrOrRel.getEntity().getName(),
                        new AttributeOutcome(attrOrRel.getName(), config)
                    );
                }
                else {                    
                    batchConfig.addOutcomeForEntity(attrOrRel.getEntity().getName(),
                        new RelationshipOutcome(attrOrRel.getName(), config)
                    );
                }                
            }
        }    
        catch (Exception ex) {
            // Only the message of the original exception is carried into the new one; it is not
            // attached as a cause.
            throw new AssessRequestException("Error parsing 'outcomes' property: " + ex.getMessage());
        }        
    }

    @Override
    public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
        LOGGER.debug("Writing example");
        jsonWriter.array();

        // The recursive helper appends the outcomes of the whole containment tree below the global
        // entity into this single array.
        writeOutcomeExampleValues(jsonWriter, rulebase.getGlobalEntity());

        jsonWriter.endArray();
    }

    private static void writeOutcomeExampleValues(JSONWriter jsonWriter, Entity entity) {
        LOGGER.debug("Writing outcome example values for entity '" + entity + "'");

        for (Attribute attribute : entity.getAttributes()) {
            // Only publicly named, inferred attributes are offered as outcomes.
            if (attribute.hasPublicName() && attribute.getInferencingType().isInferred()) {
                // Global attributes are written as full objects showing every accepted key, while
                // attributes of contained entities appear only as bare names, which parseConfig
                // reads as value-only outcomes.
                if (entity.isGlobal()) {
                    jsonWriter.object();
                    jsonWriter.key("id").value(attribute.getName());
                    // The sample uses DECISION_REPORT for known outcomes and VALUE_ONLY for
                    // unknown ones, with all three flags false.
                    jsonWriter.key("knownOutcomeStyle").value(OutcomeStyle.toString(OutcomeStyle.DECISION_REPORT));
                    jsonWriter.key("unknownOutcomeStyle").value(OutcomeStyle.toString(OutcomeStyle.VALUE_ONLY));
                    jsonWriter.key("showSilent").value(false);
                    jsonWriter.key("showInvisible").value(false);
                    jsonWriter.key("resolveIndecisionRelationships").value(false);
                    jsonWriter.endObject();
                }
                else {
                    jsonWriter.value(attribute.getName());
                }                
            }
        }

        for (Relationship relationship : entity.getRelationships()) {
            if (relationship.hasPublicName()) {
                // A primary-direction containment relationship is not listed itself; its target
                // entity's outcomes are added to the same array instead. Other public
                // relationships are listed by name only when inferred.
                if (relationship.isContainmentRelationship() && relationship.isPrimaryDirection()) {
                    writeOutcomeExampleValues(jsonWriter, relationship.getTargetEntity());
                }
                else if (relationship.getInferencingType().isInferred()) {
                    jsonWriter.value(relationship.getName());
                }
            }                    
        }
    }
}
