/*
 * Holds the exact key strings used in the JSON of batch requests and responses. The case provider
 * reads "outcomes", "allOutcomes" and "cases" from these, and it reads each one through the
 * constant rather than a literal. Changing a value therefore changes the wire format on every side
 * that uses the constant.
 */
package com.oracle.determinations.assess.batch;

/**
 * String constants to denote the names of JSON elements used in
 * persisting and processing batch requests and responses.
 */
public class JsonConstants {
    public static final String JsonErrorProperty = "error";
    public static final String JsonEnvironmentProperty = "environment";
    public static final String JsonTitleProperty = "title";
    public static final String JsonDetailProperty = "detail";
    public static final String JsonNameProperty = "name";
    public static final String JsonEntityProperty = "entity";
    public static final String JsonItemsProperty = "items";
    public static final String JsonLinksProperty = "links";
    public static final String JsonRelProperty = "rel";
    public static final String JsonHrefProperty = "href";
    public static final String JsonMethodProperty = "method";
    /**
     * This value carries an "o:" prefix as part of the key itself, so it has to match the payload
     * exactly as written.
     */
    public static final String JsonSamplesProperty = "o:samples";
    public static final String JsonDescriptionProperty = "description";
    public static final String JsonRequestProperty = "request";
    public static final String JsonResponseProperty = "response";
    /**
     * These keys are tried in this order when reading a request: "allOutcomes" is used only when
     * "outcomes" does not hold an array.
     */
    public static final String JsonOutcomesProperty = "outcomes";
    public static final String JsonAllOutcomesProperty = "allOutcomes";
    public static final String JsonCasesProperty = "cases";
    public static final String JsonCaseProperty = "case";
    public static final String JsonOutcomeIdProperty = "id";
    public static final String JsonShowSilentProperty = "showSilent";
    public static final String JsonShowInvisibleProperty = "showInvisible";
    public static final String JsonResolveIndecisionRelationshipsProperty = "resolveIndecisionRelationships";
    public static final String JsonKnownOutcomeStyleProperty = "knownOutcomeStyle";
    public static final String JsonUnknownOutcomeStyleProperty = "unknownOutcomeStyle";
    /**
     * These four keys start with "@", which keeps them separate from unprefixed keys of the same
     * word, such as "id" and "errors".
     */
    public static final String JsonIdProperty = "@id";
    public static final String JsonErrorsProperty = "@errors";
    public static final String JsonWarningsProperty = "@warnings";
    public static final String JsonTimeProperty = "@time";
    public static final String JsonValueProperty = "value";
    public static final String JsonDecisionProperty = "decision";
    public static final String JsonRuleTagsProperty = "ruleTags";
    public static final String JsonAlreadyProvenByProperty = "alreadyProvenBy";
    /**
     * The "@" prefix makes this a different key from "decision" and "alreadyProvenBy" defined
     * above.
     */
    public static final String JsonDecisionReportsProperty = "@decisionReports";
    public static final String JsonAlreadyProvenIdProperty = "@alreadyProvenId";
    public static final String JsonAttributeIdProperty = "attributeId";
    public static final String JsonRelationshipIdProperty = "relationshipId";
    public static final String JsonTargetsProperty = "targets";
    public static final String JsonTextProperty = "text";
    public static final String JsonEntityIdProperty = "entityId";
    public static final String JsonInstanceIdProperty = "instanceId";
    public static final String JsonTypeProperty = "type";
    public static final String JsonInferredProperty = "inferred";
    public static final String JsonHypotheticalInstanceProperty = "hypotheticalInstance";
    public static final String JsonReferenceTagsProperty = "referenceTags";
    public static final String JsonChildrenProperty = "children";
    public static final String JsonSummaryProperty = "summary";
    /**
     * These summary keys hold case counts; the three processor keys that follow carry durations or
     * rates whose names end in seconds.
     */
    public static final String JsonCasesReadProperty = "casesRead";
    public static final String JsonCasesProcessedProperty = "casesProcessed";
    public static final String JsonCasesIgnoredProperty = "casesIgnored";
    public static final String JsonProcessorDurationSec = "processorDurationSec";
    public static final String JsonProcessorCasesPerSec = "processorCasesPerSec";
    public static final String JsonProcessorQueuedSec = "processorQueuedSec";
}
