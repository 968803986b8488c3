package com.oracle.determinations.mobile.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A change to a policy model on the mobile server.
 */
public class PolicyModelUpdate implements HubUpdate
{
    /**
     * The type of policy model update.
     */
    public enum PolicyModelChangeType
    {
    	ADD,
        UPDATE,
        REMOVE
    }

    /**
     * Formats in the default time zone on a 24-hour clock.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private final Date changeDate;
    private final String id;
    /**
     * Held boxed but always set from an int, so never null.
     */
    private final Integer version;
    private final boolean isDataConnected;
    private final PolicyModelChangeType changeType;

    /**
     * Creates a new policy model update.
     *
     * @param id The ID of the updated policy model.
     * @param version The updated policy model revision number.
     * @param isDataConnected Whether the updated policy model is data connected.
     * @param changeDate The date of the update.
     * @param changeType The type of the update.
     */
    public PolicyModelUpdate(String id,
			                 int version,
			                 boolean isDataConnected,
			                 Date changeDate,
			                 PolicyModelChangeType changeType)
    {
        this.changeDate = changeDate;
        this.id = id;
        this.version = version;
        this.isDataConnected = isDataConnected;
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
     * Get the policy model ID.
     */
    public String getPolicyModelId()
    {
        return id;
    }

    /**
     * Get the policy model version.
     */
    public Integer getVersion()
    {
        return version;
    }

    /**
     * Returns whether the policy model is data connected.
     */
    public boolean isDataConnected()
    {
    	return isDataConnected;
    }

    /**
     * Get the change in the policy model.
     */
    public PolicyModelChangeType getChangeType()
    {
        return changeType;
    }

    /**
     * Returns the string representation of this policy model.
     *
     * @return String representation of this policy model.
     */
    public String toString()
    {
        // A version of -1 is left out: "PM1 REMOVE". Otherwise " v3 " is inserted, giving a double
        // space before it: "PM1  v3 UPDATE".
        return DATE_FORMAT.format(changeDate) +
                " - policy model " +
            id +
            " " +
            (version == -1 ? "" : " v" + version + " ") +
            changeType;
    }
}
