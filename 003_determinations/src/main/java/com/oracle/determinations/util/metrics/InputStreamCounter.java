package com.oracle.determinations.util.metrics;

import com.oracle.determinations.util.io.ObservableInputStream;

/**
 * InputStreamCounter counts the number of bytes that pass through an ObservableInputStream.
 */
public class InputStreamCounter implements ObservableInputStream.Observer {

    /**
     * Kept as an int. Adding a long skip count with += narrows the result back to int.
     */
    int bytesRead = 0;

    /**
     * Simple getter method for amount of bytes read
     * @return amount of bytes read
     */
    public int getBytesRead() {
        return bytesRead;
    }

    /**
     * When a byte is read, increment the number of bytes read
     * @param b which byte was read
     */
    @Override
    public void onByteRead(int b) {
        bytesRead++;
    }

    /**
     * When a block of bytes is read, add the number of bytes actually read
     * @param buffer the buffer that was read into
     * @param off the offset in the buffer
     * @param len the requested length
     * @param bytesRead the number of bytes actually read
     */
    @Override
    public void onBytesRead(byte[] buffer, int off, int len, int bytesRead) {
        // Adds the count actually read, not len: a 100-byte request that returns 10 adds 10.
        this.bytesRead += bytesRead;
    }

    /**
     * Increment the number of bytes that passed through the stream by the number skipped.
     * The running total is kept as an int.
     * @param bytesRead the number of bytes skipped
     */
    @Override
    public void onBytesSkipped(long bytesRead) {
        // Skipped bytes count as having passed through the stream.
        this.bytesRead += bytesRead;
    }

}
