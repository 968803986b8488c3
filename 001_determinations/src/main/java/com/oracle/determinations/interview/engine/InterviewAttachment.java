/*
 * Holds one document produced during an interview: its file name, raw bytes, type and the
 * identifier of the owning instance. The name, description, template, attach flag and document
 * instance identifier are filled in later through setters. The class is Serializable and no field
 * is transient, so any template object set here must itself be serialisable for the attachment to
 * serialise.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.InterviewAttachmentType;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Class to hold attachments created by interviews.
 *
 */
public final class InterviewAttachment implements Serializable {
    private static final long serialVersionUID = -7101354068152559377L;
    private String name = null;
    private final InterviewInstanceIdentifier ownerInstanceIdentifier;
    // Attachment type (upload, transcript, form, ...)
    private final InterviewAttachmentType type;
    /**
     * Only fileName and content are set in the constructor; name, description and template stay
     * null until their setters are called.
     */
    private String fileName = null;
    private String description = null;
    private byte[] content = null;
    private InterviewInstanceIdentifier documentInstanceIdentifier;
    private boolean attach = true; // Defaults to attach
    private Object template = null;

    public InterviewAttachment(
            final String fileName,
            final byte[] contents,
            final InterviewInstanceIdentifier ownerInstanceIdentifier,
            final InterviewAttachmentType type) {
        this.fileName = fileName;
        // The array is stored as given, not copied. Later changes made by the caller therefore
        // show through getContent and getContentAsBuffer.
        this.content = contents;
        this.ownerInstanceIdentifier = ownerInstanceIdentifier;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Returns the stored array itself, so changing it changes this attachment's content.
     */
    public byte[] getContent() {
        return this.content;
    }

    /**
     * Null content counts as zero bytes. For example, an attachment built with null contents
     * reports length 0, and a 5-byte array reports 5.
     */
    public int getContentLength() {
        return (this.content == null) ? 0 : this.content.length;
    }

    /**
     * The buffer wraps the same array, with position 0 and limit equal to the array length. Writes
     * through the buffer change the stored content.
     */
    public ByteBuffer getContentAsBuffer() {
        return ByteBuffer.wrap(this.content);
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public InterviewInstanceIdentifier getOwnerInstanceIdentifier() {
        return this.ownerInstanceIdentifier;
    }

    public InterviewAttachmentType getType() {
        return this.type;
    }

    /**
     * Returns true unless setAttach(false) has been called.
     */
    public boolean attach() {
        return this.attach;
    }

    public void setAttach(final boolean value) {
        this.attach = value;
    }

    public void setTemplate(final Object template) {
        this.template = template;
    }

    public Object getTemplate() {
        return this.template;
    }

    public void setDocumentInstanceIdentifier(final InterviewInstanceIdentifier instanceIdentifier) {
        this.documentInstanceIdentifier = instanceIdentifier;
    }

    public InterviewInstanceIdentifier getDocumentInstanceIdentifier() {
        return this.documentInstanceIdentifier;
    }
}
