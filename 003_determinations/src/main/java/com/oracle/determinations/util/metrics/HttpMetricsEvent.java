package com.oracle.determinations.util.metrics;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;

/**
 * Container for HTTP Metric event data
 */
public class HttpMetricsEvent implements MetricsEvent {

    // Response code families
    private static final String getResponseCodeFamily( int responseCode ) {
        // Uses integer division: 404 gives "4xx", 650 gives "6xx", 99 gives "0xx", and -1 also
        // gives "0xx" because Java truncates toward zero.
        return( ( responseCode / 100 ) + "xx" );
    }

    // Context for building up metrics event for dispatching
    private final ThreadboundMetricsContext context;
    private final HttpMetricsCollector.Context metricContext;

    // Start time for JVM monotonic events
    private static final double NANOSECONDS_PER_SECOND = 1000 * 1000 * 1000.;
    /**
     * System.nanoTime is monotonic and only meaningful as a difference, which is how it is used in
     * observe.
     */
    private final long nanoStartTime;


    // Id as seen through the Unique HTTP request servlet path
    private String servletPath = "";

    // Size of a request
    private double requestSize = 0.;

    // Size of a response
    private double responseSize = 0.;

    // Duration of an HTTP request
    private double requestDuration = 0.;

    // Response code family
    private String responseCode = getResponseCodeFamily( 200 );

    /**
     * Constructs initialized HTTP metrics event in context provided.
     * @param context the metrics context this event belongs to
     */
    public HttpMetricsEvent( final ThreadboundMetricsContext context ) {
        this.context = context;

        // Taken at construction, so every event gets its own collector context.
        metricContext = HttpMetricsCollector.getInstance().startContext();

        nanoStartTime = System.nanoTime();
    }

    /**  The path to the HTTP servlet */
    public String getServletPath() { return( servletPath ); }
    /**  The duration of an HTTP request */
    public double getRequestDuration() { return( requestDuration ); }
    /**  The size of an HTTP request */
    public double getRequestSize() { return( requestSize ); }
    /**  The size of an HTTP response */
    public double getResponseSize() { return( responseSize ); }
    /**  Response code family for HTTP response */
    public String getResponseCode() { return( responseCode ); }

    /** The Deployment context for this event */
    public ThreadboundMetricsContext getContext() { return( context ); }


    /**
     * Collect data for this event
     *
     * @param request HTTP Servlet request
     * @param response HTTP Servlet response
     */
    public void observe( final HttpServletRequestMetricsWrapper request, final HttpServletResponseMetricsWrapper response ) {
        this.servletPath = request.getServletPath();
        // Example: 250,000,000 ns elapsed gives 0.25 s.
        this.requestDuration = ( System.nanoTime() - nanoStartTime ) / NANOSECONDS_PER_SECOND;
        this.requestSize = request.getBytesRead();
        this.responseSize = response.getBytesWritten();
        // This field holds this class's family, e.g. 650 gives "6xx". The collector receives the
        // raw code and derives its own family, where 650 gives "600+".
        this.responseCode = getResponseCodeFamily( response.getResponseCode() );

        // Observe any metrics
        metricContext.observe( servletPath, response.getResponseCode(), requestSize, responseSize );

        // An occurrence of this class is only meaningful if it is associated to a deployment
        if( context.getDeploymentName() != null ) {
            // Log metrics to the instrumentation container
            InstrumentationUtils.log( ThreadboundMetricsContext.getInstrumentationContainer(), this );
        }
    }

}
