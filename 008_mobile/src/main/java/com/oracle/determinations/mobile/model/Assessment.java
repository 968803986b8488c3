/*
 * Holds one stored assessment: its ids, an interview snapshot with its last-modified time, a
 * status and the text payloads used for seeding, submitting and loading after submit. The fields
 * are set once in the constructor and exposed only through getters and status predicates.
 */
package com.oracle.determinations.mobile.model;

public class Assessment
{
    /**
     * Each assessment carries exactly one of these values, and each value has a matching is...
     * predicate below.
     */
    public enum Status
    {
        NOT_STARTED,
        IN_PROGRESS,
        COMPLETE,

        PENDING_SUBMIT,

        QUEUED_FOR_SUBMISSION,
        SUBMITTED,
        
        SUBMISSION_FAILED
        
    }

    private String id;
    private String description;
    private String policyModelId;
    /**
     * The constructor keeps the caller's array and the getter returns that same array, so changes
     * made through either reference are visible in both.
     */
    private byte[] interviewSnapshot;
    private long interviewLastModified;
    private Assessment.Status status;
    private String seedData;
    private String submitData;
    private String loadAfterSubmitData;
    private String dataConnectionContext;
    /**
     * Set only from the constructor argument.
     */
    private boolean isDataConnected;

    /**
     * The argument order differs from the field order: isDataConnected comes fourth, directly
     * after policyModelId.
     */
    public Assessment(String id,
                      final String description,
                      final String policyModelId,
                      final boolean isDataConnected,
                      final byte[] interviewSnapshot,
                      final long interviewLastModified,
                      final Assessment.Status status,
                      final String seedData,
                      final String submitData,
                      final String loadAfterSubmitData,
                      final String dataConnectionContext)
    {
        this.id = id;
        this.description = description;
        this.policyModelId = policyModelId;
        this.interviewSnapshot = interviewSnapshot;
        this.interviewLastModified = interviewLastModified;
        this.status = status;
        this.seedData = seedData;
        this.submitData = submitData;
        this.loadAfterSubmitData = loadAfterSubmitData;
        this.isDataConnected = isDataConnected;
        this.dataConnectionContext = dataConnectionContext;
    }
    
    public String getId()
    {
        return id;
    }

    public String getDescription()
    {
        return description;
    }

    public String getPolicyModelId()
    {
        return policyModelId;
    }

    public byte[] getInterviewSnapshot()
    {
        return interviewSnapshot;
    }

    public long getInterviewLastModified()
    {
        return interviewLastModified;
    }

    public Assessment.Status getStatus()
    {
        return status;
    }

    public String getSeedData()
    {
        return seedData;
    }

    public String getSubmitData()
    {
        return submitData;
    }

    public String getLoadAfterSubmitData()
    {
        return loadAfterSubmitData;
    }

    public String getDataConnectionContext()
    {
        return dataConnectionContext;
    }

    public boolean isDataConnected()
    {
        return isDataConnected;
    }

    /**
     * Each status predicate compares with ==, so a null status makes every predicate return false.
     */
    public boolean isNotStarted()
    {
        return getStatus() == Status.NOT_STARTED ? true : false;
    }

    public boolean isInProgress()
    {
        return getStatus() == Status.IN_PROGRESS ? true : false;
    }

    public boolean isComplete()
    {
        return getStatus() == Status.COMPLETE ? true : false;
    }

    public boolean isQueuedForSubmission()
    {
        return getStatus() == Status.QUEUED_FOR_SUBMISSION ? true : false;
    }

    public boolean isSubmitted()
    {
        return getStatus() == Status.SUBMITTED ? true : false;
    }
    
    public boolean isSubmissionFailed()
    {
        return getStatus() == Status.SUBMISSION_FAILED ? true : false;
    }

    /**
     * PENDING_SUBMIT has its own predicate, separate from QUEUED_FOR_SUBMISSION.
     */
    public boolean isPendingSubmit()
    {
        return getStatus() == Status.PENDING_SUBMIT ? true : false;
    }

    /**
     * True only for a non-null, non-empty string, so both null and "" give false.
     */
    public boolean isHasSubmitData()
    {
        return submitData != null && submitData.length() > 0 ? true : false;
    }
}
