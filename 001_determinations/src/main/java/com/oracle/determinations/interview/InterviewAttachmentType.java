package com.oracle.determinations.interview;

/**
 * Types of interview attachments
 *
 */
public enum InterviewAttachmentType {
    /**
     * Form documents
     */
    Form,
    /**
     * Signature documents
     */
    Signature,
    /**
     * Interview transcripts
     */
    Transcript,
    /**
     * Uploaded documents
     */
    Upload,
    /**
     * Other documents
     */
    Other
    ;
}
