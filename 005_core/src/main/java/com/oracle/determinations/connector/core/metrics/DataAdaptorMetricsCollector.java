/*
 * Counts data adaptor connection outcomes in Prometheus. One shared collector owns success,
 * failure and attempt counters and a duration histogram, all labelled by tag, type and operation.
 * Callers take a Context from startContext, set its type and operation, then report one outcome.
 * The context forwards that outcome to the collector, which raises the matching outcome counter
 * and then records the attempt and its elapsed time.
 */
package com.oracle.determinations.connector.core.metrics;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Collects Prometheus metrics for data adaptor connection attempts, labelled by tag, type and operation.
 */
public class DataAdaptorMetricsCollector extends MetricsCollector {
	private static final String SUCCESS_NAME = "intelligent_advisor_activity_data_adaptor_connection_success_count";
	private static final String FAILURE_NAME = "intelligent_advisor_activity_data_adaptor_connection_failure_count";
	private static final String ATTEMPT_NAME = "intelligent_advisor_activity_data_adaptor_connection_attempt_count";
	private static final String DURATION_NAME = "intelligent_advisor_activity_data_adaptor_connection_duration_seconds";
	private static final String SUCCESS_HELP = "Cumulative count of successful data adaptor connection attempts.";
	private static final String FAILURE_HELP = "Cumulative count of failed data adaptor connection attempts.";
	private static final String ATTEMPT_HELP = "Cumulative count of all data adaptor connection attempts.";
	private static final String DURATION_HELP = "Cumulative processing time for all data adaptor connection attempts.";
	private static final String TYPE = "type";
	private static final String OPERATION = "operation";
	/**
	 * Label order matters: every labels(...) call below passes the tag, type and operation values
	 * in this order.
	 */
	private static final String[] LABELS = { "tag", TYPE, OPERATION };
	private static DataAdaptorMetricsCollector INSTANCE = null;

	/**
	 * Builds the collector on the first call, and later calls return that same object, so all
	 * contexts feed one set of series.
	 */
	public static DataAdaptorMetricsCollector getInstance() {
		if (INSTANCE == null)
			INSTANCE = new DataAdaptorMetricsCollector();

		return INSTANCE;
	}

	public static class Context extends MetricsCollector.Context {
		private final DataAdaptorMetricsCollector collector;
		/**
		 * Type and operation start as empty strings, so a context reported without setting them
		 * still gives non-null label values, grouped under the empty label.
		 */
		private String type = "";
		private String operation = "";

		protected Context(DataAdaptorMetricsCollector collector) {
			this.collector = collector;
		}

		public DataAdaptorMetricsCollector.Context setType(String type) {
			this.type = type;
			return this;
		}

		public DataAdaptorMetricsCollector.Context setOperation(String operation) {
			this.operation = operation;
			return this;
		}

		/**
		 * Each observe call counts one attempt, so reporting twice on the same context counts two
		 * attempts.
		 */
		public void observeFailure() {
			collector.observeFailure(this);
		}

		public void observeSuccess() {
			collector.observeSuccess(this);
		}

		public void observeResult(TransactionResult result) {
			collector.observeResult(this, result);
		}
	}

	/**
	 * Built with create() rather than registered here; getPrometheusCollectors hands them out.
	 */
	private final Counter successCount = Counter.build(SUCCESS_NAME, SUCCESS_HELP).labelNames(LABELS).create();
	private final Counter failureCount = Counter.build(FAILURE_NAME, FAILURE_HELP).labelNames(LABELS).create();
	private final Counter attemptCount = Counter.build(ATTEMPT_NAME, ATTEMPT_HELP).labelNames(LABELS).create();
	private final Histogram attemptDuration = Histogram.build(DURATION_NAME, DURATION_HELP).labelNames(LABELS).create();

	protected DataAdaptorMetricsCollector() {
	}

	public DataAdaptorMetricsCollector.Context startContext() {
		return new DataAdaptorMetricsCollector.Context(this);
	}

	protected Collector[] getPrometheusCollectors() {
		return new Collector[] { successCount, failureCount, attemptCount, attemptDuration };
	}

	/**
	 * Reached only from observeFailure and observeSuccess, so for any label set the attempt count
	 * equals success plus failure. The duration sample is whatever the context reports at the
	 * moment the outcome is reported.
	 */
	private void observeAttempt(DataAdaptorMetricsCollector.Context context) {
		String tag = context.getTag();
		attemptCount.labels(tag, context.type, context.operation).inc();
		attemptDuration.labels(tag, context.type, context.operation).observe(context.getCurrentDurationInSeconds());
	}

	/**
	 * The failure is counted before the attempt, and both use the same three label values, so the
	 * series line up.
	 */
	protected void observeFailure(DataAdaptorMetricsCollector.Context context) {
		failureCount.labels(context.getTag(), context.type, context.operation).inc();
		observeAttempt(context);
	}

	protected void observeSuccess(DataAdaptorMetricsCollector.Context context) {
		successCount.labels(context.getTag(), context.type, context.operation).inc();
		observeAttempt(context);
	}

	/**
	 * Example: a result whose isSuccess() is false raises the failure and attempt counts by one
	 * each and adds one duration sample.
	 */
	protected void observeResult(DataAdaptorMetricsCollector.Context context, TransactionResult result) {
		if (result.isSuccess())
			observeSuccess(context);
		else
			observeFailure(context);
	}
}
