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
 * <p>
 * The UploadStorageAntiVirusHandler "decorates" an existing UploadStorageHandler with the ability to scan file contents
 * using the provided VirusScanner.
 * </p>
 *
 */
public class UploadStorageAntiVirusHandler implements UploadStorageHandler {

    private static final Logger LOGGER = LogManager.getLogger(UploadStorageAntiVirusHandler.class);

    private static final long TIMEOUT_30_SEC = 30L;

    private final VirusScanner virusScanner;
    private final UploadStorageHandler storageHandler;

    /**
     * <p>
     * Constructs a new instance of UploadStorageAntiVirusHandler with the delegate UploadStorageHandler and the
     * VirusScanner (if available). If the scanner is null, then no scan is executed and the delegate receives the
     * request.
     * </p>
     *
     * @param virusScanner   The virus scanner instance.
     * @param storageHandler The delegate upload storage handler (cannot be null).
     */
    public UploadStorageAntiVirusHandler(VirusScanner virusScanner, UploadStorageHandler storageHandler) {
        this.virusScanner = virusScanner;
        this.storageHandler = storageHandler;
    }

    @Override
    public UploadRef addFile(UploadFile file) {
        // A null file skips both the scan and the delegate, and null is returned.
        if (file == null)
            return null;

        // With no scanner, or a disabled one, files go straight to the delegate unscanned.
        if ((virusScanner != null) && virusScanner.isEnabled()) {
            LOGGER.debug("Executing anti-virus scan for file: " + file.getFileName());
            Future<ScanResponse> f = virusScanner.scanBufferAsync(file.getDataAsBuffer());
            try {
                // Waits at most 30 seconds. A timeout, an interruption or a scanner failure is
                // rethrown as a RuntimeException, so the file never reaches the delegate.
                ScanResponse r = f.get(TIMEOUT_30_SEC, TimeUnit.SECONDS);
                switch (r.getCode()) {
                    case Ok:
                        LOGGER.debug("Anti-virus scan completed successfully.");
                        break;
                    case Found:
                        throw new AntiVirusThreatDetectedException(file, r);
                    // Any code other than Ok or Found also rejects the file.
                    default:
                        throw new RuntimeException("Unexpected response returned by anti-virus scan. " + r.getMessage());
                }
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                throw new RuntimeException("Unexpected error occurred while executing anti-virus scan.", ex);
            }
        }

        LOGGER.debug("Adding file to delegate");
        // Reached only when the scan returned Ok or no scan ran.
        return storageHandler.addFile(file);
    }

    @Override
    public UploadFile getFile(UploadRef ref) {
        LOGGER.debug("Getting file from delegate");
        // Retrieval is not scanned; files are checked only on add.
        return storageHandler.getFile(ref);
    }
}
