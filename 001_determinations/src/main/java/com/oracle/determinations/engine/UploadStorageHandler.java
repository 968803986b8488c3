package com.oracle.determinations.engine;

/**
 * An interface for adding and retrieving files.
 */
public interface UploadStorageHandler {

    /**
     * Adds the file to the handler
     * @param file The UploadFile to add
     * @return A reference to the file
     */
    UploadRef addFile(UploadFile file);

    /**
     * Get a file by the reference
     * @param ref The reference to the file
     * @return The actual file
     */
    UploadFile getFile(UploadRef ref);

}
