package com.oracle.determinations.antivirus.clamav;

import com.oracle.determinations.antivirus.ScanResponse;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Wraps an antivirus scanner returning a possibly null instance of {@link ScanResponse} and supports
 * the ability to notify a latch when it finishes.
 */
final class AVBufferCallable implements Callable<ScanResponse> {
    private final ClamAVClient client;
    private final ByteBuffer buffer;
    /**
     * Neither final nor volatile: setLatch must run before the callable is submitted, so that the
     * executor's hand-off makes the latch visible to the worker thread.
     */
    private CountDownLatch latch;

    public AVBufferCallable(final ClamAVClient client, final ByteBuffer buffer) {
        this.client = Objects.requireNonNull(client);
        // The duplicate shares content but has its own position, so rewinding it leaves the
        // caller's buffer untouched. The scan covers index 0 up to the caller's limit, whatever
        // the caller's position was.
        this.buffer = buffer.duplicate();
        this.buffer.rewind();
    }

    @Override
    public ScanResponse call() throws Exception {
        try {
            return this.client.stream(this.buffer);
        } finally {
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    /**
     * Sets a countdown latch in case the caller needs to be notified.
     *
     * @param latch
     *            the countdown latch.
     */
    public void setLatch(final CountDownLatch latch) {
        this.latch = latch;
    }
}
