package com.oracle.determinations.util.metrics;

import io.prometheus.client.Collector;
import io.prometheus.client.Gauge;

/**
 * Simple collector that publishes version information as a gauge metric.
 *
 */
public class VersionInfoMetricsCollector extends MetricsCollector {

	/** The Constant INFO_NAME. */
	private static final String INFO_NAME = "intelligent_advisor_info";
	
	/** The Constant INFO_HELP. */
	private static final String INFO_HELP = "Application version information.";
	
	/** The Constant RELEASE_NAME. */
	private static final String RELEASE_NAME = "release_name";
	
	/** The Constant RELEASE_DATE. */
	private static final String RELEASE_DATE = "release_date";
	
	/** The Constant RELEASE_VERS. */
	private static final String RELEASE_VERS = "release_version";
	
	/** The Constant LABELS. */
	private static final String[] LABELS = new String[] {RELEASE_NAME,RELEASE_DATE,RELEASE_VERS};
	
	/** The Constant INFO_VALUE. */
	private static final double INFO_VALUE = 1.0;
	
	/** The single instance. */
	private static VersionInfoMetricsCollector INSTANCE = null;

    /** The info. */
    private final Gauge info;
    
    /**
     * Gets the single instance of VersionInfoMetricsCollector.
     *
     * @return single instance of VersionInfoMetricsCollector
     */
    public static VersionInfoMetricsCollector getInstance() {
    	if (INSTANCE == null) {
    		INSTANCE = new VersionInfoMetricsCollector();
    	}
    	return INSTANCE;
    }


    /**
     * Instantiates a new version info metrics collector.
     */
    protected VersionInfoMetricsCollector() {
    	// The gauge value is always 1. The information is carried in the label values, which must
    	// follow the order of LABELS: name, date, version.
    	info = Gauge.build(INFO_NAME, INFO_HELP)
    			.labelNames(LABELS)
    			.create();
    			
    			// The label values are fixed when the instance is built, and this single series is
    			// the only one the gauge exposes.
    			info.labels("22B", 
    						"Friday, 19 August 2022 16:39", 
    						"12.2.27.347").set(INFO_VALUE);
    }

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.metrics.MetricsCollector#getPrometheusCollectors()
	 */
	@Override
	protected Collector[] getPrometheusCollectors() {
		// Only the info gauge is exposed by this collector.
		return new Collector[] {info};
	}



}
