/*
 * Signals that an anti-virus scan rejected an uploaded file. It keeps both the file and the scan
 * response for callers, and builds its message from them.
 */
package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.antivirus.ScanResponse;
import com.oracle.determinations.engine.UploadFile;

import java.text.MessageFormat;

public class AntiVirusThreatDetectedException extends DeterminationsEngineException {

    private static final long serialVersionUID = 514723341489296275L;
    private static final String MESSAGE_TEMPLATE = "Cannot upload file \"{0}\". Anti-virus scan detected a threat. {1}";

    private final UploadFile file;
    private final ScanResponse response;

    public AntiVirusThreatDetectedException(UploadFile file, ScanResponse response) {
        // MessageFormat puts the file name in {0} and the scan's own message in {1}. Both
        // arguments are dereferenced here, so neither may be null.
        super(MessageFormat.format(MESSAGE_TEMPLATE, file.getFileName(), response.getMessage()));
        this.file = file;
        this.response = response;
    }

    public UploadFile getFile() {
        return file;
    }

    public ScanResponse getResponse() {
        return response;
    }

}
