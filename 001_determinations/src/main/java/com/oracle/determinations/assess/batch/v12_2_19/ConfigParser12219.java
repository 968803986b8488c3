package com.oracle.determinations.assess.batch.v12_2_19;

import com.oracle.determinations.assess.AssessDecisionReportFlags;
import com.oracle.determinations.assess.batch.BatchConfig;
import com.oracle.determinations.assess.batch.ConfigParser;
import com.oracle.determinations.assess.data.AttributeOutcome;
import com.oracle.determinations.assess.data.DecisionReportConfig;
import com.oracle.determinations.assess.data.OutcomeStyle;
import com.oracle.determinations.assess.data.RelationshipOutcome;
import com.oracle.determinations.assess.exception.AssessRequestException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWalkerException;
import com.oracle.determinations.util.json.JSONWriter;

import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for parsing the "config" object in batch assess JSON, and optionally generating the JSON for it also.
 */
public final class ConfigParser12219 implements ConfigParser {

    /** The logger. */
    private static final Logger LOGGER = LogManager.getLogger(ConfigParser12219.class);

    /**
     * Parse the "config" object from the given {@code jsonWalker} into the given {@code batchConfig} object.
     *
     * @param jsonWalker  The JSON walker for reading the JSON.
     * @param batchConfig The batch config object to fill.
     * @param rulebase The Rulebase.
     */
    @Override
    public void parseConfig(final JSONWalker jsonWalker, final BatchConfig batchConfig, final Rulebase rulebase) {
        // The walker must be positioned at the outcomes array. Each entry is either a bare id
        // string or an object holding an id and report options.
        LOGGER.debug("Parsing configuration");

        // The next thing we have should be the outcomes array
        jsonWalker.enterRequiredArray();

        // Keep parsing outcomes for as long as we have values or objects
        while (jsonWalker.hasValue() || jsonWalker.hasObject()) {
            // The loop stops at the first entry that is neither a value nor an object. An empty
            // array adds no outcomes.
            parseOutcomeValue(batchConfig, jsonWalker, rulebase);
        }

        jsonWalker.leaveArray();
    }

    /**
     * Write out a fairly minimal example for the "outcomes" section of the JSON ready for use in a "config" object.
     *
     * @param jsonWriter The JSON writer.
     * @param rulebase   The rulebase.
     */
    @Override
    public void writeExample(final JSONWriter jsonWriter, final Rulebase rulebase) {
        LOGGER.debug("Writing example");

        jsonWriter.array();
        // Starts at the global entity; other entities are reached only through containment
        // relationships.
        writeOutcomeExampleValues(jsonWriter, rulebase.getGlobalEntity());
        jsonWriter.endArray();
    }

    /**
     * Write out the example values for the given entity and its children recursively.
     *
     * @param jsonWriter The JSON writer.
     * @param entity     The entity.
     */
    private static void writeOutcomeExampleValues(final JSONWriter jsonWriter, final Entity entity) {
        LOGGER.debug("Writing outcome example values for entity '" + entity + "'");
        for (Attribute attribute : entity.getAttributes()) {
            // Only public, inferred attributes
            if (attribute.hasPublicName() && attribute.getInferencingType().isInferred()) {
                // Global attributes get a full options object. Attributes of other entities are
                // written as bare ids, which parse to DecisionReportConfig.VALUE_ONLY.
                if (entity.isGlobal()) {
                    // Top-level attribute
                    jsonWriter.object();
                    jsonWriter.key("id").value(attribute.getName());
                    // Writes style byte 1 for known outcomes and 0 for unknown ones. The 0 matches
                    // the parser's default when a style is omitted.
                    jsonWriter.key("knownOutcomeStyle").value(OutcomeStyle.toString(OutcomeStyle.DECISION_REPORT));
                    jsonWriter.key("unknownOutcomeStyle").value(OutcomeStyle.toString(OutcomeStyle.VALUE_ONLY));
                    // These three false flags match the parser's defaults, so leaving them out
                    // would parse to the same flag set.
                    jsonWriter.key("showSilent").value(false);
                    jsonWriter.key("showInvisible").value(false);
                    jsonWriter.key("resolveIndecisionRelationships").value(false);
                    jsonWriter.endObject();
                } else {
                    // Entity attribute
                    jsonWriter.value(attribute.getName());
                }
            }
        }
        for (Relationship relationship : entity.getRelationships()) {
            // Relationships without a public name are skipped entirely, including containment
            // ones. Their target entities' outcomes are then never listed.
            if (relationship.hasPublicName()) {
                // Containment is followed only in its primary direction, so the link back to the
                // parent is not recursed into.
                if (relationship.isContainmentRelationship() && relationship.isPrimaryDirection()) {
                    // Containment, so look one level down
                    writeOutcomeExampleValues(jsonWriter, relationship.getTargetEntity());
                } else if (relationship.getInferencingType().isInferred()) {
                    // A regular inferred Relationship
                    jsonWriter.value(relationship.getName());
                }
            }
        }
    }

