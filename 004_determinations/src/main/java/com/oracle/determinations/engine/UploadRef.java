package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * <p>
 * UploadRef represents a reference to an uploaded file. It exposes information about the uploaded file in a
 * lightweight data structure to avoid the transferral of the entire file contents.
 * </p>
 *
 */
public interface UploadRef extends Serializable {

    /**
     * <p>
     * Returns the statically unique identifier of this file.
     * </p>
     *
     * @return The statically unique identifier of this file.
     */
    public String getId();

    /**
     * <p>
     * Returns the name of this file.
     * </p>
     *
     * @return The name of this file.
     */
    public String getFileName();

    /**
     * <p>
     * Returns the file extension of the uploaded file. If file extension could not be determined, then empty string is
     * returned. The extension is returned in lowercase and without the '.' character.
     * </p>
     *
     * @return The file extension of this file or an empty string if file extension could not be determined.
     */
    public String getFileExtension();
}
