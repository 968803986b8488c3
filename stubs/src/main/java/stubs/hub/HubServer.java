/*
 * Stand-in for the hub server the mobile app synchronizes with (com.oracle.determinations.mobile.
 * HubRESTClient, HubUpdateService) and signs in on (the page the container opens for externalLogin).
 * Everything is served under /opa-hub, the path the app appends to a hub URL:
 *
 *   GET  /opa-hub/api/latest/about                        {"version": hub version} (no token)
 *   POST /opa-hub/api/12.2.22/auth                        form grant_type=client_credentials&client_id&client_secret
 *                                                         -> {access_token, expires_in};
 *                                                         grant_type=refresh_token&refresh_token
 *                                                         -> {access_token, refresh_token, expires_in}, 401 if unknown
 *   GET  /opa-hub/api/12.2.22/deployments?expand=activeVersion
 *                                                         {"items":[{name, activeVersion:{versionNo, mobile, dataConnected}}]}
 *   GET  /opa-hub/api/12.2.22/deployments/{name}/versions/{v}/rulebase   the policy model zip
 *   GET  /opa-hub/api/12.2.22/MobileAssessments           {"items":[{id, description, policyModel, policyModelVersion, status}]}
 *                                                         of the signed-in user
 *   GET  /opa-hub/api/12.2.22/MobileAssessments/data?assessmentIds=[{id,policy,version}]
 *                                                         {"items":[{id, seedData, dataConnectionContext}]}
 *   POST /opa-hub/api/12.2.22/MobileAssessments/data      {"data":[{assessmentId, policyModel, policyModelVersion,
 *                                                         submitData, dataConnectionContext}]} -> {"items":[{assessmentId,
 *                                                         success, dataConnectionContext} or {assessmentId, success:false, message}]}
 *   POST /opa-hub/api/12.2.22/MobileAssessments           with X-HTTP-Method-Override: PATCH, {"assessments":[{id, status}]} -> 204
 *   GET  /opa-hub/authenticate/mobile                     the sign-in page (a form with username and password)
 *   POST /opa-hub/authenticate/mobile                     form username&password -> the tokens as JSON:
 *                                                         {"OPA-Mobile-Username", "OPA-Mobile-AccessToken",
 *                                                          "OPA-Mobile-AccessToken-Expiry" (seconds), "OPA-Mobile-RefreshToken"}
 * API errors are {"title", "detail", "internal-code"} with 401 (no or unknown token), 404 or 400.
 *
 * Usage: java stubs.hub.HubServer <port> <data folder>        (binds 127.0.0.1 only; port 0 takes a free port)
 * The data folder holds:
 *   hub.properties        version=12.2.27 (the hub version it reports), token-lifetime=1800 (seconds)
 *   users.properties      user=password, one a line
 *   deployments/<name>/deployment.properties   activeVersion=N, mobile=true|false, dataConnected=true|false
 *   deployments/<name>/<N>.zip                 the policy model of version N, or its files in a folder
 *                                              deployments/<name>/<N>/ (zipped when served)
 *   assessments/<folder>/assessment.properties id=A|B, description, policyModel, policyModelVersion, user,
 *                                              status=ASSIGNED|IN_PROGRESS|COMPLETED|CANCELLED
 *   assessments/<folder>/seed-data.xml, data-connection-context.txt   (optional) what a device downloads
 * The hub writes an assessment's status back to its assessment.properties, and the data a device
 * uploads to submit-data.xml beside it. Tokens are kept in memory only.
 */
