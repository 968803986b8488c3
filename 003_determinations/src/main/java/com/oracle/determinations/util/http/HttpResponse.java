/*
 * Read side of a sent request: the status line, the headers and the body, which is available raw
 * or with gzip or deflate removed. Each read may throw IOException. Being Closeable, it fits
 * try-with-resources, which closes it and releases the connection even when reading fails.
 */
package com.oracle.determinations.util.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Response to a request sent through {@link HttpClientRequestBuilder#build()}. Close it to release
 * the connection.
 */
public interface HttpResponse extends Closeable {

    HttpMethod getRequestMethod();

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    /**
     * @return the first value of the header, or null when it is absent
     */
    String getHeader(String name) throws IOException;

    /**
     * @return every value of the header; empty when it is absent
     */
    List<String> getHeaders(String name) throws IOException;

    /**
     * @return the body as sent, or null when the response has none
     */
    InputStream getInputStream() throws IOException;

    /**
     * @return the body with any gzip or deflate Content-Encoding removed
     */
    InputStream getDecompressedInputStream() throws IOException;
}
