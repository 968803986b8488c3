/*
 * Holds a policy model's id, version number, raw byte data and data-connected flag. It is
 * serializable and sorts by id, and after construction the version, data and flag can be changed
 * while the id stays fixed.
 */
package com.oracle.determinations.mobile.model;

import java.io.Serializable;

public class PolicyModel implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;

    private String id;
    private int version;
    private byte[] data;
    private boolean isDataConnected;

    public PolicyModel(String id,
                       int version,
                       byte[] data,
                       boolean isDataConnected)
    {
        this.id = id;
        this.version = version;
        // Keeps the caller's array, and getData returns that same reference.
        this.data = data;
        this.isDataConnected = isDataConnected;
    }

    public int getVersion()
    {
        return version;
    }

    public String getId()
    {
        return id;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public boolean isDataConnected()
    {
        return isDataConnected;
    }

    public void setDataConnected(boolean dataConnected)
    {
        isDataConnected = dataConnected;
    }

    /**
     * Orders by id only, so two versions of the same id compare as equal; passing anything other
     * than a PolicyModel throws ClassCastException from the cast.
     */
    public int compareTo(Object o) {
        PolicyModel other = (PolicyModel)o;
        return getId().compareTo(other.getId());
    }
}
