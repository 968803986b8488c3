/*
 * Registers value-only outcomes on a BatchConfig from a JSON array of attribute or relationship
 * names, and writes a sample array of such names from a rulebase. Each name is resolved against
 * the rulebase and filed under the name of its owning entity. The sample walks the containment
 * tree from the global entity into one flat array.
 */
package com.oracle.determinations.assess.batch.v12_2_7;

import com.oracle.determinations.assess.batch.BatchConfig;
import com.oracle.determinations.assess.batch.JsonConfigParser;
import com.oracle.determinations.assess.data.AttributeOutcome;
import com.oracle.determinations.assess.data.DecisionReportConfig;
import com.oracle.determinations.assess.data.RelationshipOutcome;
import com.oracle.determinations.assess.exception.AssessRequestException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Config parser implementation for the v12.2.7 specification format
 */

public class JsonConfigParser1227 implements JsonConfigParser
{
    private static final Logger LOGGER = LogManager.getLogger(JsonConfigParser1227.class);

    public JsonConfigParser1227() {
    }

    /**
     * Items are handled in order; the first non-string or unresolved name throws an
     * AssessRequestException directly, after earlier names have already been added to batchConfig.
     */
    @Override
    public void parseConfig(JSONArray json, BatchConfig batchConfig, Rulebase rulebase) {
        LOGGER.debug("Parsing configuration");

        for (int i = 0; i < json.length(); i++) {
            // A number such as 5 is rejected here rather than converted to "5".
            if (!(json.get(i) instanceof String)) {
                throw new AssessRequestException("Outcome name must be a string");
            }

            String name = json.getString(i);
            ModelItem attrOrRel = rulebase.getAttributeOrRelationship(name);

            if (attrOrRel == null) {
                throw new AssessRequestException("Outcome name '" + name + "' does not match a known attribute or relationship");
            }

            // Any resolved item that is not an Attribute becomes a RelationshipOutcome; both kinds
            // use DecisionReportConfig.VALUE_ONLY.
            if (attrOrRel instanceof Attribute) {
                batchConfig.addOutcomeForEntity(attrOrRel.getEntity().getName(),
                    new AttributeOutcome(attrOrRel.getName(), DecisionReportConfig.VALUE_ONLY)
                );
            }
            else {
                batchConfig.addOutcomeForEntity(attrOrRel.getEntity().getName(),
                    new RelationshipOutcome(attrOrRel.getName(), DecisionReportConfig.VALUE_ONLY)
                );
            }
        }
    }

    @Override
    public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
        LOGGER.debug("Writing example");
        jsonWriter.array();

        writeOutcomeExampleValues(jsonWriter, rulebase.getGlobalEntity());

        jsonWriter.endArray();
    }

    /**
     * Recursion appends to the one array opened in writeExample, so names from nested entities
     * land in a single flat list. Only public names are written: attributes and non-containment
     * relationships must be inferred, and primary-direction containment relationships contribute
     * their target's names instead of their own.
     */
    private void writeOutcomeExampleValues(JSONWriter jsonWriter, Entity entity) {
        LOGGER.debug("Writing outcome example values for entity '" + entity + "'");

        for (Attribute attribute : entity.getAttributes()) {
            if (attribute.hasPublicName() && attribute.getInferencingType().isInferred()) {
                jsonWriter.value(attribute.getName());
            }
        }

        for (Relationship relationship : entity.getRelationships()) {
            if (relationship.hasPublicName()) {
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
