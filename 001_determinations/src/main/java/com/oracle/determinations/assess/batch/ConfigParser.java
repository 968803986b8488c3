package com.oracle.determinations.assess.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWriter;

/**
 * Interface for deserialising and serialising batch configurations into an in-
 * memory form.
 */
public interface ConfigParser {
    /**
     * Reads a batch config from the JSON station specified.  The position of the
     * JSON walker must be set upon or before the JSON value that represents
     * an array of
     * JSON objects from which batch configuration elements can be derived.
     *
     * @param json JSON walker positioned on a node array of JSON objects that
     * can be parsed for batch configuration values.
     * @param batchConfig batch configuration values.
     * @param rulebase rulebase against which the case parsing should occur 
     * (may be {@code null}).
     */
    void parseConfig(JSONWalker json, BatchConfig batchConfig, Rulebase rulebase);
    
    /**
     * Writes a batch config example into the JSON station specified.  The
     * position of the JSON station will be updated by multiple calls into the
     * JSON WRITER interface.  This method
     * should only ever be called when no other writes are being performed
     * on the JSON writer.
     *
     * @param json JSON writer to which the example batch configuration will be
     * written.
     * @param rulebase rulebase to use in the generation of example batch
     * configurations (may be {@code null}).
     */
    void writeExample(JSONWriter json, Rulebase rulebase);
}
