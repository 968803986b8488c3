/*
 * Holds build and project identification for a rulebase. Setters are package-private, so only code
 * in this package fills it in. equals and hashCode compare all six fields by value, null-safely.
 */
package com.oracle.determinations.engine;

import java.util.Date;
import java.util.Objects;

public final class RulebaseVersion
{
    private String m_BuildNumber;
    private Date   m_BuildTime;
    private String m_ID;
    private String m_ReleaseVersion;
    private String m_ProjectName;
    private String m_Region;

    RulebaseVersion()
    {
    }

    public String getBuildNumber()
    {
        return m_BuildNumber;
    }

    public Date getBuildTime()
    {
        // Hands out a clone so callers cannot change the stored date through the returned object.
        // A null date stays null.
        return m_BuildTime == null ? null : (Date)m_BuildTime.clone();
    }

    public String getID()
    {
        return m_ID;
    }

    public String getReleaseVersion()
    {
        return m_ReleaseVersion;
    }

    public String getProjectName() {
        return m_ProjectName;
    }

    public String getRegion() {
        return m_Region;
    }

    void setBuildNumber(String buildNumber)
    {
        m_BuildNumber = buildNumber;
    }

    void setBuildTime(Date buildTime)
    {
        // Keeps the given reference as-is. A caller that later mutates that Date changes this
        // object's build time.
        m_BuildTime = buildTime;
    }

    void setID(String ID)
    {
        m_ID = ID;
    }

    void setReleaseVersion(String releaseVersion)
    {
        m_ReleaseVersion = releaseVersion;
    }

    void setProjectName(String projectName) {
        m_ProjectName = projectName;
    }

    void setRegion(String region) {
        m_Region = region;
    }

    @Override
    public String toString() {
        return "RulebaseVersion { " +
                "m_BuildNumber = '" + m_BuildNumber + '\'' +
                ", m_BuildTime = " + m_BuildTime +
                ", m_ID = '" + m_ID + '\'' +
                ", m_ReleaseVersion = " + m_ReleaseVersion +
                ", m_ProjectName = '" + m_ProjectName + '\'' +
                ", m_Region = '" + m_Region + '\'' +
                " }";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so only exact RulebaseVersion instances can
        // compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        RulebaseVersion that = (RulebaseVersion) o;
        return Objects.equals(m_BuildNumber, that.m_BuildNumber) &&
                Objects.equals(m_BuildTime, that.m_BuildTime) &&
                Objects.equals(m_ID, that.m_ID) &&
                Objects.equals(m_ReleaseVersion, that.m_ReleaseVersion) &&
                Objects.equals(m_ProjectName, that.m_ProjectName) &&
                Objects.equals(m_Region, that.m_Region);
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals checks, each step multiplied by 31. Equal
        // objects therefore produce equal hashes.
        int result = Objects.hashCode(m_BuildNumber);
        result = 31 * result + Objects.hashCode(m_BuildTime);
        result = 31 * result + Objects.hashCode(m_ID);
        result = 31 * result + Objects.hashCode(m_ReleaseVersion);
        result = 31 * result + Objects.hashCode(m_ProjectName);
        result = 31 * result + Objects.hashCode(m_Region);
        return result;
    }
}
