/*
 * Stores uploads in one of two ways. Without an enabled FileStore, it wraps them in an in-memory
 * UploadRefLocal. When a FileStore is given and enabled, it serializes them into the store and
 * returns an UploadRefFileStore. getFile reverses either path, choosing by the reference's class.
 * Files added or fetched through the store are kept in a map keyed by the store reference. Repeat
 * adds therefore skip the upload, and repeat reads skip the fetch and deserialization, until
 * clearCache empties the map.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.file.FileStore;
import com.oracle.determinations.file.FileStoreException;
import com.oracle.determinations.util.io.ByteBufferOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An UploadStorageHandler that keeps files in local references or optionally
 * in an external file store.
 */
public class UploadStorageHandlerLocal implements UploadStorageHandler {

    private static final Logger LOGGER = LogManager.getLogger(UploadStorageHandlerLocal.class);
    
    /**
     * When this is null or disabled, every added file gets a local reference.
     */
    private final FileStore fileStore;
    // Cache of files added to or retrieved from the file store, keyed by file store reference
    private final Map<String, UploadFile> fileCache = new HashMap<>();

    /**
     * Create a new UploadStorageHandler that returns local file references
     */
    public UploadStorageHandlerLocal() {
        this(null);
    }

    /**
     * Create a new UploadStorageHandler that stores files in the specified
     * fileStore if available and enabled, or otherwise returns local file references
     * @param fileStore The external FileStore to store files, or null
     */
    public UploadStorageHandlerLocal(final FileStore fileStore) {
        this.fileStore = fileStore;
    }

    /**
     * Clear the fileCache used internally by this handler.
     */
    protected void clearCache(){
        // After clearing, the next addFile of the same file uploads it again, and the next getFile
        // reads it back from the store.
        fileCache.clear();
    }

    @Override
    public UploadRef addFile(final UploadFile file) {
        if (file == null) {
            LOGGER.debug("Returning NULL reference for NULL file.");
            return null;
        }
        if (fileStore != null && fileStore.isEnabled()) {
            try {
                // The store key is the file id followed directly by the file name; for example, id
                // "a1" and name "x.pdf" give "a1x.pdf".
                final String fileStoreRef = file.getId() + file.getFileName();
                if (!fileCache.containsKey(fileStoreRef)) {
                    // Only add the file to the store if it is not already cached
                    LOGGER.debug("Adding file to file store");
                    final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
                    // The file is written with Java object serialization, which produces the bytes
                    // that getFile reads back with ObjectInputStream.
                    final ObjectOutputStream oos = new ObjectOutputStream(bbos);
                    oos.writeObject(file);
                    oos.close();
                    if (!fileStore.addFile(fileStoreRef, bbos.toByteArray())) {
                        // This exception is thrown inside the try, so the general catch below
                        // wraps it in a RuntimeException. The file is cached only after the store
                        // confirms, so a failed add is attempted again on the next call.
                        throw new Exception("Upload was not confirmed by file service.");
                    }
                    LOGGER.debug("File added to store successfully: fileStoreRef=" + fileStoreRef);
                    fileCache.put(fileStoreRef, file);
                }
                return new UploadRefFileStore(file, fileStoreRef);
            } catch (final FileStoreException ex) {
                // Pass through FileStore exceptions unwrapped
                throw ex;
            } catch (final Throwable ex) {
                // Any other failure, including a serialization error, is wrapped with an upload
                // message.
                throw new RuntimeException("Error when uploading file to file service.", ex);
            }
        }
        // Wrap the local file as it
        // is not being stored externally
        LOGGER.debug("Returning local reference as file store is not available.");
        return new UploadRefLocal(file);
    }

    @Override
    public UploadFile getFile(final UploadRef ref) {
        if (ref == null) {
            LOGGER.debug("Returning NULL file for NULL reference.");
            return null;
        }
        if (ref instanceof UploadRefLocal) {
            LOGGER.debug("Returning file from local reference");
            return ((UploadRefLocal) ref).getFile();
        } else if (ref instanceof UploadRefFileStore) {
            final String fileStoreRef = ((UploadRefFileStore) ref).getFileStoreRef();
            // A cache hit returns the same object that was added or last read, without contacting
            // the store.
            if (fileCache.containsKey(fileStoreRef)) {
                LOGGER.debug("Returning stored file from local cache.");
                return fileCache.get(fileStoreRef);
            } else if (fileStore != null && fileStore.isEnabled()) {
                try {
                    LOGGER.debug("Retrieving file from file store");
                    final byte[] data = fileStore.getFile(fileStoreRef);
                    if (data == null) {
                        // Missing data is not returned as null; the catch below wraps this
                        // exception in a RuntimeException.
                        throw new Exception("No data retrieved from file store");
                    }
                    final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
                    final UploadFile file = (UploadFile) ois.readObject();
                    fileCache.put(fileStoreRef, file);
                    LOGGER.debug("File retrieved from store successfully.");
                    return file;
                } catch (final FileStoreException ex) {
                    // Pass through FileStore exceptions unwrapped
                    throw ex;
                } catch (final Throwable ex) {
                    throw new RuntimeException("Error when retrieving file from file service.", ex);
                }
            }
            // Reached when the reference is not cached and the store is null or disabled.
            throw new RuntimeException("Cannot resolve stored file reference as file store is unavailable.");
        } else {
            throw new RuntimeException("Cannot resolve unsupported upload reference class: " + ref.getClass().getName());
        }
    }
}
