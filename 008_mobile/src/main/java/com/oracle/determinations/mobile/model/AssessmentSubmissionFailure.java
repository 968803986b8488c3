/*
 * Records a failed assessment submission as an assessment id, a message and a date. It is one of
 * the AssessmentSubmissionResponse implementations and formats itself as a single log-style line.
 */
package com.oracle.determinations.mobile.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An assessment submission failure.
 */
public class AssessmentSubmissionFailure implements AssessmentSubmissionResponse
{
    /**
     * A single formatter instance is shared by every instance of this class.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String assessmentId;
    private String message;
    private Date date;

    public AssessmentSubmissionFailure(String assessmentId, String message, Date date)
    {
        this.assessmentId = assessmentId;
        this.message = message;
        this.date = date;
    }

    public String getAssessmentId()
    {
        return assessmentId;
    }

    public String getMessage()
    {
        return message;
    }

    public Date getDate()
    {
        return date;
    }

    /**
     * Gives "<formatted date> - assessment A1 FAILED: timeout" for id A1 and message timeout.
     */
    public String toString()
    {
        return DATE_FORMAT.format(date) +
                " - assessment " +
                assessmentId +
                " FAILED: " +
                message;
    }
}
