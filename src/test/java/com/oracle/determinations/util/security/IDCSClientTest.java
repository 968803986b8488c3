/*
 * Runs a local HTTP token server for the whole class and checks that IDCSClient gets an access
 * token for a known client and fails with a 401 for a wrong secret. The server starts once, on a
 * free port, and reads a properties file that maps client ids to secrets. Because of this, the
 * static temporary folder and the server outlive each test and are stopped only after all of them.
 * client builds the settings through RuntimeDataService and hands the secret over still encoded,
 * together with the encoder, so a correct secret works only if the client decodes it before
 * calling the endpoint.
 */
package com.oracle.determinations.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.oauth.TokenServer;

/** Against the local token endpoint stand-in (stubs.oauth.TokenServer). */
class IDCSClientTest {
    /**
     * Static so that the folder exists before the BeforeAll method writes into it, and lasts as
     * long as the server.
     */
    @TempDir
    static Path dataDir;
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        Files.writeString(dataDir.resolve("clients.properties"), "connector-client=s3cret!\n");
        // Port 0 lets the operating system choose a free port; client reads the actual port back
        // from the server's address.
        server = TokenServer.start(0, dataDir);
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** The identity settings of a data service, the client secret stored encoded. */
    private static IDCSClient client(String clientId, String secret) throws Exception {
        DecodingEncoder encoder = EncoderFactory.getDecodingEncoderPBE();
        RuntimeDataService ds = RuntimeDataService.builder()
            .setIdcsUrl("http://127.0.0.1:" + server.getAddress().getPort())
            .setIdcsScope("urn:opc:resource:consumer::all")
            .setIdcsClientId(clientId)
            .setIdcsSecret(encoder.encodeToString(secret))
            .build();
        // The values are read back through the built RuntimeDataService's getters, so they reach
        // the client exactly as that object stores them.
        return new IDCSClient(ds.getIdcsUrl(), ds.getIdcsScope(), ds.getIdcsClientId(), ds.getIdcsSecret(), encoder);
    }

    @Test
    void issuesATokenToTheConfiguredClient() throws Exception {
        JSONObject token = client("connector-client", "s3cret!").getAccessToken();

        assertEquals("Bearer", token.getString("token_type"));
        assertEquals("urn:opc:resource:consumer::all", token.getString("scope"));
        assertFalse(token.getString("access_token").isEmpty());
    }

    @Test
    void refusesAWrongSecret() throws Exception {
        IDCSException wrongSecret = assertThrows(IDCSException.class, () -> client("connector-client", "guess").getAccessToken());
        // The HTTP status appears in the exception message. The message is also passed as the
        // assertion text, so a failure shows what came back instead.
        assertTrue(wrongSecret.getMessage().contains("401"), wrongSecret.getMessage());
    }
}
