package com.oracle.determinations.antivirus;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * Defines the API contract with an antivirus scanner plug-in.
 */
public interface VirusScanner {
    /**
     * Returns <code>true</code> if a connection can be established with the virus scan server.
     * This method returns false whenever
     * {@link com.oracle.determinations.antivirus.clamav.ClamAVScanner#isEnabled()} does.
     * 
     * @return true if a connection can successfully be established with the virus scan server.
     */
    boolean isServerAvailable();

    /**
     * Tells whether the current instance has a backing client and has not been shut down.
     * <p/>
     * This should be checked before making any request against a scanner instance.
     *
     * @return <code>true</code> if the scanner is ready to receive requests, otherwise
     * <code>false</code>.
     */
    boolean isEnabled();

    /**
     * Updates the scanner with a new location of an antivirus service.
     * <p/>
     * The backing client for this may use various service endpoints.
     * <ul>
     * <li>If <code>location</code> starts with <code>/</code>, it is interpreted as the location
     * of a system binary into which the content to scan is piped;</li>
     * <li>For example, <code>updateServiceLocation("/usr/bin/clamdscan")</code> creates a client
     * that runs <code>/usr/bin/clamdscan -</code>.</li>
     * </ul>
     * 
     * @param location
     *            the location of the antivirus system.
     */
    void updateServiceLocation(String location);

    /**
     * Asynchronously scans the given number of random bytes.
     * 
     * @param size
     *            the number of random bytes to scan.
     * @return a {@link Future} representing the pending result of the scanning operation.
     */
    Future<ScanResponse> ensureCapacityAsync(long size);

    /**
     * Asynchronously scans a stream.
     * 
     * @param stream
     *            the {@link InputStream} from which the content will be read.
     * @param latch
     *            an external countdown latch.
     * @return a {@link Future} representing the pending result of the scanning operation.
     */
    Future<ScanResponse> scanStreamAsync(CountDownLatch latch, InputStream stream);

    /**
     * Asynchronously scans a {@link ByteBuffer}.
     * 
     * @param buffer
     *            the {@link ByteBuffer} whose content will be scanned.
     * @param latch
     *            an external countdown latch.
     * @return a {@link Future} representing the pending result of the scanning operation.
     */
    Future<ScanResponse> scanBufferAsync(CountDownLatch latch, ByteBuffer buffer);

    /**
     * Asynchronously scans a stream.
     * 
     * @param stream
     *            the {@link InputStream} from which the content will be read.
     * @return a {@link Future} representing the pending result of the scanning operation.
     */
    Future<ScanResponse> scanStreamAsync(InputStream stream);

    /**
     * Asynchronously scans a {@link ByteBuffer}.
     * 
     * @param buffer
     *            the {@link ByteBuffer} whose content will be scanned.
     * @return a {@link Future} representing the pending result of the scanning operation.
     */
    Future<ScanResponse> scanBufferAsync(ByteBuffer buffer);

    /**
     * Shuts down the current scanner instance, allowing for ongoing operations to complete first.
     */
    void shutdown();
}
