package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Error that indicates failure of file attachment operation due to anti-virus server rejecting
 * the file as a threat and not allowing it to be uploaded.
 */
public class AttachmentAntiVirusThreatError extends GenericError implements ControlError, Serializable {
    /** Message text template to use for this error */
    private static final String MESSAGE_TEMPLATE = "The file '%s' could not be attached because anti-virus scanner detected a threat in the file content.";
    /** Name of the file that failed to upload */
    private final String fileName;
    /** Control id for the control to which the file was to be attached */
    private final String ctrlId;

    /**
     * Constructor
     * @param fileName Name of the file that failed to upload (not be empty or null)
     * @param ctrlId Id of the control to which the file was to be attached (must not be empty or null)
     */
    public AttachmentAntiVirusThreatError(String fileName, String ctrlId) {
        // The message is built once here from the file name. String.format renders a null name as
        // "null", not as an exception.
        super(String.format(MESSAGE_TEMPLATE, fileName));
        this.fileName = fileName;
        this.ctrlId = ctrlId;
    }

    /**
     * Returns the name of the file that failed to upload
     * @return The name of the file that failed to upload
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the id of the control to which the file was intended to be attached
     * @return The id of the control to which the file was intended to be attached
     */
    @Override
    public String getControlId() {
        return ctrlId;
    }

    /**
     * Returns true if this error is related to the specified control because they have the same control id
     *
     * @param ctrl The control
     * @return True if ctrl has the same id as the control id provided in the constructor
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
        // Returns false rather than throwing when the control or the stored id is null. An error
        // created without a control id relates to no control.
        return ctrl != null && ctrlId != null && ctrl.getId().equals(ctrlId);
    }
}
