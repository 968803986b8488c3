/*
 * Pairs an uploaded file's name and bytes with an id that tells it apart from the other uploads of
 * the same submit.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

/**
 * A file uploaded with a screen submit for an attachment or signature control, not yet stored in
 * the session.
 */
public class WebInterviewFileUpload
{
    private final String fileName;
    private final byte[] data;
    private final String id;

    /**
     * @param id unique among the uploads of a submit, for example the control id and a random part
     */
    public WebInterviewFileUpload(String fileName, byte[] data, String id)
    {
        this.fileName = fileName;
        // The array is stored and returned as is, so changes made through getData change this
        // upload.
        this.data = data;
        this.id = id;
    }

    public String getFileName()
    {
        return fileName;
    }

    public byte[] getData()
    {
        return data;
    }

    public String getId()
    {
        return id;
    }
}
