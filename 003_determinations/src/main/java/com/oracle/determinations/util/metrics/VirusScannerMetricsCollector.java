package com.oracle.determinations.util.metrics;

import com.oracle.determinations.antivirus.ScanResponse;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * The Class VirusScannerMetricsCollector.
 */
public class VirusScannerMetricsCollector extends MetricsCollector {

	/** The Constant SUCCESS_NAME. */
	private static final String SUCCESS_NAME = "intelligent_advisor_activity_virus_scanner_connection_success_count";

	/** The Constant FAILURE_NAME. */
	private static final String FAILURE_NAME = "intelligent_advisor_activity_virus_scanner_connection_failure_count";

	/** The Constant ATTEMPT_NAME. */
	private static final String ATTEMPT_NAME = "intelligent_advisor_activity_virus_scanner_connection_attempt_count";

	/** The Constant DURATION_NAME. */
	private static final String DURATION_NAME = "intelligent_advisor_activity_virus_scanner_connection_duration_seconds";

	/** The Constant SUCCESS_HELP. */
	private static final String SUCCESS_HELP = "Cumulative count of successful virus_scanner connection attempts.";

	/** The Constant FAILURE_HELP. */
	private static final String FAILURE_HELP = "Cumulative count of failed virus_scanner connection attempts.";

	/** The Constant ATTEMPT_HELP. */
	private static final String ATTEMPT_HELP = "Cumulative count of all virus_scanner connection attempts.";

	/** The Constant DURATION_HELP. */
	private static final String DURATION_HELP = "Cumulative processing time for all virus_scanner connection attempts.";

	/** The single instance. */
	private static VirusScannerMetricsCollector INSTANCE = null;

	/** The success count. */
	private final Counter successCount;
	
	/** The failure count. */
	private final Counter failureCount;
	
	/** The attempt count. */
	private final Counter attemptCount;
	
	/** The attempt duration. */
	private final Histogram attemptDuration;
	
	/**
	 * Gets the single instance of VirusScannerMetricsCollector.
	 *
	 * @return single instance of VirusScannerMetricsCollector
	 */
	public static final VirusScannerMetricsCollector getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new VirusScannerMetricsCollector();
		}
		return INSTANCE;
	}	
	
	/**
	 * The Class Context.
	 */
	public static final class Context extends MetricsCollector.Context {
		
		/** The collector. */
		private final VirusScannerMetricsCollector collector;
		
		/**
		 * Instantiates a new context.
		 *
		 * @param collector the collector
		 */
		protected Context(VirusScannerMetricsCollector collector) {
			this.collector = collector;
		}

		/**
		 * Observe failure.
		 */
		public void observeFailure() {
			// Both failure and success also record an attempt and its duration. Call exactly one
			// of them per context, or the attempt count and the duration will be counted twice.
			this.collector.observeFailure(this);			
		}
		
		/**
		 * Observe success.
		 */
		public void observeSuccess() {
			this.collector.observeSuccess(this);
		}
		
		/**
		 * Observe response.
		 *
		 * @param response the response
		 */
		public void observeResponse(ScanResponse response) {
			this.collector.observeResponse(this, response);
		}
		
	}

	/**
	 * Instantiates a new virus scanner metrics collector.
	 */
	protected VirusScannerMetricsCollector() {
		// All four metrics are labelled by tag only.
		successCount = Counter.build(SUCCESS_NAME, SUCCESS_HELP)
				.labelNames(TAG)
				.create();
		failureCount = Counter.build(FAILURE_NAME, FAILURE_HELP)
				.labelNames(TAG)
				.create();
		attemptCount = Counter.build(ATTEMPT_NAME, ATTEMPT_HELP)
				.labelNames(TAG)
				.create();
		// No buckets are given, so the library's default duration buckets apply.
		attemptDuration = Histogram.build(DURATION_NAME, DURATION_HELP)
				.labelNames(TAG)
				.create();
	}
	
	/**
	 * Start context.
	 *
	 * @return the context
	 */
	public Context startContext() {
		return new Context(this);
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.metrics.MetricsCollector#getPrometheusCollectors()
	 */
	@Override
	protected Collector[] getPrometheusCollectors() {
		// Every metric built in the constructor must be listed here, otherwise it is never
		// registered.
		return new Collector[] {successCount, failureCount, attemptCount, attemptDuration};
	}

	/**
	 * Observe attempt.
	 *
	 * @param context the context
	 */
	private void observeAttempt(Context context) {
		// The duration is measured from context creation to the moment success or failure is
		// observed.
		String tag = context.getTag();
		attemptCount.labels(tag).inc();
		attemptDuration.labels(tag).observe(context.getCurrentDurationInSeconds());
	}
	
	/**
	 * Observe success.
	 *
	 * @param context the context
	 */
	public void observeSuccess(Context context) {
		successCount.labels(context.getTag()).inc();
		// When each context is observed once, the attempt count equals the success count plus the
		// failure count.
		observeAttempt(context);
	}
	
	/**
	 * Observe failure.
	 *
	 * @param context the context
	 */
	public void observeFailure(Context context) {
		failureCount.labels(context.getTag()).inc();
		observeAttempt(context);
	}
	
	/**
	 * Observe response.
	 *
	 * @param context the context
	 * @param response the response
	 */
	public void observeResponse(Context context, ScanResponse response) {
		// A null response counts as a failure, and any code other than Error counts as a success.
		if ((response == null) || (response.getCode() == ScanResponse.ResponseCode.Error)) {
			observeFailure(context);
		} else {
			observeSuccess(context);
		}
	}

}
