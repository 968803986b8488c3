/*
 * Reads rulebase version metadata from an XML stream into a RulebaseVersion. loadMetadata enters
 * the root element and copies its attributes: build-time is parsed as an ISO GMT timestamp, while
 * id, build number, product version, project name and region are optional and default to null. The
 * walker is closed by try-with-resources, and an XMLWalkerException is rethrown as an IOException.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.io.InputStream;

final class MetadataLoader
{
    private MetadataLoader()
    {
    }


    public static final String      QNAME_BUILD_TIME = "build-time";
    public static final String      QNAME_ID         = "id";
    public static final String      QNAME_BUILD_NUMBER = "build-number";
    public static final String      QNAME_PRODUCT_VERSION = "product-version";
    public static final String      QNAME_PROJECT_NAME = "project-name";
    public static final String      QNAME_REGION     = "region";

    static RulebaseVersion loadMetadata(InputStream stream) throws IOException
    {
        RulebaseVersion versionInfo = new RulebaseVersion();

        try (XMLWalker walker = new XMLWalker(stream))
        {
            walker.enterElement();

            // build-time is read with no default, unlike the attributes below.
            String buildTimeStr = walker.getAttribute(QNAME_BUILD_TIME);
            versionInfo.setBuildTime(DateTimeFormatter.parseISOGMT(buildTimeStr));
            versionInfo.setID(walker.getAttribute(QNAME_ID, null));
            versionInfo.setBuildNumber(walker.getAttribute(QNAME_BUILD_NUMBER, null));
            versionInfo.setReleaseVersion(walker.getAttribute(QNAME_PRODUCT_VERSION, null));
            versionInfo.setProjectName(walker.getAttribute(QNAME_PROJECT_NAME, null));
            versionInfo.setRegion(walker.getAttribute(QNAME_REGION, null));
        }


        catch (XMLWalkerException e)
        {
           // Keeps the walker's message and cause, so callers handle a single IOException type.
           throw new IOException(e.getMessage(), e);
        }

        return versionInfo;
    }
}
