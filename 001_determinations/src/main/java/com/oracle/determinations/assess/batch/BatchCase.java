package com.oracle.determinations.assess.batch;

import com.oracle.determinations.assess.AssessResult;
import com.oracle.determinations.assess.batch.event.BatchAssessErrorEvent;
import com.oracle.determinations.assess.batch.event.BatchAssessWarningEvent;
import com.oracle.determinations.assess.batch.event.BatchErrorEvent;
import com.oracle.determinations.assess.batch.event.BatchWarningEvent;
import com.oracle.determinations.assess.data.AssessData;
import com.oracle.determinations.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.assess.data.AssessValueError;
import com.oracle.determinations.assess.data.AssessWarningRuleEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Data used to perform and track progress of a single case during a batch 
 * operation.
 */
public class BatchCase {
    /**
     * Used by JsonCaseProvider to detect duplicate cases, which compares ids through equals and
     * hashCode. May be null.
     */
    private Object id;
    private BatchConfig batchConfig;
    private AssessData inputData;
    private AssessResult outputData;
    /**
     * Only stored and returned here; this class never counts it down.
     */
    private CountDownLatch latch;
    private boolean processed;
    /**
     * Zero until setProcessTimeMillis is called.
     */
    private double processTimeMillis;
    /**
     * Both lists are created once and never replaced. The getters never return null, and clearing
     * keeps the same list objects.
     */
    private final List<BatchWarningEvent> warnings = new ArrayList<>();
    private final List<BatchErrorEvent> errors = new ArrayList<>();
    
    /**
     * Simple constructor used when the case will be populated later 
     * via calls to setters.
     */
    public BatchCase() {
    }

    /**
     * Sets the identifier of this case.
     *
     * @param id object used to identify this case.
     */
    public void setId(Object id) {
        this.id = id;
    }
    
    /**
     * Gets the identifier of this case.
     */
    public Object getId() {
        return id;
    }
    
    /**
     * Sets the batch configuration to which this case belongs.
     *
     * @param batchConfig batch configuration to which this case belongs.
     */
    public void setBatchConfig(BatchConfig batchConfig) {
        this.batchConfig = batchConfig;
    }
    
    /**
     * Gets the latch associated with this case.
     */
    public CountDownLatch getLatch() {
        return latch;
    }
    
    /**
     * Sets the latch associated with this case.
     */
    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }
    
    /**
     * Gets the batch configuration to which this case belongs.
     */
    public BatchConfig getBatchConfig() {
        return batchConfig;
    }
    
    /**
     * Sets the input data used by this case.
     *
     * @param inputData data used by this case.
     */
    public void setInputData(AssessData inputData) {
        this.inputData = inputData;
    }
    
    /**
     * Gets the input data used by this case.
     */
    public AssessData getInputData() {
        return inputData;
    }
    
    /**
     * Sets the result of processing this case.
     *
     * @param outputData result of processing this case.
     */
    public void setResult(AssessResult outputData) {
        // outputData must not be null, because its event lists are read at once. A null throws
        // NullPointerException after the field is already set. Events are appended, not replaced,
        // so a second call adds the result's events again beside any already held. Rule errors and
        // value errors both land in errors: 2 rule errors plus 1 value error add 3 entries.
        this.outputData = outputData;
        for (AssessErrorRuleEvent tgt : outputData.getErrorEvents()) {
            errors.add(new BatchAssessErrorEvent(tgt));
        }
        for (AssessValueError tgt : outputData.getValueErrors()) {
            errors.add(new BatchAssessErrorEvent(tgt));
        }
        for (AssessWarningRuleEvent tgt : outputData.getWarningEvents()) {
            warnings.add(new BatchAssessWarningEvent(tgt));
        }
    }
    
    /**
     * Checks for presence of the output data.
     *
     * @return true if output data is available, otherwise false
     */
    public boolean hasOutputData() {
        return (outputData != null);
    }
    
    /**
     * Gets the result of processing this case.
     */
    public AssessResult getOutputData() {
        return outputData;
    }
    
    /**
     * Checks for presence of error events that occurred processing this case.
     */
    public boolean hasErrorEvents() {
        return !errors.isEmpty();
    }
    
    /**
     * Clears the list of error events that occurred processing this case.
     */
    public void clearErrorEvents() {
        errors.clear();
    }
    
    /**
     * Adds to the list of error events that occurred processing this case.
     *
     * @param tgt error event to add to the list.
     */
    public void addErrorEvent(BatchErrorEvent tgt) {
        errors.add(tgt);
    }
    
    /**
     * Gets the list of error events that occurred processing this case.
     */
    public List<BatchErrorEvent> getErrorEvents() {
        // Returns the live list, so a caller's changes alter this case's errors. getWarningEvents
        // behaves the same way.
        return errors;
    }

    /**
     * Checks for presence of warning events that occurred processing this case.
     */
    public boolean hasWarningEvents() {
        return !warnings.isEmpty();
    }
    
    /**
     * Clears the list of warning events that occurred processing this case.
     */
    public void clearWarningEvents() {
        warnings.clear();
    }
    
    /**
     * Adds to the list of warning events that occurred processing this case.
     *
     * @param warningEvent warning event to add to the list.
     */
    public void addWarningEvent(BatchWarningEvent warningEvent) {
        warnings.add(warningEvent);
    }

    /**
     * Gets the list of warning events that occurred processing this case.
     */
    public List<BatchWarningEvent> getWarningEvents() {
        return warnings;
    }

    /**
     * Clears the list of error and warning events that occurred processing this case.
     */
    public void clearErrorAndWarningEvents() {
        clearErrorEvents();
        clearWarningEvents();
    }
    
    /**
     * Checks if this case has already been processed for results or errors.
     *
     * @return true if this case has already been processed, otherwise false.
     */
    public boolean wasProcessed() {
        return processed;
    }
    
    /**
     * Marks this case as having been processed for results or errors.
     */
    public void markProcessed() {
        // One-way flag; nothing here resets it.
        processed = true;
    }

    /**
     * Gets the processing time recorded for this case, in milliseconds.
     */
    public double getProcessTimeMillis() {
        return processTimeMillis;
    }
    
    /**
     * Sets the processing time recorded for this case, in milliseconds.
     *
     * @param timeMillis processing time in milliseconds.
     */
    public void setProcessTimeMillis(double timeMillis) {
        processTimeMillis = timeMillis;
    }
}
