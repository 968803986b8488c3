/*
 * Reads a JSON array of outcome names from a batch request configuration and registers each one as
 * a value-only outcome on the rulebase entity that declares an attribute or relationship of that
 * name. It also writes an example array from the global entity down. parseConfig hands each array
 * element to parseOutcomeValue, which reads it as a string and passes it to addOutcome. That
 * method raises AssessRequestException for a name no entity knows. writeExample recurses through
 * primary-direction containment relationships, so the example is one flat list of names.
 */
package com.oracle.determinations.assess.batch.v12_2_7;

import com.oracle.determinations.assess.batch.BatchConfig;
import com.oracle.determinations.assess.batch.ConfigParser;
import com.oracle.determinations.assess.data.AttributeOutcome;
import com.oracle.determinations.assess.data.DecisionReportConfig;
import com.oracle.determinations.assess.data.RelationshipOutcome;
import com.oracle.determinations.assess.exception.AssessRequestException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigParser1227 implements ConfigParser
{
    private static final Logger LOGGER = LogManager.getLogger(ConfigParser1227.class);

    @Override
    public void parseConfig(JSONWalker jsonWalker, BatchConfig batchConfig, Rulebase rulebase)
    {
        LOGGER.debug("Parsing configuration");

        jsonWalker.enterRequiredArray();
        // The loop runs until the walker reports no further element of any kind, so leaveArray is
        // reached only after every entry has been consumed.
        while (jsonWalker.hasValue() || jsonWalker.hasArray() || jsonWalker.hasObject())
        {
            parseOutcomeValue(batchConfig, jsonWalker, rulebase);
        }
        jsonWalker.leaveArray();
    }

    @Override
    public void writeExample(JSONWriter jsonWriter, Rulebase rulebase)
    {
        LOGGER.debug("Writing example");

        jsonWriter.array();
        writeOutcomeExampleValues(jsonWriter, rulebase.getGlobalEntity());
        jsonWriter.endArray();
    }

    private void writeOutcomeExampleValues(JSONWriter jsonWriter, Entity entity)
    {
        LOGGER.debug("Writing outcome example values for entity '" + entity + "'");

        for (Attribute attribute : entity.getAttributes())
        {
            // Only inferred attributes with a public name are listed, so base-level inputs never
            // appear in the example.
            if (attribute.hasPublicName() && attribute.getInferencingType().isInferred())
            {
                jsonWriter.value(attribute.getName());
            }
        }

        for (Relationship relationship : entity.getRelationships())
        {
            if (relationship.hasPublicName())
            {
                // A primary-direction containment relationship is not named itself. Its target
                // entity's outcomes are added to the same flat array. Skipping the reverse
                // direction keeps the recursion from walking back to the parent entity.
                if (relationship.isContainmentRelationship() && relationship.isPrimaryDirection())
                {
                    writeOutcomeExampleValues(jsonWriter, relationship.getTargetEntity());
                }
                else if (relationship.getInferencingType().isInferred())
                {
                    jsonWriter.value(relationship.getName());
                }
            }
        }
    }

    private static final void parseOutcomeValue(BatchConfig batchConfig, JSONWalker jsonWalker, Rulebase rulebase)
    {
        addOutcome(batchConfig, jsonWalker.getStringValue(), DecisionReportConfig.VALUE_ONLY, rulebase);
    }

    private static final void addOutcome(BatchConfig batchConfig, String outcomeName, DecisionReportConfig config, Rulebase rulebase)
    {
        // Entities are searched in rulebase order and the first match wins, with the attribute
        // checked before the relationship on each entity. For example, if two entities both have
        // an attribute with this name, only the first one listed gets the outcome.
        for (Entity entity : rulebase.getEntities())
        {
            if (entity.getAttribute(outcomeName) != null)
            {
                AttributeOutcome attrOutcome = new AttributeOutcome(outcomeName, config);
                batchConfig.addOutcomeForEntity(entity.getName(), attrOutcome);
                return;
            }
            else if (entity.getRelationship(outcomeName) != null)
            {
                RelationshipOutcome relOutcome = new RelationshipOutcome(outcomeName, config);
                batchConfig.addOutcomeForEntity(entity.getName(), relOutcome);
                return;
            }
        }

        // Reached only when no entity has an attribute or a relationship of this name.
        throw new AssessRequestException("Outcome name '" + outcomeName + "' does not match a known attribute or relationship");
    }
}
