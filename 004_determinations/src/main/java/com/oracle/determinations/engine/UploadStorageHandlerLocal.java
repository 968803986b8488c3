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
 * <p>
 * The UploadStorageHandlerLocal defines the default implementation of the upload storage handler that keeps the uploaded
 * files as local references. Optionally, the uploaded files can be saved in a file store.
 * </p>
 *
 */
public class UploadStorageHandlerLocal implements UploadStorageHandler {

    private static final Logger LOGGER = LogManager.getLogger(UploadStorageHandlerLocal.class);

    private final FileStore fileStore;
    /**
     * Keyed by file store reference. Only getFile fills this cache, and addFile skips uploading
     * any key already present in it.
     */
    private final Map<String, UploadFile> fileCache = new HashMap<String, UploadFile>();

    /**
     * <p>
     * Constructs a new instance of UploadStorageHandlerLocal with no file store.
     * </p>
     */
    public UploadStorageHandlerLocal() {
        this(null);
    }

    /**
     * <p>
     * Constructs a new instance of UploadStorageHandlerLocal with the optional file store. The file store may be null.
     * </p>
     *
     * @param fileStore The file store
     */
    public UploadStorageHandlerLocal(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    /**
     * <p>
     * Resets the local cache of files retrieved from the file store.
     * </p>
     */
    protected void clearCache() {
        fileCache.clear();
    }

    /**
     * <p>
     * Registers a reference to the specified file and returns a serializable UploadRef that can be used to transfer the
     * file reference. If the file store is enabled, then the file is also stored there.
     * </p>
     */
    @Override
    public UploadRef addFile(UploadFile file) {
        if (file == null) {
            LOGGER.debug("Returning NULL reference for NULL file.");
            return null;
        }

        // Without an enabled file store, the file is held in memory by an UploadRefLocal.
        if ((fileStore == null) || (!fileStore.isEnabled())) {
            LOGGER.debug("Returning local reference as file store is not available.");
            return new UploadRefLocal(file);
        } else {
            try {
                // The store key is the id followed by the file name, e.g. id "x" and "a.pdf" give
                // "xa.pdf". The random id keeps keys apart for files with equal names.
                String fileStoreRef = file.getId() + file.getFileName();
                if (!fileCache.containsKey(fileStoreRef)) {
                    LOGGER.debug("Adding file to file store");
                    ByteBufferOutputStream bbos = new ByteBufferOutputStream();
                    // The whole UploadFile, contents included, is Java-serialized, so its
                    // serialVersionUID must match when getFile reads it back.
                    ObjectOutputStream oos = new ObjectOutputStream(bbos);
                    oos.writeObject(file);
                    oos.close();
                    // A false result counts as a failure and surfaces as a RuntimeException from
                    // the catch below.
                    if (!fileStore.addFile(fileStoreRef, bbos.toByteArray(), true)) {
                        throw new Exception("Upload was not confirmed by file service.");
                    }
                    LOGGER.debug("File added to store successfully: fileStoreRef=" + fileStoreRef);
                }
                return new UploadRefFileStore(file, fileStoreRef);
            } catch (FileStoreException ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new RuntimeException("Error when uploading file to file service.", ex);
            }
        }
    }

    /**
     * <p>
     * Returns the file referred to by the specified reference. If the UploadRef is a direct reference to a local file
     * then the file data is simply returned. If the reference refers to a file in a file store, then the handler will
     * first attempt to retrieve the file from the local cache. If the file is not present in the cache, then the file
     * store will be called to retrieve the file. If the file store is unavailable, then an exception will be thrown.
     * </p>
     */
    @Override
    public UploadFile getFile(UploadRef ref) {
        if (ref == null) {
            LOGGER.debug("Returning NULL file for NULL reference.");
            return null;
        }

        if (ref instanceof UploadRefLocal) {
            // Local file - return
            LOGGER.debug("Returning file from local reference");
            return ((UploadRefLocal) ref).getFile();
        }

        if (!(ref instanceof UploadRefFileStore))
            throw new RuntimeException("Cannot resolve unsupported upload reference class: " + ref.getClass().getName());

        final String fileStoreRef = ((UploadRefFileStore) ref).getFileStoreRef();

        // The cache is checked before store availability, so a cached file still resolves after
        // the store is disabled.
        if (fileCache.containsKey(fileStoreRef)) {
            // Local cache
            LOGGER.debug("Returning stored file from local cache.");
            return fileCache.get(fileStoreRef);
        }

        if ((fileStore == null) || (!fileStore.isEnabled()))
            throw new RuntimeException("Cannot resolve stored file reference as file store is unavailable.");
        else {
            try {
                LOGGER.debug("Retrieving file from file store");
                byte[] data = fileStore.getFile(fileStoreRef);
                // A missing entry is reported as a wrapped RuntimeException, not as a null file.
                if (data == null)
                    throw new Exception("No data retrieved from file store");
                else {
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
                    UploadFile file = (UploadFile) ois.readObject();
                    // Later lookups of this key skip the store and the deserialization until
                    // clearCache runs.
                    fileCache.put(fileStoreRef, file);
                    LOGGER.debug("File retrieved from store successfully.");
                    return file;
                }
            } catch (FileStoreException ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new RuntimeException("Error when retrieving file from file service.", ex);
            }
        }
    }
}
