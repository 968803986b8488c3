/*
 * Stand-in for the sign-in (identity) service's OAuth 2.0 token endpoint that
 * com.oracle.determinations.util.security.IDCSClient.getAccessToken calls.
 *
 *   POST /oauth2/v1/token   Authorization: Basic base64(clientId:secret)
 *                           body (form): grant_type=client_credentials&scope=...
 * A configured client with the right secret gets 200 and
 *   {"access_token":"...","token_type":"Bearer","expires_in":3600,"scope":"..."};
 * any other client gets 401 {"error":"invalid_client"}, another grant type 400 {"error":"unsupported_grant_type"}.
 *
 * Usage: java stubs.oauth.TokenServer <port> <data folder>
 * Clients are read from <data folder>/clients.properties (one "clientId=secret" a line). Binds 127.0.0.1 only.
 */
package stubs.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class TokenServer {

    private static final String TOKEN_PATH = "/oauth2/v1/token";
    private static final int EXPIRES_IN_SECONDS = 3600;

    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();

    private TokenServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs.oauth.TokenServer <port> <data folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Token endpoint on http://127.0.0.1:" + server.getAddress().getPort() + TOKEN_PATH);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port (see getAddress().getPort()). */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        TokenServer tokens = new TokenServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(TOKEN_PATH, exchange -> {
            try {
                tokens.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals(TOKEN_PATH)) {
            reply(exchange, exchange.getRequestURI().getPath().equals(TOKEN_PATH) ? 405 : 404, error("invalid_request"));
            return;
        }
        Map<String, String> form;
        try (InputStream in = exchange.getRequestBody()) {
            form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        String[] client = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        if (client == null || !secretMatches(client[0], client[1])) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"token\"");
            reply(exchange, 401, error("invalid_client"));
            return;
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            reply(exchange, 400, error("unsupported_grant_type"));
            return;
        }

        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        // The token is 32 random bytes in URL-safe Base64 with no claims inside. The real identity
        // service issues signed JWT access tokens, so a caller that reads claims from the token
        // finds none here.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        StringBuilder json = new StringBuilder("{\"access_token\":\"").append(token)
            .append("\",\"token_type\":\"Bearer\",\"expires_in\":").append(EXPIRES_IN_SECONDS);
        // Any requested scope is echoed back and granted without a check. The real endpoint grants
        // only scopes the client has been given, and rejects others.
        if (form.get("scope") != null) {
            json.append(",\"scope\":\"").append(escape(form.get("scope"))).append('"');
        }
        reply(exchange, 200, json.append('}').toString());
    }

    private boolean secretMatches(String clientId, String secret) throws IOException {
        Path clients = dataDir.resolve("clients.properties");
        if (!Files.isRegularFile(clients)) {
            return false;
        }
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(clients, StandardCharsets.UTF_8)) {
            props.load(r);
        }
        return secret.equals(props.getProperty(clientId));
    }

    private static String[] basicCredentials(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                         eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String error(String code) {
        return "{\"error\":\"" + code + "\"}";
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
