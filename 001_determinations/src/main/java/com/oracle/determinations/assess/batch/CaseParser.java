package com.oracle.determinations.assess.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWriter;

import java.util.TimeZone;

/**
 * Interface for deserialising and serialising batch cases into an in-memory form.
 */
public interface CaseParser {
    /**
     * Reads a batch case from the JSON station specified.  The position of the
     * JSON walker must be set upon or before one of the JSON values that 
     * represent the batch case to be parsed.
     *
     * @param json JSON walker positioned on a node that represents either
     * an array of JSON objects for which cases should be parsed or a JSON object
     * representing a single case to be parsed.
     * @param rulebase rulebase to use in the parsing activity (may be {@code null}).
     * @param defaultTimezone time zone to be used if no time zone is specified.
     */
    BatchCase parseCase(JSONWalker json, Rulebase rulebase, TimeZone defaultTimezone);
    
    /**
     * Writes a batch case example into the JSON station specified.  The position
     * of the JSON station will be updated by multiple calls into the 
     * JSON WRITER interface.  This method 
     * should only ever be called when no other writes are being performed
     * on the JSON writer.
     *
     * @param json JSON writer to which the example case will be written
     * @param rulebase rulebase to use in the generation of example cases
     * (may be {@code null}).
     */
    void writeExample(JSONWriter json, Rulebase rulebase);
}
