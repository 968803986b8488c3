/*
 * Wraps an UploadFile held in memory rather than in a repository and answers each UploadRef
 * question by delegating to it. getFile hands back that same instance for callers that need the
 * content.
 */
package com.oracle.determinations.engine;

/**
 * An UploadRef that holds the UploadFile itself, for files that are not
 * kept in an external repository.
 */
public class UploadRefLocal implements UploadRef {

    private final UploadFile file;

    /**
     * Create a new local reference to a file
     * @param file The file to reference
     */
    public UploadRefLocal(final UploadFile file) {
        this.file = file;
    }

    @Override
    public String getId() {
        return file.getId();
    }

    @Override
    public String getFileName() {
        return file.getFileName();
    }

    @Override
    public String getFileExtension() {
        return file.getFileExtension();
    }

    /**
     * Get the referenced file
     * @return The UploadFile this reference holds
     */
    public UploadFile getFile() {
        return file;
    }
}
