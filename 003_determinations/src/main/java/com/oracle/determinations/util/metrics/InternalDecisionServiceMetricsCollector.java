package com.oracle.determinations.util.metrics;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class InternalDecisionServiceMetricsCollector.
 */
public class InternalDecisionServiceMetricsCollector extends MetricsCollector {
	
	/** The Constant log. */
	private static final Logger log = LogManager.getLogger(InternalDecisionServiceMetricsCollector.class);
	
	/** The single instance. */
	private static InternalDecisionServiceMetricsCollector INSTANCE = null;

	/** The invoke count. */
	private final Counter invokeCount;
	
	/** The request duration. */
	private final Histogram requestDuration;
	
	/** The request size. */
	private final Histogram requestSize;
	
	/** The response size. */
	private final Histogram responseSize;

	/**
	 * Gets the single instance of InternalDecisionServiceMetricsCollector.
	 *
	 * @return single instance of InternalDecisionServiceMetricsCollector
	 */
	public static final synchronized InternalDecisionServiceMetricsCollector getInstance() {
		// Synchronized so that concurrent first callers share one instance. A second instance
		// would build collectors with the same metric names, and a Prometheus registry throws when
		// it is asked to register duplicate names.
		if (INSTANCE == null) {
			INSTANCE = new InternalDecisionServiceMetricsCollector();
		}
		return INSTANCE;
	}
	
	/**
	 * The Class Context.
	 */
	public static class Context extends MetricsCollector.Context {
		
		/** The collector. */
		private InternalDecisionServiceMetricsCollector collector;
		
		/**
		 * Instantiates a new context.
		 *
		 * @param collector the collector
		 */
		protected Context(InternalDecisionServiceMetricsCollector collector) {
			this.collector = collector;
		}
	
		/**
		 * Observe.
		 *
		 * @param responseCode the response code
		 * @param bytesWritten the bytes written
		 * @param bytesRead the bytes read
		 */
		public void observe(int responseCode, int bytesWritten, int bytesRead) {
			// The duration recorded by this call runs from when this context was created, so
			// create the context just before the invocation starts.
			this.collector.observe(this, responseCode, bytesWritten, bytesRead);
		}
	}

	/**
	 * Start context.
	 *
	 * @return the context
	 */
	public Context startContext() {
		return new Context(this);
	}

	/** The Constant BYTE_BUCKETS. */
	private static final double[] BYTE_BUCKETS = { 100, 1000, 10000, 100000, 1000000, 10000000 };

	/** The Constant SECOND_BUCKETS. */
	private static final double[] SECOND_BUCKETS = { 0.05, 0.1, 0.25, 0.5, 0.75, 1, 5, 10 };

	/** The Constant HTTP_RESPONSE_CODE_FAMILY. */
	private static final String HTTP_RESPONSE_CODE_FAMILY = "http_response_code_family";

	/** The Constant REQ_COUNT_NAME. */
	private static final String REQ_COUNT_NAME = "intelligent_advisor_referenced_decision_service_count";

	/** The Constant REQ_DURATION_NAME. */
	private static final String REQ_DURATION_NAME = "intelligent_advisor_referenced_decision_service_duration_seconds";

	/** The Constant REQ_SIZE_NAME. */
	private static final String REQ_SIZE_NAME = "intelligent_advisor_referenced_decision_service_request_size_bytes";

	/** The Constant RESP_SIZE_NAME. */
	private static final String RESP_SIZE_NAME = "intelligent_advisor_referenced_decision_service_response_size_bytes";

	/** The Constant REQ_COUNT_HELP. */
	private static final String REQ_COUNT_HELP = "Cumulative count of all referenced decision services invocations.";

	/** The Constant REQ_DURATION_HELP. */
	private static final String REQ_DURATION_HELP = "Cumulative processing duration for all referenced decision service invocations.";

	/** The Constant REQ_SIZE_HELP. */
	private static final String REQ_SIZE_HELP = "Cumulative size of payloads written for all referenced decision service invocations.";

	/** The Constant RESP_SIZE_HELP. */
	private static final String RESP_SIZE_HELP = "Cumulative size of payloads received for all referenced decision service invocations.";

	/**
	 * Instantiates a new internal decision service metrics collector.
	 */
	protected InternalDecisionServiceMetricsCollector() {
		// The counter is labelled by tag and by response code family, while the histograms are
		// labelled by tag only. Label values must be passed in the same order as these label
		// names.
		invokeCount = Counter.build(REQ_COUNT_NAME, REQ_COUNT_HELP).
			labelNames(TAG, HTTP_RESPONSE_CODE_FAMILY).
			create();
		// The bucket bounds are in seconds. For example, a 2-second call falls into the 5 bucket
		// and every larger bucket.
		requestDuration = Histogram.build(REQ_DURATION_NAME, REQ_DURATION_HELP).
			labelNames(TAG).
			buckets(SECOND_BUCKETS).
			create();
		// The bucket bounds are byte counts from 100 to 10,000,000. For example, a 50,000-byte
		// payload is counted in the 100000 bucket and every larger one.
		requestSize = Histogram.build(REQ_SIZE_NAME, REQ_SIZE_HELP).
			labelNames(TAG).
			buckets(BYTE_BUCKETS).
			create();
		responseSize = Histogram.build(RESP_SIZE_NAME, RESP_SIZE_HELP).
			labelNames(TAG).
			buckets(BYTE_BUCKETS).
			create();
	}

	/**
	 * Observe.
	 *
	 * @param context the context
	 * @param responseCode the response code
	 * @param bytesWritten the bytes written
	 * @param bytesRead the bytes read
	 */
	protected void observe(Context context, int responseCode, int bytesWritten, int bytesRead) {
		// The tag is read from the calling thread's bound context at observe time, not at context
		// creation. Observe must therefore run on the thread that set the tag provider.
		String tag = context.getTag();
		String responseCodeFamily = HttpMetricsCollector.getResponseCodeFamily(responseCode);
		invokeCount.labels(tag, responseCodeFamily).inc();
		// The bytes written are the request payload and the bytes read are the response payload.
		requestSize.labels(tag).observe(bytesWritten);
		responseSize.labels(tag).observe(bytesRead);
		// Elapsed time is sampled here, so calling observe later than the end of the invocation
		// inflates the recorded duration.
		requestDuration.labels(tag).observe(context.getCurrentDurationInSeconds());
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.metrics.MetricsCollector#getPrometheusCollectors()
	 */
	@Override
	protected Collector[] getPrometheusCollectors() {
		// Every metric built in the constructor must appear here, otherwise register will not
		// expose it.
		return new Collector[] { invokeCount, requestSize, requestDuration, responseSize };
	}

}
