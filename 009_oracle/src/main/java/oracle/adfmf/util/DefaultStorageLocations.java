/*
 * Builds the StorageLocations paths as strings, most of them rooted at the fixed directory that
 * getApplicationRootDirectory returns, so a subclass overriding that one method moves all rooted
 * paths together. Subpaths and resource names from the interface constants are appended with the
 * platform separator, and some paths build on other getters instead of the root directly: library
 * files use getLibraryDirectory, base profiles and config staging use getDocumentDirectory, and
 * app controller paths use getFarDirectory. A few results are not rooted: the default icon,
 * default image and mobile config file are relative paths, and the log file and far directory are
 * null.
 */
package oracle.adfmf.util;

public class DefaultStorageLocations implements StorageLocations {
  @Override
  public String getActiveDirectory() {
    // With the fixed root and '/' as separator this yields "/tmp/test-app/active"; every sibling
    // directory getter follows the same pattern.
    return getApplicationRootDirectory() + SLASH + "active";
  }

  public String getEmbeddedAdfmfManifestPropertiesFileLocation() {
    return getApplicationRootDirectory() + SLASH + EMBEDDED_MANIFEST_RESOURCENAME;
  }

  @Override
  public String getAdfConfigXmlFileLocation() {
    return getApplicationRootDirectory() + SLASH + ADF_CONFIG_RESOURCENAME;
  }

  @Override
  public String getAdfmfConfigXmlFileLocation() {
    return getApplicationRootDirectory() + SLASH + ADFMF_CONFIG_RESOURCENAME;
  }

  @Override
  public String getAdfmfSkinsXmlFileLocation() {
      return getApplicationRootDirectory() + SLASH + "maf-skins.xml";
  }
  
  @Override
  public String getAdfmfApplicationXmlFileLocation() {
    return getApplicationRootDirectory() + SLASH + ADFMF_APPLICATION_RESOURCENAME;
  }

  @Override
  public String getApplicationRootDirectory() {
    return "/tmp/test-app";
  }

  @Override
  public String getConnectionsXmlFileLocation() {
    return getApplicationRootDirectory() + SLASH + CONNECTIONS_DOT_RESOURCENAME;
  }

  @Override
  public String getWsmAssemblyXmlFileLocation() {
    return getApplicationRootDirectory() + SLASH + WSM_ASSEMBLY_DOT_RESOURCENAME;
  }

  @Override
  public String getDefaultIconFileLocation() {
    // The relative constant is returned as is, without the application root in front.
    return DEFAULT_FEATURE_ICON;
  }

  @Override
  public String getDefaultImageFileLocation() {
    return DEFAULT_FEATURE_IMAGE;
  }

  @Override
  public String getDeviceOnlyDirectory() {
    return getApplicationRootDirectory() + SLASH + "device-only";
  }

  @Override
  public String getDocumentDirectory() {
    return getApplicationRootDirectory() + SLASH + "documents";
  }

  @Override
  public String getDotAdfMetaInfDirectory() {
    return getApplicationRootDirectory() + SLASH + DOT_ADF_META_INF;
  }

  @Override
  public String getDownloadDirectory() {
    return getApplicationRootDirectory() + SLASH + "download";
  }

  @Override
  public String getFarDirectory() {
    // Always null here; getAppControllerDirectory() adds this result to its path only when non-null.
    return null;
  }

  @Override
  public String getJvmPropertiesFileLocation() {
    // Built on getLibraryDirectory, so the file sits in the LIB folder:
    // /tmp/test-app/LIB/maf.properties where the separator is '/'.
    return getLibraryDirectory() + SLASH + ADFMF_CVM_PROPERTIES_FILENAME;
  }

  @Override
  public String getLibraryDirectory() {
    return getApplicationRootDirectory() + SLASH + LIB;
  }

  @Override
  public String getLogFileLocation() {
    // No log file path is supplied here; callers receive null.
    return null;
  }

  @Override
  public String getLoggingPropertiesFileLocation() {
    return getLibraryDirectory() + SLASH + LOGGING_PROPERTIES_NAME;
  }

  @Override
  public String getMetaInfDirectory() {
    return getApplicationRootDirectory() + SLASH + META_INF;
  }

  @Override
  public String getPrivateDirectory() {
    return getApplicationRootDirectory() + SLASH + "private";
  }

  @Override
  public String getAppControllerDirectory() {
    String farDirectory = getFarDirectory();
    // Because getFarDirectory returns null here, the result is the application root itself; a
    // non-null value such as "x" would give the root, the separator, then "x".
    return getApplicationRootDirectory() + (farDirectory == null ? "" : SLASH + farDirectory);
  }

  @Override
  public String getAppControllerPublicHtmlDirectory() {
    // Follows getAppControllerDirectory, so it equals getPublicHtmlDirectory only while the far
    // directory is null.
    return getAppControllerDirectory() + SLASH + "www";
  }
  
  @Override
  public String getPublicHtmlDirectory() {
    return getApplicationRootDirectory() + SLASH + "www";
  }

  @Override
  public String getResourceLoggingPropertiesFileLocation() {
    // Gives the same path as getLoggingPropertiesFileLocation.
    return getLibraryDirectory() + SLASH + LOGGING_PROPERTIES_NAME;
  }

  @Override
  public String getStageDirectory() {
    return getApplicationRootDirectory() + SLASH + "stage";
  }

  @Override
  public String getTemporaryDirectory() {
    return getApplicationRootDirectory() + SLASH + "tmp";
  }

  /**
   * get base profiles directory to where all the base profiles in the application are staged and configured
   * @return String
   */
  @Override
  public String getBaseProfilesDirectory() {
    // Joins with a literal '/' rather than SLASH, giving /tmp/test-app/documents/baseProfiles
    // where the separator is '/'.
    return getDocumentDirectory() + "/baseProfiles";
  }
  
  /**
   * get location of the adfc-mobile-config.xml
   * @return String
   */
  @Override
  public String getMobileConfigFileLocation() {
    // A relative path with '/' hard-coded, not prefixed by the application root.
    return "public_html/adfc-mobile-config.xml";
  }

  /**
   * Returns the location of the maf-plugins.xml
   *  
   * @return location of the maf-plugins.xml
   */
  @Override
  public String getMafPluginsXmlFileLocation() {
      return getApplicationRootDirectory() + SLASH + MAF_PLUGINS_RESOURCENAME;
  }

  @Override
  public String getConfigServiceStagingDirectory() {
    // Shares the documents directory, which is also the parent of getBaseProfilesDirectory.
    return getDocumentDirectory();
  }
}
