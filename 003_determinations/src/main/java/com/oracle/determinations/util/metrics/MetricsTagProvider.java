package com.oracle.determinations.util.metrics;

/**
 * The Interface MetricsTagProvider.
 */
public interface MetricsTagProvider {

	/**
	 * Gets the metrics tag.
	 *
	 * @return the metrics tag
	 */
	String getMetricsTag();

}
