/*
 * Times one data adaptor connection and reports its outcome in two places. The first is the shared
 * Prometheus collector, reached through a context opened at construction. The second is an
 * instrumentation log entry of this event itself. Set type and operation before reporting the
 * outcome, because the collector reads its labels when the outcome is observed.
 */
package com.oracle.determinations.connector.core.metrics;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.metrics.MetricsEvent;
import com.oracle.determinations.util.metrics.ThreadboundMetricsContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;

public class DataAdaptorMetricsEvent implements MetricsEvent {
	private static final double NANOSECONDS_PER_SECOND = 1000000000.0;
	private ThreadboundMetricsContext context;
	private DataAdaptorMetricsCollector.Context metricContext;
	private String type;
	private String operation;
	private final long nanoStartTime;
	private double attemptDuration = 0;
	private boolean observedSuccess = false;

	public static DataAdaptorMetricsEvent getInstance() {
		return new DataAdaptorMetricsEvent();
	}

	protected DataAdaptorMetricsEvent() {
		// The clock starts here, so the duration covers everything from construction to the
		// outcome call.
		nanoStartTime = System.nanoTime();
		metricContext = DataAdaptorMetricsCollector.getInstance().startContext();
	}

	public String getType() {
		return type;
	}

	public String getOperation() {
		return operation;
	}

	public DataAdaptorMetricsEvent setType(String type) {
		this.type = type;
		// Mirrored into the metrics context so the Prometheus labels match what getType returns.
		metricContext.setType(type);
		return this;
	}

	public DataAdaptorMetricsEvent setOperation(String operation) {
		this.operation = operation;
		metricContext.setOperation(operation);
		return this;
	}

	public DataAdaptorMetricsEvent setContext(ThreadboundMetricsContext context) {
		this.context = context;
		return this;
	}

	/**
	 * Stays 0 until an outcome is observed.
	 */
	public double getAttemptDuration() {
		return attemptDuration;
	}

	public boolean isObservedSuccess() {
		return observedSuccess;
	}

	private void observeAttempt() {
		// Converts nanoseconds to seconds, e.g. 250,000,000 ns elapsed gives 0.25.
		attemptDuration = ((System.nanoTime() - nanoStartTime) / NANOSECONDS_PER_SECOND);
		InstrumentationUtils.log(ThreadboundMetricsContext.getInstrumentationContainer(), this);
	}

	public void observeFailure() {
		metricContext.observeFailure();
		observeAttempt();
	}

	public void observeSuccess() {
		// Set before reporting, so the log entry written in observeAttempt already shows the
		// success.
		observedSuccess = true;
		metricContext.observeSuccess();
		observeAttempt();
	}

	public void observeResult(TransactionResult result) {
		if (result.isSuccess())
			observeSuccess();
		else
			observeFailure();
	}
}
