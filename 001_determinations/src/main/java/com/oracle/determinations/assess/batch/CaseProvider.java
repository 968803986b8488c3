package com.oracle.determinations.assess.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.Reader;

/**
 * Interface for acquiring batch operation configuration and case JSON.  Cases 
 * that are acquired from this provider are considered to be initialised and 
 * ready for graph assessment processing.
 */
public interface CaseProvider {
    /**
     * Gets a new instance of the CaseProvider from this provider.
     * Each thread that calls upon this provider should use a new instance.
     *
     * @param rulebase rulebase for use by the case provider (may be {@code null}).
     * @param jsonReader reader from which JSON can be read.
     * @return new, initialised, instance of the CaseProvider.
     */
    CaseProvider getInstance(Rulebase rulebase, Reader jsonReader);
    
    /**
     * Gets the batch configuration object represented by the
     * input stream from which this provider was initialised.
     * 
     * @return batch configuration object.
     */
    BatchConfig getBatchConfig();
    
    /**
     * Performs a read of the next case available in this provider.
     * 
     * @return next case in this provider or {@code null} if there are
     * no more cases to be provided.
     */
    BatchCase read();
    
    /**
     * Writes an example provider to the JSON writer provided.
     *
     * @param jsonWriter JSON writer to which the example provider will be written.
     */
    void writeExample(JSONWriter jsonWriter);
}
