package com.oracle.determinations.assess.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

/**
 * Interface for serialising and deserialising batch cases from their in-memory form.
 */
public interface CaseWriter {
     /**
     * Converts a batch case into its JSON object representation.
     *
     * @param batchCase case to be written.
      *
      * @return JSON object that represents the {@code batchCase} in JSON representation.
     */
    JSONObject writeCase(BatchCase batchCase);
    
   /**
     * Writes a batch case to the JSON writer specified.  The position of the JSON
     * writer must be set upon or before the location where the batch case should
     * be written.
     *
     * @param json JSON writer positioned at the location where the 
     * batch case should be written.
     * @param batchCase case to be written.
     */
    void writeCase(JSONWriter json, BatchCase batchCase);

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
