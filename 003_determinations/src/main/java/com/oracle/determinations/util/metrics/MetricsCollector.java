package com.oracle.determinations.util.metrics;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

/**
 * The Class MetricsCollector.
 */
public abstract class MetricsCollector {

	/** The tag. */
	public static final String TAG = "tag";	
	
	/**
	 * The Class Context.
	 */
	public static class Context {
		
		/** The nano start time. */
		private final long nanoStartTime = System.nanoTime();
		
		/** The Constant NANOSECONDS_PER_SECOND. */
		private static final double NANOSECONDS_PER_SECOND = 1000000000;
		
		/**
		 * Gets the current duration in seconds.
		 *
		 * @return the current duration in seconds
		 */
		public double getCurrentDurationInSeconds() {
			// nanoTime is monotonic and is unaffected by wall-clock changes. For example, a
			// difference of 1,500,000,000 ns gives 1.5 seconds.
			return (System.nanoTime() - nanoStartTime) / NANOSECONDS_PER_SECOND;
		}
		
		/** The Constant DEFAULT_TAG_VALUE. */
		protected static final String DEFAULT_TAG_VALUE = "default";
		
		/**
		 * Gets the tag.
		 *
		 * @return the tag
		 */
		public String getTag() {
			ThreadboundMetricsContext threadboundContext = ThreadboundMetricsContext.getCurrentContext();
			// Falls back to "default" when no context is open on this thread, when no provider is
			// set, or when the provider returns null, so the label value is never null. The
			// provider is called twice, so it should return a stable value.
			return ((threadboundContext == null) || (threadboundContext.getTagProvider() == null) || (threadboundContext.getTagProvider().getMetricsTag() == null)) ? DEFAULT_TAG_VALUE : threadboundContext.getTagProvider().getMetricsTag();
		}
	}
	
	/**
	 * Gets the prometheus collectors.
	 *
	 * @return the prometheus collectors
	 */
	protected abstract Collector[] getPrometheusCollectors();
	
	/**
	 * Register.
	 *
	 * @param prometheusCollectorRegistry the prometheus collector registry
	 */
	public void register(CollectorRegistry prometheusCollectorRegistry) {
		Collector[] registerMe = getPrometheusCollectors();
		for (Collector c : registerMe) {
			// If a registration throws, the collectors earlier in the array stay registered.
			prometheusCollectorRegistry.register(c);
		}
	}
	
	/**
	 * Unregister.
	 *
	 * @param prometheusCollectorRegistry the prometheus collector registry
	 */
	public void unregister(CollectorRegistry prometheusCollectorRegistry) {
		Collector[] registerMe = getPrometheusCollectors();
		for (Collector c : registerMe) {
			prometheusCollectorRegistry.unregister(c);
		}
	}
}
