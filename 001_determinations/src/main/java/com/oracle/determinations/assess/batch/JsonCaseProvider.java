/*
 * Reads one JSON request from a reader and turns it into a batch configuration plus a list of
 * cases that callers take one at a time. The static factory instance holds only the two parsers;
 * getInstance makes a working instance bound to a rulebase and reader, and each working instance
 * keeps its own config, case list and cursor. Nothing is parsed until the first call to
 * getBatchConfig or read, and after a successful parse both calls share the cached results. The
 * payload's "outcomes" array (or "allOutcomes") feeds the config parser, and each entry of its
 * "cases" array becomes one case.
 */
package com.oracle.determinations.assess.batch;

import com.oracle.determinations.assess.batch.event.BatchCaseReadErrorEvent;
import com.oracle.determinations.assess.exception.AssessRequestException;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides the data required by the batch operators to perform graph assess 
 * operations on cases represented by the input stream supplied.
 */
public final class JsonCaseProvider implements CaseProvider {

private final Logger LOGGER = LogManager.getLogger(JsonCaseProvider.class);

    private final JsonConfigParser configParser;
    private final JsonCaseParser caseParser;
    private final Reader jsonReader;
    private final Rulebase rulebase;
    private final BatchConfig batchConfig = new BatchConfig();
    private final List<BatchCase> cases = new ArrayList<>();
    /**
     * Index of the case the next read returns; it moves forward by one per returned case and never
     * goes back.
     */
    private int caseIdx = 0;
    /**
     * Set only after init finishes without an exception, so the reader is parsed at most once per
     * successful initialisation.
     */
    private boolean initialised = false;
    
    /**
     * Creates the factory instance of this case provider.
     *
     * @param configParser parser for reading configuration values.
     * @param caseParser parser for reading JSON cases.
     * @return factory instance.
     */
    public static CaseProvider getFactoryInstance(JsonConfigParser configParser, JsonCaseParser caseParser) {
        // The factory instance has no rulebase or reader; getInstance supplies both for each
        // instance that actually reads cases.
        return new JsonCaseProvider(configParser, caseParser, null, null);
    }

    /**
     * Private full constructor required for factory pattern.
     */
    private JsonCaseProvider(JsonConfigParser configParser, JsonCaseParser caseParser, Rulebase rulebase, Reader jsonReader) {
        this.configParser = configParser;
        this.caseParser = caseParser;
        this.rulebase = rulebase;
        this.jsonReader = jsonReader;
    }
    
    /**
     * Initialises this provider and parses and caches the JSON cases
     * from the reader.
     */
    private void init() {
        if (!initialised) {
            try {
                JSONObject payload = new JSONObject(this.jsonReader);

                // "outcomes" wins when both are present; "allOutcomes" is consulted only when
                // "outcomes" is absent or not an array.
                JSONArray configJson = payload.optJSONArray(JsonConstants.JsonOutcomesProperty);
                if (configJson == null) {
                    configJson = payload.optJSONArray(JsonConstants.JsonAllOutcomesProperty);
                }
                if (configJson == null) {
                    // This message names only 'outcomes', even though neither key was usable.
                    throw new AssessRequestException("Property 'outcomes' is missing or is not an array");
                }
                // The config is parsed before any case, into this instance's own batchConfig.
                configParser.parseConfig(configJson, batchConfig, rulebase);

                JSONArray casesJson = payload.optJSONArray(JsonConstants.JsonCasesProperty);
                if (casesJson == null) {
                    throw new AssessRequestException("Property 'cases' is missing or is not an array");
                }
                
                // For ids A, B, A, all three cases stay in the list in array order, but the third
                // one loses its parsed events and carries only the duplicate error. The set is a
                // HashSet, so two null ids also count as a duplicate.
                Set<Object> ids = new HashSet<>(casesJson.length());
                for (int i = 0; i < casesJson.length(); i++) {
                    BatchCase c = caseParser.parseCase(casesJson.getJSONObject(i), rulebase);
                    cases.add(c);
                    if (ids.contains(c.getId())) {
                        // Clearing first makes the duplicate error the only event reported for
                        // that case.
                        c.clearErrorAndWarningEvents();
                        c.addErrorEvent(new BatchCaseReadErrorEvent(c, "Case identifier already used by prior case."));
                    } else {
                        ids.add(c.getId());
                    }
                }
            } catch (Exception ex) {
                // Every failure, including the AssessRequestException thrown above, reaches the
                // caller as a new AssessRequestException whose message starts with "Error parsing
                // request: ".
                throw new AssessRequestException("Error parsing request: " + ex.getMessage());
            }
            caseIdx = 0;
            initialised = true;
        }
    }
    
    @Override
    public CaseProvider getInstance(Rulebase rulebase, Reader jsonReader) {
        // The new instance shares the parsers but starts with its own empty config, case list and
        // cursor.
        return new JsonCaseProvider(configParser, caseParser, rulebase, jsonReader);
    }

    @Override
    public BatchConfig getBatchConfig() {
        init();
        return batchConfig;
    }

    @Override
    public BatchCase read() {
        init();
        // Returns null once every case has been handed out, so each case is returned exactly once.
        if (caseIdx >= cases.size()) {
            LOGGER.debug("No more cases to read");
            return null;
        }
        return cases.get(caseIdx++);
    }
    
    @Override
    public void writeExample(JSONWriter jsonWriter) {
        // The example is an object whose "outcomes" value comes from the config parser and whose
        // "cases" array holds the case parser's example.
        jsonWriter.object();
        jsonWriter.key(JsonConstants.JsonOutcomesProperty);
        configParser.writeExample(jsonWriter, rulebase);
        jsonWriter.key(JsonConstants.JsonCasesProperty).array();
        caseParser.writeExample(jsonWriter, rulebase);
        jsonWriter.endArray();
        jsonWriter.endObject();
    }

}
