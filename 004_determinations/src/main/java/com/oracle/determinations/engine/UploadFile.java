package com.oracle.determinations.engine;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * <p>
 * UploadFile represents a single uploaded file. It has a statically unique identifier, a file name and file contents
 * (if applicable).
 * </p>
 *
 */
public class UploadFile implements Serializable {

    /**
     * Stored files are written with Java serialization, so changing this value makes previously
     * stored UploadFile data fail to deserialize.
     */
    private static final long serialVersionUID = 2840103324218643244L;

    private final byte[] data;
    private final String fileName;
    private final String ext;
    private final String id;

    /**
     * <p>
     * Constructs a new instance of UploadFile.
     * </p>
     *
     * @param data     The binary contents of this uploaded file, or NULL if the file is not available (e.g. not selected
     *                 by user).
     * @param fileName The name of this uploaded file. This parameter may not be NULL.
     */
    public UploadFile(byte[] data, String fileName) {
        // Each instance gets a fresh random id, so two uploads with the same name and contents
        // still get different ids.
        id = UUID.randomUUID().toString();
        // The array is kept as given, not copied, so later changes made by the caller show through
        // getData.
        this.data = data;
        this.fileName = fileName;

        // The extension is the text after the last dot, lowercased. "Report.PDF" gives "pdf",
        // "a.tar.gz" gives "gz", and "name." or "name" give "". A null fileName throws here.
        int idx = fileName.lastIndexOf('.');
        if ((idx == -1) || (idx == fileName.length() - 1))
            ext = "";
        else
            ext = fileName.substring(idx + 1).toLowerCase();
    }

    /**
     * <p>
     * Returns the statically unique identifier of this file.
     * </p>
     *
     * @return The statically unique identifier of this file.
     */
    public String getId() {
        return id;
    }

    /**
     * <p>
     * Returns the binary contents of this file or NULL if the file is not available (i.e. not specified by the user).
     * </p>
     *
     * @return The binary contents of this file or NULL if the file is not available (i.e. not specified by the user).
     */
    public byte[] getData() {
        return data;
    }

    /**
     * <p>
     * Returns the binary contents of this file as a ByteBuffer or NULL if the file is not available (i.e. not specified
     * by the user). The buffer is wrapped around the internal byte array.
     * </p>
     *
     * @return The binary contents of this file as a ByteBuffer or NULL if the file is not available (i.e. not specified
     *         by the user).
     */
    public ByteBuffer getDataAsBuffer() {
        return (data == null) ? null : ByteBuffer.wrap(data);
    }

    /**
     * <p>
     * Returns the name of this file.
     * </p>
     *
     * @return The name of this file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * <p>
     * Returns the file extension of the uploaded file. If file extension could not be determined, then empty string is
     * returned. The extension is returned in lowercase and without the '.' character.
     * </p>
     *
     * @return The file extension of this file or an empty string if file extension could not be determined.
     */
    public String getFileExtension() {
        return ext;
    }
}
