package com.oracle.determinations.assess.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

/**
 * Interface for deserialising and serialising JSON batch cases into an in-memory form.
 */
public interface JsonCaseParser {
    /**
     * Parses a JSON representation of a case into an in-memory case 
     * representation.
     *
     * @param json JSON object representing a case.
     * @param rulebase rulebase to be used in the parsing process (may be {@code null}).
     * @return case corresponding to the JSON representation specified.
     */
    BatchCase parseCase(JSONObject json, Rulebase rulebase);
    
    /**
     * Writes a batch case example into the JSON station specified.  The position
     * of the JSON station will be updated by multiple calls into the 
     * JSON WRITER interface.  This method 
     * should only ever be called when no other writes are being performed
     * on the JSON writer.
     *
     * @param json JSON writer to which the batch case example will be written
     * @param rulebase rulebase to use in the generation of example cases
     * (may be {@code null}).
     */
    void writeExample(JSONWriter json, Rulebase rulebase);
}
