/*
 * Records Prometheus metrics for each HTTP request and response pair: request and response counts,
 * payload sizes read and written, and processing duration. Every metric is labelled by the
 * context's tag and a normalised servlet path, and the response count also carries a status-code
 * family. Callers take the shared instance from getInstance and call startContext. After the
 * request is handled, they pass the wrapped request and response to Context.observe, which
 * forwards them to this collector's observe. getFormattedServletPath and getResponseCodeFamily
 * shrink raw paths and codes to a small set of label values, and getPrometheusCollectors returns
 * the five metric objects.
 */
package com.oracle.determinations.util.metrics;

import com.oracle.determinations.util.text.StringUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpMetricsCollector extends MetricsCollector {

    static private final Logger log = LogManager.getLogger(HttpMetricsCollector.class);

    /**
     * Created on the first getInstance call and returned to every later caller, so all
     * observations go into one set of metric objects.
     */
    private static HttpMetricsCollector INSTANCE = null;

    private static final String REQ_COUNT_NAME = "intelligent_advisor_activity_http_request_count";
    private static final String REQ_DURATION_NAME = "intelligent_advisor_activity_http_request_duration_seconds";
    private static final String REQ_SIZE_NAME = "intelligent_advisor_activity_http_request_size_bytes";
    private static final String RESP_SIZE_NAME = "intelligent_advisor_activity_http_response_size_bytes";
    private static final String RESP_COUNT_NAME = "intelligent_advisor_activity_http_response_count";

    private static final String REQ_COUNT_HELP = "Cumulative count of all HTTP requests received.";
    private static final String REQ_DURATION_HELP = "Cumulative processing duration for all HTTP requests received.";
    private static final String REQ_SIZE_HELP = "Cumulative size of payloads read for all HTTP requests received.";
    private static final String RESP_SIZE_HELP = "Cumulative size of payloads written for all HTTP responses sent.";
    private static final String RESP_COUNT_HELP = "Cumulative count of all HTTP responses returned.";

    public static HttpMetricsCollector getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HttpMetricsCollector();
        }
        return INSTANCE;
    }

    /**
     * Per-request handle from startContext that keeps its collector, so observe can pass the pair
     * back along with this context's tag and elapsed time.
     */
    public static class Context extends MetricsCollector.Context {

        private HttpMetricsCollector collector;

        protected Context(HttpMetricsCollector collector) { this.collector = collector; }

        public void observe(
                HttpServletRequestMetricsWrapper req,
                HttpServletResponseMetricsWrapper resp) {
            collector.observe(this, req, resp);
        }

    }

    private static final String SERVLET = "servlet_path";
    /**
     * Label values are passed by position in observe, in this order: tag, servlet path, and for
     * the response count only, the status family.
     */
    private static final String[] STANDARD_LABELS = new String[] { "tag", SERVLET };

    private static final String HTTP_RESPONSE_CODE_FAMILY = "http_response_code_family";
    private static final String[] RESPONSE_COUNT_LABELS = new String[] { "tag", SERVLET, HTTP_RESPONSE_CODE_FAMILY };

    /**
     * Upper bounds in bytes for the size histograms; a 1500-byte body falls in the 10000 bucket
     * and every larger one, and the library adds a +Inf bucket for anything over 10000000.
     */
    private static final double[] BYTE_BUCKETS = new double[] {100, 1000, 10000, 100000, 1000000, 10000000};
    /**
     * Upper bounds in seconds for the duration histogram; a request taking 0.3 s is counted from
     * the 0.5 bucket upward.
     */
    private static final double[] SECOND_BUCKETS = new double[] {0.05, 0.1, 0.25, 0.5, 0.75, 1.0, 5.0, 10.0};

    private static final String RESPONSE_CODE_FAMILY_600_PLUS = "600+";
    private static final String RESPONSE_CODE_FAMILY_500_599 = "5xx";
    private static final String RESPONSE_CODE_FAMILY_400_499 = "4xx";
    private static final String RESPONSE_CODE_FAMILY_300_399 = "3xx";
    private static final String RESPONSE_CODE_FAMILY_200_299 = "2xx";
    private static final String RESPONSE_CODE_FAMILY_100_199 = "1xx";
    private static final String RESPONSE_CODE_FAMILY_000_099 = "0xx";

    private final Counter requestCount = Counter
            .build(REQ_COUNT_NAME, REQ_COUNT_HELP)
            .labelNames(STANDARD_LABELS)
            .create();

    private final Histogram requestDuration;

    private final Histogram requestSize = Histogram.build(REQ_SIZE_NAME, REQ_SIZE_HELP)
            .labelNames(STANDARD_LABELS)
            .buckets(BYTE_BUCKETS)
            .create();

    private final Histogram responseSize;
    private final Counter responseCount;

    /**
     * Utility method converting provided servletPath to a "base" servlet path for
     * use in the metric.
     *
     * @param servletPath the raw servlet path of the request
     * @return
     *   null or empty-string input will result in "/" output
     *   servlet paths with any "." within the path will be converted to "/"
     *   paths without any leading "/" are prepended with "/".
     *   everything else passed through untouched.
     */
    protected static String getFormattedServletPath(String servletPath) {
        String fmtServletPath = "/";
        // Examples: "" and "/report.pdf" both give "/", "api" gives "/api", and "/api" is kept
        // unchanged, which keeps the servlet_path label to few distinct values.
        if (!StringUtils.isEmpty(servletPath) && !StringUtils.contains(servletPath, ".") ) {
            fmtServletPath = servletPath.startsWith("/") ? servletPath : ("/" + servletPath);
        }
        return fmtServletPath;
    }

    protected static String getResponseCodeFamily(int responseCode) {
        String responseCodeFamily;
        // Tests run from the highest bound down, so each code takes the first bound it reaches:
        // 404 gives "4xx", 750 gives "600+", 42 gives "0xx".
        if (responseCode >= 600) {
            responseCodeFamily = RESPONSE_CODE_FAMILY_600_PLUS;
        } else if (responseCode >= 500) {
            responseCodeFamily = RESPONSE_CODE_FAMILY_500_599;
        } else if (responseCode >= 400) {
            responseCodeFamily = RESPONSE_CODE_FAMILY_400_499;
        } else if (responseCode >= 300) {
            responseCodeFamily = RESPONSE_CODE_FAMILY_300_399;
        } else if (responseCode >= 200) {
            responseCodeFamily = RESPONSE_CODE_FAMILY_200_299;
        } else if (responseCode >= 100) {
            responseCodeFamily = RESPONSE_CODE_FAMILY_100_199;
        } else if (responseCode >= 000) {
            responseCodeFamily = RESPONSE_CODE_FAMILY_000_099;
        } else {
            // fall back to simple pass-through
            responseCodeFamily = String.valueOf(responseCode);
        }
        return responseCodeFamily;
    }


    //
    // Creates the metrics not initialised at their declaration.
    protected HttpMetricsCollector() {

        // create() builds a metric without adding it to the default registry, so these objects are
        // exposed only through getPrometheusCollectors.
        requestDuration = Histogram.build(
                REQ_DURATION_NAME,
                REQ_DURATION_HELP)
                .labelNames(STANDARD_LABELS)
                .buckets(SECOND_BUCKETS)
                .create();

        responseSize = Histogram.build(RESP_SIZE_NAME, RESP_SIZE_HELP)
                .labelNames(STANDARD_LABELS)
                .buckets(BYTE_BUCKETS)
                .create();

        responseCount = Counter.build(RESP_COUNT_NAME, RESP_COUNT_HELP).labelNames(RESPONSE_COUNT_LABELS).create();
    }

    @Override
    protected Collector[] getPrometheusCollectors() {
        // Must list every metric that observe updates; a metric left out here would be updated but
        // never returned by this collector.
        return new Collector[]{requestCount,requestSize,requestDuration,responseSize,responseCount};
    }

    //
    // Creates a Context for next phase of the cycle - observing a particular request/response
    public HttpMetricsCollector.Context startContext() {
        // Each call returns a new Context tied to this collector, so start it before the request
        // is handled for its elapsed time to cover the processing.
        return new HttpMetricsCollector.Context(this);
    }

    //
    // Observe a particular request/response.
    // Using context timer to capture HTTP internal processing duration
    protected void observe(HttpMetricsCollector.Context context, HttpServletRequestMetricsWrapper request, HttpServletResponseMetricsWrapper response) {

        String tagValue = context.getTag();
        String servletPath = getFormattedServletPath(request.getServletPath());
        String responseCode = getResponseCodeFamily(response.getResponseCode());
        // Read once, so the logged duration and the recorded duration are the same value.
        double durationSecs = context.getCurrentDurationInSeconds();
        long bytesWritten = response.getBytesWritten();
        long bytesRead = request.getBytesRead();

        log.trace("observe http servletPath={}, responseCode={}, durationSecs={}, bytesRead={}, bytesWritten={}",
                servletPath, responseCode, durationSecs, bytesRead, bytesWritten);

        // Each call adds one to each counter and one observation to each histogram; a label
        // combination not seen before creates its series on first use.
        responseCount.labels(tagValue, servletPath, responseCode).inc();
        responseSize.labels(tagValue, servletPath).observe(bytesWritten);
        requestSize.labels(tagValue, servletPath).observe(bytesRead);
        requestCount.labels(tagValue, servletPath).inc();
        requestDuration.labels(tagValue, servletPath).observe(durationSecs);
    }

}
