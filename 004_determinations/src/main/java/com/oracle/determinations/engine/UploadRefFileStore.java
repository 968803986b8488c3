package com.oracle.determinations.engine;

/**
 * <p>
 * Implementation of UploadRef where the file data is kept in a file store. Implements a serializable file reference
 * based on file store.
 * </p>
 *
 */
public class UploadRefFileStore implements UploadRef {

    private final String id;
    private final String fileName;
    private final String fileExtension;
    private final String fileStoreRef;

    /**
     * <p>
     * Initializes a new instance of UploadRefFileStore based on the specified file and the file store reference.
     * </p>
     *
     * @param file         The file meta data and contents.
     * @param fileStoreRef The reference to the file store.
     */
    public UploadRefFileStore(UploadFile file, String fileStoreRef) {
        // Only the metadata and the store key are copied. The contents stay out of this object, so
        // the serialized reference is small. A null file throws here.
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
     * <p>
     * Returns the reference to the file store.
     * </p>
     *
     * @return The reference to the file store.
     */
    public String getFileStoreRef() {
        // This is the key under which UploadStorageHandlerLocal stores and looks up the serialized
        // file.
        return fileStoreRef;
    }
}
