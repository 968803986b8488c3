/*
 * Counts ACS connection outcomes for Prometheus. A caller takes the shared instance, opens a
 * Context for each attempt with startContext, then reports that attempt through observeSuccess,
 * observeFailure or observeResult. Each report increments the success or failure counter, then the
 * attempt counter and the duration histogram, all labelled with the context's tag. For every tag,
 * the attempt count therefore equals successes plus failures. The four metric objects live in this
 * one instance and reach the base class through getPrometheusCollectors.
 */
package com.oracle.determinations.util.metrics;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Metrics collector for ACS activity.  Provides collected metrics in Prometheus format.
 */
public class ACSMetricsCollector extends MetricsCollector {

   private static final String SUCCESS_NAME = "intelligent_advisor_activity_acs_connection_success_count";
   private static final String FAILURE_NAME = "intelligent_advisor_activity_acs_connection_failure_count";
   private static final String ATTEMPT_NAME = "intelligent_advisor_activity_acs_connection_attempt_count";
   private static final String DURATION_NAME = "intelligent_advisor_activity_acs_connection_duration_seconds";

   private static final String SUCCESS_HELP = "Cumulative count of successful ACS connection attempts.";
   private static final String FAILURE_HELP = "Cumulative count of failed ACS connection attempts.";
   private static final String ATTEMPT_HELP = "Cumulative count of all ACS connection attempts.";
   private static final String DURATION_HELP = "Cumulative processing time for lal ACS connection attempts.";

   /**
    * There is a single label name, so every labels(...) call below passes exactly one value: the
    * context's tag.
    */
   private static final String[] LABELS = {"tag"};


   /**
    * Singleton layer
    */
   private static ACSMetricsCollector INSTANCE = null;

   /**
    * Lazily creates the shared collector; synchronized so that concurrent first calls build only
    * one instance and hence one set of metric objects.
    */
   public static final synchronized ACSMetricsCollector getInstance() {
      if (INSTANCE == null) {
         INSTANCE = new ACSMetricsCollector();
      }
      return INSTANCE;
   }


   /**
    * Context for observing and reporting ACS activity.
    */
   public static final class Context extends MetricsCollector.Context {

      private final ACSMetricsCollector collector;

      /**
       * Each context keeps the collector that created it and forwards every report to it.
       */
      protected Context( ACSMetricsCollector collector ) {
         this.collector = collector;
      }

      public void observeSuccess() {
         collector.observeSuccess( this );
      }

      public void observeFailure() {
         collector.observeFailure( this );
      }

      /**
       * true reports a success and false a failure; either way exactly one attempt is also
       * counted.
       */
      public void observeResult( boolean result ) {
         collector.observeResult( this, result );
      }
   }


   /**
    * Built with create(), not register(), so nothing here adds them to the default registry; the
    * base class gets them from getPrometheusCollectors.
    */
   private final Counter successCount = Counter.build( SUCCESS_NAME, SUCCESS_HELP ).labelNames( LABELS ).create();
   private final Counter failureCount = Counter.build( FAILURE_NAME, FAILURE_HELP ).labelNames( LABELS ).create();
   private final Counter attemptCount = Counter.build( ATTEMPT_NAME, ATTEMPT_HELP ).labelNames( LABELS ).create();
   /**
    * No buckets are given, so the client library's default buckets apply.
    */
   private final Histogram attemptDuration =
      Histogram.build( DURATION_NAME, DURATION_HELP ).labelNames( LABELS ).create();


   // Singleton layer/Hidden constructor
   protected ACSMetricsCollector() {
   }

   /**
    * Begins ACS activity tracking.
    *
    * @return the context to be used for observing and reporting ACS activity
    */
   public ACSMetricsCollector.Context startContext() {
      return new ACSMetricsCollector.Context( this );
   }


   // Prometheus
   @Override
   protected Collector[] getPrometheusCollectors() {
      return new Collector[] {
         successCount,
         failureCount,
         attemptCount,
         attemptDuration
      };
   }


   /**
    * Runs after the outcome counter is bumped. The duration sample is whatever
    * getCurrentDurationInSeconds returns at report time, so reporting later gives a longer value.
    */
   private void observeAttempt( ACSMetricsCollector.Context context ) {
      String tag = context.getTag();
      attemptCount.labels( tag ).inc();
      attemptDuration.labels( tag ).observe( context.getCurrentDurationInSeconds() );
   }


   private void observeSuccess( ACSMetricsCollector.Context context ) {
      // increment "success" and include the optional tag
      successCount.labels( context.getTag() ).inc();

      // Also tally the attempt
      observeAttempt( context );
   }


   private void observeFailure( ACSMetricsCollector.Context context ) {
      // increment "failure" and include the optional tag
      failureCount.labels( context.getTag() ).inc();

      // Also tally the attempt
      observeAttempt( context );
   }

   /**
    * For example, observeResult(ctx, false) adds one to failure{tag} and one to attempt{tag}, and
    * adds one duration sample under the same tag.
    */
   private void observeResult( ACSMetricsCollector.Context context, boolean result ) {
      if ( result ) {
         observeSuccess( context );
      }
      else {
         observeFailure( context );
      }
   }
}
