package com.oracle.determinations.assess.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONWriter;

/**
 * Interface for deserialising and serialising JSON batch configurations into 
 * an in-memory form.
 */
public interface JsonConfigParser {
    /**
     * Reads the outcome configurations from the JSON array of JSON 
     * objects provided.  Each entry in the array is expected 
     * to be a JSON object that represents
     * the outcome configuration values for an entity.
     *
     * @param json JSON array of JSON objects that represents the outcome
     * configuration values for an entity.
     * @param batchConfig batch configuration object that is populated with
     * the outcome configuration values parsed.
     * @param rulebase rulebase against which the case config parsing should occur 
     * (may be {@code null}).
     */
    void parseConfig(JSONArray json, BatchConfig batchConfig, Rulebase rulebase);
    
    /**
     * Writes a batch config example into the JSON station specified.  The
     * position of the JSON station will be updated by multiple calls into the
     * JSON WRITER interface.  This method
     * should only ever be called when no other writes are being performed
     * on the JSON writer.
     *
     * @param json JSON writer to which the example config will be written to.
     * @param rulebase rulebase to use in the generation of example case configs
     * (may be {@code null}).
     */
    void writeExample(JSONWriter json, Rulebase rulebase);
}
