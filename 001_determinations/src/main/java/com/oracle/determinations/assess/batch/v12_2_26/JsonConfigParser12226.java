/*
 * Reads the 'outcomes' list of a batch request into a BatchConfig and writes an example of that
 * list. Each array item names an attribute or relationship, either as a bare string or as an
 * object whose 'id' and optional style and flag keys build a DecisionReportConfig. Every name is
 * looked up in the rulebase and filed under the name of the entity that owns it. writeExample
 * walks the global entity and, through primary containment relationships, its child entities,
 * listing public inferred attributes and relationships.
 */
package com.oracle.determinations.assess.batch.v12_2_26;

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

public final class JsonConfigParser12226 implements JsonConfigParser {
    private static final Logger LOGGER = LogManager.getLogger(JsonConfigParser12226.class);

    /**
     * Any failure, from an unknown key to an unknown outcome name, ends the whole parse with one
     * AssessRequestException prefixed "Error parsing 'outcomes' property"; outcomes from earlier
     * items are already in batchConfig by then.
     */
    @Override
    public void parseConfig(JSONArray jsonArray, BatchConfig batchConfig, Rulebase rulebase) {
        LOGGER.debug("Parsing configuration");

        // Each item is either an outcome name or an object with an "id" and decision report options
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                final Object jsonConfig = jsonArray.get(i);

                final DecisionReportConfig config;
                String outcomeId = null;

                if (jsonConfig instanceof JSONObject) {
                    final JSONObject jsonObj = (JSONObject) jsonConfig;
                    final EnumSet<AssessDecisionReportFlags> flags = EnumSet.noneOf(AssessDecisionReportFlags.class);
                    // A style key that is left out keeps the value 0, and a flag is only added
                    // when its key is present and true.
                    byte knownOutcomeStyle = 0;
                    byte unknownOutcomeStyle = 0;

                    for (String k : jsonObj.keySet()) {
                        switch (k) {
                        case "id": {
                            outcomeId = jsonObj.getString("id");
                            break;
                        }
                        case "knownOutcomeStyle": {
                            knownOutcomeStyle = OutcomeStyle.fromString(jsonObj.getString("knownOutcomeStyle"));
                            break;
                        }
                        case "unknownOutcomeStyle": {
                            unknownOutcomeStyle = OutcomeStyle.fromString(jsonObj.getString("unknownOutcomeStyle"));
                            break;
                        }
                        case "showSilent": {
                            if (jsonObj.getBoolean("showSilent")) {
                                flags.add(AssessDecisionReportFlags.ShowSilent);
                            }
                            break;
                        }
                        case "showInvisible": {
                            if (jsonObj.getBoolean("showInvisible")) {
                                flags.add(AssessDecisionReportFlags.ShowInvisible);
                            }
                            break;
                        }
                        case "resolveIndecisionRelationships": {
                            if (jsonObj.getBoolean("resolveIndecisionRelationships")) {
                                flags.add(AssessDecisionReportFlags.ResolveRels);
                            }
                            break;
                        }
                        // Keys are strict: any key besides the six handled above aborts the parse,
                        // so a misspelled option is reported instead of ignored.
                        default: {
                            throw new Exception("Unknown property " + k);
                        }
                        }
                    }

                    // The id may come anywhere among the keys, so it is only checked once all of
                    // them have been read.
                    if (outcomeId == null) {
                        throw new Exception("Missing required property id");
                    }

                    config = new DecisionReportConfig(knownOutcomeStyle, unknownOutcomeStyle, flags);
                } else if (jsonConfig instanceof String) {
                    // A bare string takes the shared DecisionReportConfig.VALUE_ONLY and allows no
                    // per-item options.
                    outcomeId = (String) jsonConfig;
                    config = DecisionReportConfig.VALUE_ONLY;
                } else {
                    throw new JSONException("Expected configuration items to either be a string or an object");
                }

                // One lookup covers both kinds of model item, and the outcome is filed under its
                // owning entity, so an outcome on a child entity is keyed by that child's name
                // rather than by global.
                final ModelItem attrOrRel = rulebase.getAttributeOrRelationship(outcomeId);
                if (attrOrRel == null) {
                    throw new AssessRequestException("Outcome name '" + outcomeId + "' does not match a known attribute or relationship");
                }

                // Any model item that is not an Attribute is registered as a relationship outcome.
                if (attrOrRel instanceof Attribute) {
                    batchConfig.addOutcomeForEntity(attrOrRel.getEntity().getName(), new AttributeOutcome(attrOrRel.getName(), config));
                } else {
                    batchConfig.addOutcomeForEntity(attrOrRel.getEntity().getName(), new RelationshipOutcome(attrOrRel.getName(), config));
                }
            }
        } catch (Exception ex) {
            throw new AssessRequestException("Error parsing 'outcomes' property: " + ex.getMessage());
        }
    }

    /**
     * Writes a JSON array of example outcome items in the forms parseConfig accepts.
     */
    @Override
    public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
        LOGGER.debug("Writing example");

        // Write a JSON array, with contents from the base entity
        jsonWriter.array();
        writeOutcomeExampleValues(jsonWriter, rulebase.getGlobalEntity());
        jsonWriter.endArray();
    }

    private static void writeOutcomeExampleValues(JSONWriter jsonWriter, Entity entity) {
        LOGGER.debug("Writing outcome example values for entity '" + entity + "'");

        // Only inferred attributes are listed here, the opposite of the case example, which writes
        // only attributes that are not inferred.
        for (Attribute attribute: entity.getAttributes()) {
            if (!attribute.hasPublicName() || !attribute.getInferencingType().isInferred()) {
                // Not a public inferred attribute, skip
                continue;
            }

            if (entity.isGlobal()) {
                // Global entity attribute, use object style value
                jsonWriter.object();
                jsonWriter.key("id").value(attribute.getName());
                // The object form shows all six keys parseConfig accepts, with every flag set to
                // false.
                jsonWriter.key("knownOutcomeStyle").value(OutcomeStyle.toString(OutcomeStyle.DECISION_REPORT));
                jsonWriter.key("unknownOutcomeStyle").value(OutcomeStyle.toString(OutcomeStyle.VALUE_ONLY));
                jsonWriter.key("showSilent").value(false);
                jsonWriter.key("showInvisible").value(false);
                jsonWriter.key("resolveIndecisionRelationships").value(false);
                jsonWriter.endObject();
            } else {
                // Non global entity, use default style
                jsonWriter.value(attribute.getName());
            }
        }

        for (Relationship relationship: entity.getRelationships()) {
            if (!relationship.hasPublicName()) {
                // non visible relationship, skip
                continue;
            }

            // A primary containment relationship is not listed itself; the walk descends into the
            // child entity instead, so nested outcomes end up in the same flat array.
            if (relationship.isContainmentRelationship() && relationship.isPrimaryDirection()) {
                // A containment relationship, check for child entities
                writeOutcomeExampleValues(jsonWriter, relationship.getTargetEntity());
            } else {
                if (relationship.getInferencingType().isInferred()) {
                    // Public inferred relationships are written as outcome names
                    jsonWriter.value(relationship.getName());
                }
            }
        }
    }
}
