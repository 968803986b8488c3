/*
 * Reads rulebase version information from the attributes of the first element of a metadata XML
 * document into a RulebaseVersion. loadMetadata enters that element, reads each attribute by one
 * of the QNAME_ names, and turns walker failures into IOException; the class holds no state and
 * cannot be instantiated.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Loads the metadata ".meta" XML file</p>
 *
 */
final class MetadataLoader
{
    /**
     * Attribute names on the first element; only build-time is read without a default argument,
     * and its text is parsed as an ISO GMT time.
     */
    public static final String QNAME_BUILD_TIME = "build-time";
    public static final String QNAME_ID = "id";
    public static final String QNAME_BUILD_NUMBER = "build-number";
    public static final String QNAME_PRODUCT_VERSION = "product-version";
    public static final String QNAME_PROJECT_NAME = "project-name";
    public static final String QNAME_REGION = "region";
    
    
    // hidden constructor
    private MetadataLoader()
    {
    }


    /**
     * <p>Loads the rulebase version information from a metadata XML document</p>
     *
     * @param stream    the input stream
     * @return   the rulebase version information
     * @throws java.io.IOException
     */
    static RulebaseVersion loadMetadata(InputStream stream)
        throws IOException
    {
        RulebaseVersion versionInfo = new RulebaseVersion();
        // The try-with-resources closes the walker whether loading succeeds or an
        // XMLWalkerException is caught below.
        try (XMLWalker walker = new XMLWalker(stream))
        {
            walker.enterElement();
            String buildTimeStr = walker.getAttribute(QNAME_BUILD_TIME);
            versionInfo.setBuildTime(DateTimeFormatter.parseISOGMT(buildTimeStr));
            versionInfo.setID(walker.getAttribute(QNAME_ID, null));
            versionInfo.setBuildNumber(walker.getAttribute(QNAME_BUILD_NUMBER, null));
            versionInfo.setReleaseVersion(walker.getAttribute(QNAME_PRODUCT_VERSION, null));
            versionInfo.setProjectName(walker.getAttribute(QNAME_PROJECT_NAME, null));
            versionInfo.setRegion(walker.getAttribute(QNAME_REGION, null));
        }
        catch (XMLWalkerException err)
        {
            // Callers see IOException as the only checked failure, with the walker exception kept
            // as its cause.
            throw new IOException(err.getMessage(), err);
        }
        return versionInfo;
    }
}
