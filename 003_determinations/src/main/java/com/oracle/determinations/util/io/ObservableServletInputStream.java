/*
 * Wraps a ServletInputStream so that each read and skip is reported to the given observers through
 * an ObservableInputStream built over the same stream. The servlet-only readLine is called on the
 * raw stream and reported by hand. Both fields point at one underlying stream, so they share one
 * read position.
 */
package com.oracle.determinations.util.io;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * A ServletInputStream implementation that proxies an existing ServletInputStream instances,
 * forwarding all method calls to the proxied stream. Each method will trigger
 * observer callbacks that are provided to the constructor.
 */
public class ObservableServletInputStream extends ServletInputStream {

    private final ServletInputStream servletInputStream;
    private final ObservableInputStream observableInputStream;

    public ObservableServletInputStream(ServletInputStream servletInputStream, ObservableInputStream.Observer... observers) {
        this.servletInputStream = servletInputStream;
        this.observableInputStream = new ObservableInputStream(servletInputStream, observers);

    }

    @Override
    public int read(byte[] b) throws IOException {
        return observableInputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return observableInputStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return observableInputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return observableInputStream.available();
    }

    @Override
    public void close() throws IOException {
        observableInputStream.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // ObservableInputStream ignores mark and reset and reports markSupported as false, so this
        // stream does not support marking either.
        observableInputStream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        observableInputStream.reset();
    }

    @Override
    public boolean markSupported() {
        return observableInputStream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return observableInputStream.read();
    }

    @Override
    public int readLine(byte[] b, int off, int len) throws IOException {
        // The plain wrapper has no readLine, so it is called on the servlet stream directly and
        // the result is passed to onBytesRead. That method notifies observers only when readResult
        // is above 0, so -1 at end of stream reports nothing.
        int readResult = servletInputStream.readLine(b, off, len);
        observableInputStream.onBytesRead(b, off, len, readResult);
        return readResult;
    }
}
