/*
 * Stand-in for a remote decision service: this product's own server in another deployment, which
 * conclude-module rules call through com.oracle.determinations.engine.DecisionServiceInvoker.
 *
 * Answers the one call the invoker makes:
 *   POST /<service name>/batch   body: a JSON array of request objects
 *   -> 200 with a JSON array holding, for each request object in order, one result object with
 *      that request's own fields (the same names and values).
 * A service name it does not know gets 404; a body that is not a JSON array of objects gets 400.
 *
 * Usage: java -cp <built classes> stubs.decisionservice.DecisionServiceServer <port> <service name>...
 * The services are the names after the port. Binds 127.0.0.1 only; port 0 takes a free port. The
 * invoker reaches it with the setting decisionservice.url=http://127.0.0.1:<port>.
 */
package stubs.decisionservice;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public final class DecisionServiceServer {

    private DecisionServiceServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs.decisionservice.DecisionServiceServer <port> <service name>...");
            System.exit(2);
        }
        Collection<String> services = Arrays.asList(args).subList(1, args.length);
        HttpServer server = start(Integer.parseInt(args[0]), services);
        System.out.println("Decision service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + services);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port (see getAddress().getPort()). */
    public static HttpServer start(int port, Collection<String> serviceNames) throws IOException {
        Set<String> services = new TreeSet<>(serviceNames);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, services);
            } catch (RuntimeException | IOException ex) {
                reply(exchange, 500, "text/plain", ex.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Set<String> services) throws IOException {
        // "/echo/batch" splits into "", "echo", "batch"
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 3 || !path[2].equals("batch") || !services.contains(path[1])) {
            reply(exchange, 404, "text/plain", "No decision service at " + exchange.getRequestURI().getPath());
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "text/plain", "POST only");
            return;
        }
        JSONArray results = new JSONArray();
        try (InputStream body = exchange.getRequestBody()) {
            JSONArray requests = new JSONArray(body);
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                JSONObject result = new JSONObject();
                for (String field : request.keySet()) {
                    result.put(field, request.get(field));
                }
                results.put(result);
            }
        } catch (RuntimeException ex) {
            reply(exchange, 400, "text/plain", "Expected a JSON array of request objects: " + ex.getMessage());
            return;
        }
        reply(exchange, 200, "application/json; charset=UTF-8", results.toString());
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
