/*
 * Checks that metric observations reach a Prometheus CollectorRegistry with the expected names and
 * labels. The singleton collectors are registered on a new registry and events are recorded.
 * getSampleValue then reads each series back by name, label names and label values. The first test
 * records inside a ThreadboundMetricsContext whose tag provider supplies the tag label. The second
 * records a data adaptor event with no context open, which is tagged default.
 */
package com.oracle.determinations.util.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oracle.determinations.connector.core.metrics.DataAdaptorMetricsCollector;
import com.oracle.determinations.connector.core.metrics.DataAdaptorMetricsEvent;

import io.prometheus.client.CollectorRegistry;

import org.junit.jupiter.api.Test;

class MetricsCollectorTest {

    @Test
    void observationsReachTheRegistryUnderTheThreadsTag() {
        CollectorRegistry registry = new CollectorRegistry();
        HttpMetricsCollector.getInstance().register(registry);
        FileStoreMetricsCollector.getInstance().register(registry);
        VersionInfoMetricsCollector.getInstance().register(registry);

        try (ThreadboundMetricsContext context = ThreadboundMetricsContext.openContext()) {
            context.setTagProvider(() -> "metrics-test");
            // The arguments are api, 404, 120 and 2000. The assertions show the path stored as
            // /api, 404 counted under the 4xx family and 2000 added to the response size sum; 120
            // is not checked.
            HttpMetricsCollector.getInstance().startContext().observe("api", 404, 120, 2000);
            // A failed add counts one attempt and one failure but creates no success series, so
            // getSampleValue returns null for that series.
            FileStoreMetricsCollector.getInstance().startContext().setOperation("add").observeResult(false);
        }
        // Leaving the try closes the context and clears it from the current thread.
        assertNull(ThreadboundMetricsContext.getCurrentContext());

        String[] http = { "tag", "servlet_path", "http_response_code_family" };
        assertEquals(1.0, registry.getSampleValue("intelligent_advisor_activity_http_response_count_total",
            http, new String[] { "metrics-test", "/api", "4xx" }));
        assertEquals(2000.0, registry.getSampleValue("intelligent_advisor_activity_http_response_size_bytes_sum",
            new String[] { "tag", "servlet_path" }, new String[] { "metrics-test", "/api" }));
        String[] fileStore = { "tag", "operation" };
        String[] add = { "metrics-test", "add" };
        assertEquals(1.0, registry.getSampleValue("intelligent_advisor_activity_file_store_connection_failure_count_total", fileStore, add));
        assertEquals(1.0, registry.getSampleValue("intelligent_advisor_activity_file_store_connection_attempt_count_total", fileStore, add));
        assertNull(registry.getSampleValue("intelligent_advisor_activity_file_store_connection_success_count_total", fileStore, add));
        // The info series has the value 1, with the release details held as label values.
        assertEquals(1.0, registry.getSampleValue("intelligent_advisor_info",
            new String[] { "release_name", "release_date", "release_version" },
            new String[] { "22B", "Friday, 19 August 2022 16:39", "12.2.27.347" }));
    }

    @Test
    void aDataAdaptorEventIsCountedUnderItsTypeAndOperation() {
        CollectorRegistry registry = new CollectorRegistry();
        DataAdaptorMetricsCollector.getInstance().register(registry);

        DataAdaptorMetricsEvent.getInstance().setType("event-test").setOperation("getCheckpoint").observeSuccess();

        assertEquals(1.0, registry.getSampleValue("intelligent_advisor_activity_data_adaptor_connection_success_count_total",
            new String[] { "tag", "type", "operation" }, new String[] { "default", "event-test", "getCheckpoint" }));
    }
}
