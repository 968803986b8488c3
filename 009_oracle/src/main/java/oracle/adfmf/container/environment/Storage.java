/*
 * Keeps the directory and file path strings that StorageLocations exposes, with one field, a plain
 * getter and a setter for each location. Values are stored as given: nothing joins, normalises or
 * checks them, and each stays null until its setter runs, so an instance must be filled before it
 * is handed out as StorageLocations. The application root is the one value with logic: in test
 * mode an empty string there is swapped for the process working directory.
 */
package oracle.adfmf.container.environment;

import java.io.File;

import oracle.adfmf.framework.internal.InternalUtility;
import oracle.adfmf.util.StorageLocations;
import oracle.adfmf.util.Utility;

public class Storage implements StorageLocations {
    /**
     * Fields are protected, so a subclass can assign them directly, which skips the setters and
     * with them the test-mode handling in setApplicationRootDirectory.
     */
    protected String activeDirectory;
    protected String adfConfigXmlFileLocation;
    protected String adfMetaInfFileLocation;
    protected String adfmfConfigXmlFileLocation;
    protected String adfmfSkinsXmlFileLocation;
    protected String adfmfApplicationXmlFileLocation;
    protected String mafPluginsXmlFileLocation;
    protected String appControllerDirectory;
    protected String appControllerPublicHtmlDirectory;
    protected String applicationRootDirectory;
    protected String connectionsXmlFileLocation;
    protected String wsmAssemblyXmlFileLocation;
    protected String defaultIconFileLocation;
    protected String defaultImageFileLocation;
    protected String deviceOnlyDirectory;
    protected String documentDirectory;
    protected String dotAdfMetaInfDirectory;
    protected String downloadDirectory;
    protected String farDirectory;
    protected String jvmPropertiesFileLocation;
    protected String libraryDirectory;
    protected String logFileLocation;
    protected String loggingPropertiesFileLocation;
    protected String metaInfDirectory;
    protected String privateDirectory;
    protected String publicHtmlDirectory;
    protected String resourceLoggingPropertiesFileLocation;
    protected String stageDirectory;
    protected String temporaryDirectory;
    protected String baseProfilesDirectory;
    protected String mobileConfigFileLocation;
    /**
     * Unlike the other fields this one is private, so subclasses must reach it through
     * getConfigServiceStagingDirectory and setConfigServiceStagingDirectory.
     */
    private String configServiceStagingDirectory;


    /**
     * Returns the value last stored, or null if no setter has run; every getter in this class
     * follows the same pattern.
     */
    @Override
    public String getActiveDirectory() {
        return activeDirectory;
    }

    /**
     * Stores the argument unchanged, null included; setApplicationRootDirectory is the only setter
     * here that may store something other than its argument.
     */
    public void setActiveDirectory(String activeDirectory) {
        this.activeDirectory = activeDirectory;
    }

    @Override
    public String getAdfConfigXmlFileLocation() {
        return adfConfigXmlFileLocation;
    }

    /**
     * File locations are full paths supplied by the caller and are never combined with the root
     * directory, so changing applicationRootDirectory later does not move them.
     */
    public void setAdfConfigXmlFileLocation(String adfConfigXmlFileLocation) {
        this.adfConfigXmlFileLocation = adfConfigXmlFileLocation;
    }

    public String getAdfMetaInfFileLocation() {
        return adfMetaInfFileLocation;
    }

    public void setAdfMetaInfFileLocation(String adfMetaInfFileLocation) {
        this.adfMetaInfFileLocation = adfMetaInfFileLocation;
    }

    @Override
    public String getAdfmfConfigXmlFileLocation() {
        return adfmfConfigXmlFileLocation;
    }

    public void setAdfmfConfigXmlFileLocation(String adfmfConfigXmlFileLocation) {
        this.adfmfConfigXmlFileLocation = adfmfConfigXmlFileLocation;
    }

    @Override
    public String getAdfmfSkinsXmlFileLocation() {
        return adfmfSkinsXmlFileLocation;
    }

    public void setAdfmfSkinsXmlFileLocation(String adfmfSkinsXmlFileLocation) {
        this.adfmfSkinsXmlFileLocation = adfmfSkinsXmlFileLocation;
    }

    @Override
    public String getAdfmfApplicationXmlFileLocation() {
        return adfmfApplicationXmlFileLocation;
    }

