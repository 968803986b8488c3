/*
 * Wraps one executed Apache HTTP call behind the HttpResponse interface. The constructor runs the
 * request, keeps the status line, reads the whole body into memory and logs a received-response
 * event. Later reads come from that byte copy, so getInputStream can be called repeatedly and each
 * stream starts from the beginning. Headers are read from the live response object, which close
 * releases together with the client.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.http.instrumentation.HttpResponseReceivedEvent;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Apache HTTP Client response implementation
 */
final class ApacheHttpResponse implements HttpResponse {
    /**
     * Closed together with the response, since buildResponse creates a new client for each call.
     */
    private final CloseableHttpClient httpClient;
    private final HttpMethod requestMethod;
    private CloseableHttpResponse httpResponse;
    private StatusLine statusLine;
    private byte[] payload;
    
    public ApacheHttpResponse(CloseableHttpClient client, HttpRequestBase request, HttpMethod requestMethod) throws IOException {
        this.httpClient = client;
        this.requestMethod = requestMethod;
        // Creating this object sends the request, and buildResponse's abort timer depends on that.
        httpResponse= client.execute(request);
        
        statusLine = httpResponse.getStatusLine();
        
        HttpEntity entity = httpResponse.getEntity();
        // A response without an entity leaves payload null, and getInputStream then returns null.
        payload = (entity != null ? StreamUtils.readAll(entity.getContent()) : null);
        
        InstrumentationContext.log(new HttpResponseReceivedEvent(statusLine.getStatusCode(),
                statusLine.getReasonPhrase(), payload));
    }
    
    @Override
    public HttpMethod getRequestMethod() {
        return requestMethod;
    }
    
    @Override
    public int getResponseCode() {
        return statusLine.getStatusCode();
    }
    
    @Override
    public String getResponseMessage() {
        return statusLine.getReasonPhrase();
    }
    
    @Override
    public String getHeader(String name) throws IOException {
        Header header = httpResponse.getFirstHeader(name);
        return (header == null) ? null : header.getValue();
    }
    
    @Override
    public List<String> getHeaders(String name) throws IOException {
        Header[] headers = httpResponse.getHeaders(name);
        
        // Missing headers give an empty list, never null; present ones come back in response order
        // in a read-only list.
        if (headers == null || headers.length == 0)
            return Collections.emptyList();
        
        List<String> vals = new ArrayList<String>(headers.length);
        for (int i = 0; i < headers.length; i++) {
            vals.add(headers[i].getValue());
        }
        return Collections.unmodifiableList(vals);
    }
    
    @Override
    public InputStream getInputStream() {
        return payload != null ? new ByteArrayInputStream(payload) : null;
    }
    
    @Override
    public InputStream getDecompressedInputStream() throws IOException {
        InputStream orig = getInputStream();
        // The decoding is chosen from the first Content-Encoding header: gzip and deflate are
        // unwrapped, and any other or absent encoding returns the raw bytes.
        if (orig != null) {
            String enc = getHeader("Content-Encoding");
            if ("gzip".equalsIgnoreCase(enc)) {
                return new GZIPInputStream(orig);
            } else if ("deflate".equalsIgnoreCase(enc)) {
                // The data is expected as DEFLATE wrapped in a zlib header and checksum.
                return new InflaterInputStream(orig, new Inflater());
            }
        }
        return orig;
    }
    
    @Override
    public void close() throws IOException {
        // Setting the response to null makes a second close a no-op, so the client is closed at
        // most once.
        if (httpResponse != null) {
            httpResponse.close();
            httpClient.close();
            httpResponse = null;
        }
    }
}
