/*
 * Reference to an upload kept in an external file store. The file's id, name and extension are
 * copied at construction, and fileStoreRef is the key used to fetch the stored bytes again.
 */
package com.oracle.determinations.engine;

/**
 * An UploadRef that references an UploadFile in some form of
 * external repository.
 */
public class UploadRefFileStore implements UploadRef {

    private final String id;
    private final String fileName;
    private final String fileExtension;
    /**
     * Key under which UploadStorageHandlerLocal stores and caches the file; that handler builds it
     * as the file id followed by the file name.
     */
    private final String fileStoreRef;

    /**
     * Create a new FileStore reference from an file
     * @param file The file to create a reference to
     * @param fileStoreRef The fileStore ref of the file
     */
    public UploadRefFileStore(final UploadFile file, final String fileStoreRef) {
        this.id = file.getId();
        this.fileName = file.getFileName();
        this.fileExtension = file.getFileExtension();
        this.fileStoreRef = fileStoreRef;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Get the fileStore reference for this file
     * @return The String representing the fileStoreRef
     */
    public String getFileStoreRef() {
        return fileStoreRef;
    }
}
