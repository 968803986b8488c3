/*
 * Tracks file store connection outcomes for Prometheus, split by tag and by an operation label. A
 * caller takes the shared instance, opens a Context with startContext, optionally names the
 * operation with setOperation, and reports the result through observeSuccess, observeFailure or
 * observeResult. Each report increments the success or failure counter, then the attempt counter
 * and duration histogram under the same tag and operation values. For every label pair, attempts
 * therefore equal successes plus failures. The metric objects belong to the single instance and
 * are handed out through getPrometheusCollectors.
 */
package com.oracle.determinations.util.metrics;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Metrics collector for file store activity.  Provides collected metrics in Prometheus format.
 */
public class FileStoreMetricsCollector extends MetricsCollector {

   private static final String SUCCESS_NAME   = "intelligent_advisor_activity_file_store_connection_success_count";
   private static final String FAILURE_NAME   = "intelligent_advisor_activity_file_store_connection_failure_count";
   private static final String ATTEMPT_NAME   = "intelligent_advisor_activity_file_store_connection_attempt_count";
   private static final String DURATION_NAME  = "intelligent_advisor_activity_file_store_connection_duration_seconds";

   private static final String SUCCESS_HELP   = "Cumulative count of successful file store connection attempts.";
   private static final String FAILURE_HELP   = "Cumulative count of failed file store connection attempts.";
   private static final String ATTEMPT_HELP   = "Cumulative count of all file store connection attempts.";
   private static final String DURATION_HELP  = "Cumulative processing time for all file store connection attempts.";

   private static final String OPERATION      = "operation";

   /**
    * Label order is tag, then operation. Every labels(...) call below passes values in that order;
    * swapping them would file data under the wrong label.
    */
   private static final String[] LABELS       = { "tag", OPERATION };


   /**
    * Singleton layer
    */
   private static FileStoreMetricsCollector INSTANCE = null;

   /**
    * Lazily creates the shared collector; synchronized so that concurrent first calls build only
    * one instance and one set of metrics.
    */
   public static final synchronized FileStoreMetricsCollector getInstance() {
      if ( INSTANCE == null ) {
         INSTANCE = new FileStoreMetricsCollector();
      }
      return INSTANCE;
   }


   /**
    * Context for observing and reporting file store activity.
    */
   public static final class Context extends MetricsCollector.Context {

      private final FileStoreMetricsCollector   collector;
      /**
       * Not final and read directly by the collector at report time, so whichever value was set
       * last before reporting is the one recorded.
       */
      private       String                      operation;

      protected Context( FileStoreMetricsCollector collector ) {
         this.collector = collector;
         // Defaults to an empty string, so an attempt reported without setOperation is still
         // recorded, with operation="".
         operation = "";
      }

      /**
       * Returns this so calls can chain, for example
       * startContext().setOperation("read").observeSuccess().
       */
      public FileStoreMetricsCollector.Context setOperation( String operation ) {
         this.operation = operation;
         return this;
      }

      public void observeSuccess() {
         collector.observeSuccess( this );
      }

      public void observeFailure() {
         collector.observeFailure( this );
      }

      public void observeResult( boolean result ) {
         collector.observeResult( this, result );
      }
   }


   /**
    * Built with create(), not register(), so nothing here adds them to the default registry; the
    * base class obtains them from getPrometheusCollectors.
    */
   private final Counter      successCount =
      Counter.build( SUCCESS_NAME, SUCCESS_HELP ).labelNames( LABELS ).create();
   private final Counter      failureCount =
      Counter.build( FAILURE_NAME, FAILURE_HELP ).labelNames( LABELS ).create();
   private final Counter      attemptCount =
      Counter.build( ATTEMPT_NAME, ATTEMPT_HELP ).labelNames( LABELS ).create();
   /**
    * No buckets are given, so the client library's default buckets apply.
    */
   private final Histogram    attemptDuration =
      Histogram.build( DURATION_NAME, DURATION_HELP ).labelNames( LABELS ).create();


   // Singleton layer/Hidden constructor
   protected FileStoreMetricsCollector() {
   }

   /**
    * Begins file store activity tracking.
    *
    * @return the context to be used for observing and reporting file store activity
    */
   public FileStoreMetricsCollector.Context startContext() {
      return new FileStoreMetricsCollector.Context( this );
   }


   // Prometheus
   @Override
   protected Collector[] getPrometheusCollectors() {
      return new Collector[] { successCount, failureCount, attemptCount, attemptDuration };
   }


   private void observeAttempt( FileStoreMetricsCollector.Context context ) {
      String tag       = context.getTag();
      // Reads the private field directly, which the enclosing class may do with its nested
      // Context.
      String operation = context.operation;

      attemptCount.labels( tag, operation ).inc();
      // The duration sample is whatever getCurrentDurationInSeconds returns when the result is
      // reported.
      attemptDuration.labels( tag, operation ).observe( context.getCurrentDurationInSeconds() );
   }


   private void observeSuccess( FileStoreMetricsCollector.Context context ) {
      // increment "success" and include the optional tag
      successCount.labels( context.getTag(), context.operation ).inc();

      // Also tally the attempt
      observeAttempt( context );
   }


   private void observeFailure( FileStoreMetricsCollector.Context context ) {
      // Counts the failure first, then the attempt, which keeps attempt totals equal to successes
      // plus failures for the same labels.
      failureCount.labels( context.getTag(), context.operation ).inc();

      observeAttempt( context );
   }

   /**
    * For example, after setOperation("write"), observeResult(false) adds one to
    * failure{tag,"write"} and one to attempt{tag,"write"}, and records one duration sample.
    */
   private void observeResult( FileStoreMetricsCollector.Context context, boolean result ) {
      if ( result ) {
         observeSuccess( context );
      }
      else {
         observeFailure( context );
      }
   }
}
