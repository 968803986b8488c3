package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.UploadRef;

/**
 * Indicates an attempt to set an upload file with a file extension that
 * does not match the extensions allowed by its upload group
 *
 */
public class InvalidFileExtensionException extends DeterminationsEngineException {
    private static final long serialVersionUID = 5903084002049844708L;

    private UploadRef file;
    private UploadGroup group;

    /**
     * Both file and group must be non-null, since their names are read for the message before the
     * fields are assigned.
     */
    public InvalidFileExtensionException(UploadRef file, UploadGroup group) {
        super("Can not set upload file \"" + file.getFileName() + "\" in upload group \""+group.getName()+"\". File extension not allowed.");
        this.file = file;
        this.group = group;
    }

    public UploadRef getFile() {
        return this.file;
    }

    public UploadGroup getGroup() {
        return this.group;
    }
}
