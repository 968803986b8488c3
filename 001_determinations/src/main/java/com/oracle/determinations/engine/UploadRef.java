package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * A reference object to a file.
 * The reference can be resolved to a file via the UploadStorageHandler
 * that is responsible for adding and retrieving file references
 */
public interface UploadRef extends Serializable {

    /**
     * Get the ID of the file's identifier
     * @return The file's ID
     */
    String getId();

    /**
     * Get the original file name
     * @return The original filename
     */
    String getFileName();

    /**
     * Get the extension of the file based on the original file name
     * @return The extension of the original filename
     */
    String getFileExtension();

}
