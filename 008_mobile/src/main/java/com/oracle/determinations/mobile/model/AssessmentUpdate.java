package com.oracle.determinations.mobile.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A change to an assessment instance on the mobile server.
 */
public class AssessmentUpdate implements HubUpdate
{    
    /**
     * The type of assessment change action.
     */
    public enum AssessmentChangeType
    {
    	ADD,
    	UPDATE,
        UPLOAD,
        CANCEL,
        DELETE
    }
    
    /**
     * Formats in the default time zone on a 24-hour clock.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private final Date changeDate;
    private final String description;
    private final String assessmentId;
    private final String policyModel;
    /**
     * -1 means no version was set. The constructor leaves it so, and only setPolicyModelVersion
     * changes it.
     */
    private int policyModelVersion = -1;
    private AssessmentChangeType changeType;

    /**
     * Create an assessment update
     *
     * @param assessmentId The assessment Id
     * @param policyModel The policy model ID
     * @param description The assessment description
     * @param changeDate The date of the change
     * @param changeType The type of the change
     */
    public AssessmentUpdate(String assessmentId, String policyModel, String description, Date changeDate, AssessmentChangeType changeType)
    {
        this.changeDate = changeDate;
        this.description = description;
        this.assessmentId = assessmentId;
        this.policyModel = policyModel;
        this.changeType = changeType;
    }

    /**
     * Get the date when the update occurred.
     */
    public Date getChangeDate()
    {
        return changeDate;
    }

    /**
     * Get the assessment description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Get the assessment id.
     */
    public String getAssessmentId()
    {
        return assessmentId;
    }

    /**
     * Get the policy model ID.
     */
    public String getPolicyModelId()
    {
        return policyModel;
    }

    /**
     * Get the version of the policy model, or -1 if not set.
     */
    public int getPolicyModelVersion()
    {
        return policyModelVersion;
    }

    /**
     * Set the version of the policy model.
     */
    public void setPolicyModelVersion(int version)
    {
        policyModelVersion = version;
    }

    /**
     * Get the change of this assessment.
     */
    public AssessmentChangeType getChangeType()
    {
        return changeType;
    }

    /**
     * Returns the string representation of this assessment.
     *
     * @return String representation of this assessment.
     */
    public String toString()
    {
        // Gives "<date> - assessment <description> (<policy model> <assessment id>) <change
        // type>". The policy model version is never included.
        return DATE_FORMAT.format(changeDate) +
                " - assessment " +
                description +
            " (" +
                policyModel +
                " " +
                assessmentId +
                ") " +
                changeType;
    }
}
