package com.oracle.determinations.antivirus.clamav;

import com.oracle.determinations.antivirus.ScanResponse;
import com.oracle.determinations.antivirus.VirusScanner;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An implementation of the antivirus scanner based on ClamAV.
 */
public final class ClamAVScanner implements VirusScanner {
    /**
     * The timeout in milliseconds used for socket clients and for shutting down the executor.
     */
    private static final int TIMEOUT = 30000;
    /**
     * The log4j logger for this plugin.
     */
    private static final Logger log = LogManager.getLogger(ClamAVScanner.class);

    /**
     * An executor for managing async calls to the scanner.
     */
    private ExecutorService executor;
    /**
     * A reference to a backing client.
     */
    private volatile ClamAVClient client = null;

    /**
     * A default constructor that uses no particular contact point for the ClamAV utilities, although that can be passed
     * through {@link #updateServiceLocation(String)}.
     */
    public ClamAVScanner() {
    }

    /**
     * Creates a new instance of the ClamAV scanner, using the given location of the ClamAV service.
     * 
     * @param serviceLocation
     *            the location of the ClamAV utilities service.
     */
    public ClamAVScanner(final String serviceLocation) {
        // A null location leaves the client null, so the scanner stays disabled until
        // updateServiceLocation is given a location.
        this.client = createClientForLocation(serviceLocation);
    }

    @Override
    public void updateServiceLocation(final String serviceLocation) {
        // Callables already submitted keep the client they captured; only later requests use the
        // new one.
        this.client = createClientForLocation(serviceLocation);
    }

    /**
     * Creates a client for appropriate location.
     * 
     * @param serviceLocation
     *            the location of the ClamAV utilities service.
     * @return the client.
     */
    private static ClamAVClient createClientForLocation(final String serviceLocation) {
        if (serviceLocation == null) {
            return null;
        }
        // A leading "/" selects the local binary. Any other string goes to the socket client, with
        // the 30000 ms timeout.
        if (serviceLocation.startsWith("/")) {
            return new ClamAVLocalClient(serviceLocation);
        }
        return new ClamAVSocketClient(serviceLocation, TIMEOUT);
    }

    /**
     * Gets the current executor used for submitting calls to the backing antivirus scanner.
     * 
     * @return the executor.
     */
    private synchronized ExecutorService getExecutor() {
        // Created lazily with 4 threads, so at most four scans run at once and the rest queue.
        // After shutdown it is never replaced: later submits are rejected, and isEnabled reports
        // false.
        ExecutorService executor = this.executor;
        if (executor == null) {
            executor = Executors.newFixedThreadPool(4);
        }
        this.executor = executor;
        return executor;
    }

    @Override
    public Future<ScanResponse> ensureCapacityAsync(final long size) {
        final ExecutorService executor = getExecutor();
        // The volatile field is read once, so a concurrent updateServiceLocation cannot change the
        // client between the null check and its use.
        final ClamAVClient client = this.client;
        if (client != null) {
            // Sends size random bytes through the scanner, e.g. 1048576 pushes 1 MiB.
            final RandomInputStream stream = new RandomInputStream(size);
            final AVStreamCallable callable = new AVStreamCallable(client, stream);
            return executor.submit(callable);
        }
        // With no client the result is null, so callers must check the Future before using it.
        return null;
    }

    @Override
    public Future<ScanResponse> scanStreamAsync(final InputStream stream) {
        return scanStreamAsync(null, stream);
    }

    @Override
    public Future<ScanResponse> scanBufferAsync(final ByteBuffer buffer) {
        return scanBufferAsync(null, buffer);
    }

    @Override
    public Future<ScanResponse> scanBufferAsync(final CountDownLatch latch, final ByteBuffer buffer) {
        final ExecutorService executor = getExecutor();
        final ClamAVClient client = this.client;
        if (client != null) {
            log.info("Calling clamd scanner on buffer");
            final AVBufferCallable callable = new AVBufferCallable(client, buffer);
            if (latch != null) {
                callable.setLatch(latch);
            }
            return executor.submit(callable);
        }
        // The latch is still counted down, so a thread waiting on it is not left blocked when no
        // scan is submitted.
        if (latch != null) {
            latch.countDown();
        }
        return null;
    }

    @Override
    public Future<ScanResponse> scanStreamAsync(final CountDownLatch latch, final InputStream stream) {
        final ExecutorService executor = getExecutor();
        final ClamAVClient client = this.client;
        if (client != null) {
            log.info("Calling clamd scanner on stream");
            final AVStreamCallable callable = new AVStreamCallable(client, stream);
            if (latch != null) {
                callable.setLatch(latch);
            }
            return executor.submit(callable);
        }
        if (latch != null) {
            latch.countDown();
        }
        return null;
    }

    @Override
    public boolean isServerAvailable() {
        if (isEnabled()) {
            try {
                return this.client.ping();
            } catch (ClamAVServiceException e) {
                log.info("ClamAV client failed to ping the server", e);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        final ExecutorService executor;
        synchronized (this) {
            executor = this.executor;
        }
        // Enabled only with a client and an executor that is absent or not shut down. An executor
        // that was never created counts as enabled.
        return (this.client != null) && ((executor == null) || !executor.isShutdown());
    }

    @Override
    public void shutdown() {
        final ExecutorService executor;
        synchronized (this) {
            executor = this.executor;
        }
        if (executor != null) {
            executor.shutdown();
            try {
                // First a graceful stop, then a forced one, each waiting up to TIMEOUT, so this
                // call can block for up to 60 seconds.
                if (!executor.awaitTermination(TIMEOUT, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(TIMEOUT, TimeUnit.MILLISECONDS)) {
                        log.error("ClamAV client executor did not terminate");
                    }
                }
            } catch (final InterruptedException ie) {
                executor.shutdownNow();
                // Restores the interrupt status that awaitTermination cleared, so the caller can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A stream of a fixed number of random bytes.
     */
    private static final class RandomInputStream extends InputStream {
        private final Random r = new Random();
        private final long maxBytes;
        private long bytes = 0;

        /**
         * Creates a new instance of this stream of random data.
         * 
         * @param bytes
         *            the number of bytes to deliver before the stream ends.
         */
        public RandomInputStream(final long bytes) {
            this.maxBytes = bytes;
        }

        @Override
        public int read() {
            // Delivers exactly maxBytes values in 0..255, then -1, e.g. maxBytes 3 gives three
            // bytes. A zero or negative size ends at once. Only the single-byte read is
            // overridden, so bulk reads go one byte at a time.
            if (bytes < maxBytes) {
                bytes++;
                return r.nextInt(256);
            }
            return -1;
        }

        @Override
        public String toString() {
            return Long.toString(bytes) + " bytes";
        }
    }
}
