/*
 * Publishes a gauge fixed at 1.0 whose labels carry the release name, release date and version set
 * in the constructor, so build details can be read from the metrics output. getInstance creates
 * one shared instance on first use, and getPrometheusCollectors returns its single gauge.
 */
package com.oracle.determinations.util.metrics;

import io.prometheus.client.Collector;
import io.prometheus.client.Gauge;

public class VersionInfoMetricsCollector extends MetricsCollector {

    private static final String INFO_NAME = "intelligent_advisor_info";
    private static final String INFO_HELP = "Application version information.";

    private static final String RELEASE_NAME = "release_name";
    private static final String RELEASE_DATE = "release_date";
    private static final String RELEASE_VERS = "release_version";


    private static final String[] LABELS = { RELEASE_NAME, RELEASE_DATE, RELEASE_VERS };
    private static final double INFO_VALUE  = 1.0D;

    public static VersionInfoMetricsCollector getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VersionInfoMetricsCollector();
        }
        return INSTANCE;
    }

    private static VersionInfoMetricsCollector INSTANCE = null;

    private final Gauge info = Gauge
            .build(INFO_NAME, INFO_HELP)
            .labelNames(LABELS)
            .create();

    protected VersionInfoMetricsCollector() {
        // Values follow LABELS order and are set once; nothing changes the gauge afterwards.
        info.labels("21D", "Thursday, 24 February 2022 00:03", "12.2.25.295").set(INFO_VALUE);
    }

    @Override
    protected Collector[] getPrometheusCollectors() {
        return new Collector[]{info};
    }
}