package stubs.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class HubServer {

    private static final String BASE = "/opa-hub";
    private static final String API = BASE + "/api/12.2.22/";
    private static final String LOGIN_PAGE = BASE + "/authenticate/mobile";

    /** A token's user and, for an access token, when it stops working. */
    private record Token(String user, long expiresAt) {
    }

    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();

    private HubServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs.hub.HubServer <port> <data folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Hub on http://127.0.0.1:" + server.getAddress().getPort() + BASE);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port (see getAddress().getPort()). */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        HubServer hub = new HubServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE + "/", exchange -> {
            try {
                hub.handle(exchange);
            } catch (RuntimeException | IOException ex) {
                reply(exchange, 500, "application/json", error("Server error", String.valueOf(ex), "HUB-500"));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        if (path.equals(BASE + "/api/latest/about") && method.equals("GET")) {
            replyJson(exchange, 200, Map.of("version", settings().getProperty("version", "12.2.27")));
        } else if (path.equals(LOGIN_PAGE)) {
            loginPage(exchange, method);
        } else if (path.equals(API + "auth") && method.equals("POST")) {
            auth(exchange);
        } else if (path.startsWith(API)) {
            String user = user(exchange);
            if (user == null) {
                replyError(exchange, 401, "Unauthorized", "No valid access token", "HUB-401");
                return;
            }
            String call = path.substring(API.length());
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (call.equals("deployments") && method.equals("GET")) {
                deployments(exchange);
            } else if (call.startsWith("deployments/") && call.endsWith("/rulebase") && method.equals("GET")) {
                rulebase(exchange, call.split("/"));
            } else if (call.equals("MobileAssessments") && method.equals("GET")) {
                assessments(exchange, user);
            } else if (call.equals("MobileAssessments") && method.equals("POST") && "PATCH".equalsIgnoreCase(override)) {
                statuses(exchange, user);
            } else if (call.equals("MobileAssessments/data") && method.equals("GET")) {
                assessmentData(exchange, user);
            } else if (call.equals("MobileAssessments/data") && method.equals("POST")) {
                upload(exchange, user);
            } else {
                replyError(exchange, 404, "Not found", method + " " + path, "HUB-404");
            }
        } else {
            replyError(exchange, 404, "Not found", method + " " + path, "HUB-404");
        }
    }

    // Sign-in

    private void loginPage(HttpExchange exchange, String method) throws IOException {
        if (method.equals("GET")) {
            reply(exchange, 200, "text/html", "<html><body><form method=\"post\">"
                + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">Sign in</button></form></body></html>");
            return;
        }
        Map<String, String> form = parseForm(body(exchange));
        String user = form.get("username");
        if (!passwordMatches(user, form.get("password"))) {
            reply(exchange, 401, "text/html", "<html><body>Wrong user name or password.</body></html>");
            return;
        }
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("OPA-Mobile-Username", user);
        tokens.put("OPA-Mobile-AccessToken", newAccessToken(user));
        tokens.put("OPA-Mobile-AccessToken-Expiry", lifetime());
        tokens.put("OPA-Mobile-RefreshToken", newRefreshToken(user));
        replyJson(exchange, 200, tokens);
    }

    private void auth(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(body(exchange));
        String grant = form.get("grant_type");
        Map<String, Object> json = new LinkedHashMap<>();
        if ("client_credentials".equals(grant)) {
            if (!passwordMatches(form.get("client_id"), form.get("client_secret"))) {
                replyError(exchange, 401, "Unauthorized", "Unknown client or wrong secret", "HUB-401");
                return;
            }
            json.put("access_token", newAccessToken(form.get("client_id")));
        } else if ("refresh_token".equals(grant)) {
            Token refresh = form.get("refresh_token") == null ? null : this.refreshTokens.get(form.get("refresh_token"));
            if (refresh == null) {
                replyError(exchange, 401, "Unauthorized", "Unknown refresh token", "HUB-401");
                return;
            }
            json.put("access_token", newAccessToken(refresh.user()));
            json.put("refresh_token", form.get("refresh_token"));
        } else {
            replyError(exchange, 400, "Bad request", "Unsupported grant type " + grant, "HUB-400");
            return;
        }
        json.put("expires_in", lifetime());
        replyJson(exchange, 200, json);
    }

    private String user(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = this.accessTokens.get(authorization.substring(7).trim());
        return token == null || token.expiresAt() < System.currentTimeMillis() ? null : token.user();
    }

    private String newAccessToken(String user) throws IOException {
        String token = randomToken();
        this.accessTokens.put(token, new Token(user, System.currentTimeMillis() + lifetime() * 1000L));
        return token;
    }

    private String newRefreshToken(String user) {
        String token = randomToken();
        this.refreshTokens.put(token, new Token(user, Long.MAX_VALUE));
        return token;
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        this.random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private long lifetime() throws IOException {
        return Long.parseLong(settings().getProperty("token-lifetime", "1800"));
    }

    private boolean passwordMatches(String user, String password) throws IOException {
        return user != null && password != null && password.equals(load(this.dataDir.resolve("users.properties")).getProperty(user));
    }

    // Policy models

    private void deployments(HttpExchange exchange) throws IOException {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Properties> deployment : deploymentsByName().entrySet()) {
            Properties props = deployment.getValue();
            Map<String, Object> active = new LinkedHashMap<>();
            active.put("versionNo", Integer.parseInt(props.getProperty("activeVersion")));
            active.put("mobile", Boolean.parseBoolean(props.getProperty("mobile")));
            active.put("dataConnected", Boolean.parseBoolean(props.getProperty("dataConnected")));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", deployment.getKey());
            item.put("activeVersion", active);
            items.add(item);
        }
        replyJson(exchange, 200, Map.of("items", items));
    }

    private void rulebase(HttpExchange exchange, String[] parts) throws IOException {
        // deployments/{name}/versions/{v}/rulebase
        if (parts.length != 5 || !parts[2].equals("versions")) {
            replyError(exchange, 404, "Not found", "No such resource", "HUB-404");
            return;
        }
        String name = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        Path zip = this.dataDir.resolve("deployments").resolve(name).resolve(parts[3] + ".zip");
        Path folder = this.dataDir.resolve("deployments").resolve(name).resolve(parts[3]);
        if (!deploymentsByName().containsKey(name) || !(Files.isRegularFile(zip) || Files.isDirectory(folder))) {
            replyError(exchange, 404, "Not found", "No version " + parts[3] + " of deployment " + name, "HUB-404");
            return;
        }
        byte[] bytes = Files.isRegularFile(zip) ? Files.readAllBytes(zip) : zip(folder);
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The files of a policy model's folder as a zip, with paths relative to the folder. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private Map<String, Properties> deploymentsByName() throws IOException {
        Map<String, Properties> deployments = new TreeMap<>();
        Path dir = this.dataDir.resolve("deployments");
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
                for (Path entry : entries) {
                    Path props = entry.resolve("deployment.properties");
                    if (Files.isRegularFile(props)) {
                        deployments.put(entry.getFileName().toString(), load(props));
                    }
                }
            }
        }
        return deployments;
    }

    // Assessments

    private void assessments(HttpExchange exchange, String user) throws IOException {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<Path, Properties> assessment : assessmentsOf(user).entrySet()) {
            Properties props = assessment.getValue();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", props.getProperty("id"));
            item.put("description", props.getProperty("description", props.getProperty("id")));
            item.put("policyModel", props.getProperty("policyModel"));
            item.put("policyModelVersion", Integer.parseInt(props.getProperty("policyModelVersion", "1")));
            item.put("status", props.getProperty("status", "ASSIGNED"));
            items.add(item);
        }
        replyJson(exchange, 200, Map.of("items", items));
    }

    private void assessmentData(HttpExchange exchange, String user) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query == null ? "" : query);
        List<?> requested = (List<?>) new Json(params.getOrDefault("assessmentIds", "[]")).parse();
        Map<String, Path> folders = foldersById(user);
        List<Object> items = new ArrayList<>();
        for (Object entry : requested) {
            Path folder = folders.get(String.valueOf(((Map<?, ?>) entry).get("id")));
            if (folder == null) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", ((Map<?, ?>) entry).get("id"));
            item.put("seedData", readIfExists(folder.resolve("seed-data.xml")));
            item.put("dataConnectionContext", readIfExists(folder.resolve("data-connection-context.txt")));
            items.add(item);
        }
        replyJson(exchange, 200, Map.of("items", items));
    }

    private void upload(HttpExchange exchange, String user) throws IOException {
        Map<?, ?> body = (Map<?, ?>) new Json(body(exchange)).parse();
        Map<String, Path> folders = foldersById(user);
        List<Object> items = new ArrayList<>();
        for (Object entry : (List<?>) body.get("data")) {
            Map<?, ?> data = (Map<?, ?>) entry;
            String id = String.valueOf(data.get("assessmentId"));
            Path folder = folders.get(id);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("assessmentId", id);
            Properties props = folder == null ? null : load(folder.resolve("assessment.properties"));
            if (props == null || "CANCELLED".equals(props.getProperty("status"))) {
                item.put("success", false);
                item.put("message", "Assessment " + id + " is not assigned to " + user);
            } else if (!props.getProperty("policyModel").equals(data.get("policyModel"))) {
                item.put("success", false);
                item.put("message", "Assessment " + id + " belongs to policy model " + props.getProperty("policyModel"));
            } else if (!(data.get("submitData") instanceof String)) {
                item.put("success", false);
                item.put("message", "No submit data for assessment " + id);
            } else {
                Files.writeString(folder.resolve("submit-data.xml"), (String) data.get("submitData"), StandardCharsets.UTF_8);
                item.put("success", true);
                item.put("dataConnectionContext", data.get("dataConnectionContext"));
            }
            items.add(item);
        }
        replyJson(exchange, 200, Map.of("items", items));
    }

    private void statuses(HttpExchange exchange, String user) throws IOException {
        Map<?, ?> body = (Map<?, ?>) new Json(body(exchange)).parse();
        Map<String, Path> folders = foldersById(user);
        for (Object entry : (List<?>) body.get("assessments")) {
            Map<?, ?> update = (Map<?, ?>) entry;
            Path folder = folders.get(String.valueOf(update.get("id")));
            if (folder == null) {
                replyError(exchange, 400, "Bad request", "Assessment " + update.get("id") + " is not assigned to " + user, "HUB-400");
                return;
            }
            Path file = folder.resolve("assessment.properties");
            Properties props = load(file);
            props.setProperty("status", String.valueOf(update.get("status")));
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(w, null);
            }
        }
        exchange.sendResponseHeaders(204, -1);
    }

    /** The user's assessments (those with no user are everyone's), by folder. */
    private Map<Path, Properties> assessmentsOf(String user) throws IOException {
        Map<Path, Properties> assessments = new TreeMap<>();
        Path dir = this.dataDir.resolve("assessments");
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
                for (Path entry : entries) {
                    Path file = entry.resolve("assessment.properties");
                    if (Files.isRegularFile(file)) {
                        Properties props = load(file);
                        String assigned = props.getProperty("user");
                        if (assigned == null || assigned.isEmpty() || assigned.equals(user)) {
                            assessments.put(entry, props);
                        }
                    }
                }
            }
        }
        return assessments;
    }

    private Map<String, Path> foldersById(String user) throws IOException {
        Map<String, Path> folders = new HashMap<>();
        for (Map.Entry<Path, Properties> assessment : assessmentsOf(user).entrySet()) {
            folders.put(assessment.getValue().getProperty("id"), assessment.getKey());
        }
        return folders;
    }

    // Files, forms and replies

    private Properties settings() throws IOException {
        return load(this.dataDir.resolve("hub.properties"));
    }

    private static Properties load(Path file) throws IOException {
        Properties props = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(r);
            }
        }
        return props;
    }

    private static String readIfExists(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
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

    private static String error(String title, String detail, String code) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("title", title);
        json.put("detail", detail);
        json.put("internal-code", code);
        return Json.write(json);
    }

    private static void replyError(HttpExchange exchange, int status, String title, String detail, String code) throws IOException {
        reply(exchange, status, "application/json", error(title, detail, code));
    }

    private static void replyJson(HttpExchange exchange, int status, Object json) throws IOException {
        reply(exchange, status, "application/json", Json.write(json));
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Just enough JSON: objects to maps, arrays to lists, numbers to Long or Double, and back. */
    private static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (this.pos != this.text.length()) {
                throw new IllegalArgumentException("Extra text in JSON at " + this.pos);
            }
            return value;
        }

        private Object value() {
            skipSpace();
            char c = peek();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                this.pos++;
                skipSpace();
                if (peek() == '}') {
                    this.pos++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (next() == ',');
                this.pos--;
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                this.pos++;
                skipSpace();
                if (peek() == ']') {
                    this.pos++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (next() == ',');
                this.pos--;
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] { "true", "false", "null" }) {
                if (this.text.startsWith(word, this.pos)) {
                    this.pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = this.pos;
            while (this.pos < this.text.length() && "+-0123456789.eE".indexOf(this.text.charAt(this.pos)) >= 0) {
                this.pos++;
            }
            String number = this.text.substring(start, this.pos);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("Bad JSON at " + start);
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = next()) != '"') {
                if (c == '\\') {
                    c = next();
                    switch (c) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16));
                            this.pos += 4;
                            break;
                        default: sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private void skipSpace() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
                this.pos++;
            }
        }

        private char peek() {
            if (this.pos >= this.text.length()) {
                throw new IllegalArgumentException("JSON ends too early");
            }
            return this.text.charAt(this.pos);
        }

        private char next() {
            char c = peek();
            this.pos++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("Expected " + c + " in JSON at " + (this.pos - 1));
            }
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    sb.append(first ? "" : ",");
                    write(sb, String.valueOf(entry.getKey()));
                    sb.append(':');
                    write(sb, entry.getValue());
                    first = false;
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                for (int i = 0; i < ((List<?>) value).size(); i++) {
                    sb.append(i == 0 ? "" : ",");
                    write(sb, ((List<?>) value).get(i));
                }
                sb.append(']');
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(value);
            }
        }
    }
}
