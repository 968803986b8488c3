/*
 * Stand-in for the remote file attachment server (FAS) that
 * com.oracle.determinations.file.fas.FASFileStore talks to over HTTPS.
 *
 * Answers the three calls the client makes, the way it parses them:
 *   POST /fas8/fa_server.py/add_file     multipart: file_data (file), file_name, site_name, site_key -> "+OK" when stored
 *   GET  /fas8/fa_server.py/file_exists  ?site_name&site_key&file_name -> "+OK" when the file is there, "-ERR ..." otherwise
 *   GET  /fas8/fa_server.py/get_file     ?site_name&site_key&file_name -> the file's bytes
 * A wrong site name or key gets "-ERR site credential problem".
 *
 * Usage: java -Djavax.net.ssl.keyStore=<keystore> -Djavax.net.ssl.keyStorePassword=<password>
 *            stubs.fas.FileAttachmentServer <port> <data folder>
 * It serves TLS with the JDK's default SSL context, so its key and certificate come from that keystore
 * (src/test/resources/fas/fas-stub.p12, password fas-stub, is one for 127.0.0.1).
 * Sites are read from <data folder>/sites.properties (one "siteName=siteKey" a line, the plain key);
 * files are kept under <data folder>/files/<siteName>/. Binds 127.0.0.1 only.
 */
package stubs.fas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public final class FileAttachmentServer {

    private static final String BASE = "/fas8/fa_server.py/";
    private static final Pattern SITE_NAME = Pattern.compile("[A-Za-z0-9_.-]+");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
    private static final Pattern DISPOSITION_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"");

    private final Path dataDir;

    private FileAttachmentServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        if (args.length != 2) {
            System.err.println("usage: java stubs.fas.FileAttachmentServer <port> <data folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("File attachment server on https://127.0.0.1:" + server.getAddress().getPort() + BASE);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port (see getAddress().getPort()). */
    public static HttpServer start(int port, Path dataDir) throws IOException, NoSuchAlgorithmException {
        Files.createDirectories(dataDir.resolve("files"));
        FileAttachmentServer fas = new FileAttachmentServer(dataDir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(BASE, exchange -> {
            try {
                fas.handle(exchange);
            } catch (RuntimeException | IOException ex) {
                reply(exchange, 500, "-ERR " + ex);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(BASE.length());
        String method = exchange.getRequestMethod();
        Map<String, byte[]> fields;
        if (call.equals("add_file") && method.equals("POST")) {
            fields = readMultipart(exchange);
        } else if ((call.equals("file_exists") || call.equals("get_file")) && method.equals("GET")) {
            fields = readQuery(exchange.getRequestURI().getRawQuery());
        } else {
            reply(exchange, call.matches("add_file|file_exists|get_file") ? 405 : 404, "-ERR unknown call " + method + " " + call);
            return;
        }
        if (fields == null) {
            reply(exchange, 400, "-ERR malformed request");
            return;
        }

        String siteName = text(fields, "site_name");
        if (siteName == null || !SITE_NAME.matcher(siteName).matches() || !siteKeyMatches(siteName, text(fields, "site_key"))) {
            reply(exchange, 403, "-ERR site credential problem");
            return;
        }
        Path file = resolve(siteName, text(fields, "file_name"));
        if (file == null) {
            reply(exchange, 400, "-ERR bad file name");
            return;
        }

        switch (call) {
            case "add_file":
                byte[] data = fields.get("file_data");
                if (data == null) {
                    reply(exchange, 400, "-ERR no file data");
                    return;
                }
                Files.createDirectories(file.getParent());
                Files.write(file, data);
                reply(exchange, 200, "+OK stored " + data.length + " bytes");
                break;
            case "file_exists":
                reply(exchange, 200, Files.isRegularFile(file) ? "+OK" : "-ERR no such file");
                break;
            default:
                if (!Files.isRegularFile(file)) {
                    reply(exchange, 404, "-ERR no such file");
                    return;
                }
                byte[] content = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(content);
                }
        }
    }

    private boolean siteKeyMatches(String siteName, String siteKey) throws IOException {
        Path sites = dataDir.resolve("sites.properties");
        if (siteKey == null || !Files.isRegularFile(sites)) {
            return false;
        }
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(sites, StandardCharsets.UTF_8)) {
            props.load(r);
        }
        return siteKey.equals(props.getProperty(siteName));
    }

    /** The client sends names starting with "/"; they must stay inside the site's folder. */
    private Path resolve(String siteName, String fileName) {
        if (fileName == null || !fileName.startsWith("/") || fileName.length() < 2) {
            return null;
        }
        Path siteDir = dataDir.resolve("files").resolve(siteName).normalize();
        Path file = siteDir.resolve(fileName.substring(1)).normalize();
        return file.startsWith(siteDir) && !file.equals(siteDir) ? file : null;
    }

    private static String text(Map<String, byte[]> fields, String name) {
        byte[] value = fields.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> readQuery(String rawQuery) {
        Map<String, byte[]> fields = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                fields.put(name, value.getBytes(StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Splits a multipart/form-data body into its named parts (file parts keep their raw bytes). */
    private static Map<String, byte[]> readMultipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (m == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !m.find()) {
            return null;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        // ISO-8859-1 maps every byte to one char, so indexes in the text are indexes in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + m.group(2);
        Map<String, byte[]> fields = new HashMap<>();
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int partStart = pos + delimiter.length();
            if (text.startsWith("--", partStart)) {
                return fields;
            }
            int headersEnd = text.indexOf("\r\n\r\n", partStart);
            int next = text.indexOf("\r\n" + delimiter, partStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                return null;
            }
            Matcher name = DISPOSITION_NAME.matcher(text.substring(partStart, headersEnd));
            if (name.find()) {
                fields.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            pos = next + 2;
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = (message + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
