package com.oracle.determinations.util.metrics;

import com.oracle.determinations.util.text.StringUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Metrics collector for HTTP activity.  This is interested only in HTTP activity without regard for current business transactions or other criteria.
 */
public class HttpMetricsCollector extends MetricsCollector {

   private static final Logger log = LogManager.getLogger( HttpMetricsCollector.class );


   /**
    * Singleton layer
    */
   private static HttpMetricsCollector INSTANCE = null;

   /**
    * Creates the shared instance lazily on first call.
    */
   public static HttpMetricsCollector getInstance() {
      if ( INSTANCE == null ) { INSTANCE = new HttpMetricsCollector(); }
      return INSTANCE;
   }


   private static final String REQ_COUNT_NAME   = "intelligent_advisor_activity_http_request_count";
   private static final String REQ_DURATION_NAME= "intelligent_advisor_activity_http_request_duration_seconds";
   private static final String REQ_SIZE_NAME    = "intelligent_advisor_activity_http_request_size_bytes";
   private static final String RESP_SIZE_NAME   = "intelligent_advisor_activity_http_response_size_bytes";
   private static final String RESP_COUNT_NAME  = "intelligent_advisor_activity_http_response_count";

   private static final String REQ_COUNT_HELP   = "Cumulative count of all HTTP requests received.";
   private static final String REQ_DURATION_HELP= "Cumulative processing duration for all HTTP requests received.";
   private static final String REQ_SIZE_HELP    = "Cumulative size of payloads read for all HTTP requests received.";
   private static final String RESP_SIZE_HELP   = "Cumulative size of payloads written for all HTTP responses sent.";
   private static final String RESP_COUNT_HELP  = "Cumulative count of all HTTP responses returned.";

   private static final String SERVLET                   = "servlet_path";
   private static final String HTTP_RESPONSE_CODE_FAMILY = "http_response_code_family";


   /**
    * Context for observing and reporting Http activity.
    */
   public static class Context extends MetricsCollector.Context {
      /**
       * Fields stay null or zero until they are set; the collector reads them directly when
       * observe() runs.
       */
      private HttpMetricsCollector   collector;       // Promoter of this HTTP activity
      private String                 servletPath;     // "Key"-specific servlet path
      private int                    responseCode;    // "Key"-specific response code
      private double                 bytesWritten;    // Size of payload observed as written from servlet
      private double                 bytesRead;       // Size of payload read to servlet

      protected Context(HttpMetricsCollector collector) {
         this.collector = collector;
      }

      public String getServletPath(){ return( servletPath ); }
      public HttpMetricsCollector.Context setServletPath( String servletPath ) {
         this.servletPath = servletPath;
         return( this );
      }
      public int getResponseCode(){ return( responseCode ); }
      public HttpMetricsCollector.Context setResponseCode( int responseCode ) {
         this.responseCode = responseCode;
         return( this );
      }

      public double getBytesRead() { return( bytesRead ); }
      public HttpMetricsCollector.Context setBytesRead( double bytesRead ) {
         this.bytesRead = bytesRead;
         return( this );
      }

      public double getBytesWritten() { return( bytesWritten ); }
      public HttpMetricsCollector.Context setBytesWritten( double bytesWritten ) {
         this.bytesWritten = bytesWritten;
         return( this );
      }

      /**
       * Observes the specified data as associated to the servicing of a single HTTP request.
       * @param servletPath the Http servlet path being serviced
       * @param responseCode the HTTP response code
       * @param bytesRead the size of the data that was read from the servlet as associated to this request
       * @param bytesWritten the size of the data that was written to the servlet as associated to this request
       */
      public void observe( String servletPath, int responseCode, double bytesRead, double bytesWritten ) {
         // All four fields are overwritten here, replacing anything set earlier through the
         // setters.
         this.servletPath  = servletPath;
         this.responseCode = responseCode;
         this.bytesRead    = bytesRead;
         this.bytesWritten = bytesWritten;

         // Tell collector to observe this transaction
         observe();
      }

      /**
       * Observes the contents of <b>this</b> context as representing the complete servicing of a single HTTP request.  Assumes the following attributes have been set prior to calling:<ul>
         <li><b>servletPath</b></li>
         <li><b>responseCode</b></li>
         <li><b>bytesRead</b></li>
         <li><b>bytesWritten</b></li>
         </ul>
       */
      public void observe() {
         // The duration comes from the base context at this moment, not from when the fields were
         // set.
         collector.observe( this );
      }
   }


   /**
    * Normalizes an Http request servlet path so that it starts with a separator.
    * @param servletPath the Http request servlet path as sourced from request
    * @return the servlet path with a leading separator, or "/" if the path is empty/null or contains a "."
    */
   protected static String getFormattedServletPath(String servletPath) {

      // Sanity check
      if ( StringUtils.isEmpty( servletPath ) || StringUtils.contains( servletPath, "." ) ) {
         // Examples: null, "" and "/a.b" all become "/", so every path containing a dot shares one
         // label value.
         return( "/" );
      }

      // Ensure leading separator
      if ( !servletPath.startsWith( "/" ) ) {
         // Example: "api" becomes "/api", so it and "/api" report under the same label value.
         servletPath = "/" + servletPath;
      }

      return( servletPath );
   }


