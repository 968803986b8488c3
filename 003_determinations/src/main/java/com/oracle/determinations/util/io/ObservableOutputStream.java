/*
 * Wraps an OutputStream so that every successful write is also reported to a fixed list of
 * observers. Each write method forwards to the wrapped stream first and only then notifies, so
 * when the target throws an IOException, no observer hears about those bytes. flush and close are
 * forwarded without any notification.
 */
package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream implementation that proxies an existing OutputStream instance, forwarding
 * writes, flush() and close() to the proxied stream. Writes trigger observer callbacks that are
 * provided to the constructor, once the proxied write has returned.
 * <p>
 * This utility is useful for observing properties of the data travelling through an
 * OutputStream without having to modify those producing/consuming the data.
 */
public class ObservableOutputStream extends OutputStream {

    private final OutputStream outputStream;
    /**
     * Observers are called in the order given. With none, the stream is a plain pass-through.
     */
    private final Observer[] observers;

    public ObservableOutputStream(OutputStream outputStream, Observer... observers) {
        this.outputStream = outputStream;
        this.observers = observers;
    }

    /**
     * Protected so ObservableServletOutputStream can report its print results.
     */
    protected void onByteWritten(int byteWritten) {
        for (Observer observer : this.observers) {
            observer.onByteWritten(byteWritten);
        }
    }

    /**
     * Zero-length writes are not reported, so write(b, 5, 0) still reaches the target stream but
     * no observer sees an empty range.
     */
    protected void onBytesWritten(byte[] byteBuffer, int offset, int length) {
        if (length > 0) {
            for (Observer observer : this.observers) {
                observer.onBytesWritten(byteBuffer, offset, length);
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        this.outputStream.write(b);
        // Observers receive the int exactly as passed, including the upper 24 bits that
        // OutputStream.write(int) ignores.
        onByteWritten(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.outputStream.write(b);
        // Observers get offset 0 and the full array length, so one call reports the whole array.
        onBytesWritten(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.outputStream.write(b, off, len);
        // The offset and length pass through unchanged, so observers must read from b starting at
        // off, not at index 0.
        onBytesWritten(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        this.outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        this.outputStream.close();
    }

    /**
     * An observer that is provided to an ObservableOutputStream. The onByteWritten() and
     * onBytesWritten() methods are invoked for write operations.
     */
    public interface Observer {

        /**
         * Called when a byte has been written to the output stream.
         *
         * @param byteWritten the byte-as-an-integer that was written
         */
        void onByteWritten(int byteWritten);

        /**
         * Called when bytes have been written to the output stream.
         *
         * @param byteBuffer the byte buffer that was written from
         * @param offset     the starting offset in the byte buffer
         * @param length     the number of bytes written
         */
        void onBytesWritten(byte[] byteBuffer, int offset, int length);
    }
}
