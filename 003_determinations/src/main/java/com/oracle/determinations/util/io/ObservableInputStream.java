package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementation that proxies an existing InputStream instance,
 * forwarding reads, skips, available() and close() to the proxied stream. Reads
 * and skips trigger observer callbacks that are provided to the constructor.
 * Marking is not supported.
 * <p>
 * This utility is useful for observing properties of the data travelling
 * through an InputStream without having to modify those producing/consuming
 * the data.
 */
public class ObservableInputStream extends InputStream {

    private final InputStream inputStream;
    /**
     * Observers are called in the order given. With none, the stream is a plain pass-through.
     */
    private final Observer[] observers;

    public ObservableInputStream(InputStream inputStream, Observer... observers) {
        this.inputStream = inputStream;
        this.observers = observers;
    }

    private void onByteRead(int byteRead) {
        // End of stream (-1) is not reported to observers.
        if (byteRead != -1) {
            for (Observer observer : observers) {
                observer.onByteRead(byteRead);
            }
        }
    }

    /**
     * This method is protected so ObservableServletInputStream can report readLine results. Only
     * positive counts are reported, and observers must use readResult, not length, to find the
     * valid bytes.
     */
    protected void onBytesRead(byte[] byteBuffer, int offset, int length, int readResult) {
        // If an observer throws, the bytes have already been consumed from the underlying stream,
        // and the caller loses that read's result.
        if (readResult > 0) {
            for (Observer observer : observers) {
                observer.onBytesRead(byteBuffer, offset, length, readResult);
            }
        }
    }

    protected void onBytesSkipped(long bytesSkipped) {
        if (bytesSkipped > 0) {
            for (Observer observer : observers) {
                observer.onBytesSkipped(bytesSkipped);
            }
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        int readResult = inputStream.read(b);
        // The length reported is the full array length, matching read(b, 0, b.length).
        onBytesRead(b, 0, b.length, readResult);
        return readResult;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int readResult = inputStream.read(b, off, len);
        onBytesRead(b, off, len, readResult);
        return readResult;
    }

    @Override
    public long skip(long n) throws IOException {
        long readResult = inputStream.skip(n);
        onBytesSkipped(readResult);
        return readResult;
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    /**
     * mark and reset are silent no-ops, and reset does not throw. markSupported returns false so
     * callers that respect the contract never rely on them.
     */
    @Override
    public void mark(int readlimit) {
        // Do nothing - unsupported.
    }

    @Override
    public void reset() {
        // Do nothing - unsupported.
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        int readResult = inputStream.read();
        onByteRead(readResult);
        return readResult;
    }

    /**
     * An observer that is provided to an ObservableInputStream. The onByteRead() and
     * onBytesRead() methods will be invoked for read operations, and the onBytesSkipped method
     * will be invoked for skipping operations.
     */
    public interface Observer {

        /**
         * Called when a byte is successfully read from the input stream.
         *
         * @param byteRead the byte-as-an-integer that was read
         */
        void onByteRead(int byteRead);

        /**
         * Called when bytes are successfully read from the input stream.
         *
         * @param byteBuffer  the byte buffer that was read into
         * @param offset      the starting offset in the byte buffer
         * @param length      the maximum number of bytes that were read
         * @param readResult  the number of bytes actually read
         */
        void onBytesRead(byte[] byteBuffer, int offset, int length, int readResult);

        /**
         * Called when bytes are successfully "skipped"
         *
         * @param bytesSkipped number of bytes actually skipped
         */
        void onBytesSkipped(long bytesSkipped);
    }
}
