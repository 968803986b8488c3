/*
 * Tests uploads through an interview session whose configuration stores attachments in a local
 * attachment server. The @BeforeAll method starts that server over a temporary folder. It
 * registers the household site with its key and loads the model into a separate folder. config
 * builds a file configuration of that folder whose file store points at the server. One test
 * stores an upload and reads it back through a rebuilt session. The other sends a signed sample to
 * clamd and expects it refused, skipped without clamd unless CI is true.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.file.FileStore;
import com.oracle.determinations.file.fas.FASFileStore;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttachmentAntiVirusThreatError;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeFASConfiguration;
import com.oracle.determinations.util.plugins.PluginRegistry;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fas.FileAttachmentServer;

/**
 * Uploads through an interview session whose runtime configuration stores attachments in the
 * local attachment store stand-in (stubs.fas.FileAttachmentServer) and scans them with clamd on
 * 127.0.0.1:$CLAMD_PORT (default 3310, started by .ci/clamd.sh with the test signature database,
 * which signs clamav/signed-sample.txt). Without clamd the scan test is skipped, except under
 * CI=true, where it fails.
 */
class UploadTest {

    @TempDir
    static Path dir;
    private static HttpServer fas;
    private static InterviewRulebase rb;

    @BeforeAll
    static void start() throws Exception {
        Path fasData = Files.createDirectories(dir.resolve("fas"));
        // Registers the site household with the key site-key; config gives the same pair, encoded,
        // so the store is let in.
        Files.writeString(fasData.resolve("sites.properties"), "household=site-key\n");
        // Port 0 lets the system choose a free port, which config reads back from the server's
        // address.
        fas = FileAttachmentServer.start(0, fasData);
        // The model goes in its own folder, apart from the attachment data under fas.
        rb = HouseholdInterview.load(Files.createDirectories(dir.resolve("models")));
    }

    @AfterAll
    static void stop() {
        fas.stop(0);
    }

    /** The file configuration of the models folder, its attachments kept in the local store. */
    private static FileRuntimeConfigProvider config() throws Exception {
        // A new store and configuration are built on each call. The site key is passed through the
        // PBE encoder, so the configuration holds its encoded form.
        FileStore store = new FASFileStore(RuntimeFASConfiguration.builder()
                .setFasEnabled(true)
                .setFasHostName("127.0.0.1:" + fas.getAddress().getPort())
                .setSiteName("household")
                .setSiteKey(EncoderFactory.getDecodingEncoderPBE().encodeToString("site-key"))
                .build());
        // Only getFileStore is overridden; everything else comes from the file configuration of
        // the models folder.
        return new FileRuntimeConfigProvider(dir.resolve("models").toString()) {
            @Override
            public FileStore getFileStore() {
                return store;
            }
        };
    }

    private static InterviewUserData upload(UploadFile file) {
        InterviewUserData data = new InterviewUserData();
        // The upload is set on the global instance's documents attribute.
        data.getGlobalInstance().setUploads("documents", List.of(file));
        return data;
    }

    @Test
    void anUploadIsStoredInTheAttachmentStoreAndReadBack() throws Exception {
        InterviewSession session = HouseholdInterview.newSession(rb, config());
        byte[] content = "payslip for March\n".getBytes(StandardCharsets.UTF_8);
        UploadFile file = new UploadFile(content, "payslip.txt");

        assertTrue(session.submit(upload(file)).isSuccess());
        // The server keeps the file under its site folder, named by the upload id followed by the
        // original name. What it keeps is larger than the content sent.
        assertTrue(Files.size(dir.resolve("fas/files/household/" + file.getId() + "payslip.txt")) > content.length);

        // A session made again from the first one's data holds only the store reference, so the
        // upload is read back from the store.
        InterviewSession again = new SerialInterviewSession(session).create(new PluginRegistry(), config(), rb, null);
        // Reading the uploads from the rebuilt session is what fetches them from the store.
        List<UploadFile> stored = again.getRuleSession().getGlobalEntityInstance().getUploads("documents");
        assertEquals("payslip.txt", stored.get(0).getFileName());
        assertArrayEquals(content, stored.get(0).getData());
    }

    @Test
    void aFileClamdFindsAThreatInIsRefused() throws Exception {
        FileRuntimeConfigProvider config = config();
        // CLAMD_PORT overrides the default port 3310.
        String port = System.getenv().getOrDefault("CLAMD_PORT", "3310");
        config.getVirusScanner().updateServiceLocation("127.0.0.1:" + port);
        boolean available = config.getVirusScanner().isServerAvailable();
        // Under CI=true a missing clamd fails the test; otherwise assumeTrue below skips it.
        if ("true".equals(System.getenv("CI"))) {
            assertTrue(available, "clamd on 127.0.0.1:" + port + " is not available");
        }
        assumeTrue(available, "clamd on 127.0.0.1:" + port + " is not available");
        InterviewSession session = HouseholdInterview.newSession(rb, config);
        byte[] signed = Files.readAllBytes(Paths.get("src/test/resources/clamav/signed-sample.txt"));

        TransactionResult result = session.submit(upload(new UploadFile(signed, "sample.txt")));

        assertFalse(result.isSuccess());
        assertInstanceOf(AttachmentAntiVirusThreatError.class, result.getErrors().get(0));
        // The refused upload is rolled back, so the documents attribute holds no uploads.
        assertNull(session.getRuleSession().getGlobalEntityInstance().getUploads("documents"));
        // After a refused upload the same session still accepts a file clamd finds nothing in.
        assertTrue(session.submit(upload(new UploadFile("clean\n".getBytes(StandardCharsets.UTF_8), "clean.txt"))).isSuccess());
        config.getVirusScanner().shutdown();
    }
}
