/*
 * A control error for a wrong CAPTCHA answer, tied by id to one control so that NativeScreen lists
 * its fixed message under that control.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.error.ControlError;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * The answer given for a CAPTCHA control did not match the challenge it was shown.
 */
public class CaptchaValidationError extends GenericError implements ControlError, Serializable
{
    private static final long serialVersionUID = 5502961853380190224L;

    private final String controlId;

    public CaptchaValidationError(String controlId)
    {
        super("The answer to the CAPTCHA challenge is not correct.");
        this.controlId = controlId;
    }

    @Override
    public String getControlId()
    {
        return controlId;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        // Matches by id alone, so any control object carrying the same id counts; a null control
        // gives false.
        return ctrl != null && controlId.equals(ctrl.getId());
    }
}