    /**
     * Parse the JSON value or object under "config.outcomes[]" expected next from the given {@code jsonWalker},
     * filling in the given {@code batchConfig} object accordingly.
     *
     * @param batchConfig The batchConfig to fill.
     * @param jsonWalker  The JSON walker for walking the JSON.
     * @param rulebase    The rulebase.
     */
    private static void parseOutcomeValue(final BatchConfig batchConfig, final JSONWalker jsonWalker,
        final Rulebase rulebase) {
        // Get the current object
        if (jsonWalker.hasValue()) {
            String id = jsonWalker.getStringValue();
            // A bare string id always gets DecisionReportConfig.VALUE_ONLY, with no per-outcome
            // options.
            addOutcome(batchConfig, id, DecisionReportConfig.VALUE_ONLY, rulebase);
        } else if (jsonWalker.hasObject()) {
            // Outcome id and what reporting to do for it
            String id = null;
            // These are the defaults when a key is omitted: all flags false and both styles 0.
            boolean showSilent = false;
            boolean showInvisible = false;
            boolean resolveIndecisionRelationships = false;
            byte knownOutcomeStyle = 0;
            byte unknownOutcomeStyle = 0;

            // Get the object to fill in
            jsonWalker.enterObject();

            // Loop over each property expected in the object
            String propName = null;
            // Keys may appear in any order. A repeated key overwrites the earlier value.
            while ((propName = jsonWalker.enterProperty()) != null) {
                switch (propName) {
                    case "id":
                        id = jsonWalker.getStringValue();
                        break;
                    case "showSilent":
                        showSilent = jsonWalker.getBooleanValue();
                        break;
                    case "showInvisible":
                        showInvisible = jsonWalker.getBooleanValue();
                        break;
                    case "resolveIndecisionRelationships":
                        resolveIndecisionRelationships = jsonWalker.getBooleanValue();
                        break;
                    case "knownOutcomeStyle":
                        // OutcomeStyle.fromString turns the style name into the byte stored in the
                        // config.
                        knownOutcomeStyle = OutcomeStyle.fromString(jsonWalker.getStringValue());
                        break;
                    case "unknownOutcomeStyle":
                        unknownOutcomeStyle = OutcomeStyle.fromString(jsonWalker.getStringValue());
                        break;
                    default:
                        // Unknown keys fail the whole parse instead of being ignored, so a
                        // misspelled option is never silently dropped.
                        throw new IllegalArgumentException("Unknown property " + propName);
                }
                jsonWalker.leaveProperty();
            }

            // The object is left before the id check, so a missing id throws with the walker
            // already past the object.
            jsonWalker.leaveObject();

            if (id == null) {
                throw new JSONWalkerException("No outcome identifier");
            }

            // Work out the correct decision report config using the "showSilent", "showInvisible" and
            // "resolveIndecisionRelationships" values provided
            EnumSet<AssessDecisionReportFlags> flags = EnumSet.noneOf(AssessDecisionReportFlags.class);
            // Each true option adds exactly one flag. With all options false, the set stays empty.
            if (showSilent) {
                flags.add(AssessDecisionReportFlags.ShowSilent);
            }
            if (showInvisible) {
                flags.add(AssessDecisionReportFlags.ShowInvisible);
            }
            if (resolveIndecisionRelationships) {
                flags.add(AssessDecisionReportFlags.ResolveRels);
            }
            DecisionReportConfig config = new DecisionReportConfig(knownOutcomeStyle, unknownOutcomeStyle, flags);

            // Add the outcome
            addOutcome(batchConfig, id, config, rulebase);
        }
    }

    /**
     * Add the given {@code outcomeName} with the given {@code config} to the given {@code batchConfig} object, sorted
     * properly into an entity.
     *
     * @param batchConfig The batchConfig to fill.
     * @param outcomeName The outcome name.
     * @param config      The outcome config.
     * @param rulebase    the rulebase.
     */
    private static void addOutcome(final BatchConfig batchConfig, final String outcomeName,
        final DecisionReportConfig config, final Rulebase rulebase) {
        // We need to find the entity to contain this attribute or relationship
        for (Entity entity : rulebase.getEntities()) {
            // Entities are searched in rulebase order and the first match wins. Within one entity,
            // an attribute takes precedence over a relationship of the same name. If nothing
            // matches, an AssessRequestException is thrown.
            if (entity.getAttribute(outcomeName) != null) {
                // We've found the entity containing this attribute
                AttributeOutcome attrOutcome = new AttributeOutcome(outcomeName, config);
                // Outcomes are grouped under the owning entity's name, not under the entity where
                // the id was listed.
                batchConfig.addOutcomeForEntity(entity.getName(), attrOutcome);
                return;
            } else if (entity.getRelationship(outcomeName) != null) {
                // We've found the entity containing this relationship
                RelationshipOutcome relOutcome = new RelationshipOutcome(outcomeName, config);
                batchConfig.addOutcomeForEntity(entity.getName(), relOutcome);
                return;
            }
        }

        // If we've got here then the outcome name matched nothing
        throw new AssessRequestException("Outcome name '" + outcomeName +
            "' does not match a known attribute or relationship");
    }
}
