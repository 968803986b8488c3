/*
 * Checks that ActionCaptureServiceActionLogger, configured from a provider holding ACS settings,
 * writes each action as a JSON line to a capture file, keeps only the host of the URL, shortens
 * the forwarded address and builds a client tracking script. getInstance is called after the
 * current tenant is set, and shutdown and the tenant reset run in finally so later tests start
 * clean. NullActionLogger is checked last as the disabled logger.
 */
package com.oracle.determinations.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionCaptureServiceActionLoggerTest {
    @TempDir
    Path dir;

    /**
     * The user agent holds a tab and the URL a full path, so the cleaning of both can be checked
     * in the output.
     */
    private static LogRecord interviewStarted() {
        LogRecord record = new LogRecord();
        record.setSubject("Interview");
        record.setVerb("Start");
        record.setObjectValue("benefits-eligibility");
        record.setSessionId("s-123");
        record.setProductName("Web Interview");
        record.setUrl("https://forms.example.com/web-determinations/startsession/benefits");
        record.setUserAgent("Mozilla/5.0\t(test)");
        // The sender address lies in the range given in forwarders.properties, so the forwarded
        // address is the one logged.
        record.setIpSender("10.1.2.3", null);
        record.setIpForwardedFor("203.0.113.77");
        return record;
    }

    @Test
    void writesAnActionRecordToTheTenantsCaptureFile() throws Exception {
        // The range is written quoted, under the key later passed to setIPForwarderPropertyKey.
        Path forwarders = Files.writeString(dir.resolve("forwarders.properties"), "safe.forwarders = \"10.0.0.0/8\"\n");
        // Output goes under the acs folder; the billing id and tracking host reappear in the
        // record and in the script.
        RuntimeACSConfiguration acs = RuntimeACSConfiguration.builder()
            .setBillingId("abc123").setInstanceId("inst-1").setProductFamily("opa")
            .setOutputDirectory(dir.resolve("acs").toString()).setOutputRecordsPerFile(1)
            .setTrackingHost("track.example.com").setEngagementRequestSecure(true)
            .setIPForwarderPropertyFile(forwarders.toString()).setIPForwarderPropertyKey("safe.forwarders")
            .build();
        // Empty configuration properties and no data services, so only the ACS settings matter.
        FileRuntimeConfigProvider provider = new FileRuntimeConfigProvider(new RuntimeConfigurationProperties(), acs,
            new RuntimeDataServices(new ArrayList<>()), dir.toString());

        TenantSingletons.setCurrentTenant(new Tenant("acs-test"));
        ActionCaptureServiceActionLogger logger = ActionCaptureServiceActionLogger.getInstance();
        try {
            logger.configureWithProvider(provider);
            // Configured with these settings, the logger reports itself enabled.
            assertTrue(logger.isEnabled());
            logger.logAction(interviewStarted());

            // one record a file, so the file is finished (renamed) at once
            String finished = logger.getFinishedFileWriterPathForTesting();
            assertTrue(finished.endsWith(".log-hdp"), finished);
            // The finished file holds one line of JSON; trim drops its line end.
            JSONObject line = new JSONObject(Files.readString(Path.of(finished)).trim());
            assertEquals("Interview", line.getString("subject"));
            assertEquals("Start", line.getString("verb"));
            assertEquals("abc123", line.getString("billinggroupid"));
            // Only the host of the URL is kept.
            assertEquals("forms.example.com", line.getString("url"));
            // The last part of the forwarded address is dropped.
            assertEquals("203.0.113", line.getString("anonymizedip"));
            // The tab in the user agent becomes a space.
            assertEquals("Mozilla/5.0 (test)", line.getString("useragent"));
            assertEquals("12.2.27.347", line.getString("productversion"));

            String script = logger.generateClientLoggingScript("s-123", "Web Interview");
            // The script's address must use https, the tracking host and the billing id.
            assertTrue(script.contains("https://track.example.com/api/e/abc123/e.js"), script);
            assertTrue(script.contains("\"s\":\"s-123\""), script);
        } finally {
            logger.shutdown();
            TenantSingletons.setCurrentTenant(null);
        }

        // NullActionLogger accepts the same record, stays disabled and gives no script.
        ActionLogger none = new NullActionLogger();
        none.logAction(interviewStarted());
        assertFalse(none.isEnabled());
        assertNull(none.generateClientLoggingScript("s-123", "Web Interview"));
    }
}
