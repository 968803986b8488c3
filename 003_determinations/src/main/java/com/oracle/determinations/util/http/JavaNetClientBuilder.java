package com.oracle.determinations.util.http;

import com.oracle.determinations.util.http.instrumentation.HttpRequestPreparedEvent;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builder class to create an working instance of our internal HTTP client.
 */
public final class JavaNetClientBuilder {

    private static final Logger log = LogManager.getLogger(JavaNetClientBuilder.class);

    private JavaNetClientBuilder() {}

    /**
     * Parses a given scheme://host:port/ into an HTTP Proxy. A single trailing
     * slash is ignored. If no port is given and the scheme is "https", the
     * default HTTPS port is used, otherwise the default HTTP port is used.
     * If the port cannot be parsed, an IllegalArgumentException is thrown.
     * @param url the URL to parse
     * @return the URL expressed as a Proxy object
     */
    private static Proxy makeProxy(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String text = url;
        String scheme = null;
        // A "://" at index 0 is not taken as a scheme separator, so the whole string is treated as
        // host and optional port.
        int schemeIdx = text.indexOf("://");
        if (schemeIdx > 0) {
            scheme = text.substring(0, schemeIdx);
            text = text.substring(schemeIdx + 3);
        }
        int port = "https".equals(scheme) ? 443 : 80;
        int portIdx = text.lastIndexOf(":");
        if (portIdx > 0) {
            try {
                port = Integer.parseInt(text.substring(portIdx + 1));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid HTTP host: " + text);
            }
            text = text.substring(0, portIdx);
        }
        // InetSocketAddress tries to resolve the host here and throws IllegalArgumentException for
        // a port outside 0 to 65535.
        SocketAddress addr = new InetSocketAddress(text, port);
        return new Proxy(java.net.Proxy.Type.HTTP, addr);
    }

