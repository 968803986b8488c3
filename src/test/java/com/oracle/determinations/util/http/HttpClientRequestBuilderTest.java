/*
 * Exercises HttpClientRequestBuilder and DataConnectionManager against in-process HTTP servers.
 * Both servers start once for the class and share one temporary data folder, whose property files
 * hold the credentials the tests send. The token endpoint is posted to with each build strategy,
 * with and without Basic authentication. A throwaway server checks a 404 with no body, and a
 * pooled client from DataConnectionManager fetches a stored file over HTTPS from
 * FileAttachmentServer.
 */
package com.oracle.determinations.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.security.PrivateKeyStoreCache;
import com.oracle.determinations.util.security.TrustStoreCache;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.fas.FileAttachmentServer;
import stubs.oauth.TokenServer;

/** Outbound HTTP against the local stand-ins: the token endpoint and the file attachment server. */
class HttpClientRequestBuilderTest {
    /**
     * Static, so the one folder exists before startServers runs and is shared by every test in the
     * class.
     */
    @TempDir
    static Path dataDir;
    private static HttpServer tokenServer;
    private static HttpServer fileServer;

    @BeforeAll
    static void startServers() throws Exception {
        // The pair app=pw matches the Basic credentials sent by postsAFormAndReadsTheResponse.
        Files.writeString(dataDir.resolve("clients.properties"), "app=pw\n");
        // site=key and the note under files/site/docs match the site_name, site_key and file_name
        // sent by the pooled-client test; FileAttachmentServer looks files up under files/<site
        // name>.
        Files.writeString(dataDir.resolve("sites.properties"), "site=key\n");
        Files.createDirectories(dataDir.resolve("files/site/docs"));
        Files.writeString(dataDir.resolve("files/site/docs/note.txt"), "pooled");
        // Port 0 lets each server take a free port, which the tests read back from
        // getAddress().getPort().
        tokenServer = TokenServer.start(0, dataDir);
        fileServer = FileAttachmentServer.start(0, dataDir);
    }

    @AfterAll
    static void stopServers() {
        tokenServer.stop(0);
        fileServer.stop(0);
    }

    private static HttpClientRequestBuilder tokenRequest(HttpClientRequestBuilder.BuildStrategy strategy) throws Exception {
        return new HttpClientRequestBuilder()
            .withBuildStrategy(strategy)
            .withLocation("http://127.0.0.1:" + tokenServer.getAddress().getPort() + "/oauth2/v1/token")
            .withMethod(HttpMethod.POST)
            .withConnectTimeout(2000)
            .withReadTimeout(5000)
            .withContentType(HttpContentType.POST)
            .withInputString("grant_type=client_credentials&scope=all");
    }

    @ParameterizedTest
    @EnumSource(value = HttpClientRequestBuilder.BuildStrategy.class, names = { "APACHE", "JAVA_NET" })
    void postsAFormAndReadsTheResponse(HttpClientRequestBuilder.BuildStrategy strategy) throws Exception {
        String basic = Base64.getEncoder().encodeToString("app:pw".getBytes(StandardCharsets.UTF_8));
        // The header carries the Base64 of app:pw, the user:password form of the Basic scheme.
        try (HttpResponse ok = tokenRequest(strategy).withHeader("Authorization", "Basic " + basic).build()) {
            assertEquals(200, ok.getResponseCode());
            assertEquals("application/json", ok.getHeader("Content-Type"));
            assertTrue(StreamUtils.toUTF8String(ok.getInputStream()).contains("\"access_token\""));
        }
        // The same request without the header is refused, and the response exposes both the 401
        // code and its reason phrase.
        try (HttpResponse refused = tokenRequest(strategy).build()) {
            assertEquals(401, refused.getResponseCode());
            assertEquals("Unauthorized", refused.getResponseMessage());
        }
    }

    @Test
    void anErrorWithNoBodyGivesTheResponse() throws Exception {
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            // A length of -1 tells HttpServer to send no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bare.start();
        // No strategy or method is set, so the builder's defaults are used.
        try (HttpResponse missing = new HttpClientRequestBuilder()
            .withLocation("http://127.0.0.1:" + bare.getAddress().getPort() + "/nosuch").build()) {
            assertEquals(404, missing.getResponseCode());
            // The error response's stream reads as an empty string rather than failing.
            assertEquals("", StreamUtils.toUTF8String(missing.getInputStream()));
        } finally {
            bare.stop(0);
        }
    }

    @Test
    void dataConnectionManagerGivesAPooledClientForADataService() throws Exception {
        FileRuntimeConfigProvider provider = new FileRuntimeConfigProvider(dataDir.toString());
        DataConnectionManager manager = new DataConnectionManager(provider, 1, 1, "determinations-test",
            TrustStoreCache.getCache(), PrivateKeyStoreCache.getCache());
        RuntimeDataService ds = RuntimeDataService.builder()
            .setName("files")
            .setUrl("https://127.0.0.1:" + fileServer.getAddress().getPort() + "/fas8/fa_server.py")
            .build();
        try (CloseableHttpClient client = manager.getConnection(ds)) {
            // URIBuilder encodes the query parameters; the file name starts with /, which the
            // server requires before resolving it under the site folder.
            HttpGet get = new HttpGet(new URIBuilder(ds.getUrl() + "/get_file")
                .addParameter("site_name", "site").addParameter("site_key", "key")
                .addParameter("file_name", "/docs/note.txt").build());
            try (CloseableHttpResponse response = client.execute(get)) {
                assertEquals(200, response.getStatusLine().getStatusCode());
                assertEquals("pooled", EntityUtils.toString(response.getEntity()));
            }
        } finally {
            // The client is closed first by its own try; the manager is closed in finally even
            // when an assertion fails.
            manager.close();
        }
    }
}
