package com.oracle.determinations.engine;

/**
 * <p>
 * The UploadStorageHandler defines the model for handling storage and retrieval of file data.
 * </p>
 *
 */
public interface UploadStorageHandler {

    /**
     * <p>
     * Adds the file to the storage and returns a reference that can be used to retrieve the file later.
     * </p>
     *
     * @param file The file that is uploaded.
     *
     * @return A reference to this file.
     */
    public UploadRef addFile(UploadFile file);

    /**
     * <p>
     * Returns the file associated with the specified reference, if available.
     * </p>
     *
     * @param ref The reference to the file.
     *
     * @return The file associated with the specified reference.
     */
    public UploadFile getFile(UploadRef ref);
}
