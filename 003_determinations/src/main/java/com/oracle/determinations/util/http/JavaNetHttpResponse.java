/*
 * Adapts an HttpURLConnection, as returned by JavaNetClientBuilder.buildRequest, to the
 * HttpResponse interface. Each call that reads response data goes through an inner wrapper. On
 * first use, the wrapper fetches the status code and message, reads the whole body into memory and
 * logs one HttpResponseReceivedEvent. Later calls reuse those stored values. Header lookups also
 * trigger the fetch, so the event is logged before any response data is handed out.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.http.instrumentation.HttpResponseReceivedEvent;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Internal HttpClient's implementation of HttpResponse for our client, backed by a
 * java.net.HttpURLConnection.
 */
final class JavaNetHttpResponse implements HttpResponse {

    /**
     * All response access goes through this wrapper rather than the raw connection, so no getter
     * can skip the buffering and the instrumentation event.
     */
    private final HttpURLConnectionInstrumentationWrapper connection;
    private final HttpMethod requestMethod;

    public JavaNetHttpResponse(HttpURLConnection connection, HttpMethod requestMethod) {
        this.connection = new HttpURLConnectionInstrumentationWrapper(connection);
        this.requestMethod = requestMethod;
    }

    @Override
    public HttpMethod getRequestMethod() {
        return requestMethod;
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public InputStream getDecompressedInputStream() throws IOException {
        // The body comes from the buffered copy, so any decompressing stream wraps an in-memory
        // stream; if no body was stored, null is returned unchanged.
        InputStream orig = getInputStream();
        if (orig != null) {
            String enc = getHeader("Content-Encoding");
            // Content-Encoding values are compared ignoring case, so "GZIP" also matches; any
            // other or missing encoding falls through and the stream is returned as is.
            if ("gzip".equalsIgnoreCase(enc)) {
                return new GZIPInputStream(orig);
            } else if ("deflate".equalsIgnoreCase(enc)) {
                // The Inflater is created in zlib mode, which expects deflate data wrapped in a
                // zlib header.
                return new InflaterInputStream(orig, new Inflater());
            }
        }
        return orig;
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public String getHeader(String name) throws IOException {
        return connection.getHeaderField(name);
    }

    @Override
    public List<String> getHeaders(String name) throws IOException {
        Map<String, List<String>> headers = connection.getHeaderFields();
        // Header names match case-insensitively. A missing header gives an empty list rather than null.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return Collections.<String>emptyList();
    }

    @Override
    public void close() {
        // Only the connection is released; a body already buffered by the wrapper stays held in
        // this object.
        connection.disconnect();
    }

    /**
     * Utility methods that transparently instrument the HTTP client, writing HttpResponseReceived
     * events. This is only intended to be used in the context of this class.
     */
    private class HttpURLConnectionInstrumentationWrapper {

        private final HttpURLConnection connection;
        /**
         * A null responseCode means the response has not been fetched yet; checkExecuted sets all
         * three fields together and nothing changes them afterwards.
         */
        private Integer responseCode = null;
        private String responseMessage = null;
        private byte[] payload = null;

        private HttpURLConnectionInstrumentationWrapper(HttpURLConnection connection) {
            this.connection = connection;
        }

        private void checkExecuted() throws IOException {
            if (responseCode == null) {
                // Read and immediately store output. We need to read the entire payload
                // so that we can produce an instrumentation event.
                responseCode = connection.getResponseCode();
                responseMessage = connection.getResponseMessage();
                // For codes of 400 or above the body is read from the error stream, because
                // HttpURLConnection.getInputStream throws for those; a 404 page is thus still
                // captured and served by getInputStream.
                payload = StreamUtils.readAll(responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream());

                // Because of the null guard above, this is logged once per response, after the
                // full body has been read.
                InstrumentationContext.log(new HttpResponseReceivedEvent(responseCode, responseMessage, payload));
            }
        }

        private int getResponseCode() throws IOException {
            checkExecuted();
            return responseCode;
        }

        private String getResponseMessage() throws IOException {
            checkExecuted();
            return responseMessage;
        }

        private InputStream getInputStream() throws IOException {
            checkExecuted();
            // Each call returns a new stream starting at the first byte, so callers can read the
            // body repeatedly; null only when no payload was stored.
            return payload != null ? new ByteArrayInputStream(payload) : null;
        }

        private Map<String, List<String>> getHeaderFields() throws IOException {
            checkExecuted();
            return connection.getHeaderFields();
        }

        private String getHeaderField(String fieldName) throws IOException {
            checkExecuted();
            return connection.getHeaderField(fieldName);
        }

        private void disconnect() {
            connection.disconnect();
        }
    }
}
