/*
 * Marks failures while talking to the FAS host, as a FileStoreException subtype so FileStore
 * callers can catch it through that supertype.
 */
package com.oracle.determinations.file.fas;

import com.oracle.determinations.file.FileStoreException;

/**
 * Indicates an unexpected exception occurred in FAS.
 * 
 */
public class FASException extends FileStoreException {

    public FASException(String message) {
        super(message);
    }

    public FASException(String message, Throwable cause) {
        super(message, cause);
    }

    public FASException(Throwable cause) {
        super(cause);
    }
}
