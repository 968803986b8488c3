package com.oracle.determinations.file;

/**
 * Interface for a file store.
 * 
 */
public interface FileStore {

    /**
     * Returns {@code true} if the file store is enabled.
     *
     * @return    {@code true} if the file store is enabled.
     */
    boolean isEnabled();

    /**
     * Adds a file to the file store.
     *
     * @param fileName    the name of the file to be added to the file store.
     * @param data        the file content as a byte array.
     * @return            {@code true} if the file was successfully added to the file store, or {@code false} if it was not added or the file store is
     *                    not enabled.
     *
     * @throws IllegalArgumentException        if {@code fileName} is {@code null} or empty, or if {@code data} is {@code null}.
     * @throws FileStoreException              if the file could not be added due to an error.
     */
    boolean addFile(String fileName, byte[] data);

    /**
     * Returns the content of a file from the file store.
     * 
     * @param fileName    the name of the file to retrieve from the file store.
     * @return            the content of the file as a byte array, or {@code null} if the file store is not enabled or if the file does not exist.
     *
     * @throws IllegalArgumentException        if {@code fileName} is {@code null} or empty.
     * @throws FileStoreException              if the file could not be retrieved due to an error.
     */
    byte[] getFile(String fileName);
}
