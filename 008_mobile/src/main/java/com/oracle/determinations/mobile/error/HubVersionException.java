/*
 * Checked exception carrying a release version string, which is read back through
 * getReleaseVersion.
 */
package com.oracle.determinations.mobile.error;

public class HubVersionException extends Exception
{
    private String releaseVersion;
    
    public String getReleaseVersion()
    {
    	return releaseVersion;
    }

    /**
     * No message is passed to the superclass, so getMessage returns null and the version is
     * available only through the getter.
     */
    public HubVersionException(final String releaseVersion)
    {
        this.releaseVersion = releaseVersion;
    }
}
