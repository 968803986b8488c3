package com.oracle.determinations.file.fas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.file.FileStore;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.util.configuration.RuntimeFASConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fas.FileAttachmentServer;

/** Against the local file attachment server stand-in (stubs.fas.FileAttachmentServer). */
class FASFileStoreTest {
    @TempDir
    static Path dataDir;
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        Files.writeString(dataDir.resolve("sites.properties"), "tenant1=plain-site-key\n");
        server = FileAttachmentServer.start(0, dataDir);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /** Configured as the runtime configuration gives it: host with port, site name, encoded site key. */
    private static FileStore store(String plainSiteKey) throws Exception {
        return new FASFileStore(RuntimeFASConfiguration.builder()
            .setFasEnabled(true)
            .setFasHostName("127.0.0.1:" + server.getAddress().getPort())
            .setSiteName("tenant1")
            .setSiteKey(EncoderFactory.getDecodingEncoderPBE().encodeToString(plainSiteKey))
            .build());
    }

    @Test
    void storesAndFetchesAFileAndGivesNullForAMissingOne() throws Exception {
        FileStore store = store("plain-site-key");
        byte[] content = "attachment \u00e9\0\r\n--bytes".getBytes(StandardCharsets.UTF_8);

        assertTrue(store.isEnabled());
        assertTrue(store.addFile("uploads/case-7/form.pdf", content));
        assertArrayEquals(content, Files.readAllBytes(dataDir.resolve("files/tenant1/uploads/case-7/form.pdf")));
        assertArrayEquals(content, store.getFile("/uploads/case-7/form.pdf"));
        assertNull(store.getFile("uploads/case-7/other.pdf"));
    }

    @Test
    void wrongSiteKeyIsAnErrorAndADisabledStoreDoesNothing() throws Exception {
        FileStore store = store("wrong-key");
        assertThrows(FASException.class, () -> store.addFile("a.txt", new byte[] { 1 }));
        assertThrows(FASException.class, () -> store.getFile("a.txt"));

        FileStore disabled = new FASFileStore();
        assertFalse(disabled.addFile("a.txt", new byte[] { 1 }));
        assertNull(disabled.getFile("a.txt"));
    }
}