    public void setAdfmfApplicationXmlFileLocation(String adfmfApplicationXmlFileLocation) {
        this.adfmfApplicationXmlFileLocation = adfmfApplicationXmlFileLocation;
    }

    @Override
    public String getMafPluginsXmlFileLocation() {
        return mafPluginsXmlFileLocation;
    }

    public void setMafPluginsXmlFileLocation(String mafPluginsXmlFileLocation) {
        this.mafPluginsXmlFileLocation = mafPluginsXmlFileLocation;
    }

    @Override
    public String getAppControllerDirectory() {
        return appControllerDirectory;
    }

    /**
     * The app controller directory and its public HTML directory are separate fields; setting one
     * leaves the other as it was.
     */
    public void setAppControllerDirectory(String appControllerDirectory) {
        this.appControllerDirectory = appControllerDirectory;
    }

    @Override
    public String getAppControllerPublicHtmlDirectory() {
        return appControllerPublicHtmlDirectory;
    }

    public void setAppControllerPublicHtmlDirectory(String appControllerPublicHtmlDirectory) {
        this.appControllerPublicHtmlDirectory = appControllerPublicHtmlDirectory;
    }

    @Override
    public String getApplicationRootDirectory() {
        return applicationRootDirectory;
    }

    /**
     * Test mode with an exact empty string is the only case where the stored value differs from
     * the argument: there "" becomes the absolute working-directory path, while a value such as
     * "/app" is stored as "/app".
     */
    public void setApplicationRootDirectory(final String applicationRootDirectory) {
        // in test mode an empty root is replaced by the current working directory
        if (InternalUtility.isRunningInTestMode() && ("".equals(applicationRootDirectory))) {
            // The OS family code only picks how the working directory is read: codes 2, 3 and 4
            // resolve an empty File to an absolute path, which Java bases on the user.dir
            // property, and any other code reads user.dir directly.
            switch (Utility.getOSFamily()) {
                case 2:
                case 3:
                case 4:
                    this.applicationRootDirectory =
                            new File("").getAbsolutePath();
                    break;
                default:
                   this.applicationRootDirectory =
                            System.getProperty("user.dir");
            }
        } else {
            // A null argument reaches here even in test mode, because the check above is written
            // as "".equals(...) and returns false for null instead of throwing.
            this.applicationRootDirectory = applicationRootDirectory;
        }
    }

    @Override
    public String getConnectionsXmlFileLocation() {
        return connectionsXmlFileLocation;
    }

    /**
     * The connections and web-service assembly XML locations are kept independently; neither is
     * worked out from the other or from the META-INF directory fields.
     */
    public void setConnectionsXmlFileLocation(String connectionsXmlFileLocation) {
        this.connectionsXmlFileLocation = connectionsXmlFileLocation;
    }

    @Override
    public String getWsmAssemblyXmlFileLocation() {
        return wsmAssemblyXmlFileLocation;
    }

    public void setWsmAssemblyXmlFileLocation(String wsmAssemblyXmlFileLocation) {
        this.wsmAssemblyXmlFileLocation = wsmAssemblyXmlFileLocation;
    }

    @Override
    public String getDefaultIconFileLocation() {
        return defaultIconFileLocation;
    }

    public void setDefaultIconFileLocation(String defaultIconFileLocation) {
        this.defaultIconFileLocation = defaultIconFileLocation;
    }

    @Override
    public String getDefaultImageFileLocation() {
        return defaultImageFileLocation;
    }

    public void setDefaultImageFileLocation(String defaultImageFileLocation) {
        this.defaultImageFileLocation = defaultImageFileLocation;
    }

    @Override
    public String getDeviceOnlyDirectory() {
        return deviceOnlyDirectory;
    }

    /**
     * Whitespace or a relative path is kept as passed; resolving it against any directory is left
     * to whoever reads the value.
     */
    public void setDeviceOnlyDirectory(String deviceOnlyDirectory) {
        this.deviceOnlyDirectory = deviceOnlyDirectory;
    }

    @Override
    public String getDocumentDirectory() {
        return documentDirectory;
    }

    public void setDocumentDirectory(String documentDirectory) {
        this.documentDirectory = documentDirectory;
    }

    @Override
    public String getDotAdfMetaInfDirectory() {
        return dotAdfMetaInfDirectory;
    }

