/*
 * Declares the contract for locating application files and directories, plus relative path
 * constants that implementations join to a root. The constants build on one another:
 * DOT_ADF_META_INF uses the platform separator, and each .adf/META-INF resource name is built on
 * it. With '/' as separator, CONNECTIONS_DOT_RESOURCENAME is ".adf/META-INF/connections.xml".
 * Every getter returns a String, and implementations may return relative paths or null, as
 * DefaultStorageLocations does for the default images and the far directory.
 */
package oracle.adfmf.util;

import java.io.File;

public interface StorageLocations
{
    /**
     * File.separator depends on the host, so every constant built from SLASH uses '/' or '\'
     * accordingly.
     */
    public final static String SLASH = File.separator;
    public final static String DOT_ADF_META_INF = ".adf" + SLASH + "META-INF";
    public final static String CONNECTIONS_DOT_RESOURCENAME = DOT_ADF_META_INF + SLASH + "connections.xml";
    public final static String WSM_ASSEMBLY_DOT_RESOURCENAME = DOT_ADF_META_INF + SLASH + "wsm-assembly.xml";
    public final static String ADF_CONFIG_RESOURCENAME = DOT_ADF_META_INF + SLASH + "adf-config.xml";
    public final static String ADFMF_CONFIG_RESOURCENAME = DOT_ADF_META_INF + SLASH + "maf-config.xml";
    public final static String ADFMF_APPLICATION_RESOURCENAME = DOT_ADF_META_INF + SLASH + "maf-application.xml";
    public final static String MAF_PLUGINS_RESOURCENAME = DOT_ADF_META_INF + SLASH + "maf-plugins.xml";
    public final static String EMBEDDED_MANIFEST_RESOURCENAME = DOT_ADF_META_INF + SLASH + "adfmf-manifest.properties";
    /**
     * The value is uppercase, so the library folder built from it is named "LIB".
     */
    public final static String LIB = "LIB";
    public final static String META_INF =  "META-INF";
    public final static String ADFMF_CVM_PROPERTIES_FILENAME = "maf.properties";
    public final static String LOGGING_PROPERTIES_NAME = "logging.properties";
    public final static String DEFAULT_FEATURE_ICON = "www/css/images/adf.nativeframework.missing.png";
    public final static String DEFAULT_FEATURE_IMAGE = "www/css/images/adf.nativeframework.missing.png";

    public String getActiveDirectory();
    public String getAdfConfigXmlFileLocation();
    public String getAdfmfConfigXmlFileLocation();
    public String getAdfmfSkinsXmlFileLocation();
    public String getAdfmfApplicationXmlFileLocation();
    /**
     * In DefaultStorageLocations this is the root, followed by getFarDirectory when that is
     * non-null.
     */
    public String getAppControllerDirectory();
    public String getAppControllerPublicHtmlDirectory();
    public String getApplicationRootDirectory();
    public String getConnectionsXmlFileLocation();
    public String getConfigServiceStagingDirectory();
    public String getWsmAssemblyXmlFileLocation();
    public String getDefaultIconFileLocation();
    public String getDefaultImageFileLocation();
    public String getDeviceOnlyDirectory();
    public String getDocumentDirectory();
    public String getDotAdfMetaInfDirectory();
    public String getDownloadDirectory();
    public String getFarDirectory();
    public String getJvmPropertiesFileLocation();
    public String getLibraryDirectory();
    public String getLogFileLocation();
    public String getLoggingPropertiesFileLocation();
    public String getMetaInfDirectory();
    public String getPrivateDirectory();
    public String getPublicHtmlDirectory();
    public String getResourceLoggingPropertiesFileLocation();
    /**
     * Marked deprecated, yet every implementation must still provide it.
     */
    @Deprecated
    public String getStageDirectory();
    public String getTemporaryDirectory();
    /**
     * get base profiles directory to where all the base profiles in the application are staged and configured
     * @return String
     */
    public String getBaseProfilesDirectory();
    /**
     * get location of the adfc-mobile-config.xml
     * @return String
     */
    public String getMobileConfigFileLocation();
    /**
     * Returns the location of the maf-plugins.xml
     *  
     * @return location of the maf-plugins.xml
     */
    public String getMafPluginsXmlFileLocation();    
}
