package com.oracle.determinations.interview.engine.data;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

/**
 * A single data transaction
 */
public interface DataTransactionInstrumentationEvent extends InstrumentationEvent {
    /**
     * The result of the data transaction
     * @return The result of the data transaction
     */
    TransactionResult getTransactionResult();
}