    public void setDotAdfMetaInfDirectory(String dotAdfMetaInfDirectory) {
        this.dotAdfMetaInfDirectory = dotAdfMetaInfDirectory;
    }

    @Override
    public String getDownloadDirectory() {
        return downloadDirectory;
    }

    public void setDownloadDirectory(String downloadDirectory) {
        this.downloadDirectory = downloadDirectory;
    }

    @Override
    public String getFarDirectory() {
        return farDirectory;
    }

    /**
     * Only the reference is stored, so setting the same path twice or giving two fields the same
     * path is accepted without complaint.
     */
    public void setFarDirectory(String farDirectory) {
        this.farDirectory = farDirectory;
    }

    @Override
    public String getJvmPropertiesFileLocation() {
        return jvmPropertiesFileLocation;
    }

    public void setJvmPropertiesFileLocation(String jvmPropertiesFileLocation) {
        this.jvmPropertiesFileLocation = jvmPropertiesFileLocation;
    }

    @Override
    public String getLibraryDirectory() {
        return libraryDirectory;
    }

    public void setLibraryDirectory(String libraryDirectory) {
        this.libraryDirectory = libraryDirectory;
    }

    @Override
    public String getLogFileLocation() {
        return logFileLocation;
    }

    /**
     * The log file location and the logging properties file location are separate values; changing
     * one does not update the other.
     */
    public void setLogFileLocation(String logFileLocation) {
        this.logFileLocation = logFileLocation;
    }

    @Override
    public String getLoggingPropertiesFileLocation() {
        return loggingPropertiesFileLocation;
    }

    public void setLoggingPropertiesFileLocation(String loggingPropertiesFileLocation) {
        this.loggingPropertiesFileLocation = loggingPropertiesFileLocation;
    }

    @Override
    public String getMetaInfDirectory() {
        return metaInfDirectory;
    }

    public void setMetaInfDirectory(String metaInfDirectory) {
        this.metaInfDirectory = metaInfDirectory;
    }

    @Override
    public String getPrivateDirectory() {
        return privateDirectory;
    }

    public void setPrivateDirectory(String privateDirectory) {
        this.privateDirectory = privateDirectory;
    }

    @Override
    public String getPublicHtmlDirectory() {
        return publicHtmlDirectory;
    }

    public void setPublicHtmlDirectory(String publicHtmlDirectory) {
        this.publicHtmlDirectory = publicHtmlDirectory;
    }

    @Override
    public String getResourceLoggingPropertiesFileLocation() {
        return resourceLoggingPropertiesFileLocation;
    }

    public void setResourceLoggingPropertiesFileLocation(String resourceLoggingPropertiesFileLocation) {
        this.resourceLoggingPropertiesFileLocation = resourceLoggingPropertiesFileLocation;
    }

    @Override
    public String getStageDirectory() {
        return stageDirectory;
    }

    /**
     * The stage directory and the config service staging directory near the end are distinct
     * fields with their own accessors.
     */
    public void setStageDirectory(String stageDirectory) {
        this.stageDirectory = stageDirectory;
    }

    @Override
    public String getTemporaryDirectory() {
        return temporaryDirectory;
    }

    public void setTemporaryDirectory(String temporaryDirectory) {
        this.temporaryDirectory = temporaryDirectory;
    }

    @Override
    public String getBaseProfilesDirectory() {
        return baseProfilesDirectory;
    }

    public void setBaseProfilesDirectory(String baseProfilesDirectory) {
        this.baseProfilesDirectory = baseProfilesDirectory;
    }

    @Override
    public String getMobileConfigFileLocation() {
        return mobileConfigFileLocation;
    }

    /**
     * Like the other setters, this neither creates nor checks the file on disk; it only records
     * the string.
     */
    public void setMobileConfigFileLocation(String mobileConfigFileLocation) {
        this.mobileConfigFileLocation = mobileConfigFileLocation;
    }

    @Override
    public String getConfigServiceStagingDirectory() {
        return configServiceStagingDirectory;
    }

    /**
     * Stores into the private field, which subclasses can change only through this method.
     */
    public void setConfigServiceStagingDirectory(String configServiceStagingDirectory) {
        this.configServiceStagingDirectory = configServiceStagingDirectory;
    }
}