    /**
     * Builds a URL from the request builder's location and its URL-encoded query parameters.
     * @param requestBuilder the HTTP request builder object to parse 
     * @return a URL object corresponding to the input request parameter
     */
    private static URL makeURLFromBuilder(HttpClientRequestBuilder requestBuilder) throws IOException {
        StringBuilder builder = new StringBuilder(requestBuilder.location.toString());
        Map<String,String> params = requestBuilder.queryParams;
        if (!params.isEmpty()) {
            boolean first = (builder.indexOf("?") < 0);
            for (Map.Entry<String,String> entry : params.entrySet()) {
                if (first) {
                    builder.append("?");
                    first = false;
                } else {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        URL url = new URL(builder.toString());
        return url;
    }
    
    /**
     * Takes an HttpClientRequestBuilder object and prepares an HttpURLConnection for it,
     * writing any payload to the connection.
     * @param requestBuilder the HTTP request builder instance to build from
     * @return a prepared HttpURLConnection for the input request builder object parameter
     */
    public static HttpURLConnection buildRequest(HttpClientRequestBuilder requestBuilder) throws IOException {
        // The builder is validated before any connection is opened, so a misconfigured request
        // fails without network activity.
        if (requestBuilder.location == null) {
            throw new IllegalStateException("No location specified");
        }
        if (requestBuilder.method == null) {
            throw new IllegalStateException("No method specified");
        }
        // A payload needs a content type on methods that allow a body. On methods that do not
        // allow one, any payload is rejected.
        if (requestBuilder.method.allowsRequestBody()) {
            if ((requestBuilder.payload != null) && (requestBuilder.requestContentType == null)) {
                throw new IllegalStateException("Cannot write " + requestBuilder.method + " data without content type");
            }
        } else if (requestBuilder.payload != null) {
            throw new IllegalStateException("Cannot write data with " + requestBuilder.method + " method");
        }
        URL url = makeURLFromBuilder(requestBuilder);
        HttpURLConnection connection;
        if (requestBuilder.proxyUrl == null) {
            connection = (HttpURLConnection)url.openConnection();
        } else {
            connection = (HttpURLConnection)url.openConnection(makeProxy(requestBuilder.proxyUrl));
        }
        if (log.isDebugEnabled()) {
            log.debug("JavaNetBuilder: Request " + requestBuilder.getLocation().toString() + ", trust store is "
                    + (requestBuilder.trustStore != null) + ", connection class is "
                    + connection.getClass().toString());
        }

        // Custom key and trust material applies only to HTTPS connections. For plain HTTP the
        // stores are ignored.
        if ((requestBuilder.trustStore != null || requestBuilder.keyStoreBuilder != null)
		&& (connection instanceof HttpsURLConnection)) {
            try {
                HttpsURLConnection httpsConn = (HttpsURLConnection) connection;

                // create key managers from the key store builder, if provided
                KeyStore.Builder clientStore = requestBuilder.keyStoreBuilder;
		KeyManager[] kms = null;
		if (clientStore != null) {
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		    KeyStore ks = clientStore.getKeyStore();
		    KeyStore.ProtectionParameter protection = clientStore.getProtectionParameter("");
		    
		    // Only password protection is handled. Any other protection type ends in a
		    // KeyStoreException, which is rethrown below as an IOException.
		    if (!(protection instanceof KeyStore.PasswordProtection)) {
                        throw new KeyStoreException("Cannot retrieve protection password");
                    }
		    KeyStore.PasswordProtection passwordProtection = (KeyStore.PasswordProtection) protection;
                    char[] password = passwordProtection.getPassword();
		    kmf.init(ks, password);
		    kms = kmf.getKeyManagers();
		}

		// create trust managers from the trust store, if provided
                KeyStore trustStore = requestBuilder.trustStore;
		TrustManager[] tms = null;
		if (trustStore != null) {
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    tmf.init(trustStore);
		    tms = tmf.getTrustManagers();
		}

		// A null key or trust manager array makes SSLContext use the installed default for that
		// side, so either store may be given alone.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kms, tms, null);
		SSLSocketFactory sslSF = sslContext.getSocketFactory();
                // The factory is set on this connection only and leaves the HttpsURLConnection
                // default untouched.
                httpsConn.setSSLSocketFactory(sslSF);
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException
		     | UnrecoverableKeyException e) {
                // Checked security exceptions become IOException so callers handle one exception
                // type. The message keeps the original exception class name.
                throw new IOException(e.getClass().toString() + ": " + e.getMessage(), e);
            }
        }
        
        // A negative timeout leaves the connection's default in place. Zero is passed through, and
        // HttpURLConnection treats it as no timeout.
        if (requestBuilder.connectTimeout >= 0) {
            connection.setConnectTimeout(requestBuilder.connectTimeout);
        }
        if (requestBuilder.readTimeout >= 0) {
            connection.setReadTimeout(requestBuilder.readTimeout);
        }
        connection.setDoInput(true);
        if (requestBuilder.payload != null) {
            connection.setDoOutput(true);
        }
        connection.setUseCaches(false);

        switch (requestBuilder.method) {
            case GET:
            case POST:
            case PUT:
            case DELETE:
            case OPTIONS:
            case HEAD:
                connection.setRequestMethod(requestBuilder.method.toString());
                break;
            // HttpURLConnection.setRequestMethod rejects methods outside its fixed set, so PATCH
            // and LIST go out as POST. The real method is carried in the override header, and the
            // server must honour that header.
            case PATCH:
            case LIST:
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", requestBuilder.method.toString());
                break;
            // This branch throws for any method constant not listed above.
            default:
                throw new UnsupportedOperationException("Unknown request type: " + requestBuilder.method);
        }

        if (requestBuilder.userAgent != null) {
            connection.setRequestProperty("User-Agent", requestBuilder.userAgent);
        }
        // Headers are applied in list order, and setRequestProperty replaces an earlier value of
        // the same name, so the last one wins. A Content-Type header is dropped for methods that
        // do not allow a body.
        for (int i = 0; i < requestBuilder.requestParams.size(); i++) {
            HttpClientRequestBuilder.HttpHeader httpHeader = requestBuilder.requestParams.get(i);
            if (!"Content-Type".equals(httpHeader.name) || requestBuilder.method.allowsRequestBody()) {
                connection.setRequestProperty(httpHeader.name, httpHeader.value);
            }
        }

        // getOutputStream connects the request, so the payload must be written after every request
        // property has been set.
        if (requestBuilder.payload != null) {
            OutputStream outStream = connection.getOutputStream();
            StreamUtils.copyStream(new ByteArrayInputStream(requestBuilder.payload), outStream);
        }

        // The event records the final URL with its query parameters. It is logged after the
        // payload is written and before any response is read.
        InstrumentationContext.log(new HttpRequestPreparedEvent(requestBuilder.method.name(),
                                                                url.toExternalForm(),
                                                                requestBuilder.payload));
        return connection;
    }

    /**
     * Returns a HttpResponse implementation from the current HttpClientRequestBuilder
     * built HttpURLConnection implementation
     * @param requestBuilder the HTTP request builder object to parse the HTTP request from
     * @return an HttpResponse object corresponding to the input parameter requestbuilder HTTP request
     */
    public static HttpResponse buildResponse(HttpClientRequestBuilder requestBuilder) throws IOException {
        // The response wrapper defers reading the status and body until the first accessor is
        // called.
        JavaNetHttpResponse response = new JavaNetHttpResponse(buildRequest(requestBuilder), requestBuilder.method);
        return response;
    }
}
