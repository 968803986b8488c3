package com.oracle.determinations.mobile.model;

/**
 * Response from a mobile server when submitting a single Assessment.
 *
 * Contains the data returned from the mobile server when an assessment submission completes
 * successfully.
 */
public class AssessmentSubmissionSuccess implements AssessmentSubmissionResponse
{
    private String assessmentId;
    private String loadAfterSubmitData;
    private String dataConnectionContext;

    /**
     * All three values are stored as given, with no null or empty check.
     */
    public AssessmentSubmissionSuccess(String assessmentId, String loadAfterSubmitData, String dataConnectionContext)
    {
        this.assessmentId = assessmentId;
        this.loadAfterSubmitData = loadAfterSubmitData;
        this.dataConnectionContext = dataConnectionContext;
    }

    /**
     * Returns the Assessment ID
     *
     * @return The Assessment ID
     */
    public String getAssessmentId()
    {
        return this.assessmentId;
    }
    
    /**
     * Returns the returned load after submit data.
     *
     * @return The load after submit data.
     */
    public String getLoadAfterSubmitData()
    {
        return this.loadAfterSubmitData;
    }

    /**
     * Returns the returned data connection context data.
     *
     * @return The data connection context data.
     */
    public String getDataConnectionContext()
    {
    	return this.dataConnectionContext;
    }
}
