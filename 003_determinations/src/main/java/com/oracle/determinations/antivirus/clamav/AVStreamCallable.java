package com.oracle.determinations.antivirus.clamav;

import com.oracle.determinations.antivirus.ScanResponse;

import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Wraps an antivirus scanner returning a possibly null instance of {@link ScanResponse} and supports
 * the ability to notify a latch when it finishes.
 */
final class AVStreamCallable implements Callable<ScanResponse> {
    private final ClamAVClient client;
    private final InputStream stream;
    /**
     * Neither final nor volatile: setLatch must run before submission, so that the executor's
     * hand-off publishes it to the worker thread.
     */
    private CountDownLatch latch;

    public AVStreamCallable(final ClamAVClient client, final InputStream stream) {
        this.client = Objects.requireNonNull(client);
        // A null stream fails here, in the submitting thread, rather than later inside the
        // executor.
        this.stream = Objects.requireNonNull(stream);
    }

    @Override
    public ScanResponse call() throws ClamAVServiceException {
        try {
            return this.client.stream(this.stream);
        } finally {
            // Counted down once stream returns or throws, including when it returns the
            // INTERRUPTED response.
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
