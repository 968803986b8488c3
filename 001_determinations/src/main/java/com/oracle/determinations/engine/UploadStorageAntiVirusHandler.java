/*
 * Wraps another UploadStorageHandler and scans each added file for viruses before passing it on;
 * retrieval goes straight to the delegate without scanning. A file is stored only after a scan
 * reports Ok, or when no scanner is set or the scanner is disabled.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.antivirus.ScanResponse;
import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.engine.exceptions.AntiVirusThreatDetectedException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An UploadStorageHandler that adds anti-virus scanning to
 * an UploadFile before it is added via a delegate UploadStorageHandler
 *
 */
public class UploadStorageAntiVirusHandler implements UploadStorageHandler {

    private static final Logger LOGGER = LogManager.getLogger(UploadStorageAntiVirusHandler.class);

    /**
     * Upper bound, in seconds, on how long addFile waits for one scan result.
     */
    private static final long TIMEOUT_30_SEC = 30;
    
    private final VirusScanner virusScanner;
    private final UploadStorageHandler storageHandler;

    /**
     * Create a new UploadStorageAntiVirusHandler
     * @param virusScanner The VirusScanner to use to perform scanning
     * @param storageHandler The delegate UploadStorageHandler to store files
     */
    public UploadStorageAntiVirusHandler(final VirusScanner virusScanner, final UploadStorageHandler storageHandler) {
        this.virusScanner = virusScanner;
        this.storageHandler = storageHandler;
    }

    @Override
    public UploadRef addFile(final UploadFile file) {
        if (file == null) {
            // A null file returns a null reference without reaching either the scanner or the
            // delegate.
            return null;
        }
        if (virusScanner != null && virusScanner.isEnabled()) {
            LOGGER.debug("Executing anti-virus scan for file: " + file.getFileName());
            // Scan asynchronously so that a timeout can be enforced on the request
            final Future<ScanResponse> f = virusScanner.scanBufferAsync(file.getDataAsBuffer());
            try {
                // Wait at most 30 seconds for the scan result
                final ScanResponse r = f.get(TIMEOUT_30_SEC, TimeUnit.SECONDS);
                // Ok falls through to storage. Found raises AntiVirusThreatDetectedException
                // carrying the file and the response. Any other code is reported as a
                // RuntimeException with the scanner's message, so the delegate never receives the
                // file.
                switch (r.getCode()) {
                    case Ok:
                        LOGGER.debug("Anti-virus scan completed successfully.");
                        break;
                    case Found:
                        throw new AntiVirusThreatDetectedException(file, r);
                    default:
                        throw new RuntimeException("Unexpected response returned by anti-virus scan. " + r.getMessage());
                }
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                // A scan that is interrupted, fails inside the scanner or takes longer than 30
                // seconds is wrapped in a RuntimeException, and the file is not stored.
                throw new RuntimeException("Unexpected error occurred while executing anti-virus scan.", ex);
            }
        }
        LOGGER.debug("Adding file to delegate");
        return storageHandler.addFile(file);
    }

    @Override
    public UploadFile getFile(final UploadRef ref) {
        LOGGER.debug("Getting file from delegate");
        return storageHandler.getFile(ref);
    }
}