   // Observed client response code families
   private static final String RESPONSE_CODE_FAMILY_600_PLUS = "600+";
   private static final String RESPONSE_CODE_FAMILY_500_599  = "5xx";
   private static final String RESPONSE_CODE_FAMILY_400_499  = "4xx";
   private static final String RESPONSE_CODE_FAMILY_300_399  = "3xx";
   private static final String RESPONSE_CODE_FAMILY_200_299  = "2xx";
   private static final String RESPONSE_CODE_FAMILY_100_199  = "1xx";
   private static final String RESPONSE_CODE_FAMILY_000_099  = "0xx";
   /**
    * Translates a known HTTP response code.
    * @param responseCode the HTTP response code to produce a string representation for
    * @return translation of the provided HTTP response
    */
   protected static String getResponseCodeFamily(int responseCode) {

      // HTTP response code families
      if (responseCode >= 600) {
         // Examples: 404 gives "4xx", 650 gives "600+", and 42 gives "0xx". The checks run from
         // high to low, so order matters.
         return (RESPONSE_CODE_FAMILY_600_PLUS);
      }
      else if (responseCode >= 500) {
         return (RESPONSE_CODE_FAMILY_500_599);
      }
      else if (responseCode >= 400) {
         return (RESPONSE_CODE_FAMILY_400_499);
      }
      else if (responseCode >= 300) {
         return (RESPONSE_CODE_FAMILY_300_399);
      }
      else if (responseCode >= 200) {
         return (RESPONSE_CODE_FAMILY_200_299);
      }
      else if (responseCode >= 100) {
         return (RESPONSE_CODE_FAMILY_100_199);
      }
      else if (responseCode >= 0) {
         return (RESPONSE_CODE_FAMILY_000_099);
      }
      else {
         // Negative codes keep their own value, e.g. -1 gives "-1", so each negative code gets its
         // own label value.
         return (String.valueOf(responseCode));
      }
   }

   /** Common Prometheus labels */
   private static final String[] STANDARD_LABELS         = {"tag", SERVLET};
   /**
    * Only the response count carries the code family, as a third label; its labels(...) call must
    * pass three values in this order.
    */
   private static final String[] RESPONSE_COUNT_LABELS   = {"tag", SERVLET, HTTP_RESPONSE_CODE_FAMILY};

   /**
    * Upper bounds from 100 bytes to 10 MB; larger payloads fall only into the histogram's implicit
    * +Inf bucket.
    */
   private static final double[] BYTE_BUCKETS            = {100.0, 1.0E3, 1.0E4, 1.0E5, 1.0E6, 1.0E7};
   /**
    * Upper bounds from 50 ms to 10 s; slower requests fall only into the +Inf bucket.
    */
   private static final double[] SECOND_BUCKETS          = {.05, .1, .25, .5, .75, 1.0, 5, 10};


   /**
    * Built with create() rather than register(), so these metrics are exported only through
    * getPrometheusCollectors.
    */
   private final Counter      requestCount      = Counter.build( REQ_COUNT_NAME, REQ_COUNT_HELP ).labelNames( STANDARD_LABELS ).create();
   private final Histogram    requestDuration;
   private final Histogram    requestSize       = Histogram.build( REQ_SIZE_NAME, REQ_SIZE_HELP ).labelNames( STANDARD_LABELS ).buckets( BYTE_BUCKETS ).create();
   private final Histogram    responseSize;
   private final Counter      responseCount;


   // Singleton layer/Hidden constructor
   protected HttpMetricsCollector() {
      // Buckets configured to provide good size of request duration range
      requestDuration = Histogram.build( REQ_DURATION_NAME, REQ_DURATION_HELP ).labelNames( STANDARD_LABELS ).buckets( SECOND_BUCKETS ).create();

      // Set response byte buckets to match request byte buckets
      responseSize = Histogram.build( RESP_SIZE_NAME, RESP_SIZE_HELP ).labelNames( STANDARD_LABELS ).buckets( BYTE_BUCKETS ).create();

      // Response count needs to track the response code family
      responseCount = Counter.build( RESP_COUNT_NAME, RESP_COUNT_HELP ).labelNames( RESPONSE_COUNT_LABELS ).create();
   }


   // Prometheus
   @Override
   protected Collector[] getPrometheusCollectors() {
      // The order of this array is the order in which the collectors are handed out.
      return( new Collector[] { requestCount, requestSize, requestDuration, responseSize, responseCount } );
   }


   public HttpMetricsCollector.Context startContext() {
      return( new HttpMetricsCollector.Context( this ) );
   }


   /**
    * Observes the specified data in to Prometheus.
    * @param context the context containing the HTTP activity observed
    */
   protected void observe( HttpMetricsCollector.Context context ) {
      // Standardize variables
      String   tag               = context.getTag();
      // Formatting first keeps raw variants such as "api" and "/api" from splitting into separate
      // series.
      String   servletPath       = getFormattedServletPath( context.servletPath );
      // The family string, not the raw code, becomes the label, e.g. 503 gives "5xx".
      String   responseCode      = getResponseCodeFamily( context.responseCode );
      // Read once, so the trace output and the histogram see the same value.
      double   durationInSeconds = context.getCurrentDurationInSeconds();
      double   bytesRead         = context.bytesRead;
      double   bytesWritten      = context.bytesWritten;

      // Tracing for sanity checking
      log.trace( "observe http servletPath={}, responseCode={}, durationSecs={}, bytesRead={}, bytesWritten={}",
         servletPath, responseCode, durationInSeconds, bytesRead, bytesWritten );

      // Update Prometheus objects
      // Response metrics
      responseCount.labels( tag, servletPath, responseCode ).inc();
      // The response size is observed even for error responses; with nothing written, this is 0.
      responseSize.labels( tag, servletPath ).observe( bytesWritten );

      // Request metrics
      requestSize.labels( tag, servletPath ).observe( bytesRead );
      requestCount.labels( tag, servletPath ).inc();
      requestDuration.labels( tag, servletPath ).observe( durationInSeconds );
   }
}
